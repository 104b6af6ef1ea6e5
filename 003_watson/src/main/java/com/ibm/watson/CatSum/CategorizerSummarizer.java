package com.ibm.watson.CatSum;

import com.ibm.hrl.juru.profiling.Context;
import org.apache.uima.UIMAFramework;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.analysis_engine.TaeDescription;
import com.ibm.uima.analysis_engine.TextAnalysisEngine;
import org.apache.uima.analysis_engine.annotator.AnnotatorInitializationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorProcessException;
import org.apache.uima.cas.CASException;
import org.apache.uima.cas.CAS;
import com.ibm.uima.reference_impl.util.TextAnalysisEnginePool;
import org.apache.uima.resource.metadata.ConfigurationParameterSettings;
import org.apache.uima.resource.ResourceCreationSpecifier;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.util.InvalidXMLException;
import org.apache.uima.util.XMLInputSource;
import com.ibm.watson.common.Path;
import com.ibm.watson.common.RunProperties;
import com.ibm.watson.sumit.summary.BaseSummarizerParameters;
import com.ibm.watson.sumit.summary.DocumentStructure;
import com.ibm.watson.sumit.summary.LanguageLookup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Properties;

/**
 * This class is the view of a Categorizer/Summarizer component.  It is
 * initialized with a language code and an engine type.
 *
 * Engine type is one of three constants:  CATEGORIZER_ONLY, SUMMARIZER_ONLY,
 * and CATEGORIZER_AND_SUMMARIZER.  The default is CATEGORIZER_AND_SUMMARIZER,
 * and can be changed via an overloaded constructor.
 *
 * The user may provide their own UIMA TAE descriptor file through one of
 * the constructors.
 *
 * The processDoc method accepts a JuruContext.
 */
public class CategorizerSummarizer {

  /**
   * Holds CATEGORIZER_ONLY, SUMMARIZER_ONLY or CATEGORIZER_AND_SUMMARIZER, or -1 when the caller
   * supplied a descriptor; invokeTae and isValidSummaryType branch on it.
   */
  private int mEngineType;
  /**
   * Number of engines in the pool, and so the number of documents that can be processed at the
   * same time.
   */
  private int mEngineCount;
  private TextAnalysisEnginePool mTaePool;
  private Properties mCategorizerProps;
  private Properties mBaseSummarizerProps;

  // flag for categorizer only
  public static final int CATEGORIZER_ONLY = 0;

  // flag for summarizer only
  public static final int SUMMARIZER_ONLY = 1;

  // flag for categorizer and summarizer
  public static final int CATEGORIZER_AND_SUMMARIZER = 2;

  // language code string
  protected String mLanguageCode;

  // file name of the TAE descriptor to be used
  private String mTaeDescriptor = null;

  // declaration of DocumentStructure object
  private DocumentStructure mDocStruct = null;
  /**
   * Directory that holds the descriptor files; it is resolved once, when still null.
   */
  private Path mTaeDescriptorPath;
  // declaration for Model Path
  private Path mModelPath  = null;
  // log file stream most recently opened by setUIMALog, closed when it is replaced
  private static PrintStream sLogStream = null;

  /**
   *  Boolean convenience constant for 'true'
   */
  public static final int True = 1;

  /**
   * Constructor with the language specified.  The engine type defaults to
   * CATEGORIZER_AND_SUMMARIZER.  If the user doesn't initialize this class
   * with a valid language code, an InvalidLanguageCodeException will be thrown.
   *
   * @param aLanguageCode String supplied with a valid language ISO code
   * @exception com.ibm.watson.CatSum.InvalidLanguageCodeException Language code provided refers to unknown language
   * @exception com.ibm.watson.CatSum.CategorizerSummarizerInitializationException The Categorizer/Summarizer cannot be instantiated.
   */
  public CategorizerSummarizer (String aLanguageCode)
    throws InvalidLanguageCodeException, CategorizerSummarizerInitializationException {

    mEngineCount = 1;
    mTaePool = null;
    mCategorizerProps = new Properties();
    mBaseSummarizerProps = null;

    mLanguageCode = aLanguageCode;

    mEngineType = CATEGORIZER_AND_SUMMARIZER;
    invokeTae();
  }

