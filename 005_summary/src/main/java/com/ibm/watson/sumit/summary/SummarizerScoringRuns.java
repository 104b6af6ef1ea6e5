package com.ibm.watson.sumit.summary;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.ResultSpecification;
import org.apache.uima.analysis_engine.annotator.AnnotatorConfigurationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorContext;
import org.apache.uima.analysis_engine.annotator.AnnotatorContextException;
import org.apache.uima.analysis_engine.annotator.AnnotatorInitializationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorProcessException;
import com.ibm.uima.analysis_engine.annotator.TextAnnotator_ImplBase;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FSIndex;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.FloatArrayFS;
import org.apache.uima.cas.IntArrayFS;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.util.Logger;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Text annotator that writes one document summary into the TCAS. The summary kind is chosen per
 * document from the SummaryType parameter, and the first-N-characters summary is the fallback
 * whenever the request cannot be honoured.
 */
public class SummarizerScoringRuns extends TextAnnotator_ImplBase {
  private String mTokenAnnotationTypeName = "TokenAnnotation";
  private String mTitleAnnotationTypeName = "TitleAnnotation";
  private String mSummarizerBaseDir = "";
  private Integer mNumSentencesInSummary = new Integer(3);
  private Float mRatioSentencesInSummary = new Float(0f);
  private Float mWeightOrderInDocument = new Float(1.0f);
  private Float mWeightOrderInSection = new Float(0f);
  private Float mWeightOrderInParagraph = new Float(1.0f);
  private Float mWeightTokens = new Float(1.0f);
  private Float mWeightTitleKeywords = new Float(1.0f);
  private Float mWeightQuestionMarks = new Float(0.2f);
  private Float mWeightEligibility = new Float(1.0f);
  private Float mWeightH1 = new Float(1.0f);
  private Float mWeightH2 = new Float(0.8f);
  private Float mWeightH3 = new Float(0.6f);
  private Float mWeightTitle = new Float(1.0f);
  private Float mWeightTopScoreInSegment = new Float(1.0f);
  private Float mWeightSegmentBoost = new Float(0.5f);
  private Boolean mRepresentDifferentSegments = new Boolean(false);
  private Boolean mQuestionScoringMethod = new Boolean(true);
  private Integer mMinSentenceLength = new Integer(5);
  private Float mMinPercentContentTokens = new Float(0.75f);
  private Float mMinFrequency = new Float(1.8f);
  private Integer mNumCharsInFirstNCharsSummary = new Integer(255);
  private Integer mMaxSentenceLength = new Integer(64);
  private Integer mKeywordResultType = new Integer(0); 
  private Integer mNumTokensEitherSideOfKeyword = new Integer(2);
  private Integer mKeywordFirstOrAllSentFrags = new Integer(0);
  private String mLogger = "";
  private String mDebugPrint = "";
  private String mLanguageCode = "";
  private java.util.Locale mLocale = null;
  private boolean mDebugPrintScoringStepScores = false;
  private boolean mDebugPrintTopics = false;
  private AnnotatorContext mContext = null;

  // CAS type references
  private Type mCasTokenType;
  private Type mCasSentenceType;
  private Type mCasParagraphType;
  private Type mCasHeadingType;
  private Type mCasTitleType;
  private Type mCasTitleInfoType;
  private Type mCasTitleTokensType;
  private Type mCasDocumentLanguageType;
  private Type mCasTopicSegmentType;
  private Type mCasSectionType;
  private Type mCasDocumentSummaryType;
  private Type mCasDocumentKeywordsType;
  private Type mCasKeywordSentenceFragmentType;
  private Type mCasGlossaryTermAnnotationType;

  // CAS feature references
  private Feature mStartFeature;
  private Feature mEndFeature;
  private Feature mTokenTokenNumberFeature;
  private Feature mTokenStemmFeature;
  private Feature mTokenStopwordTokenFeature;
  private Feature mTokenTokenPropertiesFeature;
  private Feature mSentenceSentenceNumberFeature;
  private Feature mSentencePositiveSentenceScoresFeature;
  private Feature mSentenceNegativeSentenceScoresFeature;
  private Feature mSentenceEndPunctuationFeature;
  private Feature mParagraphParagraphNumberFeature;
  private Feature mHeadingHeadingLevelFeature;
  private Feature mTitleInfoDocTitleNameFeature;
  private Feature mTitleTokensTitleTokenStringFeature;
  private Feature mTitleTokensTitleTokenStemFeature;
  private Feature mTitleTokensTitleTokenStopwordFeature;
  private Feature mDocumentLanguageDocLangCodeFeature;
  private Feature mTopicSegmentSegmentNumberFeature;
  private Feature mSectionSectionNumberFeature;
  private Feature mSectionSectionLabelFeature;
  private Feature mDocumentSummaryDocSummaryStringFeature;
  private Feature mDocumentSummaryDocKeywordStringFeature;
  private Feature mDocumentSummaryKeywordNumFeature;
  private Feature mDocumentSummaryKeywordScoreFeature;
  private Feature mKeywordSentFragFeatureSentFragText;
  private Feature mKeywordSentFragFeatureSentFragNum;
  private Feature mKeywordSentFragFeatureSentFragScore;
  private Feature mKeywordSentFragFeatureKeywordStart;
  private Feature mKeywordSentFragFeatureKeywordEnd;
  private Feature mGlossaryTermTermCanonFeature;
  private Feature mGlossaryTermTermScoreFeature;
  private Feature mGlossaryTermTermFrequencyFeature;

  /**
   * Initialize the annotator state.  Current params are:
   *  NumSentencesInSummary - Int - default = 3
   *  RatioSentencesInSummary - Float - default = 0
   *  WeightOrderInDocument - float - default = 1.0
   *  WeightOrderInSection - float - default = 0
   *  WeightOrderInParagraph - float - default = 1.0
   *  WeightTokens - float - default = 1.0
   *  WeightTitleKeywords - float - default = 1.0
   *  WeightQuestionMarks - float - default = 0.2
   *  WeightEligibility - float - default = 1.0
   *  WeightH1 - float - default = 1.0
   *  WeightH2 - float - default = 0.8
   *  WeightH3 - float - default = 0.6
   *  WeightTitle - float - default = 1.0
   *  MinPercentContentTokens - float - default = 0.75
   *  MinFrequency - float - default = 1.8
   *  MinSentenceLength - int - default = 5
   *  MaxSentenceLength - int - default = 64
   *  NumCharsInFirstNCharsSummary - int - default = 255
   *  QuestionScoringMethod - boolean - default = true
   *  Logger - String - default = ""
   *  DebugPrint - String - default = ""
   *  LanguageCode - String - default = ""
   *  WeightTopScoreInSegment: Float - default = 1.0f
   *  WeightSegmentBoost: Float - default = 0.5f
   */
  public void initialize(CAS aCAS, AnnotatorContext aContext) throws AnnotatorConfigurationException, AnnotatorInitializationException {
    super.initialize(aCAS,aContext);
    try {
      // Get config. parameter values.
      mNumSentencesInSummary = (Integer) getContext().getConfigParameterValue("NumSentencesInSummary");
      mRatioSentencesInSummary = (Float) getContext().getConfigParameterValue("RatioSentencesInSummary");
      mWeightOrderInDocument = (Float) getContext().getConfigParameterValue("WeightOrderInDocument");
      mWeightOrderInSection = (Float) getContext().getConfigParameterValue("WeightOrderInSection");
      mWeightOrderInParagraph = (Float) getContext().getConfigParameterValue("WeightOrderInParagraph");
      mWeightTokens = (Float) getContext().getConfigParameterValue("WeightTokens");
      mWeightTitleKeywords = (Float) getContext().getConfigParameterValue("WeightTitleKeywords");
      mWeightQuestionMarks = (Float) getContext().getConfigParameterValue("WeightQuestionMarks");
      mWeightEligibility = (Float) getContext().getConfigParameterValue("WeightEligibility");
      mWeightH1 = (Float) getContext().getConfigParameterValue("WeightH1");
      mWeightH2 = (Float) getContext().getConfigParameterValue("WeightH2");
      mWeightH3 = (Float) getContext().getConfigParameterValue("WeightH3");
      mWeightTitle = (Float) getContext().getConfigParameterValue("WeightTitle");
      mMinPercentContentTokens = (Float) getContext().getConfigParameterValue("MinPercentContentTokens");
      mMinFrequency = (Float) getContext().getConfigParameterValue("MinFrequency");
      mMinSentenceLength = (Integer) getContext().getConfigParameterValue("MinSentenceLength");
      mMaxSentenceLength = (Integer) getContext().getConfigParameterValue("MaxSentenceLength");
      mNumCharsInFirstNCharsSummary = (Integer) getContext().getConfigParameterValue("NumCharsInFirstNCharsSummary");
      mQuestionScoringMethod = (Boolean) getContext().getConfigParameterValue("QuestionScoringMethod");
      mKeywordResultType = (Integer) getContext().getConfigParameterValue("KeywordResultType");
      mNumTokensEitherSideOfKeyword = (Integer) getContext().getConfigParameterValue("NumTokensEitherSideOfKeyword");
      mKeywordFirstOrAllSentFrags = (Integer) getContext().getConfigParameterValue("KeywordFirstOrAllSentFrags");
      // Base directory of the Summarizer.
      mSummarizerBaseDir = (String) getContext().getConfigParameterValue("SummarizerBaseDirectory");
      mLanguageCode = (String) getContext().getConfigParameterValue("LanguageCode");
      mWeightTopScoreInSegment = (Float) getContext().getConfigParameterValue("WeightTopScoreInSegment");
      mWeightSegmentBoost = (Float) getContext().getConfigParameterValue("WeightSegmentBoost");
      mRepresentDifferentSegments = (Boolean) getContext().getConfigParameterValue("RepresentDifferentSegments");
      mLogger = (String) getContext().getConfigParameterValue("Logger");
      mDebugPrint = (String) getContext().getConfigParameterValue("DebugPrint");
      // The flags match ":scores" or ":topics" anywhere in DebugPrint, so several options can
      // share one string. This method only ever sets them to true, never back to false.
      if (mDebugPrint.indexOf(":scores") >= 0) {
        mDebugPrintScoringStepScores = true;
      }
      if (mDebugPrint.indexOf(":topics") >= 0) {
        mDebugPrintTopics = true;
      }
      // reconfigure passes this stored context back into initialize, so it must be set here.
      mContext = aContext;
    }
    catch (Exception e) {
      UIMAFramework.getLogger().log("*** Caught AnnotatorInitializationException in:SummarizerScoringRuns Annotator.");
      throw new AnnotatorInitializationException(e);
    }
  }

  
  /**
   * Destroys the annotator, initializes it again with the stored context and
   * re-initializes the type system.
   */
  public void reconfigure(String[] aChangedParams) throws AnnotatorConfigurationException, AnnotatorInitializationException {
    // The order matters: destroy first, then initialize again from the saved context, then rebuild
    // the type and feature references against the current TCAS.
    destroy();
    CAS aCAS = (CAS) getTCAS();
    initialize(aCAS,mContext);
    typeSystemInit();
  }
  
  /**
   * Generates a summary of the configured summary type.
   *
   * @param aResultSpec - specification of the result desired
   */
  public void process (ResultSpecification aResultSpec) throws AnnotatorProcessException {
    String thisAnnotationType="";
    int summaryType = -1;
    Logger log = null;

    try {
      // Get the log object.
      log =  getContext().getLogger();
      
      // Write a blank line to the log to divide documents.
      UIMAFramework.getLogger()
        .log("\n");

      // Initialize the type system.
      typeSystemInit();

      Integer thisSummaryType = new Integer(-1);
      try {
        // SummaryType is read per call rather than in initialize, so a change to it takes effect
        // on the next document.
        thisSummaryType = (Integer) getContext().getConfigParameterValue("SummaryType");
      }
      catch (AnnotatorContextException ace) {
        UIMAFramework.getLogger().log("*** SummarizerScoringRuns: No tokens found, so producing 1st N Chars Summary");
        throw new AnnotatorProcessException();
      }
      summaryType = thisSummaryType.intValue();
      // Get a Locale for holding language requirements.
      LanguageLookup langLookup = new LanguageLookup();
      mLocale = langLookup.getLocale(mLanguageCode);

      // Make sure there are tokens.
      boolean foundTokenAnnotations = isCASPopulatedWithTokenAnnotations(getTCAS());
      // With no tokens there is nothing to score, so any requested summary type is downgraded to
      // first N characters.
      if (!foundTokenAnnotations) { 
        UIMAFramework.getLogger().log("*** SummarizerScoringRuns: No tokens found, so producing 1st N Chars Summary");
        summaryType = 0;
      }

      // 0 gives the first N characters, 1 the most salient sentences and 2 domain terms. Any other
      // value also gives first N characters.
      switch (summaryType) {
      case 0:
        // First N characters summary.
        generateSummaryFirstNCharacters(aResultSpec);
        break;
        
      case 1:
        // Find sentences with salient content and summarize them.
        generateSummaryMostSalientSentences(aResultSpec);
        break;
        
      case 2:
        // Find domain terms.
        generateSummaryFindDomainTerms(aResultSpec);
        break;
        
      default:        
        // Invalid summary type was requested.
        UIMAFramework.getLogger().log("*** Invalid summaryType received in SummarizerScoringRuns, so generating 1st N chars."); 
        // First N characters summary.
        generateSummaryFirstNCharacters(aResultSpec);      
      }
        
    } catch (Exception e) {
      UIMAFramework.getLogger().log("*** Error trying to generate a summary in" + "Summarizer Scoring Runs: " + e.getMessage()); 
      throw new AnnotatorProcessException(e);
    }

  }

  /**
   * Returns true if the CAS passed to it contains one or more Token annotations.
   */
  private boolean isCASPopulatedWithTokenAnnotations(CAS tCAS) { 
    // Get an iterator for the TokenAnnotations.
    FSIterator iteratorToken = tCAS.getAnnotationIndex(
                               tCAS.getTypeSystem().getType(this.mTokenAnnotationTypeName)).iterator();
    AnnotationFS annotationToken;
    
    // The annotation index for a type also returns its subtypes, so only an exact type-name match
    // counts. The loop stops at the first such match.
    while (iteratorToken.isValid()) {
      annotationToken = (AnnotationFS)iteratorToken.get();
      String thisAnnotationType = annotationToken.getType().getName();
      if (thisAnnotationType.equals(this.mTokenAnnotationTypeName)) { 
        return true;
      }
      iteratorToken.moveToNext();
    }
    return false;
  }
  
  /**
   * Writes the first N characters of the original text into the summary string.
   */
  private void generateSummaryFirstNCharacters(ResultSpecification aResultSpec) throws AnnotatorProcessException {
    int numChars = this.mNumCharsInFirstNCharsSummary.intValue();
    // Ten times the target length is read because removing the title and reformatting can shrink
    // the text. For example, 255 reads up to 2550 characters.
    int numCharsToLookAt = numChars * 10;

    try { 
      
      // Make sure that numChars is not greater than the length of the document.
      numChars = Math.min(numChars, this.getTCAS().getDocumentText().length());       
      numCharsToLookAt = Math.min(numCharsToLookAt, this.getTCAS().getDocumentText().length());       
      
      // Get the first characters to look at.
      String thisDocSummaryPlus = (this.getTCAS().getDocumentText()).substring(0, numCharsToLookAt);          
      
      // Strip out Title if it exists within the text.
      thisDocSummaryPlus = removeTitleIfExistsWithin(thisDocSummaryPlus);
      
      thisDocSummaryPlus = formatSummarySentence(thisDocSummaryPlus);
      thisDocSummaryPlus = removeExcessivePeriods(thisDocSummaryPlus);

      // Restrict the result to the first numChars, i.e., NumCharsInFirstNCharsSummary.
      String thisDocSummary = thisDocSummaryPlus.substring(0, Math.min(numChars, thisDocSummaryPlus.length()));
      
      // Add this document summary to the TCAS.
      addDocumentSummaryToTCAS(thisDocSummary);  
      
    }  catch (AnnotatorProcessException ape) {
      UIMAFramework.getLogger().log("*** generateFirstNCharacters(): AnnotatorProcessException:" + ape.getMessage());
      throw new AnnotatorProcessException(ape);
    }
  }

  /**
   * Removes a Title string that is found within the first N characters summary.
   */
  private String removeTitleIfExistsWithin(String inText) { 
    AnnotationFS annotationTitle;
    String thisAnnotationType = "";
    int excludeBeginPos = 0;
    int excludeEndPos = 0;
    
    // Get the begin and end features.
    Feature startFeature = this.getTCAS().getBeginFeature();
    Feature endFeature = this.getTCAS().getEndFeature();
    
    // Get an iterator for all instances of TitleAnnotations.
    FSIterator iteratorTitle = this.getTCAS().getAnnotationIndex(
        this.getTCAS().getTypeSystem().getType(this.mTitleAnnotationTypeName)).iterator();
    iteratorTitle.moveToFirst();

    // Record the position of the last TitleAnnotation. 
    while (iteratorTitle.isValid()) { 
      // Get the TitleAnnotation.
      annotationTitle = (AnnotationFS) iteratorTitle.get();
      thisAnnotationType = annotationTitle.getType().getName();
      
      if (thisAnnotationType.equals(this.mTitleAnnotationTypeName)) {
        // Get the start position of the TitleAnnotation
        Integer beginPosition = new Integer((annotationTitle).getIntValue(startFeature));
        excludeBeginPos = beginPosition.intValue();
        
        // Get the end position of the TitleAnnotation        
        Integer endPosition = new Integer((annotationTitle).getIntValue(endFeature));
        excludeEndPos = endPosition.intValue();
      }   
      iteratorTitle.moveToNext();
    }
    
    // Return if no title was found.
    if (excludeBeginPos == 0 && excludeEndPos == 0) { 
      return inText;
    }
    
    // Remove the title from the text and return.
    if (excludeEndPos < inText.length()-1) {
      if (excludeBeginPos == 0) {
        return inText.substring(excludeEndPos);
      } else {
        return (inText.substring(0, excludeBeginPos)) + inText.substring(excludeEndPos + 1);
      }
    } else if (excludeBeginPos < inText.length() - 1) {
      return inText.substring(0, excludeBeginPos);
    } else {
      return inText;
    }
  }


  // Names of CAS indexes etc...
  private String mDocumentSummaryTypeDocSummaryIndex = "DocSummaryIndex";
  private String mDocumentKeywordsTypeDocKeywordsNumIndex = "DocKeywordNumIndex";
  private String mDocumentKeywordsTypeDocKeywordsScoreIndex = "DocKeywordScoreIndex";
  private String mKeywordsSentenceFragmentNumIndex = "SentFragNumIndex";
  private String mKeywordsSentenceFragmentScoreIndex = "SentFragScoreIndex";
  private String mTitleInfoDocTitleIndex = "DocTitleIndex";
  private String mTitleTokensTitleTokenStringIndex = "TitleTokenStringIndex";
  private String mDocumentLanguageDocLangCodeIndex = "DocLangCodeIndex";

  private String[] mSubstrings;
  private String mTypeName;
  private String mSentenceAnnotationTypeName = "SentenceAnnotation";
  private String mParagraphAnnotationTypeName = "ParagraphAnnotation";
  private String mHeadingAnnotationTypeName = "HeadingAnnotation";
  private String mTopicSegmentAnnotationTypeName = "TopicSegmentAnnotation";
  private String mSectionAnnotationTypeName = "SectionAnnotation";
  private String mTitleInfoTypeName = "DocumentTitleInformation";
  private String mTitleTokensTypeName = "TitleTokens";
  private String mGlossaryTermAnnotationTypeName = "GlossaryTermAnnotation";
  private String mDocumentLanguageTypeName = "DocumentLanguage";
  private String mDocumentSummaryTypeName = "DocumentSummary";
  private String mDocumentKeywordsTypeName = "DocumentKeywords";
  private String mKeywordSentenceFragmentTypeName = "KeywordSentenceFragment";

