package com.ibm.watson.sumit.summary;

import com.ibm.hrl.juru.profiling.Context;
import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.analysis_engine.TaeDescription;
import com.ibm.uima.analysis_engine.TextAnalysisEngine;
import org.apache.uima.analysis_engine.annotator.AnnotatorInitializationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FSIndex;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.IntArrayFS;
import org.apache.uima.cas.Type;
import com.ibm.uima.reference_impl.util.TextAnalysisEnginePool;
import org.apache.uima.resource.metadata.ConfigurationParameterSettings;
import org.apache.uima.resource.Resource;
import org.apache.uima.resource.ResourceCreationSpecifier;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.util.InvalidXMLException;
import org.apache.uima.util.XMLInputSource;
import com.ibm.watson.common.RunProperties;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.naming.InvalidNameException;

/**
 *  The <code>com.ibm.uima.log.Filename</code> run property 
 *  can be used to redirect the uima log to a file.
 *  If the log filename entry is set to empty string or no entry is present,  
 *  uima log output will be redirected to an OutputStream that discards it.
 *	@see	com.ibm.watson.sumit.summary.BaseSummarizerResults
 */

public class BaseSummarizer {

	/**
	 * These three values are the whole set isValidSummaryType accepts for the SummaryType
	 * parameter. A new summary type must also be added to that check.
	 */
	public static final int SUMMARY_TYPE_FIRST_N_CHARS			= 0;
	public static final int SUMMARY_TYPE_MOST_SALIENT_SENTENCES = 1;
	// select sentences that contain specific words (domain terms)
	public static final int SUMMARY_TYPE_FIND_DOMAIN_TERMS = 2;
	public static final int KEYWORDS_ONLY = 0;
	public static final int KEYWORDS_IN_FRAGMENTS = 1;
	public static final int KEYWORDS_IN_WHOLE_SENTENCES = 2;

	private Properties mBaseSummarizerProps = null;
	/**
	 * invokeTae resolves this name relative to /uima/taeDescriptors on the classpath.
	 */
	private String taeDescriptor = "AggregateSummarizerTAE.xml";
	private Path mResourcePath;
	private TextAnalysisEngine tae;
	private TaeDescription mTaeDesc;
	private ConfigurationParameterSettings mConfigParmSettings;
	private String mDocLanguageCode = "";
	/**
	 * All TAE work goes through this pool: getTAE takes an instance, and getSummaryResults resets
	 * and releases it (getSummary does so itself on an error before that call).
	 */
	private TextAnalysisEnginePool mPool;
	private CAS mTCAS;
	private DocumentStructure mDocStruct = null;
	// the file stream currently given to the UIMA logger by setUIMALog, if any
	private static PrintStream mUimaLogStream = null;

	// these variables relate to features defined in type system
	private Type mCasTitleInfoType;
	private Type mCasDocumentSummaryType;
	private Type mCasDocumentKeywordsType;
	private Type mCasKeywordSentenceFragmentType;
	private Type mCasTypeOfDocument;
	private Feature mStartFeature;
	private Feature mEndFeature;
	private Feature mTitleInfoDocTitleNameFeature;
	private Feature mDocumentSummaryDocSummaryStringFeature;
	private Feature mDocumentSummaryDocKeywordStringFeature;
	private Feature mDocumentDocumentKeywordsFeature; // this one is not used for any String access at the moment
	private Feature mDocumentSummaryKeywordNumFeature;
	private Feature mDocumentSummaryKeywordScoreFeature;
	private Feature mKeywordSentFragFeatureSentFragText; 
	private Feature mKeywordSentFragFeatureSentFragNum; 
	private Feature mKeywordSentFragFeatureSentFragScore;
	private Feature mKeywordSentFragFeatureKeywordStart;
	private Feature mKeywordSentFragFeatureKeywordEnd;
	private Feature mTypeOfDocumentDocTypeFeature;

	private Type[] mContainingAnnotationTypes;		       
	
	// these variables relate to indexes defined in type system
	private String mDocumentSummaryTypeDocSummaryIndex ="DocSummaryIndex"; 
	/**
	 * These strings must match the index labels declared for the type system, since getIndex looks
	 * indexes up by label.
	 */
	private String mDocumentKeywordsTypeDocKeywordsNumIndex ="DocKeywordNumIndex";
	private String mDocumentKeywordsTypeDocKeywordsScoreIndex ="DocKeywordScoreIndex";
	private String mKeywordsSentenceFragmentNumIndex ="SentFragNumIndex";
	private String mKeywordsSentenceFragmentScoreIndex ="SentFragScoreIndex";
	private String mTitleInfoDocTitleIndex ="DocTitleIndex"; 
	private String mTitleTokensTitleTokenStringIndex ="TitleTokenStringIndex";
	private String mDocumentLanguageDocLangCodeIndex ="DocLangCodeIndex";
	private String mTypeOfDocumentDocTypeIndex ="DocTypeIndex"; 
	
	// variables to construct vectors of substrings and related annotations etc
	private String[] mSubstrings;
	private String mTypeName;

	// Annotation type names
	private String mTokenAnnotationTypeName = "TokenAnnotation";
	/**
	 * These are the short type names passed to getType; they must match the names in the type
	 * system.
	 */
	private String mSentenceAnnotationTypeName = "SentenceAnnotation";
	private String mParagraphAnnotationTypeName = "ParagraphAnnotation";
	private String mHeadingAnnotationTypeName = "HeadingAnnotation";
	private String mTitleAnnotationTypeName = "TitleAnnotation";
	private String mTitleInfoTypeName = "DocumentTitleInformation";
	private String mTitleTokensTypeName = "TitleTokens";
	private String mDocumentLanguageTypeName = "DocumentLanguage";
	private String mKeywordSentenceFragmentTypeName = "KeywordSentenceFragment";
	private String mDocumentSummaryTypeName = "DocumentSummary";
	private String mDocumentKeywordsTypeName = "DocumentKeywords";
	private String mTypeOfDocumentTypeName =  "TypeOfDocument";

	// base summarizer feature names
	private String nameTokenFeatureTokenNumber = "TokenAnnotation:TokenNumber";
	/**
	 * Full feature names take the form Type:Feature, with the colon separator that
	 * getFeatureByFullName expects.
	 */
	private String nameTokenFeatureStemm = "TokenAnnotation:Stemm";
	private String nameTokenFeatureStopwordToken = "TokenAnnotation:StopwordToken";
	private String nameTokenFeatureTokenProperties = "TokenAnnotation:TokenProperties";
	private String nameSentenceFeatureSentenceNumber = "SentenceAnnotation:SentenceNumber";
	private String nameSentenceFeatureSentenceScore = "SentenceAnnotation:SentenceScore";
	private String nameSentenceFeatureEndPunctuation = "SentenceAnnotation:EndPunctuation";  
	private String nameSentenceFeaturePositiveSentenceScores =  "SentenceAnnotation:PositiveSentenceScores";	
	private String nameSentenceFeatureNegativeSentenceScores =  "SentenceAnnotation:NegativeSentenceScores";	
	private String nameParagraphFeatureParagraphNumber = "ParagraphAnnotation:ParagraphNumber";
	private String nameHeadingFeatureHeadingLevel = "HeadingAnnotation:HeadingLevel"; 
	private String nameTitleFeatureDocTitleName = "DocumentTitleInformation:DocTitleName";
	private String nameTitleTokensFeatureTitleTokenString = "TitleTokens:TitleTokenString";
	private String nameTitleTokensFeatureTitleTokenStem = "TitleTokens:TitleTokenStem";
	private String nameTitleTokensFeatureTitleTokenStopword = "TitleTokens:TitleTokenStopword";
	private String nameDocumentLanguageFeatureDocLangCode = "DocumentLanguage:DocLangCode";
	private String nameDocumentFeatureDocSummaryString = "DocumentSummary:DocSummaryString";
	private String nameDocumentFeatureDocKeywordString = "DocumentKeywords:DocKeywordString";   
	private String nameDocumentFeatureDocKeywordNum = "DocumentKeywords:KeywordNum";   
	private String nameDocumentFeatureDocKeywordScore = "DocumentKeywords:KeywordScore";
	private String nameKeywordSentFragFeatureSentFragText = "KeywordSentenceFragment:SentFragText";
	private String nameKeywordSentFragFeatureSentFragNum  = "KeywordSentenceFragment:SentFragNum";
	private String nameKeywordSentFragFeatureSentFragScore  = "KeywordSentenceFragment:SentFragScore";
	private String nameKeywordSentFragFeatureKeywordStart = "KeywordSentenceFragment:KeywordStart";
	private String nameKeywordSentFragFeatureKeywordEnd =  "KeywordSentenceFragment:KeywordEnd";    
	private String nameTypeOfDocumentFeatureDocType = "TypeOfDocument:DocType";

