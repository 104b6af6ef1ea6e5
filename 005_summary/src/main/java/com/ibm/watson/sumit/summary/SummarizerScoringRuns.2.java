package com.ibm.watson.sumit.summary;

import com.ibm.uima.UIMAFramework;
import com.ibm.uima.analysis_engine.ResultSpecification;
import com.ibm.uima.analysis_engine.annotator.AnnotatorContextException;
import com.ibm.uima.analysis_engine.annotator.AnnotatorProcessException;
import com.ibm.uima.analysis_engine.annotator.TextAnnotator_ImplBase;
import com.ibm.uima.cas.CAS;
import com.ibm.uima.cas.FSIndex;
import com.ibm.uima.cas.FSIterator;
import com.ibm.uima.cas.Feature;
import com.ibm.uima.cas.FeatureStructure;
import com.ibm.uima.cas.text.AnnotationFS;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Vector;

/**
 * Annotator that scores sentences by several weighted steps. Heading and title ranges are excluded
 * from scoring, and the highest scored sentences are written into the TCAS as a summary.
 */
public class SummarizerScoringRuns extends TextAnnotator_ImplBase  {

	//  Typesystem and Feature names
	private String mTitleInfoDocTitleIndex = "DocTitleIndex";
	private String mSentenceAnnotationTypeName = "SentenceAnnotation";
	private String mHeadingAnnotationTypeName = "HeadingAnnotation";
	private String mTitleAnnotationTypeName = "TitleAnnotation";
	/**
	 * Full feature names use the UIMA "Type:Feature" form, which getFeatureByFullName expects.
	 */
	private String nameSentenceFeatureSentenceNumber = "SentenceAnnotation:SentenceNumber";
	private String nameTitleFeatureDocTitleName = "DocumentTitleInformation:DocTitleName";
	
	// configuration parameters
	private String  mSummarizerBaseDir   		= "";
	private Integer mNumSentencesInSummary		= new Integer(3) ;
	private Float   mRatioSentencesInSummary	= new Float(0.0f) ;

	private Float   mWeightOrderInDocument	 	= new Float(1.0f) ; // order in document
	private Float   mWeightOrderInSection	 	= new Float(0.0f) ; // order in section
	private Float   mWeightOrderInParagraph	 	= new Float(1.0f) ; // order in paragraph
	private Float   mWeightTokens			 	= new Float(1.0f) ; // token weights - need table
	private Float   mWeightTitleKeywords 		= new Float(1.0f) ; // need title information annotators
	private Float   mWeightQuestionMarks 		= new Float(0.2f) ;
	private Float   mWeightEligibility			= new Float(1.0f) ;
	private Float   mWeightH1 					= new Float(1.0f) ;
	private Float   mWeightH2 					= new Float(0.8f) ;
	private Float   mWeightH3 					= new Float(0.6f) ;
	private Float   mWeightTitle 				= new Float(1.0f) ;
	private Float   mWeightTopScoreInSegment	= new Float(1.0f) ; // this and next are boost in segment
	private Float   mWeightSegmentBoost			= new Float(0.5f) ; // boost in segment
	/**
	 * Boolean and Float fields are unboxed where they are used, so none of them may be set to
	 * null.
	 */
	private Boolean mRepresentDifferentSegments	= new Boolean(false) ; // force top score in each segment
	private Boolean mQuestionScoringMethod		= new Boolean(true) ; // scoring method for question marks
	private Float   mMinFrequency 				= new Float(1.8f) ; // minimum token weight

	// language code
	private String mLanguageCode = "";

    // debugging parameters
    private boolean mDebugPrintScoringStepScores = false;

