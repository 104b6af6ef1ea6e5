/*
 * Turns a document's text into structural annotations in a UIMA CAS: tokens, sentences,
 * paragraphs, headings, a title, sections, title words and a document language record. The
 * constructor loads per-language resources from the configuration: a locale, a stemming language,
 * an n-gram language and an optional stopword table. annotateDocument(CAS, String, int) parses raw
 * text with one of the two languages, chosen by the SummaryType parameter, and passes the parsed
 * context to annotateDocument(CAS, Context). That method sets the CAS text and walks the parsed
 * sentences and words to write tokens, sentences and paragraphs; for HTML it then derives
 * headings, a title and sections from the parser's tag fragments. Sections are built last because
 * createSectionAnnotations reads headings and titles back from the annotation index, and every add
 * helper resolves its type and features by name from the CAS it is given.
 */
package com.ibm.watson.sumit.summary;

import com.ibm.hrl.juru.Language;
import com.ibm.hrl.juru.NgramLanguage;
import com.ibm.hrl.juru.StemmedLanguage;
import com.ibm.hrl.juru.profiling.AutoWord;
import com.ibm.hrl.juru.profiling.Context;
import com.ibm.hrl.juru.profiling.HTMLContext;
import com.ibm.hrl.juru.profiling.SentTerm;
import com.ibm.hrl.utils.HTMLParse.Fragement;
import com.ibm.hrl.utils.xml.SearchMLContext;
import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.annotator.AnnotatorInitializationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FSIndex;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.FloatArrayFS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.resource.metadata.ConfigurationParameterSettings;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.xml.sax.SAXException;

/**
 * Holds per-language resources that the constructor loads once and that are reused for every
 * document passed to annotateDocument; the cached type and feature fields are refreshed from the
 * CAS each time typeSystemInit runs.
 */
public class DocumentStructure   
{ 

  /**
   * Document kinds accepted by annotateDocument(CAS, String, int). The value picks the parse
   * method there, and the resulting context class then picks the paragraph and title rules; any
   * other number makes that method throw.
   */
  public static final int DOC_TYPE_HTML = 0;
  public static final int DOC_TYPE_PLAIN_TEXT = 1;
  public static final int DOC_TYPE_OTHER = 2;
  
 	/**
 	 * Written into slot 0 of both score arrays of every new sentence annotation; the other slots
 	 * keep the value a new float array starts with.
 	 */
 	public static final float TAIL_VALUE = (float)-1.0;
 	/**
 	 * Length of the positive and negative score arrays created for each sentence, so valid slots
 	 * run from 0 to 9.
 	 */
 	public static final int SCORING_ARRAY_SIZE = 10;
 	
 	/**
 	 * Matched as a substring of the parsing language's name. A match means the n-gram language
 	 * produced the context, and annotateDocument then skips token, sentence and paragraph output.
 	 */
 	public static final String JURU_NGRAM_LANG_NAME = "N-GRAM";
 	
 	
 	/**
 	 * Integer forms of true and false, written into the stopword features of tokens and title
 	 * tokens.
 	 */
 	public static final int INTEGER_TRUE_VALUE = 1;
  public static final int INTEGER_FALSE_VALUE = 0;
  
  // Values for TokenAnnotation:TokenProperties feature
  public static final int TOKEN_PROPERTY_LEADING_UPPER =			1;
  /**
   * The flags are powers of two, and getTokenProperties adds each at most once, so the sum equals
   * their bitwise OR; a token with a leading capital and a digit gets 1 + 8 = 9.
   */
  public static final int TOKEN_PROPERTY_TRAILING_UPPER =			2;
  public static final int TOKEN_PROPERTY_LOWER =							4;
  public static final int TOKEN_PROPERTY_NUMERIC =						8;
  public static final int TOKEN_PROPERTY_SPECIAL_CHARS = 			16;
  
  public static final String DEFAULT_JURU_SENTENCE_END = ".";
  
  // Member variables
  private ConfigurationParameterSettings mConfigParmSettings = null; 
  /**
   * Set from the LanguageCode parameter and written into each CAS by setDocumentLanguage; it also
   * names the resources subdirectory that holds the stopword file.
   */
  private String mLanguageCode = "";
  /**
   * Used for every case conversion in this class: lower-casing title words before stemming and
   * stopword lookup, and the comparisons in getTokenProperties.
   */
  private Locale mLocale;
  /**
   * Built from the stemmer name found for the language code. It parses documents whenever
   * SummaryType is not 0, and it stems title words.
   */
  private StemmedLanguage StemLang;
  /**
   * Used for parsing only when the SummaryType parameter equals 0; it needs no language-specific
   * setup.
   */
  private NgramLanguage NgramLang;
  /**
   * Keys read from the language's termstop.txt, or null when that file cannot be read. A null
   * table makes every token and title word count as a non-stopword.
   */
  private Hashtable stopwordsTable;
  
  // Member variables for types used
  
  private Type mCasTokenType;
  private Type mCasSentenceType;
  private Type mCasParagraphType;
  private Type mCasHeadingType;
  private Type mCasTitleType;
  
  private Type mCasSectionType;
  
  private Type mCasTitleInfoType;
  private Type mCasTitleTokensType;
  
  private Type mCasTypeOfDocument;
  
  private Type mCasDocumentLanguageType;
  
  
  // Member variables for features used
	private Feature mStartFeature;
  private Feature mEndFeature;
  
 private Feature mTokenTokenNumberFeature;
 private Feature mTokenStemmFeature;
 private Feature mTokenStopwordTokenFeature;
 private Feature mTokenTokenPropertiesFeature;
 
 private Feature mSentenceSentenceNumberFeature;
 private Feature mSentenceSentenceScoreFeature;	// Not used
 private Feature mSentencePositiveSentenceScoresFeature;
 private Feature mSentenceNegativeSentenceScoresFeature;
 private Feature mSentenceEndPunctuationFeature;
 
 private Feature mParagraphParagraphNumberFeature;
 
 private Feature mHeadingHeadingLevelFeature;
 
 private Feature mSectionSectionNumberFeature;
 private Feature mSectionSectionLabelFeature;
 
 private Feature mTitleInfoDocTitleNameFeature;
 private Feature mTitleTokensTitleTokenStringFeature;
 private Feature mTitleTokensTitleTokenStemFeature;
 private Feature mTitleTokensTitleTokenStopwordFeature;
 
 private Feature mDocumentLanguageDocLangCodeFeature;
 
 private Feature mTypeOfDocumentDocTypeFeature;

 
  private Type[] mContainingAnnotationTypes;
  
  // Member variables for indexes used
  private String mDocumentSummaryTypeDocSummaryIndex = "DocSummaryIndex";
  private String mDocumentKeywordsTypeDocKeywordsNumIndex = "DocKeywordNumIndex";
  private String mDocumentKeywordsTypeDocKeywordsScoreIndex = "DocKeywordScoreIndex";
  private String mKeywordsSentenceFragmentNumIndex = "SentFragNumIndex";
  private String mKeywordsSentenceFragmentScoreIndex = "SentFragScoreIndex";
  private String mTitleInfoDocTitleIndex = "DocTitleIndex";
  private String mTitleTokensTitleTokenStringIndex = "TitleTokenStringIndex";
  private String mDocumentLanguageDocLangCodeIndex = "DocLangCodeIndex";
  private String mTypeOfDocumentDocTypeIndex = "DocTypeIndex";
  
    // Member variables for additional local storage structures
  private String [] mSubstrings;
  private String mTypeName;
  
  // Member variables for the names of the annotation types
  private String mTokenAnnotationTypeName = "TokenAnnotation";
  private String mSentenceAnnotationTypeName = "SentenceAnnotation";
  private String mParagraphAnnotationTypeName = "ParagraphAnnotation";
  private String mHeadingAnnotationTypeName = "HeadingAnnotation";
  private String mTitleAnnotationTypeName = "TitleAnnotation";
  private String mSectionAnnotationTypeName = "SectionAnnotation";
  private String mTitleInfoTypeName = "DocumentTitleInformation";
  private String mTitleTokensTypeName = "TitleTokens";
  private String mDocumentLanguageTypeName = "DocumentLanguage";
  private String mKeywordSentenceFragmentTypeName = "KeywordSentenceFragment";
  private String mDocumentSummaryTypeName = "DocumentSummary";
  private String mDocumentKeywordsTypeName = "DocumentKeywords";
  private String mTypeOfDocumentTypeName = "TypeOfDocument";
   
  // Member variables for the names of the Features used
  private String nameTokenFeatureTokenNumber           		= "TokenAnnotation:TokenNumber";
  /**
   * Full names follow the pattern TypeName:FeatureName that getFeatureByFullName expects; a
   * misspelt name gives back no feature instead of failing at lookup time.
   */
  private String nameTokenFeatureStemm         					= "TokenAnnotation:Stemm";
  private String nameTokenFeatureStopwordToken    			= "TokenAnnotation:StopwordToken";
  private String nameTokenFeatureTokenProperties  			= "TokenAnnotation:TokenProperties";
 
  private String nameSentenceFeatureSentenceNumber 									= "SentenceAnnotation:SentenceNumber";
  private String nameSentenceFeatureSentenceScore 									= "SentenceAnnotation:SentenceScore";
  private String nameSentenceFeatureEndPunctuation 									= "SentenceAnnotation:EndPunctuation";
  private String nameSentenceFeaturePositiveSentenceScores 					= "SentenceAnnotation:PositiveSentenceScores";
  private String nameSentenceFeatureNegativeSentenceScores 					= "SentenceAnnotation:NegativeSentenceScores";
  
  private String nameParagraphFeatureParagraphNumber 								= "ParagraphAnnotation:ParagraphNumber";
  private String nameHeadingFeatureHeadingLevel 										= "HeadingAnnotation:HeadingLevel";
  private String nameSectionFeatureSectionNumber 										= "SectionAnnotation:SectionNumber";
  private String nameSectionFeatureSectionLabel 										= "SectionAnnotation:SectionLabel";
  