  // Names of CAS attributes etc.
  private String nameTokenFeatureTokenNumber = "TokenAnnotation:TokenNumber";
  private String nameTokenFeatureStemm = "TokenAnnotation:Stemm";
  private String nameTokenFeatureStopwordToken = "TokenAnnotation:StopwordToken";
  private String nameTokenFeatureTokenProperties = "TokenAnnotation:TokenProperties";
  /**
   * Full feature names take the form Type:Feature, as getFeatureByFullName expects. The type part
   * must match mSentenceAnnotationTypeName.
   */
  private String nameSentenceFeatureSentenceNumber = "SentenceAnnotation:SentenceNumber";
  private String nameSentenceFeatureEndPunctuation = "SentenceAnnotation:EndPunctuation";
  private String nameSentenceFeaturePositiveSentenceScores =
      "SentenceAnnotation:PositiveSentenceScores";
  private String nameSentenceFeatureNegativeSentenceScores =
      "SentenceAnnotation:NegativeSentenceScores";
  private String nameParagraphFeatureParagraphNumber = "ParagraphAnnotation:ParagraphNumber";
  private String nameHeadingFeatureHeadingLevel = "HeadingAnnotation:HeadingLevel";
  private String nameTitleFeatureDocTitleName = "DocumentTitleInformation:DocTitleName";
  private String nameTitleTokensFeatureTitleTokenString = "TitleTokens:TitleTokenString";
  private String nameTitleTokensFeatureTitleTokenStem = "TitleTokens:TitleTokenStem";
  private String nameTitleTokensFeatureTitleTokenStopword = "TitleTokens:TitleTokenStopword";
  private String nameDocumentLanguageFeatureDocLangCode = "DocumentLanguage:DocLangCode";
  private String nameTopicSegmentFeatureSegmentNumber = "TopicSegmentAnnotation:SegmentNumber";
  private String nameSectionFeatureSectionNumber = "SectionAnnotation:SectionNumber";
  private String nameSectionFeatureSectionLabel = "SectionAnnotation:SectionLabel";
  private String nameDocumentFeatureDocSummaryString = "DocumentSummary:DocSummaryString";
  private String nameDocumentFeatureDocKeywordString = "DocumentKeywords:DocKeywordString";
  private String nameDocumentFeatureDocKeywordNum = "DocumentKeywords:KeywordNum";
  private String nameDocumentFeatureDocKeywordScore = "DocumentKeywords:KeywordScore";
  private String nameKeywordSentFragFeatureSentFragText = "KeywordSentenceFragment:SentFragText";
  private String nameKeywordSentFragFeatureSentFragNum = "KeywordSentenceFragment:SentFragNum";
  private String nameKeywordSentFragFeatureSentFragScore = "KeywordSentenceFragment:SentFragScore";
  private String nameKeywordSentFragFeatureKeywordStart = "KeywordSentenceFragment:KeywordStart";
  private String nameKeywordSentFragFeatureKeywordEnd = "KeywordSentenceFragment:KeywordEnd";
  private String nameGlossaryTermFeatureTermCanon = "GlossaryTermAnnotation:TermCanon";
  private String nameGlossaryTermFeatureTermScore = "GlossaryTermAnnotation:TermScore";
  private String nameGlossaryTermFeatureTermFrequency = "GlossaryTermAnnotation:TermFrequency";
  private String[] mContainingAnnotationTypeNames;
  private final float FLOAT_MIN = (float) 0.0001;
  private final float TAIL_VALUE = (float) -1.0;
  private final float HIGH_VALUE_TO_FORCE_DIFFERENT_SEGMENT = (float) 100.0;
  private final int EXTEND_SCORE_ARRAYS_AMOUNT = 10;
  private final int INITIAL_SIZE_KEYWORD_ARRAYS = 1;
  private final int EXTEND_SIZE_KEYWORD_ARRAYS = 1;
  // Token Properties
  public static final int INTEGER_TRUE_VALUE = 1;
  public static final int INTEGER_FALSE_VALUE = 0;
  /**
   * Token property values are distinct powers of two, so several can be combined in one int with
   * bitwise OR and tested with AND.
   */
  public static final int TOKEN_PROPERTY_LEADING_UPPER = 1;
  public static final int TOKEN_PROPERTY_TRAILING_UPPER = 2;
  public static final int TOKEN_PROPERTY_LOWER = 4;
  public static final int TOKEN_PROPERTY_NUMERIC = 8;
  public static final int TOKEN_PROPERTY_SPECIAL_CHARS = 16;
  /**
   * Summary types and keyword result types reuse the integer true and false values, giving codes
   * 0, 1 and 2.
   */
  public static final int SUMMARY_TYPE_FIRST_N_CHARS = INTEGER_FALSE_VALUE;
  public static final int SUMMARY_TYPE_MOST_SALIENT_SENTENCES = INTEGER_TRUE_VALUE;
  public static final int SUMMARY_TYPE_FIND_DOMAIN_TERMS = (INTEGER_TRUE_VALUE + 1);

  public static final int KEYWORDS_ONLY = INTEGER_FALSE_VALUE;
  public static final int KEYWORDS_IN_FRAGMENTS = INTEGER_TRUE_VALUE;
  public static final int KEYWORDS_IN_WHOLE_SENTENCES = (INTEGER_TRUE_VALUE + 1);
  // For keyword sentence fragments, extract all or just the first one per
  // document?
  public static final int FIRST_SENTENCE_OR_FRAGMENT_ONLY = INTEGER_FALSE_VALUE;
  public static final int ALL_SENTENCES_OR_FRAGMENTS = INTEGER_TRUE_VALUE;
  private Float mWeightTermsAndNames = new Float(1);
  private String[] mExcludeTags = new String[] {"title", "h1", "h2", "h3", "a", "li"};
  private Vector mScoringStepsSentenceScores = new Vector();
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

    /**
     * Adds the kept glossary terms as document keywords. Depending on mKeywordResultType, it then
     * adds whole sentences or token-window fragments around each keyword, followed by an empty
     * document summary.
     */
    private void generateSummaryFindDomainTerms(ResultSpecification aResultSpec) throws AnnotatorProcessException
    {
      String thisAnnotationType = "";
      String keywordText = ""; // Used in keyword processing.
      Integer tempInteger = new Integer(0);
      Float tempFloat = new Float(0.0F);

      //Parameters to configure domain terms (keywords) below
      int keywordNum = 0; // Used in keyword processing.
      float keywordScore = 0; // Used in keyword processing.
      int keywordStart = 0; // Used in keyword processing.
      int keywordEnd = 0; // Used in keyword processing.
      int sentenceEnd = 0; // Used in sentence processing.
      int sentenceStart = 0; // Used in sentence processing.
      boolean noDuplicateKeywords = true; // Remove duplicate keywords.
      boolean longestOverlappedKeywordsOnly = true; // Keep only the longest
                                                    // overlapped keyword.
      boolean keywordsFirstSentFragOnly = false; // Use only the first
                                                 // occurrence of each
                                                 // keyword.
      int keywordResultType = mKeywordResultType.intValue(); // Set keyword
                                                             // processing.
      int numTokensEitherSideOfKeyword = mNumTokensEitherSideOfKeyword
            .intValue(); // Used in sentence fragment processing logic.
      // Only 0 selects first-occurrence-only; every other value clears the flag.
      if ((mKeywordFirstOrAllSentFrags.intValue()) == 0)
      {
         keywordsFirstSentFragOnly = true;
      }
      else
      {
         keywordsFirstSentFragOnly = false;
      }
      int maxNumKeywords = 500;

      // Local variables to the sentence annotation parsing.
      int numFragmentsAdded = 0; // Keep track of the number of unique sentence
                                 // fragments retrieved.
      boolean skipThisKeyword = false; // Flag to skip this keyword.
      Vector keywordsAdded = new Vector(); // String Vector object of each
                                           // keyword that has been added to
                                           // the document keyword list.
      Vector keywordsAddedStart = new Vector(); // Same as above, but for the
                                                // start of each keyword.
      Vector keywordsAddedEnd = new Vector(); // Same as above, but for the end
                                              // of each keyword.
      Vector keywordsAddedScore = new Vector(); // Same as above, but for the
                                                // keyword score of each
                                                // keyword.
      Vector sentNumToAdd = new Vector(); // Integer object of the sentence for
                                          // each sentence fragment to add.
      Vector sentFragToAdd = new Vector(); // String sentence fragment to add.
      Vector sentFragToAddStart = new Vector(); // Integer token start value for
                                                // each sentence fragment.
      Vector sentFragToAddEnd = new Vector(); // Integer token end value for
                                              // each sentence fragment.
      Vector sentFragToAddSentStart = new Vector(); // Integer sentence start
                                                    // value for each sentence
                                                    // fragment.
      Vector sentFragToAddScore = new Vector(); // Float score for each sentence
                                                // fragment.

      // Create a Vector of keywords Objects to be used for scoring and
      // summarization.
      Vector sentFragCandidates = new Vector();
      // Keep track of the unique sentence numbers used.
      Vector sentFragCandidateSentNums = new Vector();

      // Local variables to keyword parsing.
      Feature startFeature = getTCAS().getBeginFeature(); // Used to move
                                                          // through words of a
                                                          // sentence.
      Feature endFeature = getTCAS().getEndFeature(); // Used to move through
                                                      // words of a sentence.
      Feature glossaryTermTermCanonFeature = getTCAS().getTypeSystem()
            .getFeatureByFullName(nameGlossaryTermFeatureTermCanon);
      Feature glossaryTermTermScoreFeature = getTCAS().getTypeSystem()
            .getFeatureByFullName(nameGlossaryTermFeatureTermScore);
      Feature glossaryTermTermFrequencyFeature = getTCAS().getTypeSystem()
            .getFeatureByFullName(nameGlossaryTermFeatureTermFrequency);
      Feature sentenceSentenceNumberFeature = getTCAS().getTypeSystem()
            .getFeatureByFullName(nameSentenceFeatureSentenceNumber);
      FSIterator iteratorGlossaryTerm = getTCAS().getAnnotationIndex(
            getTCAS().getTypeSystem().getType(mGlossaryTermAnnotationTypeName))
            .iterator();
      while (iteratorGlossaryTerm.isValid())
      {
         AnnotationFS annotationGlossTerm = (AnnotationFS) iteratorGlossaryTerm
               .get();
         // Interested only in Glossary Term Annotations
         thisAnnotationType = annotationGlossTerm.getType().getName();
         // An annotation index over a type also returns subtype annotations. The exact name check
         // keeps only this type.
         if (thisAnnotationType.equals(mGlossaryTermAnnotationTypeName))
         {
            keywordStart = annotationGlossTerm.getIntValue(startFeature);
            keywordEnd = annotationGlossTerm.getIntValue(endFeature);
            keywordText = annotationGlossTerm.getCoveredText();
            keywordScore = annotationGlossTerm
                  .getFloatValue(glossaryTermTermScoreFeature);

            // Decide whether or not to add this keyword
            if (noDuplicateKeywords)
            {
               // Duplicates are matched on exact covered text, so differences in case or spacing
               // count as distinct keywords.
               if (keywordsAdded.contains(keywordText))
               {
                  skipThisKeyword = true;
               }
            }
            // The annotation index orders by begin ascending and, for equal begins, longer spans
            // first. Of two terms starting at the same offset, the longer one is therefore met
            // first.
            if (longestOverlappedKeywordsOnly)
            {
               // Skip this keyword if a longer overlapping keyword was
               // already added.
               if (longerOverlappedKeywordAdded(keywordStart, keywordEnd,
                                                keywordsAddedStart,
                                                keywordsAddedEnd))
               {
                  skipThisKeyword = true;
               }
            } // end longestOverlappedKeywordsOnly check
            // Add this valid unique keyword.
            if (!skipThisKeyword)
            {
               // Keyword numbers start at 1 and count only kept keywords.
               keywordNum = keywordNum + 1;
               addDocumentKeywordsToTCAS(keywordText, keywordNum, keywordScore);
               // The keywordsAdded vectors are parallel: index i of each holds the same keyword,
               // in the order kept.
               keywordsAdded.addElement(keywordText);
               keywordsAddedStart.addElement(new Integer(keywordStart));
               keywordsAddedEnd.addElement(new Integer(keywordEnd));
               keywordsAddedScore.addElement(new Float(keywordScore));
            }
         }
         // The flag is reset for every annotation, so a skip never carries over to the next term.
         skipThisKeyword = false;
         iteratorGlossaryTerm.moveToNext();
      }

      // STEP 2: KEYWORD SENTENCE FRAGMENT EXTRACTION AND PROCESSING
      
      // Stop after the keywords when no sentence fragments are requested.
      if (keywordResultType == 0) return;
      
      // These iterators are created once and repositioned for each keyword.
      // createSentenceFragmentText restarts iteratorToken from its first element.
      FSIterator iteratorSentence = getTCAS().getAnnotationIndex(
            getTCAS().getTypeSystem().getType(mSentenceAnnotationTypeName))
            .iterator();
      FSIterator iteratorToken = getTCAS().getAnnotationIndex(
            getTCAS().getTypeSystem().getType(mTokenAnnotationTypeName))
            .iterator();
      boolean foundSentence = false;
      for (int i = 0; i < keywordsAdded.size(); i++)
      {
         // Retrieve this keyword sentence fragment information.
         keywordText = (String) keywordsAdded.elementAt(i);
         tempInteger = (Integer) keywordsAddedStart.elementAt(i);
         keywordStart = tempInteger.intValue();
         tempInteger = (Integer) keywordsAddedEnd.elementAt(i);
         keywordEnd = tempInteger.intValue();
         tempFloat = (Float) keywordsAddedScore.elementAt(i);
         keywordScore = tempFloat.floatValue();
         // For each keyword, find the sentence containing it.
         iteratorSentence.moveToFirst();
         // Only the first sentence that fully contains the keyword is used. A keyword crossing a
         // sentence boundary gets no entry. foundSentence is reset after each keyword.
         while ((!foundSentence) && iteratorSentence.isValid())
         {
            AnnotationFS annotationSentence = (AnnotationFS) iteratorSentence
                  .get();

            sentenceStart = annotationSentence.getIntValue(startFeature);
            sentenceEnd = annotationSentence.getIntValue(endFeature);
            // If this keyword falls in the boundaries of this Sentence, save
            // the appropriate keyword sentence fragment information.
            if (keywordStart >= sentenceStart && keywordEnd <= sentenceEnd)
            {
               foundSentence = true;
               // SENTENCE RENDERING TYPE
               if (keywordResultType == 2)
               {
                  // Sentence mode stores document offsets here. They become sentence-relative when
                  // candidates are built below.
                  sentFragToAdd.addElement(annotationSentence.getCoveredText());
                  sentNumToAdd.addElement(new Integer(annotationSentence
                        .getIntValue(sentenceSentenceNumberFeature)));
                  sentFragToAddSentStart.addElement(new Integer(sentenceStart));
                  sentFragToAddStart.addElement(new Integer(keywordStart));
                  sentFragToAddEnd.addElement(new Integer(keywordEnd));
                  sentFragToAddScore.addElement(new Float(keywordScore));
               }
               // SENTENCE FRAGMENT RENDERING TYPE
               else
               {
                  // Create custom sentence rewrite for each keyword. Pass in
                  // the iteratorToken object.
                  String newFragmentText = createSentenceFragmentText(
                        keywordText, sentenceStart, sentenceEnd, keywordStart,
                        keywordEnd, numTokensEitherSideOfKeyword,
                        iteratorToken);
                  // new start and end of the keywordText in the newFragmentText
                  // String
                  int keywordStartInFrag = newFragmentText.indexOf(keywordText);
                  // This shift maps document offsets to fragment offsets. Example: a keyword at
                  // 120 to 128 found at 14 in the fragment gives 106, so its end becomes 22. The
                  // keyword text is always part of the returned fragment, so indexOf finds it.
                  int subtractor = keywordStart - keywordStartInFrag;
                  int keywordEndInFrag = keywordEnd - subtractor;
                  numFragmentsAdded = numFragmentsAdded + 1;

                  sentFragToAdd.addElement(newFragmentText);
                  // In fragment mode this is a running fragment count starting at 1, not the
                  // sentence number.
                  sentNumToAdd.addElement(new Integer(numFragmentsAdded));
                  sentFragToAddSentStart.addElement(new Integer(sentenceStart));
                  sentFragToAddStart.addElement(new Integer(keywordStartInFrag));
                  sentFragToAddEnd.addElement(new Integer(keywordEndInFrag));
                  sentFragToAddScore.addElement(new Float(keywordScore));
               }
            }
            iteratorSentence.moveToNext();
         }
         foundSentence = false;
      }
      // For each sentence fragment/keyword combination found, reformat and
      // add all sentence fragments and keywords to the CAS.
      int thisSentFragSentStart = 0;
      int thisSentFragKeywordStart = 0;
      int thisSentFragKeywordEnd = 0;
      int thisSentFragSentNum = 0;
      float thisSentFragScore = 0;
      // SENTENCE RENDERING TYPE
      if (keywordResultType == 2)
      {
         for (int i = 0; i < sentFragToAdd.size(); i++)
         {
            // Retrieve this candidate information.
            String thisSentFragText = (String) sentFragToAdd.elementAt(i);
            tempInteger = (Integer) sentFragToAddSentStart.elementAt(i);
            thisSentFragSentStart = tempInteger.intValue();
            tempInteger = (Integer) sentFragToAddStart.elementAt(i);
            thisSentFragKeywordStart = tempInteger.intValue();
            tempInteger = (Integer) sentFragToAddEnd.elementAt(i);
            thisSentFragKeywordEnd = tempInteger.intValue();
            tempInteger = (Integer) sentNumToAdd.elementAt(i);
            thisSentFragSentNum = tempInteger.intValue();
            tempFloat = (Float) sentFragToAddScore.elementAt(i);
            thisSentFragScore = tempFloat.floatValue();
            // Is this sentence number already in candidate list, or does it
            // need to be added?
            int sentFragIdx = sentFragCandidateSentNums.indexOf(tempInteger);
            // sentFragCandidates and sentFragCandidateSentNums are always added to together. An
            // index found in one therefore selects the matching entry in the other.
            if (sentFragIdx >= 0)
            {
               // Sentence is already on the candidate list. Update with this
               // keyword occurrence.
               SentFragTermCandidate thisSentFrag = null;
               try
               {
                  thisSentFrag = (SentFragTermCandidate) sentFragCandidates
                        .elementAt(sentFragIdx);
               } catch (Exception e)
               {
                  UIMAFramework.getLogger().log(
                                                "***<SummarizerScoringRuns> Unable to access sentence fragment.");
                  throw new AnnotatorProcessException(e);
               }
               int[] keywordInSentFragStart = thisSentFrag
                     .getSentFragStart();
               int[] keywordInSentFragEnd = thisSentFrag
                     .getSentFragEnd();
               // The arrays grow by one per keyword occurrence, so every keyword sharing a
               // sentence keeps its own offsets.
               int[] newKeywordInSentFragStart = new int[keywordInSentFragStart.length + 1];
               int[] newKeywordInSentFragEnd = new int[keywordInSentFragEnd.length + 1];
               for (int j = 0; j < keywordInSentFragStart.length; j++)
               {
                  newKeywordInSentFragStart[j] = keywordInSentFragStart[j];
                  newKeywordInSentFragEnd[j] = keywordInSentFragEnd[j];
               }
               // The stored offsets are relative to the sentence start. Example: a sentence at 100
               // with a keyword at 112 to 118 gives 12 to 18.
               newKeywordInSentFragStart[keywordInSentFragStart.length] = thisSentFragKeywordStart
                     - thisSentFragSentStart;
               newKeywordInSentFragEnd[keywordInSentFragEnd.length] = thisSentFragKeywordEnd
                     - thisSentFragSentStart;
               // More than one keyword in this sentence: keep the higher
               // score.
               float keywordInSentScore = thisSentFrag.getSentFragScore();
               thisSentFrag.getSentFragNum();
               // The merged candidate keeps the highest score among the keywords in the sentence.
               SentFragTermCandidate newSentFrag = new SentFragTermCandidate(
                     thisSentFragText, thisSentFragSentNum, Math.max(
                           thisSentFragScore, keywordInSentScore),
                     newKeywordInSentFragStart, newKeywordInSentFragEnd);
               sentFragCandidates.setElementAt(newSentFrag, sentFragIdx);

            }
            else
            {
               // Sentence needs to be added completely. New keyword only.
               int[] newKeywordInSentFragStart = { thisSentFragKeywordStart
                     - thisSentFragSentStart };
               int[] newKeywordInSentFragEnd = { thisSentFragKeywordEnd
                     - thisSentFragSentStart };
               sentFragCandidateSentNums.addElement(new Integer(
                     thisSentFragSentNum));
               SentFragTermCandidate newSentFrag = new SentFragTermCandidate(
                     thisSentFragText, thisSentFragSentNum, thisSentFragScore,
                     newKeywordInSentFragStart, newKeywordInSentFragEnd);
               sentFragCandidates.addElement(newSentFrag);
            }
         }

         // For each sentence candidate entry, reformat it and add it to the
         // CAS.
         for (int i = 0; i < sentFragCandidates.size(); i++)
         {
            // Retrieve this candidate information.
            // sentence number
            tempInteger = (Integer) sentFragCandidateSentNums.elementAt(i);
            SentFragTermCandidate thisSentFrag = (SentFragTermCandidate) sentFragCandidates
                  .elementAt(i);
            // keyword start index (1 or more)
            thisSentFrag.getSentFragStart();
            // keyword end index (1 or more)
            thisSentFrag.getSentFragEnd();
            // sentence text
            thisSentFrag.getSentFragText();
            // sentence score.
            float sentScore = thisSentFrag.getSentFragScore();
            // Reformat keyword sentence fragments, collapsing whitespace.
            SentFragTermCandidate newSentFrag = reformatKeywordSentence(thisSentFrag);
	        // Remove excessive periods from the reformatted sentence.
	    	newSentFrag = removeExcessivePeriodsFromKeywordSentence(newSentFrag);
            int[] newKeywordStart = newSentFrag.getSentFragStart();
            int[] newKeywordEnd = newSentFrag.getSentFragEnd();
            String newSentText = newSentFrag.getSentFragText();
            // Add the finished sentence fragment to the CAS.
            addKeywordSentenceFragmentToTCAS(newSentText, i + 1,
                  sentScore, newKeywordStart,
                  newKeywordEnd);
         }
      }
      // SENTENCE FRAGMENT RENDERING TYPE
      if (keywordResultType == 1)
      {
         // Fragment mode adds one entry per keyword occurrence with no merging. Its offsets are
         // already relative to the fragment text.
         for (int i = 0; i < sentFragToAdd.size(); i++)
         {
            // Retrieve this keyword occurrence information.
            String thisSentFragText = (String) sentFragToAdd.elementAt(i);
            tempInteger = (Integer) sentFragToAddSentStart.elementAt(i);
            thisSentFragSentStart = tempInteger.intValue();
            tempInteger = (Integer) sentFragToAddStart.elementAt(i);
            thisSentFragKeywordStart = tempInteger.intValue();
            tempInteger = (Integer) sentFragToAddEnd.elementAt(i);
            thisSentFragKeywordEnd = tempInteger.intValue();
            tempInteger = (Integer) sentNumToAdd.elementAt(i);
            thisSentFragSentNum = tempInteger.intValue();
            tempFloat = (Float) sentFragToAddScore.elementAt(i);
            thisSentFragScore = tempFloat.floatValue();
            int[] newKeywordInSentFragStart = { thisSentFragKeywordStart };
            int[] newKeywordInSentFragEnd = { thisSentFragKeywordEnd };
            // Add this keyword to the sentence fragment list.
            addKeywordSentenceFragmentToTCAS(thisSentFragText, i + 1,
                  thisSentFragScore, newKeywordInSentFragStart,
                  newKeywordInSentFragEnd);
         }
      }
      
      // Add an empty document summary to the CAS.
      try
      {
          // This is reached only when keywordResultType is not 0, since the early return skips it.
          addDocumentSummaryToTCAS("");
      }
      catch (AnnotatorProcessException e)
      {
          UIMAFramework.getLogger().log("***Unable to access sentence fragment in SummarizerScoringRuns annotator.");
          throw new AnnotatorProcessException();
      }

   } // end method generateSummaryFindDomainTerms