	// Word frequency table
	WordFreqTableResource mSharedWordFreqTable = null;
	WordFreqTableImpl WordFreqTableColl = null;

/**
 * Scores each sentence through fixed base steps in a fixed order, then applies the segment
 * post-steps. It builds the summary from the totals and adds it to the TCAS. A processing
 * exception from any step is logged and rethrown unchanged, so no summary is added for that
 * document.
 */
private void generateSummaryMostSalientSentences(ResultSpecification aResultSpec) throws AnnotatorProcessException {
		
	    String aLanguageCode = mLanguageCode;
	    boolean tableLoad = false;
		
	    // Get word frequency table from resource manager
	    String wordFreqTableString = mSummarizerBaseDir + "/resources/" + mLanguageCode + "/";
	    UIMAFramework.getLogger().log(">>>*** wordFreqTableString:" + wordFreqTableString);
	     try {
	         // The resource key joins the base directory and the language code. A lookup failure
	         // leaves the table null, so the token step is skipped rather than failing the whole
	         // document.
	         mSharedWordFreqTable = (WordFreqTableResource) getContext().getResourceObject(
	        		 "WordFreqTable", new String[] {wordFreqTableString});
	     } catch (AnnotatorContextException e) {
		     UIMAFramework.getLogger().log("*** No Word Frequency Table available for language:" + mLanguageCode);
	    	 mSharedWordFreqTable = null;
		 }
	    if ( mSharedWordFreqTable == null ) {
		    UIMAFramework.getLogger().log("*** set Word Frequency Table to null for language:" + mLanguageCode);
	    	tableLoad = false;
	    } else {
	    	tableLoad = true;
			UIMAFramework.getLogger().log("*** SUCCESSFULLY loaded shared Word Frequency Table for language:" + mLanguageCode);
	    }
		
		// Calculate number of sentences based on initialization parameters
		int numSentencesInSummary = calculateNumSentencesInSummary(mNumSentencesInSummary, mRatioSentencesInSummary);

		// These two vectors are parallel: entry i of the begin list pairs with entry i of the end
		// list. Headings are added first, then titles, so the lists are not sorted by position as
		// a whole. Both stay empty when the document has neither type.
		Vector excludeBeginPosition = new Vector();
		Vector excludeEndPosition = new Vector();
		Integer beginPosition = new Integer(0);
		Integer endPosition = new Integer(0);
		String thisAnnotationType = "";
		
	    // The begin and end features are fetched once and reused for every heading and title
	    // annotation.
	    Feature startFeature = getTCAS().getBeginFeature();
	    Feature endFeature = getTCAS().getEndFeature();

	    // create iterator for HeadingAnnotation
		FSIterator iteratorHeading = getTCAS().getAnnotationIndex(
				((CAS) getTCAS()).getTypeSystem().getType( mHeadingAnnotationTypeName)).iterator() ;
	    
		// create iterator for TitleAnnotation
		FSIterator iteratorTitle = getTCAS().getAnnotationIndex(
				((CAS) getTCAS()).getTypeSystem().getType( mTitleAnnotationTypeName)).iterator() ;
	    
		// Build list of exclusion areas for HeadingAnnotation and TitleAnnotation types
		// These will be regions we won't give a score
		iteratorHeading.moveToFirst();
	    while (iteratorHeading.isValid()) {
	    	AnnotationFS annotationHeading = (AnnotationFS) iteratorHeading.get();
	    	thisAnnotationType = annotationHeading.getType().getName();

	    	// The annotation index for a type also returns its subtypes, so this exact name match
	    	// keeps subtype annotations out of the exclusion lists.
	    	if ( thisAnnotationType.equals( mHeadingAnnotationTypeName ) ) {
	    		beginPosition = new Integer( annotationHeading.getIntValue(startFeature) );
	    		excludeBeginPosition.addElement(beginPosition);
	    		endPosition = new Integer( annotationHeading.getIntValue(endFeature) );
	    		excludeEndPosition.addElement(endPosition);	    
	       	}
	    
	    	iteratorHeading.moveToNext();
	    }
	    // add TitleAnnotation ranges
		iteratorTitle.moveToFirst();
	    while (iteratorTitle.isValid()) {
	    	AnnotationFS annotationTitle = (AnnotationFS) iteratorTitle.get();
	    	thisAnnotationType = annotationTitle.getType().getName();

	    	if ( thisAnnotationType.equals( mTitleAnnotationTypeName ) ) {
	    		beginPosition = new Integer( annotationTitle.getIntValue(startFeature) );
	    		excludeBeginPosition.addElement(beginPosition);
	    		endPosition = new Integer( annotationTitle.getIntValue(endFeature) );
	    		excludeEndPosition.addElement(endPosition);
	       	}
	    
	    	iteratorTitle.moveToNext();
	    }
	    
	    getDocumentTitle();

	    // Score each sentence in the document by the configured scoring steps
	    try {
		    // Baseline layout and content scoring steps
			scoreByOrderInDocument(		mWeightOrderInDocument,		1.0f,	0.9f,	excludeBeginPosition, excludeEndPosition) ;
			scoreByOrderInSection(		mWeightOrderInSection,		1.0f,	0.3f,	excludeBeginPosition, excludeEndPosition) ;
			scoreByOrderInParagraph(	mWeightOrderInParagraph,	0.5f,	0.3f,	excludeBeginPosition, excludeEndPosition) ;
			scoreByTitleKeywords(		mWeightTitleKeywords,		mWeightH1, mWeightH2, mWeightH3, mWeightTitle,	excludeBeginPosition, excludeEndPosition) ;
			scoreByLimitingEligibility(	mWeightEligibility) ;
			scoreByQuestionMarks(		mWeightQuestionMarks,		mQuestionScoringMethod);

		    // token scoring only runs when a collection table was loaded
		    if ( tableLoad ) {
		    	// A fresh per-document table is built on every call from the current TCAS. It is
		    	// passed to the token step alongside the shared collection table.
		    	WordFreqTableImpl WordFreqTableDoc = new WordFreqTableImpl( aLanguageCode );
		    	WordFreqTableDoc.buildTableForDocument( getTCAS(), WordFreqTableDoc );
			    scoreByTokenWeight( 	mWeightTokens,
		    							mMinFrequency,
							    		mSharedWordFreqTable,
							    		WordFreqTableDoc );
		    } else {
		    	UIMAFramework.getLogger().log("<SummarizerScoringRuns>" + "NOT executing scoreByTokenWeight step because no collection table loaded" );
		    	WordFreqTableColl = null;
		    }

			// Post-scoring steps
		    scoreByBoostTopScoreInSegment(	mWeightTopScoreInSegment, mWeightSegmentBoost, false);

		    // The Boolean is auto-unboxed here, so this field must never be null.
		    if ( mRepresentDifferentSegments ) {
			    scoreByForceTopScoreInSegment(1.0f);
		    }
		    
			// Build individual final sentence scores and assemble into a document summary
		    String documentSummary = createSummaryByScores( numSentencesInSummary ) ;
		    
		    // Integrate document summary into the TCAS  
		    addDocumentSummaryToTCAS( documentSummary );
		    UIMAFramework.getLogger().log("*** Added document summary to TCAS");
			  
		    // DEBUG OPTION
		    // ************ Output information about document
		    if ( mDebugPrintScoringStepScores ) {
		    	// Debug output runs only after the summary has been added, so it shows the final
		    	// totals.
		    	printDocSentences();
		    	printSentenceScores("TOTALS", false);
		    }
		} catch ( AnnotatorProcessException e ) {
		    UIMAFramework.getLogger().log("*** AnnotatorProcessException: " + e.getMessage() );
		    throw e;
	    }
	}
	