  private String nameTitleFeatureDocTitleName 											= "DocumentTitleInformation:DocTitleName";
  
  private String nameTitleTokensFeatureTitleTokenString 						= "TitleTokens:TitleTokenString";
  private String nameTitleTokensFeatureTitleTokenStem 							= "TitleTokens:TitleTokenStem";
  private String nameTitleTokensFeatureTitleTokenStopword 						= "TitleTokens:TitleTokenStopword";
  
  private String nameDocumentLanguageFeatureDocLangCode 						= "DocumentLanguage:DocLangCode";
  
  private String nameDocumentFeatureDocSummaryString 								= "DocumentSummary:DocSummaryString";
  
  private String nameDocumentFeatureDocKeywordString 								= "DocumentKeywords:DocKeywordString";
  private String nameDocumentFeatureDocKeywordNum		 								= "DocumentKeywords:KeywordNum";
  private String nameDocumentFeatureDocKeywordScore		 							= "DocumentKeywords:KeywordScore";
  private String nameKeywordSentFragFeatureSentFragText     				= "KeywordSentenceFragment:SentFragText";
  private String nameKeywordSentFragFeatureSentFragNum     					= "KeywordSentenceFragment:SentFragNum";
  private String nameKeywordSentFragFeatureSentFragScore    				= "KeywordSentenceFragment:SentFragScore";
  private String nameKeywordSentFragFeatureKeywordStart    				  = "KeywordSentenceFragment:KeywordStart";
  private String nameKeywordSentFragFeatureKeywordEnd    				= "KeywordSentenceFragment:KeywordEnd";
  
  private String nameTypeOfDocumentFeatureDocType                = "TypeOfDocument:DocType";
  
	
	/**
	 * Reads the SummarizerBaseDirectory and LanguageCode parameters, then builds the locale, the
	 * stemming language and the optional stopword table. The n-gram language is created first
	 * because it needs no parameters. An unsupported language, or a stopword file that passes
	 * canRead but fails to load, ends construction with AnnotatorInitializationException. A
	 * missing file only logs a message and leaves the table null.
	 */
	public DocumentStructure(ConfigurationParameterSettings configParmSettings)  throws AnnotatorInitializationException 
	{
	  mConfigParmSettings = configParmSettings;
	  
		try
		{
		  NgramLang = new NgramLanguage();
		  
		  String sumBaseDir = (String)mConfigParmSettings.getParameterValue("SummarizerBaseDirectory");
		  String aLanguageCode = (String)mConfigParmSettings.getParameterValue("LanguageCode");
		  mLanguageCode = aLanguageCode;
		  LanguageLookup langLookup = new LanguageLookup();
		  mLocale = langLookup.getLocale(mLanguageCode);
		  
	   // A stemmer name of :NoStemmerAvailable: marks a language code for which the lookup knows
	   // no stemmer, and construction stops below.
	   String stemmerName = langLookup.getStemmerName(aLanguageCode);
     // Runtime exceptions from langLookup.getStemmerName are not caught here
     // - they are just passed along
		   
    if ( stemmerName.equals(":NoStemmerAvailable:") )
    {
     UIMAFramework.getLogger().log("Unsupported language.");
     throw new AnnotatorInitializationException();
    }
    else
  	{
  	  StemLang = new StemmedLanguage(stemmerName);
  	}

	  // For base directory /opt/sum and code en, the path is /opt/sum/resources/en/termstop.txt.
	  String stopWordsFname = sumBaseDir + "/resources/" 
  	   												+ aLanguageCode + "/termstop.txt";
  	  File stopWordsFile = new File(stopWordsFname);
  	  UIMAFramework.getLogger().log( "*** Hoping to load stopwords filename:" + stopWordsFname );
      // canRead is false for a missing file as well as for an unreadable one, so both lead to a
      // null table instead of an exception.
      if ( stopWordsFile.canRead() )
      {
       stopwordsTable = (Language.readStopwordsFromList(stopWordsFname));
      }
      else
       {
      	  UIMAFramework.getLogger().log( "*** Unable to load stopwords file for language:"
      	 			  + aLanguageCode );
      	 			   
      	  stopwordsTable = null;
      	 }

		}
		catch (AnnotatorInitializationException e)
		{
			// The unsupported-language exception is logged and rethrown unchanged, so the caller
			// still receives the original exception object.
			String errMsg = "Unable to access TCAS types and features";
			UIMAFramework.getLogger().log("*** AnnotatorInitializationException: Unable to access TCAS types and features");
			throw e;
		} 
	 catch (IOException e)
    {
  	    UIMAFramework.getLogger().log("*** IOException: Unable to read stopwords file for language");
 		   // A load failure after canRead succeeded becomes the same exception type as the other
 		   // setup failures.
 		   throw new AnnotatorInitializationException();
   }
	}
	