  /**
   * Constructor with language code and engine type specified.  If the
   * user doesn't initialize this class with a valid language code, an
   * InvalidLanguageCodeException will be thrown.
   *
   * @param aLanguageCode String supplied with a valid language ISO code
   * @param aEngineType one of the three valid engine types
   * @exception com.ibm.watson.CatSum.InvalidLanguageCodeException Language code provided refers to unknown language
   * @exception com.ibm.watson.CatSum.CategorizerSummarizerInitializationException Categorizer/Summarizer was unable to initialize
   */
  public CategorizerSummarizer (String aLanguageCode, int aEngineType)
    throws InvalidLanguageCodeException, CategorizerSummarizerInitializationException {

    mEngineCount = 1;
    mTaePool = null;
    mCategorizerProps = new Properties();
    mBaseSummarizerProps = null;

    mLanguageCode = aLanguageCode;

    mEngineType = aEngineType;
    invokeTae();
  }

  /**
   * Constructor with language code, engine type and engine count
   * specified.  If the user doesn't initialize this class with a valid
   * language code, an InvalidLanguageCodeException will be thrown.
   *
   * @param aLanguageCode String supplied with a valid language ISO code
   * @param aEngineType one of the three valid engine types
   * @param aEngineCount number of engines to be instantiated
   * @exception com.ibm.watson.CatSum.InvalidLanguageCodeException Language code provided refers to unknown language
   * @exception com.ibm.watson.CatSum.CategorizerSummarizerInitializationException Categorizer/Summarizer was unable to initialize
   */
  public CategorizerSummarizer (String aLanguageCode, int aEngineType, int aEngineCount)
    throws InvalidLanguageCodeException, CategorizerSummarizerInitializationException {

    mEngineCount = 1;
    mTaePool = null;
    mCategorizerProps = new Properties();
    mBaseSummarizerProps = null;

    mLanguageCode = aLanguageCode;
    mEngineCount = aEngineCount;

    mEngineType = aEngineType;
    invokeTae();
  }

  /**
   * Constructor with language code and descriptor file name.
   * If the user doesn't initialize this class with a valid language
   * code, an InvalidLanguageCodeException will be thrown.
   *
   * @param aLanguageCode String supplied with a valid language ISO code
   * @param aTaeDescriptor String supplied with name of TAE descriptor.  This overrides the default TAE Descriptor.
   * @exception com.ibm.watson.CatSum.InvalidLanguageCodeException Language code provided refers to unknown language
   * @exception com.ibm.watson.CatSum.CategorizerSummarizerInitializationException Categorizer/Summarizer was unable to initialize
   */
  public CategorizerSummarizer (String aLanguageCode, String aTaeDescriptor)
    throws InvalidLanguageCodeException, CategorizerSummarizerInitializationException {

    mEngineCount = 1;
    mTaePool = null;
    mCategorizerProps = new Properties();
    mBaseSummarizerProps = null;

    mLanguageCode = aLanguageCode;
    // sentinel value to indicate that TaeDescriptor was specified
    mEngineType = -1;
    
    mTaeDescriptor = aTaeDescriptor;
    invokeTae();
  }

