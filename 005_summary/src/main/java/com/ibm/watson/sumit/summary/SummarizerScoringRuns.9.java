package com.ibm.watson.sumit.summary;

import com.ibm.uima.analysis_engine.annotator.AnnotatorContext;
import com.ibm.uima.analysis_engine.annotator.TextAnnotator_ImplBase;
import com.ibm.uima.cas.CAS;
import com.ibm.uima.cas.FSIterator;
import com.ibm.uima.cas.Feature;
import com.ibm.uima.cas.text.AnnotationFS;
import java.util.Locale;
import java.util.Vector;

/**
 * This text annotator ranks sentences for a summary. The fields below hold CAS type, feature and
 * index names, along with scoring weights and limits.
 */
public class SummarizerScoringRuns extends TextAnnotator_ImplBase {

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
  private String mTokenAnnotationTypeName = "TokenAnnotation";
  private String mSentenceAnnotationTypeName = "SentenceAnnotation";
  private String mParagraphAnnotationTypeName = "ParagraphAnnotation";
  private String mHeadingAnnotationTypeName = "HeadingAnnotation";
  private String mTitleAnnotationTypeName = "TitleAnnotation";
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
  // Weight factors and other settings
  private String mSummarizerBaseDir = "";
  /**
   * When these two values are passed to calculateNumSentencesInSummary, the zero ratio makes the
   * absolute count of 3 apply.
   */
  private Integer mNumSentencesInSummary = new Integer(3);
  private Float mRatioSentencesInSummary = new Float(0);
  private Float mWeightOrderInDocument = new Float(1);
  private Float mWeightOrderInSection = new Float(0);
  private Float mWeightOrderInParagraph = new Float(1);
  private Float mWeightTokens = new Float(1);
  private Float mWeightTermsAndNames = new Float(1);
  private Float mWeightTitleKeywords = new Float(1);
  private Float mWeightQuestionMarks = new Float(0.2);
  private Float mWeightEligibility = new Float(1);
  private Float mWeightH1 = new Float(1);
  private Float mWeightH2 = new Float(0.8);
  private Float mWeightH3 = new Float(0.6);
  private Float mWeightTitle = new Float(1);
  private Float mWeightTopScoreInSegment = new Float(1);
  private Float mWeightSegmentBoost = new Float(0.5);
  private Boolean mRepresentDifferentSegments = new Boolean(false);
  private Boolean mQuestionScoringMethod = new Boolean(true);
  private Integer mMinSentenceLength = new Integer(5);
  private Float mMinPercentContentTokens = new Float(0.75);
  private String[] mExcludeTags = new String[] {"title", "h1", "h2", "h3", "a", "li"};
  private Float mMinFrequency = new Float(1.8);
  private Integer mNumCharsInFirstNCharsSummary = new Integer(255);
  private Integer mMaxSentenceLength = new Integer(64);
  // For Keywords and frags
  private Integer mKeywordResultType = new Integer(KEYWORDS_ONLY);
  private Integer mNumTokensEitherSideOfKeyword = new Integer(2);
  private Integer mKeywordFirstOrAllSentFrags = new Integer(0);
  private String mLogger = "";
  private String mDebugPrint = "";
  private String mLanguageCode = "";
  private Locale mLocale = null;
  private boolean mDebugPrintScoringStepScores = false;
  private boolean mDebugPrintTopics = false;
  private Vector mScoringStepsSentenceScores = new Vector();
  private AnnotatorContext mContext = null;
  WordFreqTableResource mSharedWordFreqTable = null;
  WordFreqTableImpl WordFreqTableColl = null;

}
