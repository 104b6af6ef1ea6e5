package com.ibm.watson.sumit.summary;

import com.ibm.uima.UIMAFramework;
import com.ibm.uima.analysis_engine.ResultSpecification;
import com.ibm.uima.analysis_engine.annotator.AnnotatorConfigurationException;
import com.ibm.uima.analysis_engine.annotator.AnnotatorContext;
import com.ibm.uima.analysis_engine.annotator.AnnotatorContextException;
import com.ibm.uima.analysis_engine.annotator.AnnotatorInitializationException;
import com.ibm.uima.analysis_engine.annotator.AnnotatorProcessException;
import com.ibm.uima.analysis_engine.annotator.TextAnnotator_ImplBase;
import com.ibm.uima.cas.CAS;
import com.ibm.uima.cas.FSIterator;
import com.ibm.uima.cas.Feature;
import com.ibm.uima.cas.FeatureStructure;
import com.ibm.uima.cas.Type;
import com.ibm.uima.cas.text.AnnotationFS;
import com.ibm.uima.cas.text.TCAS;
import com.ibm.uima.util.Logger;
import java.util.Locale;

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
  private boolean isCASPopulatedWithTokenAnnotations(TCAS tCAS) { 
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
        return (inText.substring(0, excludeBeginPos)) + inText.substring(excludeEndPos) + 1;
      }
    } else if (excludeBeginPos < inText.length() - 1) {
      return inText.substring(excludeBeginPos);
    } else {
      return inText;
    }
  }
}
