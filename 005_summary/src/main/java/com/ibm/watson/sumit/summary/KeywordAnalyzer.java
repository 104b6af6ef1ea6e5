package com.ibm.watson.sumit.summary;

import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.ResultSpecification;
import org.apache.uima.analysis_engine.annotator.AnnotatorConfigurationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorContext;
import org.apache.uima.analysis_engine.annotator.AnnotatorContextException;
import org.apache.uima.analysis_engine.annotator.AnnotatorInitializationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorProcessException;
import com.ibm.uima.analysis_engine.annotator.TextAnnotator_ImplBase;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;

import java.io.File;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * KeywordAnalyzer is an annotator to discover the domain terms in a body of
 * text.
 */
public class KeywordAnalyzer extends TextAnnotator_ImplBase {

	/**
	 * Cached references to type definitions
	 */
	private Type mCasTokenType;

	private Type mCasGlossaryTermAnnotationType;

	private Type mCasDocumentLanguageType;

	/**
	 * Feature cache
	 */
	private Feature mStartFeature;

	private Feature mEndFeature;

	private Feature mTokenTokenNumberFeature;

	private Feature mTokenStemmFeature;

	private Feature mTokenStopwordTokenFeature;

	private Feature mTokenTokenPropertiesFeature;

	private Feature mGlossaryTermTermCanonFeature;

	private Feature mGlossaryTermTermScoreFeature;

	private Feature mGlossaryTermTermFrequencyFeature;

	private Feature mDocumentLanguageDocLangCodeFeature;

	/**
	 * Member data
	 */
	private String mDocumentLanguageDocLangCodeIndex = "DocLangCodeIndex";

	private String mTokenAnnotationTypeName = "TokenAnnotation";

	private String mGlossaryTermAnnotationTypeName = "GlossaryTermAnnotation";

	private String mDocumentLanguageTypeName = "DocumentLanguage";

	private String nameTokenFeatureTokenNumber = "TokenAnnotation:TokenNumber";

	private String nameTokenFeatureStemm = "TokenAnnotation:Stemm";

	private String nameTokenFeatureStopwordToken = "TokenAnnotation:StopwordToken";

	private String nameTokenFeatureTokenProperties = "TokenAnnotation:TokenProperties";

	private String nameGlossaryTermFeatureTermCanon = "GlossaryTermAnnotation:TermCanon";

	private String nameGlossaryTermFeatureTermScore = "GlossaryTermAnnotation:TermScore";

	private String nameGlossaryTermFeatureTermFrequency = "GlossaryTermAnnotation:TermFrequency";

	private String nameDocumentLanguageFeatureDocLangCode = "DocumentLanguage:DocLangCode";

	// Name of the domain glossary file
	private String mDomainGlossaryFilename = null;

	// dictFile
	String dictFile;

	// foldCase tells whether to preserve case or not:
	boolean foldCase = false;

	/**
	 * Domain Glossary for this analyzer.
	 */
	private DomainGlossaryImpl domainGlossary = null;

	private boolean glossaryLoaded = false; // set to true if we managed to load

	// the Domain Glossary

	/**
	 * Language
	 */
	private Locale mLocale = null;

	private String mLanguageCode = "";

	// Summarizer base directory
	private String mSummarizerBaseDir = "";

	/**
	 * cached reference to the context
	 */
	private AnnotatorContext mContext = null;

	/**
	 * initialize() gets executed once when the annotator gets instantiated.
	 * 
	 * @param aCAS
	 *            common analysis structure of the document
	 * @param aContext
	 *            annotator context
	 * @throws AnnotatorConfigurationException,
	 *             AnnotatorInitializationException
	 */
	public void initialize(CAS aCAS, AnnotatorContext aContext)
			throws AnnotatorConfigurationException,
			AnnotatorInitializationException {
		super.initialize(aCAS, aContext);
		String aLanguageCode = "";
		Integer summaryType;

		try {
			// Check if case sensitive or insensitive
			String caseSense = (String) getContext().getConfigParameterValue(
					"caseMatch");
			// Only the exact value "insensitive" turns on folding. If caseMatch is absent,
			// compareTo throws, and this is reported as a configuration exception below.
			if (caseSense.compareTo("insensitive") == 0) {
				foldCase = true;
			} else {
				foldCase = false;
			}

			// Get dictionary filename from UIMA config file
			dictFile = (String) getContext()
					.getConfigParameterValue("Glossary");
			// The same Glossary parameter is stored in both dictFile and mDomainGlossaryFilename.
			// process builds the file path from the latter.
			mDomainGlossaryFilename = (String) getContext()
					.getConfigParameterValue("Glossary");
			mSummarizerBaseDir = (String) getContext()
					.getConfigParameterValue("SummarizerBaseDirectory");

			summaryType = new Integer(-1);
			summaryType = (Integer) getContext().getConfigParameterValue(
					"SummaryType");
			aLanguageCode = (String) getContext().getConfigParameterValue(
					"LanguageCode");
		} catch (Exception e) {
			UIMAFramework.getLogger()
					.log(
							"Unable to obtain configuration parameters in: KeywordAnalyzer");
			throw new AnnotatorConfigurationException(e);
		}

		// We need to remember the Language Code:
		mLanguageCode = aLanguageCode;

		// remember the AnnotatorContext
		mContext = aContext;
	}

