/*
 * Splits a document into topic segments by lexical cohesion and records each one as a
 * TopicSegmentAnnotation in the CAS. process checks the configuration, reads token, sentence and
 * paragraph counts, picks a block size and builds a padded list of non-stopword stems.
 * calcCohesionCurve then gives every sentence a penalty: a seed set by its structural role plus a
 * scaled cosine between the stems in the block before it and the block after it. segmentSplit
 * recursively cuts the sentence range at the lowest-penalty sentence, keeping at least FENCE_SIZE
 * tokens on each side. removeExtraSegments then drops segments that enclose others, and
 * setSegmentNumbers numbers what is left. initialize and typeSystemInit must run before process.
 */
package com.ibm.watson.sumit.summary;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.ResultSpecification;
import org.apache.uima.analysis_engine.annotator.AnnotatorConfigurationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorContext;
import org.apache.uima.analysis_engine.annotator.AnnotatorInitializationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorProcessException;
import com.ibm.uima.analysis_engine.annotator.TextAnnotator_ImplBase;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;

import java.util.Locale;
import java.util.Vector;

/**
 * Configuration lives in fields set by initialize, and type and feature handles in fields set by
 * typeSystemInit; per-document data travels through method arguments and the CAS indexes, so
 * nothing from one process call is carried into the next.
 */
public class TopicSegmentor extends TextAnnotator_ImplBase {

  /**
   * Resolved by typeSystemInit from the type names below; initialization fails if any of these
   * seven types is missing from the type system.
   */
  private Type mCasTokenType; 
  private Type mCasSentenceType; 
  private Type mCasParagraphType; 
  private Type mCasHeadingType; 
  private Type mCasTitleType; 
  private Type mCasTopicSegmentType; 
  private Type mCasSectionType; 

  /**
   * Begin and end come from the CAS itself; the others are resolved by full name in typeSystemInit
   * and may be null if the type system lacks the feature.
   */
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
  private Feature mTopicSegmentSegmentNumberFeature;
  private Feature mSectionSectionNumberFeature;
  private Feature mSectionSectionLabelFeature;
  // Name of the Feature Structure type for Token Annotation
  private String mTokenAnnotationTypeName = "TokenAnnotation";

  // Name of the Feature Structure type for Sentence Annotation
  private String mSentenceAnnotationTypeName = "SentenceAnnotation";

  // Name of the Feature Structure type for Paragraph Annotation
  private String mParagraphAnnotationTypeName = "ParagraphAnnotation";

  // Name of the Feature Structure type for Heading Annotation
  private String mHeadingAnnotationTypeName = "HeadingAnnotation";

  // Name of the Feature Structure type for Title Annotation
  private String mTitleAnnotationTypeName = "TitleAnnotation";
  // Name of the Feature Structure type for Topic Segment Annotation
  private String mTopicSegmentAnnotationTypeName =
        "TopicSegmentAnnotation";
  // Name of the Feature Structure type for Section Annotation
  private String mSectionAnnotationTypeName = "SectionAnnotation";
  /**
   * Full feature names take the "TypeName:FeatureName" form that getFeatureByFullName expects, so
   * each prefix must match the type name field above.
   */
  private String nameTokenFeatureTokenNumber = "TokenAnnotation:TokenNumber";
  private String nameTokenFeatureStemm = "TokenAnnotation:Stemm";
  private String nameTokenFeatureStopwordToken = 
        "TokenAnnotation:StopwordToken";
  private String nameTokenFeatureTokenProperties =
        "TokenAnnotation:TokenProperties";
  private String nameSentenceFeatureSentenceNumber =
        "SentenceAnnotation:SentenceNumber";
  private String nameSentenceFeatureEndPunctuation =
        "SentenceAnnotation:EndPunctuation";
  private String nameSentenceFeaturePositiveSentenceScores =
        "SentenceAnnotation:PositiveSentenceScores";
  private String nameSentenceFeatureNegativeSentenceScores =
        "SentenceAnnotation:NegativeSentenceScores";
  private String nameParagraphFeatureParagraphNumber =
        "ParagraphAnnotation:ParagraphNumber";
  private String nameHeadingFeatureHeadingLevel =
        "HeadingAnnotation:HeadingLevel";
  private String nameTopicSegmentFeatureSegmentNumber =
      "TopicSegmentAnnotation:SegmentNumber";
  private String nameSectionFeatureSectionNumber =
      "SectionAnnotation:SectionNumber";
  private String nameSectionFeatureSectionLabel =
      "SectionAnnotation:SectionLabel";
  /**
   * Filled from LanguageCode in initialize through LanguageLookup.
   */
  private Locale mLocale = null;
  /**
   * Kept so that reconfigure can call initialize again with the same context.
   */
  private AnnotatorContext mContext = null;
  private String mLanguageCode = "";
  private int mSummaryType = -1; // 1 - MostSalientSentences
  /**
   * A value of 0 or less lets getBlockSize derive the block size from the document; a positive
   * value is used as given.
   */
  private int mTopicSegmentBlockSize = 0;
  /**
   * Together with mRepresentDifferentSegments, this decides whether process runs at all: weight 0
   * with the flag false means no segments are needed.
   */
  private Float mWeightTopScoreInSegment = new Float(0); //default
  private Boolean mRepresentDifferentSegments  = new Boolean(false); //default
  /**
   * Only the substring ":topics" is checked, and it switches on the console dumps in process and
   * setSegmentNumbers.
   */
  private String mDebugPrint = "";
  private boolean mDebugPrintTopics = false;
  private String mLogger = "";

  /**
   * Structural roles a sentence can have; getSentenceType picks one, and getSentenceSeedPenalty
   * maps it to a starting penalty.
   */
  private static final int SENT_TYPE_SEGMENT_FIRST    = 0;
  private static final int SENT_TYPE_PARAGRAPH_FIRST  = 1;
  private static final int SENT_TYPE_SECTION_FIRST    = 2;
  private static final int SENT_TYPE_DOCUMENT_TITLE   = 3;
  private static final int SENT_TYPE_SECTION_HEADING  = 4;
  private static final int SENT_TYPE_NORMAL           = 5;

  /**
   * Seed penalties are the starting value of each sentence's penalty before the cohesion term is
   * added. findMinimalPenalty takes the lowest total, so a smaller seed makes a sentence more
   * likely to start a new segment: a heading (0) beats a paragraph start (40), which beats a
   * normal sentence (60).
   */
  private static final float SEGMENT_BREAK_PENALTY_SEGMENT_FIRST = 0.0f;
  private static final float SEGMENT_BREAK_PENALTY_PARAGRAPH_FIRST = 40.0f;
  private static final float SEGMENT_BREAK_PENALTY_SECTION_FIRST = 100.0f;
  private static final float SEGMENT_BREAK_PENALTY_DOCUMENT_TITLE = 40.0f;
  private static final float SEGMENT_BREAK_PENALTY_SECTION_HEADING = 0.0f;
  private static final float SEGMENT_BREAK_PENALTY_NORMAL = 60.0f;

  /**
   * Minimum distance, in tokens, between either end of the span being split and any candidate
   * break sentence.
   */
  private static final int FENCE_SIZE = 90;
  /**
   * Bounds for a computed block size; a configured positive block size is not clamped.
   */
  private static final int CALC_BLOCK_SIZE_MIN = 150;
  private static final int CALC_BLOCK_SIZE_MAX = 250;

  /**
   * The cohesion ratio lies between 0 and 1 for these non-negative counts, so this scales it to a
   * penalty of 0 to 64 added on top of the seed.
   */
  private static final float PENALTY_MULTIPLIER = 64.0f;  

  /**
   * Initialize this annotator.
   * @param aCAS Common Analysis System - The data structure that contains the document
   *             text and the contains the annotations.
   * @param aContext annotator context
   * @throws AnnotatorConfigurationException
   * @throws AnnotatorInitializationException
   */
  public void initialize(CAS aCAS, AnnotatorContext aContext)
    throws AnnotatorConfigurationException, AnnotatorInitializationException
  {

    // The superclass stores the context first, so the getContext calls below see the context
    // passed in here.
    super.initialize(aCAS, aContext);

    // Get configuration parameters
    String aLanguageCode = "";
    Integer summaryType = new Integer(-1); 
    Integer topicSegmentBlockSize = new Integer(0);
    // Any failure to read or cast a parameter, such as a type other than the one cast to, is
    // logged and rethrown as a configuration exception, so the annotator never runs
    // half-configured.
    try {
      summaryType = (Integer) getContext().getConfigParameterValue("SummaryType");
      aLanguageCode = (String) getContext().getConfigParameterValue("LanguageCode");
      topicSegmentBlockSize = (Integer) getContext().getConfigParameterValue("TopicSegmentBlockSize");
      mWeightTopScoreInSegment = (Float) getContext().getConfigParameterValue("WeightTopScoreInSegment");
      mRepresentDifferentSegments = (Boolean) getContext().getConfigParameterValue("RepresentDifferentSegments");
      mLogger = (String) getContext().getConfigParameterValue("Logger");
      mDebugPrint = (String) getContext().getConfigParameterValue("DebugPrint");
    } catch (Exception e) {
      UIMAFramework.getLogger().log("Unable to get congifuration parameters in" +
      		"TopicSegmentor"); 
      throw new AnnotatorConfigurationException(e);
    }

    mLanguageCode = aLanguageCode;
    // Auto-unboxing converts the Integer parameters into the int fields.
    mSummaryType = summaryType;
    mTopicSegmentBlockSize = topicSegmentBlockSize;

    // create the Locale object corresponding to the text language
    LanguageLookup langLookup = new LanguageLookup();
    // Converts the configured language code into the Locale kept in mLocale.
    mLocale = langLookup.getLocale(mLanguageCode);

    // Get annotator context
    mContext = aContext;

    // Topic debug output is enabled whenever DebugPrint contains ":topics" anywhere, for example
    // "x:topics:y".
    if(mDebugPrint.indexOf(":topics")>=0){
      mDebugPrintTopics = true;
    }
  }

  /**
   * Method used to reconfigure this annotator when runtime changes to configuration occur.
   * @param aChangedParams - names of configuration parameters that have been modified
   * @throws AnnotatorConfigurationException
   * @throws AnnotatorInitializationException 
   */
  public void reconfigure(String[] aChangedParams)
    throws AnnotatorConfigurationException, AnnotatorInitializationException
  {
    // destroy existing instance
    destroy();

    // reinitialize
    CAS aCAS = (CAS) getTCAS();
    // Parameters are re-read through the stored context after destroy, and type handles are then
    // resolved again, so the order destroy, initialize, typeSystemInit is kept.
    initialize(aCAS, mContext);

    // type system objects need to be re-initialized
    typeSystemInit();
  }

