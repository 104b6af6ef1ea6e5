/*
 * Reads summarizer output out of a UIMA CAS and stores it in the base results object through its
 * setters. The constructor keeps the CAS and then calls loadSummaryInfo at once. That method
 * resolves features by their full Type:Feature names and walks four named indexes: summary text,
 * document title, keywords and keyword sentence fragments. Summary and title fall back to empty
 * strings when their indexes yield nothing. The keyword list and the fragment vector may simply be
 * empty.
 */
package com.ibm.watson.CatSum;

import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FSIndex;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.IntArrayFS;
import com.ibm.watson.sumit.summary.BaseSummarizerResults;
import com.ibm.watson.sumit.summary.SentFragTerm;

import java.util.Vector;

/**
 *
 * A class that extends the BaseSummarizer results class as a set of accessor 
 * methods to API Summarizer results.
 */
public class SummarizerResults extends BaseSummarizerResults
{
	// Map from API Java objects to UIMA types
	CAS mTcas;

	// FS Index keys
	private String mDocumentSummaryTypeDocSummaryIndex = "DocSummaryIndex";

	private String mDocumentKeywordsTypeDocKeywordsNumIndex = "DocKeywordNumIndex";

	/**
	 * Keywords are read through this score index, so the keyword list follows that index's
	 * ordering.
	 */
	private String mDocumentKeywordsTypeDocKeywordsScoreIndex = "DocKeywordScoreIndex";

	/**
	 * Sentence fragments are read through this number index, so fragments follow that ordering.
	 */
	private String mKeywordsSentenceFragmentNumIndex = "SentFragNumIndex";

	private String mKeywordsSentenceFragmentScoreIndex = "SentFragScoreIndex";

	private String mTitleInfoDocTitleIndex = "DocTitleIndex";

	// Feature names

	private String mNameTitleFeatureDocTitleName = "DocumentTitleInformation:DocTitleName";

	private String mNameDocumentFeatureDocSummaryString = "DocumentSummary:DocSummaryString";

	private String mNameDocumentFeatureDocKeywordString = "DocumentKeywords:DocKeywordString";

	private String mNameDocumentFeatureDocKeywordNum = "DocumentKeywords:KeywordNum";

	private String mNameDocumentFeatureDocKeywordScore = "DocumentKeywords:KeywordScore";

	private String mNameKeywordSentFragFeatureSentFragText = "KeywordSentenceFragment:SentFragText";

	private String mNameKeywordSentFragFeatureSentFragNum = "KeywordSentenceFragment:SentFragNum";

	private String mNameKeywordSentFragFeatureSentFragScore = "KeywordSentenceFragment:SentFragScore";

	/**
	 * Int-array feature whose entries become a fragment's keyword start positions, paired by
	 * position with the KeywordEnd array.
	 */
	private String mNameKeywordSentFragFeatureKeywordStart = "KeywordSentenceFragment:KeywordStart";

	private String mNameKeywordSentFragFeatureKeywordEnd = "KeywordSentenceFragment:KeywordEnd";

	/**
	 * Public constructor where parms provided are the set of TCAS objects used 
	 * by API processing functions.
	 *
	 * @param	aTcas			API TCAS object containing UIMA data structures and
	 * methods
	 */
	public SummarizerResults(CAS aTcas)
	{
		// Set the data members
		mTcas = aTcas;

		// Load the summary information
		loadSummaryInfo();
	}