  /**
   * Constructor with language code, descriptor file name and engine count specified.
   * If the user doesn't initialize this class with a valid language
   * code, an InvalidLanguageCodeException will be thrown.
   *
   * @param aLanguageCode String supplied with a valid language ISO code
   * @param aTaeDescriptor String supplied with name of TAE descriptor.  This overrides the default TAE Descriptor.
   * @param aEngineCount number of engines to be instantiated
   * @exception com.ibm.watson.CatSum.InvalidLanguageCodeException Language code provided refers to unknown language
   * @exception com.ibm.watson.CatSum.CategorizerSummarizerInitializationException Categorizer/Summarizer was unable to initialize
   */
  public CategorizerSummarizer (String aLanguageCode, String aTaeDescriptor, int aEngineCount)
    throws InvalidLanguageCodeException, CategorizerSummarizerInitializationException {

    mEngineCount = 1;
    mTaePool = null;
    mCategorizerProps = new Properties();
    mBaseSummarizerProps = null;

    mLanguageCode = aLanguageCode;
    mEngineCount = aEngineCount;

    // sentinel value to indicate that TaeDescriptor was specified
    mEngineType = -1;
    mTaeDescriptor = aTaeDescriptor;
    invokeTae();
  }

  /**
   * Processes a document:
   *
   *   Reset a TAE taken from the pool
   *   Get a cas from the TAE
   *   Annotate the document structure into the cas
   *   Process the document through the TAE
   *
   * @param aJuruContext an EUREKA Context corresponding to that document.
   * @return CatSumResults holds Categorizer and Summarizer results and their underlying CAS
   * @exception com.ibm.watson.CatSum.DocumentProcessingException The document could not be processed
   */
  public CatSumResults processDoc(Context aJuruContext) throws DocumentProcessingException {
    // A timeout of 0 waits until an engine is free, so at most mEngineCount documents are
    // processed at once. A null engine fails before the try, since no engine has been taken that
    // would need releasing.
    TextAnalysisEngine tae = mTaePool.getTAE(0);
    if(tae == null) throw new DocumentProcessingException("null tae from TaePool.getTae()");
    CASResults results = null;
    try {
      // Reset the TAE
      tae.reset();
      CAS cas = tae.getTCAS();
      if(cas == null) throw new DocumentProcessingException("null cas from tae.getTCAS()");
      // Annotate the document structure into the cas
      mDocStruct.annotateDocument(cas, aJuruContext);
      // Process the document through the TAE
      tae.process();
      results = new CASResults(cas);
    } catch(AnalysisEngineProcessException e) {
      // The unwrap falls back to the exception itself, so the thrown DocumentProcessingException
      // always has a non-null cause.
      Throwable cause = e.getCause();
      if(cause == null) cause = e;
      throw new DocumentProcessingException("<processDoc> Caught AnalysisEngineProcessException from TAE.process", cause);
    } catch(AnnotatorProcessException e) {
      Throwable cause = e.getCause();
      if(cause == null) cause = e;
      throw new DocumentProcessingException(cause);
    } catch(CASException e) {
      throw new DocumentProcessingException("<processDoc> Caught CASException from instantiating CASResults", e);
    }
    finally {
      // This returns the engine to the pool on success and on every exception path, so a failed
      // document does not shrink the pool.
      mTaePool.releaseTAE(tae);
    }
    return results;
  }

  /**
   * Get a Properties object that represents Eureka (categorizer) parameters,
   * as last set through setEurekaParameters.
   *
   * @return A java.util.Properties object containing categorizer parameters
   */
  public Properties getCategorizerParameters() {
    return mCategorizerProps;
  }

  /**
   * Stores the user-supplied Eureka parameters.
   *
   * @param aProps User-supplied list of Eureka parameters and values
   */
  public void setEurekaParameters(final Properties aProps) throws IllegalArgumentException {
    // This keeps the caller's object itself, not a copy, so later changes by the caller show up in
    // getCategorizerParameters. Nothing in this class passes these values to the TAE.
    mCategorizerProps = aProps;
  }

