package com.ibm.watson.sumit.summary;
import com.ibm.uima.UIMAFramework;
import com.ibm.uima.analysis_engine.annotator.AnnotatorProcessException;
import com.ibm.uima.analysis_engine.annotator.TextAnnotator_ImplBase;
import com.ibm.uima.cas.FSIterator;
import com.ibm.uima.cas.Feature;
import com.ibm.uima.cas.FeatureStructure;
import com.ibm.uima.cas.FloatArrayFS;
import com.ibm.uima.cas.IntArrayFS;
import com.ibm.uima.cas.Type;
import com.ibm.uima.cas.text.AnnotationFS;

/**
 * Annotator helper that prints per-sentence scores, stores summary, keyword and keyword-fragment
 * structures in the TCAS, and tidies periods and spaces in fragment text while keeping keyword
 * positions aligned with the new text.
 */
public class SummarizerScoringRuns extends TextAnnotator_ImplBase {
  
  private String mSentenceAnnotationTypeName   = "SentenceAnnotation";
  private String mDocumentSummaryTypeName   = "DocumentSummary";
  private String mDocumentKeywordsTypeName   = "DocumentKeywords";
  private String mKeywordSentenceFragmentTypeName   = "KeywordSentenceFragment";

  /**
   * Feature names use the full "Type:Feature" form and must match the type system in the CAS, or
   * the lookups below find no feature.
   */
  private String nameSentenceFeatureSentenceNumber = "SentenceAnnotation:SentenceNumber";
  
  private String nameSentenceFeaturePositiveSentenceScores = "SentenceAnnotation:PositiveSentenceScores";
  private String nameSentenceFeatureNegativeSentenceScores = "SentenceAnnotation:NegativeSentenceScores";

  private String nameDocumentFeatureDocSummaryString = "DocumentSummary:DocSummaryString";

  private String nameDocumentFeatureDocKeywordString = "DocumentKeywords:DocKeywordString";
  private String nameDocumentFeatureDocKeywordNum = "DocumentKeywords:KeywordNum";
  private String nameDocumentFeatureDocKeywordScore = "DocumentKeywords:KeywordScore";

  private String nameKeywordSentFragFeatureSentFragText = "KeywordSentenceFragment:SentFragText";
  private String nameKeywordSentFragFeatureSentFragNum = "KeywordSentenceFragment:SentFragNum";
  private String nameKeywordSentFragFeatureSentFragScore = "KeywordSentenceFragment:SentFragScore";
  private String nameKeywordSentFragFeatureKeywordStart = "KeywordSentenceFragment:KeywordStart";
  private String nameKeywordSentFragFeatureKeywordEnd = "KeywordSentenceFragment:KeywordEnd";
    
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
} /* end of SummarizerScoringRuns Class */
