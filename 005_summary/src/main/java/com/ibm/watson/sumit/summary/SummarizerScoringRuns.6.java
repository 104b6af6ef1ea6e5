package com.ibm.watson.sumit.summary;
import com.ibm.uima.UIMAFramework;
import com.ibm.uima.analysis_engine.annotator.AnnotatorProcessException;
import com.ibm.uima.analysis_engine.annotator.TextAnnotator_ImplBase;
import com.ibm.uima.cas.FSIterator;
import com.ibm.uima.cas.Feature;
import com.ibm.uima.cas.text.AnnotationFS;
import java.util.Locale;
import java.util.Vector;

/**
 * Scoring runs over the SentenceAnnotations in the CAS, each recorded through newSentenceScore
 * under its own label. Every run returns 0 when it finishes or when its weight is exactly 0.0f
 * (nothing is read then). It returns -1 after logging any exception, and the section and segment
 * runs return 1 when the document has none of those annotations.
 */
public class SummarizerScoringRuns extends TextAnnotator_ImplBase 
{
  // Types and features
  // ------------------
  private String              mTokenAnnotationTypeName        = "TokenAnnotation";
  private String              mSentenceAnnotationTypeName     = "SentenceAnnotation";
  private String              mParagraphAnnotationTypeName    = "ParagraphAnnotation";
  private String              mHeadingAnnotationTypeName      = "HeadingAnnotation";
  private String              mTitleAnnotationTypeName        = "TitleAnnotation";
  private String              mTopicSegmentAnnotationTypeName = "TopicSegmentAnnotation";
  private String              mSectionAnnotationTypeName      = "SectionAnnotation";
  /**
   * Full feature names take the UIMA form "TypeName:FeatureName", so these must follow any change
   * to the type name fields above.
   */
  private String              nameTokenFeatureTokenProperties = mTokenAnnotationTypeName + ":"
                                                                      + "TokenProperties";
  private String              nameSectionFeatureSectionNumber = mSectionAnnotationTypeName + ":"
                                                                      + "SectionNumber";
  private String              nameSectionFeatureSectionLabel  = mSectionAnnotationTypeName + ":"
                                                                      + "SectionLabel";

  
  /**
   * Eligibility limits: a sentence passes only with 5 to 64 tokens, both inclusive, and at least
   * 75% content tokens.
   */
  private Integer             mMinSentenceLength            = new Integer(
                                                                      5);
  private Float               mMinPercentContentTokens      = new Float(
                                                                      .75f);
  private Integer             mMaxSentenceLength            = new Integer(
                                                                      64);
  /**
   * Used for the lowercase test on a sentence's first character.
   */
  private Locale              mLocale                         = null;
  private boolean             mDebugPrintTopics               = false;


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
        while ( (iteratorToken.isValid()) && (sentenceEndPosition>tokenEndPosition)) 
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
        if (topScoringSentenceInEachSegment!=null) 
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

}
