/*
 * Holds a sentence fragment's text together with two int arrays of start and end positions.
 * setSentFragTerm replaces all three at once. The arrays are kept as passed, not copied.
 */
package com.ibm.watson.sumit.summary;

public class SentFragTerm {
	private String sentFragText;
	private int[] sentFragStart;
	private int[] sentFragEnd;
	
	/**
	 * Leaves both arrays null, so their getters return null until setSentFragTerm is called.
	 */
	public SentFragTerm() {
		this.sentFragText = "";
	}

	public SentFragTerm(String inSentFragText, int[] inSentFragStart, int[] inSentFragEnd) {
		this.sentFragText = inSentFragText;
		this.sentFragStart = inSentFragStart;
		this.sentFragEnd = inSentFragEnd;
	}
	
	public String getSentFragText() {
		return sentFragText;
	}
	
	public int[] getSentFragStart() {
		return sentFragStart;
	}
	
	public int[] getSentFragEnd() {
		return sentFragEnd;
	}

	public void setSentFragTerm(String inSentFragText, int[] inSentFragStart, int[] inSentFragEnd) {
		this.sentFragText = inSentFragText;
		this.sentFragStart = inSentFragStart;
		this.sentFragEnd = inSentFragEnd;
	}
}