	/**
	 * Creates an instance of BaseSummarizer.
	 * 
	 * The default size of the Text Analysis Engine pool is one. That is, the <code>mPool</code>
	 * variable will consist of only one TAE instance. BaseSummarizer is then single-threaded.
	 * 
	 * @param	aLanguageCode specifies the language in which documents supplied to
	 *			the summarizer will be written.
	 * @see		com.ibm.watson.sumit.summary.LanguageLookup
	 * @throws 	BaseSummarizerInitializationException if the aLanguageCode
	 *	was not specified, or if any other initialization error occurs
	 */
	public BaseSummarizer(String aLanguageCode) throws InvalidLanguageCodeException, 
	BaseSummarizerInitializationException {
		// This constructor builds a pool of one, so concurrent getSummary calls queue for the
		// single TAE.
		invokeTae(aLanguageCode, taeDescriptor, 1);
	}

	/**
	 * Creates an instance of BaseSummarizer with a specified TAE descriptor.
	 * 
	 * The default size of the Text Analysis Engine pool is one. That is, the <code>mPool</code>
	 * variable will consist of only one TAE instance. BaseSummarizer is then single-threaded.
	 * 
	 * @param	aLanguageCode specifies the language in which documents supplied to
	 *			the summarizer will be written.
	 * @param   aTAEDescriptorFileName specifies the name of the AE description	file (xml suffix).     
	 * @see		com.ibm.watson.sumit.summary.LanguageLookup
	 * @throws 	BaseSummarizerInitializationException if the aLanguageCode
	 *	was not specified, or if any other initialization error occurs
	 */
	public BaseSummarizer(String aLanguageCode, 
			String aTAEDescriptorFileName) throws InvalidLanguageCodeException, 
	BaseSummarizerInitializationException {
		invokeTae(aLanguageCode, aTAEDescriptorFileName, 1);
	}

