package com.ibm.watson.sumit.summary;
import com.ibm.uima.UIMAFramework;
import com.ibm.uima.analysis_engine.ResultSpecification;
import com.ibm.uima.analysis_engine.annotator.AnnotatorProcessException;
import com.ibm.uima.analysis_engine.annotator.TextAnnotator_ImplBase;
import com.ibm.uima.cas.FSIterator;
import com.ibm.uima.cas.Feature;
import com.ibm.uima.cas.text.AnnotationFS;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Annotator that builds summary keywords and keyword sentence fragments from
 * glossary term, sentence and token annotations.
 */
public class SummarizerScoringRuns extends TextAnnotator_ImplBase
{

   private String mTokenAnnotationTypeName = "TokenAnnotation"; 
   private String mSentenceAnnotationTypeName = "SentenceAnnotation"; 
   private String mGlossaryTermAnnotationTypeName = "GlossaryTermAnnotation"; 
   /**
    * Full feature names in "Type:Feature" form, as looked up by getFeatureByFullName.
    */
   private String nameSentenceFeatureSentenceNumber = "SentenceAnnotation:SentenceNumber";
   private String nameGlossaryTermFeatureTermCanon = "GlossaryTermAnnotation:TermCanon";
   private String nameGlossaryTermFeatureTermScore = "GlossaryTermAnnotation:TermScore";
   private String nameGlossaryTermFeatureTermFrequency = "GlossaryTermAnnotation:TermFrequency"; 

   /**
    * 0 stops after keywords, 2 collects whole sentences, and 1 collects and adds token-window
    * fragments.
    */
   private Integer mKeywordResultType = new Integer(0);
   /**
    * Number of context tokens taken on each side of a keyword in fragment mode.
    */
   private Integer mNumTokensEitherSideOfKeyword = new Integer(2); 
   private Integer mKeywordFirstOrAllSentFrags = new Integer(0);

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

}