  /**
    * Get a Properties object that represents Base Summarizer parameters.
    */
  public Properties getBaseSummarizerParameters() {

    // Build the property object from the individual TAE configuration
    // parameter values and return that object
    mBaseSummarizerProps = new Properties();

    // Each parameter must be present in the descriptor with exactly the type cast here, or the
    // cast fails. A missing value is stored as the text "null" below and then throws
    // NullPointerException when it is unboxed in the log lines.
    Integer summaryType = (Integer)mTaePool.getConfigParameterValue("SummaryType");
    Integer numSentencesInSummary = (Integer)mTaePool.getConfigParameterValue("NumSentencesInSummary");
    Float ratioSentencesInSummary = (Float)mTaePool.getConfigParameterValue("RatioSentencesInSummary");
    Integer maxSentenceLength = (Integer)mTaePool.getConfigParameterValue("MaxSentenceLength");
    Integer minSentenceLength = (Integer)mTaePool.getConfigParameterValue("MinSentenceLength");
    Integer numCharsInFirstNCharsSummary = (Integer)mTaePool.getConfigParameterValue("NumCharsInFirstNCharsSummary");
    Integer keywordResultType = (Integer)mTaePool.getConfigParameterValue("KeywordResultType");
    Integer numTokensEitherSideOfKeyword = (Integer)mTaePool.getConfigParameterValue("NumTokensEitherSideOfKeyword");
    Integer keywordFirstOrAllSentFrags = (Integer)mTaePool.getConfigParameterValue("KeywordFirstOrAllSentFrags");
    String caseMatch = (String)mTaePool.getConfigParameterValue("caseMatch");
    String glossary = (String)mTaePool.getConfigParameterValue("Glossary");
    Float weightOrderInDocument = (Float)mTaePool.getConfigParameterValue("WeightOrderInDocument");
    Float weightOrderInSection = (Float)mTaePool.getConfigParameterValue("WeightOrderInSection");
    Float weightOrderInParagraph = (Float)mTaePool.getConfigParameterValue("WeightOrderInParagraph");
    Float weightTokens = (Float)mTaePool.getConfigParameterValue("WeightTokens");
    Float weightTitleKeywords = (Float)mTaePool.getConfigParameterValue("WeightTitleKeywords");
    Float weightQuestionMarks = (Float)mTaePool.getConfigParameterValue("WeightQuestionMarks");
    Float weightEligibility = (Float)mTaePool.getConfigParameterValue("WeightEligibility");
    Float weightH1 = (Float)mTaePool.getConfigParameterValue("WeightH1");
    Float weightH2 = (Float)mTaePool.getConfigParameterValue("WeightH2");
    Float weightH3 = (Float)mTaePool.getConfigParameterValue("WeightH3");
    Float weightTitle = (Float)mTaePool.getConfigParameterValue("WeightTitle");
    Float weightTopScoreInSegment = (Float)mTaePool.getConfigParameterValue("WeightTopScoreInSegment");
    Float weightSegmentBoost = (Float)mTaePool.getConfigParameterValue("WeightSegmentBoost");
    Boolean representDifferentSegments = (Boolean)mTaePool.getConfigParameterValue("RepresentDifferentSegments");
    Float minPercentContentTokens = (Float)mTaePool.getConfigParameterValue("MinPercentContentTokens");
    Float minFrequency = (Float)mTaePool.getConfigParameterValue("MinFrequency");
    Boolean questionScoringMethod = (Boolean)mTaePool.getConfigParameterValue("QuestionScoringMethod");
    Integer topicSegmentBlockSize = (Integer)mTaePool.getConfigParameterValue("TopicSegmentBlockSize");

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
    // Unlike the other keys, Glossary goes in without String.valueOf, and Properties rejects a
    // null value, so a missing Glossary throws here.
    mBaseSummarizerProps.setProperty("Glossary", glossary);
    mBaseSummarizerProps.setProperty("WeightOrderInDocument", String.valueOf(weightOrderInDocument));
    mBaseSummarizerProps.setProperty("WeightOrderInSection", String.valueOf(weightOrderInSection));
    mBaseSummarizerProps.setProperty("WeightOrderInParagraph", String.valueOf(weightOrderInParagraph));
    mBaseSummarizerProps.setProperty("WeightTokens", String.valueOf(weightTokens));
    mBaseSummarizerProps.setProperty("WeightTitleKeywords", String.valueOf(weightTitleKeywords));
    mBaseSummarizerProps.setProperty("WeightQuestionMarks", String.valueOf(weightQuestionMarks));
    mBaseSummarizerProps.setProperty("WeightEligibility", String.valueOf(weightEligibility));
    mBaseSummarizerProps.setProperty("WeightH1", String.valueOf(weightH1));
    mBaseSummarizerProps.setProperty("WeightH2", String.valueOf(weightH2));
    mBaseSummarizerProps.setProperty("WeightH3", String.valueOf(weightH3));
    mBaseSummarizerProps.setProperty("WeightTitle", String.valueOf(weightTitle));
    mBaseSummarizerProps.setProperty("WeightTopScoreInSegment", String.valueOf(weightTopScoreInSegment));
    mBaseSummarizerProps.setProperty("WeightSegmentBoost", String.valueOf(weightSegmentBoost));
    mBaseSummarizerProps.setProperty("RepresentDifferentSegments", String.valueOf(representDifferentSegments));
    mBaseSummarizerProps.setProperty("MinPercentContentTokens", String.valueOf(minPercentContentTokens));
    mBaseSummarizerProps.setProperty("MinFrequency", String.valueOf(minFrequency));
    mBaseSummarizerProps.setProperty("QuestionScoringMethod", String.valueOf(questionScoringMethod));
    mBaseSummarizerProps.setProperty("TopicSegmentBlockSize", String.valueOf(topicSegmentBlockSize));

    UIMAFramework.getLogger().log("summaryType=" + String.valueOf(summaryType.intValue()));
    UIMAFramework.getLogger().log("numSentencesInSummary=" + String.valueOf(numSentencesInSummary.intValue()));
    UIMAFramework.getLogger().log("ratioSentencesInSummary=" + String.valueOf(ratioSentencesInSummary.floatValue()));
    UIMAFramework.getLogger().log("maxSentenceLength=" + String.valueOf(maxSentenceLength.intValue()));
    UIMAFramework.getLogger().log("minSentenceLength=" + String.valueOf(minSentenceLength.intValue()));
    UIMAFramework.getLogger().log("numCharsInFirstNCharsSummary=" + String.valueOf(numCharsInFirstNCharsSummary.intValue()));
    UIMAFramework.getLogger().log("keywordResultType=" + String.valueOf(keywordResultType.intValue()));
    UIMAFramework.getLogger().log("numTokensEitherSideOfKeyword=" + String.valueOf(numTokensEitherSideOfKeyword.intValue()));
    UIMAFramework.getLogger().log("keywordFirstOrAllSentFrags=" + String.valueOf(keywordFirstOrAllSentFrags.intValue()));
    UIMAFramework.getLogger().log("caseMatch=" + caseMatch);
    UIMAFramework.getLogger().log("glossary=" + glossary + "\n");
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
    UIMAFramework.getLogger().log("questionScoringMethod=" + String.valueOf(questionScoringMethod.booleanValue()));
    UIMAFramework.getLogger().log("topicSegmentBlockSize=" + String.valueOf(topicSegmentBlockSize.intValue()));

    return mBaseSummarizerProps;
  }

