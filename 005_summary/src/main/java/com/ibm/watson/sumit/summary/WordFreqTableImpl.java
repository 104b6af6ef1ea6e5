package com.ibm.watson.sumit.summary;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.annotator.AnnotatorInitializationException;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.resource.DataResource;
import org.apache.uima.resource.metadata.NameValuePair;
import org.apache.uima.resource.ResourceConfigurationException;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.ResourceMetaData;
import org.apache.uima.resource.ResourceSpecifier;
import org.apache.uima.resource.SharedResourceObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

/**
 * Word frequency lookup table
 * 
 * * Provides read/write access to the word frequency table.
 * 
 */
public class WordFreqTableImpl implements WordFreqTableResource, SharedResourceObject{
	private int maxValue = 0;
	
	private int sumValues = 0;	
	
	private Hashtable stemTable = new Hashtable();
	
	/*
	 * Keep track of the language code, so it can be used
	 * during table build
	 */
	private String mLanguageCode = "en"; // default is english
	private java.util.Locale mLocale = null;
	 
	
  private Type mCasTokenType;
  private Feature mStartFeature;
  private Feature mEndFeature;
  private Feature mTokenTokenNumberFeature;
  private Feature mTokenStemmFeature;
  private Feature mTokenStopwordTokenFeature;
  private Feature mTokenTokenPropertiesFeature;
  private String mTokenAnnotationTypeName = "TokenAnnotation";
  /**
   * Full feature names take the form "Type:Feature" and must match the CAS type system exactly.
   */
  private String nameTokenFeatureTokenNumber = "TokenAnnotation:TokenNumber";
  private String nameTokenFeatureStemm = "TokenAnnotation:Stemm";  
  private String nameTokenFeatureStopwordToken = "TokenAnnotation:StopwordToken";
  private String nameTokenFeatureTokenProperties = "TokenAnnotation:TokenProperties";
  
  
	/**
	 * The language defaults to "en". If the locale lookup fails, mLocale stays null.
	 */
	public WordFreqTableImpl(){
	 	try {			
			LanguageLookup langLookup = new LanguageLookup();	
			mLocale = langLookup.getLocale(mLanguageCode);			
		} catch (Exception e){
			// just continue without a locale
		}
	}
	
	/**
	 * If the locale lookup for aLanguageCode fails, mLocale stays null while mLanguageCode still
	 * keeps the given code.
	 */
	public WordFreqTableImpl(String aLanguageCode){
		mLanguageCode = aLanguageCode;
	 	try {			
			LanguageLookup langLookup = new LanguageLookup();	
			mLocale = langLookup.getLocale(mLanguageCode);
			} catch (Exception e){
			// just continue without a locale
		}		
	}
	
	/**
	 * Gets the frequency count for a word.
	 * 
	 * @param lookupWord
	 *            word to be looked up
	 * @return frequency count for the word. Returns 0 if word was not found.
	 */
	public int getWordOccurrence(String lookupWord) {
	  int thisWordOccurrence = 0;	
	  // A word not yet in the table is left out of it and this call returns 0.
	  if (stemTable.containsKey(lookupWord)) {
		  Integer occurenceCount = (Integer) stemTable.get(lookupWord);
		  if (occurenceCount != null){
			  thisWordOccurrence = occurenceCount.intValue();
		  } else {
			  /*
			   * A hashTable entry for a word exists but it's never been initialized.
			   * Nothing to do but return zero.
			   */
			  thisWordOccurrence = 0;
		  }
		} else {
			// This word doesn't exist in the word table yet
		  	thisWordOccurrence = 0;
		}
	  return thisWordOccurrence;
	}

	/**
	 * Gets the frequency for a word. (Normalized count)
	 * 
	 * @param lookupWord
	 *           word to be checked against the frequency table
	 * @return normalized frequency (a float value between 0 and 1)
	 */
	public float getWordFreq(String lookupWord) {
		int thisWordOccurrence = getWordOccurrence(lookupWord);
		// With sumValues at 0 the raw count is returned unscaled, e.g. a count of 3 gives 3.0
		// rather than a fraction of the total.
		if (sumValues == 0){
			return (float) thisWordOccurrence;
		} else
		  return  (float) thisWordOccurrence / (float) sumValues;

	}

	/**
	 * Gets the number of words in the table
	 * 
	 * @return number of words in the frequency table
	 */
	public float getNumWords() {
		// Counts distinct entries added by incrementWordOccurrence or by loading a table.
		return (float) stemTable.size();
	}
	
