// Stand-in for the Juru tokenizer's com.ibm.hrl.juru.profiling.SentTerm (outside code nobody
// serves): one sentence, its place in the text, its paragraph and its words.
package com.ibm.hrl.juru.profiling;

import java.util.Vector;

public class SentTerm {
  private final int mOffset;
  private final int mLength;
  private final int mParagraphNum;
  private final Vector mWords;

  public SentTerm(int aOffset, int aLength, int aParagraphNum, Vector aWords) {
    mOffset = aOffset;
    mLength = aLength;
    mParagraphNum = aParagraphNum;
    mWords = aWords;
  }

  public int getOffset() {
    return mOffset;
  }

  public int getLength() {
    return mLength;
  }

  public int getParagraphNum() {
    return mParagraphNum;
  }

  /** The AutoWord of each word, in order. */
  public Vector getWords() {
    return mWords;
  }
}