  /**
    * Accepts a user object that can contain any combination of valid prop-value pairs.
    * They are loaded and checked before the TAE parameters are updated.
    * If the engine type of this object is set to CATEGORIZER_ONLY, this
    * will be flagged as an error condition.
    * @param props properties object containing any valid combination of keys and values
    */
  public void setBaseSummarizerParameters(final Properties props)
    throws IllegalArgumentException {

    // Type -1 is not blocked here, even if its descriptor holds no summarizer.
    if (mEngineType == CATEGORIZER_ONLY) {
           UIMAFramework.getLogger().log("*** setBaseSummarizerParameters method cannot be run if engine type is CATEGORIZER_ONLY");
           throw new IllegalArgumentException("setBaseSummarizerParameters method cannot be run if engine type is CATEGORIZER_ONLY");
    }
    // These calls re-read the live TAE values on every call. That keeps the baseline current after
    // earlier updates, and keys absent from props can keep their present values.
    mBaseSummarizerProps = getBaseSummarizerParameters();

    // Now populate the auxillary model classes from TAE resources
    BaseSummarizerParameters myParms = new BaseSummarizerParameters(mTaePool);
    myParms.loadTAEDescriptorParms(mBaseSummarizerProps);

    // Now eval user supplied parameters
    myParms.loadUserSuppliedParms(props);

    // Ok, if no exception thrown, then go for the update
    myParms.updateTAEParms();
  }