	/**
	 * Creates an instance of BaseSummarizer with a specified size of  
	 * the Text Analysis Engine pool.
	 * 
	 * @param	aLanguageCode specifies the language in which documents supplied to
	 *			the summarizer will be written.
	 * @param	aSizeTaePool determines the size and functionality of the TAE pool.
	 *  If the parameter is one, the <code>mPool</code> variable will consist of only one TAE instance
	 *  and BaseSummarizer is then single-threaded. If the parameter is greater than one, 
	 *  the <code>mPool</code> variable will be of the specified length and BaseSummarizer 
	 *  will be multi-threaded.        
	 * @see		com.ibm.watson.sumit.summary.LanguageLookup
	 * @throws 	BaseSummarizerInitializationException if the aLanguageCode
	 *	was not specified, if aSizeTaePool is not positive, or if any other initialization error occurs
	 */
	public BaseSummarizer(String aLanguageCode, int aSizeTaePool) throws InvalidLanguageCodeException, 
	BaseSummarizerInitializationException {

		// The check happens here because invokeTae would otherwise replace a non-positive size
		// with three.
		if (aSizeTaePool <= 0) {
			throw new BaseSummarizerInitializationException("The size of the TAE pool must be a positive integer");
		}
		invokeTae(aLanguageCode, taeDescriptor, aSizeTaePool);
	}
	/**
	 * Initializes BaseSummarizer with a specified TAE descriptor.
	 * 
	 * @param	aLanguageCode specifies the language in which documents supplied to
	 *			the summarizer will be written.
	 * @param   taeDescriptor specifies the name of the AE description	file (xml suffix).     
	 * @param	aSizeTaePool determines the size and functionality of the TAE pool.
	 *  If the parameter is one, the <code>mPool</code> variable will consist of only one TAE instance
	 *  and BaseSummarizer is then single-threaded. If the parameter is greater than one, 
	 *  the <code>mPool</code> variable will be of the specified length and BaseSummarizer 
	 *  will be multi-threaded. A value that is not positive results in a pool of three.
	 * @see		com.ibm.watson.sumit.summary.LanguageLookup
	 * @throws 	BaseSummarizerInitializationException if the aLanguageCode
	 *	was not specified, or if any other initialization error occurs
	 */
	private void invokeTae(String aLanguageCode, String taeDescriptor, 
			int aSizeTaePool) throws InvalidLanguageCodeException, BaseSummarizerInitializationException {


		// setUIMALog runs first so that every log call below goes to the configured destination.
		// It re-points the framework-wide UIMA logger, so each new BaseSummarizer replaces the
		// destination chosen by any earlier instance.
		setUIMALog();
		// first ensure we have a supported language code before we
		// try to obtain any kind of TextAnalysisEngine
		try{
			mDocLanguageCode = aLanguageCode;
			LanguageLookup langLookup = new LanguageLookup();
			String stemmerName = langLookup.getStemmerName(aLanguageCode);
			// ":NoStemmerAvailable:" is the marker LanguageLookup returns for an unsupported code.
			// The catch below turns this exception, and any other failure of the lookup, into
			// BaseSummarizerInitializationException, so that is what callers receive for an
			// unsupported language.
			if (stemmerName.equals(":NoStemmerAvailable:")){
				throw new InvalidLanguageCodeException("No stemmer available for this language");
			}
		}
		catch (Exception e) {
			throw new BaseSummarizerInitializationException("Error initializing BaseSummarizer");
		} 

		// Resources are located relative to /uima/taeDescriptors in the CLASSPATH.

		// Get Location of taeDescriptors directory
		UIMAFramework.getLogger().log("*** Attempting to get location of taeDescriptors directory" );
		// The leading slash makes getResource search from the classpath root. Null means the
		// directory is not on the classpath.
		URL resourceLocation = this.getClass().getResource("/uima/taeDescriptors");
		UIMAFramework.getLogger().log("*** Attempting to get location of taeDescriptors directory" );
		if (resourceLocation == null) {
			throw new BaseSummarizerInitializationException("Cannot find TAE Descriptor directory");
		}
		UIMAFramework.getLogger().log("*** Found location of taeDescriptors directory: " + resourceLocation.getPath());

		try {
			mResourcePath = new Path(resourceLocation.getPath());
		}
		catch (InvalidNameException e) {
			throw new BaseSummarizerInitializationException("Got an InvalidNameException" + e);
		}


		Path taeDescriptorFullName;
		try {
			// Descriptor names are resolved under the taeDescriptors directory, so callers pass a
			// name relative to it, such as the default AggregateSummarizerTAE.xml.
			taeDescriptorFullName =  new Path(mResourcePath, taeDescriptor);
		}  
		catch (InvalidNameException e) { 
			new StringBuffer("InvalidNameException: On constructing resources pathname").append(e.getMessage()).toString();
			throw new BaseSummarizerInitializationException("Got an InvalidNameException on taeDescriptor" + e);
		}

		try {	
			// use the input source object to specify which TAE to install
			UIMAFramework.getLogger().log("*** Attempting to get TAE descriptor from XML file: " + taeDescriptorFullName);
			XMLInputSource in =
				new XMLInputSource(taeDescriptorFullName.toString());
			UIMAFramework.getLogger().log("*** Instantiated XML Input Source object from TAE descriptor: " + taeDescriptorFullName);

			// store the TAE descriptor object in a member variable, mTaeDesc
			mTaeDesc = UIMAFramework.getXMLParser().parseTaeDescription(in);
			UIMAFramework.getLogger().log("*** Successfully created TAE descriptor object from: " + taeDescriptorFullName.toString());

			// set up the configuration parameters from the TAE descriptor
			UIMAFramework.getLogger().log("*** Attempting to get ConfigurationParameterSettings" );
			// The cast gives access to the metadata that holds the descriptor's configuration
			// parameter settings.
			mConfigParmSettings = ((ResourceCreationSpecifier) mTaeDesc).getMetaData().
			getConfigurationParameterSettings();
			UIMAFramework.getLogger().log("*** Successfully acquired ConfigurationParameterSettings" );

			// at this point we have a good set of configuration parameters for a TAE instance
			// we should verify SummaryType since this impacts the work done by BaseSummarizer
			Integer aSummaryType = (Integer) mConfigParmSettings.getParameterValue("SummaryType");

			// The cast above requires the descriptor to declare SummaryType as an Integer; any
			// other type throws ClassCastException.
			if (! isValidSummaryType(aSummaryType)) {
				UIMAFramework.getLogger().log("*** Invalid summary type parameter: " + String.valueOf(aSummaryType));
				throw new BaseSummarizerInitializationException("Invalid SummaryType parameter:" + 
						String.valueOf(aSummaryType));
			}
			// first obtain location of sumit directory - this will be passed 
			// to the UIMA annotators so they can find the resources specified
			// by paths relative to the sumit base directory.
			UIMAFramework.getLogger().log("*** Attempting to find sumIt directory in order to locate resources" );
			URL sumItResourceLocation = this.getClass().getResource("/sumIt");
			if (sumItResourceLocation == null) {
				UIMAFramework.getLogger().log("*** BaseSummarizerInitializationException: Cannot find sumIt directory in order to locate resources" );
				throw new BaseSummarizerInitializationException("Cannot find sumIt directory to locate resources directory");
			}
			String sumItBaseDir = sumItResourceLocation.getPath();	
			UIMAFramework.getLogger().log("*** Found location of sumIt directory: " + sumItResourceLocation.getPath());
			// A slash before a drive letter is dropped: "/C:/res/sumIt/" becomes "C:/res/sumIt/",
			// while "/opt/res/sumIt/" stays as it is. The result is the value the annotators
			// receive as SummarizerBaseDirectory.
			if (sumItBaseDir.matches("/[A-Za-z]:.*")) {
				sumItBaseDir = sumItBaseDir.substring(1);
				UIMAFramework.getLogger().log("*** Removing leading slash character at beginning of sumIt directory path" );
			}

			// We must place these in the mConfigParmSettings object 
			// here because they are supplied by BaseSummarizer and not by the TAE descriptor
			mConfigParmSettings.setParameterValue("LanguageCode", aLanguageCode);
			// Both values are set before the pool is built from mTaeDesc and before
			// DocumentStructure is given mConfigParmSettings.
			mConfigParmSettings.setParameterValue("SummarizerBaseDirectory", sumItBaseDir);
			UIMAFramework.getLogger().log("*** Successfully set value of Summarizer Base Directory configuration parameter to: " + sumItBaseDir);
			// supply value of size of TAE Pool that was specified in arguments
			UIMAFramework.getLogger().log("*** Size of TAE pool is set to: " + String.valueOf(aSizeTaePool));
			// mPool is a member variable that maintains a pool of multi-threadable instances of TAE
			if (aSizeTaePool <= 0) {
				aSizeTaePool = 3;
			}
			// The pool must exist before validation, because validateBaseSummarizerParameters
			// reads every value through mPool, not through mConfigParmSettings.
			mPool = new TextAnalysisEnginePool("taePool", aSizeTaePool, mTaeDesc);


			// we will now validate the configuration parameters so that 
			// the user can catch a certain class of basic errors in the property settings
			// right away at the BaseSummarizer level
			try {
				// parm validation implemented by BaseSummarizerParameters class
				boolean areParmsValid = validateBaseSummarizerParameters();

				// A false result and an IllegalArgumentException from validation both end in the
				// same BaseSummarizerInitializationException with the same message.
				if (!areParmsValid) {
					String errMsg = "<BaseSummarizer>An invalid value was specified for a configuration "
						+ "parameter in TAE descriptor.";
					UIMAFramework.getLogger().log("*** BaseSummarizerInitializationException:" + errMsg);
					throw new BaseSummarizerInitializationException(errMsg);
				}
			}
			catch (IllegalArgumentException e) {
				// parameter validation may throw IllegalArgumentException for invalid values
				String errMsg = "<BaseSummarizer>An invalid value was specified for a configuration "
					+ "parameter in TAE descriptor.";
				UIMAFramework.getLogger().log("*** BaseSummarizerInitializationException:" + errMsg);
				throw new BaseSummarizerInitializationException(errMsg);
			}

			// construct DocumentStructure member var for use when 
			// creating annotations via a call to the annotateDocument method
			try {
				// DocumentStructure is built last, from settings that now carry LanguageCode and
				// SummarizerBaseDirectory. Every later getSummary call reuses this one instance.
				mDocStruct = new DocumentStructure(mConfigParmSettings);
			} catch (AnnotatorInitializationException e) {
				String errMsg = "Unable to create DocumentStructure object as part of annotator initialization";
				UIMAFramework.getLogger().log(errMsg);
				throw new BaseSummarizerInitializationException(errMsg + e);
			}
		}
		catch (IOException e2) {
			String errMsg = "Unable to locate UIMA Text Analysis Engine descriptor XML file" + taeDescriptorFullName.toString();
			UIMAFramework.getLogger().log(errMsg);
			throw new BaseSummarizerInitializationException(errMsg);
		} 
		catch (InvalidXMLException e1) {
			String errMsg = "XML Exception: Unable to create UIMA Text Analysis Engine:";
			UIMAFramework.getLogger().log("*** BaseSummarizerInitializationException: " + errMsg);
			throw new BaseSummarizerInitializationException(errMsg + e1);
		} 

		catch (ResourceInitializationException e) {
			String errMsg = "ResourceInitializationException: Unable to locate UIMA Text Analysis Engine:";
			UIMAFramework.getLogger().log(errMsg);
			throw new BaseSummarizerInitializationException(errMsg);
		} 
	}
	// This method reads in a "custom" run property to set up uima logging
	
