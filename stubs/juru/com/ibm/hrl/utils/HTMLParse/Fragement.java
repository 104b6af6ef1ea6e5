// Stand-in for com.ibm.hrl.utils.HTMLParse.Fragement (outside code nobody serves): a run of page
// text between two tags, as offsets into the text, with the tag that ends it ("title", "/h1", ...).
package com.ibm.hrl.utils.HTMLParse;

public class Fragement {
  private final int mStart;
  private final int mEnd;
  private final String mTagNameEnded;

  public Fragement(int aStart, int aEnd, String aTagNameEnded) {
    mStart = aStart;
    mEnd = aEnd;
    mTagNameEnded = aTagNameEnded;
  }

  public int getFragementStart() {
    return mStart;
  }

  public int getFragementEnd() {
    return mEnd;
  }

  public String getTagNameEnded() {
    return mTagNameEnded;
  }
}
