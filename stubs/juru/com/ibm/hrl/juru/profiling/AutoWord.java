// Stand-in for the Juru tokenizer's com.ibm.hrl.juru.profiling.AutoWord (outside code nobody
// serves): one word of a sentence, its indexed form and its place (offset relative to the sentence).
package com.ibm.hrl.juru.profiling;

public class AutoWord {
  private final String mWord;
  private final int mLength;
  private final int mCharOffset;
  private final int mWordOffset;

  public AutoWord(String aWord, int aLength, int aCharOffset, int aWordOffset) {
    mWord = aWord;
    mLength = aLength;
    mCharOffset = aCharOffset;
    mWordOffset = aWordOffset;
  }

  public String getWord() {
    return mWord;
  }

  public int getLength() {
    return mLength;
  }

  public int getCharOffset() {
    return mCharOffset;
  }

  public int getWordOffset() {
    return mWordOffset;
  }
}