	/**
	 * Increment the occurrence count for this word. 
	 * 
	 * @param lookupWord word to be incremented
	 * 
	 */
	public void incrementWordOccurrence(String lookupWord){
		int wordCount = 0;
		// A new word starts at 1; an existing count is replaced with a new Integer one higher,
		// e.g. 4 becomes 5.
		if (stemTable.containsKey(lookupWord)) {
			Integer occurenceCount = (Integer) stemTable.get(lookupWord);
			if (occurenceCount != null){
				  int tempInt = occurenceCount.intValue();
				  tempInt++;
				  occurenceCount = new Integer(tempInt);
				  stemTable.remove(lookupWord);
				  stemTable.put(lookupWord, occurenceCount);
				  sumValues++;
			  } else {
				  /*
				   * A hashTable entry for a word exists but it's never been initialized.
				   * Nothing to do but log it.
				   */
				  UIMAFramework.getLogger().log("***Null value for frequency count for: "+ lookupWord + " in Word Frequency table.");
			  }
			} else {
				// This word doesn't exist in the word table yet; don't worry about doing a double lookup		
			  	stemTable.put(lookupWord, new Integer(1));
			  	sumValues++;
			}
	}
	
	// Attempt to load the word frequency table from serialized data.
	public void load(DataResource aData) throws ResourceInitializationException {
		InputStream inStr = null;
		ObjectInputStream objectStream = null;
	      try {
	      // create the required input stream and wrap it in an object stream
	        UIMAFramework.getLogger().log("*** Attempting to load shared resource WordFreqTable");
	        inStr = aData.getInputStream();
	        objectStream = new ObjectInputStream(inStr);
	        // Replaces the whole table, discarding counts gathered before loading. If reading or
	        // the cast fails, the field keeps its old table because the assignment never happens.
	        stemTable = (Hashtable) objectStream.readObject();
	        sumValues = sumCounts();
	        inStr.close();      	
	      	UIMAFramework.getLogger().log("Size of Word hashtable stemTable is:"+String.valueOf(stemTable.size()));
	  		} catch (IOException e) {
	  			 UIMAFramework.getLogger().log("Failed loading Word Frequency Count table.");
	  			 throw new ResourceInitializationException(e);
	  		} catch (Exception e) {
	  			 UIMAFramework.getLogger().log("Failed loading Word Frequency Count table");
	  			 throw new ResourceInitializationException(e);		  		
	  		} finally {
	         // The stream may already be closed by the try block; closing it again here covers the
	         // failure paths.
	         if ( inStr != null ) {
	            try {
	            	inStr.close();
	                } catch ( IOException e ) {
	                  // at least we tried
	               }
	         	}
	     }		
		}
	/*
	 * (non-Javadoc)
	 * @see com.ibm.uima.resource.SharedResourceObject#initialize(com.ibm.uima.resource.ResourceSpecifier, java.util.Map)
	 */
	public boolean initialize(ResourceSpecifier aSpecifier, Map aAdditionalParams)
			throws ResourceInitializationException {
	   /*
	    * do optional initialization here; this method does not need to be 
	    * implemented
	    */
	    return false;
	}
	/*
	 * (non-Javadoc)
	 * @see com.ibm.uima.resource.SharedResourceObject#getMetaData()
	 */
	public ResourceMetaData getMetaData() {		
		return null;
	}	
	

	/*
	 * (non-Javadoc)
	 * @see com.ibm.uima.resource.SharedResourceObject#destroy()
	 */
	public void destroy() {	
		/*
		 * do release any native resources (i.e. UNIX processes) here;
		 * this method is not necessary unless the class holds such resources.
		 */
	}
	/* (non-Javadoc)
	 * @see com.ibm.uima.resource.SharedResourceObject#setConfigurationParameters(com.ibm.uima.resource.NameValuePair[])
	 */
	public void setConfigurationParameters(NameValuePair[] aSettings)
			throws ResourceConfigurationException {
	    // do nothing - this method is not used 
		// (this method is only used if the resource's meta data XML
		// file declares configuration parameters.)
		
	}


	public boolean loadTableFromFile(String fName){
		boolean statusDone = false; 
		FileInputStream iStream = null;
		try {	//Open file for reading
  			iStream = new FileInputStream(fName);   
  			ObjectInputStream objectStream = new ObjectInputStream(iStream);
  			// A successful read replaces the table even when it turns out to be empty.
  			stemTable = (Hashtable) objectStream.readObject();
  			sumValues = sumCounts();
  			// Close file
  			iStream.close();
  			// Reports success only for a non-empty table; an empty file still loads but returns
  			// false.
  			if (stemTable.size() > 0){
  				statusDone = true;
  			} else {
  				statusDone = false;
  			}
  			} catch (IOException e) {
  				// Failed; log and just continue.
  				UIMAFramework.getLogger().log("Continuing after IOException: Failed loading Hashtable stemTable:" + fName);
  				statusDone = false;
  			} catch (Exception e) {
  				// Any other failure, such as an unknown class or a non-Hashtable object, returns
  				// false without logging and keeps the previous table.
  				statusDone = false;
	  		} finally {
	  			if (iStream != null) {
	  				try {
	  					iStream.close();
	  				} catch (IOException e) {
	  					// at least we tried
	  				}
	  			}
	  		}
		return statusDone;
	}
	
