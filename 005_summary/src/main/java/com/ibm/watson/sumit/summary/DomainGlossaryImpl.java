/*
 * Builds a domain glossary from an XML file and holds it as a table keyed by the stem of each
 * phrase's first word. Each key maps to a DictEntry that gathers every phrase starting with that
 * stem. getInstance creates one shared instance whose language code picks the locale and the
 * stemmer. loadGlossaryFromXMLFile runs a SAX parse: the inner content handler follows entry,
 * term, variants and item nesting through flags and gathers text. When a term or item element
 * closes, the handler stems the text and adds it to the table. getGlossaryEntry then answers
 * lookups by first-word stem, and the error handler turns every parser report into a failed load.
 */
package com.ibm.watson.sumit.summary;

import com.ibm.hrl.juru.StemmedLanguage;
import org.apache.uima.UIMAFramework;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class DomainGlossaryImpl {
      
    /**
     * Shared instance that the first getInstance call creates.
     */
    private static DomainGlossaryImpl mSelf = null;

    /**
     * Maps the stem of a phrase's first word to the DictEntry that holds every phrase starting
     * with that stem.
     */
    protected Hashtable dict;
    
    /**
     * Set to true only after a parse leaves the table non-empty, and cleared again when a
     * different file replaces the table.
     */
    private boolean mTableLoaded = false;
    // the file the table was last read from
    private String mLoadedFileName = null;

    private Locale mLocale = null;
    private String mLanguageCode = "";
    private StemmedLanguage StemLang = null;
    /**
     * Running maxima of confidence and frequency over entries created from term elements; entries
     * created from variant items do not update them.
     */
    private float mMaxTermScore = (float) 0.0;
    private int mMaxTermFreq = 0;

    /**
     * Initial Hashtable capacity, used both here and when a new file replaces the table.
     */
    protected int initialDictEntries = 100000;
    
    /**
     * Resolves the locale and the stemmer name from the language code; any exception from these
     * steps is logged and rethrown as BaseSummarizerException with a fixed message.
     */
    private DomainGlossaryImpl (String aLanguageCode) throws BaseSummarizerException {
        super();
        
        try {
	        dict = new Hashtable(this.initialDictEntries);
            mLanguageCode = aLanguageCode;
            LanguageLookup langLookup = new LanguageLookup ();
            mLocale = langLookup.getLocale(mLanguageCode);
            String stemmerName = langLookup.getStemmerName(aLanguageCode);
            StemLang = new StemmedLanguage(stemmerName);
        }
	catch (Exception e) {
		UIMAFramework.getLogger().log("Error trying to create DomainGlossaryImpl object");
		throw new BaseSummarizerException("Error trying to create DomainGlossaryImpl object");
	}
    }
    
    /**
     * Only the language code of the first call counts; later calls return the same instance
     * whatever code they pass.
     */
    protected static DomainGlossaryImpl getInstance (String aLangCode) throws BaseSummarizerException 
    {
        if (mSelf == null) {
            mSelf = new DomainGlossaryImpl (aLangCode);
        }

        return mSelf;
    }
    
    /**
     * The key must be built the way the handler builds it: lowercase the first word with the
     * glossary locale, then stem it. The method returns null when no phrase starts with that stem.
     */
    public DictEntry getGlossaryEntry (String lookupFirstWord) {
        DictEntry thisEntry = null;

        if (dict.containsKey(lookupFirstWord))
	         return (DictEntry)dict.get(lookupFirstWord);
        else
	         return thisEntry; // return null if lookupWord is not in the dictionary
    }

    /**
     * Loads each file once. After a non-empty load, later calls for the same fName return true
     * without reading it; another fName replaces the table. An empty load leaves the flag false,
     * so the next call parses again.
     */
    public boolean loadGlossaryFromXMLFile(String fName) throws BaseSummarizerException {
    	
    // If the same file already loaded with a non-empty result, the method returns true without
    // parsing it again.
    if ( mTableLoaded && fName.equals(mLoadedFileName) ) return mTableLoaded;
    if ( mTableLoaded ) {
        // another glossary file: start again from an empty table
        dict = new Hashtable(this.initialDictEntries);
        mMaxTermScore = (float) 0.0;
        mMaxTermFreq = 0;
        mTableLoaded = false;
    }
    // The name is recorded before parsing. If the parse then fails or adds nothing, the flag stays
    // false and the next call with this name parses again.
    mLoadedFileName = fName;
    UIMAFramework.getLogger().log (
               new StringBuffer().append ("Parsing XML File: ").append(fName).append("\n\n").toString() );
    ContentHandler contentHandler =  new DomainGlossaryContentHandler();
    ErrorHandler errorHandler = new DomainGlossaryErrorHandler();
	    
	try
	{
	    // Asks for the Xerces SAX parser by class name; a failure to create it is a SAXException
	    // and is wrapped below.
	    XMLReader parser = XMLReaderFactory
		.createXMLReader("org.apache.xerces.parsers.SAXParser");
	
	    // Do not resolve external entities
	    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    parser.setContentHandler(contentHandler);
	    parser.setErrorHandler(errorHandler);
	    // XMLReader.parse treats the string as a system identifier (URI), and the handlers below
	    // fill dict while the parse runs.
	    parser.parse(fName);
	    
	    if ( dict == null ) {
	    	mTableLoaded = false;
	    }
	    else {
	    	// The table counts as loaded only if the parse added at least one key.
	    	if ( dict.size() > 0 ) {
	    		mTableLoaded = true;
                UIMAFramework.getLogger().log (new StringBuffer().append ("Domain Glossary loaded: size=")
                                                               .append(String.valueOf(dict.size())).toString());
	    	}
	    	else {
	    		mTableLoaded = false;
	            UIMAFramework.getLogger().log ("Unable to load Domain Glossary file");
	    	}
	    }
	    return mTableLoaded;
	}
	catch (IOException e) {
        // A read failure is logged with its message and rethrown as BaseSummarizerException naming
        // the file.
        UIMAFramework.getLogger().log (
                                   new StringBuffer().append ("Error reading URI: ").append (e.getMessage()).toString());
	    throw new BaseSummarizerException ( new StringBuffer("IOException reading Domain Glossary File: ")
                                                                    .append(fName).toString());
	}
	catch (org.xml.sax.SAXException e)
	{
        // This also catches the SAXException that DomainGlossaryErrorHandler raises for any
        // warning or error.
        UIMAFramework.getLogger().log (
                                   new StringBuffer().append ("Error in parsing: ").append (e.getMessage()).toString());
		throw new BaseSummarizerException ( new StringBuffer("SAXException parsing XML Domain Glossary File: ")
                                                                                .append(fName).toString());
	} 
    }
    
    /**
     * Prints the table to standard output. DictEntry has no toString of its own, so the values
     * print as default object strings.
     */
    public void printOutTable () {
        System.out.println ("\n\nDomainGlossary:\n:");
        System.out.println (new StringBuffer("Size=")
            .append(dict.size())
            .append("\n")
            .toString());
        System.out.println (new StringBuffer("\nContents:\n ")
            .append(dict.toString())
            .append("\n")
            .toString());
    }

 	/**
 	 * SAX callbacks that turn glossary markup into table entries. It compares element and
 	 * attribute names in lower case, so their case in the file does not matter. The flags record
 	 * whether the parse is inside an entry, a term, a variants list or an item. characters gathers
 	 * text only under the flags that are set, and endElement stems that text and stores it.
 	 */
 	class DomainGlossaryContentHandler implements ContentHandler {
 	    
	    private Locator locator;
	    private boolean entryStarted = false;
	    private boolean termStarted = false;
	    private boolean variantsStarted = false;
	    private boolean variantItemStarted = false;
	    /**
	     * The term's freq and confidence attributes are kept as raw strings and are parsed only
	     * when a new table key is created.
	     */
	    private String termFreqString = "";
	    private String termConfidenceString = "";
	    /**
	     * The term text stays set after its term element closes, until the entry ends, so variant
	     * items of the same entry use it as their canonical form.
	     */
	    private String termValue = "";
	    private String variantValue = "";

	    public void setDocumentLocator(Locator locator) {
	        this.locator = locator;
	    }

	    public void startDocument() throws SAXException {
	    }

	    public void endDocument() throws SAXException {
	    }

	    public void processingInstruction(String target, String data)
	        throws SAXException {
	    }

	    public void startPrefixMapping(String prefix, String uri) {
	    }

	    public void endPrefixMapping(String prefix) {
	    }

	    public void startElement(
	        String namespaceURI,
	        String localName,
	        String rawName,
	        Attributes atts)
	    throws SAXException {
	        if ("entry".equals(localName.toLowerCase())) {
	            entryStarted = true;
	        }
	        // A term counts only inside an entry; its text and attributes start empty for each
	        // term.
	        if ("term".equals(localName.toLowerCase()) && entryStarted) {
	            termStarted = true;
	            termValue = "";
	            termFreqString = "";
	            termConfidenceString = "";
	        }
	        if ("variants".equals(localName.toLowerCase()) && entryStarted) {
	        	variantsStarted = true;
	        }
	        // An item counts only inside a variants list; the check does not require an entry.
	        if ("item".equals(localName.toLowerCase()) && variantsStarted) {
	        	variantItemStarted = true;
	        	variantValue = "";
	        }

	        // Reads attributes only while inside a term, so freq or confidence on any other
	        // element is ignored.
	        for (int i = 0; i < atts.getLength(); i++) {
	            if (entryStarted && termStarted) {
	                if ("freq".equals(atts.getLocalName(i).toLowerCase())) {
	                    termFreqString = atts.getValue(i);
	                }
	                if ("confidence".equals(atts.getLocalName(i).toLowerCase())) {
	                    termConfidenceString = atts.getValue(i);
	                }
	            }
	        }
	    }

	    public void endElement(String namespaceURI, String localName, String rawName)
	    throws SAXException {
	        Float termScoreFloat = new Float(0.0);
	        Integer termFreqInteger = new Integer(0);
	        String token = "";
	        String caseString = "";
	        
	        // Clearing the term text at the end of an entry keeps the next entry's variants from
	        // using this entry's term as their canonical form.
	        if ("entry".equals(localName.toLowerCase())) {
	            entryStarted = false;
	            termValue = "";
	            termFreqString = "";
	            termConfidenceString = "";
	        }
	        if ("term".equals(localName.toLowerCase())) {
                // Splits the term text on whitespace, so the phrase length is counted in words.
                StringTokenizer tokens = new StringTokenizer(termValue);
                int length=tokens.countTokens();
                // A term with no words adds nothing to the table.
                if (length < 1) return;
                if (termValue.length() <= 0) return;
                
                String firstToken = tokens.nextToken();
                String firstStem = getStem(firstToken);

                // The table key is always the stemmed first word. A multi-word phrase name also
                // starts with that stem, but a one-word phrase name is only lowercased. For
                // example, "Disk Drives" is stored as stem("disk") + " " + stem("drives") under
                // key stem("disk"), while "Drives" alone is stored as "drives" under key
                // stem("drives").
                if (length > 1) 
                    caseString = new StringBuffer().append(firstStem).append(" ").toString();
                else
                    caseString = new StringBuffer().append(firstToken.toLowerCase(mLocale)).append(" ").toString();         
                // Append the stems of the remaining words, if any.
                while (tokens.hasMoreTokens()) {
                	token = tokens.nextToken();
                	caseString = new StringBuffer().append(caseString).append(getStem(token)).append(" ").toString(); 
                }
                
                // Removes the trailing space left by the last append.
                caseString = caseString.trim();
                DictEntry entry;
                // When the stem already has an entry, only the phrase is added; this term's
                // frequency and confidence are not stored, and the maxima stay as they are.
                if ((entry = (DictEntry)dict.get(firstStem)) != null) {
               		entry.addPhrase(caseString, length, termValue, "");
                }
                else {
                    try {
                    	// new Integer throws NumberFormatException for a missing (empty) or
                    	// non-numeric attribute, and the handler then falls back to zero.
                    	termFreqInteger = new Integer(termFreqString);
                    }
                    catch (java.lang.NumberFormatException e) {
                        UIMAFramework.getLogger().log("Number Format Exception on: term frequency in DomainGlossaryImpl object "
                        		                   + ", continuing by setting to zero.");
                        termFreqInteger = new Integer(0);
                    }
                    try {
                    	// An empty or non-numeric confidence also throws NumberFormatException,
                    	// and the handler falls back to 0.0.
                    	termScoreFloat = new Float(termConfidenceString);
                    }
                    catch (java.lang.NumberFormatException e) {
                        UIMAFramework.getLogger().log("Number Format Exception on: term confidence in DomainGlossaryImpl object " 
                        							  + ", continuing by setting to zero.");
                        termScoreFloat = new Float(0.0);
                    }

                    // A new entry starts with this phrase; the raw term text is passed as its
                    // canonical form.
                    dict.put(firstStem, new DictEntry( caseString                  // pass phrase/variant string
                                                      ,length                      // pass minlen of phrase/variant
                                                      ,termValue                   // pass canonical for DictEntry Key (i.e. before stemming)
                                                      ,""                          // passing empty value for "pos"
                                                      ,termFreqInteger             // pass term frequency
                                                      ,termScoreFloat));           // pass term score
                   
                    if (termScoreFloat.floatValue() > mMaxTermScore) mMaxTermScore = termScoreFloat.floatValue(); 
                    if (termFreqInteger.intValue() > mMaxTermFreq) mMaxTermFreq = termFreqInteger.intValue();
                }
	        termStarted = false;
	        }
	        if ("variants".equals(localName.toLowerCase())) {
	        	variantsStarted = false;
	        }
	        // Builds the phrase and key exactly as for a term. The canonical form, frequency and
	        // confidence come from the enclosing entry's term, so an item under a stem that is not
	        // yet in the table creates its entry with the term's attribute values.
	        if ("item".equals(localName.toLowerCase())) {
	        		                
                StringTokenizer tokens = new StringTokenizer(variantValue);
                int length=tokens.countTokens();
                if (length < 1) return;
                if (variantValue.length() <= 0) return;
                
                String firstToken = tokens.nextToken();
                String firstStem = getStem(firstToken);

                if (length > 1)
                    caseString = new StringBuffer().append(firstStem).append(" ").toString();
                else
                    caseString = new StringBuffer().append(firstToken.toLowerCase(mLocale)).append(" ").toString();
                
                // Append the stems of the remaining words, if any.
                while (tokens.hasMoreTokens()) {
                	token = tokens.nextToken();
                	caseString = new StringBuffer().append(caseString).append(getStem(token)).append(" ").toString(); 
                }
                
                caseString = caseString.trim();
                DictEntry entry;
                if ((entry = (DictEntry)dict.get(firstStem)) != null) {
                    // There is already an entry for the first stem; add the phrase to it
                    	entry.addPhrase(caseString, length, termValue, "");
                }
                else {
                    try {
                    	termFreqInteger = new Integer(termFreqString);
                    }
                    catch (java.lang.NumberFormatException e) {
                        UIMAFramework.getLogger().log("Number Format Exception on: term frequency in DomainGlossaryImpl object "
                        		 							+ ", continuing by setting to zero.");
                        termFreqInteger = new Integer(0);
                    }
                    try {
                    	termScoreFloat = new Float(termConfidenceString);
                    }
                    catch (java.lang.NumberFormatException e) {
                        UIMAFramework.getLogger().log( "Number Format Exception on: term confidence in DomainGlossaryImpl object "
                        							 + ", continuing by setting to zero.");
                        termScoreFloat = new Float(0.0);
                    }                   

                    dict.put(firstStem, new DictEntry( caseString                   // pass phrase/variant string
                                                      ,length                       // pass minlen of phrase/variant
                                                      ,termValue                    // pass canonical (i.e. before stemming)
                                                      ,""                           // passing empty value for "pos"
                                                      ,termFreqInteger              // pass term frequency
                                                      ,termScoreFloat));            // pass term score
                }
	        variantItemStarted = false;
	        }
	    }
	    
	    /**
	     * Lowercases with the glossary locale before stemming, so keys do not depend on the case
	     * used in the file.
	     */
	    private String getStem (String wordToStem) {
            return StemLang.stem(wordToStem.toLowerCase(mLocale));            
	    }

	    /**
	     * The third parameter is a length, as SAX defines it, not an end index. Each call appends
	     * to the stored text.
	     */
	    public void characters(char[] ch, int start, int end) throws SAXException {
	        // Text reaches this method in chunks. Term text is gathered only inside a term and
	        // outside any variants list or item.
	        String s = new String(ch, start, end);
	        if (entryStarted && termStarted && !variantsStarted && !variantItemStarted) {
	            // When one chunk contains all four literal markers, each after its first
	            // character, the term text gathered so far is discarded instead of extended.
	            if (s.indexOf("</TERM>") > 0 && s.indexOf("</ENTRY>") > 0 && s.indexOf("CATEGORY=")  > 0  && s.indexOf("FREQ=")  > 0) {
	                termValue = "";
	            } else {
	                termValue = termValue + s;
	            }
	        }
	        // Variant text is kept only once the entry already has term text, so items that come
	        // before the term, or follow an empty term, end up with no words and add nothing.
	        if (entryStarted && variantsStarted & variantItemStarted) {
	        	if ( termValue.length() > 0 ) { 
	        		variantValue = variantValue + s;
	        	}
	        }	        
	    }

	    /**
	     * Whitespace that the parser reports as ignorable is not added to any gathered text.
	     */
	    public void ignorableWhitespace(char[] ch, int start, int end)
	        throws SAXException {
	        String s = new String(ch, start, end);
	    }

	    public void skippedEntity(String name) throws SAXException {
	    }
	}

	/**
	 * Every warning, error and fatal error becomes a SAXException, which stops the parse;
	 * loadGlossaryFromXMLFile then reports it as BaseSummarizerException.
	 */
	class DomainGlossaryErrorHandler implements ErrorHandler {
	    public void warning(SAXParseException exception) throws SAXException {
	        throw new SAXException("Warning encountered when parsing domain Glossary file:"
	        		+ exception.getMessage());
	        
	    }

	    public void error(SAXParseException exception) throws SAXException {
	        throw new SAXException("Error encountered when parsing domain Glossary file:"
	        		+ exception.getMessage());
	    }

	    public void fatalError(SAXParseException exception) throws SAXException {
	        throw new SAXException("Fatal Error encountered when parsing domain Glossary file"
	        		+ exception.getMessage());
	    }
	}


}
