package com.ibm.watson.sumit.summary;

/**
 *  Provides read access to the shared Word Frequency Table.
 *
 */
public interface WordFreqTableResource {
	  /**
	   * Gets the count of occurrences for a word.
	   * @param w
	   * 			word to be checked against the frequency table.
	   * @return
	   * 			occurrence count of the word in the frequency table
	   */
	  public int getWordOccurrence(String w);
	  
	  /**
	   * Gets the normalized frequency for a word.
	   * @param w
	   * 			word to be checked against the frequency table
	   * @return
	   * 			normalized frequency (a float value between 0 and 1)
	   */
	  public float getWordFreq(String w);

}
