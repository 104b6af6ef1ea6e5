// Stand-in for the Juru tokenizer's com.ibm.hrl.juru.profiling.HTMLContext (outside code nobody
// serves): a parsed HTML page, its text without markup, its title and its text fragments.
package com.ibm.hrl.juru.profiling;

import com.ibm.hrl.juru.Language;
import java.util.Vector;

public class HTMLContext extends Context {
  private final String mTitle;
  private final Vector mFragments;

  public HTMLContext(String aText, Language aLanguage, Vector aSentences, String aTitle, Vector aFragments) {
    super(aText, aLanguage, aSentences);
    mTitle = aTitle;
    mFragments = aFragments;
  }

  public String getTitle() {
    return mTitle;
  }

  public char[] getTextAsCharArray() {
    return getText().toCharArray();
  }

  /** The Fragement runs of text, each with the tag that ends it, in document order. */
  public Vector getFragments() {
    return mFragments;
  }
}
