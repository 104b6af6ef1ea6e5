/*
 * Tokenizes the document text of the current TCAS with the Juru language library and passes the
 * parse result to a DocumentStructure, which writes the structural annotations back into the TCAS.
 * initialize reads the LanguageCode parameter and keeps the context. typeSystemInit resolves the
 * annotation types and features by name, and reconfigure repeats both steps. process first reads
 * the document type from the TypeOfDocument index and the SummaryType parameter, and stops if
 * token annotations already exist. It then builds the matching language object on first use,
 * creates a fresh DocumentStructure, parses the text with the parser that fits the document type
 * and annotates the result.
 */
package com.ibm.watson.sumit.summary;

import com.ibm.hrl.juru.NgramLanguage;
import com.ibm.hrl.juru.StemmedLanguage;
import com.ibm.hrl.juru.profiling.Context;
import com.ibm.hrl.juru.profiling.HTMLContext;
import com.ibm.hrl.utils.xml.SearchMLContext;
import org.apache.uima.analysis_engine.ResultSpecification;
import org.apache.uima.analysis_engine.annotator.AnnotatorConfigurationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorContext;
import org.apache.uima.analysis_engine.annotator.AnnotatorContextException;
import org.apache.uima.analysis_engine.annotator.AnnotatorInitializationException;
import org.apache.uima.analysis_engine.annotator.AnnotatorProcessException;
import com.ibm.uima.analysis_engine.annotator.TextAnnotator_ImplBase;
import org.apache.uima.cas.CAS;
import org.apache.uima.cas.FSIndex;
import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.FeatureStructure;
import org.apache.uima.cas.Type;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.resource.metadata.ConfigurationParameterSettings;

import java.io.File;
import java.util.Hashtable;

/**
 * This class uses Juru to analyze a text written in plain, 
 * HTML or SearchML text. 
 * 
 * For n-gram summaries an NgramLanguage is used for the
 * tokenization, for all other summary types a StemmedLanguage
 * whose stemmer is looked up from the configured language code.
 * 
 * The document type is read from the TypeOfDocument annotation:
 * 0. HTML text
 * 1. plain text
 * 2. SearchML 
 * 
 * The parsed document is then annotated by a DocumentStructure.
 */