	/**
	 * Private method to populate this SummarizerResults object from the
	 * provided UIMA CAS.
	 *
	 */
	private void loadSummaryInfo()
	{
		String thisDocTitle;
		String[] keywordsList;

		// Raw Vectors collect keyword strings and SentFragTerm objects in iteration order before
		// they are handed to the base class.
		Vector keywordsVector = new Vector();
		Vector keywordSentenceFragments = new Vector();

		// Flags to handle missing values
		boolean foundSummaryString = false;
		// Set, like foundSummaryString, once an index yields a structure, so the empty-string
		// default is stored only when nothing was found.
		boolean foundDocTitle = false;

		// Local Feature Structure objects
		FeatureStructure summaryFS;
		FeatureStructure keywordsFS;
		FeatureStructure titleFS;

		// Local Features
		Feature titleInfoDocTitleNameFeature = ((CAS) mTcas)
			.getTypeSystem().getFeatureByFullName(mNameTitleFeatureDocTitleName);

		// Each feature is resolved once from the CAS type system before the loops, then reused for
		// every structure read below.
		Feature documentSummaryDocSummaryStringFeature = ((CAS) mTcas)
			.getTypeSystem().getFeatureByFullName(
																						mNameDocumentFeatureDocSummaryString);

		Feature documentSummaryDocKeywordStringFeature = ((CAS) mTcas)
			.getTypeSystem().getFeatureByFullName(
		mNameDocumentFeatureDocKeywordString);

		Feature keywordSentFragFeatureSentFragText = ((CAS) mTcas)
			.	getTypeSystem().getFeatureByFullName(
																						mNameKeywordSentFragFeatureSentFragText);

		Feature keywordSentFragFeatureKeywordStart = ((CAS) mTcas)
			.	getTypeSystem().getFeatureByFullName(
																						mNameKeywordSentFragFeatureKeywordStart);

		Feature keywordSentFragFeatureKeywordEnd = ((CAS) mTcas)
			.	getTypeSystem().getFeatureByFullName(mNameKeywordSentFragFeatureKeywordEnd);

		// Locals for iterating through summary info
		IntArrayFS keywordStart;
		IntArrayFS keywordEnd;

		// Indexes are fetched by label from the CAS index repository, so these labels must match
		// the index names the CAS was built with.
		FSIndex indexDocSummary = ((CAS) mTcas).getIndexRepository().getIndex(
			mDocumentSummaryTypeDocSummaryIndex);

		FSIterator iterDocSummary = indexDocSummary.iterator();

		FSIndex indexDocTitle = ((CAS) mTcas).getIndexRepository().getIndex(
			mTitleInfoDocTitleIndex);

		FSIterator iterDocTitle = indexDocTitle.iterator();

		// Move to the first feature structures
		iterDocSummary.moveToFirst();

		// Each summary structure overwrites the previous one, so the last in iteration order wins:
		// summaries A then B leave B as the text summary.
		while(iterDocSummary.isValid())
		{
			summaryFS = (FeatureStructure) iterDocSummary.get();
			setTextSummary(summaryFS.getStringValue(documentSummaryDocSummaryStringFeature));
			foundSummaryString = true;

			iterDocSummary.moveToNext();
		}

		// With no summary structure, an empty string is stored so the summary is always set after
		// loading.
		if(!foundSummaryString)
		{
			setTextSummary("");
		}

		// Move to the first feature structures
		iterDocTitle.moveToFirst();

		thisDocTitle = "";

		// Titles follow the same last-one-wins rule as summaries, and each is passed to
		// setDocTitle as it is read.
		while(iterDocTitle.isValid())
		{
			titleFS = (FeatureStructure) iterDocTitle.get();
			thisDocTitle = titleFS.getStringValue(titleInfoDocTitleNameFeature);
			setDocTitle(thisDocTitle);

			foundDocTitle = true;

			iterDocTitle.moveToNext();
		}
		// Only reached when the title index was empty, so the title becomes an empty string.
		if(!foundDocTitle)
		{
			setDocTitle("");
		}

		// Keywords
		FSIndex indexDocKeywords = ((CAS) mTcas).getIndexRepository()
			.getIndex(mDocumentKeywordsTypeDocKeywordsScoreIndex);

		FSIterator iterDocKeywords = indexDocKeywords.iterator();

		// Move to the first feature structures
		iterDocKeywords.moveToFirst();

		// Each keyword structure adds its string in index order, and duplicate strings are all
		// kept.
		while(iterDocKeywords.isValid())
		{
			keywordsFS = (FeatureStructure) iterDocKeywords.get();
			keywordsVector.addElement(keywordsFS.getStringValue(
				documentSummaryDocKeywordStringFeature));

			iterDocKeywords.moveToNext();
		}

		// Keyword sentence fragments
		FSIndex indexKeywordSentFrag = ((CAS) mTcas).getIndexRepository().getIndex(
			mKeywordsSentenceFragmentNumIndex);
		FSIterator iterSentFrag = indexKeywordSentFrag.iterator();

		// Move to the first feature structures
		iterSentFrag.moveToFirst();
		SentFragTerm sentFrag;
		FeatureStructure sentFragFS;
		while(iterSentFrag.isValid())
		{
			sentFragFS = (FeatureStructure) iterSentFrag.get();

			keywordStart = (IntArrayFS) sentFragFS
				.getFeatureValue(keywordSentFragFeatureKeywordStart);

			keywordEnd = (IntArrayFS) sentFragFS
				.getFeatureValue(keywordSentFragFeatureKeywordEnd);

			// Both arrays are sized from their own IntArrayFS lengths and copied separately, so
			// start and end counts are not checked against each other.
			int[] keywordStartPos = new int[keywordStart.size()];
			int[] keywordEndPos = new int[keywordEnd.size()];

			keywordStart.copyToArray(0,keywordStartPos,0,keywordStart.size());
			keywordEnd.copyToArray(0,keywordEndPos,0,keywordEnd.size());

			// Each fragment pairs its text with the copied start and end positions; for example,
			// starts {3, 10} and ends {7, 14} mark two keywords.
			sentFrag	= new SentFragTerm(sentFragFS.
																		 getStringValue(keywordSentFragFeatureSentFragText),
																			keywordStartPos,keywordEndPos);
			keywordSentenceFragments.addElement(sentFrag);
			iterSentFrag.moveToNext();

		}

		// toArray fills this presized array in place, giving a String[] in index order; with no
		// keywords it is zero-length, not null.
		keywordsList = new String[keywordsVector.size()];

		keywordsVector.toArray(keywordsList);
		setKeywordList(keywordsList);
		// The fragments vector is passed to the base class as built, one SentFragTerm per
		// structure in number-index order.
		setKeywordSentenceFragments(keywordSentenceFragments);
	}
}