  /**
    * Validates the base summarizer parameters currently set in the TAE.
    * @return true if the parameters are valid
    */
  public boolean validateBaseSummarizerParameters()
    throws IllegalArgumentException {

    boolean parmsAreValid = false;

    // This also replaces mBaseSummarizerProps and writes every parameter to the UIMA log on each
    // call.
    mBaseSummarizerProps = getBaseSummarizerParameters();

    // Now populate the auxillary model classes from TAE resources
    BaseSummarizerParameters myParms = new BaseSummarizerParameters(mTaePool);
    myParms.loadTAEDescriptorParms(mBaseSummarizerProps);

    // Now validate the TAE parameters
    parmsAreValid = myParms.validateBaseSummarizerParms(mBaseSummarizerProps);

    return parmsAreValid;
  }

  /**
    * This method initializes the TAE pool and the DocumentStructure based on the
    * specified language code and engine type.
    */
  private void invokeTae()
    throws CategorizerSummarizerInitializationException, InvalidLanguageCodeException {
    // This is checked first, so a null language code fails before the log, descriptor or pool are
    // touched.
    if(mLanguageCode == null)
      throw new InvalidLanguageCodeException("Language code is null");

    // Set up common UIMA log
    setUIMALog();

    mModelPath = null;

    String summPath = null;

    ConfigurationParameterSettings paramSettings = null;
    String sumBaseDir = null;


      Path path = null; 
      URL resource = null;
      String eurekaModelDir = null;
      switch(mEngineType) {
      case CATEGORIZER_ONLY:
        mTaeDescriptor = "AggregateEurekaTAE.xml";
        break;
      case SUMMARIZER_ONLY:
        {
          // initialize language lookup
          LanguageLookup langLookup = new LanguageLookup();
          // get the stemmer name for the language ID
          String stemmerName = langLookup.getStemmerName(mLanguageCode);
          // test if the language is supported
          if (stemmerName.equals(":NoStemmerAvailable:")) {
            UIMAFramework.getLogger().log ("Language" + mLanguageCode + "not supported");
            throw new InvalidLanguageCodeException("Language not supported");
          }
          mTaeDescriptor = "AggregateSummarizerTAE.xml";
        }
        break;
      case CATEGORIZER_AND_SUMMARIZER:
        mTaeDescriptor = "AggregateCategorizerSummarizerTAE.xml";
        break;
      // Type -1 reaches here and keeps the descriptor name passed to the constructor.
      default:
        break;
      }
      // Load the UIMA TaeDescription object from descriptor file
      // in the uima/taeDescriptors directory
      if (mTaeDescriptorPath == null) {
        URL resourceLocation = null;
        if (mModelPath == null) {
          resourceLocation = getClass().getResource("/uima/taeDescriptors");
          if (resourceLocation == null) {
            throw new CategorizerSummarizerInitializationException("<init> Can't find resources");
          }
          mTaeDescriptorPath = new Path(resourceLocation.getPath());
        } else {
          mTaeDescriptorPath = new Path(mModelPath);
        }
        new File(resourceLocation.getPath());
      }

      // Need to pass the summarizer a string with the
      // name of the directory in which the stemmer
      // config file and models are located.
      if (mModelPath == null) {
        resource = getClass().getResource("/sumIt");
        if(resource == null) {
          throw new CategorizerSummarizerInitializationException("<invokeTae> Can't find resources");
        }
        path = new Path(resource.getPath());
        summPath = path.toString();
        // A leading slash before a drive letter is dropped, so "/C:/models/sumIt" becomes
        // "C:/models/sumIt"; "/opt/models/sumIt" keeps it.
        if (summPath.matches("/[A-Za-z]:.*")) {
          summPath = summPath.substring(1);
        }
      } else {
        summPath = mModelPath.getPath("sumIt");

        // If the model path includes the Eureka models, set the model
        // path for Eureka.
        eurekaModelDir = mModelPath.getPath("eureka");
      }
    // Now, using the model path, notify Eureka and Summarizer
    // of the model path and initialize
    // mTaePool with the selected TAE.
    try {
      XMLInputSource in =
        new XMLInputSource(mTaeDescriptorPath.getPath(mTaeDescriptor));
      TaeDescription desc =
        UIMAFramework.getXMLParser().parseTaeDescription(in);
      // Settings are changed on the parsed description rather than on the descriptor file, so the
      // file on disk keeps its original values.
      paramSettings = ((ResourceCreationSpecifier)desc).getMetaData().getConfigurationParameterSettings();

      // Now that the TAE description object has been generated, set the
      // parameter for language code & summarizer model path
      paramSettings.setParameterValue("LanguageCode", mLanguageCode);
      // The summarizer base directory is not set for the CategorizerOnly engine
      if (mEngineType != CATEGORIZER_ONLY) {
        paramSettings.setParameterValue("SummarizerBaseDirectory", summPath);
      }
      // In the case of the SummarizerOnly engine, the path to the
      // eureka models is not required.  For the other engines, if an
      // eureka model path was unable to be determined, we try to continue
      // with the hope that the TAE descriptor contained the proper
      // path to the Eureka models
      if (1 != mEngineType) {
        if (eurekaModelDir != null) {
          paramSettings.setParameterValue("EurekaModelPath", eurekaModelDir);
        }
      }

      // Get summary type and validate it
      Integer summaryType = (Integer)paramSettings.getParameterValue("SummaryType");
      // For every engine type except -1, a SummaryType missing from the descriptor fails when it
      // is unboxed. The catch at the end of this block turns that into an initialization
      // exception.
      if (!isValidSummaryType(summaryType)) {
        UIMAFramework.getLogger().log ("*** Invalid summary type parameter for this engine type");
        throw new CategorizerSummarizerInitializationException("Invalid SummaryType parameter for this engine type");
      }

      // The pool builds its engines from desc at this point, so every parameter change above must
      // already be made. The name carries language and engine type: "en" with the default type
      // gives "daPool[en:2]", and a caller-supplied descriptor gives "daPool[en:-1]".
      mTaePool = new TextAnalysisEnginePool("daPool" +"[" + mLanguageCode + ":" + mEngineType +  "]", mEngineCount, desc);

      // If this isn't a categorizer only engine, then validate the
      // summarizer properties
      if (mEngineType != CATEGORIZER_ONLY) {
          // This reads its values through mTaePool, so it can only run after the pool is created.
          boolean areParmsValid = validateBaseSummarizerParameters();
          if (!areParmsValid) {
           String errMsg = "An invalid value was specified for a configuration parameter in TAE descriptor file.";
           UIMAFramework.getLogger().log("*** CategorizerSummarizerInitializationException:" + errMsg);
           throw new CategorizerSummarizerInitializationException(errMsg);
          }
      }
    } catch(IOException e) {
          throw new CategorizerSummarizerInitializationException(e);
    } catch(InvalidXMLException e) {
          throw new CategorizerSummarizerInitializationException(e);
    } catch(ResourceInitializationException e) {
          throw new CategorizerSummarizerInitializationException(e);
    } catch (IllegalArgumentException e) {
          String errMsg = "An invalid value was specified for a configuration parameter in TAE descriptor file.";
          UIMAFramework.getLogger().log("*** CategorizerSummarizerInitializationException:" + errMsg);
          throw new CategorizerSummarizerInitializationException(e);
    } catch (Exception e) {
          throw new CategorizerSummarizerInitializationException(e);
    }

    // Now that Eureka and Summarizer have the models locations,
    // instantiate mDocStruct
    try {
      // paramSettings is non-null here because every failure in the block above throws. The
      // document structure therefore sees the same language code and paths as the pooled engines.
      mDocStruct = new DocumentStructure(paramSettings);
    } catch(AnnotatorInitializationException e) {
      throw new CategorizerSummarizerInitializationException(e);
    }
  } // end of invokeTae

