package com.ibm.watson.sumit.summary;

import java.util.Hashtable;

/**
 * Holds every phrase that starts with one first-word stem. The length range lets a matcher know
 * how many words to try.
 */
public class DictEntry {

    private int         minPhraseLen;       // number of words in shortest phrase in phrases container/table
    private int         maxPhraseLen;       // number of words in longest phrase in phrases container/table
    private int         termFrequency;      // frequency of the term
    private float       termScore;          // score of the term
    private Hashtable   phrases;            // container of all the variants or phrases for a particular DomainGlossaryEntry.term

    /**
     * Constructor
     * @param phraseName String representation of the DomainGlossary phrase variant or phrase
     * @param phraseLen int length of the phraseName
     * @param freq int frequency of the term
     * @param canon String representation of the canonical for this dict entry Key
     * @param pos String representation of the part of speech, if any.
     * @param score score of the term
     */
    public DictEntry (String phraseName, int phraseLen, String canon, String pos, int freq, float score) {
    	// Both bounds start at the first phrase's length so that addPhrase only ever widens them.
    	minPhraseLen = phraseLen; // start with the phraseLen passed as the minimum
    	maxPhraseLen = phraseLen; // start with the phraseLen passed as the maximum.  addPhrase will correct for this if needed
    	termFrequency = freq;
    	termScore = score;
    	phrases = new Hashtable();
    	// Create a phrase object and add it to the phrases collection
    	addPhrase(phraseName, phraseLen, canon, pos);
    }

	/**
	 * The range only widens. For example, lengths 2, then 4, then 1 give min 1 and max 4.
	 * Re-adding a phraseName replaces its Phrase and keeps the range.
	 */
	public void addPhrase(String phraseName, int phraseLen, String canon, String pos) {
		
	    // Widen the known phrase length range and store a Phrase object under phraseName.
	    if (phraseLen < minPhraseLen) minPhraseLen = phraseLen;
	    if (phraseLen > maxPhraseLen) maxPhraseLen = phraseLen;
	    phrases.put(phraseName, new Phrase (canon, pos));
	}
	
	public int getMinPhraseLen () {
		return minPhraseLen;
	}
	 
	public int getSizePhraseTable() {
		return phrases.size();
	}
	 
	public int getMaxPhraseLen () {
		return maxPhraseLen;
	}
	
	/**
	 * Returns null when phraseName was never added.
	 */
	public Phrase getPhrase (String phraseName) {
		return (Phrase)phrases.get(phraseName);
	}
	
	public float getTermScore () {
		return termScore;
	}
	
	public int getTermFrequency () {
		return termFrequency;
	}

}