public class Tokenizer
    extends TextAnnotator_ImplBase { // ---------- member variables for Juru library ----------

    /**
     * Built on the first document with a summary type other than 0, then kept until the next
     * reconfigure.
     */
    private StemmedLanguage StemLang = null;
    
    /**
     * Built on the first document processed with summary type 0 and reused for every later such
     * document; reconfigure clears only StemLang, so this one is kept.
     */
    private NgramLanguage NgramLang = null;

    private Hashtable stopWordsTable = null;

    /**
     * Stemmer name that LanguageLookup finds for mLanguageCode; it is passed to the
     * StemmedLanguage constructor when StemLang is built.
     */
    private String mStemmerName = "";

    //Keep for later reconfigure()
    private String mLanguageCode = "";

    /**
     * Saved in initialize so that reconfigure can call initialize again with the same context.
     */
    private AnnotatorContext mContext = null;

    /**
     * Replaced with a new instance for every document that process annotates, so it holds nothing
     * from one document to the next.
     */
    private DocumentStructure mDocStruct;

    // The CAS types and features
    private Type mCasType;

    /**
     * Each Type field is resolved by name in typeSystemInit, which throws if the type system lacks
     * that type.
     */
    private Type mCasTokenType;

    private Type mCasSentenceType;

    private Type mCasParagraphType;

    private Type mCasHeadingType;

    private Type mCasTitleType;

    private Type mCasTitleInfoType;
    
    private Type mCasTitleTokensType;

    private Type mCasTypeOfDocument;

    private Type mCasDocumentLanguageType;

    /**
     * Begin and end features are taken from the TCAS itself rather than looked up by name.
     */
    private Feature mStartFeature;

    private Feature mEndFeature;

    /**
     * Each Feature field is resolved in typeSystemInit from the matching "Type:Feature" full name
     * declared further down.
     */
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

    private Feature mTypeOfDocumentDocTypeFeature;

    private Type[] mContainingAnnotationTypes;

    // Index names
    private String mTypeOfDocumentDocTypeIndex = "DocTypeIndex";

    private String mDocumentLanguageDocLangCodeIndex = "DocLangCodeIndex";

    private String mTitleTokensTitleTokenStringIndex ="TitleTokenStringIndex";

    // Annotation type names
    private String mTypeName;

    /**
     * These names are looked up in the CAS type system by typeSystemInit; the token type name is
     * also compared in docStructureAlreadyAnnotated to detect earlier tokenization.
     */
    private String mTokenAnnotationTypeName = "TokenAnnotation";

    private String mSentenceAnnotationTypeName = "SentenceAnnotation";

    private String mParagraphAnnotationTypeName = "ParagraphAnnotation";

    private String mHeadingAnnotationTypeName = "HeadingAnnotation";

    private String mTitleAnnotationTypeName = "TitleAnnotation";
    
    private String mTitleInfoTypeName = "DocumentTitleInformation";
    
    private String mTitleTokensTypeName = "TitleTokens";

    private String mDocumentLanguageTypeName =
        "DocumentLanguage";

    /**
     * Used twice: typeSystemInit resolves it as a type, and getTypeOfDocument compares each
     * indexed structure's type name against it.
     */
    private String mTypeOfDocumentTypeName = "TypeOfDocument";

    // Annotation feature names
    private String nameTokenFeatureTokenNumber =
        "TokenAnnotation:TokenNumber";

    /**
     * Full feature names use the form "TypeName:FeatureName", the form that getFeatureByFullName
     * expects.
     */
    private String nameTokenFeatureStemm = "TokenAnnotation:Stemm";

    private String nameTokenFeatureStopwordToken =
        "TokenAnnotation:StopwordToken";
        
    private String nameTokenFeatureTokenProperties =
    		"TokenAnnotation:TokenProperties";
        
    private String nameSentenceFeatureSentenceNumber =
        "SentenceAnnotation:SentenceNumber";

    private String nameSentenceFeatureEndPunctuation = 
    	"SentenceAnnotation:EndPunctuation";
    
    private String nameSentenceFeaturePositiveSentenceScores =
        "SentenceAnnotation:PositiveSentenceScores";

    private String nameSentenceFeatureNegativeSentenceScores =
    	"SentenceAnnotation:NegativeSentenceScores";

    private String nameParagraphFeatureParagraphNumber =
        "ParagraphAnnotation:ParagraphNumber";

    private String nameHeadingFeatureHeadingLevel = "HeadingAnnotation:HeadingLevel";

    private String nameTitleFeatureDocTitleName = "DocumentTitleInformation:DocTitleName";

    private String nameTitleTokensFeatureTitleTokenString =
        "TitleTokens:TitleTokenString";

    private String nameTitleTokensFeatureTitleTokenStem =
        "TitleTokens:TitleTokenStem";

    private String nameTitleTokensFeatureTitleTokenStopword =
        "TitleTokens:TitleTokenStopword";

    private String nameDocumentLanguageFeatureDocLangCode =
        "DocumentLanguage:DocLangCode";

    private String nameTypeOfDocumentFeatureDocType = "TypeOfDocument:DocType";

    private String[] mContainingAnnotationTypeNames;

    public Tokenizer() {
        super();
    }

    /**
     * @see TextAnnotator_ImplBase#initialize(CAS, AnnotatorContext)
     */
    public void initialize(CAS aCAS, AnnotatorContext aContext)
                    throws 
                    AnnotatorConfigurationException, 
                    AnnotatorInitializationException {
        // The base class is set up first, before the configuration parameter is read through
        // getContext().
        super.initialize(aCAS, aContext);

        // get configuration parameters from the UIMA context
        try {
            // retrieve configuration parameter
            mLanguageCode =
                (String) this.getContext().getConfigParameterValue(
                    "LanguageCode");
            // Stored only after the parameter read succeeds, because reconfigure later hands this
            // same context back to initialize.
            mContext = aContext;
        }

        catch (Exception e) {
            // Any failure is wrapped here, including a ClassCastException when LanguageCode is not
            // a String.
            throw new AnnotatorInitializationException(e);
        }

    }

    /**
     * @see TextAnnotator_ImplBase#reconfigure(String[])
     */
    public void reconfigure(String[] aChangedParams)
                    throws 
                    AnnotatorConfigurationException,
                    AnnotatorInitializationException {
    	
        // The changed parameters are not processed, we just reinitialize the annotator
        // Particulary the function rereads mLanguageCode.
        this.destroy();

        // The stemmer is rebuilt from the reread language code on the next document.
        StemLang = null;

        // The current TCAS is handed back to initialize, which expects a CAS together with the
        // context saved earlier.
        CAS aCAS = (CAS) this.getTCAS();

        // Rereads LanguageCode, so the next stemmer built in process uses the new language.
        this.initialize(aCAS, mContext);

        // Resolves the types and features again, because getTypeOfDocument relies on
        // mTypeOfDocumentDocTypeFeature.
        this.typeSystemInit();

    }

    /**
     * Tokenizes the document text of the current TCAS according to its
     * document type and the configured summary type and annotates its
     * structure, unless tokens have already been annotated.
     * 
     * @param aResultSpec the result specification
     */
    public void process(ResultSpecification aResultSpec) throws AnnotatorProcessException      {
    	
        // The TCAS is fetched once here, but the annotation calls below fetch it again through
        // getTCAS().
        CAS aTCAS = this.getTCAS();
               
        String stopWordsFname = ""; 
        File stopWordsFile = null; 
      
        // first check if there is a supported document type
        int docType = getTypeOfDocument();
        // A negative value means getTypeOfDocument found no TypeOfDocument structure and kept its
        // default of -1, or the stored value was negative; the document is then left without
        // annotations and no error is raised.
        if (docType < 0)  {
        	return;
        }
        
        // get the summary type
        Integer thisSummaryType = new Integer(-1);
        try {
        	// Read on every call rather than in initialize, so each document uses the current
        	// parameter value.
        	thisSummaryType =
                (Integer) this.getContext().getConfigParameterValue(
                    "SummaryType");
        }
        catch (AnnotatorContextException e) {
        	throw new AnnotatorProcessException();
        }
        // A null parameter value would raise NullPointerException here, outside the try below, so
        // that exception is not wrapped.
        int summaryType = thisSummaryType.intValue();
        
        try {
            // Maybe we have done this already
            if (docStructureAlreadyAnnotated()) {
                // Skipping at this point keeps a second pass over the same CAS from adding a
                // duplicate set of tokens, sentences and paragraphs.
                return;
            }
            
            // Allocate langauge structures; summary type 0 uses n-grams
		        if (summaryType == 0) {
		            // Lazy creation means the n-gram tokenizer is built only if some document
		            // actually asks for summary type 0.
		            if (NgramLang == null) {
		                NgramLang = new NgramLanguage();
		            }
		
		        }
		        else {
		            // For any summary type other than 0, the stemmed language is built once from
		            // mLanguageCode and reused until reconfigure sets it back to null.
		            if (StemLang == null) {
		            	//Search for the language
			        	LanguageLookup langLookup = new LanguageLookup();
			        	mStemmerName = langLookup.getStemmerName(mLanguageCode);
			        	
			        	// The stemmer name chosen by LanguageLookup for the configured language
			        	// code decides which stemmer Juru uses for every later document.
			        	StemLang = new StemmedLanguage(mStemmerName);
			        }	
		        }
            
            // A configuration failure while building DocumentStructure is turned into a process
            // exception; the outer catch below then wraps it once more.
            try {
                // set up document structure to build annotations for
                // the document text
                ConfigurationParameterSettings
                configParmSettings = org.apache.uima.UIMAFramework.getResourceSpecifierFactory()
                    .createConfigurationParameterSettings();
                // Copies the current values of these three parameters from this annotator's
                // context into the settings object that DocumentStructure receives.
                for (String name : new String[] {"SummarizerBaseDirectory", "LanguageCode", "SummaryType"}) {
                    configParmSettings.setParameterValue(name, this.getContext().getConfigParameterValue(name));
                }

                // A new DocumentStructure for each document gets the settings as they stand at
                // that moment.
                mDocStruct = new DocumentStructure(configParmSettings);
            }
            catch (AnnotatorInitializationException e) {
                throw new AnnotatorProcessException(e);
            }

            
            // get the document text
            String text = aTCAS.getDocumentText();
            
            // The document type selects the parser and the summary type selects the language
            // object. For example, docType 1 with summaryType 2 calls StemLang.parse(text), and
            // the resulting Context goes to annotateDocument.
            switch (docType) {
            case 0: {
            	// For HTML documents we have to call the parseHTML function
            	// which performs the tokenization
            	
            	if ((summaryType == 0)){
            		// For HTML input, parseHTML does the tokenization and returns an HTMLContext,
            		// which is passed to the matching annotateDocument overload.
            		HTMLContext testContext = NgramLang.parseHTML(text);
                
            		mDocStruct.annotateDocument(this.getTCAS(), testContext);	
            		
            	}else{
            		HTMLContext testContext = StemLang.parseHTML(text);
                
            		mDocStruct.annotateDocument(this.getTCAS(), testContext);
            	}
                
                break;
            }
            case 1: {
                // For plain documents we have to call the parse function
            	// which performs the tokenization
                
            	if ((summaryType == 0)){
            		// For plain text, parse returns a general Context for the annotateDocument
            		// overload that handles plain text.
            		Context plainContext = NgramLang.parse(text);
                
            		mDocStruct.annotateDocument(this.getTCAS(), plainContext);	
            		
            	}else{
            		Context plainContext = StemLang.parse(text);
                
            		mDocStruct.annotateDocument(this.getTCAS(), plainContext);
            	}
                
                break;
            }            
            case 2: {
                // For SearchML documents we have to call the parseSearchML function
            	// which performs the tokenization
                
            	if ((summaryType == 0)){
            		// For SearchML input, parseSearchML returns a SearchMLContext, which has its
            		// own annotateDocument overload.
            		SearchMLContext searchCntx = NgramLang.parseSearchML(text);
                
            		mDocStruct.annotateDocument(this.getTCAS(), searchCntx);	
            		
            	}else{
            		SearchMLContext searchCntx = StemLang.parseSearchML(text);
                
            		mDocStruct.annotateDocument(this.getTCAS(), searchCntx);
            	}
                
                break;
            }
            default:
                // Document types 3 and above reach this point. The exception carries no cause, and
                // the catch below wraps it inside a second AnnotatorProcessException.
                throw new AnnotatorProcessException();
            }
        }
        catch (Exception e) {
        	// This catch also takes AnnotatorProcessException thrown inside the try, for example
        	// by docStructureAlreadyAnnotated, so every failure is printed and then rethrown
        	// wrapped.
        	e.printStackTrace();
            System.out.println("Caught general exception");

            throw new AnnotatorProcessException(e);
        }

        return;

    }

    /**
     * Walks the annotation index of the token type and returns true at the first structure whose
     * type name is exactly TokenAnnotation. Structures in that index whose type name differs do
     * not count. An empty index returns false, so tokenization goes ahead.
     */
    private boolean docStructureAlreadyAnnotated()
                    throws AnnotatorProcessException {
        try {
            // getting the token index
            FSIndex indexToken =
                getTCAS().getAnnotationIndex(
                    ((CAS) this.getTCAS()).getTypeSystem().getType(
                        mTokenAnnotationTypeName));
            FSIterator iteratorToken = indexToken.iterator();

            while (iteratorToken.isValid()) {
                AnnotationFS annotationToken =
                    (AnnotationFS) iteratorToken.get();
                String thisAnnotationType =
                    annotationToken.getType().getName();
                if (thisAnnotationType.equals(mTokenAnnotationTypeName)) {
                    return true;
                }
                iteratorToken.moveToNext();
            }

            return false;

        }
        catch (Exception e) {
            // Any lookup or iteration failure, such as a missing token type, is reported as a
            // process exception with the cause attached.
            throw new AnnotatorProcessException(e);
        }
    }

    /**
     * Resolves every annotation type by name and throws an initialization exception with the key
     * "annotator_ex_type_not_found", the class name and the missing type name for the first one
     * not found. Features are then resolved by full name, and those results are not checked.
     */
    public void typeSystemInit()
                    throws AnnotatorInitializationException {
        mCasTokenType =
            ((CAS) this.getTCAS()).getTypeSystem().getType(
                mTokenAnnotationTypeName);
        if (mCasTokenType == null) {
            throw new AnnotatorInitializationException(
                "annotator_ex_type_not_found",
                new Object[] {
                    this.getClass().getName(),
                    mTokenAnnotationTypeName });
        }

        mCasSentenceType =
            ((CAS) this.getTCAS()).getTypeSystem().getType(
                mSentenceAnnotationTypeName);
        if (mCasSentenceType == null) {
            throw new AnnotatorInitializationException(
                "annotator_ex_type_not_found",
                new Object[] {
                    this.getClass().getName(),
                    mSentenceAnnotationTypeName });
        }

        mCasParagraphType =
            ((CAS) this.getTCAS()).getTypeSystem().getType(
                mParagraphAnnotationTypeName);
        if (mCasParagraphType == null) {
            throw new AnnotatorInitializationException(
                "annotator_ex_type_not_found",
                new Object[] {
                    this.getClass().getName(),
                    mParagraphAnnotationTypeName });
        }
        mCasHeadingType =
            ((CAS) this.getTCAS()).getTypeSystem().getType(
                mHeadingAnnotationTypeName);
        if (mCasHeadingType == null) {
            throw new AnnotatorInitializationException(
                "annotator_ex_type_not_found",
                new Object[] {
                    this.getClass().getName(),
                    mHeadingAnnotationTypeName });
        }
        mCasTitleType =
            ((CAS) this.getTCAS()).getTypeSystem().getType(
                mTitleAnnotationTypeName);
        if (mCasTitleType == null) {
            throw new AnnotatorInitializationException(
                "annotator_ex_type_not_found",
                new Object[] {
                    this.getClass().getName(),
                    mTitleAnnotationTypeName });
        }
        
        mCasTitleInfoType =
            ((CAS) this.getTCAS()).getTypeSystem().getType(
                    mTitleInfoTypeName);
        if (mCasTitleInfoType == null) {
            throw new AnnotatorInitializationException(
                "annotator_ex_type_not_found",
                new Object[] {
                    this.getClass().getName(),
                    mTitleInfoTypeName });
        }
        
        mCasTitleTokensType =
            ((CAS) this.getTCAS()).getTypeSystem().getType(
                    mTitleTokensTypeName);
        if (mCasTitleTokensType == null) {
            throw new AnnotatorInitializationException(
                "annotator_ex_type_not_found",
                new Object[] {
                    this.getClass().getName(),
                    mTitleTokensTypeName });
        }
        
        mCasDocumentLanguageType =
            ((CAS) this.getTCAS()).getTypeSystem().getType(
                mDocumentLanguageTypeName);
        if (mCasDocumentLanguageType == null) {
            throw new AnnotatorInitializationException(
                "annotator_ex_type_not_found",
                new Object[] {
                    this.getClass().getName(),
                    mDocumentLanguageTypeName });
        }

        mCasTypeOfDocument =
            ((CAS) this.getTCAS()).getTypeSystem().getType(
                mTypeOfDocumentTypeName);
        if (mCasTypeOfDocument == null) {
            throw new AnnotatorInitializationException(
                "annotator_ex_type_not_found",
                new Object[] {
                    this.getClass().getName(),
                    mTypeOfDocumentTypeName });
        }

        // SOFA begin and end features...
        // these are features on the CAS Type
        mStartFeature = getTCAS().getBeginFeature();
        mEndFeature = getTCAS().getEndFeature();

        mTokenTokenNumberFeature =
            ((CAS) this.getTCAS()).getTypeSystem().getFeatureByFullName(
                nameTokenFeatureTokenNumber);

        mTokenStemmFeature =
            ((CAS) this.getTCAS()).getTypeSystem().getFeatureByFullName(
                nameTokenFeatureStemm);

        mTokenStopwordTokenFeature =
            ((CAS) this.getTCAS()).getTypeSystem().getFeatureByFullName(
                nameTokenFeatureStopwordToken);
    
        mTokenTokenPropertiesFeature =
            ((CAS) this.getTCAS()).getTypeSystem().getFeatureByFullName(
                    nameTokenFeatureTokenProperties);
    
        mSentenceSentenceNumberFeature =
            ((CAS) this.getTCAS()).getTypeSystem().getFeatureByFullName(
                nameSentenceFeatureSentenceNumber);

        mSentencePositiveSentenceScoresFeature =
            ((CAS) this.getTCAS()).getTypeSystem().getFeatureByFullName(
                nameSentenceFeaturePositiveSentenceScores);

        mSentenceNegativeSentenceScoresFeature =
            ((CAS) this.getTCAS()).getTypeSystem().getFeatureByFullName(
                nameSentenceFeatureNegativeSentenceScores);

        mSentenceEndPunctuationFeature =
        	((CAS) this.getTCAS()).getTypeSystem().getFeatureByFullName(
        			nameSentenceFeatureEndPunctuation);
        
        mParagraphParagraphNumberFeature =
            ((CAS) this.getTCAS()).getTypeSystem().getFeatureByFullName(
                nameParagraphFeatureParagraphNumber);

        mHeadingHeadingLevelFeature =
            ((CAS) this.getTCAS()).getTypeSystem().getFeatureByFullName(
                nameHeadingFeatureHeadingLevel);

        mTitleInfoDocTitleNameFeature =
            ((CAS) this.getTCAS()).getTypeSystem().getFeatureByFullName(
                nameTitleFeatureDocTitleName);
        
        mTitleTokensTitleTokenStringFeature =
            ((CAS) this.getTCAS()).getTypeSystem().getFeatureByFullName(
                nameTitleTokensFeatureTitleTokenString);

        mTitleTokensTitleTokenStemFeature =
                ((CAS) this.getTCAS()).getTypeSystem().getFeatureByFullName(
                    nameTitleTokensFeatureTitleTokenStem);
        
        mTitleTokensTitleTokenStopwordFeature =
            ((CAS) this.getTCAS()).getTypeSystem().getFeatureByFullName(
                nameTitleTokensFeatureTitleTokenStopword);


        
        mDocumentLanguageDocLangCodeFeature =
            ((CAS) this.getTCAS()).getTypeSystem().getFeatureByFullName(
                nameDocumentLanguageFeatureDocLangCode);

        mTypeOfDocumentDocTypeFeature =
            ((CAS) this.getTCAS()).getTypeSystem().getFeatureByFullName(
                nameTypeOfDocumentFeatureDocType);

    }

    /**
     * Scans the DocTypeIndex and reads DocType from every structure whose type is exactly
     * TypeOfDocument. Each match overwrites the previous value, so with several matches the last
     * one in iteration order wins. With none, -1 is returned and process skips the document.
     */
    private int getTypeOfDocument()
        throws AnnotatorProcessException {
        int docType = -1;

		try {
			FSIndex indexDocType =
			    getTCAS().getIndexRepository().getIndex(
			        mTypeOfDocumentDocTypeIndex);
			FSIterator iterDocType = indexDocType.iterator();
			// Positions the iterator at the first element before the loop, so the scan covers the
			// whole index.
			iterDocType.moveToFirst();
			while (iterDocType.isValid()) {
			    FeatureStructure summaryFS = (FeatureStructure) iterDocType.get();
			    final String thisSummaryType =
			        summaryFS.getType().getName();
			    if (thisSummaryType.equals(mTypeOfDocumentTypeName)) {
			        // Relies on mTypeOfDocumentDocTypeFeature, which is resolved in
			        // typeSystemInit, so the type system must be initialized before process runs.
			        docType = summaryFS.getIntValue(mTypeOfDocumentDocTypeFeature);
			    }
		
			    /* increment the iterator */
			    iterDocType.moveToNext();
			}

	   } catch (Exception e) {
	   	 // Any failure while reading the index becomes a process exception without the original
	   	 // cause.
	   	 throw new AnnotatorProcessException();
	   }   
			    
       return docType;
    }

}