	/**
	 * Reconfigure should be called by UIMA when there are changes to
	 * configuration parameters.
	 * 
	 * @param aChangedParams
	 *            array of parameter names that have changed
	 * @throws AnnotatorConfigurationException,
	 *             AnnotatorInitializationException
	 */
	public void reconfigure(String[] aChangedParams)
			throws AnnotatorConfigurationException,
			AnnotatorInitializationException {
		// Reinitialize
		destroy();
		domainGlossary = null;
		glossaryLoaded = false;

		// Get the CAS
		CAS aCAS = getTCAS();

		// Re-initialize
		initialize(aCAS, mContext);

		// ReCache the type and feature system pointers
		typeSystemInit();
	}

	/**
	 * We cache all the references to type and feature information once for
	 * performance reasons.
	 */
	public void typeSystemInit() throws AnnotatorConfigurationException,
			AnnotatorInitializationException {
		// Look up types in the type system.
		mCasTokenType = getTCAS().getTypeSystem().getType(
				mTokenAnnotationTypeName);
		// Each of the three types is required, and a missing one fails initialization. Features
		// are looked up without a null check.
		if (mCasTokenType == null) {
			throw new AnnotatorInitializationException(
					"annotator_ex_type_not_found", new Object[] {
							this.getClass().getName(),
							mTokenAnnotationTypeName });
		}
		mCasGlossaryTermAnnotationType = getTCAS().getTypeSystem()
				.getType(mGlossaryTermAnnotationTypeName);
		if (mCasGlossaryTermAnnotationType == null) {
			throw new AnnotatorInitializationException(
					"annotator_ex_type_not_found", new Object[] {
							this.getClass().getName(),
							mGlossaryTermAnnotationTypeName });
		}
		mCasDocumentLanguageType = getTCAS().getTypeSystem().getType(
				mDocumentLanguageTypeName);
		if (mCasDocumentLanguageType == null) {
			throw new AnnotatorInitializationException(
					"annotator_ex_type_not_found", new Object[] {
							this.getClass().getName(), mDocumentLanguageTypeName });
		}

		// Cache pointers to feature information
		mStartFeature = getTCAS().getBeginFeature();
		mEndFeature = getTCAS().getEndFeature();
		mTokenTokenNumberFeature = getTCAS().getTypeSystem()
				.getFeatureByFullName(nameTokenFeatureTokenNumber);
		mTokenStemmFeature = getTCAS().getTypeSystem()
				.getFeatureByFullName(nameTokenFeatureStemm);
		mTokenStopwordTokenFeature = getTCAS().getTypeSystem()
				.getFeatureByFullName(nameTokenFeatureStopwordToken);
		mTokenTokenPropertiesFeature = getTCAS().getTypeSystem()
				.getFeatureByFullName(nameTokenFeatureTokenProperties);
		mGlossaryTermTermCanonFeature = getTCAS().getTypeSystem()
				.getFeatureByFullName(nameGlossaryTermFeatureTermCanon);
		mGlossaryTermTermScoreFeature = getTCAS().getTypeSystem()
				.getFeatureByFullName(nameGlossaryTermFeatureTermScore);
		mGlossaryTermTermFrequencyFeature = getTCAS().getTypeSystem()
				.getFeatureByFullName(nameGlossaryTermFeatureTermFrequency);
		mDocumentLanguageDocLangCodeFeature = getTCAS()
				.getTypeSystem().getFeatureByFullName(
						nameDocumentLanguageFeatureDocLangCode);
	}