  /**
   * Looks up the annotation types and features used by this annotator.
   * @throws AnnotatorConfigurationException
   * @throws AnnotatorInitializationException 
   */
  public void typeSystemInit()
    throws AnnotatorConfigurationException, AnnotatorInitializationException
  {
    // get type objects

    mCasTokenType = ((CAS) getTCAS()).getTypeSystem().getType(mTokenAnnotationTypeName);
    // Each required type is checked in turn; the first missing one raises an initialization
    // exception naming this class and the type name.
    if (mCasTokenType == null) {
      throw new AnnotatorInitializationException(
          "annotator_ex_type_not_found",
          new Object[] {this.getClass().getName(), mTokenAnnotationTypeName });
    }
    mCasSentenceType = ((CAS) getTCAS()).getTypeSystem().getType(mSentenceAnnotationTypeName);
    if (mCasSentenceType == null) {
      throw new AnnotatorInitializationException(
          "annotator_ex_type_not_found",
          new Object[] {this.getClass().getName(), mSentenceAnnotationTypeName });
    }
    mCasParagraphType = ((CAS) getTCAS()).getTypeSystem().getType(mParagraphAnnotationTypeName);
    if (mCasParagraphType == null) {
      throw new AnnotatorInitializationException(
          "annotator_ex_type_not_found",
          new Object[] {this.getClass().getName(), mParagraphAnnotationTypeName });
    }
    mCasHeadingType = ((CAS) getTCAS()).getTypeSystem().getType(mHeadingAnnotationTypeName);
    if (mCasHeadingType == null) {
      throw new AnnotatorInitializationException(
          "annotator_ex_type_not_found",
          new Object[] {this.getClass().getName(), mHeadingAnnotationTypeName });
    }
    mCasTitleType = ((CAS) getTCAS()).getTypeSystem().getType(mTitleAnnotationTypeName);
    if (mCasTitleType == null) {
      throw new AnnotatorInitializationException(
          "annotator_ex_type_not_found",
          new Object[] {this.getClass().getName(), mTitleAnnotationTypeName });
    }
    mCasTopicSegmentType = ((CAS) getTCAS()).getTypeSystem().getType(
     mTopicSegmentAnnotationTypeName);
    if (mCasTopicSegmentType == null) {
      throw new AnnotatorInitializationException(
          "annotator_ex_type_not_found",
          new Object[] {this.getClass().getName(), mTopicSegmentAnnotationTypeName });
    }
    mCasSectionType = ((CAS) getTCAS()).getTypeSystem().getType(mSectionAnnotationTypeName);
    if (mCasSectionType == null) {
      throw new AnnotatorInitializationException(
          "annotator_ex_type_not_found",
          new Object[] {this.getClass().getName(), mSectionAnnotationTypeName });
    }
    // look up features
    mStartFeature = getTCAS().getBeginFeature();
    mEndFeature = getTCAS().getEndFeature();

    // Feature lookups are not checked for null here, unlike the type lookups above.
    mTokenTokenNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameTokenFeatureTokenNumber);
    mTokenStemmFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameTokenFeatureStemm);
    mTokenStopwordTokenFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameTokenFeatureStopwordToken);
    mTokenTokenPropertiesFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameTokenFeatureTokenProperties);
    mSentenceSentenceNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameSentenceFeatureSentenceNumber);
    mSentencePositiveSentenceScoresFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameSentenceFeaturePositiveSentenceScores);
    mSentenceNegativeSentenceScoresFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameSentenceFeatureNegativeSentenceScores);
    mSentenceEndPunctuationFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameSentenceFeatureEndPunctuation);
    mParagraphParagraphNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameParagraphFeatureParagraphNumber);
    mHeadingHeadingLevelFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
      nameHeadingFeatureHeadingLevel);
    mTopicSegmentSegmentNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameTopicSegmentFeatureSegmentNumber);
    mSectionSectionNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameSectionFeatureSectionNumber);   
    mSectionSectionLabelFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameSectionFeatureSectionLabel);
  }

  /**
   * Runs once per document and writes TopicSegmentAnnotations into the CAS. It returns early
   * without writing anything when the summary type is not 1, when segments are not needed, or when
   * no tokens are numbered.
   */
  public void process(ResultSpecification aResultSpec)
    throws AnnotatorProcessException
  {
    int numTokensInDoc = 0;
    int numParagraphsInDoc = 0;
    int numSentencesInDoc = 0;
    int numSectionsInDoc = 0;
    int numSegmentsInDoc = 0;
    int segmentInitialSentence = 0;
    int segmentFinalSentence = 0;
    
    // Only summary type 1 (most salient sentences) uses topic segments.
    if(mSummaryType != 1){
      UIMAFramework.getLogger().log("*** TopicSegmentor not running because" +
      " requested summary type not most salient sentences");
      return;
    }
    // Segments are used only for weighting the top score per segment or for representing different
    // segments; if both are off, the work is skipped.
    if(mWeightTopScoreInSegment.floatValue()== 0 && !mRepresentDifferentSegments){
      UIMAFramework.getLogger().log("*** TopicSegmentor not running because" +
        " TopicSegmentAnnotations not needed for this summary.");
      return;
    }
    // This is the TokenNumber of the last token in the index, and it sizes the word list, so
    // tokens are expected to be numbered 1..N.
    numTokensInDoc = getNumTokensInDoc(getTCAS());
    if(numTokensInDoc <=0){
      UIMAFramework.getLogger().log("*** TopicSegmentor not running because" +
        " no tokens were found");
      return;
    }
    numSentencesInDoc = getNumSentencesInDoc(getTCAS());
    UIMAFramework.getLogger().log("*** TopicSegmentor.process: - numSentencesInDoc="+numSentencesInDoc);
    numParagraphsInDoc = getNumParagraphsInDoc(getTCAS());
    UIMAFramework.getLogger().log("*** TopicSegmentor.process: - numParagraphsInDoc="+numParagraphsInDoc);
    
    // For example, with no configured size, 2000 tokens and 10 paragraphs give 200.
    int blockSize = getBlockSize(mTopicSegmentBlockSize, numTokensInDoc, numParagraphsInDoc);
    // The list is padded by blockSize empty slots at each end, so the before and after blocks of
    // every sentence stay inside the array.
    String[] wordList = createWordList(numTokensInDoc, blockSize);
    
    if(mDebugPrintTopics){
      for(int i = 0; i<wordList.length; ++i){
        if(wordList[i] == null){
          System.out.println("wordList["+String.valueOf(i)+"]=NULL");
        } else {
          System.out.println("wordList["+String.valueOf(i)+"]="+wordList[i]);
        }
      }
    }

    Vector segmentPossibleSentenceBreaks = null;
    
    // Returns one SegmentSentenceInfo per sentence in index order; element i holds the sentence
    // whose 1-based position is i+1, and segmentSplit relies on this position mapping.
    segmentPossibleSentenceBreaks =calcCohesionCurve(wordList, blockSize);

    if(mDebugPrintTopics){
      System.out.println("segmentPossibleSentenceBreaks.size()=" + 
        String.valueOf(segmentPossibleSentenceBreaks.size()));
      for (int i =0; i<segmentPossibleSentenceBreaks.size(); ++i) {
        SegmentSentenceInfo sentInfo = (SegmentSentenceInfo) segmentPossibleSentenceBreaks.elementAt(i);
        System.out.println(String.valueOf(i)+": sentNum=" + String.valueOf(sentInfo.getSentenceNumber()) + 
            " : sentType=" + String.valueOf(sentInfo.getSentenceType()) + " : firstToken=" + 
            String.valueOf(sentInfo.getFirstTokenStartPos()) + " : numTokens=" +
            String.valueOf(sentInfo.getNumTokens()) + " : penalty=" +
            String.valueOf(sentInfo.getPenalty()));
        System.out.println("Sentence text:");
        System.out.println(sentInfo.getSentenceAnnotation().getCoveredText());
      }
    }

    // The first split covers sentence positions 1 through the last SentenceNumber; if
    // SentenceNumber is 0 (no sentences), segmentSplit returns at once.
    segmentInitialSentence  = 1;
    segmentFinalSentence = numSentencesInDoc;
    // Each split writes two segments, and deeper splits write smaller segments nested inside them,
    // so the CAS holds overlapping segments until the next call prunes them.
    segmentSplit(segmentPossibleSentenceBreaks,  segmentInitialSentence, 
      segmentFinalSentence, numTokensInDoc);
    // Pruning must come before numbering so that numbers are assigned only to the segments that
    // remain.
    removeExtraSegments();
    setSegmentNumbers();
    return;
  }

  /**
   * Keeps only the innermost segments: for every segment, any other segment with the same start
   * but a larger end is removed. For example, with segments [0,499], [0,199] and [200,499],
   * [0,499] is removed because [0,199] shares its start.
   */
  private void removeExtraSegments(){
    //want to remove segments that encompass others
    Vector segmentStart = new Vector();
    Vector segmentEnd = new Vector();
    String thisAnnotationType = "";
    Integer tempInteger = new Integer(0);
    int segStartPos = 0;
    int segEndPos = 0;
    Feature startFeature = getTCAS().getBeginFeature();
    Feature endFeature = getTCAS().getEndFeature();
    Feature topicSegmentSegmentNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameTopicSegmentFeatureSegmentNumber);
    FSIterator iteratorTopicSegment = getTCAS().getAnnotationIndex(((CAS) getTCAS()).getTypeSystem().getType(
      mTopicSegmentAnnotationTypeName)).iterator();
    iteratorTopicSegment.moveToFirst();
    while (iteratorTopicSegment.isValid()){
      AnnotationFS annotationSegment = (AnnotationFS) iteratorTopicSegment.get();
      thisAnnotationType = annotationSegment.getType().getName();
      if (thisAnnotationType.equals(mTopicSegmentAnnotationTypeName)){
        // Offsets are copied into lists first so that the index is not changed while this iterator
        // walks it; removeCoveringSegment then runs its own pass over the index for each pair.
        segmentStart.addElement(new Integer(annotationSegment.getIntValue(startFeature)));
        segmentEnd.addElement(new Integer(annotationSegment.getIntValue(endFeature)));
      }
      iteratorTopicSegment.moveToNext();
    }
    // A pair whose segment has already been removed is still processed; this is harmless because
    // the removal only looks at segments that are still indexed.
    for(int i = 0; i< segmentStart.size(); ++i){
      tempInteger = (Integer) segmentStart.elementAt(i);
      segStartPos = tempInteger.intValue();
      tempInteger = (Integer) segmentEnd.elementAt(i);
      segEndPos = tempInteger.intValue();
      removeCoveringSegment(segStartPos, segEndPos);
    }
    return;
  }
  
  /**
   * Numbers the remaining segments 1, 2, 3, … in annotation-index order, which sorts by start
   * offset. This replaces the placeholder values written by addTopicSegmentAnnotationToTCAS.
   */
  private void setSegmentNumbers() throws AnnotatorProcessException{
    Feature startFeature = getTCAS().getBeginFeature();
    Feature endFeature = getTCAS().getEndFeature();
    Feature topicSegmentSegmentNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameTopicSegmentFeatureSegmentNumber);
    FSIterator iteratorTopicSegment = getTCAS().getAnnotationIndex(((CAS) getTCAS()).getTypeSystem().getType(
      mTopicSegmentAnnotationTypeName)).iterator();
    int numTopicSegment = 0;
    iteratorTopicSegment.moveToFirst();
    while (iteratorTopicSegment.isValid()){
      AnnotationFS annotationSegment = (AnnotationFS) iteratorTopicSegment.get();
      // Segments are numbered in the order the iterator returns them.
      numTopicSegment++;
      annotationSegment.setIntValue(topicSegmentSegmentNumberFeature, numTopicSegment);
      iteratorTopicSegment.moveToNext();
    }
    
    int segStart = 0;
    int segEnd = 0;
    int segNum = 0;
    // The second pass only prints each segment and its normalized text when topic debugging is on.
    iteratorTopicSegment.moveToFirst();
    while (iteratorTopicSegment.isValid()){
      AnnotationFS annotationSegment = (AnnotationFS) iteratorTopicSegment.get();
      segStart = annotationSegment.getIntValue(startFeature);
      segEnd = annotationSegment.getIntValue(endFeature);
      segNum = annotationSegment.getIntValue(topicSegmentSegmentNumberFeature);
      if(mDebugPrintTopics){
        System.out.println("\nSegment number " + String.valueOf(segNum) + 
          " : start=" + String.valueOf(segStart) +
          " : end=" + String.valueOf(segEnd) + " :");
        System.out.println("\n" + formatSummarySentence(annotationSegment.getCoveredText()));
      }
      iteratorTopicSegment.moveToNext();
    }
    return;
  }

  /**
   * Normalizes text for debug printing. It trims the text, turns line feeds, carriage returns,
   * tabs and form feeds into spaces, collapses runs of spaces into one, and appends a period
   * unless the text ends in ".", "?" or "!". For example, "  a\tb  c " becomes "a b c.".
   */
  private String formatSummarySentence(String inSentence) {
    String formattedSentence = null;
    
    //trim leading and trailing whitespaces
    //replace tabs, cr, lf with single spaces
    //remove instances of duplicate spaces
    //end sentence with period if no other punctuation
    
    inSentence = inSentence.trim();
    inSentence = inSentence.replace('\n',' '); //lf
    inSentence = inSentence.replace('\r',' ');//cr
    inSentence = inSentence.replace('\t',' ');//tab
    inSentence = inSentence.replace('\f',' ');//formfeed
    
    char[] sentChars = new char[inSentence.length()];
    char[] newSentChars = new char[inSentence.length()];
    
    inSentence.getChars(0, inSentence.length(), sentChars, 0);
    int numCharsCopied = 0;
    boolean justCopiedSpace = false;
    
    // justCopiedSpace is true right after a space has been copied, so the spaces that follow it
    // are dropped; the output buffer never needs more room than the input.
    for(int i = 0; i< sentChars.length; ++i){
      if(justCopiedSpace){
        if(sentChars[i] != ' '){
          newSentChars[numCharsCopied] = sentChars[i];
          ++numCharsCopied;
          justCopiedSpace = false;
        }
      } else {
        newSentChars[numCharsCopied] = sentChars[i];
        ++numCharsCopied;
        if(sentChars[i] == ' '){
          justCopiedSpace = true;
        } else {
          justCopiedSpace = false;
        }
      }
    }
    formattedSentence = new String(newSentChars, 0, numCharsCopied);
    // Empty input yields ".", since an empty string ends with none of the three marks.
    if(!formattedSentence.endsWith(".") && !formattedSentence.endsWith("?") && !formattedSentence.endsWith("!")){
      formattedSentence = formattedSentence + ".";
    }
    
    return formattedSentence;
  }


  /**
   * Recursively splits the sentence span [segmentInitialSentence, segmentFinalSentence], given as
   * 1-based positions in the break list. It chooses the lowest-penalty sentence at least
   * FENCE_SIZE tokens from both ends, writes one segment on each side of it, and recurses into
   * both halves. A span too short to hold such a sentence writes nothing.
   */
  private void segmentSplit(Vector segmentPossibleSentenceBreaks,  
      int segmentInitialSentence, int segmentFinalSentence, int numTokensInThisDoc) throws AnnotatorProcessException{
    
    int firstBreakSentence = 0;
    int lastBreakSentence = 0;
    int theBreakSentence = 0;
    int leftSegmentStart = 0;
    int leftSegmentEnd = 0;
    int rightSegmentStart = 0;
    int rightSegmentEnd = 0;
    

    // A span of one sentence, or an inverted one, cannot be split.
    if (segmentInitialSentence >= segmentFinalSentence){
      return;
    } 
    // Positions are 1-based, so 0 or less is not a sentence.
    if (segmentInitialSentence <= 0) {
      return;
    }
    //the initial sentence number must lie within the possible sentence breaks and
    //the final sentence number must be at least 2 (0 means no possible sentence breaks)
    if (segmentInitialSentence-1 <= segmentPossibleSentenceBreaks.size() &&
        segmentFinalSentence-1 > 0){
    }
    else {
      return;
    }
    // Element position-1 holds the SegmentSentenceInfo for sentence position; token positions are
    // 1-based word indexes, not character offsets.
    SegmentSentenceInfo intitialSentInfo = (SegmentSentenceInfo) segmentPossibleSentenceBreaks.elementAt(segmentInitialSentence-1);
    SegmentSentenceInfo finalSentInfo = (SegmentSentenceInfo) segmentPossibleSentenceBreaks.elementAt(segmentFinalSentence-1);
    
    //now check points between the last position - FENCE_SIZE and first position + FENCE_SIZE
    //if length is more than FENCE_SIZE
    if(segmentFinalSentence != 0 &&
        finalSentInfo.getFirstTokenStartPos() + finalSentInfo.getNumTokens()  > FENCE_SIZE){
      
      //break sentence should be found by running a binary search on the token array of sentences
      //the value searched for is token justPastPossibleBreak - FENCE_SIZE
      
      lastBreakSentence = 
        findSentenceWithToken(segmentPossibleSentenceBreaks, 
            finalSentInfo.getFirstTokenStartPos() +
            finalSentInfo.getNumTokens() - FENCE_SIZE, numTokensInThisDoc);
      // Example: if the span starts at token 1 and the document has 500 tokens, 1+90 < 500, so the
      // search goes on; a span starting at token 420 would return here.
      if(intitialSentInfo.getFirstTokenStartPos() + FENCE_SIZE  >= numTokensInThisDoc){
        return;
      }
      // The +1 moves the first candidate past the sentence that holds token start+90, so the left
      // part keeps at least FENCE_SIZE tokens. Example: a span from token 1 to token 500 searches
      // from the sentence after the one holding token 91 to the sentence holding token 410.
      firstBreakSentence =
        findSentenceWithToken(segmentPossibleSentenceBreaks, 
            intitialSentInfo.getFirstTokenStartPos() + 
            FENCE_SIZE, numTokensInThisDoc) + 1;
      
      // No candidate sentence lies between the two fences.
      if (firstBreakSentence >= lastBreakSentence){
        return;
      }

      // Ties go to the earliest position in the range.
      theBreakSentence = findMinimalPenalty(segmentPossibleSentenceBreaks, 
        firstBreakSentence, lastBreakSentence);
      //an error
      if(theBreakSentence == 0){
        return;
      }
      // The chosen sentence begins the right-hand segment.
      SegmentSentenceInfo breakSentInfo = (SegmentSentenceInfo) segmentPossibleSentenceBreaks.elementAt(theBreakSentence-1);

      //write out a segment annotation on each side of the break sentence

      //annotations cover up to, but do not include next segment start
      leftSegmentStart = intitialSentInfo.getSentStartPos();
      // The left segment ends one character before the break sentence starts, with a floor of 1 so
      // that a break at offset 0 or 1 still gives an end of at least 1.
      leftSegmentEnd = Math.max(breakSentInfo.getSentStartPos() - 1,1);
      //the new right segment will have the start that covers this sentence and
      //the end will be the sentence end position of the final sentence
      rightSegmentStart = breakSentInfo.getSentStartPos();
      // The right segment reaches the end offset of the last sentence in the span, so together the
      // two segments cover the span's text.
      rightSegmentEnd = finalSentInfo.getSentEndPos();
      // Failures are logged here and rethrown unchanged, so process fails with the same exception.
      try{
        addTopicSegmentAnnotationToTCAS(getTCAS(), 
          leftSegmentStart,  
          leftSegmentEnd,  
          0);
        addTopicSegmentAnnotationToTCAS(getTCAS(), 
          rightSegmentStart, 
          rightSegmentEnd,  
          0);
      } catch (AnnotatorProcessException e){
        UIMAFramework.getLogger().log("Error trying to add: topic segment annotation to TCAS.");
        throw e;
      }

      // The halves are [initial, break-1] and [break, final]; each recursive call writes smaller
      // segments that removeExtraSegments later keeps in place of the enclosing pair.
      segmentSplit(segmentPossibleSentenceBreaks,  
        segmentInitialSentence, theBreakSentence-1, numTokensInThisDoc);
      segmentSplit(segmentPossibleSentenceBreaks,  
        theBreakSentence, segmentFinalSentence, numTokensInThisDoc);
    }
}
  /**
   * Removes from the index every TopicSegmentAnnotation that starts exactly at aSegmentStart and
   * ends after aSegmentEnd. A segment with the same start and the same end is kept, so the segment
   * passed in is never removed by its own call.
   */
  private void removeCoveringSegment(int aSegmentStart, int aSegmentEnd){
    //want to remove segments that encompass others
    Vector coveringSegments = new Vector();
    int thisSegmentStart = 0;
    int thisSegmentEnd = 0;
    String thisAnnotationType = "";
    Feature startFeature = getTCAS().getBeginFeature();
    Feature endFeature = getTCAS().getEndFeature();
    Feature topicSegmentSegmentNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameTopicSegmentFeatureSegmentNumber);
    FSIterator iteratorTopicSegment = getTCAS().getAnnotationIndex(((CAS) getTCAS()).getTypeSystem().getType(
      mTopicSegmentAnnotationTypeName)).iterator();
    iteratorTopicSegment.moveToFirst();
    while (iteratorTopicSegment.isValid()){
      AnnotationFS annotationSegment = (AnnotationFS) iteratorTopicSegment.get();
      thisAnnotationType = annotationSegment.getType().getName();
      if (thisAnnotationType.equals(mTopicSegmentAnnotationTypeName)){
        thisSegmentStart = annotationSegment.getIntValue(startFeature);
        thisSegmentEnd = annotationSegment.getIntValue(endFeature);
        // Only segments that share a start are compared; a segment enclosing another but starting
        // earlier is not removed here.
        if (aSegmentStart == thisSegmentStart && aSegmentEnd < thisSegmentEnd){
          coveringSegments.addElement(annotationSegment);
        }
      }
      iteratorTopicSegment.moveToNext();
    }
    // Removal happens after the scan, so the index is not changed while it is being iterated.
    for (int i = 0; i < coveringSegments.size(); ++i){
      ((CAS) getTCAS()).getIndexRepository().removeFS((FeatureStructure) coveringSegments.elementAt(i));
    }
    return;
  }
  /**
   * Linear scan over 1-based positions firstBreakSentence..lastBreakSentence inclusive. It returns
   * the position with the lowest penalty, keeping the earliest one on ties because the comparison
   * is strict. For example, penalties 80, 45, 45, 100 at positions 3..6 return 4.
   */
  private int findMinimalPenalty(Vector segmentPossibleSentenceBreaks, 
      int firstBreakSentence, int lastBreakSentence){
      float currentPenalty = 0;
      float minPenalty = 0;
      int currentPenaltyPosition = 0;
      int minPenaltyPosition = 0;
      
      currentPenaltyPosition = firstBreakSentence;
      SegmentSentenceInfo firstSentence = (SegmentSentenceInfo) segmentPossibleSentenceBreaks.elementAt(firstBreakSentence-1);
      minPenalty = firstSentence.getPenalty();
      minPenaltyPosition = firstBreakSentence;
      // Pre-increment skips the first position, which already seeds minPenalty.
      while(++currentPenaltyPosition <= lastBreakSentence){
        SegmentSentenceInfo currentSentence = (SegmentSentenceInfo) segmentPossibleSentenceBreaks.elementAt(currentPenaltyPosition-1);
        currentPenalty = currentSentence.getPenalty();
        if(currentPenalty<minPenalty){
          minPenalty = currentPenalty;
          minPenaltyPosition = currentPenaltyPosition;
        }
      }
      return minPenaltyPosition;
    }

  
  /**
   * Binary search for the 1-based position of the sentence containing 1-based token tokenIndex. A
   * sentence matches when tokenIndex lies between its first token and first token + numTokens
   * inclusive. It returns 0 for a token outside 1..numTokensInThisDoc or when a null entry is met.
   */
  private int findSentenceWithToken(Vector segmentPossibleSentenceBreaks, 
      int tokenIndex, int numTokensInThisDoc){
    
    int hi = 0;
    int mid = 0;
    int lo = 0;

    SegmentSentenceInfo trySentence = null;
    
    // Callers treat 0 as "no sentence"; segmentSplit gets a lastBreakSentence of 0 or a
    // firstBreakSentence of 1 from it, and then stops at its firstBreak >= lastBreak check.
    if(tokenIndex <1 || tokenIndex > numTokensInThisDoc){
      UIMAFramework.getLogger().log("*** <findSentenceWithToken>: Token"+ 
        " outside boundary");
      return 0;
    }
    // The search runs over positions 1..size and maps position p to element p-1.
    lo = 1;
    hi = segmentPossibleSentenceBreaks.size();
    while (hi >= lo) {
      //binary search over 1-based sentence positions
      mid = lo + (hi - lo)/2;
      trySentence = (SegmentSentenceInfo) segmentPossibleSentenceBreaks.elementAt(mid-1);
      if (trySentence == null){
        //this shouldn't happen
        UIMAFramework.getLogger().log("*** <findSentenceWithToken>: "+ 
          "Null sentence found for token");
        mid = 0;
        break;
      }
      // The upper bound includes first token + numTokens, one past the sentence's last token, so a
      // boundary token also matches whichever of the two neighbouring sentences the search reaches
      // first.
      if(trySentence.getFirstTokenStartPos()<= tokenIndex &&
          tokenIndex<= trySentence.getFirstTokenStartPos() +
          trySentence.getNumTokens() ){
        break; //we have found sentence
      } else if (tokenIndex > trySentence.getFirstTokenStartPos() +
          trySentence.getNumTokens() ){
        //look in second half
        lo = mid + 1;
      } else {
        hi = mid;
      }
    }
    return mid;
  }

  /**
   * Calculates the cohesion value that will be appended to each sentence
   * 
   * @param wordList the array that holds the wordlist
   * @param inBlockSize the number of words in each comparison block
   */
  private Vector calcCohesionCurve(String[] wordList, int inBlockSize)
  {
    // Builds one SegmentSentenceInfo per sentence in index order. It first gathers title, heading,
    // paragraph and section spans as parallel begin/end lists, then, for each sentence, finds its
    // structural type and seed penalty and adds the cohesion term computed from wordList.
    Vector sentPossibleBreakPoints = new Vector();
    // Running 1-based word index of the current sentence's first token; it advances by the
    // previous sentence's token count, so it assumes every token lies in exactly one sentence, in
    // order.
    int sentenceInitialWordIndex = 1; // 1-based
    int sentLengthInTokens = 0;
    int currentBaseformIdx = 0;
    int sumB1byB2 = 0;
    int sumB1Square = 0;
    int sumB2Square = 0;
    int numSentences =0;
    float seedPenalty = 0;
    float sentencePenalty = 0;
    double tempSqrt = 0;
    String thisAnnotationType = "";

    Vector headingBeginPos = new Vector();
    Vector headingEndPos = new Vector();
    Vector titleBeginPos = new Vector();
    Vector titleEndPos = new Vector();
    Vector paragraphBeginPos =  new Vector();
    Vector paragraphEndPos = new Vector();
    Vector sectionBeginPos = new Vector();
    Vector sectionEndPos = new Vector();
    Integer beginPosition = new Integer(0);
    Integer endPosition = new Integer(0);
    
  	Feature startFeature = getTCAS().getBeginFeature();
  	Feature endFeature = getTCAS().getEndFeature();
  	Feature sentenceSentenceNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameSentenceFeatureSentenceNumber);
  	Feature headingHeadingLevelFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameHeadingFeatureHeadingLevel);
  	FSIterator iteratorHeading = getTCAS().getAnnotationIndex(((CAS) getTCAS()).getTypeSystem().getType(
       mHeadingAnnotationTypeName)).iterator();
  	FSIterator iteratorTitle = getTCAS().getAnnotationIndex(((CAS) getTCAS()).getTypeSystem().getType(
       mTitleAnnotationTypeName)).iterator();
  	//iterate over titels and fill up arrays
    iteratorTitle.moveToFirst();
    // Each span kind is held as two lists with matching indexes, element i of the begin list
    // pairing with element i of the end list; getSentenceType and its helpers rely on this
    // pairing.
    while (iteratorTitle.isValid()){
    	AnnotationFS annotationTitle = (AnnotationFS) iteratorTitle.get();
    	thisAnnotationType = annotationTitle.getType().getName();
    	if (thisAnnotationType.equals(mTitleAnnotationTypeName)){
    		 beginPosition = new Integer(annotationTitle.getIntValue(startFeature));
         titleBeginPos.addElement(beginPosition);
         endPosition = new Integer(annotationTitle.getIntValue(endFeature));
         titleEndPos.addElement(endPosition);
    	}
    	iteratorTitle.moveToNext();
    }
    iteratorHeading.moveToFirst();
    while (iteratorHeading.isValid()){
    	AnnotationFS annotationHeading = (AnnotationFS) iteratorHeading.get();
    	thisAnnotationType = annotationHeading.getType().getName();
    	if (thisAnnotationType.equals(mHeadingAnnotationTypeName)){
    		 beginPosition = new Integer(annotationHeading.getIntValue(startFeature));
         headingBeginPos.addElement(beginPosition);
         endPosition = new Integer(annotationHeading.getIntValue(endFeature));
         headingEndPos.addElement(endPosition);
    	}
    	iteratorHeading.moveToNext();
    }
    FSIterator iteratorParagraph = getTCAS().getAnnotationIndex(((CAS) getTCAS()).getTypeSystem().getType(
      mParagraphAnnotationTypeName)).iterator();
    iteratorParagraph.moveToFirst();
    while (iteratorParagraph.isValid()){
    	AnnotationFS annotationParagraph = (AnnotationFS) iteratorParagraph.get();
    	thisAnnotationType = annotationParagraph.getType().getName();
    	if (thisAnnotationType.equals(mParagraphAnnotationTypeName)){
    		 beginPosition = new Integer(annotationParagraph.getIntValue(startFeature));
         paragraphBeginPos.addElement(beginPosition);
         endPosition = new Integer(annotationParagraph.getIntValue(endFeature));
         paragraphEndPos.addElement(endPosition);
    	}
    	iteratorParagraph.moveToNext();
    }
    FSIterator iteratorSection = getTCAS().getAnnotationIndex(((CAS) getTCAS()).getTypeSystem().getType(
      mSectionAnnotationTypeName)).iterator();
    iteratorSection.moveToFirst();
    while (iteratorSection.isValid()){
    	AnnotationFS annotationSection = (AnnotationFS) iteratorSection.get();
    	thisAnnotationType = annotationSection.getType().getName();
    	if (thisAnnotationType.equals(mSectionAnnotationTypeName)){
    		 beginPosition = new Integer(annotationSection.getIntValue(startFeature));
         sectionBeginPos.addElement(beginPosition);
         endPosition = new Integer(annotationSection.getIntValue(endFeature));
         sectionEndPos.addElement(endPosition);
    	}
    	iteratorSection.moveToNext();
    }
    FSIterator iteratorSentence = getTCAS().getAnnotationIndex(((CAS) getTCAS()).getTypeSystem().getType(
      mSentenceAnnotationTypeName)).iterator();
    iteratorSentence.moveToFirst();
    while (iteratorSentence.isValid()){
    	// The first pass adds 0, so the first sentence starts at word index 1.
    	sentenceInitialWordIndex += sentLengthInTokens;

    	AnnotationFS annotationSentence = (AnnotationFS) iteratorSentence.get();
    	int sentenceNumber = annotationSentence.getIntValue(sentenceSentenceNumberFeature);
    	int sentenceStart = annotationSentence.getIntValue(startFeature);
    	int sentenceEnd = annotationSentence.getIntValue(endFeature);

    	// Recounts tokens by character containment; this count both sets this sentence's length
    	// and moves the next sentence's start index.
    	int numTokensInSentence = getNumTokensInSentence(annotationSentence);
    	sentLengthInTokens = numTokensInSentence;
    	numSentences++;
    	// The type depends only on the collected spans and the sentence index, not on wordList.
    	int sentenceType = getSentenceType(annotationSentence, titleBeginPos, titleEndPos, headingBeginPos, headingEndPos,
                paragraphBeginPos, paragraphEndPos, sectionBeginPos, sectionEndPos);
    	seedPenalty = getSentenceSeedPenalty(sentenceType);
    	sumB1byB2 = 0;
    	sumB1Square = 0;
    	sumB2Square = 0;
      sentencePenalty = seedPenalty;
   		// Covers every slot in the 2*blockSize window, the left and right blocks together. A stem
   		// that occurs three times is counted three times, so repeated words weigh more in all
   		// three sums.
   		for (int j=0; j < (2*inBlockSize); ++j) {
   			String theBaseform = wordList[sentenceInitialWordIndex - 1 + j];
        // Null slots are stopwords or padding and add nothing.
        if (theBaseform != null){
          int numOccurrencesLeft = 0;
          int numOccurrencesRight = 0;
          currentBaseformIdx = sentenceInitialWordIndex - 1; //-1 to convert to 0-based
          // Left block: with blockSize 150 and a sentence starting at token 200, this loop reads
          // wordList[199..348], which holds tokens 50..199, the text just before the sentence.
          int stop = currentBaseformIdx + inBlockSize;
          for (; currentBaseformIdx < stop; ++currentBaseformIdx){
            if (wordList[currentBaseformIdx] != null &&
              wordList[currentBaseformIdx].equals(theBaseform)){
                ++numOccurrencesLeft;
            }
          }
          // Right block: in the same example currentBaseformIdx is now 349, so this loop reads
          // wordList[349..498], which holds tokens 200..349.
          stop = currentBaseformIdx + inBlockSize;
          for (; currentBaseformIdx < stop; ++currentBaseformIdx){
            if (wordList[currentBaseformIdx] != null &&
              wordList[currentBaseformIdx].equals(theBaseform)){
                ++numOccurrencesRight;
            }
          }
          // These sums give a cosine-style similarity, sum(L*R)/sqrt(sum L^2 * sum R^2). Example:
          // one stem seen 2 times on the left and 2 on the right in a window with no other words
          // adds 2*2=4 to each sum for each of its 4 slots, giving 16/sqrt(16*16) = 1, so the
          // penalty rises by 64.
          sumB1byB2 += numOccurrencesLeft * numOccurrencesRight;
          sumB1Square +=  numOccurrencesLeft * numOccurrencesLeft;
          sumB2Square +=  numOccurrencesRight * numOccurrencesRight;
        }
      }
      // If either block has no counted word, the division is skipped and the penalty stays at the
      // seed value; a sentence with no shared vocabulary across its boundary is therefore cheap to
      // break at.
      if(sumB1Square != 0 && sumB2Square != 0){
        tempSqrt =  Math.sqrt((double) sumB1Square * sumB2Square);
        float tempCalc = PENALTY_MULTIPLIER*sumB1byB2/(float)tempSqrt;
        sentencePenalty += PENALTY_MULTIPLIER*sumB1byB2/(float)tempSqrt;
      }
      // firstTokenStartPos receives the 1-based word index, while sentStartPos and sentEndPos are
      // character offsets; segmentSplit uses the first for fences and the second for annotation
      // bounds.
      SegmentSentenceInfo currSentenceInfo = new SegmentSentenceInfo(sentenceType,
          annotationSentence, sentenceNumber, sentenceInitialWordIndex, 
          numTokensInSentence, sentenceStart, sentenceEnd, sentencePenalty);
    	sentPossibleBreakPoints.addElement(currSentenceInfo);
    	iteratorSentence.moveToNext();
    }
    return sentPossibleBreakPoints;
  }

	/**
	 * Maps a sentence type to its seed penalty; an unknown type is given the normal-sentence value
	 * of 60.
	 */
	private float getSentenceSeedPenalty(int aSentenceType) {
		float sentencePenalty = 0;
    switch (aSentenceType) {
    	case SENT_TYPE_SEGMENT_FIRST:
    		sentencePenalty = SEGMENT_BREAK_PENALTY_SEGMENT_FIRST;
    		break;
    	case SENT_TYPE_PARAGRAPH_FIRST:
    		sentencePenalty = SEGMENT_BREAK_PENALTY_PARAGRAPH_FIRST;
    		break;   		
    	case SENT_TYPE_SECTION_FIRST:
    		sentencePenalty = SEGMENT_BREAK_PENALTY_SECTION_FIRST;
    		break;
    	case SENT_TYPE_DOCUMENT_TITLE:
    		sentencePenalty = SEGMENT_BREAK_PENALTY_DOCUMENT_TITLE;
    		break;
    	case SENT_TYPE_SECTION_HEADING:
    		sentencePenalty = SEGMENT_BREAK_PENALTY_SECTION_HEADING;
    		break;
    	case SENT_TYPE_NORMAL:
    		sentencePenalty = SEGMENT_BREAK_PENALTY_NORMAL;
    		break;
    	default:
    		//doesn't happen
    		sentencePenalty = SEGMENT_BREAK_PENALTY_NORMAL;
    }
		return sentencePenalty;
	}
	// return sentence parts: sentence is first in section, sentence is first in paragraph, normal
	private int getSentenceType (AnnotationFS annotationSentence, Vector inTitleBeginPos, Vector inTitleEndPos,
			Vector inHeadingBeginPos, Vector inHeadingEndPos, Vector inParagraphBeginPos, Vector inParagraphEndPos,
			Vector inSectionBeginPos, Vector inSectionEndPos ){
		boolean foundSection = false;
		
    // Precedence: title overlap first, then heading overlap, then first in section, then first in
    // paragraph, otherwise normal. A sentence that overlaps a heading and also starts a section is
    // therefore typed as a heading, with a seed of 0.
    if(sentenceIsInExcludeSection(annotationSentence, inTitleBeginPos, inTitleEndPos)){
    	return SENT_TYPE_DOCUMENT_TITLE; // sentType=TITLE
    }
    if(sentenceIsInExcludeSection(annotationSentence, inHeadingBeginPos, inHeadingEndPos)){
    	return SENT_TYPE_SECTION_HEADING;  //sentType=HEADING
    }
    // sentence is not in an exclude section, check section and paragraph starts
    foundSection = sentenceIsFirstInSection(annotationSentence, inTitleBeginPos, inTitleEndPos, 
    		inHeadingBeginPos, inHeadingEndPos, inSectionBeginPos, inSectionEndPos);
    if (foundSection){
    	// scoring for section breaks is stronger than paragraph breaks
    	return SENT_TYPE_SECTION_FIRST; //sentType=FIRST_IN_SECT
    } else {
    	foundSection = sentenceIsFirstInParagraph(annotationSentence, inTitleBeginPos, inTitleEndPos, 
    			inHeadingBeginPos, inHeadingEndPos, inParagraphBeginPos, inParagraphEndPos );
    	if(foundSection){
    		return SENT_TYPE_PARAGRAPH_FIRST; //sentType=FIRST_IN_PARA
    	}
    }
    return SENT_TYPE_NORMAL;
	}

	/**
	 * Finds the first section whose span fully contains the sentence, then walks all sentences
	 * from the start of the document. Among the sentences inside that section, title and heading
	 * sentences are skipped; the first other one decides, and the result is true only if it has
	 * the same SentenceNumber as the given sentence. Example: a section holding heading sentence 4
	 * and sentences 5 and 6 gives true for 5 and false for 6.
	 */
	private boolean sentenceIsFirstInSection(AnnotationFS annotationSentence,
			Vector inTitleBeginPos, Vector inTitleEndPos, Vector inHeadingBeginPos,
			Vector inHeadingEndPos, Vector inSectionBeginPos, Vector inSectionEndPos) {
		String thisAnnotationType = "";
		boolean sentenceIsFirstInSect = false;
		int thisSentenceStart = 0;
		int thisSentenceEnd = 0;
		int thisSentenceNumber = 0;
  	int inSentenceSectStart = 0;
  	int inSentenceSectEnd = 0;
  	Integer tempInteger = new Integer(0);
  	boolean inSentenceSectFound = false;
  	Feature startFeature = getTCAS().getBeginFeature();
  	Feature endFeature = getTCAS().getEndFeature();
  	Feature sentenceSentenceNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameSentenceFeatureSentenceNumber);

  	int inSentenceStartPos = annotationSentence.getIntValue(startFeature);
    int inSentenceEndPos = annotationSentence.getIntValue(endFeature);
    int inSentenceNumber = annotationSentence.getIntValue(sentenceSentenceNumberFeature);

    // Only the first containing section in list order is used; a sentence spanning two sections
    // belongs to none and returns false.
    for (int i=0; i<inSectionBeginPos.size(); ++i){
    	tempInteger = (Integer) inSectionBeginPos.elementAt(i);
    	inSentenceSectStart = tempInteger.intValue();
    	tempInteger = (Integer) inSectionEndPos.elementAt(i);
    	inSentenceSectEnd = tempInteger.intValue();
    	if (inSentenceStartPos >= inSentenceSectStart && 
    			inSentenceEndPos <= inSentenceSectEnd) {
    		inSentenceSectFound = true;
    		break;
    	}
    }
    //sentence is not inside any section
    if(!inSentenceSectFound){
    	return false;
    }
  	FSIterator iteratorSentence = getTCAS().getAnnotationIndex(((CAS) getTCAS()).getTypeSystem().getType(
      mSentenceAnnotationTypeName)).iterator();
  	//go over list of previous sentences iterating over them from beginning. Check 
  	//each sentence object to see if it is in the defined exclude sections and if it is count it as
  	//not the real beginning, etc.
  	boolean foundSection = false;
  	iteratorSentence.moveToFirst();
  	// The scan starts at the first sentence of the document each time, so each call costs a pass
  	// over the sentences up to the end of the section.
  	while (iteratorSentence.isValid()){
  		AnnotationFS annotationSent = (AnnotationFS)iteratorSentence.get();
  		thisSentenceStart = annotationSent.getIntValue(startFeature);
  		thisSentenceEnd = annotationSent.getIntValue(endFeature);
  		thisSentenceNumber = annotationSent.getIntValue(sentenceSentenceNumberFeature);

  		// Containment is inclusive at both ends and uses the section found above.
  		if (thisSentenceStart >= inSentenceSectStart && thisSentenceEnd <= 
  			inSentenceSectEnd){
  			foundSection = true;
  			if(thisSentenceNumber == inSentenceNumber){
  				sentenceIsFirstInSect = true;
  				break;
  			}
  			else { //make sure this is not inExcludeSection before returning false
  				// Title and heading sentences inside the section do not count as its start, so the
  				// sentence after a heading can still be first.
  				if( sentenceIsInExcludeSection(annotationSent, inTitleBeginPos, inTitleEndPos) ||
  						sentenceIsInExcludeSection(annotationSent, inHeadingBeginPos, inHeadingEndPos) ){
  					;//do nothing at this time
  				}
  				else{
    				sentenceIsFirstInSect = false;
    				break;
  				}
  			}
  		} 	else if (foundSection) { //passed the end of the section
  			// Once a sentence inside the section has been seen, the first sentence outside it ends
  			// the walk; the result is then false.
  			break;
  		}
  		iteratorSentence.moveToNext();
  	}
  	return sentenceIsFirstInSect;
	}

	/**
	 * Same procedure as sentenceIsFirstInSection, applied to paragraph spans: true only if the
	 * sentence is the first one in its containing paragraph that is not in a title or heading.
	 */
	private boolean sentenceIsFirstInParagraph(AnnotationFS annotationSentence,
			Vector inTitleBeginPos, Vector inTitleEndPos, Vector inHeadingBeginPos,
			Vector inHeadingEndPos, Vector inParagraphBeginPos, Vector inParagraphEndPos) {
		String thisAnnotationType = "";
		boolean sentenceIsFirstInPara = false;
		int thisSentenceStart = 0;
		int thisSentenceEnd = 0;
		int thisSentenceNumber = 0;
		int inSentenceParaStart = 0;
		int inSentenceParaEnd = 0;
  	Integer tempInteger = new Integer(0);
  	boolean inSentenceParaFound = false;
  	Feature startFeature = getTCAS().getBeginFeature();
  	Feature endFeature = getTCAS().getEndFeature();
  	Feature sentenceSentenceNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameSentenceFeatureSentenceNumber);

  	int inSentenceStartPos = annotationSentence.getIntValue(startFeature);
    int inSentenceEndPos = annotationSentence.getIntValue(endFeature);
    int inSentenceNumber = annotationSentence.getIntValue(sentenceSentenceNumberFeature);

    // The first paragraph in list order that fully contains the sentence is used; a sentence not
    // inside any paragraph is never a paragraph start.
    for (int i=0; i<inParagraphBeginPos.size(); ++i){
    	tempInteger = (Integer) inParagraphBeginPos.elementAt(i);
    	inSentenceParaStart = tempInteger.intValue();
    	tempInteger = (Integer) inParagraphEndPos.elementAt(i);
    	inSentenceParaEnd = tempInteger.intValue();
    	if (inSentenceStartPos >= inSentenceParaStart && 
    			inSentenceEndPos <= inSentenceParaEnd) {
    		inSentenceParaFound = true;
    		break;
    	}
    }
    //sentence is not inside any paragraph
    if(!inSentenceParaFound){
    	return false;
    }
  	FSIterator iteratorSentence = getTCAS().getAnnotationIndex(((CAS) getTCAS()).getTypeSystem().getType(
      mSentenceAnnotationTypeName)).iterator();
  	//go over list of previous sentences iterating over them from beginning. Check 
  	//each sentence object to see if it is in the defined exclude sections and if it is count it as
  	//not the real beginning, etc.
  	boolean foundParagraph = false;
  	iteratorSentence.moveToFirst();
  	while (iteratorSentence.isValid()){
  		AnnotationFS annotationSent = (AnnotationFS)iteratorSentence.get();
  		thisSentenceStart = annotationSent.getIntValue(startFeature);
  		thisSentenceEnd = annotationSent.getIntValue(endFeature);
  		thisSentenceNumber = annotationSent.getIntValue(sentenceSentenceNumberFeature);

  		// Sentences are compared with the containing paragraph's bounds, inclusive at both ends.
  		if (thisSentenceStart >= inSentenceParaStart && thisSentenceEnd <= 
  			inSentenceParaEnd){
  			foundParagraph = true;
  			if(thisSentenceNumber == inSentenceNumber){
  				sentenceIsFirstInPara = true;
  				break;
  			}
  			else { //make sure this is not inExcludeSection before returning false
  				// Skipping title and heading sentences lets the sentence after a heading inside
  				// the same paragraph count as its first sentence.
  				if( sentenceIsInExcludeSection(annotationSent, inTitleBeginPos, inTitleEndPos) ||
  						sentenceIsInExcludeSection(annotationSent, inHeadingBeginPos, inHeadingEndPos) ){
  					;//do nothing at this time
  				}
  				else{
              sentenceIsFirstInPara = false;
  				  break;
  				}
  			}
  		} 	else if (foundParagraph) { //passed the end of the paragraph
  			break;
  		}
  		iteratorSentence.moveToNext();
  	}
  	return sentenceIsFirstInPara;
	}
	/**
	 * True if the sentence's begin or end offset lies within any given span, inclusive at both
	 * ends. A sentence that fully encloses a span without either of its endpoints inside it does
	 * not count.
	 */
	private boolean sentenceIsInExcludeSection(AnnotationFS annotationSent, 
			Vector headingBeginPosition, Vector headingEndPosition) {

	  Feature startFeature = getTCAS().getBeginFeature();
  	Feature endFeature = getTCAS().getEndFeature();
		int sentenceBeginPosition  = annotationSent.getIntValue(startFeature);
		int sentenceEndPosition = annotationSent.getIntValue(endFeature);
		
		Integer headingBegin = new Integer(0);
		Integer headingEnd = new Integer(0);
		boolean foundInHeadingSection = false;
		int numHeadingSectionBox = 0;
		int numExcludeBox = 0;

		numHeadingSectionBox = headingBeginPosition.size();
		numExcludeBox = headingEndPosition.size();
		
		// The begin and end lists are read at the same index, so they must be the same length and
		// in matching order.
		for (int i=0; i<headingBeginPosition.size(); ++i){

			headingBegin = (Integer) headingBeginPosition.elementAt(i);
    	headingEnd = (Integer) headingEndPosition.elementAt(i);
    	//inclusive for <=
      if(sentenceBeginPosition >= headingBegin.intValue() && sentenceBeginPosition 
    	      <= headingEnd.intValue()
    	      || sentenceEndPosition >= headingBegin.intValue() && sentenceEndPosition 
    	      <= headingEnd.intValue()) {
          foundInHeadingSection = true;
          break;
    	}
    } 
		return foundInHeadingSection;
	}
	
	/**
	 * Counts tokens whose span lies entirely within the sentence. The scan starts at the first
	 * token and stops at the first non-contained token after at least one match, so for each
	 * sentence it walks the tokens up to the sentence's end.
	 */
	private int getNumTokensInSentence(AnnotationFS annotationSentence) {
		int numTokensInSent = 0;
	  Feature startFeature = getTCAS().getBeginFeature();
  	Feature endFeature = getTCAS().getEndFeature();
  	Feature tokenTokenNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
  			nameTokenFeatureTokenNumber);

    FSIterator iteratorToken = getTCAS().getAnnotationIndex(((CAS) getTCAS()).getTypeSystem().getType(
    			mTokenAnnotationTypeName)).iterator();
  	int sentenceEndPos  = annotationSentence.getIntValue(endFeature);
  	int sentenceBeginPos = annotationSentence.getIntValue(startFeature);

  	iteratorToken.moveToFirst();
    while (iteratorToken.isValid()){
  		AnnotationFS annotationToken = (AnnotationFS) iteratorToken.get();
  		String thisAnnotationType = annotationToken.getType().getName();
  		if (thisAnnotationType.equals(mTokenAnnotationTypeName)){
  			int tokenBeginPos = annotationToken.getIntValue(startFeature);
  			int tokenEndPos = annotationToken.getIntValue(endFeature);
    		// Tokens before the sentence are passed over with the count still 0; tokens only
    		// partly inside the sentence are not counted.
    		if (tokenBeginPos >= sentenceBeginPos && tokenEndPos <= sentenceEndPos){
    			++numTokensInSent;
    		} else if (numTokensInSent > 0) {
    			break;
    		}
    	}
  		iteratorToken.moveToNext();
  	}
  	return numTokensInSent;
	}

	/**
	 * Builds the stem array used by calcCohesionCurve. The token counted k-th (1-based) in index
	 * order goes to slot blockSize-1+k, so slots 0..blockSize-1 and the tail after the last token
	 * stay null as padding. Example: with blockSize 150, token 1 goes to slot 150.
	 */
	private String[] createWordList(int numTokensInDoc, int blockSize) {
		//create short array of words surrounding the possible break to be able to find
	  //best breaking point
	  //create short array of words the length of the document

		// extends from first word of document to blockSize words after the last word of the document
	  String[] thisWordList = new String[numTokensInDoc+ 2*blockSize + 1]; //added 1 to get last word index for loops
    // Starting one below blockSize makes the first pre-increment place token 1 at index blockSize.
    int wordIdx = blockSize - 1; //this is to convert blockSize to 0-based index
    int tokenNumber = 0;
    int tokenIsStopWord = 0;

  	Feature startFeature = getTCAS().getBeginFeature();
  	Feature endFeature = getTCAS().getEndFeature();
    Feature tokenStopwordTokenFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
       nameTokenFeatureStopwordToken);
    Feature tokenStemmFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
       nameTokenFeatureStemm);
    Feature tokenTokenNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
    			nameTokenFeatureTokenNumber);

  	FSIterator iteratorToken = getTCAS().getAnnotationIndex(((CAS) getTCAS()).getTypeSystem().getType(
    			mTokenAnnotationTypeName)).iterator();
  	iteratorToken.moveToFirst();
  	while (iteratorToken.isValid()){
    	AnnotationFS annotationToken = (AnnotationFS) iteratorToken.get();
    	String thisAnnotationType = annotationToken.getType().getName();
    	if (thisAnnotationType.equals(mTokenAnnotationTypeName)){
    		++wordIdx;
    		tokenNumber = annotationToken.getIntValue(tokenTokenNumberFeature);
        tokenIsStopWord = annotationToken.getIntValue(tokenStopwordTokenFeature);
        // Only the value 1 marks a stopword; any other value, including 0, keeps the stem.
        // Stopwords still use a slot, which keeps indexes aligned with token positions.
        if(tokenIsStopWord != 1){ 
        	thisWordList[wordIdx] = annotationToken.getStringValue(tokenStemmFeature);
        } //if it is a regular word, put it into list
        // stop words are left out of the list
    	}
    	iteratorToken.moveToNext();
    }
		return thisWordList;
	}

	/**
	 * Block size choice: a configured positive value is used as is; with no paragraphs, 150;
	 * otherwise tokens divided by paragraphs, clamped to 150..250. Examples: 900 tokens over 10
	 * paragraphs gives 90, raised to 150; 2000 over 10 gives 200; 5000 over 10 gives 500, lowered
	 * to 250.
	 */
	private int getBlockSize(int aTopicSegmentBlockSize, int aNumTokensInDoc, 
			int aNumParagraphsInDoc) {
		int calcBlockSize = 0;
		if(aTopicSegmentBlockSize > 0){
			UIMAFramework.getLogger().log("*** TopicSegmentor: using blocksize" +
		      " supplied in config parameter, value=" + aTopicSegmentBlockSize);
			return aTopicSegmentBlockSize;
		}
		if (aNumParagraphsInDoc <=0){
			UIMAFramework.getLogger().log("*** TopicSegmentor: no blocksize" +
		      " supplied in config parameter, 0 paragraphs found, set value=" + CALC_BLOCK_SIZE_MIN );
		  return CALC_BLOCK_SIZE_MIN;
		}
		// Integer division; both values are positive at this point.
		calcBlockSize = aNumTokensInDoc/aNumParagraphsInDoc;
		if (calcBlockSize < CALC_BLOCK_SIZE_MIN){
			UIMAFramework.getLogger().log("*** TopicSegmentor: using blocksize " +
		        "minimum value=" + CALC_BLOCK_SIZE_MIN );
			return CALC_BLOCK_SIZE_MIN;
		} else if (calcBlockSize > CALC_BLOCK_SIZE_MAX){
			UIMAFramework.getLogger().log("*** TopicSegmentor: using blocksize " +
		        "maximum value=" + CALC_BLOCK_SIZE_MAX );
			return CALC_BLOCK_SIZE_MAX;
		}
		UIMAFramework.getLogger().log("*** TopicSegmentor: using blocksize " +
		    "calculated value (numTokens divided by numParagraphs)=" + calcBlockSize );
		return calcBlockSize;
	}
	
  /**
   * Returns the TokenNumber of the last token in annotation-index order, or 0 when there are no
   * tokens.
   */
  private int getNumTokensInDoc(CAS tCAS) {
  	//get last token number
  	int lastTokenNum = 0;
  	Feature tokenTokenNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
    			nameTokenFeatureTokenNumber);

    FSIterator iteratorToken = tCAS.getAnnotationIndex(((CAS) tCAS).getTypeSystem().getType(
    			mTokenAnnotationTypeName)).iterator();
  	// Starting from the last entry, moveToNext leaves the iterator invalid after one step, so only
  	// the final entry is examined; if that entry's type name differs from the token type name, the
  	// result is 0.
  	iteratorToken.moveToLast();
    while (iteratorToken.isValid()){
  		AnnotationFS annotationToken = (AnnotationFS) iteratorToken.get();
  		String thisAnnotationType = annotationToken.getType().getName();
  		if (thisAnnotationType.equals(mTokenAnnotationTypeName)){
  			lastTokenNum = annotationToken.getIntValue(tokenTokenNumberFeature);
  			//the last number will be the number
    	}
  		iteratorToken.moveToNext();
  	}
  	return lastTokenNum;
  }
    
  /**
   * Same last-entry read as getNumTokensInDoc, giving the SentenceNumber of the last sentence, or
   * 0 when there are none.
   */
  private int getNumSentencesInDoc(CAS tCAS) {
  	//get last sentence number
  	int lastSentenceNum = 0;
  	Feature sentenceSentenceNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameSentenceFeatureSentenceNumber);
    FSIterator iteratorSentence = tCAS.getAnnotationIndex(((CAS) tCAS).getTypeSystem().getType(
      mSentenceAnnotationTypeName)).iterator();
  	iteratorSentence.moveToLast();
    while (iteratorSentence.isValid()){
    	AnnotationFS annotationSentence = (AnnotationFS) iteratorSentence.get();
    	String thisAnnotationType = annotationSentence.getType().getName();
    	if (thisAnnotationType.equals(mSentenceAnnotationTypeName)){
    		lastSentenceNum = annotationSentence.getIntValue(sentenceSentenceNumberFeature);
    		//the last number will be the number
  		}
  		iteratorSentence.moveToNext();
    }
    return lastSentenceNum;
  }
  
  /**
   * Same last-entry read, giving the ParagraphNumber of the last paragraph, or 0 when there are
   * none; getBlockSize treats 0 as "no paragraphs".
   */
  private int getNumParagraphsInDoc(CAS tCAS) {
  	//get last paragraph number
  	int lastParagraphNum = 0;
  	Feature paragraphParagraphNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
     nameParagraphFeatureParagraphNumber);
    FSIterator iteratorParagraph = tCAS.getAnnotationIndex(((CAS) tCAS).getTypeSystem().getType(
      mParagraphAnnotationTypeName)).iterator();
  	iteratorParagraph.moveToLast();
    while (iteratorParagraph.isValid()){
    	AnnotationFS annotationParagraph = (AnnotationFS) iteratorParagraph.get();
    	String thisAnnotationType = annotationParagraph.getType().getName();
    	if (thisAnnotationType.equals(mParagraphAnnotationTypeName)){
    		lastParagraphNum = annotationParagraph.getIntValue(paragraphParagraphNumberFeature);
    		//the last number will be the number
  		}
  		iteratorParagraph.moveToNext();
    }
    return lastParagraphNum;
  }

	/**
	 * Writes each SectionAnnotation holder in the list to the CAS as an indexed section
	 * annotation, keeping its offsets, number and label.
	 */
	private void writeAllSectionAnnotationsToTCAS(Vector inSectionAnnotations) throws AnnotatorProcessException {
		SectionAnnotation thisSectionAnnotation = null;
  	for (int i=0;i<inSectionAnnotations.size(); ++i) {
  		thisSectionAnnotation = (SectionAnnotation) inSectionAnnotations.elementAt(i);
  		addSectionAnnotationToTCAS( getTCAS(), 
  			thisSectionAnnotation.getSectionStartPos(), thisSectionAnnotation.getSectionEndPos(), 
  			thisSectionAnnotation.getSectionNumber(), thisSectionAnnotation.getSectionLabel());
  	}
		
	}
	/**
	 * Copies the section annotations already in the CAS into SectionAnnotation holders in index
	 * order, and returns null rather than an empty list when there are none.
	 */
	private Vector getSectionAnnotations() {
    String thisAnnotationType = "";
    Vector sectionAnnotations = new Vector();
  	Feature startFeature = getTCAS().getBeginFeature();
  	Feature endFeature = getTCAS().getEndFeature();
    Feature sectionSectionNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
       nameSectionFeatureSectionNumber);
    Feature sectionSectionLabelFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
       nameSectionFeatureSectionLabel);
  	FSIterator iteratorSection = getTCAS().getAnnotationIndex(((CAS) getTCAS()).getTypeSystem().getType(
       mSectionAnnotationTypeName)).iterator();
  	int numSectionsInDoc = 0;
    while (iteratorSection.isValid()){
    	AnnotationFS annotationSection = (AnnotationFS) iteratorSection.get();
    	thisAnnotationType = annotationSection.getType().getName();
    	if (thisAnnotationType.equals(mSectionAnnotationTypeName)){
    		int sectionStart = annotationSection.getIntValue(startFeature);
    		int sectionEnd = annotationSection.getIntValue(endFeature);
    		int sectionNum = annotationSection.getIntValue(sectionSectionNumberFeature);
    		String sectionLabel = annotationSection.getStringValue(sectionSectionLabelFeature);
    		SectionAnnotation thisSectAnn = new SectionAnnotation(sectionLabel,sectionNum,sectionStart,sectionEnd);
    		sectionAnnotations.addElement((SectionAnnotation)thisSectAnn);
    		++numSectionsInDoc;
    	}
    	iteratorSection.moveToNext();
    }
    // Callers must handle null, which marks a document with no sections.
    if (numSectionsInDoc <=0) {
			UIMAFramework.getLogger().log("TopicSegmentor did not find any section annotations, continuing...");
  		return null;
  	} 	
  	return sectionAnnotations;
	}

	/**
	 * Builds section holders from headings, labelled "h" plus the heading level (for example
	 * "h2"), and from titles, labelled "title". It then sorts them by start offset, which also
	 * renumbers them and sets their ends. Returns null when there are no headings or titles.
	 */
	private Vector createSectionAnnotations() {
    String thisAnnotationType = "";
    Vector sectionAnnotations = new Vector();
    Vector sortedSectionAnnotations = new Vector();
    int sectionNumber = 0;
  	Feature startFeature = getTCAS().getBeginFeature();
  	Feature endFeature = getTCAS().getEndFeature();
    Feature sectionSectionNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
       nameSectionFeatureSectionNumber);
    Feature sectionSectionLabelFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
       nameSectionFeatureSectionLabel);
    Feature headingHeadingLevelFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
       nameHeadingFeatureHeadingLevel);
  	FSIterator iteratorHeading = getTCAS().getAnnotationIndex(((CAS) getTCAS()).getTypeSystem().getType(
       mHeadingAnnotationTypeName)).iterator();
  	FSIterator iteratorTitle = getTCAS().getAnnotationIndex(((CAS) getTCAS()).getTypeSystem().getType(
       mTitleAnnotationTypeName)).iterator();
    iteratorHeading.moveToFirst();
    while (iteratorHeading.isValid()){
    	AnnotationFS annotationHeading = (AnnotationFS) iteratorHeading.get();
    	thisAnnotationType = annotationHeading.getType().getName();
    	if (thisAnnotationType.equals(mHeadingAnnotationTypeName)){
    		int headingLevel = annotationHeading.getIntValue(headingHeadingLevelFeature);
    		++sectionNumber;
    		// The end offset given here is the heading's own end; sortSectionAnnotationsByPosition
    		// later replaces it.
    		SectionAnnotation thisSectionAnn = new SectionAnnotation(new StringBuffer("h")
    				.append(String.valueOf(headingLevel)).toString(),
    				sectionNumber, annotationHeading.getIntValue(startFeature), 
    		    annotationHeading.getIntValue(endFeature));
       	sectionAnnotations.addElement((SectionAnnotation)thisSectionAnn);
    	}
    	iteratorHeading.moveToNext();
    }
    iteratorTitle.moveToFirst();
    while (iteratorTitle.isValid()){
    	AnnotationFS annotationTitle = (AnnotationFS) iteratorTitle.get();
    	thisAnnotationType = annotationTitle.getType().getName();
    	if (thisAnnotationType.equals(mTitleAnnotationTypeName)){
    		++sectionNumber;
    		// Titles are numbered after every heading here; the number is provisional until the
    		// sort renumbers by position.
    		SectionAnnotation thisSectionAnn = new SectionAnnotation("title",
    				sectionNumber, annotationTitle.getIntValue(startFeature), 
    		    annotationTitle.getIntValue(endFeature));
    		sectionAnnotations.addElement((SectionAnnotation)thisSectionAnn);
    	}
    	iteratorTitle.moveToNext();
    }
    // The size check also protects the sort, which needs at least one element.
    if (sectionAnnotations.size()> 0) {
      //sort section by startPos
    	sortedSectionAnnotations = sortSectionAnnotationsByPosition(sectionAnnotations);
    	return sortedSectionAnnotations;
    } else {
    	UIMAFramework.getLogger().log("*** No section annotations were created");
    	return null;
    }
  }
  
  /**
   * Sorts section holders in place by start offset with a bubble sort, numbers them 1..n in that
   * order and makes each section end just before the next one starts. The list must not be empty:
   * the last end is written at index size-1.
   */
  protected Vector sortSectionAnnotationsByPosition(Vector vectorToSort){
		//bubble sort
		//slow but this is a small vector
		int i=vectorToSort.size();
		Object T;
		SectionAnnotation thisSectionObject, nextSectionObject;
		// Each pass bubbles the largest remaining start to position i; equal starts are never
		// swapped, so their order is kept.
		while (--i>=0) {
			for (int j=0;j<i;j++) {
				thisSectionObject = (SectionAnnotation) vectorToSort.elementAt(j);
				nextSectionObject = (SectionAnnotation) vectorToSort.elementAt(j+1);
				if (thisSectionObject.getSectionStartPos() > nextSectionObject.getSectionStartPos()){
					 T=thisSectionObject;
					 vectorToSort.setElementAt(nextSectionObject, j);
					 vectorToSort.setElementAt(thisSectionObject, j+1);
				 }
			}
		}

		
		//then section end is the positions between the lower section bounds or the end of the tcas
		int[] sectionEndPos = new int[vectorToSort.size()];
		
		int lastSectionStartPos = 0;
		//first pass get end positions
		for (int idx=0; idx<vectorToSort.size(); ++idx) {
			thisSectionObject = (SectionAnnotation) vectorToSort.elementAt(idx);
			thisSectionObject.setSectionNumber(idx+1);
			if(idx>=1){
				// The Math.max keeps an end from falling before its own section's start. Example:
				// starts 0, 120 and 120 give ends max(119, 0) = 119 and max(119, 120) = 120, with
				// the last end set from the document length.
				sectionEndPos[idx-1] = Math.max(thisSectionObject.getSectionStartPos() - 1, lastSectionStartPos);
			}
			lastSectionStartPos = thisSectionObject.getSectionStartPos();
		}
		// The last section runs to the final character of the document text.
		sectionEndPos[vectorToSort.size()-1] = getTCAS().getDocumentText().length() - 1;

		//second pass set ends
		for (int idx=0; idx<sectionEndPos.length; ++idx) {
			thisSectionObject = (SectionAnnotation) vectorToSort.elementAt(idx);
			thisSectionObject.setSectionEndPos(sectionEndPos[idx]);
		}
		return vectorToSort;
	}

	
  /**
   * Creates and indexes one TopicSegmentAnnotation spanning aStartPos..aEndPos; any failure is
   * logged and wrapped in AnnotatorProcessException.
   */
  protected void addTopicSegmentAnnotationToTCAS(CAS aTCAS, 
    int aStartPos, int aEndPos, int aSegmentNum)
    throws AnnotatorProcessException
  {
    // Add the new Topic Segment annotation to the TCAS.
    // The TCAS is created when the Text Analysis Engine
    // is run, and its index is created by the Annotator Manager.
    // The index allows accessing the Feature Structures in
    // an efficient manner.
     
    try{
      Type casTopicSegmentType = ((CAS) aTCAS).getTypeSystem().getType(
      mTopicSegmentAnnotationTypeName);
      Feature startFeature = aTCAS.getBeginFeature();
      Feature endFeature = aTCAS.getEndFeature();
      Feature topicSegmentSegmentNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
       nameTopicSegmentFeatureSegmentNumber);
      FeatureStructure fs = ((CAS) aTCAS).createFS(casTopicSegmentType);
      fs.setIntValue(startFeature, aStartPos);
      fs.setIntValue(endFeature, aEndPos);
      // SegmentNumber is given the end offset here; setSegmentNumbers replaces it with the
      // segment's position in the index once splitting and pruning are done.
      fs.setIntValue(topicSegmentSegmentNumberFeature, aEndPos);

      ((CAS) aTCAS).getIndexRepository().addFS(fs);
    }
    catch (Exception e)
    {
      UIMAFramework.getLogger().log("Error trying to add: topic segment annotation to TCAS.");
      throw new AnnotatorProcessException(e);
    }
  }
  
  /**
   * Creates and indexes one section annotation with the given offsets, number and label; any
   * failure is logged and wrapped in AnnotatorProcessException.
   */
  protected void addSectionAnnotationToTCAS(CAS aTCAS, 
    int aStartPos, int aEndPos, int aSectionNum, String aSectionLabel)
    throws AnnotatorProcessException
  {
    // Add the new Section annotation to the TCAS.
    // The TCAS is created when the Text Analysis Engine
    // is run, and its index is created by the Annotator Manager.
    // The index allows accessing the Feature Structures in
    // an efficient manner.
     
    try{
      Type casSectionType = ((CAS) aTCAS).getTypeSystem().getType(
      mSectionAnnotationTypeName);
      Feature startFeature = aTCAS.getBeginFeature();
      Feature endFeature = aTCAS.getEndFeature();
      Feature sectionSectionNumberFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
       nameSectionFeatureSectionNumber);
      Feature sectionSectionLabelFeature = ((CAS) getTCAS()).getTypeSystem().getFeatureByFullName(
       nameSectionFeatureSectionLabel);
      
      FeatureStructure fs = ((CAS) aTCAS).createFS(casSectionType);
      fs.setIntValue(startFeature, aStartPos);
      fs.setIntValue(endFeature, aEndPos);
      fs.setIntValue(sectionSectionNumberFeature, aSectionNum);
      fs.setStringValue(sectionSectionLabelFeature, aSectionLabel);

      ((CAS) aTCAS).getIndexRepository().addFS(fs);
    }
    catch (Exception e)
    {
      UIMAFramework.getLogger().log("Error trying to add: section annotation to TCAS.");
      throw new AnnotatorProcessException(e);
    }
  }

  /**
   * Per-sentence record built by calcCohesionCurve and read by segmentSplit, findMinimalPenalty
   * and findSentenceWithToken; the list of these records is ordered by sentence position.
   */
  private class SegmentSentenceInfo {
    private int sentenceType = 0;
    private AnnotationFS sentenceAnnotation = null;
    private int sentenceNumber = 0;
    /**
     * 1-based word index of the sentence's first token, in the same numbering as
     * findSentenceWithToken's tokenIndex, not a character offset.
     */
    private int firstTokenStartPos = 0;
    private int numTokens = 0;
    /**
     * Character offsets of the sentence, used as bounds when segment annotations are written.
     */
    private int sentStartPos = 0;
    private int sentEndPos = 0;
    /**
     * Seed plus cohesion term; a lower value makes this sentence a better place to start a new
     * segment.
     */
    private float penalty = 0;
    
    public SegmentSentenceInfo(int aSentenceType, AnnotationFS aSentenceAnnotation,
      int aSentenceNumber, int aFirstTokenStartPos, int aNumTokens, int aSentStartPos, int aSentEndPos,
      float aPenalty) {

      sentenceType = aSentenceType;
      sentenceNumber = aSentenceNumber;
      sentenceAnnotation = aSentenceAnnotation;
      firstTokenStartPos = aFirstTokenStartPos;
      numTokens = aNumTokens;
      sentStartPos = aSentStartPos;
      sentEndPos = aSentEndPos;
      penalty = aPenalty;
    }
    
    public int getSentenceType() {
      return sentenceType;
    }
    
    public int getSentenceNumber() {
      return sentenceNumber;
    }
    
    public AnnotationFS getSentenceAnnotation() {
      return sentenceAnnotation;
    }

    public int getFirstTokenStartPos() {
      return firstTokenStartPos;
    }
    
    public int getNumTokens() {
      return numTokens;
    }
    
    public int getSentStartPos() {
      return sentStartPos;
    }
    
    public int getSentEndPos() {
      return sentEndPos;
    }
    
    public float getPenalty() {
      return penalty;
    }


    /**
     * The only setter; all other fields are fixed by the constructor.
     */
    public void setSentenceType(int aSentenceType) {
      sentenceType = aSentenceType;
    }
  }

}