    //Method to reformat keyword sentence fragments (collapse repeated whitespace outside keywords).
    private SentFragTermCandidate reformatKeywordSentence(
                               SentFragTermCandidate thisSentFrag)
    {   
       //Local variables created for processing.
       int[] keywordInSentFragStart = thisSentFrag.getSentFragStart();
       // Collapses runs of spaces outside keyword ranges, moves the keyword offsets to match, and
       // ends the text with a terminator.
       int[] keywordInSentFragEnd = thisSentFrag.getSentFragEnd();
       String inSentence = thisSentFrag.getSentFragText();
       float sentScore = thisSentFrag.getSentFragScore();
       int sentNum = thisSentFrag.getSentFragNum();
       // The offsets are copied so the incoming candidate is never changed. The loop tests
       // positions against the original offsets and shifts only the copies. Example: "a   b" with
       // a keyword at 4 to 4 becomes "a b" with the keyword at 2 to 2.
       int[] newKeywordStart = new int[keywordInSentFragStart.length];
       int[] newKeywordEnd = new int[keywordInSentFragEnd.length];
       System.arraycopy(keywordInSentFragStart, 0, newKeywordStart, 0, keywordInSentFragStart.length);
       System.arraycopy(keywordInSentFragEnd, 0, newKeywordEnd, 0, keywordInSentFragEnd.length);
       
       //Replace newlines, returns, tabs, and formfeeds with spaces.
       inSentence = inSentence.replace('\n',' ');
       inSentence = inSentence.replace('\r',' ');
       inSentence = inSentence.replace('\t',' ');
       inSentence = inSentence.replace('\f',' ');
       char[] sentChars = new char[inSentence.length()];
       // The output can only be shorter than the input, so an array of equal length is enough.
       char[] newSentChars = new char[inSentence.length()];
       inSentence.getChars(0,inSentence.length(),sentChars,0);
       int numCharsCopied = 0;
       boolean justCopiedSpace = false;
       for (int i =0; i<sentChars.length; i++){
          // Allow multiple keywords in sentence fragment.
          // After a space, check to see if we should remove excess space
          if (justCopiedSpace) {
             // If now in keyword, reset flag.
             for (int j=0; j<keywordInSentFragStart.length; j++){
                // Characters inside any keyword range, with the end inclusive, are always copied,
                // so repeated spaces within a keyword survive.
                if (i>=keywordInSentFragStart[j]&&i<=keywordInSentFragEnd[j]) justCopiedSpace = false;
             }
             if (justCopiedSpace) {
                // Still outside a keyword - check to see if space should be output.
                if (sentChars[i] == ' ') {
                   //Skip this space and shift the keywords that follow back by one.
                   for (int j=0; j<keywordInSentFragStart.length; j++){
                      // Only keywords starting after the dropped space move back; earlier ones
                      // keep their offsets.
                      if (i<keywordInSentFragStart[j]) {
                         newKeywordStart[j] = newKeywordStart[j] -1;
                         newKeywordEnd[j] = newKeywordEnd[j] -1;
                      }
                   }
                } else {
                   //Copy the char to the output array. 
                   newSentChars[numCharsCopied]=sentChars[i];
                   numCharsCopied++;
                   justCopiedSpace = false;
                }
             } else {
                //Current char IS in keyword range. Just copy the char.
                newSentChars[numCharsCopied]=sentChars[i];
                numCharsCopied++;
                if (sentChars[i] == ' ') justCopiedSpace = true;
                else justCopiedSpace = false;
             } //end if
          } else {
             //Just copy the char. 
             newSentChars[numCharsCopied]=sentChars[i];
             numCharsCopied++;
             if (sentChars[i] == ' ') justCopiedSpace = true;
             else justCopiedSpace = false;
          } //end if a space was just copied
       } // end for every char
       // Convert char array newSentChars to String
       String formattedSentence = new String(newSentChars,0,numCharsCopied);
       // Check to see if sentence already terminates in ".|!|?". Add a
       // period if not.
       if (!(formattedSentence.endsWith(".")||formattedSentence.endsWith("?")||formattedSentence.endsWith("!"))){
          // The period is appended at the end, so no keyword offset moves. An empty sentence
          // becomes ".".
          formattedSentence = formattedSentence + ".";
       }
       //Save keywords and info to data object.
       SentFragTermCandidate newSentCandidate = new SentFragTermCandidate(formattedSentence,sentNum,sentScore,newKeywordStart,newKeywordEnd);
       return newSentCandidate;
    } //end method to reformat keyword sentence fragments

    // Method that formats and returns sentence fragment text.
    private String createSentenceFragmentText(String inKeywordString, int sentenceStart, int sentenceEnd,
	              int keywordStart, int keywordEnd, int numTokensEitherSideOfKeyword,      
				  FSIterator iteratorToken)
    {

     // Local variables to the method.
      int tokenStart = 0; // Current token start position.
      // Builds "... prefix keyword suffix..." from up to numTokensEitherSideOfKeyword tokens on
      // each side that lie within the sentence bounds. Context is gathered only when some token
      // starts exactly at keywordStart.
      int tokenEnd = 0; // Current token end position.
      boolean tokensAddedToBeginning = false; // Flag to indicate that tokens
                                              // were added to the beginning of
                                              // the keyword.
      boolean tokensAddedToEnd = false; // Flag to indicate that tokens were
                                        // added to the end of the keyword.
      boolean movedPastEnd = false; // flag set when moving past the end of the
                                    // iterator.
      int numTokensMovedForward = 0; // counter to determine how many tokens
                                     // were added past the end of the keyword.
      int numTokensMovedBackward = 0; // counter to determine how many tokens
                                      // were added to the front of the
                                      // keyword.
      String fragmentEllipses = "..."; // Ellipses to use as prefix or suffix
                                       // to this sentence fragment.
      String prefixTokens = ""; // Prefix tokens to return in addition to the
                                // keyword string.
      String suffixTokens = ""; // Suffix tokens to return in addition to the
                                // keyword string.
      Vector savePrefixTokens = new Vector(); // vector to save the prefix
                                              // token order.

      // Local variables to keyword parsing.
      Feature startFeature = getTCAS().getBeginFeature(); // Used to move
                                                          // through words of a
                                                          // sentence.
      Feature endFeature = getTCAS().getEndFeature(); // Used to move through
                                                      // words of a sentence.

      // Initialize fragment to return with ellipses and keyword string.
      String fragmentToReturn = fragmentEllipses + " " + inKeywordString + " "
            + fragmentEllipses;

      // Move the keyword tokenIterator forward, until reaching the keywordStart
      // index. This is the start of the keyword. The prefixTokens are all in
      // the iterator BEFORE the current position, until reaching the "Start of
      // the sentence."
      int numTokensInKeyword = getNumTokens(inKeywordString);
      // Each call scans from the first token of the document.
      iteratorToken.moveToFirst();

      // Move forward until finding the keyword - or, iterator has moved past
      // the end of the document.
      while (iteratorToken.isValid() && tokenStart < keywordStart)
      {
         AnnotationFS annotationToken = (AnnotationFS) iteratorToken.get();
         tokenStart = annotationToken.getIntValue(startFeature);
         tokenEnd = annotationToken.getIntValue(endFeature);
         // The iterator moves past each token it reads, so the loop stops one beyond the first
         // token starting at or after keywordStart.
         iteratorToken.moveToNext();
      }

      // Check to see if iterator has moved past last element in the index.
      if (!iteratorToken.isValid()) movedPastEnd = true;

      // If the keyword start was found, process the prefix and suffix tokens
      // before and after the keyword.
      if (tokenStart == keywordStart)
      {
         // Flag to track when to stop backing up the iterator to retrieve
         // prefix tokens.
         boolean doneBackingUp = false;
         
         // After the search loop the iterator sits one past the keyword's first token, so two
         // steps back reach the token just before the keyword. If the loop ran off the end, the
         // keyword's first token is the last one, so moveToLast and one step back reach the same
         // place.
         if (movedPastEnd){
             iteratorToken.moveToLast();
             iteratorToken.moveToPrevious();
         }
         else{
             iteratorToken.moveToPrevious();
             iteratorToken.moveToPrevious();
         }
        

         while (iteratorToken.isValid() && !doneBackingUp)
         {
            numTokensMovedBackward = numTokensMovedBackward + 1;
            AnnotationFS annotationToken = (AnnotationFS) iteratorToken.get();
            String thisTokenText = (String) annotationToken.getCoveredText();
            int thisTokenStart = annotationToken.getIntValue(startFeature);

            // A token starting before the sentence ends the prefix search.
            if (thisTokenStart >= sentenceStart)
            {
               savePrefixTokens.addElement(thisTokenText);
               tokensAddedToBeginning = true;
               // The count is checked only after a token is added, so a window of 0 or less still
               // takes one token on each side when the sentence has one.
               if (numTokensMovedBackward >= numTokensEitherSideOfKeyword)
               {
                  doneBackingUp = true;
               } 
               else
               {
                  iteratorToken.moveToPrevious();
               }
            } else
            {
               doneBackingUp = true;
            }
         }
         // The backward iterator has finished, so now move the iterator by
         // the number of previous tokens + the number of tokens in the keyword
         // to allow the forward iterator to not read the just processed
         // tokens. NumTokensMovedBackward will be < numTokensEitherSideOfKeyword
         // if we are at the beginning of the sentence.
          for (int i = 0; i<numTokensMovedBackward + (numTokensInKeyword-1); i++){
             // The backward counter includes a token rejected for lying outside the sentence, so
             // these moves always land on the last keyword token. Example: with 2 tokens each side
             // and a one-token keyword at position p, backing up ends at p-2. The 2 + 0 moves
             // reach p, and the moveToNext below reaches p+1. This relies on the keyword covering
             // as many token annotations as it has whitespace-separated words.
             iteratorToken.moveToNext();
         }

         // Flag to track when to stop advancing the iterator to retrieve
         // suffix tokens.
         boolean doneAdvancingForward = false;
         // Advance the iterator forward.

         iteratorToken.moveToNext();
         
         while (iteratorToken.isValid() && !doneAdvancingForward)
         {
            numTokensMovedForward = numTokensMovedForward + 1;
            AnnotationFS annotationToken = (AnnotationFS) iteratorToken.get();
            String thisTokenText = (String) annotationToken.getCoveredText();
            int thisTokenEnd = annotationToken.getIntValue(endFeature);

            // A token ending after the sentence ends the suffix search.
            if (thisTokenEnd <= sentenceEnd)
            {
               if (suffixTokens.length() > 0)
                  suffixTokens = suffixTokens + " " + thisTokenText;
               else suffixTokens = thisTokenText;
               tokensAddedToEnd = true;
               if (numTokensMovedForward >= numTokensEitherSideOfKeyword)
               {
                  doneAdvancingForward = true;
               }
               else
               {
                  iteratorToken.moveToNext();
               }
            } else
            {
               doneAdvancingForward = true;
            }
         }
      }
      // Format tokens into strings to make pre-/suf-fix strings.
      if (tokensAddedToBeginning)
      {
         // Prefix tokens were saved nearest first, so they are joined in reverse to restore
         // sentence order.
         for (int i = savePrefixTokens.size() - 1; i >= 0; i--){
            prefixTokens = prefixTokens + (String) savePrefixTokens.elementAt(i) + " ";
         } //end for every prefix token
         prefixTokens = fragmentEllipses + " " + prefixTokens;
      } //end if tokens were added to the beginning

      if (tokensAddedToEnd)
      {
         // The suffix ends with the ellipsis and no space before it. The prefix is "... " followed
         // by tokens that each end in a space.
         suffixTokens = " " + suffixTokens + fragmentEllipses;
      } else suffixTokens = ".";

      // Create return string with pre- and suf-fix tokens.
      if (prefixTokens.length() + suffixTokens.length() > 0)
      {
          // suffixTokens is never empty here, so this always replaces the initial value. With no
          // context tokens, for example when no token starts exactly at keywordStart, the result
          // is the keyword followed by ".". Example with 2 tokens each side: "fox" in "The quick
          // brown fox jumps over dogs" gives "... quick brown fox jumps over...".
          fragmentToReturn = prefixTokens + inKeywordString + suffixTokens;
      } //end if pre- and suf-fix strings should be used for keywords

      // Return sentence fragment with prefix and suffix tokens
      return fragmentToReturn;

   } //end method to format and return sentence fragment text


   //Method to determine number of tokens in keyword string.
   private int getNumTokens(String inKeywordString)
   {
      // Counts words split on the default StringTokenizer delimiters: space, tab, newline,
      // carriage return and form feed. An empty or all-blank string gives 0.
      int numTokens = 0; //track the number of tokens in the keyword string
       
      //Use a string tokenizer to parse the keyword string.
      StringTokenizer st = new StringTokenizer(inKeywordString);
       
      //For each token (word/number) that is there, increment the counter
      while(st.hasMoreTokens()) {
         numTokens++;
         st.nextToken();
      } //end for every token in the keyword
       
      //Return number of tokens in keyword string
      return numTokens;
       
   } //end method to retrieve number of tokens in a keyword string