	/**
	 * Annotates text documents.
	 * 
	 * @param aResultSpec
	 *            result specification
	 * @throws AnnotatorProcessException
	 */
	public void process(ResultSpecification aResultSpec)
			throws AnnotatorProcessException {
		int j = 0; // Used as a counter when looping through tokens
		int i = 0;
		int numTokens = 0;
		DictEntry entry = null;
		boolean multiWordTerm = false;
		int offset = 0;
		int glossTermStart = 0;
		int glossTermEnd = 0;
		int numTokensAdvanced = 0;

		String tokenWord = "";
		String tokenStem = "";
		int tokenNumber = 0;

		// Check that this annotator should run:
		Integer summaryType = new Integer(-1);
		try {
			summaryType = (Integer) getContext().getConfigParameterValue(
					"SummaryType");
		} catch (AnnotatorContextException e) {
			UIMAFramework.getLogger()
					.log(
							"Unable to get configuration parameters in: KeywordAnalyzer");
			throw new AnnotatorProcessException();
		}
		// 2 requests finding domain terms
		if (summaryType.intValue() != 2) {
			UIMAFramework
					.getLogger()
					.log(
							"Summary type requested was not SUMMARY_TYPE_FIND_DOMAIN_TERMS, so KeywordAnalyzer not running");
			return;
		}

		// Setup the Locale:
		LanguageLookup langLookup = new LanguageLookup();
		// The locale is resolved again from the stored language code on every call. It controls
		// how candidates are lowercased.
		mLocale = langLookup.getLocale(mLanguageCode);

		// Set up Domain Glossary for this analyzer:
		String domainGlossaryFname = mSummarizerBaseDir + "/resources/"
				+ mLanguageCode + "/" + mDomainGlossaryFilename;
		UIMAFramework.getLogger().log(
				"domainGlossaryFname=" + domainGlossaryFname);
		File domainGlossaryFile = new File(domainGlossaryFname);
		try {
			// The glossary is loaded once per instance (again after a reconfigure), and later calls
			// reuse it without reading the file. If the file cannot be read or loaded, the next call
			// tries again.
			if (domainGlossary == null || !glossaryLoaded) {
				if (domainGlossaryFile.canRead()) {
					UIMAFramework.getLogger().log(
							"Can read domainGlossaryFile: "
									+ domainGlossaryFname);
					domainGlossary = DomainGlossaryImpl
							.getInstance(mLanguageCode);
					glossaryLoaded = domainGlossary
							.loadGlossaryFromXMLFile(domainGlossaryFname);
				} else {
					// Could not load Domain Glossary
					UIMAFramework.getLogger().log(
							"Cannot read domainGlossaryFile: "
									+ domainGlossaryFname);
					glossaryLoaded = false;
				}

			} else {
				glossaryLoaded = true;
			}
		} catch (BaseSummarizerException e) {
			e.printStackTrace();
			UIMAFramework.getLogger().log(
					"***<KeywordAnalyzer>:AnnotatorProcessException:"
							+ domainGlossaryFname);
			throw new AnnotatorProcessException();
		} catch (Exception e) {
			UIMAFramework.getLogger().log(
					"***<KeywordAnalyzer>:AnnotatorProcessException:"
							+ domainGlossaryFname);
			throw new AnnotatorProcessException();
		}
		// Any failure to load the glossary stops processing of the document with an exception
		// instead of producing no terms.
		if (!glossaryLoaded) {
			UIMAFramework.getLogger().log(
					"***<KeywordAnalyzer>:Unable to load Glossary Domain File:"
							+ domainGlossaryFname);
			throw new AnnotatorProcessException();
		}

		try {
			// Get local pointers to the some of the objects:
			CAS cas = getTCAS();
			Feature startFeature = cas.getBeginFeature();
			Feature endFeature = cas.getEndFeature();
			Feature tokenStemmFeature = cas.getTypeSystem()
					.getFeatureByFullName(nameTokenFeatureStemm);
			Feature tokenTokenNumberFeature = cas.getTypeSystem()
					.getFeatureByFullName(nameTokenFeatureTokenNumber);

			cas.getDocumentText();

			/*
			 * Find how many tokens there are:
			 */
			FSIterator iteratorToken = getTCAS().getAnnotationIndex(
					getTCAS().getTypeSystem().getType(
							mTokenAnnotationTypeName)).iterator();
			// The token count is taken from the TokenNumber feature of the last token in the
			// annotation index, not by counting. If there are no tokens, or that number is 0 or
			// less, the document gets no glossary annotations.
			iteratorToken.moveToLast();
			if (iteratorToken.isValid()) {
				AnnotationFS annotationToken = (AnnotationFS) iteratorToken
						.get();
				numTokens = annotationToken.getIntValue(tokenTokenNumberFeature);
			}
			if (numTokens <= 0) {
				UIMAFramework
						.getLogger()
						.log(
								"***<KeywordAnalyzer>: No token annotations found, so nothing to do but return.");
				return;
			}

			// Main search loop:
			iteratorToken.moveToFirst();
			tokenLoop: while (iteratorToken.isValid()) {
				AnnotationFS annotationToken = (AnnotationFS) iteratorToken
						.get();
				tokenStem = annotationToken.getStringValue(tokenStemmFeature);
				tokenNumber = annotationToken
						.getIntValue(tokenTokenNumberFeature);
				tokenWord = annotationToken.getCoveredText();
				glossTermStart = annotationToken.getIntValue(startFeature);
				// i counts tokens visited from 1. The window bounds compare it with numTokens,
				// which assumes TokenNumber values run 1, 2, 3 and so on without gaps.
				i++; // Now i should correspond to the current token number.

				boolean found = false;
				entry = domainGlossary.getGlossaryEntry(tokenStem);
				if (entry != null) { // If the token stem has an entry in the
					// Domain Glossary,
					int max = entry.getMaxPhraseLen();
					int min = entry.getMinPhraseLen();

					int upper;
					// The window end is clamped to the last token number. For example, with i=5
					// and a longest phrase of 3 tokens, upper is 7 when numTokens is 10 but 6 when
					// numTokens is 6.
					if ((i + max - 1) < (numTokens + 1)) {
						upper = i + max - 1;
					} else {
						upper = numTokens;
					}

					// The shortest window ends at i+min-1, so min=1 lets the search fall back to
					// the single start token. Windows are tried longest first, shrinking by one
					// token from the right on each miss.
					int lower = i + min - 1;
					// found ends the search for this start token after the first, and therefore
					// longest, match.
					while (found == false && upper >= lower) {
						String candidate = "";
						numTokensAdvanced = 0;

						if (i < upper) {
							multiWordTerm = true;
						} else {
							multiWordTerm = false;
						}

						for (j = i; j <= upper; j++) {
							if (j > i) {
								candidate = candidate + " ";
							}
							annotationToken = (AnnotationFS) iteratorToken
									.get();
							tokenStem = annotationToken
									.getStringValue(tokenStemmFeature);
							tokenWord = annotationToken.getCoveredText();
							glossTermEnd = annotationToken
									.getIntValue(endFeature);
							// Multi-token candidates are built from stems, while a single-token
							// candidate uses the covered text. Either way the result is lowercased
							// with mLocale before lookup.
							if (multiWordTerm) {
								candidate = candidate + tokenStem;
							} else {
								candidate = candidate + tokenWord;
							}
							iteratorToken.moveToNext();
							numTokensAdvanced++;
						}
						// This rewinds the iterator by exactly the number of steps taken, so it
						// points at the start token again before the next, shorter window is
						// tried.
						for (int k = 1; k <= numTokensAdvanced; k++) {
							iteratorToken.moveToPrevious();
						}
						// This stops trying windows for this start token when the iterator is no
						// longer valid after rewinding.
						if (iteratorToken.isValid() == false) {
							// If the pointer ran off while looking for
							// phrases, stop looking for phrases starting at
							// this token.
							break;
						}

						candidate = candidate.trim();
						candidate = candidate.toLowerCase(mLocale);

						Phrase phrase;
						if ((phrase = entry.getPhrase(candidate)) != null) {
							// FOUND IT
							String canon = phrase.getCanon();
							phrase.getPos();
							float termScore = entry.getTermScore();
							int termFrequency = entry.getTermFrequency();
							found = true;
							// Write new value (glossary term) to TCAS
							addGlossaryTermAnnotationToTCAS(cas, glossTermStart,
									glossTermEnd, canon, termFrequency, termScore);
							// Skip the remaining tokens of the phrase
							for (int k = 1; k <= (upper - i); k++) {
								iteratorToken.moveToNext();
								if (iteratorToken.isValid() == false) {
									// If the pointer runs off the end while
									// skipping the phrase, get out of the
									// main loop.
									break tokenLoop;
								}
							}
							// This keeps i equal to the number of tokens consumed, so later
							// windows stay aligned with token numbers.
							i = upper; // So we don't back up again
						} else {
							// COULD NOT FIND IT
							upper--;
						}
					} // End of while( found==false && upper >= lower )
				}
				iteratorToken.moveToNext();
			}

			/*
			 * Process the last tokens because they could be multi word terms
			 */
			AnnotationFS annotationToken = null;
			iteratorToken.moveToFirst();
			// tokenNumber still holds the number of the last start token read in the main loop.
			// Stepping forward tokenNumber-1 times from the first token lands on that token, as
			// long as numbering is 1-based and contiguous. If the iterator runs off first, the
			// method returns without the end pass.
			for (int k = 1; k < tokenNumber; k++) {
				iteratorToken.moveToNext();
				if (iteratorToken.isValid() == false) {
					// If pointer has gone off the end (for any reason) could
					// not even find any tokens, so because the
					// results are not as expected, exit the method.
					return;
				}
			}
			// Now, get the remaining tokens and stems into vectors:
			Vector lastTokenWords = new Vector();
			Vector lastTokenStems = new Vector();
			Vector lastTokensStart = new Vector();
			Vector lastTokensEnd = new Vector();
			int tokenStart = 0;
			int tokenEnd = 0;

			// This collects every token from that position to the end of the index, in index
			// order. The four vectors stay index-aligned.
			while (iteratorToken.isValid()) {
				annotationToken = (AnnotationFS) iteratorToken.get();
				tokenNumber = annotationToken
						.getIntValue(tokenTokenNumberFeature);
				tokenWord = annotationToken.getCoveredText();
				tokenStem = annotationToken.getStringValue(tokenStemmFeature);
				tokenStart = annotationToken.getIntValue(startFeature);
				tokenEnd = annotationToken.getIntValue(endFeature);

				lastTokenWords.addElement(tokenWord);
				lastTokenStems.addElement(tokenStem);
				lastTokensStart.addElement(new Integer(tokenStart));
				lastTokensEnd.addElement(new Integer(tokenEnd));

				iteratorToken.moveToNext();
			}

			addGlossaryTermsFoundAtEnd(getTCAS(), lastTokenWords,
					lastTokenStems, lastTokensStart, lastTokensEnd);
		} catch (AnnotatorProcessException e) {
			UIMAFramework.getLogger().log(
					"***<KeywordAnalyzer>: AnnotatorProcessException: " + e);
			throw new AnnotatorProcessException(e);
		} catch (Exception e) {
			UIMAFramework.getLogger().log(
					"***<KeywordAnalyzer.process>: Exception: " + e);
			throw new AnnotatorProcessException(e);
		}
	}

