package com.ibm.watson.sumit.summary;
import com.ibm.uima.UIMAFramework;
import com.ibm.uima.analysis_engine.annotator.AnnotatorProcessException;
import com.ibm.uima.analysis_engine.annotator.TextAnnotator_ImplBase;
import com.ibm.uima.cas.FSIndex;
import com.ibm.uima.cas.FSIterator;
import com.ibm.uima.cas.Feature;
import com.ibm.uima.cas.FeatureStructure;
import com.ibm.uima.cas.text.AnnotationFS;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Each scoring run gives every sentence it reaches a score in [0,1] relative to that run's best
 * sentence. newSentenceScore attaches it together with the run's global weight and a run label.
 */
public class SummarizerScoringRuns extends TextAnnotator_ImplBase {
    /**
     * This name is looked up in the index repository, so an index with this label must be declared
     * for TitleTokens.
     */
    private String mTitleTokensTitleTokenStringIndex = "TitleTokenStringIndex";
    private String mTokenAnnotationTypeName = "TokenAnnotation";
    private String mSentenceAnnotationTypeName = "SentenceAnnotation";
    private String mHeadingAnnotationTypeName = "HeadingAnnotation";
    private String mTitleTokensTypeName = "TitleTokens";
    /**
     * Feature names use the "Type:feature" full-name form that getFeatureByFullName expects. They
     * must match the type system exactly.
     */
    private String nameTokenFeatureStemm = "TokenAnnotation:Stemm";
    private String nameTokenFeatureStopwordToken = "TokenAnnotation:StopwordToken";
    private String nameHeadingFeatureHeadingLevel = "HeadingAnnotation:HeadingLevel";
    private String nameTitleTokensFeatureTitleTokenString = "TitleTokens:TitleTokenString";
    private String nameTitleTokensFeatureTitleTokenStem = "TitleTokens:TitleTokenStem";
    private String nameTitleTokensFeatureTitleTokenStopword = "TitleTokens:TitleTokenStopword";
    /**
     * Every stem is lowercased with this locale, so all three stem sources fold case by the same
     * rules.
     */
    private Locale mLocale = null;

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
}
