package com.ibm.watson.sumit.summary;
import com.ibm.uima.UIMAFramework;
import com.ibm.uima.analysis_engine.annotator.AnnotatorProcessException;
import com.ibm.uima.analysis_engine.annotator.TextAnnotator_ImplBase;
import com.ibm.uima.cas.CAS;
import com.ibm.uima.cas.FSIndex;
import com.ibm.uima.cas.FSIterator;
import com.ibm.uima.cas.Feature;
import com.ibm.uima.cas.FeatureStructure;
import com.ibm.uima.cas.FloatArrayFS;
import com.ibm.uima.cas.text.AnnotationFS;
import java.util.Vector;

/**
 * Reads and writes the summarizer scores kept on each SentenceAnnotation. Every score step appends
 * into the sentence's positive or negative float array, and the summary methods average those
 * arrays per sentence.
 */
public class SummarizerScoringRuns extends TextAnnotator_ImplBase {
    // annotations used
    // the SentenceAnnotation type with sub-features for SentenceNumber, PositiveSentenceScores, and NegativeSentenceScores, and EndPunctuation
    private String mSentenceAnnotationTypeName = "SentenceAnnotation";
    private String nameSentenceFeatureSentenceNumber = mSentenceAnnotationTypeName + ":SentenceNumber";
    private String nameSentenceFeatureEndPunctuation = mSentenceAnnotationTypeName + ":EndPunctuation";
    private String nameSentenceFeaturePositiveSentenceScores = mSentenceAnnotationTypeName + ":PositiveSentenceScores";
    private String nameSentenceFeatureNegativeSentenceScores = mSentenceAnnotationTypeName + ":NegativeSentenceScores";


    private boolean mDebugPrintScoringStepScores = false;  // turn on/off debug statements printed to the console when a score is added for each scoring step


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

}