	private void setUIMALog() {
		// There are three outcomes. A non-blank com.ibm.uima.log.Filename sends the log to that
		// file. A blank or missing value, or a file that cannot be opened, discards the log.
		// FileOutputStream truncates an existing file, so each new BaseSummarizer starts the log
		// file afresh.
		RunProperties myRunProps = RunProperties.getInstance();

		String uimaLogFilename = myRunProps.getPropertyValue("com.ibm.uima.log.Filename");
		PrintStream previousLogStream = mUimaLogStream;
		mUimaLogStream = null;
		if (uimaLogFilename != null ){
			if (uimaLogFilename.trim().length() > 0) {  // value in filename property was not nothing or blank
				try {
					mUimaLogStream = new PrintStream(new FileOutputStream(uimaLogFilename));
					UIMAFramework.getLogger().setOutputStream(mUimaLogStream); // Redirect uima log to file
				} catch (FileNotFoundException e) {
					// A file that cannot be opened falls back to discarding, not to the previous
					// destination.
					UIMAFramework.getLogger().setOutputStream(new PrintStream(
							new NullOutputStream())); // redirect uima log to nothing					
				}
			} else { //value in filename was specified but had no entry..
				UIMAFramework.getLogger().setOutputStream(new PrintStream(
						new NullOutputStream())); // redirect uima log to nothing					
			}
		} else { // no filename entry was present..
			UIMAFramework.getLogger().setOutputStream(new PrintStream(
					new NullOutputStream())); // redirect uima log to nothing					
		}	
		if (previousLogStream != null) {
			previousLogStream.close();
		}
	}
	static class NullOutputStream extends OutputStream {  //used in method above to redirect UIMA log output to nothing
		/**
		 * Only write(int) needs overriding, because OutputStream's array write methods call it
		 * once per byte. Every form of write is therefore discarded, and flush and close stay
		 * no-ops.
		 */
		public void write(int b) throws IOException {}  // discards all output
	} 


	/**
	 * Accepts only the three SUMMARY_TYPE_ constants, 0, 1 and 2. The argument is unboxed without
	 * a null check, so a descriptor with no SummaryType value fails here with a
	 * NullPointerException that propagates out of the constructor unwrapped.
	 */
	private boolean isValidSummaryType(Integer aSummaryType) {
		boolean retValue = false;
		if (aSummaryType.intValue() == BaseSummarizer.SUMMARY_TYPE_FIRST_N_CHARS ||
				aSummaryType.intValue() == BaseSummarizer.SUMMARY_TYPE_MOST_SALIENT_SENTENCES || 
				aSummaryType.intValue() == BaseSummarizer.SUMMARY_TYPE_FIND_DOMAIN_TERMS) {
			retValue = true;
		}
		else {
			retValue = false;
		}
		return retValue;
	}
	/**
	 * Creates a summary for the specified document Context.
	 * @param	docContext a document Context for which a summary and
	 * keyword information are to be obtained.
	 *
	 * @return	an instance of <code>BaseSummarizerResults</code> that indicates the
	 *			summary values obtained from the <code>BaseSummarizer.getSummary</code> method
	 * @throws 	BaseSummarizerException if the document Context was not supplied,
	 *			or if any other error occurs during the summarizing process
	 * @see com.ibm.hrl.juru.profiling.Context
	 */
	public BaseSummarizerResults getSummary(Context docContext) throws BaseSummarizerException {

		// A timeout of 0 makes the pool wait with no limit for a free TAE. With the default pool
		// of one, a second concurrent call blocks until the first one's TAE is released, inside
		// getSummaryResults or, on an error before that call, in this method.
		TextAnalysisEngine tae = mPool.getTAE(0L);
		boolean taeHandedOn = false;

		CAS aTCAS = null;

		try {
			aTCAS =  (CAS) tae.getTCAS();
			// typeSystemInit caches types and features from this TCAS in instance fields. It
			// throws if any of the five required types is missing.
			this.typeSystemInit(aTCAS);
		} catch (AnnotatorInitializationException e) {
			mPool.releaseTAE(tae);
			String errMsg = "Unable to init typeSystem for TCAS";
			UIMAFramework.getLogger().log("*** " + errMsg);
			throw new BaseSummarizerException(errMsg);
		} catch (RuntimeException e) {
			mPool.releaseTAE(tae);
			throw e;
		}

		String docText = "";
		BaseSummarizerResults sumResults= new BaseSummarizerResults();
		try {
			//obtain document text from Context and add it to TCAS
			mDocStruct.annotateDocument(aTCAS, docContext);

			// get document text from TCAS object that was created by call to annotateDocument method
			docText = aTCAS.getDocumentText();
			UIMAFramework.getLogger().log("*** Size of parsed docText is: " + String.valueOf(docText.length()));

			// getSummaryResults runs the TAE, resets it and returns it to mPool whatever the
			// outcome.
			taeHandedOn = true;
			sumResults = getSummaryResults(docText, (TextAnalysisEngine) tae);
		} catch (AnnotatorProcessException e) {
			String errMsg = "unable to create annotations in DocumentStructure.annotateDocument method";
			UIMAFramework.getLogger().log("*** BaseSummarizerException: AnnotatorProcessException: " + errMsg);
			throw new BaseSummarizerException(errMsg);
		} catch (Exception e) {
			// Any other exception, including a BaseSummarizerException from getSummaryResults, is
			// rethrown with this one generic message.
			String errMsg = "Error in creating summary with getSummary(Context) method";
			UIMAFramework.getLogger().log("*** BaseSummarizerException: Exception: " + errMsg);
			throw new BaseSummarizerException("Error in creating summary with getSummary(Context) method");
		} finally {
			if (!taeHandedOn) {
				tae.reset();
				mPool.releaseTAE(tae);
			}
		}
		return sumResults;
	}

	/**
	 * Writes inText to inFilename, replacing any existing file, and announces the dump on standard
	 * output.
	 */
	private void printUTF8(String inFilename,
			String inText) throws FileNotFoundException,
			UnsupportedEncodingException,
			IOException {

		FileOutputStream fos = new FileOutputStream(inFilename);
		// "UTF8" is Java's alias for the UTF-8 charset.
		Writer outSum = new OutputStreamWriter(fos,"UTF8");

		System.out.println("\nDump of Formatted Document Sentences to file: "+inFilename+"\n");

		outSum.write(inText);
		outSum.close();
	}
	/**
	 * Creates a summary for the specified document text and document type.
	 * @param	docText a text string containing the document for which
	 *			 a summary and keyword information are to be obtained.
	 * @param   docType an integer value defined in DocumentStructure class that indicate  
	 * the document type (e.g. TEXT_TYPE, HTML_TYPE) of the docText string
	 * @return	an instance of <code>BaseSummarizerResults</code> that indicates the
	 *			summary values obtained by calling one of the getSummary methods.
	 * @throws 	BaseSummarizerException if the document text was not supplied,
	 *			or if any other error occurs during the summarizing process
	 * @see DocumentStructure
	 */

