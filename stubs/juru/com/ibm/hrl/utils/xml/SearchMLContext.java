// Stand-in for com.ibm.hrl.utils.xml.SearchMLContext (outside code nobody serves): a parsed
// SearchML (XML) document, its text and its title.
package com.ibm.hrl.utils.xml;

import com.ibm.hrl.juru.Language;
import com.ibm.hrl.juru.profiling.Context;
import java.util.Vector;

public class SearchMLContext extends Context {
  private final String mTitle;

  public SearchMLContext(String aText, Language aLanguage, Vector aSentences, String aTitle) {
    super(aText, aLanguage, aSentences);
    mTitle = aTitle;
  }

  public String getTitle() {
    return mTitle;
  }
}
