/*
 * Records one scoring step for one sentence: the step's name, the sentence number, the score and a
 * flag telling whether the score counts as positive. The constructor fixes every value, and the
 * getters only read them.
 */
package com.ibm.watson.sumit.summary;

public class SentenceScoringStep {
	private String scoringStepName;
	private int sentenceNumber;
	private float sentenceScore;
	private boolean isScorePositive;
	
	public SentenceScoringStep(String aStepName, int aSentenceNumber, float aSentenceScore, boolean aPositiveScoreFlag) {
		this.scoringStepName = aStepName;
		this.sentenceNumber = aSentenceNumber;
		this.sentenceScore = aSentenceScore;
		this.isScorePositive = aPositiveScoreFlag;
	}
	
	public String getScoringStepName() {
		return scoringStepName;
	}
	
	public float getSentenceScore() {
		return sentenceScore;
	}
	
	public int getSentenceNumber() {
		return sentenceNumber;
	}
		
	public boolean getIsScorePositive() {
		return isScorePositive;
	}
	
}
