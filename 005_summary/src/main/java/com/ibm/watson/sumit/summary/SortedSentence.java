/*
 * Holds a sentence's text, score and number. The constructor starts them at an empty string, zero
 * and zero, and setSortedSentence replaces all three together.
 */
package com.ibm.watson.sumit.summary;

public class SortedSentence {
	private String sortedSentence;
	private float sentenceScore;
	private int sentenceNumber;
	
	public SortedSentence() {
		this.sortedSentence = "";
		this.sentenceScore = 0;
		this.sentenceNumber = 0;
	}
	
	public String getSortedSentence() {
		return sortedSentence;
	}
	
	public float getSentenceScore() {
		return sentenceScore;
	}
	
	public int getSentenceNumber() {
		return sentenceNumber;
	}
	
	public void setSortedSentence(String inSentence, float inScore, int inNumber) {
		sortedSentence = inSentence;
		sentenceScore = inScore;
		sentenceNumber = inNumber;
	}	
}