	/**
	 * Routine to print UTF8 formatted text to a file
	 * @param inFilename
	 * @param inText
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	private void printUTF8( String inFilename, String inText )
		throws FileNotFoundException, UnsupportedEncodingException, IOException, IOException {
		
		// FileOutputStream truncates an existing file of this name. "UTF8" is the Java charset
		// name for UTF-8 encoding.
		FileOutputStream fos = new FileOutputStream( inFilename );
	    Writer outSum = new OutputStreamWriter( fos, "UTF8" );
		System.out.println("\nDump UTF8 Formatted Text to file: " + inFilename + "\n");
		
		outSum.write( inText );

		outSum.close();
	}
	/**
	 * Routine to write the first document sentence to a UTF8 file
	 * @param printFilename
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	private void printDocSentencesUTF8( String printFilename )
		throws FileNotFoundException, UnsupportedEncodingException, IOException, IOException {

		// Initializations
		int sentNumber = 0;

		// Get handle to Features
	    Feature sentenceSentenceNumberFeature =
	    	((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameSentenceFeatureSentenceNumber);
	    Feature startFeature = getTCAS().getBeginFeature();
	    Feature endFeature = getTCAS().getEndFeature();
		    
	    // create iterator over annotations of SentenceAnnotation type
    	FSIterator iteratorSentence = getTCAS().getAnnotationIndex(
    			((CAS) getTCAS()).getTypeSystem().getType( mSentenceAnnotationTypeName)).iterator() ;
    	
		FileOutputStream fos = new FileOutputStream( printFilename );
	    Writer outSum = new OutputStreamWriter( fos, "UTF8" );
		    
		System.out.println("\nDump of Formatted Document Sentences to file: " + printFilename + "\n");

		iteratorSentence.moveToFirst();
		// Only the first sentence in index order is written. An empty index leaves the file empty.
		if (iteratorSentence.isValid()) {
		    AnnotationFS annotationSentence = (AnnotationFS) iteratorSentence.get();
		    sentNumber = annotationSentence.getIntValue(sentenceSentenceNumberFeature);
		    int sentStart = annotationSentence.getIntValue(startFeature);
		    int sentEnd = annotationSentence.getIntValue(endFeature);

		    	char[] allChars = new char[ getTCAS().getDocumentText().length() ];
		    	// Copies from sentStart through sentEnd inclusive, so begin 0 and end 10 gives 11
		    	// characters. When sentEnd equals the text length, the loop stops one short and
		    	// the last slot keeps the default char value.
		    	char[] newChars = new char[ (sentEnd - sentStart) + 1 ];
		    	getTCAS().getDocumentText().getChars( 0, getTCAS().getDocumentText().length(), allChars, 0 );
		    	int kount = 0;
		    	// copy the sentence's characters, staying inside the document text
		    	for ( int ii=sentStart; ii <= sentEnd && ii < allChars.length; ii++) {
		    		newChars[ kount ] = allChars[ ii ];
		    		kount++;
		    	}
		    	String newTestString = new String(newChars);
		    	outSum.write( newTestString );
		}
		// Close the stream
		outSum.close();
	}
	/**
	 * Routine to return the document title from typesystem
	 * @return the last document title found, or an empty string if none
	 */
	private String getDocumentTitle() {
		
		// Initializations
		String thisDocTitle = "";

		// Get handle to Feature
	    Feature titleInfoDocTitleNameFeature =
	    	((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameTitleFeatureDocTitleName);

	    
	    // create iterator over annotations of TitleInformation index and DocTitle
		FSIndex indexDocTitle = getTCAS().getIndexRepository().getIndex(mTitleInfoDocTitleIndex);
	    FSIterator iterDocTitle = indexDocTitle.iterator();
	    iterDocTitle.moveToFirst();
	    // Walks the whole index and keeps only the last title seen. An empty index leaves the
	    // empty string.
	    while (iterDocTitle.isValid()) {
	      FeatureStructure titleFS = (FeatureStructure) iterDocTitle.get();
	      thisDocTitle = titleFS.getStringValue(titleInfoDocTitleNameFeature);
	      iterDocTitle.moveToNext();
	    }
	    
	    return thisDocTitle;
	}
	/**
	 * This routine will allow for the display of the text from sentences from document
	 */
	private void printDocSentences() {
		
		// Initializations
		int sentNumber = 0;

		// Get handle to Features
	    Feature sentenceSentenceNumberFeature =
	    	((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameSentenceFeatureSentenceNumber);
	    
	    // create iterator over annotations of SentenceAnnotation type
    	FSIterator iteratorSentence = getTCAS().getAnnotationIndex(
    			((CAS) getTCAS()).getTypeSystem().getType( mSentenceAnnotationTypeName)).iterator() ;
	    
		System.out.println("\nDump of Formatted Document Sentences:\n");

		iteratorSentence.moveToFirst();
		while (iteratorSentence.isValid()) {
		    AnnotationFS annotationSentence = (AnnotationFS) iteratorSentence.get();
		    sentNumber = annotationSentence.getIntValue(sentenceSentenceNumberFeature);
		    // Each line is printed as sentence number, a colon, then the formatted sentence text.
		    System.out.println( (sentNumber) + ":" +
			      formatSummarySentence( annotationSentence.getCoveredText()));

		    iteratorSentence.moveToNext();
		}
		// Lines for formatting of output
		System.out.println( "\n" );
	}
	/**
	 * Collects begin and end positions of Heading and Title annotations,
	 *   which are regions to be excluded from scoring
	 * @return 
	 *   always null
	 * @throws AnnotatorProcessException
	 */
	private Vector getStartEndOfExcludeSections() throws AnnotatorProcessException {
		
		String thisAnnotationType = "";
		// Collects the same heading and title ranges as the summary routine, in the same
		// heading-then-title order.
		Vector excludeBeginPosition = new Vector();
		Vector excludeEndPosition = new Vector();
		Integer beginPosition = new Integer(0);
		Integer endPosition = new Integer(0);
	    boolean checkedIfCovering = false;
	    boolean isInHeadingSection = false;
	    float currHeadingSectionScore = 0.0f;
			
		try {
		    Feature startFeature = getTCAS().getBeginFeature();
		    Feature endFeature = getTCAS().getEndFeature();

		    // create iterator over annotations of HeadingAnnotation type
	    	FSIterator iteratorHeading = getTCAS().getAnnotationIndex(
	    			((CAS) getTCAS()).getTypeSystem().getType( mHeadingAnnotationTypeName)).iterator() ;
		    
			// create iterator over annotations of TitleAnnotation type
			FSIterator iteratorTitle = getTCAS().getAnnotationIndex(
					((CAS) getTCAS()).getTypeSystem().getType( mTitleAnnotationTypeName)).iterator() ;
		    
			// Build list of exclusion areas for HeadingAnnotation and TitleAnnotation types
			// These will be regions we won't give a score
			iteratorHeading.moveToFirst();
		    while (iteratorHeading.isValid()) {
		    	AnnotationFS annotationHeading = (AnnotationFS) iteratorHeading.get();
		    	thisAnnotationType = annotationHeading.getType().getName();

		    	if ( thisAnnotationType.equals( mHeadingAnnotationTypeName ) ) {
		    		beginPosition = new Integer( annotationHeading.getIntValue(startFeature) );
		    		excludeBeginPosition.addElement(beginPosition);
		    		endPosition = new Integer( annotationHeading.getIntValue(endFeature) );
		    		excludeEndPosition.addElement(endPosition);	    
		       	}
		    
		    	iteratorHeading.moveToNext();
		    }
		    // add TitleAnnotation ranges
			iteratorTitle.moveToFirst();
		    while (iteratorTitle.isValid()) {
		    	AnnotationFS annotationTitle = (AnnotationFS) iteratorTitle.get();
		    	thisAnnotationType = annotationTitle.getType().getName();

		    	if ( thisAnnotationType.equals( mTitleAnnotationTypeName ) ) {
		    		beginPosition = new Integer( annotationTitle.getIntValue(startFeature) );
		    		excludeBeginPosition.addElement(beginPosition);
		    		endPosition = new Integer( annotationTitle.getIntValue(endFeature) );
		    		excludeEndPosition.addElement(endPosition);
		       	}
		    
		    	iteratorTitle.moveToNext();
		    }
		    
        } catch (Exception e) { 
			UIMAFramework.getLogger().log("AnnotatorProcessException: In " + "scoreByLimitingEligibility" + " Scoring Run");
			// Any exception is wrapped, including runtime ones, so callers only have to handle
			// AnnotatorProcessException.
			throw new AnnotatorProcessException( e );
        }
        return null;
	}
}