	/**
	 * The function addGlossaryTermsFoundAtEnd will go through vectors of tokens
	 * and stems that are typically passed almost all the tokens of a sentence
	 * and will try every possible way to look for Glossary Terms.
	 * 
	 * @param tCAS
	 * @param lastTokenWords
	 * @param lastTokenStems
	 * @throws AnnotatorProcessException
	 */
	private void addGlossaryTermsFoundAtEnd(CAS tCAS, Vector lastTokenWords,
			Vector lastTokenStems, Vector lastTokensStart, Vector lastTokensEnd)
			throws AnnotatorProcessException {
		DictEntry entry = null;
		String tokenStem = "";
		String tokenWord = "";
		String candidate = "";
		boolean found = false;
		boolean foundPhrase = false;
		int numTokensInCandidate = 0;
		int loopRunawayKount = 0;
		int counter = 0;

		int glossTermStart = 0;
		int glossTermEnd = 0;
		Integer tempInteger = new Integer(0);

		for (int i = 0; i < lastTokenWords.size(); i++) {

			tempInteger = (Integer) lastTokensStart.elementAt(i);
			glossTermStart = tempInteger.intValue();

			entry = domainGlossary.getGlossaryEntry((String) lastTokenStems
					.elementAt(i));
			if (entry != null) {
				foundPhrase = false;
				boolean lastTry = false;
				found = true;

				counter = i;
				// The loop stops at the first candidate that matches, so each start token adds at
				// most one annotation in this pass.
				while (foundPhrase == false && lastTry == false) {
					loopRunawayKount++;
					counter++;
					candidate = (String) lastTokenStems.elementAt(i);
					// Each pass keeps token i and appends the following stems, dropping one more
					// token from the end on each pass. For example, with three tokens and i=0 the
					// candidates are "s0 s1 s2", then "s0 s1", and finally the single word of
					// token 0. In all multi-token candidates the end offset comes from the last
					// token appended.
					for (int j = i + 1; j < lastTokenStems.size() + i + 1 - counter; j++) {
						candidate = candidate + " "
								+ (String) lastTokenStems.elementAt(j);

						tempInteger = (Integer) lastTokensEnd.elementAt(j);
						glossTermEnd = tempInteger.intValue();

					}

					candidate = candidate.trim();
					candidate = candidate.toLowerCase(mLocale);

					StringTokenizer st = new StringTokenizer(candidate);
					// Once counter passes the last index, only token i remains. Its surface word
					// and its own end offset are used, and lastTry ends the loop. So the loop runs
					// at most size-i times.
					if (st.countTokens() == 1) {
						candidate = (String) lastTokenWords.elementAt(i);
						tempInteger = (Integer) lastTokensEnd.elementAt(i);
						glossTermEnd = tempInteger.intValue();
						lastTry = true; // Had to do this or got 1 too many
						// looks
					}

					String canon;
					Phrase phrase;
					if ((phrase = entry.getPhrase(candidate)) != null) {
						// FOUND IT
						canon = phrase.getCanon();
						float termScore = entry.getTermScore();
						int termFrequency = entry.getTermFrequency();
						foundPhrase = true; // Get out of while
						addGlossaryTermAnnotationToTCAS(tCAS, glossTermStart,
								glossTermEnd, canon, termFrequency, termScore);
					}
				} // end while

			}
		} // Outside... end of the outer for loop

	}