  private boolean isValidSummaryType(Integer aSummaryType) {

    boolean retValue = false;

    //  If the engine type was explicitly set to something other than the default,
    //  then we have all of the required information to make a judgment call here.
    //  If the descriptor file was overriden by the caller when initialized, then
    //  for now we will ASSUME that the caller exerts control over the overall
    //  configuration.  Otherwise, validate the summary type directly.  Doing this
    //  at the CategorizerSummarizer level allows us to stop execution before we
    //  get into constructing pools or attempting TAE instantiation.
    if (-1 == mEngineType) {
      // A caller-supplied descriptor skips the check, so aSummaryType may be null in that case.
      return true;
    }

    if (mEngineType == CATEGORIZER_ONLY || mEngineType == CATEGORIZER_AND_SUMMARIZER) {
      // For the two engine types that include the categorizer, any summary type except 0 is
      // accepted. So 3 passes for CATEGORIZER_AND_SUMMARIZER, while SUMMARIZER_ONLY (and any other
      // type that lands in the else branch) accepts only 0, 1 or 2.
      if (aSummaryType.intValue() == 0) {
        retValue = false;
      } else {
        retValue = true;
      }
    } else {
        // Otherwise the summary type must be one of the
        // values 0, 1 or 2
        if ((aSummaryType.intValue() != 1) &&
            (aSummaryType.intValue() != 2) &&
            (aSummaryType.intValue() != 0)) {
            retValue = false;
        } else {
            retValue = true;
        }
    }

    return retValue;
  }

