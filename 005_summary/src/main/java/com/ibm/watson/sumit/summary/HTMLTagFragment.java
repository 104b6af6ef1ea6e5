/*
 * Holds an HTML tag string and two integer bounds, named start and end fragment. The setter
 * assigns all three at once; a new object starts with an empty tag and both bounds at zero.
 */
package com.ibm.watson.sumit.summary;

public class HTMLTagFragment {

	private String thisHTMLTag;
	private int startFragment;
	private int endFragment;

	public HTMLTagFragment() {
		thisHTMLTag = "";
		startFragment = 0;
		endFragment = 0;

	}

	public String getThisHTMLTag() {
		return (thisHTMLTag);
	}

	public int getStartFragment() {
		return (startFragment);
	}

	public int getEndFragment() {
		return (endFragment);
	}

	public void setHTMLTagFragment(String inHTMLTag, int inStart, int inEnd) {
		thisHTMLTag = inHTMLTag;
		startFragment = inStart;
		endFragment = inEnd;
	}

}