	public BaseSummarizerResults getSummary(String docText, int docType) throws BaseSummarizerException {

		BaseSummarizerResults sumResults = new BaseSummarizerResults();
		// This call has the same unbounded wait as getSummary(Context); the TAE goes back to the
		// pool inside getSummaryResults or, on an error before that call, in the finally below.
		TextAnalysisEngine tae = mPool.getTAE(0L);
		boolean taeHandedOn = false;
		try {
			CAS aTCAS =  (CAS) tae.getTCAS();
			try {
				this.typeSystemInit(aTCAS);
			} catch (AnnotatorInitializationException e) {
				String errMsg = "AnnotatorInitializationException: Unable to init typeSystem for TCAS";
				UIMAFramework.getLogger().log("*** " + errMsg);
				throw new BaseSummarizerException(errMsg);
			}
			// add type of document annotation prior to call to annotateDocument 
			addTypeOfDocumentToTCAS(aTCAS, docType);
			// docType takes the type constants defined in DocumentStructure. The same value has
			// just been recorded in a TypeOfDocument structure.
			mDocStruct.annotateDocument(aTCAS, docText, docType);

			// get document text from TCAS object that was created by call to annotateDocument method
			docText = aTCAS.getDocumentText();
			taeHandedOn = true;
			sumResults = getSummaryResults(docText, (TextAnalysisEngine) tae);
		} catch (AnnotatorProcessException e) {
			// Only annotation failures are wrapped here. A BaseSummarizerException from
			// typeSystemInit or getSummaryResults propagates with its own message.
			UIMAFramework.getLogger().log("BaseSummarizer.getSummary(String,int) - Error trying to create summary");
			throw new BaseSummarizerException("BaseSummarizer.getSummary(String,int) - Error trying to create summary");
		} finally {
			if (!taeHandedOn) {
				tae.reset();
				mPool.releaseTAE(tae);
			}
		}
		return sumResults;
	}

