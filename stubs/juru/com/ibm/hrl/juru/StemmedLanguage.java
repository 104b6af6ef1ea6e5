// Stand-in for the Juru tokenizer's com.ibm.hrl.juru.StemmedLanguage (outside code nobody serves):
// a tokenizer whose words are indexed by their stem, taken from the Snowball stemmer (Lucene's
// analysis-common) named by the stemmer name, e.g. "STEMMED: ENGLISH" or "German".
package com.ibm.hrl.juru;

import org.tartarus.snowball.SnowballStemmer;

public class StemmedLanguage extends Language {
  private final SnowballStemmer mStemmer;

  public StemmedLanguage(String aStemmerName) {
    super(aStemmerName);
    String[] words = aStemmerName.trim().split("[\\s:]+");
    String lang = words[words.length - 1].toLowerCase();
    String className = "org.tartarus.snowball.ext." + Character.toUpperCase(lang.charAt(0))
        + lang.substring(1) + "Stemmer";
    try {
      mStemmer = (SnowballStemmer) Class.forName(className).getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("No stemmer for " + aStemmerName, e);
    }
  }

  public synchronized String stem(String aWord) {
    mStemmer.setCurrent(aWord);
    mStemmer.stem();
    return mStemmer.getCurrent();
  }

  protected String indexForm(String aWord) {
    return stem(aWord.toLowerCase());
  }
}
