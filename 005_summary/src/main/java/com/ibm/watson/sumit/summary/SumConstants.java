/*
 * Holds only String constants naming annotation types, their features and indexes, with no state
 * or methods. Every feature name is its type's name, a colon, then the feature's own name, for
 * example "TokenAnnotation:TokenNumber". Renaming a type therefore means editing each of its
 * feature literals as well, because the prefixes are written out separately rather than built from
 * the type constants.
 */
package com.ibm.watson.sumit.summary;

public class SumConstants {

	/**
	 * Annotation type names.
	 */
	static public final String TOKEN_ANNOTATION_TYPENAME = "TokenAnnotation";
	static public final String SENTENCE_ANNOTATION_TYPENAME = "SentenceAnnotation";
	static public final String PARAGRAPH_ANNOTATION_TYPENAME = "ParagraphAnnotation";
	static public final String HEADING_ANNOTATION_TYPENAME = "HeadingAnnotation";
	static public final String TITLE_ANNOTATION_TYPENAME = "TitleAnnotation";
	static public final String SECTION_ANNOTATION_TYPENAME = "SectionAnnotation";
	static public final String GlOSSARYTERM_ANNOTATION_TYPENAME = "GlossaryTermAnnotation";
	static public final String TOPICSEGMENT_ANNOTATION_TYPENAME = "TopicSegmentAnnotation";

	/**
	 * Summarizer annotation type names.
	 */
	static public final String DOCUMENT_TITLE_TYPENAME = "DocumentTitleInformation";
	/**
	 * These types come alongside the summarizer's output types declared just below, and their
	 * features are listed further down under the same type names.
	 */
	static public final String TITLE_TOKENS_TYPENAME = "TitleTokens";
	static public final String DOCUMENT_LANGUAGE_TYPENAME = "DocumentLanguage";
	static public final String KEYWORD_SENTENCEFRAGMENT_TYPENAME = "KeywordSentenceFragment";

	static public final String DOCUMENT_SUMMARY_TYPENAME = "DocumentSummary";

	static public final String DOCUMENT_KEYWORDS_TYPENAME = "DocumentKeywords";

	static public final String DOCUMENT_TYPE_TYPENAME = "TypeOfDocument";

	/**
	 * Features of the TokenAnnotation type.
	 */
	static public final String TOKEN_NUMBER_FEATURENAME = "TokenAnnotation:TokenNumber";
	/**
	 * The prefix must equal the value of TOKEN_ANNOTATION_TYPENAME for the feature to resolve
	 * against that type.
	 */
	static public final String TOKEN_STEMM_FEATURENAME = "TokenAnnotation:Stemm";
	static public final String TOKEN_STOPWORD_FEATURENAME = "TokenAnnotation:StopwordToken";
	static public final String TOKEN_PROPERTIES_FEATURENAME = "TokenAnnotation:TokenProperties";

	/**
	 * Features of the SentenceAnnotation type.
	 */
	static public final String SENTENCE_NUMBER_FEATURENAME = "SentenceAnnotation:SentenceNumber";
	static public final String SENTENCE_SCORE_FEATURENAME = "SentenceAnnotation:SentenceScore";
	static public final String SENTENCE_ENDPUNCTUATION_FEATURENAME = "SentenceAnnotation:EndPunctuation";
	/**
	 * Positive and negative scores are kept as two separate features of the same sentence type.
	 */
	static public final String SENTENCE_POSITIVESCORES_FEATURENAME = "SentenceAnnotation:PositiveSentenceScores";
	static public final String SENTENCE_NEGATIVESCORES_FEATURENAME = "SentenceAnnotation:NegativeSentenceScores";

	/**
	 * Features of the ParagraphAnnotation type.
	 */
	static public final String PARAGRAPH_NUMBER_FEATURENAME = "ParagraphAnnotation:ParagraphNumber";

	/**
	 * Features of the HeadingAnnotation type.
	 */
	static public final String HEADING_LEVEL_FEATURENAME = "HeadingAnnotation:HeadingLevel";

	/**
	 * Features of the TopicSegmentAnnotation type.
	 */
	static public final String TOPICSEGMENT_NUMBER_FEATURENAME = "TopicSegmentAnnotation:SegmentNumber";

	/**
	 * Features of the SectionAnnotation type.
	 */
	static public final String SECTION_NUMBER_FEATURENAME = "SectionAnnotation:SectionNumber";
	/**
	 * Both section features share the "SectionAnnotation:" prefix, which is the value of
	 * SECTION_ANNOTATION_TYPENAME.
	 */
	static public final String SECTION_LABEL_FEATURENAME = "SectionAnnotation:SectionLabel";

