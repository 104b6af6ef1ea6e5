/*
 * Holds one summarization result: a text summary, a document title, a keyword array and a Vector
 * of keyword sentence fragments. Both strings start empty, and both collections start null until
 * their setters run. The setters for the array and the Vector store copies, but the getters hand
 * back the stored objects themselves.
 */
package com.ibm.watson.sumit.summary;

import java.util.Vector;

public class BaseSummarizerResults {
	private String textSummary = "";
	private String[] keywordList = null;
	private Vector keywordSentenceFragments = null;
	private String docTitle = "";

	public BaseSummarizerResults() {

	}

	public String getTextSummary() {
		return textSummary;
	}

	public String getDocTitle() {
		return docTitle;
	}

	public void setTextSummary(String inTextSummary) {
		textSummary = inTextSummary;
	}

	public void setDocTitle(String inDocTitle) {
		docTitle = inDocTitle;
	}

	public String[] getKeywordList() {
		return keywordList;
	}

	public void setKeywordList(String[] inKeywordList) {
		// Copies into a new array so that later edits to the caller's array do not change the
		// stored list; a null argument throws NullPointerException here.
		keywordList = new String[inKeywordList.length];
		System.arraycopy(inKeywordList, 0, keywordList, 0, inKeywordList.length);
	}

	public Vector getKeywordSentenceFragments() {
		return keywordSentenceFragments;
	}

	public void setKeywordSentenceFragments(Vector inSentenceFragments) {
		// Vector.clone is shallow: the new Vector shares its element objects with the caller's
		// Vector, and a null argument throws NullPointerException.
		keywordSentenceFragments = (Vector) inSentenceFragments.clone();
	}

}