  /**
   * A missing or blank log file name, or a file that cannot be opened, discards all UIMA log
   * output rather than failing initialization.
   */
  private void setUIMALog() {
    RunProperties myRunProps = RunProperties.getInstance();
    String uimaLogFilename = myRunProps.getPropertyValue("com.ibm.uima.log.Filename");

    if (uimaLogFilename != null)
    {
      if (uimaLogFilename.trim().length() > 0)
      {
        try
        {
          // The logger is framework-wide, so this redirects logging for every engine in the
          // process. FileOutputStream truncates, so each new instance starts the log file again.
          PrintStream logStream = new PrintStream(new FileOutputStream(uimaLogFilename));
          synchronized (CategorizerSummarizer.class) {
            UIMAFramework.getLogger().setOutputStream(logStream);
            if (sLogStream != null) sLogStream.close();
            sLogStream = logStream;
          }
        }
        catch (FileNotFoundException e1)
        {
          UIMAFramework.getLogger().setOutputStream(new PrintStream(new NullOutputStream()));
        }
      }
      else
        UIMAFramework.getLogger().setOutputStream(new PrintStream(new NullOutputStream()));
    }
    else
      UIMAFramework.getLogger().setOutputStream(new PrintStream(new NullOutputStream()));
  }

  // Output stream that discards everything written to it
  class NullOutputStream extends OutputStream
  {
    public void write (int b)
        throws IOException
        {
    }
  }



}  // end of class CategorizerSummarizer
