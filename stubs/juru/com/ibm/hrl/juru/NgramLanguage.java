// Stand-in for the Juru tokenizer's com.ibm.hrl.juru.NgramLanguage (outside code nobody serves):
// the language-neutral tokenizer; words are indexed lower-cased, without stemming.
package com.ibm.hrl.juru;

public class NgramLanguage extends Language {
  public NgramLanguage() {
    super("N-GRAM");
  }

  protected String indexForm(String aWord) {
    return aWord.toLowerCase();
  }
}