	/**
	 * Returns a Java Properties instance containing all the configuration parameters
	 *  used by BaseSummarizer and its underlying TAE. 
	 *  
	 *  The logical names of configuration parameters are as follows.
	 *  
	 *  SummaryType
	 *	NumSentencesInSummary
	 *	RatioSentencesInSummary
	 *	MaxSentenceLength
	 *	MinSentenceLength
	 *	NumCharsInFirstNCharsSummary
	 *	KeywordResultType
	 *	NumTokensEitherSideOfKeyword
	 *	KeywordFirstOrAllSentFrags
	 *	caseMatch
	 *	Glossary
	 *	WeightOrderInDocument
	 *	WeightOrderInSection
	 *	WeightOrderInParagraph
	 *	WeightTokens
	 *	WeightTitleKeywords
	 *	WeightQuestionMarks
	 *	WeightEligibility
	 *  WeightH1
	 *  WeightH2
	 *  WeightH3
	 *  WeightTitle
	 *	WeightTopScoreInSegment
	 *	WeightSegmentBoost
	 *	RepresentDifferentSegments
	 *	MinPercentContentTokens
	 *	MinFrequency
	 *	QuestionScoringMethod
	 *  TopicSegmentBlockSize
	 *	
	 *	See documentation on XML descriptor for formal descriptions of each configuration parameter.
	 */
	public Properties getBaseSummarizerParameters() {

		// A fresh Properties object replaces mBaseSummarizerProps on each call, so a caller keeps
		// the snapshot it received. Values are read from mPool's current settings rather than from
		// mConfigParmSettings.
		mBaseSummarizerProps = new Properties();

		// Each cast fixes the type the descriptor must declare for that parameter.
		// RatioSentencesInSummary, MinPercentContentTokens, MinFrequency and the Weight values
		// must be Float, RepresentDifferentSegments and QuestionScoringMethod Boolean, caseMatch
		// and Glossary String, and the rest Integer. Any other type throws ClassCastException.
		Integer summaryType = (Integer) mPool.getConfigParameterValue("SummaryType");
		Integer numSentencesInSummary = (Integer) mPool.getConfigParameterValue("NumSentencesInSummary");
		Float ratioSentencesInSummary = (Float) mPool.getConfigParameterValue("RatioSentencesInSummary");
		Integer maxSentenceLength = (Integer) mPool.getConfigParameterValue("MaxSentenceLength");
		Integer minSentenceLength = (Integer) mPool.getConfigParameterValue("MinSentenceLength");
		Integer numCharsInFirstNCharsSummary = (Integer) mPool.getConfigParameterValue("NumCharsInFirstNCharsSummary");
		Integer keywordResultType = (Integer) mPool.getConfigParameterValue("KeywordResultType");
		Integer numTokensEitherSideOfKeyword = (Integer) mPool.getConfigParameterValue("NumTokensEitherSideOfKeyword");
		Integer keywordFirstOrAllSentFrags = (Integer) mPool.getConfigParameterValue("KeywordFirstOrAllSentFrags");
		String caseMatch = (String) mPool.getConfigParameterValue("caseMatch");
		String glossary = (String) mPool.getConfigParameterValue("Glossary");
		Float weightOrderInDocument  = (Float) mPool.getConfigParameterValue("WeightOrderInDocument");
		Float weightOrderInSection  = (Float) mPool.getConfigParameterValue("WeightOrderInSection");
		Float weightOrderInParagraph  = (Float) mPool.getConfigParameterValue("WeightOrderInParagraph");
		Float weightTokens  = (Float) mPool.getConfigParameterValue("WeightTokens");
		Float weightTitleKeywords  = (Float) mPool.getConfigParameterValue("WeightTitleKeywords");
		Float weightQuestionMarks  = (Float) mPool.getConfigParameterValue("WeightQuestionMarks");
		Float weightEligibility  = (Float) mPool.getConfigParameterValue("WeightEligibility");
		Float weightH1 = (Float) mPool.getConfigParameterValue("WeightH1");
		Float weightH2 = (Float) mPool.getConfigParameterValue("WeightH2");
		Float weightH3 = (Float) mPool.getConfigParameterValue("WeightH3");
		Float weightTitle = (Float) mPool.getConfigParameterValue("WeightTitle");
		Float weightTopScoreInSegment  = (Float) mPool.getConfigParameterValue("WeightTopScoreInSegment");
		Float weightSegmentBoost  = (Float) mPool.getConfigParameterValue("WeightSegmentBoost");
		Boolean representDifferentSegments  = (Boolean) mPool.getConfigParameterValue("RepresentDifferentSegments");
		Float minPercentContentTokens  = (Float) mPool.getConfigParameterValue("MinPercentContentTokens");
		Float minFrequency  = (Float) mPool.getConfigParameterValue("MinFrequency");
		Boolean questionScoringMethod  = (Boolean) mPool.getConfigParameterValue("QuestionScoringMethod");
		Integer topicSegmentBlockSize = (Integer) mPool.getConfigParameterValue("TopicSegmentBlockSize");

		// Most values go through String.valueOf, which turns null into the text "null". Glossary
		// is passed as is, and Properties rejects a null value with NullPointerException, so
		// Glossary must have a value.
		mBaseSummarizerProps.setProperty("SummaryType", String.valueOf(summaryType));
		mBaseSummarizerProps.setProperty("NumSentencesInSummary", String.valueOf(numSentencesInSummary));	
		mBaseSummarizerProps.setProperty("RatioSentencesInSummary", String.valueOf(ratioSentencesInSummary));	
		mBaseSummarizerProps.setProperty("MaxSentenceLength", String.valueOf(maxSentenceLength));	
		mBaseSummarizerProps.setProperty("MinSentenceLength", String.valueOf(minSentenceLength));	
		mBaseSummarizerProps.setProperty("NumCharsInFirstNCharsSummary", String.valueOf(numCharsInFirstNCharsSummary));	
		mBaseSummarizerProps.setProperty("KeywordResultType", String.valueOf(keywordResultType));	
		mBaseSummarizerProps.setProperty("NumTokensEitherSideOfKeyword", String.valueOf(numTokensEitherSideOfKeyword));	
		mBaseSummarizerProps.setProperty("KeywordFirstOrAllSentFrags", String.valueOf(keywordFirstOrAllSentFrags));	
		mBaseSummarizerProps.setProperty("caseMatch", String.valueOf(caseMatch));

		// add the glossary property too
		mBaseSummarizerProps.setProperty("Glossary", glossary);	

		mBaseSummarizerProps.setProperty("WeightOrderInDocument", String.valueOf((weightOrderInDocument)));
		mBaseSummarizerProps.setProperty("WeightOrderInSection", String.valueOf((weightOrderInSection)));
		mBaseSummarizerProps.setProperty("WeightOrderInParagraph", String.valueOf((weightOrderInParagraph)));
		mBaseSummarizerProps.setProperty("WeightTokens", String.valueOf((weightTokens)));
		mBaseSummarizerProps.setProperty("WeightTitleKeywords", String.valueOf((weightTitleKeywords)));
		mBaseSummarizerProps.setProperty("WeightQuestionMarks", String.valueOf((weightQuestionMarks)));
		mBaseSummarizerProps.setProperty("WeightEligibility", String.valueOf((weightEligibility)));
		mBaseSummarizerProps.setProperty("WeightH1",String.valueOf(weightH1));
		mBaseSummarizerProps.setProperty("WeightH2",String.valueOf(weightH2));
		mBaseSummarizerProps.setProperty("WeightH3",String.valueOf(weightH3));
		mBaseSummarizerProps.setProperty("WeightTitle",String.valueOf(weightTitle));
		mBaseSummarizerProps.setProperty("WeightTopScoreInSegment", String.valueOf((weightTopScoreInSegment)));
		mBaseSummarizerProps.setProperty("WeightSegmentBoost", String.valueOf((weightSegmentBoost)));
		mBaseSummarizerProps.setProperty("RepresentDifferentSegments", String.valueOf((representDifferentSegments)));
		mBaseSummarizerProps.setProperty("MinPercentContentTokens", String.valueOf((minPercentContentTokens)));
		mBaseSummarizerProps.setProperty("MinFrequency", String.valueOf((minFrequency)));
		mBaseSummarizerProps.setProperty("QuestionScoringMethod",String.valueOf(questionScoringMethod));	
		mBaseSummarizerProps.setProperty("TopicSegmentBlockSize", String.valueOf(topicSegmentBlockSize));	

		// Every value below except caseMatch and Glossary is unboxed. Each of the other listed
		// parameters must therefore have a value, or this method throws NullPointerException
		// before returning. This also applies during construction, through
		// validateBaseSummarizerParameters.
		UIMAFramework.getLogger().log("In getBaseSummarizerParameters:" );
		UIMAFramework.getLogger().log("summaryType=" + String.valueOf(summaryType.intValue()));
		UIMAFramework.getLogger().log("numSentencesInSummary=" + String.valueOf(numSentencesInSummary.intValue()));	
		UIMAFramework.getLogger().log("ratioSentencesInSummary=" + String.valueOf(ratioSentencesInSummary.floatValue()));	
		UIMAFramework.getLogger().log("maxSentenceLength=" + String.valueOf(maxSentenceLength.intValue()));
		UIMAFramework.getLogger().log("minSentenceLength=" + String.valueOf(minSentenceLength.intValue()));
		UIMAFramework.getLogger().log("numCharsInFirstNCharsSummary=" + String.valueOf(numCharsInFirstNCharsSummary.intValue()));
		UIMAFramework.getLogger().log("keywordResultType=" + String.valueOf(keywordResultType.intValue()));
		UIMAFramework.getLogger().log("numTokensEitherSideOfKeyword=" + String.valueOf(numTokensEitherSideOfKeyword.intValue()));
		UIMAFramework.getLogger().log("keywordFirstOrAllSentFrags=" + String.valueOf(keywordFirstOrAllSentFrags.intValue()));
		UIMAFramework.getLogger().log("caseMatch=" + String.valueOf(caseMatch));

		UIMAFramework.getLogger().log("Glossary=" + glossary + "\n");	

		UIMAFramework.getLogger().log("weightOrderInDocument=" + String.valueOf(weightOrderInDocument.floatValue()));
		UIMAFramework.getLogger().log("weightOrderInSection=" + String.valueOf(weightOrderInSection.floatValue()));
		UIMAFramework.getLogger().log("weightOrderInParagraph=" + String.valueOf(weightOrderInParagraph.floatValue()));
		UIMAFramework.getLogger().log("weightTokens=" + String.valueOf(weightTokens.floatValue()));
		UIMAFramework.getLogger().log("weightTitleKeywords=" + String.valueOf(weightTitleKeywords.floatValue()));
		UIMAFramework.getLogger().log("weightQuestionMarks=" + String.valueOf(weightQuestionMarks.floatValue()));
		UIMAFramework.getLogger().log("weightEligibility=" + String.valueOf(weightEligibility.floatValue()));
		UIMAFramework.getLogger().log("weightH1=" + String.valueOf(weightH1.floatValue()));
		UIMAFramework.getLogger().log("weightH2=" + String.valueOf(weightH2.floatValue()));
		UIMAFramework.getLogger().log("weightH3=" + String.valueOf(weightH3.floatValue()));
		UIMAFramework.getLogger().log("weightTitle=" + String.valueOf(weightTitle.floatValue()));
		UIMAFramework.getLogger().log("weightTopScoreInSegment=" + String.valueOf(weightTopScoreInSegment.floatValue()));
		UIMAFramework.getLogger().log("weightSegmentBoost=" + String.valueOf(weightSegmentBoost.floatValue()));
		UIMAFramework.getLogger().log("representDifferentSegments=" + String.valueOf(representDifferentSegments.booleanValue()));

		UIMAFramework.getLogger().log("minPercentContentTokens =" + String.valueOf(minPercentContentTokens.floatValue()));
		UIMAFramework.getLogger().log("minFrequency=" + String.valueOf(minFrequency.floatValue()));

		UIMAFramework.getLogger().log("questionScoringMethod="+ String.valueOf(questionScoringMethod.booleanValue()));
		UIMAFramework.getLogger().log("topicSegmentBlockSize=" + String.valueOf(topicSegmentBlockSize.intValue()));

		return mBaseSummarizerProps;
	}
	/**
	 * This method takes a Properties object instance as input and sets 
	 * the configuration parameters used by BaseSummarizer and its underlying TAE. 
	 * Any configuration parameters that have not been specified in the input instance
	 * of the Properties object will be set to values obtained from the configuration
	 * parameter settings in the TAE descriptor for BaseSummarizer.
	 * 
	 *	see the <code>getBaseSummarizerParameters</code> method for a list
	 *  of the configuration parameters that may be set from this method.
	 * 
	 * @param 	props a Java Properties object instance which contains a list of
	 * configuration parameters that are to be used by BaseSummarizer and its 
	 * underlying TAE. The logical names of the configuration parameters used
	 * for specifying values in the props instance are described in detail in 
	 * the documentation for the XML TAE descriptor.
	 * @throws 	IllegalArgumentException if one or more parameters is invalid 
	 * @see     BaseSummarizerParameters
	 */
	public void setBaseSummarizerParameters(Properties props) throws IllegalArgumentException {
		// first retrieve current parameter settings	   
		mBaseSummarizerProps = getBaseSummarizerParameters();
		// Order matters: the baseline is loaded first, the caller's props after it, and only then
		// does updateTAEParms push the result to the pool. The baseline handed in is read from
		// mPool's current settings, not re-read from the descriptor file.
		BaseSummarizerParameters myParms = new BaseSummarizerParameters(mPool);
		// then load defaults from the TAE descriptor settings
		myParms.loadTAEDescriptorParms(mBaseSummarizerProps);
		// then load parameters explicitly supplied by user
		myParms.loadUserSuppliedParms(props);		
		// then update the runtime TAE config parms in accordance with the new configuration
		myParms.updateTAEParms();
	}
	/**
	 * This method validates the current configuration parameters 
	 * as set in the TAE descriptor for the BaseSummarizer.   	 
	 * 
	 * @return True if the configuration parameters for the BaseSummarizer
	 *    are OK, otherwise False 
	 * @throws 	IllegalArgumentException if one or more configuration 
	 *      parameters is invalid 
	 * @see     BaseSummarizerParameters
	 */
	public boolean validateBaseSummarizerParameters() throws IllegalArgumentException {
		boolean parmsAreValid = false;
		// invokeTae calls this right after the pool is built, so it checks the values mPool holds
		// at that moment.
		mBaseSummarizerProps = getBaseSummarizerParameters();
		BaseSummarizerParameters myParms = new BaseSummarizerParameters(mPool);
		// then load defaults from the TAE descriptor settings
		myParms.loadTAEDescriptorParms(mBaseSummarizerProps);
		// then validate, and return true or false according to whether 
		// the parameters are valid or not
		parmsAreValid = myParms.validateBaseSummarizerParms(mBaseSummarizerProps);
		return parmsAreValid;
	}