	/**
	 * Features of the DocumentTitleInformation type.
	 */
	static public final String DOCUMENT_TITLE_FEATURENAME = "DocumentTitleInformation:DocTitleName";

	/**
	 * Features of the TitleTokens type.
	 */
	static public final String TITLETOKEN_FEATURENAME = "TitleTokens:TitleTokenString";
	/**
	 * The title token string, its stem and its stopword flag are three features of the one
	 * TitleTokens type.
	 */
	static public final String TITLETOKEN_STEMM_FEATURENAME = "TitleTokens:TitleTokenStem";
	static public final String TITLETOKEN_STOPWORD_FEATURENAME = "TitleTokens:TitleTokenStopword";

	/**
	 * Features of the DocumentLanguage type.
	 */
	static public final String DOCUMENTLANGUAGE_CODE_FEATURENAME = "DocumentLanguage:DocLangCode";

	/**
	 * This is the feature of the DocumentSummary type, named by DOCUMENT_SUMMARY_TYPENAME.
	 */
	static public final String DOCUMENTSUMMARY_STRING_FEATURENAME = "DocumentSummary:DocSummaryString";

	/**
	 * These are the features of the DocumentKeywords type: the keyword text, its number and its
	 * score.
	 */
	static public final String DOCUMENTKEYWORD_STRING_FEATURENAME = "DocumentKeywords:DocKeywordString";
	static public final String DOCUMENTKEYWORD_NUMBER_FEATURENAME = "DocumentKeywords:KeywordNum";
	static public final String DOCUMENTKEYWORD_SCORE_FEATURENAME = "DocumentKeywords:KeywordScore";

	/**
	 * These are the features of the KeywordSentenceFragment type: the fragment text, number and
	 * score, then the start and end feature names.
	 */
	static public final String KEYWORDSENTENCEFRAGMENT_TEXT_FEATURENAME = "KeywordSentenceFragment:SentFragText";
	static public final String KEYWORDSENTENCEFRAGMENT_NUMBER_FEATURENAME = "KeywordSentenceFragment:SentFragNum";
	static public final String KEYWORDSENTENCEFRAGMENT_SCORE_FEATURENAME = "KeywordSentenceFragment:SentFragScore";
	static public final String KEYWORDSENTENCEFRAGMENT_START_FEATURENAME = "KeywordSentenceFragment:KeywordStart";
	static public final String KEYWORDSENTENCEFRAGMENT_END_FEATURENAME = "KeywordSentenceFragment:KeywordEnd";

	/**
	 * This is the feature of the TypeOfDocument type named by DOCUMENT_TYPE_TYPENAME.
	 */
	static public final String DOCUMENTTYPE_FEATURENAME = "TypeOfDocument:DocType";

	/**
	 * The prefix matches the value of GlOSSARYTERM_ANNOTATION_TYPENAME, and the three features
	 * give the term's canon, score and frequency.
	 */
	static public final String GLOSSARYTERM_CANON_FEATURENAME = "GlossaryTermAnnotation:TermCanon";
	static public final String GLOSSARYTERM_SCORE_FEATURENAME = "GlossaryTermAnnotation:TermScore";
	static public final String GLOSSARYTERM_FREQUENCY_FEATURENAME = "GlossaryTermAnnotation:TermFrequency";

	/**
	 * Define Index Names
	 */

	static public final String DOCUMENTSUMMARY_INDEXNAME = "DocSummaryIndex";

	/**
	 * Unlike feature names, index names carry no type prefix. Fragments and keywords each get a
	 * number index and a score index.
	 */
	static public final String KEYWORDSENTENCEFRAGMENT_NUM_INDEXNAME = "SentFragNumIndex";
	static public final String KEYWORDSENTENCEFRAGMENT_SCORE_INDEXNAME = "SentFragScoreIndex";

	static public final String DOCUMENTKEYWORD_NUM_INDEXNAME = "DocKeywordNumIndex";
	static public final String DOCUMENTKEYWORD_SCORE_INDEXNAME = "DocKeywordScoreIndex";

	/**
	 * These give index names for the title, title token, language and document type data.
	 */
	static public final String DOCUMENTTITLE_INDEXNAME = "DocTitleIndex";
	static public final String TITLETOKENS_INDEXNAME = "TitleTokenStringIndex";
	static public final String DOCUMENTLANGUAGE_INDEXNAME = "DocLangCodeIndex";

	static public final String DOCUMENTTYPE_INDEXNAME = "DocTypeIndex";
}