    /**
	 * Standard initialization method.  This looks up the type system
	 * types and features used by this AE.
	 */
    public void typeSystemInit() throws AnnotatorInitializationException {
		  // Get CAS types
	      mCasTokenType = getTCAS().getTypeSystem().getType(mTokenAnnotationTypeName);
	      // Every required type is checked right after lookup, so initialization stops at the
	      // first missing type. The message key gets this class name and the missing type name as
	      // its two parameters.
	      if (null == mCasTokenType) 
	         throw new AnnotatorInitializationException("annotator_ex_type_not_found",
	                                                new Object[] { this.getClass().getName(), mTokenAnnotationTypeName });
	      mCasSentenceType = getTCAS().getTypeSystem().getType(mSentenceAnnotationTypeName);
	      if (null == mCasSentenceType) 
	         throw new AnnotatorInitializationException("annotator_ex_type_not_found",
	                                                new Object[] { this.getClass().getName(), mSentenceAnnotationTypeName });
	      mCasParagraphType = getTCAS().getTypeSystem().getType(mParagraphAnnotationTypeName);
	      if (null == mCasParagraphType) 
	         throw new AnnotatorInitializationException("annotator_ex_type_not_found",
	                                                new Object[] { this.getClass().getName(), mParagraphAnnotationTypeName });
	      mCasHeadingType = getTCAS().getTypeSystem().getType(mHeadingAnnotationTypeName);
	      if (null == mCasHeadingType) 
	         throw new AnnotatorInitializationException("annotator_ex_type_not_found",
	                                                new Object[] { this.getClass().getName(), mHeadingAnnotationTypeName });
	      mCasTitleType = getTCAS().getTypeSystem().getType(mTitleAnnotationTypeName);
	      if (null == mCasTitleType) 
	         throw new AnnotatorInitializationException("annotator_ex_type_not_found",
	                                                new Object[] { this.getClass().getName(), mTitleAnnotationTypeName });
	      mCasTopicSegmentType = getTCAS().getTypeSystem().getType(mTopicSegmentAnnotationTypeName);
	      if (null == mCasTopicSegmentType) 
	         throw new AnnotatorInitializationException("annotator_ex_type_not_found",
	                                                new Object[] { this.getClass().getName(), mTopicSegmentAnnotationTypeName });
	      mCasSectionType = getTCAS().getTypeSystem().getType(mSectionAnnotationTypeName);
	      if (null == mCasSectionType) 
	         throw new AnnotatorInitializationException("annotator_ex_type_not_found",
	                                                new Object[] { this.getClass().getName(), mSectionAnnotationTypeName });
	      mCasGlossaryTermAnnotationType = getTCAS().getTypeSystem().getType(mGlossaryTermAnnotationTypeName);
	      if (null == mCasGlossaryTermAnnotationType) 
	         throw new AnnotatorInitializationException("annotator_ex_type_not_found",
	                                                new Object[] { this.getClass().getName(), mGlossaryTermAnnotationTypeName });
	      // Summarizer-specific types
	      mCasTitleInfoType = getTCAS().getTypeSystem().getType(mTitleInfoTypeName);
	      if (null == mCasTitleInfoType) 
	         throw new AnnotatorInitializationException("annotator_ex_type_not_found",
	                                                new Object[] { this.getClass().getName(), mTitleInfoTypeName });
	      mCasTitleTokensType = getTCAS().getTypeSystem().getType(mTitleTokensTypeName);
	      if (null == mCasTitleTokensType) 
	         throw new AnnotatorInitializationException("annotator_ex_type_not_found",
	                                                new Object[] { this.getClass().getName(), mTitleTokensTypeName });
	      mCasDocumentLanguageType = getTCAS().getTypeSystem().getType(mDocumentLanguageTypeName);
	      if (null == mCasDocumentLanguageType) 
	         throw new AnnotatorInitializationException("annotator_ex_type_not_found",
	                                                new Object[] { this.getClass().getName(), mDocumentLanguageTypeName });
	      mCasDocumentSummaryType = getTCAS().getTypeSystem().getType(mDocumentSummaryTypeName);
	      if (null == mCasDocumentSummaryType) 
	         throw new AnnotatorInitializationException("annotator_ex_type_not_found",
	                                                new Object[] { this.getClass().getName(), mDocumentSummaryTypeName });
	      mCasDocumentKeywordsType = getTCAS().getTypeSystem().getType(mDocumentKeywordsTypeName);
	      if (null == mCasDocumentKeywordsType) 
	         throw new AnnotatorInitializationException("annotator_ex_type_not_found",
	                                                new Object[] { this.getClass().getName(), mDocumentKeywordsTypeName });
	      mCasKeywordSentenceFragmentType = getTCAS().getTypeSystem().getType(mKeywordSentenceFragmentTypeName);
	      if (null == mCasKeywordSentenceFragmentType) 
	         throw new AnnotatorInitializationException("annotator_ex_type_not_found",
	                                                new Object[] { this.getClass().getName(), mKeywordSentenceFragmentTypeName });
	      
	      // Get features
	      mStartFeature = getTCAS().getBeginFeature();
	      // Begin and end come from the CAS itself rather than from a name string, so they do not
	      // depend on the name fields below.
	      mEndFeature = getTCAS().getEndFeature();

	      // Unlike the type lookups above, these feature lookups are not checked for null here.
	      // Each full name has the form Type:Feature, and its type part must match one of the type
	      // names looked up above.
	      mTokenTokenNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameTokenFeatureTokenNumber);
	      mTokenStemmFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameTokenFeatureStemm);
	      mTokenStopwordTokenFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameTokenFeatureStopwordToken);
	      mTokenTokenPropertiesFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameTokenFeatureTokenProperties);
		  mSentenceSentenceNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameSentenceFeatureSentenceNumber);
		  mSentencePositiveSentenceScoresFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameSentenceFeaturePositiveSentenceScores);
		  mSentenceNegativeSentenceScoresFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameSentenceFeatureNegativeSentenceScores);
		  mSentenceEndPunctuationFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameSentenceFeatureEndPunctuation);
		  mParagraphParagraphNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameParagraphFeatureParagraphNumber);
		  mHeadingHeadingLevelFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameHeadingFeatureHeadingLevel);
		  mTopicSegmentSegmentNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameTopicSegmentFeatureSegmentNumber);
		  mSectionSectionNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameSectionFeatureSectionNumber);
		  mSectionSectionLabelFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameSectionFeatureSectionLabel);
		  mGlossaryTermTermCanonFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameGlossaryTermFeatureTermCanon);
		  mGlossaryTermTermScoreFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameGlossaryTermFeatureTermScore);
		  mGlossaryTermTermFrequencyFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameGlossaryTermFeatureTermFrequency);
	      // Summarizer-specific features
		  mTitleInfoDocTitleNameFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameTitleFeatureDocTitleName);
		  mTitleTokensTitleTokenStringFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameTitleTokensFeatureTitleTokenString);
		  mTitleTokensTitleTokenStemFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameTitleTokensFeatureTitleTokenStem);
		  mTitleTokensTitleTokenStopwordFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameTitleTokensFeatureTitleTokenStopword);
		  mDocumentLanguageDocLangCodeFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameDocumentLanguageFeatureDocLangCode);
		  mDocumentSummaryDocSummaryStringFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameDocumentFeatureDocSummaryString);
		  mDocumentSummaryDocKeywordStringFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameDocumentFeatureDocKeywordString);
		  mDocumentSummaryKeywordNumFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameDocumentFeatureDocKeywordNum);
		  mDocumentSummaryKeywordScoreFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameDocumentFeatureDocKeywordScore);
		  mKeywordSentFragFeatureSentFragText = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameKeywordSentFragFeatureSentFragText);
		  mKeywordSentFragFeatureSentFragNum = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameKeywordSentFragFeatureSentFragNum);
		  mKeywordSentFragFeatureSentFragScore = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameKeywordSentFragFeatureSentFragScore);
		  mKeywordSentFragFeatureKeywordStart = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameKeywordSentFragFeatureKeywordStart);
		  mKeywordSentFragFeatureKeywordEnd = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameKeywordSentFragFeatureKeywordEnd);
    } // typeSystemInit

  /* *****************************************************************************************
   * The next function checks if a keyword whose span covers the given span has been added to
   * the intermediate keyword list already.
   * ***************************************************************************************** */
  private boolean longerOverlappedKeywordAdded(int keywordStart, int keywordEnd, Vector keywordsAddedStart, Vector keywordsAddedEnd) {
    // Locals reused on each pass of the loop below. The Integer values taken from the vectors are
    // unboxed into these ints before the comparison.
    int oneKeywordStart = 0;
    int oneKeywordEnd = 0;
    Integer tempInteger = new Integer( 0 );
    // The two vectors are parallel lists: the entry at index i of keywordsAddedStart and the entry
    // at index i of keywordsAddedEnd form one keyword span. Both must hold Integer values and
    // keywordsAddedEnd must be at least as long as keywordsAddedStart, or the cast or elementAt
    // call throws.
    for (int i = 0; i < keywordsAddedStart.size(); i++) {
      tempInteger = (Integer)keywordsAddedStart.elementAt(i);
      oneKeywordStart = tempInteger.intValue();
      tempInteger = (Integer)keywordsAddedEnd.elementAt(i);
      oneKeywordEnd = tempInteger.intValue();
      // Containment is inclusive at both ends, so an identical span counts as covered. For
      // example, 10..20 is covered by an added 5..25 and by an added 10..20, but 8..22 is not
      // covered by 10..20, because a partial overlap does not count.
      if (keywordStart >= oneKeywordStart && keywordEnd <= oneKeywordEnd) return true;
    } // for (int i = 0; i < keywordsAddedStart.size(); i++)
    // Reached when no added span contains the given one, including when nothing has been added
    // yet.
    return false;
  } // private boolean longerOverlappedKeywordAdded

    /**
     * Scores sentences by the weight of their tokens.
     * 
     * <p>
     * AnnotationFS Input: SentenceAnnotation, TokenAnnotation<br>
     * Returns 0 on success, -1 on error.<br>
     * </p>
     */
    protected int scoreByTokenWeight(float globalWeightForScoringRun, float minTokenWeight, WordFreqTableResource WordFreqTableColl, WordFreqTableImpl WordFreqTableDoc)
            throws AnnotatorProcessException {
        AnnotationFS annotationSentence, annotationToken;

        Feature endFeature, tokenStopwordTokenFeature, tokenStemmFeature;

        float wordWeight = 0.0f;
        String thisStemm;

        float sentenceWeight = 0.0f;
        float maxSentenceWeight = 0.0f;

        int numTokens = 0;
        int tokenEndPosition = 0;
        int sentenceEndPosition = 0;
        int tokenIsStopWord = 0;

        Vector sentenceScores = new Vector();

        // A zero global weight makes the run a no-op. No score annotations are written, and the
        // result is still success.
        if (globalWeightForScoringRun == 0.0f) {
            // For the scoring step, do nothing
            return 0;
        }

        try {
            // Get the start and end features
            getTCAS().getBeginFeature();
            endFeature = getTCAS().getEndFeature();

            // Get the stopword token feature
            tokenStopwordTokenFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameTokenFeatureStopwordToken);

            // Get the stemm feature
            tokenStemmFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameTokenFeatureStemm);

            // Get a FSIterator over all SentenceAnnotation annotations
            FSIterator iteratorSentence = getTCAS().getAnnotationIndex(getTCAS().getTypeSystem().getType(mSentenceAnnotationTypeName)).iterator();

            // Get a FSIterator over all TokenAnnotation annotations
            FSIterator iteratorToken = getTCAS().getAnnotationIndex(getTCAS().getTypeSystem().getType(mTokenAnnotationTypeName)).iterator();

            // Iterate over all sentences and tokens
            iteratorSentence.moveToFirst();
            // Tokens and sentences are walked in parallel, and tokens are consumed only once.
            // tokenEndPosition carries over between sentences, so a sentence takes tokens until
            // one ends at or past its end. That last token still counts in this sentence.
            iteratorToken.moveToFirst();

            // Get tokens
            while (iteratorSentence.isValid() && iteratorToken.isValid()) {
                // Get Sentence annotation
                annotationSentence = (AnnotationFS) iteratorSentence.get();

                // Get Sentence positions
                sentenceEndPosition = ((FeatureStructure) annotationSentence).getIntValue(endFeature);

                // Loop in Token annotations
                while (iteratorToken.isValid() && (tokenEndPosition < sentenceEndPosition)) {
                    // Get token
                    annotationToken = (AnnotationFS) iteratorToken.get();

                    tokenEndPosition = ((FeatureStructure) annotationToken).getIntValue(endFeature);

                    // if token is a stopword, then we are not going to
                    // include it in the score
                    tokenIsStopWord = ((FeatureStructure) annotationToken).getIntValue(tokenStopwordTokenFeature);

                    wordWeight = 0.0f;
                    if (tokenIsStopWord != 1) {
                        thisStemm = ((FeatureStructure) annotationToken).getStringValue(tokenStemmFeature);

                        // before computing the tokenWeight, it has to have
                        // at least 2 appearances in the collection
                        if (WordFreqTableColl.getWordOccurrence(thisStemm) >= 2)
                        {
                            // The weight is log(collection frequency) / log(document frequency).
                            // With 100 and 10 it is ln 100 / ln 10 = 2.
                            float textFreq = (float) Math.log(WordFreqTableColl.getWordFreq(thisStemm));
                            float docFreq = (float) Math.log(WordFreqTableDoc.getWordFreq(thisStemm));

                            // Avoid dividing by zero
                            if (docFreq == 0)
                            {
                                wordWeight = 0;
                            } else {
                                wordWeight = textFreq / docFreq;
                            }

                            // Weights below minTokenWeight contribute nothing. The others go
                            // through normalizeTfIdf before being summed into the sentence.
                            if (wordWeight < minTokenWeight) {
                                wordWeight = 0;
                            } else {
                                // normalize the value
                                // -- helps when scoring at the sentence level
                                wordWeight = normalizeTfIdf(wordWeight);
                            }
                        }
                    }
                    numTokens++;
                    iteratorToken.moveToNext();

                    sentenceWeight += wordWeight;
                }

                if (sentenceWeight > maxSentenceWeight) {
                    maxSentenceWeight = sentenceWeight;
                }

                // There is one entry per sentence visited. The outer loop stops when tokens run
                // out, so later sentences get no entry and no score below.
                sentenceScores.addElement(new Float(sentenceWeight));

                // reset values before we score the next sentence
                numTokens = 0;
                sentenceWeight = 0.0f;

                iteratorSentence.moveToNext();
            }

            // Assign the collected scores to the sentences
            iteratorSentence.moveToFirst();
            // Scores are applied by position from the first sentence, so entry i belongs to the
            // i-th sentence of the index.
            for (int i = 0; i < sentenceScores.size(); i++) {
                // normalize the score
                if (maxSentenceWeight != 0.0) {
                    Float sentScore = (Float) sentenceScores.elementAt(i);
                    // Normalised against the best sentence. Raw sums 3 and 6 give 0.5 and 1.0. If
                    // maxSentenceWeight stays 0, every sentence gets 0.
                    sentenceWeight = sentScore / maxSentenceWeight;
                } else {
                    sentenceWeight = 0.0f;
                }

                // Get Sentence annotation
                annotationSentence = (AnnotationFS) iteratorSentence.get();

                // Get Sentence positions
                sentenceEndPosition = ((FeatureStructure) annotationSentence).getIntValue(endFeature);

                // Assign new ScoreAnnotation to the annotationSentence
                // Add sentenceWeight to annotationSentence
                final boolean IS_POSITIVE = true;

                // The label "TokenWeight" identifies this run on the score that is attached.
                newSentenceScore(sentenceWeight, annotationSentence, globalWeightForScoringRun, IS_POSITIVE, "TokenWeight");

                iteratorSentence.moveToNext();
            }

            return 0;
        } catch (Exception e) {
            // Any failure is logged and reported as -1. Score annotations created before the
            // failure are not removed here.
            UIMAFramework.getLogger().log("Error executing scoring step: ScoreByTokenWeight in SummarizerScoringRuns annotator.");
            return -1;
        }
    }

    /**
     * Scores sentences by the title and heading keywords they contain.
     * 
     * <pre>
     * AnnotationFS Input: HeadingAnnotation, TokenAnnotation, SentenceAnnotation, TitleTokens
     * Returns 0 on success, -1 on error.
     * </pre>
     */

    protected int scoreByTitleKeywords(float globalWeightForScoringRun, float h1Value, float h2Value, float h3Value, float titleValue, Vector excludeBeginPosition, Vector excludeEndPosition)
            throws AnnotatorProcessException {

        // stemmTable keeps the final words per section to be checked when
        // evaluating documents
        Hashtable titleStemScore = new Hashtable();

        int tokenEndPosition = 0;

        boolean hasScored = false;

        FeatureStructure titleFS;
        Feature headingHeadingLevelFeature;

        int tokenIsStopWord = 0;

        // Temporary variable used to get the stem out of the table
        Object stemTableItem;
        // Temporary variable used to hold the stem found in the table
        Float stemTableItemScore;

        // Initialise newScore, maxScore
        float newScore = 0;
        float maxScore = 0;
        String thisAnnotationType = "";

        Vector headingBeginPosition = new Vector();
        Vector headingEndPosition = new Vector();
        Vector sentenceScores = new Vector();
        Integer beginPosition = new Integer(0);
        Integer endPosition = new Integer(0);
        Integer currentHeadingLevel = new Integer(0);

        int tokenBeginPosition = 0;
        int sentenceEndPosition = 0;
        float currHeadingSectionScore = 0.0f;

        Float stemScore = new Float(0.0f);

        float sentenceWeight = 0.0f;
        boolean checkedIfCovering = false;

        boolean isInHeadingSection = false;

        // A zero global weight makes the run a no-op. No score annotations are written, and the
        // result is still success.
        if (globalWeightForScoringRun == 0.0f) {
            // For the scoring step, do nothing
            return 0;
        }

        try {
            Feature startFeature = getTCAS().getBeginFeature();
            Feature endFeature = getTCAS().getEndFeature();

            // Get the headingLevelFeature
            headingHeadingLevelFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameHeadingFeatureHeadingLevel);

            // Get the stopword feature
            Feature tokenStopwordTokenFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameTokenFeatureStopwordToken);
            Feature tokenStemmFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameTokenFeatureStemm);

            // Get the title token string feature
            getTCAS().getTypeSystem().getFeatureByFullName(nameTitleTokensFeatureTitleTokenString);

            Feature titleTokensTitleTokenStemFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameTitleTokensFeatureTitleTokenStem);

            Feature titleTokensTitleTokenStopwordFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameTitleTokensFeatureTitleTokenStopword);

            // Get a FSIterator over all HeadingAnnotation annotations
            FSIterator iteratorHeading = getTCAS().getAnnotationIndex(getTCAS().getTypeSystem().getType(mHeadingAnnotationTypeName)).iterator();

            // Get a FSIterator over all SentenceAnnotation annotations
            FSIterator iteratorSentence = getTCAS().getAnnotationIndex(getTCAS().getTypeSystem().getType(mSentenceAnnotationTypeName)).iterator();

            // Get a FSIterator over all TokenAnnotation annotations
            FSIterator iteratorToken = getTCAS().getAnnotationIndex(getTCAS().getTypeSystem().getType(mTokenAnnotationTypeName)).iterator();

            // Iterate over all tokens and headings
            for (; iteratorHeading.isValid(); iteratorHeading.moveToNext()) {
                // Get Heading annotations
                AnnotationFS annotationHeading = (AnnotationFS) iteratorHeading.get();

                // An annotation index also returns subtypes. This exact-name check limits scoring
                // to plain HeadingAnnotation.
                thisAnnotationType = ((FeatureStructure) annotationHeading).getType().getName();

                // Process HeadingAnnotation types only
                if (thisAnnotationType.equals(mHeadingAnnotationTypeName)) {
                    // Get the current HeadingAnnotation heading level value
                    currentHeadingLevel = new Integer(((FeatureStructure) annotationHeading).getIntValue(headingHeadingLevelFeature));

                    // Only levels 1 to 3 score. Any other level continues the outer for loop, so
                    // that heading adds no stems and no positions.
                    switch (currentHeadingLevel) {
                        case 1:
                            currHeadingSectionScore = h1Value;
                        break;
                        case 2:
                            currHeadingSectionScore = h2Value;
                        break;
                        case 3:
                            currHeadingSectionScore = h3Value;
                        break;

                        default:
                            // heading explicitly excluded from scoring
                            continue;
                    }
                } else {
                	continue;
                }

                // Get HeadingAnnotation(s) positions
                beginPosition = new Integer(((FeatureStructure) annotationHeading).getIntValue(startFeature));

                headingBeginPosition.addElement(beginPosition);

                endPosition = new Integer(((FeatureStructure) annotationHeading).getIntValue(endFeature));

                headingEndPosition.addElement(endPosition);

                // one iteration _only_ through tokens for each heading
                tokenBeginPosition = 0;

                // run through tokens until we "meet" the section's heading
                while ((iteratorToken.isValid()) && (tokenBeginPosition < beginPosition)) {
                    // Get Token annotation
                    iteratorToken.moveToNext();
                    // The token iterator is shared by all headings and never rewound, so each
                    // heading resumes where the previous one stopped. Headings therefore have to
                    // come in text order, as the annotation index gives them.
                    AnnotationFS annSkip = (AnnotationFS) iteratorToken.get();

                    // Get Token positions for that annotationToken annotation
                    tokenBeginPosition = ((FeatureStructure) annSkip).getIntValue(startFeature);
                }

                // Collects the stems of every token that begins before the heading ends. Each stem
                // is keyed lowercased, so heading, title and sentence stems compare
                // case-insensitively.
                while (tokenBeginPosition < endPosition) {
                    // Get Token annotation
                    AnnotationFS annotationToken = (AnnotationFS) iteratorToken.get();

                    // if token is a stopword, then we are not going to
                    // include it in the stems table
                    tokenIsStopWord = ((FeatureStructure) annotationToken).getIntValue(tokenStopwordTokenFeature);

                    if (tokenIsStopWord != 1) {
                        // Get token stemm value
                        String thisStemm = ((FeatureStructure) annotationToken).getStringValue(tokenStemmFeature);

                        tokenIsStopWord = ((FeatureStructure) annotationToken).getIntValue(tokenStopwordTokenFeature);

                        // convert to lowercase the stems _before_ adding them to
                        // stems table
                        thisStemm = thisStemm.toLowerCase(mLocale);

                        // check if it's already in the stemmTable
                        if (titleStemScore.containsKey(thisStemm) == true) {
                            // if it's already in the table, then keep
                            // just the larger weight value
                            // get item with the stem from the stemmTable
                            stemTableItem = titleStemScore.get(thisStemm);

                            stemScore = (Float) stemTableItem;

                            // A stem found under several headings keeps its highest value. If it
                            // is seen under h2 at 0.5 and h1 at 1.0, the table keeps 1.0.
                            if (currHeadingSectionScore > stemScore) // replace
                                                                     // old
                                                                     // entry
                            {
                                titleStemScore.remove(thisStemm);
                                titleStemScore.put(thisStemm, new Float(currHeadingSectionScore));
                            }
                        } else // add new stem
                        {
                            titleStemScore.put(thisStemm, new Float(currHeadingSectionScore));
                        }
                    }
                    iteratorToken.moveToNext();

                    // Get Token annotation
                    AnnotationFS annotationTok = (AnnotationFS) iteratorToken.get();

                    // Get Token positions for that annotationToken annotation
                    tokenBeginPosition = ((FeatureStructure) annotationTok).getIntValue(startFeature);
                }
            }

            // Post-processing and add to stemmTable all title stems

            // Get the index over TitleToken.TitleToken feature
            FSIndex index = getTCAS().getIndexRepository().getIndex(mTitleTokensTitleTokenStringIndex);
            FSIterator iterTitleTokens = index.iterator();
            iterTitleTokens.moveToFirst();

            int thisTitleTokenStopword;

            // Do for all TitleToken entries on the index
            while (iterTitleTokens.isValid()) {
                // Get current TitleToken
                titleFS = (FeatureStructure) iterTitleTokens.get();

                String thisTitleType = titleFS.getType().getName();

                // Process TitleToken types only
                if (thisTitleType.equals(mTitleTokensTypeName)) {
                    // Get values of the current TitleToken
                    String thisTitleTokenStem = titleFS.getStringValue(titleTokensTitleTokenStemFeature);

                    // Get values of the current TitleToken
                    thisTitleTokenStopword = titleFS.getIntValue(titleTokensTitleTokenStopwordFeature);

                    if (thisTitleTokenStopword != 1) {
                        // convert to lowercase the stems _before_ adding them to
                        // stems table
                        thisTitleTokenStem = thisTitleTokenStem.toLowerCase(mLocale);

                        // Check if it's already in the stemmTable
                        if (titleStemScore.containsKey(thisTitleTokenStem) == true) {
                            // if it's already in the table, then keep
                            // just the larger weight value
                            // get item with the stem from the stemmTable
                            stemTableItem = titleStemScore.get(thisTitleTokenStem);

                            stemScore = (Float) stemTableItem;

                            // The title value competes with heading values, and the larger wins. A
                            // stem from a heading at 0.8 and the title at 1.0 ends up at 1.0.
                            if (titleValue > stemScore) // replace old entry
                            {
                                titleStemScore.remove(thisTitleTokenStem);
                                titleStemScore.put(thisTitleTokenStem, new Float(titleValue));
                            }
                        } else // add new stem
                        {
                            titleStemScore.put(thisTitleTokenStem, new Float(titleValue));
                        }
                    }
                }
                iterTitleTokens.moveToNext();
            }

            // Get tokens and sentences
            iteratorToken.moveToFirst();
            iteratorSentence.moveToFirst();

            while (iteratorToken.isValid() && iteratorSentence.isValid()) {
                // Get Token positions
                AnnotationFS annotationToken = (AnnotationFS) iteratorToken.get();
                tokenEndPosition = ((FeatureStructure) annotationToken).getIntValue(endFeature);

                // Get Sentence positions
                AnnotationFS annotationSentence = (AnnotationFS) iteratorSentence.get();
                sentenceEndPosition = ((FeatureStructure) annotationSentence).getIntValue(endFeature);

                // token lies past the current sentence: store the sentence score
                // and continue with the next sentence
                if (tokenEndPosition > sentenceEndPosition) {
                    if (newScore > maxScore) {
                        maxScore = newScore;
                    }
                    sentenceScores.addElement(new Float(newScore));
                    iteratorSentence.moveToNext();
                    newScore = 0;
                }

                // a sentence that is (almost) just the document title is excluded
                boolean isSameAsTitleSentence = false;
                String thisDocTitle = getDocumentTitle();
                // A sentence counts as the title when it contains the title text and is at most 5
                // characters longer. With a 20-character title, sentences of up to 25 characters
                // that contain it are excluded.
                if (annotationSentence.getCoveredText().indexOf(thisDocTitle) >= 0
                        && annotationSentence.getCoveredText().length() <= thisDocTitle.length() + 5) {
                    isSameAsTitleSentence = true;
                    UIMAFramework.getLogger().log("*** Sentence excluded: In scoreByTitleKeywords Scoring Run");
                }

                // skip sentences lying in an excluded section or matching the title
                checkedIfCovering = false;
                while (!checkedIfCovering && iteratorSentence.isValid()) {
                    AnnotationFS annotationSent = (AnnotationFS) iteratorSentence.get();
                    isSameAsTitleSentence = annotationSent.getCoveredText().indexOf(thisDocTitle) >= 0
                            && annotationSent.getCoveredText().length() <= thisDocTitle.length() + 5;
                    isInHeadingSection = sentenceIsInExcludeSection(annotationSent, excludeBeginPosition, excludeEndPosition);
                    checkedIfCovering = true;
                    if (!isInHeadingSection && !isSameAsTitleSentence) {
                        // checkedIfCovering is already true here, so this continue ends the while
                        // loop and scoring resumes for the current sentence.
                        continue;
                    }
                    // An excluded sentence still gets an entry, so index i in the final pass keeps
                    // matching the i-th sentence of the index. After recording it, tokens are
                    // skipped up to the next sentence's begin, and the loop checks that sentence
                    // too.
                    sentenceScores.addElement(new Float(newScore));
                    iteratorSentence.moveToNext();
                    if (iteratorSentence.isValid()) {
                        annotationSent = (AnnotationFS) iteratorSentence.get();

                        // run through tokens until we reach the next sentence
                        tokenBeginPosition = 0;
                        while (iteratorToken.isValid() && (tokenBeginPosition < ((FeatureStructure) annotationSent).getIntValue(startFeature))) {
                            iteratorToken.moveToNext();
                            AnnotationFS annotationTok = (AnnotationFS) iteratorToken.get();
                            tokenBeginPosition = ((FeatureStructure) annotationTok).getIntValue(startFeature);
                        }
                        checkedIfCovering = false;
                    }
                }

                // add the weight of the current token's stem to the sentence score
                if (iteratorSentence.isValid()) {
                    if (iteratorToken.isValid()) {
                        AnnotationFS annotationTok = (AnnotationFS) iteratorToken.get();
                        String thisStemm = ((FeatureStructure) annotationTok).getStringValue(tokenStemmFeature);
                        thisStemm = thisStemm.toLowerCase(mLocale);
                        // Only stems present in the title/heading table add to the sentence.
                        // Stopword stems were never entered, so they add nothing unless the same
                        // stem came from a non-stopword.
                        if (titleStemScore.containsKey(thisStemm) == true) {
                            stemTableItemScore = (Float) titleStemScore.get(thisStemm);
                            newScore += stemTableItemScore;
                        }
                    }
                    iteratorToken.moveToNext();
                }
            }

            // Assign the collected scores to the sentences
            iteratorSentence.moveToFirst();
            // Entries are applied by position from the first sentence, matching the order in which
            // they were recorded above.
            for (int i = 0; i < sentenceScores.size(); i++) {
                // normalize the score
                if (maxScore != 0.0) {
                    Float sentScore = (Float) sentenceScores.elementAt(i);
                    // Each sentence is scaled by the highest sentence score. Raw 2 with a maximum
                    // of 8 gives 0.25. If maxScore is 0, every sentence gets 0.
                    sentenceWeight = sentScore / maxScore;
                } else {
                    sentenceWeight = 0.0f;
                }

                // Get Sentence annotation
                AnnotationFS annotationSentence = (AnnotationFS) iteratorSentence.get();

                // Get Sentence positions
                sentenceEndPosition = ((FeatureStructure) annotationSentence).getIntValue(endFeature);

                // The label "TitleKeywords" identifies this run on the score that is attached.
                newSentenceScore(sentenceWeight, annotationSentence, globalWeightForScoringRun, true, "TitleKeywords");

                iteratorSentence.moveToNext();
            }

            return 0;
        } catch (Exception e) {
            // Any failure is logged and reported as -1. Score annotations created before the
            // failure are not removed here.
            UIMAFramework.getLogger().log("Error executing scoring step: scoreByTitleKeywords in SummarizerScoringRuns annotator.");
            return -1;
        }
    }


  /**
   * Scoring run that scores by eligibility. A negative score is given to
   * sentences for the following reasons: sentence too short, sentence too
   * long, percent content tokens too low, sentence starts in an excluded area,
   * sentence starts with a lowercase or special character, or sentence
   * contains certain characters.
   * 
   * @param globalWeightForScoringRun
   * 
   * @throws AnnotatorProcessException
   */
  protected int scoreByLimitingEligibility(float globalWeightForScoringRun)
      throws AnnotatorProcessException 
  {
    boolean hasScored = false;
    String thisAnnotationType = "";
    int tokenIsStopWord = 0;
    Vector excludeBeginPosition = new Vector();
    Vector excludeEndPosition = new Vector();
    Vector headingFeatureNumberVector = new Vector();
    Integer beginPosition = new Integer(0);
    Integer endPosition = new Integer(0);
    Integer headingFeatureNumber = new Integer(0);
    int tokenBeginPosition = 0;
    int tokenEndPosition = 0;
    int sentenceEndPosition = 0;
    int numContentTokens = 0;
    int numTotalTokens = 0;
    boolean checkedIfCovering = false;
    boolean isInHeadingSection = false;
    float currHeadingSectionScore = 0;
    float percentContentTokens = 0;
    int tokenProperties = 0;
    boolean excludeThisSentence=false;
    
    
    // If Scale Factor is zero, do nothing
    if (globalWeightForScoringRun==0.0f) return(0);

    // The eligibility penalty carries three times the configured weight, e.g. 0.5 becomes 1.5 when
    // passed to newSentenceScore.
    globalWeightForScoringRun = globalWeightForScoringRun*3.0f;

    try {
      Feature startFeature = getTCAS().getBeginFeature();
      Feature endFeature = getTCAS().getEndFeature();
      Feature headingFeatureNumberFeature = getTCAS().getTypeSystem()
          .getFeatureByFullName(nameTokenFeatureTokenProperties);



      FSIterator iteratorHeading = getTCAS().getAnnotationIndex(
          getTCAS().getTypeSystem().getType(mHeadingAnnotationTypeName))
          .iterator();
      FSIterator iteratorTitle = getTCAS().getAnnotationIndex(
          getTCAS().getTypeSystem().getType(mTitleAnnotationTypeName)).iterator();
      FSIterator iteratorSentence = getTCAS().getAnnotationIndex(
          getTCAS().getTypeSystem().getType(mSentenceAnnotationTypeName)).iterator();
      FSIterator iteratorToken = getTCAS().getAnnotationIndex(
          getTCAS().getTypeSystem().getType(mTokenAnnotationTypeName)).iterator();
      

      // get all HeadingAnnotations and TitleAnnotations and 
      // place them in Lists for exclusion

      iteratorHeading.moveToFirst();
      // An annotation index also returns subtypes, so the exact name check keeps only plain
      // HeadingAnnotations.
      while (iteratorHeading.isValid()) {
        AnnotationFS annotationHeading = (AnnotationFS) iteratorHeading.get();
        thisAnnotationType = annotationHeading.getType().getName();
        if (thisAnnotationType.equals(mHeadingAnnotationTypeName)) {
          beginPosition = new Integer(annotationHeading
              .getIntValue(startFeature));
          // Begin and end vectors stay parallel: entry i of each bounds the same excluded region.
          // Heading regions come first, then titles, with no sorting.
          excludeBeginPosition.addElement(beginPosition);
          endPosition = new Integer(annotationHeading
              .getIntValue(endFeature));
          excludeEndPosition.addElement(endPosition);
        }
        iteratorHeading.moveToNext();
      }

      iteratorTitle.moveToFirst();
      while (iteratorTitle.isValid()) {
        AnnotationFS annotationTitle = (AnnotationFS) iteratorTitle.get();
        thisAnnotationType = annotationTitle.getType().getName();
        if (thisAnnotationType.equals(mTitleAnnotationTypeName)) {
          beginPosition = new Integer(annotationTitle.getIntValue(startFeature));
          excludeBeginPosition.addElement(beginPosition);
          endPosition = new Integer(annotationTitle.getIntValue(endFeature));
          excludeEndPosition.addElement(endPosition);
        }
        iteratorTitle.moveToNext();
      }

      // for each sentence annotation, compare its position to the
      // positions of the HeadingAnnotations and TitleAnnotations to
      // determine if sentence is eligible
      
      iteratorSentence.moveToFirst();
      iteratorToken.moveToFirst();
      
      // Both iterators advance together in text order. Once tokens run out, the remaining
      // sentences get no penalty.
      while ((iteratorSentence.isValid()) && (iteratorToken.isValid())) 
      {
    	// reset these values for each sentence
        numContentTokens = 0;
        numTotalTokens=0;

        AnnotationFS annotationSentence = (AnnotationFS) iteratorSentence.get();
        AnnotationFS annotationToken = (AnnotationFS)iteratorToken.get();
        sentenceEndPosition = annotationSentence.getIntValue(endFeature);
        tokenEndPosition = annotationToken.getIntValue(endFeature);
        
        // move through tokens in sentence and count the content tokens
        // and all tokens
        while ( (iteratorToken.isValid()) && (sentenceEndPosition>=tokenEndPosition)) 
        {
          AnnotationFS annotationTok = (AnnotationFS) iteratorToken.get();
          // Despite the variable name, this reads each token's TokenProperties feature, which
          // isPlainWord uses to decide whether the token is a content token.
          tokenProperties = annotationTok.getIntValue(headingFeatureNumberFeature);
          if ((isPlainWord(tokenProperties))) 
          {
              // this term has passed all tests, count it as a content token
              numContentTokens++;  
          }
          numTotalTokens++;
          iteratorToken.moveToNext();
          if( iteratorToken.isValid()) {
            annotationTok = (AnnotationFS) iteratorToken.get(); 
            tokenEndPosition = annotationTok.getIntValue(endFeature);  
          } 
          
        }
        // determine percent content tokens
        if (numTotalTokens>0)
        {
          // Worked values: 6 of 8 tokens gives 0.75, which passes; 5 of 8 gives 0.625, which
          // fails. With no tokens the previous value is kept, but a count of 0 is below the
          // minimum length, so the sentence is penalized anyway.
          percentContentTokens = ((float)numContentTokens/(float)numTotalTokens);  
        }
        

        
        // Check to see if this sentence starts in an excluded area
        if (sentenceIsInExcludeSection(annotationSentence, excludeBeginPosition,
                      excludeEndPosition)) {
          excludeThisSentence=true;
        } else {
          excludeThisSentence=false;
        }
        
        // check if first character in sentence is lowercase
        if (annotationSentence.getCoveredText().trim().length()>0)
        {
          String firstCharInSentence = annotationSentence.getCoveredText().trim().substring(0,1);
          // Any character without case, such as a digit, quote or bracket, equals its own
          // lowercase form, so sentences starting with one are excluded here too.
          if ( firstCharInSentence.equals(firstCharInSentence.toLowerCase(mLocale) ))
          {
            excludeThisSentence=true;
          } else {
            // check to exclude sentence if starts with special characters
            if ( startsWithSpecialCharacters(firstCharInSentence) ) {
              excludeThisSentence=true;
            }
            if ( containsCertainCharacters(annotationSentence.getCoveredText()) ) {
              excludeThisSentence=true;
            }
          }
        } else {
          // A sentence that is empty or only whitespace is always excluded.
          excludeThisSentence=true;
        }

        // Any single failed test penalizes the sentence once. The penalties do not add up.
        if ( excludeThisSentence||
             (percentContentTokens<mMinPercentContentTokens) ||
             (numTotalTokens<mMinSentenceLength.intValue()) ||
             (numTotalTokens>mMaxSentenceLength.intValue() ) )
        {
          // Unlike the positive runs, which pass true, this passes false. The penalty is 1.0 times
          // the tripled weight.
          newSentenceScore( (float)1.0, annotationSentence,
              globalWeightForScoringRun, false, "Eligibility");
        }
        
       iteratorSentence.moveToNext();
      } //end iterate through sentences

    } // end try
    catch (Exception e) {
      UIMAFramework.getLogger().log(
              "Error executing scoring step: scoreByLimitingException in SummarizerScoringRuns annotator.");
      return -1;
    }
    return 0;
  } // end scoreByLimitingEligibility method

  
  
  /**
   * Scoring run that awards score by order in document. The higher the order in
   * the document, the higher the score (up to the initial scale factor for this
   * scoring run).
   * <p>
   * Preconditions Required: 
   * sentence breaker
   * 
   * 
   * @param globalWeightForScoringRun
   * @param initialValue
   * @param decrementValue
   * @param excludeBeginPosition
   * @param excludeEndPosition
   * @throws AnnotatorProcessException
   */
  protected int scoreByOrderInDocument(float globalWeightForScoringRun,
      float initialValue, float decrementValue, Vector excludeBeginPosition,
      Vector excludeEndPosition) throws AnnotatorProcessException 
  {

    String thisAnnotationType = "";
    // The score decays geometrically per scored sentence, e.g. initial 1.0 and decrement 0.5 give
    // 1, 0.5, 0.25, and so on. Only values above 0.0001 are recorded, so that gives 14 sentences
    // (0.5^13 is about 0.00012, 0.5^14 about 0.00006). A decrement of 1 or more never stops.
    float currentScore = initialValue;
 
    if (globalWeightForScoringRun==0.0f) return(0);
    
    try {

      FSIterator iteratorSentence = getTCAS().getAnnotationIndex(
          getTCAS().getTypeSystem().getType(mSentenceAnnotationTypeName)).iterator();

      while (iteratorSentence.isValid()) {
        AnnotationFS annotationSentence = (AnnotationFS) iteratorSentence.get();
        thisAnnotationType = annotationSentence.getType().getName();
        if (thisAnnotationType.equals(mSentenceAnnotationTypeName)) {   
          
          // Check to see if this sentence starts in an excluded area
          if (sentenceIsInExcludeSection(annotationSentence, excludeBeginPosition,
                      excludeEndPosition))
          {
            UIMAFramework.getLogger().log(
            "*** Sentence excluded: In scoreByOrderInDocument Scoring Run"); 
          } else {
            // Check to see if this sentence is document title
            String thisDocTitle = getDocumentTitle();
        
            // A sentence counts as the title when it contains the title text and is at most 5
            // characters longer. For a 7-character title, that means sentences of up to 12
            // characters. Excluded and title sentences do not use up a decay step.
            if (( annotationSentence.getCoveredText().indexOf(thisDocTitle)>=0) && 
                ( annotationSentence.getCoveredText().length()<=(thisDocTitle.length()+5)))
            {
              UIMAFramework.getLogger().log(
                    "*** Sentence excluded: In scoreByOrderInDocument Scoring Run");
            } else if (currentScore > 0.0001f) {
                newSentenceScore(currentScore, annotationSentence,
                       globalWeightForScoringRun, true, "DocOrder");
                currentScore = currentScore * decrementValue;
            }
         }
        }
        iteratorSentence.moveToNext();
      }

    } // end try
    catch (Exception e) {
      UIMAFramework.getLogger().log(
              "Error executing scoring step: scoreByOrderInDocument in SummarizerScoringRuns annotator.");
      return -1;
    }
    return 0;
  } // end scoreByOrderInDocument method

  
  
  /**
   * Scoring run that awards score by order in paragraph. The higher the order
   * in the paragraph, the higher the score (up to the initial scale factor for
   * this scoring run).
   * <p>
   * Preconditions Required: 
   * paragraph breaker
   * 
   * 
   * @param globalWeightForScoringRun
   * @param initialValue
   * @param decrementValue
   * @param excludeBeginPosition
   * @param excludeEndPosition
   * @throws AnnotatorProcessException
   */
  protected int scoreByOrderInParagraph(float globalWeightForScoringRun,
      float initialValue, float decrementValue, Vector excludeBeginPosition,
      Vector excludeEndPosition) throws AnnotatorProcessException {

    String thisAnnotationType = "";
    float currentScore = initialValue;
    Vector paragraphEndPositions = new Vector();
    int paragraphEnd = 0;
    
    
    if (globalWeightForScoringRun==0.0f) return(0);

    try {
      Feature startFeature = getTCAS().getBeginFeature();
      Feature endFeature = getTCAS().getEndFeature();

      FSIterator iteratorParagraph = getTCAS().getAnnotationIndex(
          getTCAS().getTypeSystem().getType(mParagraphAnnotationTypeName))
          .iterator();
     
      // get all paragraph end positions and store in a vector

      while (iteratorParagraph.isValid()) {
        AnnotationFS annotationParagraph = (AnnotationFS) iteratorParagraph
                .get();
        thisAnnotationType = annotationParagraph.getType().getName();
        if (thisAnnotationType.equals(mParagraphAnnotationTypeName)) {
         // Paragraph ends are stored in index order, so position i is the end of the i-th
         // paragraph.
         paragraphEnd = annotationParagraph.getIntValue(endFeature );
         Integer tempInteger = new Integer(paragraphEnd);
         paragraphEndPositions.addElement(tempInteger);
        }
        iteratorParagraph.moveToNext();
      }

      // if sentence is in the same paragraph, then score it else, reset score
      // to the initial value

      int paragraphIndex = 0;
      FSIterator iteratorSentence = getTCAS().getAnnotationIndex(
          getTCAS().getTypeSystem().getType(mSentenceAnnotationTypeName))
          .iterator();
      while (iteratorSentence.isValid()) 
      {
        AnnotationFS annotationSentence = (AnnotationFS) iteratorSentence.get();
        thisAnnotationType = annotationSentence.getType().getName();
        if (thisAnnotationType.equals(mSentenceAnnotationTypeName)) 
        {
          // get this paragraph's end position
          Integer tempInteger = ((Integer) paragraphEndPositions
              .elementAt(paragraphIndex));
          // sanity: is this sentence in next paragraph?
         if (annotationSentence.getIntValue(startFeature) >= (tempInteger.intValue()) ) 
          {
            paragraphIndex++;
            // Each paragraph's first scored sentence gets the full initialValue.
            currentScore = initialValue;
          }
         // Check to see if this sentence starts in an excluded area
         if (sentenceIsInExcludeSection(annotationSentence, excludeBeginPosition,
                      excludeEndPosition)) 
         {
            UIMAFramework.getLogger().log(
              "*** Sentence excluded: In scoreByOrderInParagraph Scoring Run");
         } else {
            // Check to see if this sentence is document title
            String thisDocTitle = getDocumentTitle();
        
            if (( annotationSentence.getCoveredText().indexOf(thisDocTitle)>=0) && 
                  ( annotationSentence.getCoveredText().length()<=(thisDocTitle.length()+5)))
            {
              UIMAFramework.getLogger().log(
                "*** Sentence excluded: In scoreByOrderInParagraph Scoring Run");
            } else if (currentScore>0.0001f){
              newSentenceScore(currentScore, annotationSentence,
                    globalWeightForScoringRun, true, "ParagraphOrder");
              currentScore = currentScore * decrementValue;
            }
          }
        }
        iteratorSentence.moveToNext();
      }
    }   // end try
    catch (Exception e) {
      UIMAFramework
      .getLogger()
      .log(
      "Error executing scoring step: scoreByOrderInParagraph in SummarizerScoringRuns annotator.");
      return -1;
    }
    return 0;
  } // end scoreByOrderInParagraph method
  

  
  /**
   * Scoring run that awards score by order in section. The higher the order in
   * the section, the higher the score (up to the initial scale factor for this
   * scoring run).
   * <p>
   * Preconditions Required: 
   * lexical analyzer, title/section breaking analyzer
   * <p>
   * 
   * @param globalWeightForScoringRun
   * @param initialValue
   * @param decrementValue
   * @param excludeBeginPosition
   * @param excludeEndPosition
   * @throws AnnotatorProcessException
   */
  protected int scoreByOrderInSection(float globalWeightForScoringRun,
      float initialValue, float decrementValue, Vector excludeBeginPosition, 
      Vector excludeEndPosition)
      throws AnnotatorProcessException {

    String thisAnnotationType = "";
    float currentScore = initialValue;
    Vector sectionEndPositions = new Vector();
    int sectionEnd = 0;
    Integer beginPosition = new Integer(0);
    Integer endPosition = new Integer(0);
    boolean checkedIfCovering = false;
    boolean isInExcludeSection = false;

    if (globalWeightForScoringRun==0.0f) return(0);

    try {
      Feature startFeature = getTCAS().getBeginFeature();
      Feature endFeature = getTCAS().getEndFeature();
      Feature sectionNumberFeature = getTCAS().getTypeSystem()
          .getFeatureByFullName(nameSectionFeatureSectionNumber);
      Feature sectionLabelFeature = getTCAS().getTypeSystem()
          .getFeatureByFullName(nameSectionFeatureSectionLabel);

      FSIterator iteratorSection = getTCAS().getAnnotationIndex(
          getTCAS().getTypeSystem().getType(mSectionAnnotationTypeName))
          .iterator();
     
      //  get all section end positions and store in a vector

      int numSectionsInDoc = 0;
      while (iteratorSection.isValid()) {
        AnnotationFS annotationSection = (AnnotationFS) iteratorSection.get();
        thisAnnotationType = annotationSection.getType().getName();
        if (thisAnnotationType.equals(mSectionAnnotationTypeName)) {
         sectionEnd = annotationSection.getIntValue(endFeature);
         Integer tempInteger = new Integer(sectionEnd);
         sectionEndPositions.addElement(tempInteger);
         numSectionsInDoc++;
        }
        iteratorSection.moveToNext();
      }


      // This covers documents where there are no section annotations
      if (numSectionsInDoc<=0) {
        UIMAFramework.getLogger().log(
              "Skipping scoreByOrderInSection Scoring Run because there were no section annotations");
        // Returns 1 rather than 0 so callers can tell a skipped run from a completed one.
        return(1);
      }

      // if sentence is in the same section, then score it else, reset score
      // to the initial value

      int sectionIndex = 0;
      FSIterator iteratorSentence = getTCAS().getAnnotationIndex(
          getTCAS().getTypeSystem().getType(mSentenceAnnotationTypeName))
          .iterator();
      while (iteratorSentence.isValid()) 
      {
        AnnotationFS annotationSentence = (AnnotationFS) iteratorSentence.get();
        thisAnnotationType = annotationSentence.getType().getName();
        if (thisAnnotationType.equals(mSentenceAnnotationTypeName)) {
          
          // Check to see if this sentence starts in an excluded area
          if (sentenceIsInExcludeSection(annotationSentence, excludeBeginPosition,
                      excludeEndPosition)) 
          {
            UIMAFramework.getLogger().log(
               "*** Sentence excluded: In scoreByOrderInSection Scoring Run");
          } else {          
            String thisDocTitle = getDocumentTitle();
            if (( annotationSentence.getCoveredText().indexOf(thisDocTitle)>=0) && 
                ( annotationSentence.getCoveredText().length()<=(thisDocTitle.length()+5)))
            {
              UIMAFramework.getLogger().log(
                  "*** Sentence excluded: In scoreByOrderInSection Scoring Run");
            } else {
              // Get the end position of the current section
              Integer tempInteger = ((Integer) sectionEndPositions
                  .elementAt(sectionIndex));
              // sanity: is this sentence in next section?
              if (annotationSentence.getIntValue(startFeature) >= (tempInteger.intValue())) 
              {
                sectionIndex++;
                currentScore = initialValue;
              }
              // Within a section, decay works as in the document run: each scored sentence
              // multiplies the score by decrementValue.
              if (currentScore > 0.0001f) {
                newSentenceScore(currentScore, annotationSentence,
                        globalWeightForScoringRun, true, "SectionOrder");
                currentScore = currentScore * decrementValue;
              }
            }
          }
        }  
        iteratorSentence.moveToNext();
      }
    } // end try
    catch (Exception e) {
      UIMAFramework.getLogger().log(
             "Error executing scoring step: scoreByOrderInSection in SummarizerScoringRuns annotator.");
      return -1;
    }
    return 0;
  } // end scoreByOrderInSection method


  /**
   * Scoring run that boosts the top scoring sentence of each topic segment.
   * If forceHighValue is set, the boost grows with the number of positive
   * scores the sentence already has.
   */
  protected int scoreByBoostTopScoreInSegment( float globalWeightForScoringRun, 
        float boostValue, boolean forceHighValue) 
      throws AnnotatorProcessException 
  {

    String thisAnnotationType = "";
    Vector segmentBeginPos = new Vector();
    Vector segmentEndPos = new Vector();
    Integer beginPosition = new Integer(0);
    Integer endPosition = new Integer(0);
    boolean checkedIfCovering = false;
    boolean isInSegment = false;
    int numSegmentsInDoc = 0;
    float thisBoostValue = 0;

    if (globalWeightForScoringRun==0.0f) return(0);

    try {
      Feature startFeature = getTCAS().getBeginFeature();
      Feature endFeature = getTCAS().getEndFeature();

      FSIterator iteratorSegment = getTCAS().getAnnotationIndex(
          getTCAS().getTypeSystem().getType(mTopicSegmentAnnotationTypeName)).iterator();

      // move to first segment
      iteratorSegment.moveToFirst();

      // set begin and end segments positions
      while (iteratorSegment.isValid()) 
      {
        AnnotationFS annotationSegment = (AnnotationFS) iteratorSegment.get();
        thisAnnotationType = annotationSegment.getType().getName();
        if (thisAnnotationType.equals(mTopicSegmentAnnotationTypeName)) 
        {
          // Segment begin and end vectors stay parallel, one entry per TopicSegmentAnnotation in
          // index order. They are passed together to getTopScoringSentencePerSegment.
          beginPosition = new Integer(annotationSegment.getIntValue(startFeature));
          segmentBeginPos.addElement(beginPosition);

          endPosition = new Integer(annotationSegment.getIntValue(endFeature));
          segmentEndPos.addElement(endPosition);

          numSegmentsInDoc++;
        }

        iteratorSegment.moveToNext();
      }

      if (numSegmentsInDoc<=0) {
        UIMAFramework.getLogger().log(
               "Skipping scoreByBoostTopScoreInSegment Scoring Run because there were no segment annotations");
        // As in the section run, 1 marks a skipped run.
        return(1);
      }

      // print out segment information for debugging
      if ( mDebugPrintTopics ) 
      {
        System.out
            .println("Here's what's in segmentBeginPos and segmentEndPos:");
        for (int i = 0; i < segmentBeginPos.size(); i++) {
          System.out.println("Segment begin=" +
              segmentBeginPos.elementAt(i).toString());

          System.out.println("Segment end  =" +
              segmentEndPos.elementAt(i).toString());
        }
      }

      AnnotationFS[] topScoringSentenceInEachSegment = 
                       getTopScoringSentencePerSegment(segmentBeginPos, segmentEndPos);

      if (mDebugPrintTopics) System.out.println("Top Scoring sentences in each segment follow:");

      for (int i = 0;i< topScoringSentenceInEachSegment.length;i++) 
      {
        if (topScoringSentenceInEachSegment[i]!=null) 
        {
          thisBoostValue = boostValue;

          // Are we bumping up the score for segment boosts that occurred
          // more than once?
          if (forceHighValue) 
          {
            // With forceHighValue, the boost grows with the scores the sentence already has: 2
            // positive scores and boostValue 0.4 give (2+1)*0.4 = 1.2. Without it, the boost is
            // just boostValue.
            int numPositiveScoresForSentence = getNumPositiveScoresForSentence
            (topScoringSentenceInEachSegment[i]);
            if (mDebugPrintTopics) 
            {
              System.out.println(">>>>>forceHighValue is TRUE");
              System.out.println(">>>>>numPositiveScoresForSentence=" + 
                  String.valueOf(numPositiveScoresForSentence));
            }
            // The +1 means a sentence with no positive scores still gets one full boostValue.
            numPositiveScoresForSentence++;
            thisBoostValue = numPositiveScoresForSentence * boostValue;
          }

          // record the boost
          if (forceHighValue) {
            newSentenceScore(thisBoostValue, topScoringSentenceInEachSegment[i],
                    globalWeightForScoringRun, true,"ForceSegment");
          } else {
            newSentenceScore(thisBoostValue, topScoringSentenceInEachSegment[i],
                   globalWeightForScoringRun, true,"BoostSegment");
          }
          // Display results
          if (mDebugPrintTopics) 
          {
            System.out.println("Boosting top segment score for segment:" +
               String.valueOf(i+1));
            System.out.println("Segment number:" + String.valueOf(i+1));
            System.out.println(topScoringSentenceInEachSegment[i].getCoveredText());
          }
        } 
      }
      // end try block
    } catch (NullPointerException npe) {
      // A NullPointerException is logged separately, but like any other failure it returns -1 and
      // stops the run.
      UIMAFramework.getLogger().log(
        "*** SummarizerScoringRuns: In scoreByBoostTopScore method: got NullPointerException, continuing...");
      return(-1);
    }  catch (Exception e) {
      UIMAFramework.getLogger().log(
             "Error executing scoring step: scoreByBoostTopScore in SummarizerScoringRuns annotator.");
      return -1;
    }
    return 0;
  }


    private int getNumPositiveScoresForSentence(AnnotationFS inAnnotationSentence) throws AnnotatorProcessException {
        String thisAnnotationType = "";
        int numPositiveScores = 0;
        int thisTail = 0, i = 0;
        

        try {
            Feature sentencePositiveSentenceScoresFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameSentenceFeaturePositiveSentenceScores);

            FloatArrayFS positiveScores = (FloatArrayFS) inAnnotationSentence.getFeatureValue(sentencePositiveSentenceScoresFeature); 
            
            // The score count is the tail index. An array with no negative marker returns -1, so
            // the loop never runs and the result is 0.
            thisTail = findTailIndex(positiveScores);
            for (i = 0; i < thisTail; ++i) {
                ++numPositiveScores;
            }

        } catch (NullPointerException e) {
            UIMAFramework.getLogger().log("*** SummarizerScoringRuns: In getNumPositiveScoresForSentence method: got NullPointerException...");
            return 0;  // handle null pointer exception then return 0 from function
        } catch (Exception e) {
            UIMAFramework.getLogger().log("AnnotatorProcessException: In getNumPositiveScoresForSentence method");
            throw new AnnotatorProcessException(e);
        } 

        return numPositiveScores;
    }


    protected int scoreByForceTopScoreInSegment(float globalWeightForScoringRun) throws AnnotatorProcessException {
        // Always delegates with a fixed 100 and true, and always returns 0.
        scoreByBoostTopScoreInSegment(globalWeightForScoringRun, 100, true);

        return 0;  
    }

    private AnnotationFS[] getTopScoringSentencePerSegment(Vector segmentBeginPos, Vector segmentEndPos) throws AnnotatorProcessException {
        String thisAnnotationType = "";
        String thisSentenceText = "";
        int thisSentenceNumber = 0;
        int numPositiveScores = 0, numNegativeScores = 0;
        float thisSentPositiveScore = 0, thisSentNegativeScore = 0, thisSentenceScore = 0;
        int thisTail = 0, i = 0, j = 0;
        Feature sentenceSentenceNumberFeature;
        int currSentSegmentNum;
        Vector unsortedSentences = new Vector();
        // Both arrays have one slot per segment, so segmentEndPos must hold at least as many
        // entries as segmentBeginPos.
        AnnotationFS[] topScoringSentences = new AnnotationFS[segmentBeginPos.size()];
        float[] maxScoreForSegment = new float[segmentBeginPos.size()];
        

        for (j = 0; j < topScoringSentences.length; ++j) {
                topScoringSentences[j] = null;
                // Starting at -100 lets any real score win its segment. A segment whose sentences
                // all score at or below -100, or that holds no sentence at all, stays null in the
                // result.
                maxScoreForSegment[j] = -100;
        }

        try {
            sentenceSentenceNumberFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameSentenceFeatureSentenceNumber);
            Feature sentencePositiveSentenceScoresFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameSentenceFeaturePositiveSentenceScores);
            Feature sentenceNegativeSentenceScoresFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameSentenceFeatureNegativeSentenceScores);
            FSIndex indexSentence = getTCAS().getAnnotationIndex(getTCAS().getTypeSystem().getType(mSentenceAnnotationTypeName));
            FSIterator iteratorSentence = indexSentence.iterator();
            FloatArrayFS positiveScores, negativeScores;
            currSentSegmentNum = -1;

            iteratorSentence.moveToFirst();
            
            while (iteratorSentence.isValid()) {
                AnnotationFS currTopAnnotationSentence = null;
                AnnotationFS annotationSentence = (AnnotationFS) iteratorSentence.get();
                thisAnnotationType = annotationSentence.getType().getName();
                // The annotation index of a type also yields its subtypes, so only sentences of
                // exactly this type are scored.
                if (thisAnnotationType.equals(mSentenceAnnotationTypeName)) {  // find the segment of this sentence and average its scores
                    currSentSegmentNum = findSegmentNumberOfSentence(annotationSentence, segmentBeginPos, segmentEndPos);

                    positiveScores = (FloatArrayFS) annotationSentence.getFeatureValue(sentencePositiveSentenceScoresFeature); 
                    thisTail = findTailIndex(positiveScores);
                    for (i = 0; i < thisTail; ++i) {
                        thisSentPositiveScore += positiveScores.get(i);
                        ++numPositiveScores;
                    }
    
                    negativeScores = (FloatArrayFS) annotationSentence.getFeatureValue(sentenceNegativeSentenceScoresFeature);
                    thisTail = findTailIndex(negativeScores);
                    for (i = 0; i < thisTail; ++i) {
                        thisSentNegativeScore += negativeScores.get(i);
                        ++numNegativeScores;
                    }
                    // Dividing only a non-zero sum keeps an empty array from producing 0/0. For
                    // example, positives 0.5 and 1.0 average to 0.75, negatives 0.2 average to
                    // 0.2, and the sentence scores 0.55.
                    if (thisSentNegativeScore != 0) thisSentNegativeScore = thisSentNegativeScore/numNegativeScores;
                    if (thisSentPositiveScore != 0) thisSentPositiveScore = thisSentPositiveScore/numPositiveScores;
                    thisSentenceScore = thisSentPositiveScore - thisSentNegativeScore;

                    // A sentence that fits no segment (-1) is skipped. The strict comparison keeps
                    // the earliest sentence on a tie.
                    if (currSentSegmentNum >= 0 && thisSentenceScore > maxScoreForSegment[currSentSegmentNum]) {  // if this is the highest score we've seen for this segment so far then update
                        maxScoreForSegment[currSentSegmentNum] = thisSentenceScore;
                        topScoringSentences[currSentSegmentNum] = annotationSentence;
                    }

                    // Reset the running sums so the next sentence starts its averages from zero.
                    numPositiveScores = 0;
                    numNegativeScores = 0;
                    thisSentPositiveScore = 0;
                    thisSentNegativeScore = 0;
                    thisSentenceScore = 0;
                }
                iteratorSentence.moveToNext();
            } // end while loop through all sentences
        } catch (Exception e) {
            UIMAFramework.getLogger().log("Error trying to sum sentence scores from scoring steps");
            throw new AnnotatorProcessException(e);
        } 

        return topScoringSentences;
    }

    /**
     * Returns the first segment that fully contains the sentence, or -1 when none does. A sentence
     * that crosses a segment boundary therefore belongs to no segment. Both Vectors hold Integer
     * positions, paired by index.
     */
    private int findSegmentNumberOfSentence(AnnotationFS annotationSentence, Vector segmentBeginPos, Vector segmentEndPos) {
        Integer tempInteger = new Integer(0);
        int i = 0, segmentNumber = -1;
        int sentenceStart = 0, sentenceEnd = 0, segmentStart = 0, segmentEnd = 0;

        Feature startFeature = getTCAS().getBeginFeature();
        Feature endFeature = getTCAS().getEndFeature();
        sentenceStart = annotationSentence.getIntValue(startFeature);
        sentenceEnd = annotationSentence.getIntValue(endFeature);

        for (i = 0; i < segmentBeginPos.size(); ++i) {
            tempInteger = (Integer)segmentBeginPos.elementAt(i);
            segmentStart = ((Integer)tempInteger).intValue();
            tempInteger = (Integer)segmentEndPos.elementAt(i);
            segmentEnd = ((Integer)tempInteger).intValue();

            if (sentenceStart >= segmentStart && sentenceEnd <= segmentEnd) {
                segmentNumber = i;
                break;
            }
        }

        return segmentNumber;
    }

    // a scoring step - score sentences that end in a question mark, or the sentence following one
    protected int scoreByQuestionMarks(float globalWeightForScoringRun, boolean elevateQuestion) throws AnnotatorProcessException {
        String thisAnnotationType = "";
        float sentScore = 0;
        Feature sentenceEndPunctuationFeature;
        boolean stillNeedToScore = false;

        // A weight of 0 turns the step off before any sentence is read.
        if (globalWeightForScoringRun == 0) return 0;   // optimization - skip this step if it's weight for scoring is set to 0

        // Every sentence this step rewards gets the same 0.5.
        sentScore = (float)0.5;
        
        try {
            sentenceEndPunctuationFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameSentenceFeatureEndPunctuation);
            FSIndex indexSentence = getTCAS().getAnnotationIndex(getTCAS().getTypeSystem().getType(mSentenceAnnotationTypeName));
            FSIterator iteratorSentence = indexSentence.iterator();
            

            while (iteratorSentence.isValid()) {  // for all sentences
                AnnotationFS annotationSentence = (AnnotationFS) iteratorSentence.get();
                thisAnnotationType = annotationSentence.getType().getName();
                if (thisAnnotationType.equals(mSentenceAnnotationTypeName)) {  // score sentence per it's question marks, or if not a question mark then score if the previous sentence had a question mark
                    if (((FeatureStructure)annotationSentence).getStringValue(sentenceEndPunctuationFeature).equals("?")) {
                        if (elevateQuestion) {
                            newSentenceScore(sentScore, annotationSentence, globalWeightForScoringRun, true, "QuestionMarks");
                        } else {
                            // Several questions in a row leave the flag set. Only the first
                            // following non-question sentence is scored, once. A question that
                            // ends the document passes its score to nobody.
                            stillNeedToScore = true;  // remember the question so the following sentence gets the score instead
                        }
                    } else {    
                        if (stillNeedToScore && !elevateQuestion) {
                            newSentenceScore(sentScore, annotationSentence, globalWeightForScoringRun, true, "QuestionMarks");
                            stillNeedToScore = false;
                        }
                    } 
                } 
                iteratorSentence.moveToNext();
            } // end while for all sentences
        } catch (Exception e) {
            UIMAFramework.getLogger().log("Error executing scoring step: scoreByQuestionMarks in SummarizerScoringRuns annotator.");
            throw new AnnotatorProcessException(e);
        } 
        
        // Always returns 0, whether or not anything was scored.
        return 0;
    }


    // add a sentence score for a given sentence
    // scores are stored in the sentence's positive or negative float array feature, each array ended by a -1 tail marker
    protected void newSentenceScore(float scoreToAdd, AnnotationFS sentenceAnnotationToScore, float globalWeightForScoringRun, boolean scoreIsPositive, String scoringStepName) throws AnnotatorProcessException {
        String thisAnnotationType = "";
        float newScore = 0, oldScore = 0;
        int thisTail = 0;
        Feature sentencePositiveSentenceScoresFeature, sentenceNegativeSentenceScoresFeature, sentenceSentenceNumberFeature;
        int sentNumber = 0;

        // A zero weight adds nothing, so the caller's step leaves no trace on the sentence.
        if (globalWeightForScoringRun == 0) return;   // optimization - skip this step if it's weight for scoring is set to 0
        
        try {
            sentencePositiveSentenceScoresFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameSentenceFeaturePositiveSentenceScores);
            sentenceNegativeSentenceScoresFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameSentenceFeatureNegativeSentenceScores);
            sentenceSentenceNumberFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameSentenceFeatureSentenceNumber);
            FloatArrayFS positiveScores = (FloatArrayFS) sentenceAnnotationToScore.getFeatureValue(sentencePositiveSentenceScoresFeature); 
            FloatArrayFS negativeScores = (FloatArrayFS) sentenceAnnotationToScore.getFeatureValue(sentenceNegativeSentenceScoresFeature);   
            sentNumber = sentenceAnnotationToScore.getIntValue(sentenceSentenceNumberFeature);

            if (scoreIsPositive) {
                thisTail = findTailIndex(positiveScores);
                // Growth is needed when the marker sits in the last slot, because the score and a
                // new marker need two slots. For example, with size 5 and the marker at 4, a size
                // 15 array is made, the 5 old values are copied, the score goes to 4 and the
                // marker to 5.
                if (thisTail >= positiveScores.size() - 1) {
                    // parallel score array isn't big enough, create a bigger one (to leave room to add more scores later) and set this new one onto the SentenceAnnotation
                    FloatArrayFS extendPositiveScores = getTCAS().createFloatArrayFS(positiveScores.size() + 10);
                    float[] tempArray = positiveScores.toArray();
                    extendPositiveScores.copyFromArray(tempArray, 0, 0, tempArray.length);
                    extendPositiveScores.set(thisTail, -1);
                    extendPositiveScores.set(thisTail, scoreToAdd);
                    extendPositiveScores.set(thisTail+1, -1);  // tail marker of -1
                    // The new, larger array replaces the old one on the sentence, so later steps
                    // append to it.
                    sentenceAnnotationToScore.setFeatureValue(sentencePositiveSentenceScoresFeature, extendPositiveScores);
               } else {  // we have room in the existing score array, find the next index and put the score there
                    positiveScores.set(thisTail, scoreToAdd);
                    positiveScores.set(thisTail+1, -1);  // tail marker of -1
                    sentenceAnnotationToScore.setFeatureValue(sentencePositiveSentenceScoresFeature, positiveScores);
                }
            } else {  // negative score
                thisTail = findTailIndex(negativeScores);
                // The same growth rule as for positive scores: the marker in the last slot leaves
                // no room for a score plus a new marker.
                if (thisTail >= negativeScores.size() - 1) {
                    // score array isn't big enough, create a bigger one and set this new one onto the SentenceAnnotation
                    FloatArrayFS extendNegativeScores = getTCAS().createFloatArrayFS(negativeScores.size() + 10);
                    float[] tempArray = negativeScores.toArray();
                    extendNegativeScores.copyFromArray(tempArray, 0, 0, tempArray.length);
                    extendNegativeScores.set(thisTail, -1);
                    extendNegativeScores.set(thisTail, scoreToAdd);
                    extendNegativeScores.set(thisTail+1, -1);  // tail marker of -1
                    sentenceAnnotationToScore.setFeatureValue(sentenceNegativeSentenceScoresFeature, extendNegativeScores);
               } else {  // we have room in the array
                    negativeScores.set(thisTail, scoreToAdd);
                    negativeScores.set(thisTail+1, -1);  // tail marker of -1
                    sentenceAnnotationToScore.setFeatureValue(sentenceNegativeSentenceScoresFeature, negativeScores);
                }
            }

            
            findTailIndex(positiveScores);
            positiveScores.get(0);
            negativeScores.get(0);

            if (mDebugPrintScoringStepScores) System.out.println("Score: sentNum=" + String.valueOf(sentNumber) + " : Step=" + scoringStepName + " : Score=" + scoreToAdd + " : isPos=" +  scoreIsPositive);

        } catch (NullPointerException e) {
             UIMAFramework.getLogger().log("*** SummarizerScoringRuns: In newSentenceScore method: got NullPointerException, continuing...");
             return;  // handle null pointer exception then return from function
        } catch (Exception e) {
             UIMAFramework.getLogger().log("AnnotatorProcessException: In newSentenceScore method");
            throw new AnnotatorProcessException(e);
        } 
     }

    // index of the first negative (tail marker) value, or -1 if there is none
    private int findTailIndex(FloatArrayFS theseFloats) {
        int i = 0;
        
        for (i = 0; i < theseFloats.size(); ++i) {
            if (theseFloats.get(i) < 0) return i;
        }

        return -1;
    }


    /**
     * Builds the summary text from the numSentences best sentences. Each sentence scores its
     * positive average minus its negative average, and the chosen sentences are put back in
     * document order before being joined.
     */
    protected String createSummaryByScores(int numSentences) throws AnnotatorProcessException {
        String thisAnnotationType = "";
        String thisSentenceText = "";
        int thisSentenceNumber = 0;
        int numPositiveScores = 0, numNegativeScores = 0;
        float thisSentPositiveScore = 0, thisSentNegativeScore = 0;
        int thisTail = 0, i = 0;
        Feature sentenceSentenceNumberFeature;
        Vector unsortedSentences = new Vector();
        Vector sortedSentences = new Vector();
        Vector sortedTopNSentencesInOrder = new Vector();

        try {
            sentenceSentenceNumberFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameSentenceFeatureSentenceNumber);
            Feature sentencePositiveSentenceScoresFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameSentenceFeaturePositiveSentenceScores);
            Feature sentenceNegativeSentenceScoresFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameSentenceFeatureNegativeSentenceScores);

            FSIndex indexSentence = getTCAS().getAnnotationIndex(getTCAS().getTypeSystem().getType(mSentenceAnnotationTypeName));
            FSIterator iteratorSentence = indexSentence.iterator();
            while (iteratorSentence.isValid()) {
               AnnotationFS annotationSentence = (AnnotationFS) iteratorSentence.get();
                thisAnnotationType = annotationSentence.getType().getName();
                if (thisAnnotationType.equals(mSentenceAnnotationTypeName)) {
                    FloatArrayFS positiveScores = (FloatArrayFS) annotationSentence.getFeatureValue(sentencePositiveSentenceScoresFeature); 
                    thisTail = findTailIndex(positiveScores);
                    for (i = 0; i < thisTail; ++i) {
                        thisSentPositiveScore += positiveScores.get(i);
                        ++numPositiveScores;
                    }
    
                    FloatArrayFS negativeScores = (FloatArrayFS) annotationSentence.getFeatureValue(sentenceNegativeSentenceScoresFeature); 
                    thisTail = findTailIndex(negativeScores);
                    for (i = 0; i < thisTail; ++i) {
                        thisSentNegativeScore += negativeScores.get(i);
                        ++numNegativeScores;
                    }
                    // Dividing only a non-zero sum avoids 0/0 when a sentence has no scores of
                    // that kind. An unscored sentence gets 0.
                    if (thisSentNegativeScore != 0) thisSentNegativeScore = thisSentNegativeScore/numNegativeScores;
                    if (thisSentPositiveScore != 0) thisSentPositiveScore = thisSentPositiveScore/numPositiveScores;

                    SortedSentence thisSentenceObject = new SortedSentence();
                    // The score saved for sorting is the positive average minus the negative
                    // average. The sentence number is stored so document order can be restored
                    // after ranking.
                    thisSentenceObject.setSortedSentence(annotationSentence.getCoveredText(), thisSentPositiveScore - thisSentNegativeScore, ((FeatureStructure)annotationSentence).getIntValue(sentenceSentenceNumberFeature));
                    unsortedSentences.addElement(thisSentenceObject);

                    numPositiveScores = 0;
                    numNegativeScores = 0;
                    thisSentPositiveScore = 0;
                    thisSentNegativeScore = 0;
                }
                iteratorSentence.moveToNext();
            }
        } catch (NullPointerException e) {
             UIMAFramework.getLogger().log("*** SummarizerScoringRuns: In createSummaryByScores method: got NullPointerException, continuing...");
        } catch (Exception e) {
             UIMAFramework.getLogger().log("AnnotatorProcessException: In createSummaryByScores method");
            throw new AnnotatorProcessException(e);
        } 

        for (i = 0; i < unsortedSentences.size(); ++i) {
            SortedSentence sentence  = (SortedSentence)unsortedSentences.elementAt(i);
        }

        sortedSentences = sortSentencesByScore(unsortedSentences);

        for (i = 0; i < sortedSentences.size(); ++i) {
            SortedSentence sentence  = (SortedSentence)unsortedSentences.elementAt(i);
        }

        // Ranking picks which sentences appear. This step then restores their document order for
        // readability.
        sortedTopNSentencesInOrder = getTopNSentencesSortedByOrderInDocument(sortedSentences, numSentences);

        String theseSumSentences = "";
        SortedSentence thisSentenceObject;

        for (i = 0; i < sortedTopNSentencesInOrder.size(); ++i) {
            thisSentenceObject = (SortedSentence)sortedTopNSentencesInOrder.elementAt(i);

            if ( i == 0) {  // no leading space before the first sentence
                theseSumSentences = theseSumSentences + formatSummarySentence(thisSentenceObject.getSortedSentence()); 
            } else {
                theseSumSentences = theseSumSentences + " " + formatSummarySentence(thisSentenceObject.getSortedSentence()); 
            }
        }
            
        // Joining formatted sentences can leave runs of periods, so they are reduced once over the
        // whole text.
        return removeExcessivePeriods(theseSumSentences);
    }
    
  protected void printSentenceScores(String nameScoringStep, boolean printSentText) throws AnnotatorProcessException {
    String        thisAnnotationType = "";
    String    thisSentenceText = "";
    int       thisSentenceNumber = 0;
    
    int numPositiveScores = 0;
    int numNegativeScores = 0;
    float thisSentPositiveScore    = 0;
    float thisSentNegativeScore    = 0;
    float thisSentScore    = 0;
    int thisTail = 0;
    int i = 0;
    
    System.out.println("\n*** nameScoringStep="+nameScoringStep+"\n");

    // the features of the Text Annotation
    try {
      Feature sentenceSentenceNumberFeature  =
        getTCAS().getTypeSystem().getFeatureByFullName(nameSentenceFeatureSentenceNumber);
      Feature sentencePositiveSentenceScoresFeature  =
        getTCAS().getTypeSystem().getFeatureByFullName(nameSentenceFeaturePositiveSentenceScores);
      Feature sentenceNegativeSentenceScoresFeature  =
        getTCAS().getTypeSystem().getFeatureByFullName(nameSentenceFeatureNegativeSentenceScores);
      
      // Retrieve an iterator over Sentence annotations 
      FSIterator iteratorSentence = getTCAS().getAnnotationIndex(
          getTCAS().getTypeSystem().getType(mSentenceAnnotationTypeName)).iterator();

      /*
       * WE COMPUTE THE AVERAGE POSITIVE AND NEGATIVE SCORES FOR EACH SENTENCE; 
       * We then subtract the negative from the positive to create SentScore!
       */

      while (iteratorSentence.isValid()) {
        
        // Get the next Sentence
        AnnotationFS annotationSentence = (AnnotationFS) iteratorSentence.get();
        thisAnnotationType = annotationSentence.getType().getName();
        
        // The type index also returns subtypes of the sentence type, so only exact matches are
        // scored; other annotations are skipped without touching the counters.
        if (thisAnnotationType.equals(mSentenceAnnotationTypeName)) {
          FloatArrayFS positiveScores = (FloatArrayFS) annotationSentence.getFeatureValue(sentencePositiveSentenceScoresFeature);
          thisTail = findTailIndex(positiveScores);
          
          // Only the first thisTail entries take part in the average; later entries of the array
          // are ignored.
          for (i=0; i<thisTail; i++) {
            thisSentPositiveScore += positiveScores.get(i);
            ++numPositiveScores;
          }
          
          FloatArrayFS negativeScores = (FloatArrayFS) annotationSentence.getFeatureValue(sentenceNegativeSentenceScoresFeature);
          thisTail = findTailIndex(negativeScores);

          for (i=0; i<thisTail; i++) {
            thisSentNegativeScore += negativeScores.get(i);
            ++numNegativeScores;
          }
          
          // Dividing only a non-zero sum also avoids dividing by a zero count, since a non-zero
          // sum implies at least one entry. Example: positive {0.6, 0.2} averages to 0.4, negative
          // {0.1} stays 0.1, and the score is 0.3.
          if (thisSentNegativeScore != 0) { 
            thisSentNegativeScore = thisSentNegativeScore / numNegativeScores;
          }
          if (thisSentPositiveScore != 0) { 
            thisSentPositiveScore = thisSentPositiveScore / numPositiveScores;
          }
          thisSentScore = thisSentPositiveScore-thisSentNegativeScore;

          /* CREATE SORTED SENTENCE OBJECT */
          SortedSentence thisSentenceObject = new SortedSentence();
          thisSentenceObject.setSortedSentence(annotationSentence.getCoveredText(),
              (thisSentPositiveScore-thisSentNegativeScore),
              (int) annotationSentence.getIntValue(sentenceSentenceNumberFeature));
          
          if (printSentText) {
            System.out.println("Sent Num:"+String.valueOf(annotationSentence.getIntValue(sentenceSentenceNumberFeature))+" :Text="+ annotationSentence.getCoveredText()+" :SCORE="+String.valueOf(thisSentScore)+" :+score="+String.valueOf(thisSentPositiveScore)+" :-score="+String.valueOf(thisSentNegativeScore));
          } else {
            System.out.println("Sent Num:"+String.valueOf(annotationSentence.getIntValue(sentenceSentenceNumberFeature))+" :SCORE="+String.valueOf(thisSentScore)+" :+score="+String.valueOf(thisSentPositiveScore)+" :-score="+String.valueOf(thisSentNegativeScore));
          }
          
          // Sums and counts accumulate across the loops above, so they must be reset before the
          // next sentence or its averages would include this one's values.
          numPositiveScores = 0;
          numNegativeScores = 0;
          thisSentPositiveScore = 0;
          thisSentNegativeScore = 0;
        }
        iteratorSentence.moveToNext();
      }
    } catch (Exception e) {
      UIMAFramework.getLogger().log("AnnotatorProcessException: In printSentenceScores method");
      // Any failure, including a missing feature, a wrong array type or a null array, reaches the
      // caller only as an AnnotatorProcessException.
      throw new AnnotatorProcessException(e);
    }
  }  /* end of printSentenceScores */
  
  protected void addDocumentSummaryToTCAS(String documentSummary) throws AnnotatorProcessException {    
    try {
      Type casDocumentSummaryType = getTCAS().getTypeSystem().getType(mDocumentSummaryTypeName);
      Feature documentSummaryDocSummaryStringFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameDocumentFeatureDocSummaryString);

      // set values of the Annotation
      FeatureStructure fs = getTCAS().createFS(casDocumentSummaryType);
      // Each call creates and indexes a new summary structure, so calling twice leaves two in the
      // CAS.
      fs.setStringValue(documentSummaryDocSummaryStringFeature, documentSummary);

      // add Annotation to TCAS
      getTCAS().getIndexRepository().addFS(fs);
      UIMAFramework.getLogger().log("**** Just added documentSummary to TCAS" );

    } catch (Exception e) {
      UIMAFramework.getLogger().log("Error trying to add: document summary to TCAS.");
      throw new AnnotatorProcessException(e);
    }
  }  /* end of addDocumentSummaryToTCAS method */

  protected void addDocumentKeywordsToTCAS(String docKeyword, int keywordNum, float keywordScore) throws AnnotatorProcessException {    
    try {
      Type casDocumentKeywordsType = getTCAS().getTypeSystem().getType(mDocumentKeywordsTypeName);
      Feature documentSummaryDocKeywordStringFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameDocumentFeatureDocKeywordString);
      Feature documentSummaryKeywordNumFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameDocumentFeatureDocKeywordNum);
      Feature documentSummaryKeywordScoreFeature = getTCAS().getTypeSystem().getFeatureByFullName(nameDocumentFeatureDocKeywordScore);

      // set values of the Annotation
      FeatureStructure fs = getTCAS().createFS(casDocumentKeywordsType);
      fs.setStringValue(documentSummaryDocKeywordStringFeature, docKeyword);
      fs.setIntValue(documentSummaryKeywordNumFeature, keywordNum);
      fs.setFloatValue(documentSummaryKeywordScoreFeature, keywordScore);

      // add Annotation to TCAS
      getTCAS().getIndexRepository().addFS(fs);

    } catch (Exception e) {
      UIMAFramework.getLogger().log("Error trying to add: document keywords to TCAS.");
      throw new AnnotatorProcessException(e);
    }
  }  /* end of addDocumentKeywordsToTCAS method */

  protected void addKeywordSentenceFragmentToTCAS(String sentFragText, int sentFragNum, float sentFragScore, int[] keywordStartPos, int[] keywordEndPos) throws AnnotatorProcessException {    
    try {
      Type casKeywordSentenceFragmentType = getTCAS().getTypeSystem().getType(mKeywordSentenceFragmentTypeName);
      Feature keywordSentFragFeatureSentFragText = getTCAS().getTypeSystem().getFeatureByFullName(nameKeywordSentFragFeatureSentFragText);
      Feature keywordSentFragFeatureSentFragNum = getTCAS().getTypeSystem().getFeatureByFullName(nameKeywordSentFragFeatureSentFragNum);
      Feature keywordSentFragFeatureSentFragScore = getTCAS().getTypeSystem().getFeatureByFullName(nameKeywordSentFragFeatureSentFragScore);
      Feature keywordSentFragFeatureKeywordStart = getTCAS().getTypeSystem().getFeatureByFullName(nameKeywordSentFragFeatureKeywordStart);
      Feature keywordSentFragFeatureKeywordEnd = getTCAS().getTypeSystem().getFeatureByFullName(nameKeywordSentFragFeatureKeywordEnd);

      // set values of the Annotation
      FeatureStructure fs = getTCAS().createFS(casKeywordSentenceFragmentType);
      fs.setStringValue(keywordSentFragFeatureSentFragText, sentFragText);
      fs.setIntValue(keywordSentFragFeatureSentFragNum, sentFragNum);
      fs.setFloatValue(keywordSentFragFeatureSentFragScore, sentFragScore);
      // The CAS arrays take their lengths from the Java arrays, so start and end arrays of
      // different lengths are stored as they are. A null array fails here and is rethrown as an
      // AnnotatorProcessException.
      IntArrayFS keywordStart = getTCAS().createIntArrayFS(keywordStartPos.length);
      keywordStart.copyFromArray(keywordStartPos, 0, 0, keywordStartPos.length);
      fs.setFeatureValue(keywordSentFragFeatureKeywordStart, keywordStart);
      IntArrayFS keywordEnd = getTCAS().createIntArrayFS(keywordEndPos.length);
      keywordEnd.copyFromArray(keywordEndPos, 0, 0, keywordEndPos.length);
      fs.setFeatureValue(keywordSentFragFeatureKeywordEnd, keywordEnd);

      // add Annotation to TCAS
      getTCAS().getIndexRepository().addFS(fs);

    } catch (Exception e) {
      UIMAFramework.getLogger().log("Error trying to add: sentence fragments to TCAS.");
      throw new AnnotatorProcessException(e);
    }
  }  /* end of addKeywordSentenceFragmentToTCAS method */

  private boolean isPlainWord(int tokenProperties) {
    // A token is a plain word when neither the numeric bit (0x08) nor the
    // special characters bit (0x10) is set in its properties.
    int testNumericBit = 0;
    int testSpecialCharsBit = 0;
    boolean hasNumericChars = false;
    boolean hasSpecialChars = false;
    int testBits = 0;
    int testLowerBit = 0x04 & tokenProperties;
    int testLeadUpperBit = 0x01 & tokenProperties;
    testNumericBit = 0x08 & tokenProperties;
    testSpecialCharsBit = 0x10 & tokenProperties;
    // Only bits 0x08 and 0x10 decide the result. Example: properties 0x05 give true; 0x0C and 0x11
    // give false.
    if ((testNumericBit > 0) || (testSpecialCharsBit > 0)) {
      // Token is not a plain word
      return false;
    } else {
      return true;
    }

  } // end of isPlainWord method

  /*
   * Remove excessive periods from a string, one of which must be kept, at end.
   */
  private String removeExcessivePeriods(String inText) {
    char[] sentChars = new char[inText.length()];
    // The output can never be longer than the input, because each input character is copied at
    // most once.
    char[] newSentChars = new char[inText.length()];
    inText.getChars(0, inText.length(), sentChars, 0);

    boolean stringStartsWithPeriod = false;
    if (inText.startsWith(".")) {
      stringStartsWithPeriod = true;
    }

    // Now copy characters to a new buffer, making sure that only one space or
    // period precedes each non-whitespace character, and there is always a period
    // at the end of the string.
    int numCharsCopied = 0;
    boolean justCopiedSpaceOrPeriod = false;
    boolean foundOtherCharThanPeriodOrSpace = false;

    // After a space or period is copied, later periods are dropped and spaces are still copied,
    // until some other character clears the flag. Example: "a . . b" becomes "a   b" here and "a
    // b." after the steps below. Leading spaces and periods are dropped only when the text starts
    // with a period.
    for (int i = 0; i < sentChars.length; i++) {
      if (stringStartsWithPeriod && !foundOtherCharThanPeriodOrSpace) {
        if ((sentChars[i] != (char) 32) && (sentChars[i] != (char) 46)) {
          // We have copied the first character in the string, which is other
          // than a period or whitespace, if any
          // This first space and/or any subsequent character can be copied.
          newSentChars[numCharsCopied] = sentChars[i];
          ++numCharsCopied;
          foundOtherCharThanPeriodOrSpace = true;
        }
        // Else this is a period or space preceding any char other than space
        // or period, so don't copy it.
      } else if (justCopiedSpaceOrPeriod) {
        // This is not the first character, but may be a space or period. If it
        // is,
        // then the previous char was a space or period, so this character should
        // not be copied
        if (sentChars[i] != (char) 46) {
          // We have copied a character which is not a period, so we can copy
          // this character
          newSentChars[numCharsCopied] = sentChars[i];
          ++numCharsCopied;

          // Is this char a space?
          if (sentChars[i] != (char) 32) {
            // No, it's some other char, so reset the justCopiedSpace flag to
            // false
            justCopiedSpaceOrPeriod = false;
          }
          // else don't reset the flag, because we just saw a space
        } // end if we have a character other than a period; we copied it
        // else we just had a period, postpone resetting the Flag

      } // end if this is not the first character or the first character follows a
        // space or period
      else {
        // just copy the character
        newSentChars[numCharsCopied] = sentChars[i];
        ++numCharsCopied;
        if ((sentChars[i] == (char) 32) || (sentChars[i] == (char) 46)) {
          // We just copied a space or period, so set flag so that the next char
          // won't be a period.
          justCopiedSpaceOrPeriod = true;
        }
      } // end else this is not the first character or the first character follows
        // a space or period
    } // end of "for" loop through each character in original string

    String formattedSentence = new String(newSentChars, 0, numCharsCopied);

    // If this formattedSentence string does not end with punctuation, then
    // add a period.
    boolean sentenceEndsWithPunctuation = false;
    if ((formattedSentence.endsWith(".")) || (formattedSentence.endsWith("?"))
        || (formattedSentence.endsWith("!"))) {
      sentenceEndsWithPunctuation = true;
    } // end if we found a punctuation mark at end of sentence
    if (!sentenceEndsWithPunctuation) {
      // Trimming first stops a trailing space from ending up before the added period. Empty input,
      // or input made only of periods, becomes ".".
      formattedSentence = formattedSentence.trim() + ".";
    }
    // Dropping periods can leave space runs, for example "a . b" gives "a  b", so they are
    // collapsed last.
    formattedSentence = removeExtraSpaces(formattedSentence);
    return formattedSentence;
  }

  /*
   * Remove excessive periods from a string, one of which must be kept, at end.
   * Then need to re-map existing keywords to the new string. Counter gets off
   * by one each time a preceding period or space is removed.
   */
  private SentFragTermCandidate removeExcessivePeriodsFromKeywordSentence(
      SentFragTermCandidate thisSentFrag) {
    int[] keywordInSentFragStart = thisSentFrag.getSentFragStart();
    int[] keywordInSentFragEnd = thisSentFrag.getSentFragEnd();
    String inText = thisSentFrag.getSentFragText();
    float sentScore = thisSentFrag.getSentFragScore();
    int sentNum = thisSentFrag.getSentFragNum();

    // Shifts go into copies so that the original positions stay valid for the range test above.
    // Both arrays are indexed by the start array's length, so the end array must have at least as
    // many entries as the start array.
    int[] newKeywordStart = new int[keywordInSentFragStart.length];
    int[] newKeywordEnd = new int[keywordInSentFragEnd.length];
    System.arraycopy(keywordInSentFragStart, 0, newKeywordStart, 0,
        keywordInSentFragStart.length);
    System.arraycopy(keywordInSentFragEnd, 0, newKeywordEnd, 0,
        keywordInSentFragEnd.length);

    char[] sentChars = new char[inText.length()];
    char[] newSentChars = new char[inText.length()];
    inText.getChars(0, inText.length(), sentChars, 0);

    boolean stringStartsWithPeriod = false;
    if (inText.startsWith(".")) {
      stringStartsWithPeriod = true;
    }

    // Now copy characters to a new buffer, making sure that only one space or
    // period precedes each non-whitespace character, and each keyword's start
    // and end position is adjusted by the number of excess periods or spaces
    // each one follows.
    int numCharsCopied = 0;
    boolean justCopiedSpaceOrPeriod = false;
    boolean foundOtherCharThanPeriodOrSpace = false;

    for (int i = 0; i < sentChars.length; i++) {
      // Is the current position also a key position in a keyword? If so, then reset
      // justCopiedSpaceOrPeriod to false so that the current char doesn't
      // get deleted.
      for (int j = 0; j < keywordInSentFragStart.length; j++) {
        // Positions are tested against the original keyword arrays, not the shifted copies,
        // because i indexes the original text. Any character with start <= i <= end (end is
        // inclusive) is always copied, even a space or period, because both flags are forced here
        // so the copy branch is taken.
        if ((i >= keywordInSentFragStart[j]) && (i <= keywordInSentFragEnd[j])) {
          justCopiedSpaceOrPeriod = false;
          foundOtherCharThanPeriodOrSpace = true;
        }
      }

      if (stringStartsWithPeriod && !foundOtherCharThanPeriodOrSpace) {
        if ((sentChars[i] == (char) 32) || (sentChars[i] == (char) 46)) {
          // This is a period or space preceding any char other than space
          // or period, so don't copy it.
          // Move every keyword start or end position ahead of the current
          // character back by one.
          for (int j = 0; j < keywordInSentFragStart.length; j++) {
            // Only keywords starting after the removed character move left by one; a keyword
            // covering i never loses a character. Example: "..  Foo bar" with "bar" at 8..10 drops
            // four leading characters, so "bar" moves to 4..6 in "Foo bar".
            if (i < keywordInSentFragStart[j]) {
              --newKeywordStart[j];
              --newKeywordEnd[j];
            }
          } // end "loop" through all keyword positions
        } else {
          // First character in the string other than a period or whitespace;
          // it and any subsequent character can be copied.
          newSentChars[numCharsCopied] = sentChars[i];
          ++numCharsCopied;
          foundOtherCharThanPeriodOrSpace = true;
        }
      } // end if the string begins with a period and some preceding space or period
      else if (justCopiedSpaceOrPeriod) {
        // This is not the first character, but may be a space or period. If it
        // is,
        // then the previous char was a space or period, so this character should
        // not be copied
        if (sentChars[i] != (char) 46) {
          // We have copied a character which is not a period, so we can copy
          // this character
          newSentChars[numCharsCopied] = sentChars[i];
          ++numCharsCopied;

          // Is this char a space?
          if (sentChars[i] != (char) 32) {
            // No, it's some other char, so reset the justCopiedSpace flag to
            // false
            justCopiedSpaceOrPeriod = false;
          }
          // else don't reset the flag, because we just saw a space
        } // end if we have a character other than a period; we copied it
        else {
          // This character is a period, so don't copy it. Move every keyword
          // start or end position ahead of the current character back by one.
          for (int j = 0; j < keywordInSentFragStart.length; j++) {
            // Same shift as for a leading period: a period dropped after a space or period pulls
            // every later keyword one place left.
            if (i < keywordInSentFragStart[j]) {
              --newKeywordStart[j];
              --newKeywordEnd[j];
            }
          } // end "loop" through all keyword positions
        } // end else we just had a period, postpone resetting the Flag
      } // end if this is not the first character or the first character follows a
        // space or period
      else {
        // just copy the character
        newSentChars[numCharsCopied] = sentChars[i];
        ++numCharsCopied;
        if ((sentChars[i] == (char) 32) || (sentChars[i] == (char) 46)) {
          // We just copied a space or period, so set flag so that the next char
          // won't be a period.
          justCopiedSpaceOrPeriod = true;
        }
      } // end else this is not the first character or the first character follows
        // a space or period
    } // end of "for" loop through each character in original string

    String formattedSentence = new String(newSentChars, 0, numCharsCopied);

    // If this formattedSentence string does not end with punctuation, then
    // add a period.
    boolean sentenceEndsWithPunctuation = false;
    if ((formattedSentence.endsWith(".")) || (formattedSentence.endsWith("?"))
        || (formattedSentence.endsWith("!"))) {
      sentenceEndsWithPunctuation = true;
    } // end if we found a punctuation mark at end of sentence

    if (!sentenceEndsWithPunctuation) {
      // Add a final period if there is none.
      formattedSentence = formattedSentence.trim() + ".";
    }
    // Remove extra spaces between every pair of words
    SentFragTermCandidate newSentCandidate = new SentFragTermCandidate(formattedSentence,
        sentNum, sentScore, newKeywordStart, newKeywordEnd);
    // Space runs are collapsed in a second pass, which shifts positions again. The final period is
    // appended after every keyword, so it never moves one. Trimming before that period can remove
    // leading spaces without shifting the positions.
    newSentCandidate = removeExtraSpacesFromKeywordSentence(newSentCandidate);

    return newSentCandidate;
  }

  /*
   * Remove extra spaces from a string.
   */
  private String removeExtraSpaces(String inSentence) {
    // Trimming first means the copy below never emits a leading or trailing space. Only char 32
    // counts as a space; tabs and other whitespace pass through unchanged. Example: "  a   b "
    // becomes "a b".
    inSentence = inSentence.trim();

    char[] sentChars = new char[inSentence.length()];
    char[] newSentChars = new char[inSentence.length()];
    inSentence.getChars(0, inSentence.length(), sentChars, 0);

    // Now copy characters to a new buffer, making sure that only one space
    // precedes each non-whitespace character
    int numCharsCopied = 0;
    boolean justCopiedSpace = false;
    for (int i = 0; i < sentChars.length; i++) {
      if (justCopiedSpace) {
        // This is not the first character, and the previous char was a space.
        if (sentChars[i] != (char) 32) {
          // We have copied a character which is not a space, so we can copy
          // this character
          newSentChars[numCharsCopied] = sentChars[i];
          ++numCharsCopied;
          justCopiedSpace = false;

        } // end if we have a character other than a space; we copied it
        // else this is a space following another previous space, so don't
        // copy it.
      } else {
        // Just copy the character
        newSentChars[numCharsCopied] = sentChars[i];
        ++numCharsCopied;
        if (sentChars[i] == (char) 32) {
          justCopiedSpace = true;
        } else {
          justCopiedSpace = false;
        }
      }
    }
    String formattedSentence = new String(newSentChars, 0, numCharsCopied);
    return formattedSentence;
  }

  /*
   * Remove extra spaces from a string adjusting the positions of the keywords.
   * Counter gets off by one each time a preceding space is removed.
   */
  private SentFragTermCandidate removeExtraSpacesFromKeywordSentence(
      SentFragTermCandidate thisSentFrag) {
    int[] keywordInSentFragStart = thisSentFrag.getSentFragStart();
    int[] keywordInSentFragEnd = thisSentFrag.getSentFragEnd();
    String inSentence = thisSentFrag.getSentFragText();
    float sentScore = thisSentFrag.getSentFragScore();
    int sentNum = thisSentFrag.getSentFragNum();

    int[] newKeywordStart = new int[keywordInSentFragStart.length];
    int[] newKeywordEnd = new int[keywordInSentFragEnd.length];
    System.arraycopy(keywordInSentFragStart, 0, newKeywordStart, 0,
        keywordInSentFragStart.length);
    System.arraycopy(keywordInSentFragEnd, 0, newKeywordEnd, 0,
        keywordInSentFragEnd.length);

    // Unlike removeExtraSpaces, this text is not trimmed; trimming would move every keyword
    // without the shift below. A leading space run therefore collapses to one space instead of
    // vanishing.
    char[] sentChars = new char[inSentence.length()];
    char[] newSentChars = new char[inSentence.length()];
    inSentence.getChars(0, inSentence.length(), sentChars, 0);

    // Now copy characters to a new buffer, making sure that only one space
    // precedes each non-whitespace character, and each keyword's start
    // and end position is adjusted by the number of excess spaces
    // each one follows.
    int numCharsCopied = 0;
    boolean justCopiedSpace = false;
    for (int i = 0; i < sentChars.length; i++) {
      // Is the current position also a key position in a keyword? If so, then reset
      // justCopiedSpace to false so that the current char doesn't
      // get deleted.
      for (int j = 0; j < keywordInSentFragStart.length; j++) {
        // As in the period pass, characters inside a keyword range are always copied, so a space
        // run inside a keyword is kept whole.
        if ((i >= keywordInSentFragStart[j]) && (i <= keywordInSentFragEnd[j])) {
          justCopiedSpace = false;
        }
      }

      if (justCopiedSpace) {
        // Each dropped space shifts every later keyword left by one. Example: "a   bc" with "bc"
        // at 4..5 drops the spaces at 2 and 3, giving "a bc" with "bc" at 2..3.
        if (sentChars[i] == (char) 32) {
          for (int j = 0; j < keywordInSentFragStart.length; j++) {
            if (i < keywordInSentFragStart[j]) {
              // The current character is before this keyword, so adjust positions
              --newKeywordStart[j];
              --newKeywordEnd[j];
            }
          } // end "loop" through all keyword entries
          // justCopiedSpace remains true
        } else { // last character was a space, but this char isn't: copy this char
          // Just copy the character
          newSentChars[numCharsCopied] = sentChars[i];
          ++numCharsCopied;
          justCopiedSpace = false;
        }
      } // end if the last character seen was a space
      else {
        // Just copy the character
        newSentChars[numCharsCopied] = sentChars[i];
        ++numCharsCopied;
        if (sentChars[i] == (char) 32) {
          justCopiedSpace = true;
        } else {
          justCopiedSpace = false;
        }
      } // end if the last character was not a space
    } // end of "for" loop through each character

    String formattedSentence = new String(newSentChars, 0, numCharsCopied);

    SentFragTermCandidate newSentCandidate = new SentFragTermCandidate(formattedSentence,
        sentNum, sentScore, newKeywordStart, newKeywordEnd);
    return newSentCandidate;

  }

  /**
   * *************************************************************************** This private
   * function compacts sentences of all spaces, tabs, form feeds, line feeds and carriage returns
   * into single spaces, and then sends the compacted sentence to have extra periods removed by
   * calling the class function removeExcessivePeriods. If the result does not end with a period,
   * question mark or exclamation mark, a period is added to the end of the sentence.
   * ***************************************************************************
   */
  private String formatSummarySentence(String inSentence) {
    // Trimming before the replacements removes every leading and trailing character up to U+0020,
    // line breaks, tabs and form feeds included. The replaced text therefore has no space at
    // either end.
    inSentence = inSentence.trim();
    inSentence = inSentence.replace('\n', ' ');
    // just in case they are on Unix machine or Windows machine as
    // well.
    inSentence = inSentence.replace('\r', ' ');
    inSentence = inSentence.replace('\t', ' ');
    inSentence = inSentence.replace('\f', ' ');
    char[] sentChars = new char[inSentence.length()];
    char[] newSentChars = new char[inSentence.length()];
    inSentence.getChars(0, inSentence.length(), sentChars, 0);
    int numCharsCopied = 0;
    boolean justCopiedSpace = false;
    // Only the first space of each run is kept, so "a \t\n b" becomes "a b" after the replacements
    // above. The output is never longer than the input, which is why both arrays share its length.
    for (int i = 0; i < sentChars.length; i++) {
      if (justCopiedSpace) {
        if (sentChars[i] == ' ') {
          // Space, so don't copy and don't adjust justCopiedSpace
        } else {
          // Not a space, so copy and set justCopiedSpace to FALSE
          newSentChars[numCharsCopied] = sentChars[i];
          numCharsCopied++;
          justCopiedSpace = false;
        }
      } else {
        newSentChars[numCharsCopied] = sentChars[i];
        numCharsCopied++;
        if (sentChars[i] == ' ') {
          // Space, so set justCopiedSpace to TRUE
          justCopiedSpace = true;
        } else {
          // Not a space, so set justCopiedSpace to FALSE
          justCopiedSpace = false;
        }
      }
    }
    String formattedSentence = new String(newSentChars, 0, numCharsCopied);
    formattedSentence = removeExcessivePeriods(formattedSentence);
    // Only these three marks count as sentence ends, so text ending in a colon or a closing quote
    // still gets a period appended.
    if (!formattedSentence.endsWith(".") && !formattedSentence.endsWith("?")
        && !formattedSentence.endsWith("!")) {
      formattedSentence = formattedSentence + ".";
    }
    return (formattedSentence);
  }

  /**
   * ******************************************************************** This function takes the
   * normalized value of the word's occurrence weight and compresses it for balancing against other
   * scoring contributors into a balanced score component. Non-positive weights become zero.
   * ********************************************************************
   */
  private float normalizeTfIdf(float wordWeight) {
    // Zero, negatives and negative infinity all give 0. NaN fails this test, falls through, and
    // NaN is returned.
    if (wordWeight <= 0) {
      wordWeight = 0;
    } else {
      double dWordWeight = wordWeight;
      // For a positive weight this is half a logistic curve raised by 0.5, so results lie strictly
      // between 0.75 and 1.0. For example, a weight of 1 gives 1 / (2 + 2 * 0.368) + 0.5, about
      // 0.866. Because of the clamp above, weights just above zero map to about 0.75 while zero
      // maps to 0.
      dWordWeight = 1.0 / (2.0 + 2.0 * Math.exp(-dWordWeight)) + 0.5;
      wordWeight = (float) dWordWeight;
    }
    return (wordWeight);
  }

  /*
   * This function returns TRUE if one or more special characters are recognized within the given
   * input string. Special characters include
   * "~<>!@#$%,^&*()-_+=[]{}:;,.?|/\\".
   */
  private boolean startsWithSpecialCharacters(String inTerm) {
    String specialCharacters = "~<>!@#$%,^&*()-_+=[]{}:;,.?|/\\";
    boolean foundSpecialCharacter = false;
    for (int i = 0; i < specialCharacters.length(); i++) {
      // This finds the character anywhere in the term, not only at its start. An empty term
      // returns false. The comma is listed twice, which only repeats one check.
      if (inTerm.indexOf((specialCharacters.substring(i, i + 1))) >= 0) {
        foundSpecialCharacter = true;
        break;
      }
    }
    return (foundSpecialCharacter);
  }

  /*
   * This function returns TRUE if one or more of the special characters '^' or '|' or '*' are
   * recognized within the given input string.
   */
  private boolean containsCertainCharacters(String inTerm) {
    String specialCharacters = "^|*";
    boolean foundSpecialCharacter = false;
    for (int i = 0; i < specialCharacters.length(); i++) {
      // This uses the same anywhere-in-the-string test as above, limited to three characters.
      if (inTerm.indexOf((specialCharacters.substring(i, i + 1))) >= 0) {
        foundSpecialCharacter = true;
        break;
      }
    }
    return (foundSpecialCharacter);
  }

  /**
   * *************************************************************************** This internal
   * function determines whether a sentence begins or ends within one of the given excluded
   * sections of a document, so that those cannot be recommended for representative text.
   *
   * @param annotationSent The sentence to test.
   * @param headingBeginPosition The beginning positions of the excluded sections.
   * @param headingEndPosition The ending positions of the excluded sections.
   * @return A boolean indicating TRUE or FALSE
   *     ***************************************************************************
   */
  private boolean sentenceIsInExcludeSection(AnnotationFS annotationSent,
      Vector headingBeginPosition, Vector headingEndPosition) {
    // Get the beginning and end position features from TCAS.
    Feature startFeature = getTCAS().getBeginFeature();
    Feature endFeature = getTCAS().getEndFeature();
    // Get the begin and end positions stored in this sentence object
    int sentenceBeginPosition = annotationSent.getIntValue(startFeature);
    int sentenceEndPosition = annotationSent.getIntValue(endFeature);
    Integer headingBegin = new Integer(0);
    Integer headingEnd = new Integer(0);
    boolean foundInHeadingSection = false;
    // Loop through all the heading intervals (headingBegin , headingEnd)
    // in the document.
    int sizeHBP = headingBeginPosition.size();
    int sizeHEP = headingEndPosition.size();
    for (int i = 0; i < headingBeginPosition.size(); i++) {
      headingBegin = (Integer) headingBeginPosition.elementAt(i);
      // Begin and end vectors are paired by index and must hold Integer objects. If the end vector
      // is shorter than the begin vector, this throws ArrayIndexOutOfBoundsException.
      headingEnd = (Integer) headingEndPosition.elementAt(i);
      // If the sentence begins or ends within this interval, then return
      // true. We don't have to go on further.
      if ((sentenceBeginPosition >= headingBegin.intValue()
          && sentenceBeginPosition <= headingEnd.intValue())
          || ((sentenceEndPosition >= headingBegin.intValue()
              && sentenceEndPosition <= headingEnd.intValue()))) {
        foundInHeadingSection = true;
        break;
      }
    }
    return (foundInHeadingSection);
  }

  /*
   * This function sorts all sentences in the given vector in place by descending sentence score,
   * using a bubble sort, and returns the same vector.
   */
  protected Vector sortSentencesByScore(Vector vectorToSort) {
    // Get number of elements in the vector and compare to each other
    int i = vectorToSort.size();
    // Each pass moves the lowest remaining score to position i, so the next pass can stop one
    // element earlier.
    while (--i >= 0) {
      for (int j = 0; j < i; j++) {
        // Get objects
        SortedSentence thisSentenceObject = (SortedSentence) vectorToSort.elementAt(j);
        SortedSentence nextSentenceObject = (SortedSentence) vectorToSort.elementAt(j + 1);
        // Strict less-than never swaps equal scores, so ties keep their input order. The vector
        // passed in is itself reordered.
        if (thisSentenceObject.getSentenceScore() < nextSentenceObject.getSentenceScore()) {
          SortedSentence T = (SortedSentence) thisSentenceObject;
          // Process swap
          vectorToSort.setElementAt(nextSentenceObject, j);
          vectorToSort.setElementAt(thisSentenceObject, j + 1);
        }
      }
    }
    // All sorted, return the vector
    return (vectorToSort);
  }

  /**
   * *************************************************************************** This function takes
   * up to numSentences sentence objects from the front of the given vector, skipping any whose
   * sentence text was already taken, and returns them sorted by their order within the document.
   * ***************************************************************************
   */
  protected Vector getTopNSentencesSortedByOrderInDocument(Vector vectorToSort, int numSentences) {
    // Declare a vector as output of Top N sorted by position in document
    Vector sortedTopNSentences = new Vector();
    // Loop through results and build the new Top N list
    int numSelected = 0;
    // The input is expected to be sorted by descending score already, so the first copy of a
    // repeated text is the one kept. A numSentences of 0 or less yields an empty vector. The input
    // vector itself is not reordered.
    khtopNSent: for (int k = 0; numSelected < numSentences && k < vectorToSort.size(); k++) {
      for (int i = 0; i < sortedTopNSentences.size(); i++) {
        SortedSentence thisSentenceObject = (SortedSentence) vectorToSort.elementAt(k);
        SortedSentence T = (SortedSentence) sortedTopNSentences.elementAt(i);
        // Skip sentences whose text is already in the list
        if (thisSentenceObject.getSortedSentence().equals(T.getSortedSentence())) {
          continue khtopNSent;
        }
      }
      sortedTopNSentences.addElement(vectorToSort.elementAt(k));
      numSelected++;
    }
    // Now sort them by order of sentence in the document (not by score)
    // Get number of elements in the vector and compare to each other
    int i = sortedTopNSentences.size();
    while (--i >= 0) {
      for (int j = 0; j < i; j++) {
        // Get objects
        SortedSentence thisSentenceObject = (SortedSentence) sortedTopNSentences.elementAt(j);
        SortedSentence nextSentenceObject = (SortedSentence) sortedTopNSentences.elementAt(j + 1);
        // Compare document sentence orders, and reverse if not in
        // increasing order
        if (thisSentenceObject.getSentenceNumber() > nextSentenceObject.getSentenceNumber()) {
          SortedSentence T = (SortedSentence) thisSentenceObject;
          // Process swap
          sortedTopNSentences.setElementAt(nextSentenceObject, j);
          sortedTopNSentences.setElementAt(thisSentenceObject, j + 1);
        }
      }
    }
    // All sorted, return the vector
    return sortedTopNSentences;
  }

  /*
   * This function gets the number of sentences to select for the summary. If the percentage factor
   * (the second parameter) is 0 or less, the absolute number of sentences is returned. Otherwise
   * the highest sentence number in the document is taken, multiplied by the percentage and rounded
   * to the nearest integer; if an absolute number was also given, the smaller of the two is
   * returned.
   */
  protected int calculateNumSentencesInSummary(int absoluteNumSentences, float percentSentences) {
    int numSents = 0;
    int numSentsToReturn = 0;
    float tempNumSents = 0;
    Float tempFloat = new Float(0);
    // If relative percentage is zero, then use the absolute
    // number of sentences to include and
    // return this.
    if (percentSentences <= 0) {
      // A zero or negative ratio returns the absolute count unchanged, even when that count is
      // also zero.
      return absoluteNumSentences;
    }
    // Get feature
    Feature sentenceSentenceNumberFeature =
        ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(nameSentenceFeatureSentenceNumber);
    // Goto each sentence
    FSIterator iteratorSentence = getTCAS()
        .getAnnotationIndex(((CAS) getTCAS()).getTypeSystem().getType(mSentenceAnnotationTypeName))
        .iterator();
    // Go to last sentence and get the highest sentence number
    iteratorSentence.moveToLast();
    if (iteratorSentence.isValid()) {
      AnnotationFS annotationSentence = (AnnotationFS) iteratorSentence.get();
      // This reads the SentenceNumber feature of the last sentence in annotation-index order, not
      // a count of annotations. With no sentences it stays 0, and 0 is returned below.
      numSents = annotationSentence.getIntValue(sentenceSentenceNumberFeature);
    }
    // See if absolute number of sentences in summary was specified or not.
    if (absoluteNumSentences == 0) {
      // Not so, so we compute this based on the percentage
      // if no sentences found, return zero
      if (numSents == 0) {
        return (0);
      }
      // Get float count of sentences for calculation
      tempNumSents = (float) ((float) numSents * percentSentences);
      // round the result.
      tempFloat = new Float(tempNumSents + 0.5F);
      // intValue truncates toward zero, so adding 0.5 first rounds non-negative values half up.
      numSentsToReturn = tempFloat.intValue();
      return numSentsToReturn;
    } else {
      // it was specified, so we use the smaller value of that number and
      // the computed number of sentences
      if (numSents == 0) {
        return (0);
      }
      // Get float count of sentences for calculation
      tempNumSents = (float) ((float) numSents * percentSentences);
      // round the result.
      tempFloat = new Float(tempNumSents + 0.5F);
      numSentsToReturn = tempFloat.intValue();
      // With an absolute count of 3 and the example above, min(3, 5) gives 3.
      return (Math.min(absoluteNumSentences, numSentsToReturn));
    }
  }

  /**
   * *************************************************************************** This class contains
   * structures to hold information about every term or proper-name candidate eligible to be
   * included in the sentence fragments that represent significant and salient topics within the
   * document: the fragment text, its number, its score and the start and end positions.
   * ***************************************************************************
   */
  private class SentFragTermCandidate {
    private String sentFragText;
    int sentFragNum = 0;
    float sentFragScore = 0;
    private int[] sentFragStart;
    private int[] sentFragEnd;

    /**
     * The declarations here create local variables, so the fields keep their Java defaults: the
     * text and both position arrays are null, and the number and score are 0.
     */
    protected SentFragTermCandidate() {
      String sentFragText = "";
      int sentFragNum = 0;
      float sentFragScore = 0;
      int[] sentFragStart = null;
      int[] sentFragEnd = null;
    }

    /**
     * The position arrays are stored by reference, so later changes to the caller's arrays show
     * through the getters.
     */
    protected SentFragTermCandidate(String inSentFragText, int inSentFragNum, float inSentFragScore,
        int[] inSentFragStart, int[] inSentFragEnd) {
      sentFragText = inSentFragText;
      sentFragStart = inSentFragStart;
      sentFragEnd = inSentFragEnd;
      sentFragNum = inSentFragNum;
      sentFragScore = inSentFragScore;
    }

    public String getSentFragText() {
      return (sentFragText);
    }

    public int getSentFragNum() {
      return (sentFragNum);
    }

    public float getSentFragScore() {
      return (sentFragScore);
    }

    public int[] getSentFragStart() {
      return (sentFragStart);
    }

    public int[] getSentFragEnd() {
      return (sentFragEnd);
    }

    /**
     * Only the text and positions are replaced; the fragment number and score keep their current
     * values.
     */
    public void setSentFragTerm(String inSentFragText, int[] inSentFragStart,
        int[] inSentFragEnd) {
      sentFragText = inSentFragText;
      sentFragStart = inSentFragStart;
      sentFragEnd = inSentFragEnd;
    }
  }

  /**
   * ************************************************* This class contains the score and text of a
   * keyword, and the beginning and ending character positions within its sentence fragment for
   * highlighting.
   * *************************************************
   */
  private class ScoredKeyword {
    private String keywordText = "";
    private int keywordNum = 0;
    private float keywordScore = 0;
    private int keywordStart = 0;
    private int keywordEnd = 0;

    public ScoredKeyword(String inKeywordText, int inKeywordNum, float inKeywordScore,
        int inKeywordStart, int inKeywordEnd) {
      keywordText = inKeywordText;
      keywordNum = inKeywordNum;
      keywordScore = inKeywordScore;
      keywordStart = inKeywordStart;
      keywordEnd = inKeywordEnd;
    }

    public String getKeywordText() {
      return (keywordText);
    }

    public int getKeywordNum() {
      return (keywordNum);
    }

    public float getKeywordScore() {
      return (keywordScore);
    }

    public int getKeywordStart() {
      return (keywordStart);
    }

    public int getKeywordEnd() {
      return (keywordEnd);
    }
  }
}
