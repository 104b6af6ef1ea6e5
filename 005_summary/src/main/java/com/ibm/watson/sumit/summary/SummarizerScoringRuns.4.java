package com.ibm.watson.sumit.summary;
import com.ibm.uima.analysis_engine.annotator.AnnotatorInitializationException;
import com.ibm.uima.analysis_engine.annotator.TextAnnotator_ImplBase;
import com.ibm.uima.cas.CAS;
import com.ibm.uima.cas.Feature;
import com.ibm.uima.cas.Type;
import java.util.Vector;

public class SummarizerScoringRuns extends TextAnnotator_ImplBase {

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
  
    
    // type variables for annotations defined in the TypeSystem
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
    
    // type variables for features defined in the TypeSystem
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
   
    // names of annotations defined in the TypeSystem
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
    
    // names of features defined in the TypeSystem
    private String nameTokenFeatureTokenNumber = "TokenAnnotation:TokenNumber";
    private String nameTokenFeatureStemm = "TokenAnnotation:Stemm";
    private String nameTokenFeatureStopwordToken = "TokenAnnotation:StopwordToken";
    private String nameTokenFeatureTokenProperties = "TokenAnnotation:TokenProperties";
    private String nameSentenceFeatureSentenceNumber = "SentenceAnnotation:SentenceNumber";
    private String nameSentenceFeatureEndPunctuation = "SentenceAnnotation:EndPunctuation";
    private String nameSentenceFeaturePositiveSentenceScores = "SentenceAnnotation:PositiveSentenceScores";
    private String nameSentenceFeatureNegativeSentenceScores = "SentenceAnnotation:NegativeSentenceScores";
    private String nameParagraphFeatureParagraphNumber = "ParagraphAnnotation:ParagraphNumber";
    private String nameHeadingFeatureHeadingLevel = "HeadingAnnotation:HeadingLevel";
    private String nameTitleFeatureDocTitleName = "DocumentTitleInformation:DocTitleName";
    private String nameTitleTokensFeatureTitleTokenString = "TitleTokens:TitleTokenString";
    private String nameTitleTokensFeatureTitleTokenStem = "TitleTokens:TitleTokenStem";
    private String nameTitleTokensFeatureTitleTokenStopword = "TitleTokens:TitleTokenStopword";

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

}