	/*
	 * Builds word frequency table for non-stop words in a document.
	 * Uses the document tokens, which should be already stemmed and
	 * marked as stop words in the given cas.
	 */
	protected void buildTableForDocument(CAS mCAS, WordFreqTableImpl WordFreqTableDoc) {
		int tokenIsStopWord = 1;
		String thisStemm = "";

		try {
			// A missing token type is logged here and the document adds nothing to the table.
			typeSystemInit(mCAS);
		} catch (AnnotatorInitializationException e) {
			UIMAFramework.getLogger().log("Caught AnnotatorInitializationException in buildTableForDocument");
			return;
		}

		// get iterator over all token annotations in the document
	    FSIterator iteratorToken = mCAS.getAnnotationIndex(((CAS) mCAS).getTypeSystem().getType(mTokenAnnotationTypeName)).iterator();
	    // iterate through all tokens
	    iteratorToken.moveToFirst();
	    
	    while (iteratorToken.isValid()) {
	    	// Get the current token
	       AnnotationFS annotationToken = (AnnotationFS) iteratorToken.get();

			// Is this a stopword?
		  	tokenIsStopWord = annotationToken.getIntValue(mTokenStopwordTokenFeature);
		  	// Only a stopword value of exactly 1 skips the token; 0 or any other value is counted.
		  	if (tokenIsStopWord != INTEGER_TRUE_VALUE){
		  		// Not a stop word, add the stemmed word to the Word Freq Table
		  		thisStemm = annotationToken.getStringValue(mTokenStemmFeature);
		  		// Counts go into the WordFreqTableDoc argument, not this table. Stems are
		  		// lowercased with the table's locale (the default locale if none was found), so
		  		// "Run" and "run" share one entry.
		  		WordFreqTableDoc.incrementWordOccurrence(mLocale == null ? thisStemm.toLowerCase() : thisStemm.toLowerCase(mLocale));
		  	}
		    iteratorToken.moveToNext();
	    }   
	}
	
	
	public void printOutTable(){
		System.out.println("\n\n"+"WordFreqTableDoc:\n:");
		System.out.println("Size="+stemTable.size()+"\n");
		System.out.println(stemTable.toString()+"\nContents:\n\n");
	}
	
	
	/**
	 * Initializes the CAS type and feature references for token annotations.
	 */
	private void typeSystemInit(CAS mTCAS) throws AnnotatorInitializationException {

	  mCasTokenType = ((CAS) mTCAS).getTypeSystem().getType(
				mTokenAnnotationTypeName);

	  // Fails fast when the CAS has no TokenAnnotation type. The feature lookups below are not
	  // checked, so a missing feature leaves its field null.
	  if (mCasTokenType == null) {
	      throw new AnnotatorInitializationException(
							  "annotator_ex_type_not_found", new Object[] { this.getClass().getName(), mTokenAnnotationTypeName });
	  }
	  mStartFeature = mTCAS.getBeginFeature();
	  mEndFeature = mTCAS.getEndFeature();

      mTokenTokenNumberFeature = ((CAS) mTCAS).getTypeSystem().getFeatureByFullName(
				nameTokenFeatureTokenNumber);
      
      mTokenStemmFeature = ((CAS) mTCAS).getTypeSystem().getFeatureByFullName(
  			nameTokenFeatureStemm);
      
  	  mTokenStopwordTokenFeature = ((CAS) mTCAS).getTypeSystem().getFeatureByFullName(
  				nameTokenFeatureStopwordToken);
  	  
  	  mTokenTokenPropertiesFeature = ((CAS) mTCAS).getTypeSystem().getFeatureByFullName(
  				nameTokenFeatureTokenProperties);
  	  
	}
	
	private int sumCounts() {
		int sum = 0;
		for (java.util.Iterator it = stemTable.values().iterator(); it.hasNext();) {
			Object value = it.next();
			if (value instanceof Integer) {
				sum += ((Integer) value).intValue();
			}
		}
		return sum;
	}
	
	// Integer values for true and false
	public static final int INTEGER_TRUE_VALUE = 1;
	public static final int INTEGER_FALSE_VALUE = 0;

}