	/**
	 * Looks up each annotation type this class writes and, at the first one the CAS type system
	 * lacks, throws annotator_ex_type_not_found naming this class and that type. Features are
	 * looked up afterwards with no checks. It is called from annotateDocument(CAS, Context) for
	 * each document that reaches token output, so the cached fields follow the most recent such
	 * CAS.
	 */
	private void typeSystemInit(CAS mTCAS) throws AnnotatorInitializationException
	{
		
		mCasTokenType = ((CAS)mTCAS).getTypeSystem().getType(mTokenAnnotationTypeName);
		if (mCasTokenType == null)
		throw new AnnotatorInitializationException("annotator_ex_type_not_found",
				new Object[] { this.getClass().getName(), mTokenAnnotationTypeName });
		
    mCasSentenceType = ((CAS)mTCAS).getTypeSystem().getType(mSentenceAnnotationTypeName);
    if (mCasSentenceType == null)
    throw new AnnotatorInitializationException("annotator_ex_type_not_found",
        new Object[] { this.getClass().getName(), mSentenceAnnotationTypeName });

    mCasParagraphType = ((CAS)mTCAS).getTypeSystem().getType(mParagraphAnnotationTypeName);
    if (mCasParagraphType == null)
    throw new AnnotatorInitializationException("annotator_ex_type_not_found",
        new Object[] { this.getClass().getName(), mParagraphAnnotationTypeName });
    
    mCasHeadingType = ((CAS)mTCAS).getTypeSystem().getType(mHeadingAnnotationTypeName);
    if (mCasHeadingType == null)
    throw new AnnotatorInitializationException("annotator_ex_type_not_found",
        new Object[] { this.getClass().getName(), mHeadingAnnotationTypeName });
    
    mCasTitleType = ((CAS)mTCAS).getTypeSystem().getType(mTitleAnnotationTypeName);
    if (mCasTitleType == null)
    throw new AnnotatorInitializationException("annotator_ex_type_not_found",
        new Object[] { this.getClass().getName(), mTitleAnnotationTypeName });
    
    
    
    mCasSectionType = ((CAS)mTCAS).getTypeSystem().getType(mSectionAnnotationTypeName);
    if (mCasSectionType == null)
    throw new AnnotatorInitializationException("annotator_ex_type_not_found",
        new Object[] { this.getClass().getName(), mSectionAnnotationTypeName });
    
    
    mCasTitleInfoType = ((CAS)mTCAS).getTypeSystem().getType(mTitleInfoTypeName);
    if (mCasTitleInfoType == null)
    throw new AnnotatorInitializationException("annotator_ex_type_not_found",
        new Object[] { this.getClass().getName(), mTitleInfoTypeName });
    
    mCasTitleTokensType = ((CAS)mTCAS).getTypeSystem().getType(mTitleTokensTypeName);
    if (mCasTitleTokensType == null)
    throw new AnnotatorInitializationException("annotator_ex_type_not_found",
        new Object[] { this.getClass().getName(), mTitleTokensTypeName });
    
    mCasDocumentLanguageType = ((CAS)mTCAS).getTypeSystem().getType(mDocumentLanguageTypeName);
    if (mCasDocumentLanguageType == null)
    throw new AnnotatorInitializationException("annotator_ex_type_not_found",
        new Object[] { this.getClass().getName(), mDocumentLanguageTypeName });
    
    mCasTypeOfDocument = ((CAS)mTCAS).getTypeSystem().getType(mTypeOfDocumentTypeName);
    if (mCasTypeOfDocument == null)
    throw new AnnotatorInitializationException("annotator_ex_type_not_found",
        new Object[] { this.getClass().getName(), mTypeOfDocumentTypeName });
  

		// Begin and end are built-in annotation features, so they come straight from the CAS and
		// are not looked up by full name.
		mStartFeature  = mTCAS.getBeginFeature();
	  mEndFeature    = mTCAS.getEndFeature();
    
	  mTokenTokenNumberFeature             = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameTokenFeatureTokenNumber);
	  mTokenStemmFeature           				 = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameTokenFeatureStemm);
	  mTokenStopwordTokenFeature     			 = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameTokenFeatureStopwordToken);
	  mTokenTokenPropertiesFeature           = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameTokenFeatureTokenProperties); 
	  
	  mSentenceSentenceNumberFeature         = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameSentenceFeatureSentenceNumber);
	  mSentencePositiveSentenceScoresFeature = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameSentenceFeaturePositiveSentenceScores);
	  mSentenceNegativeSentenceScoresFeature = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameSentenceFeatureNegativeSentenceScores);
	  mSentenceEndPunctuationFeature   = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameSentenceFeatureEndPunctuation);
	  
	  mParagraphParagraphNumberFeature       = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameParagraphFeatureParagraphNumber);
	  
	  mHeadingHeadingLevelFeature            = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameHeadingFeatureHeadingLevel);
	  
	  mSectionSectionNumberFeature      = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameSectionFeatureSectionNumber);
	  mSectionSectionLabelFeature       = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameSectionFeatureSectionLabel);
	  
	  mTitleInfoDocTitleNameFeature     = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameTitleFeatureDocTitleName);
	  
	  mTitleTokensTitleTokenStringFeature   = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameTitleTokensFeatureTitleTokenString);
	  mTitleTokensTitleTokenStemFeature     = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameTitleTokensFeatureTitleTokenStem);
	  mTitleTokensTitleTokenStopwordFeature = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameTitleTokensFeatureTitleTokenStopword);
	  
	  mDocumentLanguageDocLangCodeFeature   = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameDocumentLanguageFeatureDocLangCode);
	  
	  mTypeOfDocumentDocTypeFeature         = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameTypeOfDocumentFeatureDocType);
	  
	 
  
  }
	
	
  // createSectionAnnotations()
  // 1. Get all headings from the TCAS object
  // 2. Create a section object for each heading
  // 3. Create a title section object
  // 4. Sort section objects, order them by position in the document
  // 5. Assign section numbers sequentially
  // 6. Assign section labels as heading level (h1, h2, etc.) or 'title'
  // 7. Assign section ending char positions from the start of the next
  //    section
  // 8. Return the vector of section annotation objects
  
  private Vector createSectionAnnotations(CAS aTCAS)
  {
  	// Collects one provisional section for each heading and each title annotation already in the
  	// CAS. The numbers given here are replaced after sorting. When the CAS has neither kind it
  	// returns null, not an empty vector, and callers test for null before writing.
  	String thisAnnotationType = "";
  	Vector sectionAnnotations = new Vector();
  	Vector sortedSectionAnnotations = new Vector();
  	int sectionNumber = 0;
  	SectionAnnotation thisSectionAnn;
  	
  	// Create section annotation objects for each heading and title objects
    Feature startFeature = aTCAS.getBeginFeature();
  	Feature endFeature = aTCAS.getEndFeature();
  	
    Feature sectionSectionNumberFeature =  ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameSectionFeatureSectionNumber);
    Feature sectionSectionLabelFeature = ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameSectionFeatureSectionLabel);
  
    Feature headingHeadingLevelFeature =  ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameHeadingFeatureHeadingLevel);
    // Both iterators come from the annotation index, so the caller must add headings and titles
    // before this runs; annotations added later are not seen.
    FSIterator iteratorHeading = aTCAS.getAnnotationIndex(((CAS)aTCAS).getTypeSystem().getType(mHeadingAnnotationTypeName)).iterator();  
    FSIterator iteratorTitle = aTCAS.getAnnotationIndex(((CAS)aTCAS).getTypeSystem().getType(mTitleAnnotationTypeName)).iterator();  
    iteratorHeading.moveToFirst();
    
    int headingLevel = 0;
    while ( iteratorHeading.isValid() )
    {
    	AnnotationFS annotationHeading = (AnnotationFS)iteratorHeading.get();
    	thisAnnotationType = ((FeatureStructure) annotationHeading).getType().getName();
    	// The annotation index of a type also yields instances of its subtypes; the exact name
    	// test keeps only plain heading annotations.
    	if ( thisAnnotationType.equals(mHeadingAnnotationTypeName) )
    	{
    		headingLevel = ((FeatureStructure) annotationHeading).getIntValue(headingHeadingLevelFeature);
    		sectionNumber++;
    		// The label is h followed by the stored level, so level 2 gives h2; begin and end are
    		// copied from the heading annotation.
    		thisSectionAnn = new SectionAnnotation( new StringBuffer("h").append( String.valueOf(headingLevel)).toString(),
    				sectionNumber,((FeatureStructure) annotationHeading).getIntValue(startFeature),
    				((FeatureStructure) annotationHeading).getIntValue(endFeature)
    				);
    		sectionAnnotations.addElement(thisSectionAnn);
    	}
     iteratorHeading.moveToNext();
    } // end while heading annotations 
    
    iteratorTitle.moveToFirst();
    while ( iteratorTitle.isValid() )
    {
    	AnnotationFS annotationTitle = (AnnotationFS)iteratorTitle.get();
    	thisAnnotationType = ((FeatureStructure) annotationTitle).getType().getName();
    	if ( thisAnnotationType.equals(mTitleAnnotationTypeName) )
    	{
    		sectionNumber++;
    		// Every title annotation becomes its own section labelled title, however many titles
    		// exist.
    		thisSectionAnn = new SectionAnnotation( "title",
    				sectionNumber,((FeatureStructure) annotationTitle).getIntValue(startFeature),
    				((FeatureStructure) annotationTitle).getIntValue(endFeature)
    				);
    		sectionAnnotations.addElement(thisSectionAnn);
    	}
     iteratorTitle.moveToNext();
    } // end while title annotations 
    
    // Sorting runs only on a non-empty list, which sortSectionAnnotationsByPosition needs in order
    // to set the final end position.
    if ( sectionAnnotations.size() > 0 )
    {
    	sortedSectionAnnotations = sortSectionAnnotationsByPosition(aTCAS,
    			sectionAnnotations);
    	return sortedSectionAnnotations;
    }
    else
    {
     UIMAFramework.getLogger().log("*** No section annotations were created=");
     return null;
    }
  } // end createSectionAnnotations()
  
  
  
  // Sort the vector of SectionAnnotations found in the document to ensure
  //  they are processed in the order in which they appear in the document	
  protected Vector sortSectionAnnotationsByPosition(CAS aTCAS,
  		Vector vectorToSort)
  {
   // Orders sections by start position, renumbers them 1 to n in that order, and sets each
   // section's end from the start of the section after it. The vector is sorted in place and also
   // returned. It needs at least one element, because the last end position is written at index
   // size - 1.
   SectionAnnotation thisSectionObject;
   SectionAnnotation nextSectionObject;
   SectionAnnotation temp;
   
   int[] sectionEndPos; 
   
   int lastSectionStartPos = 0;
   
   // Bubble sort in which each pass moves the largest remaining start to position i. Swapping only
   // when a start is strictly greater keeps sections with equal starts in input order, so a
   // heading and a title at the same position stay heading first.
   int i = vectorToSort.size(); 
   while (--i >= 0 ) 
   {
    for(int j = 0; j < i; j++) 
    {
    	 thisSectionObject = (SectionAnnotation)vectorToSort.elementAt(j);
    	 nextSectionObject = (SectionAnnotation)vectorToSort.elementAt(j+1);
      
      if ( (thisSectionObject).getSectionStartPos() >
      (nextSectionObject).getSectionStartPos() )
      {
       temp = (SectionAnnotation)thisSectionObject;
       vectorToSort.setElementAt(nextSectionObject, j);
       vectorToSort.setElementAt(thisSectionObject, j+1);
      }
     }
   } //end while loop

   
  // Worked example with starts 0, 40 and 40 in a 100-character text: the first section ends at
  // max(39, 0) = 39, the second at max(39, 40) = 40, and the last at 99. With empty text the last
  // end would be -1.
  sectionEndPos = new int[vectorToSort.size()];  
  
  for (int index=0;index<vectorToSort.size();index++)
  {
  	thisSectionObject = (SectionAnnotation)vectorToSort.elementAt(index);
  	thisSectionObject.setSectionNumber(index+1);
    // The previous section's end is known only once the next start is seen. The max keeps an end
    // from falling below its own start when two starts coincide.
    if ( index >= 1 )
    {
     sectionEndPos[index-1] = Math.max(
    		 thisSectionObject.getSectionStartPos()-1,lastSectionStartPos);
    }
    lastSectionStartPos = thisSectionObject.getSectionStartPos();
  }
  
  // That covers every section except for the last one
  // Set the ending position for this one at the last character of the text
   sectionEndPos[vectorToSort.size()-1] = aTCAS.getDocumentText().length()-1;

  // Now assign all section end positions back to the sections
   for (int index=0;index<sectionEndPos.length;index++)
   {
   	thisSectionObject = (SectionAnnotation)vectorToSort.elementAt(index);
  	  thisSectionObject.setSectionEndPos(sectionEndPos[index]);
  }
   
   return vectorToSort;
  }
  // end of sortSectionAnnotationsByPosition method

  // writeAllSectionAnnotationsToTCAS()
  private void writeAllSectionAnnotationsToTCAS(CAS aTCAS,
  		Vector inSectionAnnotations) throws AnnotatorProcessException
  {
   // Writes the sections in vector order, using the number and label fixed by the sort, so the CAS
   // gets one section annotation per heading or title.
   SectionAnnotation thisSectionAnnotation;
   
   for (int i=0;i<inSectionAnnotations.size(); i++)
   {
   	thisSectionAnnotation = (SectionAnnotation)inSectionAnnotations.elementAt(i);
    addSectionAnnotationToTCAS(aTCAS, thisSectionAnnotation.getSectionStartPos(),
    		thisSectionAnnotation.getSectionEndPos(),
    		thisSectionAnnotation.getSectionNumber(),
    		thisSectionAnnotation.getSectionLabel()
    				);
    }
    
  }

  
  
  // Helper methods for writing annotations and other data to the TCAS
  
 	// addSectionAnnotationToTCAS
  
  protected void addSectionAnnotationToTCAS(
		CAS aTCAS,
		int aStartPos,
		int aEndPos,
		int aSectionNum,
		String aSectionLabel
		) throws AnnotatorProcessException
		{
			// Resolves the type and features from the given CAS on every call, so it does not
			// depend on typeSystemInit having run. The structure is added to the index so that
			// later iterators over sections find it. Any exception raised while building it is
			// rethrown as AnnotatorProcessException.
			try
			{
				Type casSectionType = ((CAS)aTCAS).getTypeSystem().getType(mSectionAnnotationTypeName);
				Feature startFeature = aTCAS.getBeginFeature();
				Feature endFeature = aTCAS.getEndFeature();
				Feature sectionSectionNumberFeature =  ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameSectionFeatureSectionNumber);
				Feature sectionSectionLabelFeature = ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameSectionFeatureSectionLabel);
				FeatureStructure fs = ((CAS)aTCAS).createFS(casSectionType);
				fs.setIntValue(startFeature, aStartPos);
				fs.setIntValue(endFeature,aEndPos);
				fs.setIntValue(sectionSectionNumberFeature, aSectionNum);
				fs.setStringValue(sectionSectionLabelFeature, aSectionLabel);
				((CAS)aTCAS).getIndexRepository().addFS(fs);               			
				UIMAFramework.getLogger().log("*** Document Structure added a SectionAnnotation To the TCAS");
			} 
			catch (Exception e)
			{
				UIMAFramework.getLogger().log("Error trying to add: section annotation to TCAS.");
				throw new AnnotatorProcessException(e);
			}
		}
  // method addTypeOfDocumentToTCAS
  protected void addTypeOfDocumentToTCAS(
  		CAS aTCAS,
  		int documentType
  ) throws AnnotatorProcessException
  {
  	// Records one of the DOC_TYPE values in a plain feature structure rather than an annotation,
  	// so it has no text span.
  	try
  	{
  		Type casTypeOfDocument = ((CAS)aTCAS).getTypeSystem().getType(mTypeOfDocumentTypeName);
  		Feature typeOfDocumentDocTypeFeature =  ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameTypeOfDocumentFeatureDocType);
  		FeatureStructure fs = ((CAS)aTCAS).createFS(casTypeOfDocument);
  		fs.setIntValue(typeOfDocumentDocTypeFeature, documentType);
  		((CAS)aTCAS).getIndexRepository().addFS(fs);
  	}
  	catch (Exception e)
  	{
  		UIMAFramework.getLogger().log("Error trying to add: document type to TCAS.");
  		throw new AnnotatorProcessException(e);
  	}
  }
  
  // methods for type TokenAnnotation
  
  protected void addTokenAnnotationToTCAS(
		CAS aTCAS,
		int aStartPos,
		int aEndPos,
		int tokenNumber,
		String tokenLemma,
		int stopwordsToken,
		int tokenProperties
		) throws AnnotatorProcessException
		{
			// Along with the span, stores the token's running number, a word form in the Stemm
			// feature, the stopword flag as 1 or 0, and the property bits from getTokenProperties.
			try
			{
				Type casTokenType = ((CAS)aTCAS).getTypeSystem().getType(mTokenAnnotationTypeName);
				Feature tokenTokenNumberFeature           = ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameTokenFeatureTokenNumber);
				Feature tokenStemmFeature           = ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameTokenFeatureStemm);
				Feature tokenStopwordTokenFeature    = ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameTokenFeatureStopwordToken);
				Feature tokenTokenPropertiesFeature  = ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameTokenFeatureTokenProperties);
				Feature startFeature = aTCAS.getBeginFeature();
				Feature endFeature = aTCAS.getEndFeature();
				FeatureStructure fs = ((CAS)aTCAS).createFS(casTokenType);
				fs.setIntValue(startFeature, aStartPos);
				fs.setIntValue(endFeature,aEndPos);
				fs.setIntValue(tokenTokenNumberFeature,tokenNumber);
				fs.setStringValue(tokenStemmFeature,tokenLemma);
				fs.setIntValue(tokenStopwordTokenFeature,stopwordsToken);
				fs.setIntValue(tokenTokenPropertiesFeature,tokenProperties);
				((CAS)aTCAS).getIndexRepository().addFS(fs);                    
			} catch (Exception e)
			{
				UIMAFramework.getLogger().log("Error trying to add: token annotation to TCAS.");
				throw new AnnotatorProcessException(e);
			}
		}
  
  // methods for type SentenceAnnotation
  
  protected void addSentenceAnnotationToTCAS(
		CAS aTCAS,
		int aStartPos,
		int aEndPos,
		int sentNumber,
		String endPunctuation
		) throws AnnotatorProcessException
		{
			// Each sentence gets its own newly created pair of score arrays, so scores later
			// written for one sentence never appear under another.
			try
			{
				Type casSentenceType = ((CAS)aTCAS).getTypeSystem().getType(mSentenceAnnotationTypeName);
				Feature sentenceSentenceNumberFeature         = ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameSentenceFeatureSentenceNumber);
				Feature sentencePositiveSentenceScoresFeature         = ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameSentenceFeaturePositiveSentenceScores);
				Feature sentenceNegativeSentenceScoresFeature         = ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameSentenceFeatureNegativeSentenceScores);
				Feature sentenceEndPunctuationFeature       = ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameSentenceFeatureEndPunctuation);
				Feature startFeature = aTCAS.getBeginFeature();
				Feature endFeature = aTCAS.getEndFeature();
				// Only the first slot is marked with the tail value
				FloatArrayFS positiveScores = (FloatArrayFS)((CAS)aTCAS).createFloatArrayFS(SCORING_ARRAY_SIZE);
				positiveScores.set(0,TAIL_VALUE);
        FloatArrayFS negativeScores = (FloatArrayFS)((CAS)aTCAS).createFloatArrayFS(SCORING_ARRAY_SIZE);
        negativeScores.set(0,TAIL_VALUE);
				
				FeatureStructure fs = ((CAS)aTCAS).createFS(casSentenceType);
				fs.setIntValue(startFeature, aStartPos);
				fs.setIntValue(endFeature,aEndPos);
				fs.setIntValue(sentenceSentenceNumberFeature,sentNumber);
				fs.setStringValue(sentenceEndPunctuationFeature, endPunctuation);
				fs.setFeatureValue(sentenceNegativeSentenceScoresFeature,negativeScores);
				fs.setFeatureValue(sentencePositiveSentenceScoresFeature,positiveScores);
				((CAS)aTCAS).getIndexRepository().addFS(fs);  
			} catch (Exception e)
			{
				UIMAFramework.getLogger().log("Error trying to add: sentence annotation to TCAS.");
				throw new AnnotatorProcessException(e);
			}
		}
  
  // methods for type ParagraphAnnotation
  
  protected void addParagraphAnnotationToTCAS(
		CAS aTCAS,
		int aStartPos,
		int aEndPos,
		int paragraphNum
		) throws AnnotatorProcessException
		{
			// Paragraph spans come from annotateDocument: begin is the first sentence's offset,
			// and end is the last sentence's offset plus its length.
			try
			{
		
				Type casParagraphType = ((CAS)aTCAS).getTypeSystem().getType(mParagraphAnnotationTypeName);
				Feature paragraphParagraphNumberFeature         = ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameParagraphFeatureParagraphNumber);
				Feature startFeature = aTCAS.getBeginFeature();
				Feature endFeature = aTCAS.getEndFeature();
				FeatureStructure fs = ((CAS)aTCAS).createFS(casParagraphType);
				fs.setIntValue(startFeature, aStartPos);
				fs.setIntValue(endFeature,aEndPos);
				fs.setIntValue(paragraphParagraphNumberFeature,paragraphNum);
				((CAS)aTCAS).getIndexRepository().addFS(fs);  
				
			}catch (Exception e)
			{
				UIMAFramework.getLogger().log("Error trying to add: paragraph annotation to TCAS.");
				throw new AnnotatorProcessException(e);
			}
		}
    
  // methods for type HeadingAnnotation
  
  protected void addHeadingAnnotationToTCAS(
		CAS aTCAS,
		int aStartPos,
		int aEndPos,
		int aHeadingLevel
		) throws AnnotatorProcessException
		{
			// The level is the digit taken from an h1, h2 or h3 tag. Headings must be in the CAS
			// before sections are built, because createSectionAnnotations reads them back.
			try
			{
				Type casHeadingType = ((CAS)aTCAS).getTypeSystem().getType(mHeadingAnnotationTypeName);
				Feature headingHeadingLevelFeature            = ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameHeadingFeatureHeadingLevel);
				Feature startFeature = aTCAS.getBeginFeature();
				Feature endFeature = aTCAS.getEndFeature();
				FeatureStructure fs = ((CAS)aTCAS).createFS(casHeadingType);
				fs.setIntValue(startFeature, aStartPos);
				fs.setIntValue(endFeature,aEndPos);
				fs.setIntValue(headingHeadingLevelFeature,aHeadingLevel);
				((CAS)aTCAS).getIndexRepository().addFS(fs);  
				UIMAFramework.getLogger().log("***>>> Added HeadingAnnotation to TCAS");
				
			} catch (Exception e)
			{
				UIMAFramework.getLogger().log("Error trying to add: heading annotation to TCAS.");
				throw new AnnotatorProcessException(e);
			}
		}

  // methods for type TitleAnnotation
  
  protected void addTitleAnnotationToTCAS(
		CAS aTCAS,
		int aStartPos,
		int aEndPos
		) throws AnnotatorProcessException
		{
			// A title annotation carries only a span; the title text itself goes into a separate
			// DocumentTitleInformation structure.
			try
			{
				Type casTitleType = ((CAS)aTCAS).getTypeSystem().getType(mTitleAnnotationTypeName);
				Feature startFeature = aTCAS.getBeginFeature();
				Feature endFeature = aTCAS.getEndFeature();
				FeatureStructure fs = ((CAS)aTCAS).createFS(casTitleType);
				fs.setIntValue(startFeature, aStartPos);
				fs.setIntValue(endFeature,aEndPos);
				((CAS)aTCAS).getIndexRepository().addFS(fs);  
				UIMAFramework.getLogger().log("***>>> Added TitleAnnotation to TCAS");
				  	
			}catch (Exception e)
			{
				UIMAFramework.getLogger().log("Error trying to add: title annotation to TCAS.");
				throw new AnnotatorProcessException(e);
			}
		}

  // methods for type DocumentTitleInformation
  
  protected void addTitleInformationToTCAS(
		CAS aTCAS,
		String docTitle
		) throws AnnotatorProcessException
		{
			// Stores the title string with no span. Both callers check the title first:
			// annotateDocument calls this only for a non-null, non-empty title, and
			// getMetadataAndCreateTitleAnnotation only for a non-empty one.
			try
			{
                Type casTitleInfoType = ((CAS)aTCAS).getTypeSystem().getType(mTitleInfoTypeName);
				Feature titleInfoDocTitleNameFeature         = ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameTitleFeatureDocTitleName);
				FeatureStructure fs = ((CAS)aTCAS).createFS(casTitleInfoType);
				fs.setStringValue(titleInfoDocTitleNameFeature, docTitle);
				((CAS)aTCAS).getIndexRepository().addFS(fs);  
			}catch (Exception e)
			{
				UIMAFramework.getLogger().log("Error trying to add: title information to TCAS.");
				throw new AnnotatorProcessException(e);
			}
		}

  // methods for type TitleTokens, used by createTitleTokens
  
  protected void addTitleTokenToTCAS(
		CAS aTCAS,
		String titleToken,
		String titleTokenStem,
		int titleTokenStopword
		) throws AnnotatorProcessException
		{
			// Each title word gets one structure holding the word as written, its stem and the
			// stopword flag. There is no span, since the words come from the title string and not
			// from positions in the text.
			try
			{
                Type casTitleTokensType = ((CAS)aTCAS).getTypeSystem().getType(mTitleTokensTypeName);
				Feature titleTokensTitleTokenStringFeature         = ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameTitleTokensFeatureTitleTokenString);
				Feature titleTokensTitleTokenStemFeature           = ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameTitleTokensFeatureTitleTokenStem);
				Feature titleTokensTitleTokenStopwordFeature       = ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameTitleTokensFeatureTitleTokenStopword);
				
				FeatureStructure fs = ((CAS)aTCAS).createFS(casTitleTokensType);
				fs.setStringValue(titleTokensTitleTokenStringFeature, titleToken);
				fs.setStringValue(titleTokensTitleTokenStemFeature, titleTokenStem);
				fs.setIntValue(titleTokensTitleTokenStopwordFeature, titleTokenStopword);
				((CAS)aTCAS).getIndexRepository().addFS(fs);  
				
			}catch (Exception e)
			{
				UIMAFramework.getLogger().log("Error trying to add: title tokens to TCAS.");
				throw new AnnotatorProcessException(e);
			}
		}

	/**
	 * Main annotation pass over an already parsed context. It sets the document type from the
	 * context's class and makes the CAS text equal to the context text. Unless the n-gram language
	 * produced the context, it then writes the document language, one token per parsed word, one
	 * sentence per parsed sentence, and paragraphs grouped by paragraph number. Context offsets
	 * serve directly as CAS positions, which holds because the CAS text is the context text.
	 */
	public void annotateDocument(CAS aTCAS, Context docContext) throws AnnotatorProcessException
	{

		// Worker variables for document parts
		int thisDocType = -1;
		int thisWordLen = 0;
		boolean thisStopWord = false;
		int thisSentNum = 0;
		int thisWordOffset = 0;
		int thisWordStatus = 0;
		int thisCharOffset = 0;
		
		// Offset and length of the current sentence and of the one before it. The previous values
		// mark where a paragraph ends when the next sentence starts a new one.
		int totalSentenceOffset = 0;
		int thisSentenceLength = 0;
		int lastSentenceOffset = 0;
		int lastSentenceLength = 0;
		
		int tokenNumber = 0;
		
		
		// thisParagraphNum counts written paragraphs from 1. The other two hold the parser's
		// paragraph id for HTML, or for plain text a count of sentences that begin with a line
		// break; a change between them closes a paragraph.
		int thisParagraphNum = 0;
		int thisJuruParagraphNum = 0;
		int lastJuruParagraphNum = 0;
		
		int thisParagraphStart = 0;
		int thisParagraphEnd = 0;
		
		int stopWordToken = 0;
		int tokenProperties = 0;
		
		boolean thisWordAlpha = false;
		boolean thisWordStartsWithAlpha = false;
		
		
        HTMLContext htmlCntx = null;
        SearchMLContext searchMLCntx = null;
	  
	  
	  String docText="";
	  
	  // Filled from the context; each element is a parsed sentence with an offset, a length, a
	  // paragraph number and its words.
	  Vector parsedSentences = new Vector();
	  
	  // Stays empty for plain text, which has no title source here.
	  String thisDocTitle = "";
		
		Language langParserUsed = null;
		
		
		
		// The specific context types must be tested before the general Context branch, which
		// matches any non-null argument. The final else is reached only for a null context.
		// The text is set unless the CAS holds this text already (the Tokenizer annotates a CAS that
		// came with its text), since a CAS takes its text only once.
		if (docContext instanceof HTMLContext) 
		{
			thisDocType = DOC_TYPE_HTML;
			htmlCntx = (HTMLContext) docContext;
			docText = htmlCntx.getText();
			if ( !docText.equals(aTCAS.getDocumentText()) ) aTCAS.setDocumentText(docText);
			langParserUsed = htmlCntx.getLanguage();
			// An n-gram HTML context still gets its title and sections from the tag fragments, but
			// the method returns before the document language, tokens or sentences are written.
			if ( langParserUsed.getName().indexOf(JURU_NGRAM_LANG_NAME) >= 0 )
			{
				UIMAFramework.getLogger().log( "*** Ngram language tokenizer was used to create an HTMLContext");
				getMetadataAndCreateTitleAnnotation(aTCAS, docText, htmlCntx);	
				return;
			}
			parsedSentences = htmlCntx.getAllSentences();
		}
		else 
		if (docContext instanceof SearchMLContext) 
		{
			thisDocType = DOC_TYPE_OTHER;
			searchMLCntx = (SearchMLContext) docContext;
			docText = searchMLCntx.getText();
			if ( !docText.equals(aTCAS.getDocumentText()) ) aTCAS.setDocumentText(docText);
			langParserUsed = searchMLCntx.getLanguage();
			if ( langParserUsed.getName().indexOf(JURU_NGRAM_LANG_NAME) >= 0 )
			{
				UIMAFramework.getLogger().log( "*** Ngram language tokenizer was used to create a SearchMLContext");
				// The n-gram SearchML and plain-text paths return with only the document text set.
				return;
			}
			parsedSentences = searchMLCntx.getAllSentences();
		}
		else if (docContext instanceof Context) 
		{
			thisDocType = DOC_TYPE_PLAIN_TEXT;
			docText = docContext.getText();
			if ( !docText.equals(aTCAS.getDocumentText()) ) aTCAS.setDocumentText(docText);
			langParserUsed = docContext.getLanguage();
			if ( langParserUsed.getName().indexOf(JURU_NGRAM_LANG_NAME) >= 0 )
			{
				UIMAFramework.getLogger().log( "*** Ngram language tokenizer was used to create a Context");
				return;
			}
			parsedSentences = docContext.getAllSentences();
		}
        else // Could not identify doc as HTML, SearchML, or plain text
        {
        	UIMAFramework.getLogger().log( "AnnotatorProcessException: A valid Juru Context object was not passed");
        	throw new AnnotatorProcessException();
        }  

        String stemmedWord = "";
        String endPunctuation = "";
        String thisToken = "";

        try
        {
          // A missing type ends the document with AnnotatorProcessException before any token is
          // written; every document that gets this far receives a document language record.
          typeSystemInit(aTCAS);		  	  
          setDocumentLanguage(aTCAS, mLanguageCode);
          
        } catch (AnnotatorInitializationException e)
        {
  		  UIMAFramework.getLogger().log("Error trying to set document language in Document Structure.");
  		throw new AnnotatorProcessException();
        }

        // Loop through the sentences returned by JURU
        
		for (int i = 0; i < parsedSentences.size(); i++) 
		{	
			SentTerm  thisSentTerm = (SentTerm) parsedSentences.elementAt(i);
			
			// The previous sentence's values are saved before they are overwritten, because a
			// paragraph that closes at this sentence ends where the previous sentence ended.
			lastSentenceOffset = totalSentenceOffset;
			lastSentenceLength = thisSentenceLength;
			totalSentenceOffset = thisSentTerm.getOffset();
			thisSentenceLength = thisSentTerm.getLength();
			
			// Only HTML sentences carry a paragraph number. SearchML leaves it at 0 throughout, so
			// a SearchML document yields at most one paragraph covering all of its sentences.
			if ( thisDocType == DOC_TYPE_HTML )
			{
			 thisJuruParagraphNum = thisSentTerm.getParagraphNum();
			}
			
			 // The first sentence opens the first paragraph. For plain text it is not checked for
			 // a leading line break, so numbering starts from 0.
			 if ( i == 0 )
			 {
			   thisParagraphStart = totalSentenceOffset;
			   thisParagraphEnd = totalSentenceOffset;
			 }
			 else
			 {
				 if (  thisDocType == DOC_TYPE_PLAIN_TEXT )
				 { 
				     
			      // A later plain-text sentence whose text begins with a carriage return and a
			      // newline, in either order, bumps the paragraph number, and that closes the open
			      // paragraph below.
			      if ( plainTextParaBeginFound(docText.substring(totalSentenceOffset,
				        		  totalSentenceOffset+thisSentTerm.getLength())) )
				      {
				      	thisJuruParagraphNum = thisJuruParagraphNum + 1;
				      }
				 }
			 } // logic to handle paragraphs in plain text documents
			
			Vector sentWords = thisSentTerm.getWords();
			
			for (int j = 0; j < sentWords.size(); j++) {
				AutoWord thisAutoWord = (AutoWord) sentWords.elementAt(j);
				String thisWord = thisAutoWord.getWord();   

				// Word offsets are relative to the sentence, so absolute positions add the
				// sentence offset. A word at character offset 4 with length 3, in a sentence at
				// offset 120, spans 124 to 127.
				thisWordLen = thisAutoWord.getLength();
				thisCharOffset = thisAutoWord.getCharOffset();
				thisWordOffset = thisAutoWord.getWordOffset();
				
				// now we have to get the original text
				
				thisToken = aTCAS.getDocumentText().substring(totalSentenceOffset +
						                          thisCharOffset, totalSentenceOffset + thisCharOffset +
						                          thisWordLen);

				// Now that we have a Juru parsed sentence, write the token and other
				// features to the TCAS structure.
				
				tokenProperties = getTokenProperties(thisToken);
				// Stopword lookup uses the token exactly as it appears in the text, without the
				// lower-casing applied to title words.
				if ( this.stopwordsTable == null )
				{
				 stopWordToken = INTEGER_FALSE_VALUE;
				}
				else
				{
				 if ( stopwordsTable.containsKey(thisToken) )
				 {
				  stopWordToken = INTEGER_TRUE_VALUE;
				 }
			     else
				 {
				  stopWordToken = INTEGER_FALSE_VALUE;
				 }
				}
				// Token numbers start at 1 and run across the whole document, not per sentence.
				tokenNumber++;
				
				try {
					// The Stemm feature receives the parser's word form, while the span points at
					// the original characters in the CAS text.
					addTokenAnnotationToTCAS(aTCAS,
							totalSentenceOffset + thisCharOffset,
		  					totalSentenceOffset + thisCharOffset + thisWordLen,
		  					tokenNumber,
		  					thisWord,
		  					stopWordToken,
		  					tokenProperties
		  					);
				} catch (Exception e) {
					UIMAFramework.getLogger().log( "AnnotatorProcessException: Error in DocumentStructure.annotateDocument");
					throw new AnnotatorProcessException();
				}
		
			} // Loop through the tokens in the sentence
			
			
			// The sentence's last character becomes its end punctuation, which needs each sentence
			// to be at least one character long.
			endPunctuation = docText.substring(totalSentenceOffset + thisSentenceLength - 1,
		  						totalSentenceOffset + thisSentenceLength);
				
			// Only a space triggers the fallback, so a sentence ending in a newline keeps the
			// newline. A sentence text 'Done. ' gives '.', and an all-blank sentence gives an
			// empty string.
			if ( endPunctuation.equals(" ") )
			{
			  // The sentence ends with a blank, so use its last non-blank character
				endPunctuation = getLastNonBlank(docText.substring(totalSentenceOffset,
						                          totalSentenceOffset + thisSentTerm.getLength()));
			}
			
			// Now that we have processed all the tokens in a sentence, put the
			// sentence itself in the TCAS
			
			try
			{
			 // Sentence numbers also start at 1 and count only sentences that were actually
			 // written.
			 thisSentNum++;
			 addSentenceAnnotationToTCAS(aTCAS,
					                     totalSentenceOffset,
					                          totalSentenceOffset + thisSentTerm.getLength(),
					                          thisSentNum,
					                          endPunctuation
					                          );
			
				
			 // Worked example: sentences at offset 0 (length 10, paragraph 0), 11 (length 5,
			 // paragraph 0) and 17 (length 8, paragraph 1). At the third sentence the open
			 // paragraph ends at 11 + 5 = 16 and is written as paragraph 1, spanning 0 to 16. A
			 // new paragraph opens at 17 and is closed after the loop at 17 + 8 = 25.
			 if ( thisJuruParagraphNum != lastJuruParagraphNum )
			 {
				 thisParagraphEnd = lastSentenceOffset + lastSentenceLength;
				 // At the very first sentence the previous end is 0, which is not past the start,
				 // so a paragraph-number change there opens a paragraph without writing an empty
				 // one.
				 if (thisParagraphEnd > thisParagraphStart )
				 {
					thisParagraphNum = thisParagraphNum + 1;
					addParagraphAnnotationToTCAS(aTCAS,thisParagraphStart,thisParagraphEnd, thisParagraphNum );
				 }
				
				thisParagraphStart = totalSentenceOffset;
				thisParagraphEnd = totalSentenceOffset;
				lastJuruParagraphNum = thisJuruParagraphNum;
			 }
			
			} catch (Exception e)
			{
				UIMAFramework.getLogger().log( "Error trying to add: sentence annotations to TCAS.");
				throw new AnnotatorProcessException();
			}
			
		}
		
		 // Closes the paragraph still open at the end of the last sentence; a context with no
		 // sentences writes no paragraph.
		 if ( thisSentNum > 0 )
		 {
			 thisParagraphEnd = totalSentenceOffset + thisSentenceLength;
			 if (thisParagraphEnd > thisParagraphStart )
			 {
				thisParagraphNum = thisParagraphNum + 1;
				try
				{
				    addParagraphAnnotationToTCAS(aTCAS,thisParagraphStart,thisParagraphEnd, thisParagraphNum );
				} catch (AnnotatorProcessException e)
				{
				  UIMAFramework.getLogger().log( "Error trying to add: title tokens to TCAS.");
				  throw new AnnotatorProcessException();
				  
				}
			}
		}
		
		// Headings, title span and sections are built only for HTML. The title used for title
		// words is the context's own title string, not the text of the title fragment.
		if ( thisDocType == DOC_TYPE_HTML )
		{	
		 getMetadataAndCreateAnnotations(aTCAS, docText, htmlCntx);
		 thisDocTitle = htmlCntx.getTitle();
		}
		
		if ( thisDocType == DOC_TYPE_OTHER )
		{	
		 thisDocTitle = searchMLCntx.getTitle();
		}
		  
		// Plain text never sets a title, so only HTML and SearchML documents reach this. Title
		// words are written before the title information.
		if ( thisDocTitle != null && thisDocTitle.length() > 0 )
		{
			 createTitleTokens(aTCAS, StemLang, stopwordsTable, thisDocTitle);
			 addTitleInformationToTCAS(aTCAS, thisDocTitle);
		}
	  
		
	}

    // Parses the document text with Juru and annotates the resulting context
	public void annotateDocument(CAS aTCAS, String inDocText, int inDocType) 
	               throws AnnotatorProcessException
	{
    // Reads SummaryType on every call: an absent value means 1, and only 0 selects the n-gram
    // language. Any other number uses the stemming language.
    int summaryType=-1;
    
    Integer tempInteger = (Integer)mConfigParmSettings.getParameterValue("SummaryType");
    if ( tempInteger == null )
    {
     summaryType = 1;
    }
    else
    {
     summaryType = tempInteger.intValue();
   }
	 // Parse using Juru
	 // JURU Context access method based on switch on type
		
	switch(inDocType)
	{
		// Each branch parses with the chosen language and hands the context to
		// annotateDocument(CAS, Context), which then decides by the context's class, not by
		// inDocType.
		case DOC_TYPE_HTML:
			   if ( summaryType == 0)
			   {
			     HTMLContext testContext = NgramLang.parseHTML(inDocText);
 					 annotateDocument(aTCAS, testContext);
			   }
			   else
			   {
 					 HTMLContext testContext = StemLang.parseHTML(inDocText);
 					 annotateDocument(aTCAS, testContext);
				 }
				 break;
		case DOC_TYPE_PLAIN_TEXT:
         if ( summaryType == 0)
				 {
					Context plainContext = NgramLang.parse(inDocText);
					annotateDocument(aTCAS, plainContext);	
				 }
				 else
				 {
					Context plainContext = StemLang.parse(inDocText);
					annotateDocument(aTCAS, plainContext);	
				 }
            break;
            
		case DOC_TYPE_OTHER:
			// Only SearchML parsing declares SAX and IO exceptions; both end in an
			// AnnotatorProcessException that does not carry the cause.
			try {
				   if ( summaryType == 0)
			       {
						SearchMLContext searchCntx = NgramLang.parseSearchML(inDocText);
						annotateDocument(aTCAS, searchCntx);				
			       }
			       else
			       {
						SearchMLContext searchCntx = StemLang.parseSearchML(inDocText);
						annotateDocument(aTCAS, searchCntx);				
				   }
				} catch (SAXException e) {
					UIMAFramework.getLogger().log("Generated SAXException trying to process document in Document Structure.");
					throw new AnnotatorProcessException();
				} catch (IOException e) {
					UIMAFramework.getLogger().log("Generated SAXException trying to process document in Document Structure.");
					throw new AnnotatorProcessException();
		   	  }
						break;
		
		// Any number other than the three DOC_TYPE values is rejected after a log message.
		default:
    	UIMAFramework.getLogger().log("Error trying to process document in Document Structure.");
			throw new AnnotatorProcessException();
		}
  }

	
	// Use the stemmer to process the tokens in the title
	private void createTitleTokens(
			CAS aTCAS,
			StemmedLanguage StemLang,
			Hashtable stopWordsTable,
			String thisDocTitle
	) throws AnnotatorProcessException
	{
		// Splits the title at whitespace and writes one title token per word, in title order. For
		// the title 'Annual Report' it writes 'Annual' with the stem of 'annual' and 'Report' with
		// the stem of 'report'. The stemmer and stopword table are taken from the arguments, which
		// annotateDocument fills with this instance's own fields.
		String thisToken;
		String stemmedWord;
		int stopWordToken = 0;
		
		StringTokenizer st = new StringTokenizer(thisDocTitle);
		while (st.hasMoreTokens()) 
		{
           thisToken = st.nextToken();
           // Stemming and stopword lookup use the locale's lower case, while the stored token
           // keeps its original case.
           stemmedWord = StemLang.stem(thisToken.toLowerCase(mLocale));
           if ( stopWordsTable == null )
           {
          	 stopWordToken = INTEGER_FALSE_VALUE;
           }
           else
           {
             if ( stopWordsTable.containsKey(thisToken.toLowerCase(mLocale)) )
             {
          	  stopWordToken = INTEGER_TRUE_VALUE;
            }
            else
            {
          	 stopWordToken = INTEGER_FALSE_VALUE;
            }
           }
           addTitleTokenToTCAS(aTCAS, thisToken,
                 stemmedWord, stopWordToken);
		}
		
	}

   // getMetadataAndCreateAnnotations()
   // Get title and heading fragments, add them to the CAS
  private void getMetadataAndCreateAnnotations(CAS aTCAS, String aText, HTMLContext thisContext) throws AnnotatorProcessException  {

  // Scans the parser's fragments once to find three things: the title span, closed h1 to h3
  // headings, and text that follows an opening h1 to h3 tag. It then writes heading annotations, a
  // title annotation and finally the sections built from them. A NullPointerException outside the
  // inner writing block, such as a context without fragments, ends the method silently and keeps
  // whatever was already written.
  try
  {
	  char []text = thisContext.getTextAsCharArray();

	  // Each fragment has a start, an end and a tag name; names with a leading slash are treated
	  // below as closing tags.
	  Vector frag= thisContext.getFragments();
    
    Vector headingTagData = new Vector();
    Vector possibleHeadingTagData = new Vector(); // Text following an opening heading tag,
                                                     // used when it is not inside a closed heading
    HTMLTagFragment thisTag;
  
    boolean headingStarted = false;
    String saveHeadingTag = "";
    int fragStart = 0;
    int fragEnd = 0;
    int possibleFragStart = 0;
    int possibleFragEnd = 0;
    int headingLevel = 0;
    String fragementContent;
    
    boolean titleStarted = false;
    int titleFragStart = 0;
    int titleFragEnd = 0;
    
    Integer tempInteger = new Integer(0);
    for (int i = 0; i < frag.size(); i++) {
	    Fragement fr=(Fragement) frag.elementAt(i);
	    int start=fr.getFragementStart();
	    int end=fr.getFragementEnd();
	    String endTag= (String) fr.getTagNameEnded();
	    
	    // This check runs before titleStarted is set, so the fragment after the title tag is
	    // taken, not the tag's own fragment. If that next fragment is empty, no title is recorded,
	    // and the flag is cleared in either case.
	    if ( titleStarted )
	    {
	    	if ( end > start )
	    	{
       titleFragStart = start;
       titleFragEnd = end;
	    	}
	    	titleStarted = false;
	    }
	    
	    if ( endTag.equalsIgnoreCase("title") )
	    {
	    	titleStarted = true;
	    }
	    // A closing h1 to h3 tag records the current fragment as a confirmed heading with the
	    // slash removed, so /h2 becomes h2. It also cancels any pending heading, so that text is
	    // not recorded a second time as a possible heading.
	    if ( endTag.equalsIgnoreCase("/h1") || endTag.equalsIgnoreCase("/h2")
	    		|| endTag.equalsIgnoreCase("/h3")  )
	    {
	    	thisTag=new HTMLTagFragment();
	    	String tempString = endTag.substring(1,endTag.length());
	    	thisTag.setHTMLTagFragment(endTag.substring(1,endTag.length()),start,end);
	    	headingTagData.addElement(thisTag);
	    	
	    	headingStarted = false;
	    }
	    
	    // A pending heading takes the first non-empty fragment after the opening tag. If that
	    // fragment trims to a single dot, the heading stays pending and the next fragment is
	    // tried.
	    if ( headingStarted )
	    {
	    	if ( end > start )
	    	{
    		fragementContent = new String(text, start, end - start);
    		// Skip content like <h1>.</h1>
    		if ( !fragementContent.trim().equals(".") )
          {
          thisTag = new HTMLTagFragment();
    		 thisTag.setHTMLTagFragment(saveHeadingTag,start,end);
    		 possibleHeadingTagData.addElement(thisTag);
    		 headingStarted = false;
          }
	    	}
	    }
	    
	    
	    
	    // This is set after the pending check, so the opening tag's own fragment is never taken as
	    // heading text.
	    if ( endTag.equalsIgnoreCase("h1") || endTag.equalsIgnoreCase("h2")
	    		|| endTag.equalsIgnoreCase("h3") )
	    {
	    	  headingStarted = true;
	    	  saveHeadingTag = endTag;
	    }
	    
    } // end of for loop to look for start and end HTML metadata tags
    
    // Confirmed headings are written first, in fragment order, each spanning its own fragment.
    for ( int j=0; j < headingTagData.size(); j++ )
    {
    	thisTag = (HTMLTagFragment)headingTagData.elementAt(j);
    	fragStart = thisTag.getStartFragment();
    	fragEnd = thisTag.getEndFragment();
    	// The level is the tag's second character, so h3 gives 3. Only names matching h1 to h3
    	// reach either list, so the character is a digit.
    	tempInteger = Integer.decode(thisTag.getThisHTMLTag().substring(1,2));
    	fragementContent = new String(text, fragStart, fragEnd - fragStart);
    	try
    	{
    	  addHeadingAnnotationToTCAS(aTCAS,fragStart,fragEnd,tempInteger.intValue());
    	} catch (AnnotatorProcessException e)
    	{
    		UIMAFramework.getLogger().log("Error trying to add: heading annotation to TCAS.");
    		throw new AnnotatorProcessException(e);
    	}
    }
    
    // Now that HTML heading tags have been processed...
    // Check the possible headings list
    
    int headingIndex;
    boolean brokeOut;
    int possibleIndex = 0;
    
    // A possible heading is dropped when its span lies fully inside a confirmed heading's span;
    // otherwise it too becomes a heading annotation.
    while (possibleIndex < possibleHeadingTagData.size())
     {
    	 thisTag = (HTMLTagFragment)possibleHeadingTagData.elementAt(possibleIndex);
    	 possibleFragStart = thisTag.getStartFragment();
    	 possibleFragEnd = thisTag.getEndFragment();
    	 tempInteger = Integer.decode(thisTag.getThisHTMLTag().substring(1,2));
    	 
    	 headingIndex = 0;
    	 brokeOut = false;
    	 while (headingIndex < headingTagData.size() )
    	 {
    		 thisTag = (HTMLTagFragment)headingTagData.elementAt(headingIndex);
    	   fragStart = thisTag.getStartFragment();
    	   fragEnd = thisTag.getEndFragment();
    	   if ( possibleFragStart >= fragStart && possibleFragEnd <= fragEnd )
    	   {
    	  	// Skip it..it is within a real heading begin and end tags
    		   brokeOut = true;
    		   break;
    	   }
    	   headingIndex++; 
    	 } // end while
    		 
    	 if ( !brokeOut )
    	 {
    	  fragementContent = new String(text, possibleFragStart, possibleFragEnd - possibleFragStart);
    	  // Headings were found outside of the headingTagData vector
        try
    	  {
    	  	// Add it to the TCAS as a HeadingAnnotation
    	   addHeadingAnnotationToTCAS(aTCAS,possibleFragStart,possibleFragEnd,tempInteger.intValue());
    	  } catch (AnnotatorProcessException e)
    	  {
    		  UIMAFramework.getLogger().log("Error trying to add: title annotation to TCAS.");
    		  throw e;
    	  }
    	 }
    	 
    	 possibleIndex++;
    } // end loop over all possible headings
    
    
    
    
    /* Use the Juru Context methods to get the document title */
	thisContext.getTitle();

	  try
	  {
	  	// If no title fragment was found, both positions are still 0, so a zero-length title
	  	// annotation at the start is written and later becomes a title section.
	  	fragementContent = new String(text, titleFragStart, titleFragEnd - titleFragStart);
	  	addTitleAnnotationToTCAS(aTCAS, titleFragStart, titleFragEnd);
	  	
    // Begin section code
    // Create, sort, label, assign positions to sort
    //  Then write them to the CAS
    
    Vector sectionAnnotations = createSectionAnnotations(aTCAS);
    // Null means the CAS holds no heading or title annotations, in which case no sections are
    // written.
    if ( sectionAnnotations != null )
    {
     writeAllSectionAnnotationsToTCAS(aTCAS,sectionAnnotations);
    }     	  	
    // End  of section code
	  	
	  	
	  } catch (Exception e)
	  {
		  UIMAFramework.getLogger().log("Error trying to add: section annotations to TCAS.");
		  throw new AnnotatorProcessException(e);
	  }
	  
  } catch (NullPointerException e) // Missing context data: nothing to annotate
  {
    // Returns without an exception; annotations already added stay in the CAS.
    return;
  }
}

  // getMetadataAndCreateTitleAnnotation()
  // Used only for the N-Gram version of Juru parsing. Juru does not pick up 
  // Metadata marked with HTML heading tags, and so these methods cannot be 
  // used. This method parses the Fragment list created by the HTML parser
  // 
  // Get the title fragment, add it to the CAS