	/**
	 *  Initialize the TypeSystem for the TCAS
	 *
	 *  @param mTCAS the TCAS whose type system types and features are looked up
	 *
	 */
	private void typeSystemInit(CAS mTCAS) throws AnnotatorInitializationException {

		// Only the five types are checked. getFeatureByFullName returns null for a name it does
		// not know, so a misspelled feature name leaves its field null without an error here. The
		// parameter shadows the mTCAS field, which this method does not assign.
		mCasTypeOfDocument = ((CAS)mTCAS).getTypeSystem().getType(mTypeOfDocumentTypeName);
		if (mCasTypeOfDocument == null) {
			throw new AnnotatorInitializationException("annotator_ex_type_not_found",
					new Object[] { this.getClass().getName(), mTypeOfDocumentTypeName });
		}
		mCasTitleInfoType = ((CAS)mTCAS).getTypeSystem().getType(mTitleInfoTypeName);
		if (mCasTitleInfoType == null) {
			throw new AnnotatorInitializationException("annotator_ex_type_not_found",
					new Object[] { this.getClass().getName(), mTitleInfoTypeName });
		}
		mCasDocumentSummaryType = ((CAS)mTCAS).getTypeSystem().getType(mDocumentSummaryTypeName);
		if (mCasDocumentSummaryType == null) {
			throw new AnnotatorInitializationException("annotator_ex_type_not_found",
					new Object[] { this.getClass().getName(), mDocumentSummaryTypeName });
		}
		mCasDocumentKeywordsType = ((CAS)mTCAS).getTypeSystem().getType(mDocumentKeywordsTypeName);
		if (mCasDocumentKeywordsType == null) {
			throw new AnnotatorInitializationException("annotator_ex_type_not_found",
					new Object[] { this.getClass().getName(), mDocumentKeywordsTypeName });
		}
		mCasKeywordSentenceFragmentType = ((CAS)mTCAS).getTypeSystem().getType(mKeywordSentenceFragmentTypeName);
		if (mCasKeywordSentenceFragmentType == null) {
			throw new AnnotatorInitializationException("annotator_ex_type_not_found",
					new Object[] { this.getClass().getName(), mKeywordSentenceFragmentTypeName });
		}
		mStartFeature = mTCAS.getBeginFeature();
		mEndFeature = mTCAS.getEndFeature();
		mTypeOfDocumentDocTypeFeature =((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameTypeOfDocumentFeatureDocType);
		mTitleInfoDocTitleNameFeature =((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameTitleFeatureDocTitleName);	
		mDocumentSummaryDocSummaryStringFeature =((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameDocumentFeatureDocSummaryString);
		mDocumentSummaryDocKeywordStringFeature =((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameDocumentFeatureDocKeywordString);
		mDocumentSummaryKeywordNumFeature = ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameDocumentFeatureDocKeywordNum);
		mDocumentSummaryKeywordScoreFeature =  ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameDocumentFeatureDocKeywordScore);
		mKeywordSentFragFeatureSentFragText =  ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameKeywordSentFragFeatureSentFragText);
		mKeywordSentFragFeatureSentFragNum =  ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameKeywordSentFragFeatureSentFragNum);
		mKeywordSentFragFeatureSentFragScore =  ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameKeywordSentFragFeatureSentFragScore);
		mKeywordSentFragFeatureKeywordStart =  ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameKeywordSentFragFeatureKeywordStart);
		mKeywordSentFragFeatureKeywordEnd =  ((CAS)mTCAS).getTypeSystem().getFeatureByFullName(nameKeywordSentFragFeatureKeywordEnd);
	}
	/**
	 *  This method runs the TAE and interrogates the TCAS for the results generated by 
	 *  the summarizer process and returns an instance of BaseSummarizerResults.
	 *  The TAE is reset and released to the pool afterwards.
	 *     
	 *  @param 	docText the document text
	 *  @param 	tae the TAE from the pool whose TCAS holds the document
	 *
	 * @return an instance of BaseSummarizerResults containing document 
	 * title, summarized document and related keywords obtained from the 
	 * summarizer process.   
	 * @see 	BaseSummarizerResults
	 */
	public BaseSummarizerResults getSummaryResults(String docText, TextAnalysisEngine tae) throws BaseSummarizerException {

		String thisAnnotationType = "";
		BaseSummarizerResults sumResults = null;
		Vector keywordsVector = new Vector();
		Vector keywordSentenceFragments = new Vector(); 
		boolean foundSummaryString = false ;
		boolean foundDocTitle = false;
		CAS aTCAS = (CAS) tae.getTCAS();
		UIMAFramework.getLogger().log("*** About to invoke process method of multithreadable TAE ");
		//   The process method runs the AE on the TCAS.
		//   The AE contains a summarizer annotator which annotates the summary and the
		//   keywords in the document using the linguistic annotations. After running
		//   the process method the TCAS should contain annotation of type summary
		//   with a string property containing the text selected as the summary
		//   and annotation of type keyword with a string property containing
		//   the keyword 
		try {
			tae.process();
			UIMAFramework.getLogger().log("*** Back after invoked process method of multithreadable TAE ");

			// obtain Feature references
			Feature titleInfoDocTitleNameFeature =((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameTitleFeatureDocTitleName);	
			// A feature name missing from this TCAS's type system yields null. The later access
			// then throws a NullPointerException, which the handler below turns into a
			// BaseSummarizerException.
			Feature documentSummaryDocSummaryStringFeature =((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameDocumentFeatureDocSummaryString);
			Feature documentSummaryDocKeywordStringFeature =((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameDocumentFeatureDocKeywordString);
			Feature keywordSentFragFeatureSentFragText =  ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameKeywordSentFragFeatureSentFragText);
			Feature keywordSentFragFeatureKeywordStart =  ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameKeywordSentFragFeatureKeywordStart);
			Feature keywordSentFragFeatureKeywordEnd =  ((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameKeywordSentFragFeatureKeywordEnd);
			UIMAFramework.getLogger().log("*** Got Feature references from TCAS ");          

			//accessing the summary
			String outsummary="";
			String thisDocTitle="";
			// Index names must match index labels declared for the type system. getIndex returns
			// null for an unknown label, and that also ends in the NullPointerException handler.
			FSIndex indexDocSummary = ((CAS)aTCAS).getIndexRepository().getIndex(mDocumentSummaryTypeDocSummaryIndex); 	 	
			FSIterator iterDocSummary = indexDocSummary.iterator();
			FSIndex indexDocTitle = ((CAS)aTCAS).getIndexRepository().getIndex(mTitleInfoDocTitleIndex); 	 	
			FSIterator iterDocTitle = indexDocTitle.iterator();
			UIMAFramework.getLogger().log("*** created iterDocSummary ");
			sumResults = new BaseSummarizerResults();
			FeatureStructure summaryFS =null;


			// If several DocumentSummary structures are indexed, each overwrites the previous one,
			// so the last one the index yields wins. If there are none, the summary is set to an
			// empty string.
			iterDocSummary.moveToFirst();   //move to the first feature in the index
			while (iterDocSummary.isValid()){  //while loop to go thru the index, check if not valid
				summaryFS = (FeatureStructure) iterDocSummary.get();   //get the feature

				outsummary = summaryFS.getStringValue(documentSummaryDocSummaryStringFeature);
				sumResults.setTextSummary(outsummary);
				foundSummaryString = true;
				iterDocSummary.moveToNext();    //move to the next annotation
			}
			UIMAFramework.getLogger().log("*** iterated over DocumentSummary: foundSummaryString=" + String.valueOf(foundSummaryString));
			if (!foundSummaryString) sumResults.setTextSummary("");

			// The same rule holds for titles: the last one wins, and none gives an empty title.
			iterDocTitle.moveToFirst();
			while (iterDocTitle.isValid()) {
				FeatureStructure titleFS = (FeatureStructure) iterDocTitle.get();
				thisDocTitle = titleFS.getStringValue(titleInfoDocTitleNameFeature);
				sumResults.setDocTitle(thisDocTitle);
				foundDocTitle = true;
				iterDocTitle.moveToNext();
			}
			if (!foundDocTitle) sumResults.setDocTitle("");
			UIMAFramework.getLogger().log("*** iterated over DocumentTitle: DocTitle=" + String.valueOf(thisDocTitle));

			//accessing the keywords
			FSIndex indexDocKeywords = ((CAS)aTCAS).getIndexRepository().getIndex(mDocumentKeywordsTypeDocKeywordsScoreIndex);
			// Keywords are collected in the order defined by DocKeywordScoreIndex, and the
			// returned array keeps that order.
			FSIterator iterDocKeywords = indexDocKeywords.iterator();
			FeatureStructure keywordsFS =null;	
			UIMAFramework.getLogger().log("*** About to iterate over Doc Keywords ");
			iterDocKeywords.moveToFirst(); //move to the first feature
			while( iterDocKeywords.isValid() ) {   
				keywordsFS = (FeatureStructure) iterDocKeywords.get(); 	     	

				String outKeyword = keywordsFS.getStringValue(documentSummaryDocKeywordStringFeature);
				keywordsVector.addElement(outKeyword);
				iterDocKeywords.moveToNext();
			}
			UIMAFramework.getLogger().log("*** Done iterating over Doc Keywords ");

			// get the actual keyword fragments from the TCAS, wrap each one
			// in a SentFragTerm and then add them to the sumResults object for return

			FSIndex indexKeywordSentFrag = ((CAS)aTCAS).getIndexRepository().getIndex(mKeywordsSentenceFragmentNumIndex);
			// Fragments are collected in the order defined by SentFragNumIndex.
			FSIterator iterSentFrag = indexKeywordSentFrag.iterator();
			FeatureStructure sentFragFS =null;
			SentFragTerm sentFrag;
			UIMAFramework.getLogger().log("*** About to iterate over Sentence Fragments ");
			iterSentFrag.moveToFirst(); //move to the first feature
			while(iterSentFrag.isValid()) {   
				sentFragFS = (FeatureStructure) iterSentFrag.get(); 

				// A fragment without KeywordStart or KeywordEnd values yields null here and takes
				// the NullPointerException path.
				IntArrayFS keywordStart = (IntArrayFS)sentFragFS.getFeatureValue(keywordSentFragFeatureKeywordStart);
				IntArrayFS keywordEnd = (IntArrayFS)sentFragFS.getFeatureValue(keywordSentFragFeatureKeywordEnd);
				for (int k = 0; k < keywordStart.size(); k++) {
				}
				// convert the IntArrayFS to int[] primitive types in order to send into SentFragTerm constructor
				int[] keywordStartPos = new int[keywordStart.size()];
				// Each IntArrayFS is copied into a plain int array of its own size before it is
				// handed to SentFragTerm.
				int[] keywordEndPos = new int[keywordEnd.size()];
				keywordStart.copyToArray(0, keywordStartPos, 0, keywordStart.size());
				keywordEnd.copyToArray(0, keywordEndPos, 0, keywordEnd.size());

				sentFrag = new SentFragTerm(sentFragFS.getStringValue(keywordSentFragFeatureSentFragText),
						keywordStartPos, keywordEndPos);

				keywordSentenceFragments.addElement(sentFrag);

				iterSentFrag.moveToNext();
			}
			UIMAFramework.getLogger().log("*** Finished iterating over Sentence Fragments ");

			//build returned result object
			String[] keywordsList = new String[keywordsVector.size()];
			// The array is sized to the vector, so toArray fills it in place, in collection order.
			keywordsVector.toArray(keywordsList);
			sumResults.setKeywordList(keywordsList);
			sumResults.setKeywordSentenceFragments(keywordSentenceFragments);	
		}	
		catch(AnalysisEngineProcessException e) {
			// process() runs every annotator of the aggregate, and this exception reports a
			// failure in one of them.
			UIMAFramework.getLogger().log("BaseSummarizerException:AnalysisEngineProcessException: " + e);
			throw new BaseSummarizerException("Unable to process document to create Summary\n" + e);
		}
		catch(NullPointerException e) {
			UIMAFramework.getLogger().log("*** Null Pointer Exception trying to obtain summary results.");
			throw new BaseSummarizerException("Null Pointer Exception trying to obtain summary results.");
		}
		finally {
			// The finally block resets the TAE and hands it back to mPool on every path, including
			// an AnalysisEngineProcessException, a NullPointerException or any other runtime
			// exception passing through. Callers must pass a TAE taken from mPool and must not
			// touch it or its TCAS after this method returns or throws.
			tae.reset();
			mPool.releaseTAE(tae);
		} 
		return sumResults;
	}           

	protected void addTypeOfDocumentToTCAS(CAS aTCAS, int documentType) throws AnnotatorProcessException {

		try {
			// Creates and indexes one TypeOfDocument structure holding documentType. Any
			// exception, for example from the type being absent from the type system, is wrapped
			// in AnnotatorProcessException. getSummary(String,int) calls this once per document,
			// before annotateDocument.
			Type casTypeOfDocument = ((CAS)aTCAS).getTypeSystem().getType(mTypeOfDocumentTypeName);
			Feature typeOfDocumentDocTypeFeature =((CAS)aTCAS).getTypeSystem().getFeatureByFullName(nameTypeOfDocumentFeatureDocType);
			FeatureStructure fs = ((CAS)aTCAS).createFS(casTypeOfDocument);
			fs.setIntValue(typeOfDocumentDocTypeFeature, documentType);
			((CAS)aTCAS).getIndexRepository().addFS(fs);
		} catch (Exception e) {
			UIMAFramework.getLogger().log("*** Error trying to create type of document annotation to TCAS.");
			throw new AnnotatorProcessException(e);
		}
		return;
	}
}
