// Stand-in for the Juru tokenizer's com.ibm.hrl.juru.profiling.Context (outside code nobody
// serves): a parsed document, its text, the language that parsed it and its sentences.
package com.ibm.hrl.juru.profiling;

import com.ibm.hrl.juru.Language;
import java.util.Vector;

public class Context {
  private final String mText;
  private final Language mLanguage;
  private final Vector mSentences;

  public Context(String aText, Language aLanguage, Vector aSentences) {
    mText = aText;
    mLanguage = aLanguage;
    mSentences = aSentences;
  }

  public String getText() {
    return mText;
  }

  public Language getLanguage() {
    return mLanguage;
  }

  /** The SentTerm of each sentence, in document order. */
  public Vector getAllSentences() {
    return mSentences;
  }
}