private void getMetadataAndCreateTitleAnnotation(CAS aTCAS, String aText, HTMLContext thisContext) throws AnnotatorProcessException  
{
  // Does the same title scan as getMetadataAndCreateAnnotations but ignores headings. It writes
  // the title span (0 to 0 when none is found), builds sections from whatever heading and title
  // annotations the CAS already holds, and stores the context's title string when it is non-empty.
  try
  {
	  char []text = thisContext.getTextAsCharArray();

	  Vector frag= thisContext.getFragments();
  
    int fragStart = 0;
    int fragEnd = 0;
    int headingLevel = 0;
    String fragementContent;
    
    boolean titleStarted = false;
    int titleFragStart = 0;
    int titleFragEnd = 0;
    
    Integer tempInteger = new Integer(0);
    for (int i = 0; i < frag.size(); i++) {
	    Fragement fr=(Fragement) frag.elementAt(i);
	    int start=fr.getFragementStart();
	    int end=fr.getFragementEnd();
	    String endTag= (String) fr.getTagNameEnded();
	    
	    // As in the full version, the fragment right after the title tag supplies the span, and an
	    // empty one leaves it at 0 to 0.
	    if ( titleStarted )
	    {
	    	if ( end > start )
	    	{
       titleFragStart = start;
       titleFragEnd = end;
	    	}
	    	titleStarted = false;
	    }
	    
    /* Heading tags are not checked here because Juru does not pick up the metadata
       and we cannot expect that marked heading tags exist.
       Section processing for HTML documents is done in getMetadataAndCreateAnnotations 
       routine */
	    if ( endTag.equalsIgnoreCase("title") )	    	
	    {
	    	titleStarted = true;
	    }
	    
    } // end of for loop to look for start and end HTML metadata tags
    
    /* Use the Juru Context methods to get the document title */
	String docTitle = thisContext.getTitle();

	  // A null title string throws inside this block and is rethrown as AnnotatorProcessException;
	  // only NullPointerExceptions raised earlier are caught by the outer handler.
	  try
	  {
	  	fragementContent = new String(text, titleFragStart, titleFragEnd - titleFragStart);
	  	addTitleAnnotationToTCAS(aTCAS, titleFragStart, titleFragEnd);
	  	
    // Begin section code
	  	// Only title sections are expected for Juru N-gram parsing, since
	  	// no heading annotations are written here
    // Create, sort, label, assign positions to sort
    //  Then write them to the CAS
    
    Vector sectionAnnotations = createSectionAnnotations(aTCAS);
    if ( sectionAnnotations != null )
    {
     writeAllSectionAnnotationsToTCAS(aTCAS,sectionAnnotations);
    }     	  	
    // End  of section code
	  	if ( docTitle.length() > 0 )
	    {
		  addTitleInformationToTCAS(aTCAS, docTitle); 
		  // Do not tokenize the title here
	    }
	  	
	  } catch (Exception e)
	  {
		  UIMAFramework.getLogger().log("Error trying to add: title information to TCAS.");
		  throw new AnnotatorProcessException(e);
	  }
	  
  } catch (NullPointerException e) // Missing context data: nothing to annotate
  {
    return;
  }
}



  /**
   * Builds the TokenProperties bit sum by comparing the token with its lower-case and upper-case
   * forms in the instance locale. 'Paris' gives leading upper 1 plus lower 4 = 5. 'ABC' gives 1 +
   * 2 = 3, with no lower flag. 'a-1' gives lower 4 + numeric 8 + special 16 = 28. An empty token
   * returns 0 before any substring call.
   */
  private int getTokenProperties(String thisToken)
  {
  int tokenProperties = 0;
  
  boolean foundNum = false;
  boolean foundUpper = false;
  int foundNumPosition = -1;
  int i = 0;
  int lenStr = 0;
  String compareToken="";
  
  
  if ( thisToken.length() == 0 ) return 0;
  
   
  
  compareToken = thisToken.toLowerCase(mLocale);
  // If lower-casing changes the first character, that character was upper case; digits and symbols
  // are unchanged and add nothing.
  if ( !compareToken.substring(0,1).equals(thisToken.substring(0,1)) )
  {
  	tokenProperties = tokenProperties + TOKEN_PROPERTY_LEADING_UPPER;
  }
  // Trailing upper case
  lenStr = compareToken.length();
  // The same test on the last character. A single capital such as 'A' sets both the leading and
  // the trailing flag, for a total of 3.
  if (  ( !compareToken.substring(lenStr-1,lenStr).equals(thisToken.substring(lenStr-1,lenStr)) ) )
  {
  	tokenProperties = tokenProperties + TOKEN_PROPERTY_TRAILING_UPPER;
  }
  // Does the word contain lower case letters
  
  compareToken = thisToken.toUpperCase(mLocale);
  // The flag means upper-casing changed something, so the token has at least one lower-case letter
  // somewhere, not only at its ends.
  if ( !thisToken.equals(compareToken))
  {
  	tokenProperties = tokenProperties + TOKEN_PROPERTY_LOWER;
  }
  
  // Does the token contain numerics
  if ( thisToken.indexOf("0") > -1 ) foundNum = true;
  if ( thisToken.indexOf("1") > -1 ) foundNum = true;
  if ( thisToken.indexOf("2") > -1 ) foundNum = true;
  if ( thisToken.indexOf("3") > -1 ) foundNum = true;
  if ( thisToken.indexOf("4") > -1 ) foundNum = true;
  if ( thisToken.indexOf("5") > -1 ) foundNum = true;
  if ( thisToken.indexOf("6") > -1 ) foundNum = true;
  if ( thisToken.indexOf("7") > -1 ) foundNum = true;
  if ( thisToken.indexOf("8") > -1 ) foundNum = true;
  if ( thisToken.indexOf("9") > -1 ) foundNum = true;
  // Set when any ASCII digit 0 to 9 appears anywhere in the token, as in 'v2'.
  if ( foundNum )
  {
  	tokenProperties = tokenProperties + TOKEN_PROPERTY_NUMERIC;
  }
  
  // Are there any special characters in the string
  
  if ( containsSpecialCharacters(thisToken) )
  {
  	tokenProperties = tokenProperties + TOKEN_PROPERTY_SPECIAL_CHARS;
  }
    
  return tokenProperties;
}

  
  /**
   * Returns the last character left after trimming both ends, or an empty string when nothing but
   * whitespace remains; for 'Done. ' it returns '.'.
   */
  protected String getLastNonBlank(String inText)
 {
   String workString = inText.trim();
   if ( workString.length() == 0) return "";
   return (workString.substring(workString.length()-1,workString.length()));
 }


	/**
	 * Returns true as soon as any listed punctuation character occurs in the term. Letters, digits
	 * and whitespace never count, so 'e-mail' gives true, 'email' gives false, and an empty term
	 * gives false.
	 */
	private boolean containsSpecialCharacters(String inTerm)
	{
		String specialCharacters = "`~<>!@#$%,^&*()-_+=[]{}:;,.?'|/\\";
		boolean foundSpecialCharacter = false;
		for ( int i=0;i<specialCharacters.length();i++)
		{
            if ( ( inTerm.indexOf(specialCharacters.substring(i,(i+1)) ) ) >= 0 )
            {
             foundSpecialCharacter = true;
             break;
             }
		}
		return foundSpecialCharacter;
	}

	// plainTextParaBeginFound()
	// Hard coded assumption...if the string begins with a newline and a carriage
	// return or a carriage return and a newline...this is the beginning of a paragraph
	
	private boolean plainTextParaBeginFound(String inSentString)
	{
		// Looks only at the start of the sentence text, for a carriage return and a newline in
		// either order. A sentence starting with a lone newline does not begin a paragraph, and an
		// empty string returns false.
		for ( int i=0; i<inSentString.length(); i++)
			{
			 if ( inSentString.startsWith("\n\r") )
			 {
			   return true;
			 }
			 if ( inSentString.startsWith("\r\n") )
			 {
				 return true;
			 }
			}
		return false;
	}
	
  // method for type DocumentLanguage
  
  public void setDocumentLanguage(CAS aTCAS, String aDocLanguageCode) throws AnnotatorProcessException
  {
  	// This method sets the DocumentLanguage Annotation object in
  	// this TCAS
	try{
      // Adds a new DocumentLanguage structure on every call and removes none; getDocumentLanguage
      // reports the value of the last matching structure its index yields.
      Type casDocumentLanguageType = ((CAS)aTCAS).getTypeSystem().getType(mDocumentLanguageTypeName);
	  Feature documentLanguageDocLangCodeFeature         = ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameDocumentLanguageFeatureDocLangCode);
	  FeatureStructure fs = ((CAS)aTCAS).createFS(casDocumentLanguageType);
	  fs.setStringValue(documentLanguageDocLangCodeFeature, aDocLanguageCode);
	  ((CAS)aTCAS).getIndexRepository().addFS(fs);
	}   catch (Exception e)
	{
		UIMAFramework.getLogger().log( "AnnotatorProcessException: Error in DocumentStructure.setDocumentLanguage");
		throw new AnnotatorProcessException(e);
	}
  }
  
  /**
   * Iterates the named index and returns the DocLangCode of the last structure whose type name
   * exactly equals DocumentLanguageTypeName; structures of other types in that index are skipped.
   * It returns an empty string when none match, and wraps any failure, such as an index name the
   * repository lacks, in AnnotatorProcessException.
   */
  public static String getDocumentLanguage(
  		CAS mTCAS,
  		String docLangCodeIndexName,
  		String DocumentLanguageTypeName,
  		Feature docLangCodeFeature
  		) throws AnnotatorProcessException
  {
	  String thisDocLangCode = "";
  	  // This method returns the value of the DocumentLanguage Annotation
  	  // object in this TCAS
	  
  	  try
  	  {
  		FSIndex index = ((CAS)mTCAS).getIndexRepository().getIndex
  		( docLangCodeIndexName );
  		FSIterator iterDocLang = index.iterator();
  		for ( iterDocLang.moveToFirst();
  	      iterDocLang.isValid();iterDocLang.moveToNext() )
   {
  	   FeatureStructure langFS = iterDocLang.get();
  	   String thisDocumentLanguageType = langFS.getType().getName();
  	   if ( thisDocumentLanguageType.equals(DocumentLanguageTypeName) )
  	   {
  		      thisDocLangCode = langFS.getStringValue(docLangCodeFeature);
  	     }
   }
  	   
  	   
  } catch (Exception e)
  {
	 UIMAFramework.getLogger().log( "AnnotatorProcessException: Error in DocumentStructure.getDocumentLanguage");
	 throw new AnnotatorProcessException(e);
  }
   return thisDocLangCode;
 } 

} // end class
