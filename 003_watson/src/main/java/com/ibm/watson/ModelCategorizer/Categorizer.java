package com.ibm.watson.ModelCategorizer;

import com.ibm.hrl.juru.StemmedLanguage;
import com.ibm.hrl.juru.profiling.Context;
import com.ibm.watson.CatSum.CatSumResults;
import com.ibm.watson.CatSum.CategorizerSummarizer;
import com.ibm.watson.CatSum.CategorizerSummarizerInitializationException;
import com.ibm.watson.common.StemmerByLanguage;

/**
 * 
 *
 * Provides an abstraction layer to the API-specific classes.
 * 
 */
public class Categorizer
{
  // Language Code
  private String mLanguageCode;
  /**
   * Default reported by getEngineCount for the one-argument constructor. That constructor does not
   * pass a count to CategorizerSummarizer.
   */
  private int mEngineCount = 3;
  CategorizerSummarizer mCatSum = null;

  // Language base class for parsing
  StemmedLanguage mStemLang;

  /**
   * Constructor mapping a language code to the correct flow class. Throws
   * an exception if the language code is not recognized.
   */
  public Categorizer(String aLangCode) throws
    CategorizerInitializationException, InvalidLanguageCodeException
  {
    mLanguageCode = aLangCode;
    try
    {
      mCatSum = new CategorizerSummarizer(aLangCode, 0);
    }
    catch(com.ibm.watson.CatSum.InvalidLanguageCodeException e)
    {
      // Rethrow as this package's own type, keeping only the message text.
      throw new InvalidLanguageCodeException(e.getMessage());
    }
    catch (CategorizerSummarizerInitializationException e)
    {
      Throwable t = e.getRootException();
      if (t == null)
      {
        t = e;
      }
      // The CatSum exception itself becomes the root exception of the new one.
      throw new CategorizerInitializationException(e);
    }
    // The stemmer is built only after the CategorizerSummarizer succeeded. If either step above
    // fails, the constructor throws.
    String stemmerName = StemmerByLanguage.getCode(mLanguageCode);
    mStemLang = new StemmedLanguage(stemmerName);
  }


  /**
   * Constructor mapping a language code to the correct flow class. Throws
   * an exception if the language code is not recognized.
   * Also allows for setting the number of engines to run. The default is 
   * 3 engines.
   */
  public Categorizer(String aLangCode, int aEngineCount)
		throws CategorizerInitializationException, InvalidLanguageCodeException
  {
    mLanguageCode = aLangCode;
    mEngineCount = aEngineCount;
    try
    {
      // The engine count is passed through as given, with no range check here.
      mCatSum = new CategorizerSummarizer(aLangCode, 0, aEngineCount);
    }
    catch(com.ibm.watson.CatSum.InvalidLanguageCodeException e)
    {
      throw new InvalidLanguageCodeException(e.getMessage());
    }
    catch (CategorizerSummarizerInitializationException e)
    {
      Throwable t = e.getRootException();
      if (t == null)
      {
        t = e;
      }
      throw new CategorizerInitializationException(e);
    }

    String stemmerName = StemmerByLanguage.getCode(mLanguageCode);
    mStemLang = new StemmedLanguage(stemmerName);
  }


  /** 
   * Public method to process text and return its category results.
   * No formatting of the output is performed.
   *
   * @aText						String to parse
   * @return 								Category results for the input document
   *
   * @exception	DocumentProcessingException		Thrown on a failure processing the
   * input document.
   */
  public CategoryResults processDoc(String aText)
    throws DocumentProcessingException
  {
    // Parse the input document
    Context juruContext = mStemLang.parse(aText);

    // Run CatSum analysis
    CatSumResults catSumResults;
    // Only the CatSum call is wrapped. Anything thrown by parse above propagates unchanged.
    try
    {
      catSumResults = mCatSum.processDoc(juruContext);

    }
    catch(com.ibm.watson.CatSum.DocumentProcessingException e)
    {
      Throwable t = e.getRootException();
      if (t == null)
      {
        t = e;
      }
      // The CatSum exception becomes the root exception and no message is set.
      throw new DocumentProcessingException(e);
    }
    return catSumResults.getCategories();
  }

  /** 
   * Public method returning the category results for the input text.
   *
   * @aText	String containing the plain text of the input 
   * document to be processed. This result should not contain any HTML or other markup,
   * unless that is the desired text to be processed.
   *
   * @return	Category results for the input document, as returned by
   * processDoc.
   *
   *
   * @exception	DocumentProcessingException	Thrown on failures processing the
   * input document.
   */
  public final CategoryResults getCategories(String aText)
    throws DocumentProcessingException
  {
    // Declared final, so it always gives the same result as processDoc, even in a subclass that
    // overrides processDoc.
    return processDoc(aText);
  }

  /// Returns the number of engines configured for the Categorizer
  public final int getEngineCount()
  {
    return mEngineCount;
  }

  /// Returns the code for the language enabled in the object
  public final String getLanguageCode()
  {
    return mLanguageCode;
  }

  public final StemmedLanguage getStemLang()
  {
    return mStemLang;
  }

}