	/**
	 * This creates one annotation covering the character offsets aStartPos to aEndPos and adds it
	 * to the index so that later annotators can see it. Any failure is rethrown as a process
	 * exception.
	 */
	protected void addGlossaryTermAnnotationToTCAS(CAS aTCAS, int aStartPos,
			int aEndPos, String termCanon, int termFrequency, float termScore)
			throws AnnotatorProcessException {
		try {
			// Get pointers to type and feature
			Type casGlossaryTermAnnotationType = aTCAS.getTypeSystem()
					.getType(mGlossaryTermAnnotationTypeName);
			Feature glossaryTermTermCanonFeature = aTCAS
					.getTypeSystem().getFeatureByFullName(
							nameGlossaryTermFeatureTermCanon);
			Feature glossaryTermTermScoreFeature = aTCAS
					.getTypeSystem().getFeatureByFullName(
							nameGlossaryTermFeatureTermScore);
			Feature glossaryTermTermFrequencyFeature = aTCAS
					.getTypeSystem().getFeatureByFullName(
							nameGlossaryTermFeatureTermFrequency);
			Feature startFeature = aTCAS.getBeginFeature();
			Feature endFeature = aTCAS.getEndFeature();

			// Create a new FS
			FeatureStructure fs = aTCAS
					.createFS(casGlossaryTermAnnotationType);

			// Set the offset values for this annotation
			fs.setIntValue(startFeature, aStartPos);
			fs.setIntValue(endFeature, aEndPos);
			fs.setStringValue(glossaryTermTermCanonFeature, termCanon);

			fs
					.setIntValue(glossaryTermTermFrequencyFeature,
							termFrequency);

			fs.setFloatValue(glossaryTermTermScoreFeature, termScore);

			// Add it to the index
			aTCAS.getIndexRepository().addFS(fs);

		} catch (Exception e) {
			UIMAFramework.getLogger().log(
					"Error trying to add: glossary term annotation to TCAS.");
			throw new AnnotatorProcessException(e);
		}
	}

	public String foldCase(String s) {
		String token = "";
		String caseString = "";

		// Only whitespace is normalised here: runs of blanks collapse to single spaces and the
		// ends are trimmed, so "  a   b " becomes "a b". Letter case is left unchanged. When
		// foldCase is false, the input is returned as it is.
		if (foldCase) {
			// Normalize whitespace between tokens
			s = s.trim();
			StringTokenizer st = new StringTokenizer(s);
			while (st.hasMoreTokens()) {
				token = (String) st.nextToken();
				caseString = caseString + token + " ";

			}
			caseString = caseString.trim();
			return caseString;
		}
		return s;
	}
}
