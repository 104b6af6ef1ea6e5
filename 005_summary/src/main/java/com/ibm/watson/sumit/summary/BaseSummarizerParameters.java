/*
 * Holds the summarizer's configuration values, fills them from two Properties sources, checks
 * their ranges and pushes user overrides into a shared pool of analysis engines.
 * loadTAEDescriptorParms parses descriptor values into the fields without checking them.
 * loadUserSuppliedParms parses user values over those same fields, records each user key, rebuilds
 * a complete Properties from every field and validates it, throwing IllegalArgumentException on
 * failure. updateTAEParms then sends only the recorded user keys to the pool and reconfigures it.
 * Descriptor values reach validation only if the descriptor load runs before the user load.
 */
package com.ibm.watson.sumit.summary;

import org.apache.uima.UIMAFramework;
import com.ibm.uima.reference_impl.util.TextAnalysisEnginePool;
import org.apache.uima.resource.ResourceConfigurationException;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * One instance wraps one pool. Every parsed value lives in a wrapper field that starts at zero or
 * false, so a value neither source supplies keeps that default, and that default is what
 * validation sees.
 */
public class BaseSummarizerParameters
{
	// Variable Declarations
	// Configuration Parameters
	private boolean sumParmsValid = false;
	/**
	 * Names of every key seen in user Properties, in enumeration order, including keys no branch
	 * recognizes. It grows on each loadUserSuppliedParms call and is never cleared, so a second
	 * call adds its names to those updateTAEParms will push.
	 */
	private Vector userParmsSupplied = new Vector();
  /**
   * Validation accepts only 0, 1 or 2, so the default 0 passes even when no source supplies this
   * key.
   */
  private Integer summaryType = new Integer(0);
  /**
   * Must be zero or more. Validation rejects it together with RatioSentencesInSummary only when
   * both are zero: 0 with a ratio of 0.25 passes, 0 with 0.0 fails.
   */
  private Integer numSentencesInSummary = new Integer(0);  
  /**
   * Must lie between 0.0 and 1.0 inclusive.
   */
  private Float ratioSentencesInSummary = new Float(0);  
  /**
   * MaxSentenceLength, MinSentenceLength, NumCharsInFirstNCharsSummary and
   * NumTokensEitherSideOfKeyword must each be above zero, so their zero defaults fail validation
   * unless one of the loads sets them.
   */
  private Integer maxSentenceLength = new Integer(0);
  private Integer minSentenceLength = new Integer(0);
  private Integer numCharsInFirstNCharsSummary = new Integer(0);  
  /**
   * Validation only requires zero or more; there is no upper bound.
   */
  private Integer keywordResultType = new Integer(0);
  private Integer numTokensEitherSideOfKeyword = new Integer(0);  // Number of tokens at each end of a specific keyword.
  /**
   * Validation accepts only 0, 1 or 2.
   */
  private Integer keywordFirstOrAllSentFrags = new Integer(0);
  /**
   * Validation accepts only the exact strings sensitive or insensitive. The key is spelled with a
   * lower-case c in every branch, unlike the other keys.
   */
  private String caseMatch = "";
  /**
   * Passed through to the pool as plain text; validation never checks it.
   */
  private String glossary = "";
  /**
   * Each weight from here through WeightSegmentBoost must lie in 0.0 to 1.0 inclusive, or
   * validation fails on the first weight out of range.
   */
  private Float weightOrderInDocument = new Float(0);
  private Float weightOrderInSection = new Float(0);
  private Float weightOrderInParagraph = new Float(0);
  private Float weightTokens = new Float(0);
  private Float weightTitleKeywords = new Float(0);
  private Float weightQuestionMarks = new Float(0);
  private Float weightEligibility = new Float(0);
  private Float weightH1 = new Float(0);
  private Float weightH2 = new Float(0);
  private Float weightH3 = new Float(0);
  private Float weightTitle = new Float(0);
  private Float weightTopScoreInSegment = new Float(0);
  private Float weightSegmentBoost = new Float(0);
  /**
   * Boolean fields are parsed with Boolean.valueOf, which never throws. Only the text true, in any
   * letter case, gives true, so yes or 1 become false.
   */
  private Boolean representDifferentSegments = new Boolean(false);
  /**
   * Shares the inclusive 0.0 to 1.0 rule of the weights.
   */
  private Float minPercentContentTokens = new Float(0);
  /**
   * Parsed, logged and pushed like the weights, but validation sets no range on it.
   */
  private Float minFrequency = new Float(0);
  private Boolean questionScoringMethod = new Boolean(false);
  /**
   * Validation accepts zero or any positive value.
   */
  private Integer topicSegmentBlockSize = new Integer(0);
  /**
   * Points at the caller's descriptor Properties after loadTAEDescriptorParms, and at a freshly
   * built full set after loadUserSuppliedParms. The latter is the object handed to the validator.
   */
  private Properties mBaseSummarizerProps = null;
  /**
   * Engine pool given at construction. updateTAEParms writes parameter values into it and then
   * reconfigures it.
   */
  private TextAnalysisEnginePool mPool;
  
  // Public constructor
  public BaseSummarizerParameters(TextAnalysisEnginePool aPool)
  {
    // Only the pool is stored. All parameter fields keep their zero, false or empty defaults until
    // a load method runs.
    mPool = aPool;
  }  
  
  
  // Update the TAE Parameters with the values of the parms supplied by the user,
  // then reconfigure the pool.
  public void updateTAEParms()
  {
    // Walks only the user-supplied names, so descriptor values are never re-sent to the pool. A
    // name with no matching branch is skipped silently, and a name recorded twice by two user
    // loads is sent twice with the same current value.
    for (int i=0;i<userParmsSupplied.size();i++)
    {
      // The Vector is untyped, so this cast relies on loadUserSuppliedParms adding only the String
      // keys it got from propertyNames.
      String parmName = (String) userParmsSupplied.elementAt(i);
      if (parmName.equals("SummaryType"))
      {
        // Each value goes to the pool as the wrapper object the loaders built, Integer, Float,
        // Boolean or String, matching how that key was parsed.
        mPool.setConfigParameterValue("SummaryType",summaryType);
      }
      else if (parmName.equals("NumSentencesInSummary"))
      {
        mPool.setConfigParameterValue("NumSentencesInSummary",numSentencesInSummary);
      }
      else if (parmName.equals("RatioSentencesInSummary"))
      {
        mPool.setConfigParameterValue("RatioSentencesInSummary",ratioSentencesInSummary);
      }
      else if (parmName.equals("MaxSentenceLength"))
      {
        mPool.setConfigParameterValue("MaxSentenceLength",maxSentenceLength);
      }
      else if (parmName.equals("MinSentenceLength"))
      {
        mPool.setConfigParameterValue("MinSentenceLength",minSentenceLength);
      }
      else if (parmName.equals("NumCharsInFirstNCharsSummary"))
      {
        mPool.setConfigParameterValue("NumCharsInFirstNCharsSummary",numCharsInFirstNCharsSummary);
      }    
      else if (parmName.equals("KeywordResultType"))
      {
        mPool.setConfigParameterValue("KeywordResultType",keywordResultType);      
      }     
      else if (parmName.equals("NumTokensEitherSideOfKeyword"))
      {
        mPool.setConfigParameterValue("NumTokensEitherSideOfKeyword",numTokensEitherSideOfKeyword);      
      }  
      else if (parmName.equals("KeywordFirstOrAllSentFrags"))
      {
        mPool.setConfigParameterValue("KeywordFirstOrAllSentFrags",keywordFirstOrAllSentFrags);      
      } 
      else if (parmName.equals("TopicSegmentBlockSize"))
      {
        // Integer keys end here; the branches below pass Float, then Boolean, then String values.
        mPool.setConfigParameterValue("TopicSegmentBlockSize",topicSegmentBlockSize);      
      }
      
      else if (parmName.equals("WeightOrderInDocument"))
      {
        mPool.setConfigParameterValue("WeightOrderInDocument",weightOrderInDocument);      
      }
      else if (parmName.equals("WeightOrderInSection"))
      {
        mPool.setConfigParameterValue("WeightOrderInSection",weightOrderInSection);      
      }      
      else if (parmName.equals("WeightOrderInParagraph"))
      {
        mPool.setConfigParameterValue("WeightOrderInParagraph",weightOrderInParagraph);      
      }      
      else if (parmName.equals("WeightTokens"))
      {
        mPool.setConfigParameterValue("WeightTokens",weightTokens);      
      }
      else if (parmName.equals("WeightTitleKeywords"))
      {
        mPool.setConfigParameterValue("WeightTitleKeywords",weightTitleKeywords);      
      }
      else if (parmName.equals("WeightQuestionMarks"))
      {
        mPool.setConfigParameterValue("WeightQuestionMarks",weightQuestionMarks);      
      }      
      else if (parmName.equals("WeightEligibility"))
      {
        mPool.setConfigParameterValue("WeightEligibility",weightEligibility);      
      }        
      else if (parmName.equals("WeightH1"))
      {
        mPool.setConfigParameterValue("WeightH1",weightH1);      
      }    
      else if (parmName.equals("WeightH2"))
      {
        mPool.setConfigParameterValue("WeightH2",weightH2);      
      }    
      else if (parmName.equals("WeightH3"))
      {
        mPool.setConfigParameterValue("WeightH3",weightH3);      
      }    
      else if (parmName.equals("WeightTitle"))
      {
        mPool.setConfigParameterValue("WeightTitle",weightTitle);      
      }
      else if (parmName.equals("WeightTopScoreInSegment"))
      {
        mPool.setConfigParameterValue("WeightTopScoreInSegment",weightTopScoreInSegment);      
      }
      
      else if (parmName.equals("WeightSegmentBoost"))
      {
        mPool.setConfigParameterValue("WeightSegmentBoost",weightSegmentBoost);      
      } 
      
  
      else if (parmName.equals("RepresentDifferentSegments"))
      {
        // RepresentDifferentSegments and QuestionScoringMethod are sent as Boolean objects
        // produced by Boolean.valueOf.
        mPool.setConfigParameterValue("RepresentDifferentSegments",representDifferentSegments);      
      }    
      else if (parmName.equals("MinPercentContentTokens"))
      {
        mPool.setConfigParameterValue("MinPercentContentTokens",minPercentContentTokens);      
      }
      else if (parmName.equals("MinFrequency"))
      {
        mPool.setConfigParameterValue("MinFrequency",minFrequency);      
      } 
      else if (parmName.equals("QuestionScoringMethod"))
      {
        mPool.setConfigParameterValue("QuestionScoringMethod",questionScoringMethod);      
      } 
      else if (parmName.equals("caseMatch"))
      {
        // Matched with its lower-case spelling, as in both loaders; a user key spelled CaseMatch
        // would match no branch anywhere and only be logged.
        mPool.setConfigParameterValue("caseMatch",caseMatch);      
      }     
      else if (parmName.equals("Glossary"))
      {
        mPool.setConfigParameterValue("Glossary",glossary);      
      }         
    } 
    try
    {
      // Reconfigure runs once, after every recorded value is set, so the pool takes the whole
      // batch together rather than once per key.
      mPool.reconfigure();   
    }
    catch (ResourceConfigurationException e)
    {
      // A configuration failure is logged and rethrown as an unchecked IllegalArgumentException
      // carrying the original exception's text, so callers need no checked-exception handling.
      UIMAFramework.getLogger().log("***<setBaseSummarizerParameters>ResourceConfigurationException:"+e);
      throw new IllegalArgumentException("***<setBaseSummarizerParameters>ResourceConfigurationException:"+e);
    }      
  }  
  
  
  // Load the parameters specified by the user, then
  // validate the user specified parameter values.
  public void loadUserSuppliedParms(Properties inBaseSummarizerProps)
    throws IllegalArgumentException
  {
    // propertyNames also walks any default Properties chained into the given object, so defaults
    // count as user-supplied keys here.
    Enumeration enumUserProps = inBaseSummarizerProps.propertyNames();    
    UIMAFramework.getLogger().log("<BaseSummarizerParameters.loadUserSuppliedParms>These are the User supplied Properties");         
    while (enumUserProps.hasMoreElements()!=false)
    {
      // Keys are compared with equals below, so spelling and case must match exactly; a near-miss
      // such as summarytype falls through to the final else and is only logged.
      String parmName = (String)enumUserProps.nextElement();    
      UIMAFramework.getLogger().log("parmName="+parmName); 
      // The name is recorded before its value is parsed, so a key whose value fails to parse is
      // already in the list when the method throws.
      userParmsSupplied.addElement(parmName);
      // Numeric keys sit inside the try so a NumberFormatException from decode or valueOf becomes
      // an IllegalArgumentException naming the key. Each matched branch continues to the next key,
      // skipping the Boolean and String chain below.
      try
      {
        if (parmName.equals("SummaryType"))
        {
          // Integer.decode accepts decimal, 0x or # hexadecimal and leading-zero octal, so the
          // text 010 yields 8 and 0x10 yields 16, while text such as 2.0 throws
          // NumberFormatException.
          summaryType = Integer.decode(inBaseSummarizerProps.getProperty(parmName));          
          continue;
        }
        else if (parmName.equals("NumSentencesInSummary"))
        {
          numSentencesInSummary = Integer.decode(inBaseSummarizerProps.getProperty(parmName));
          continue;
        }
        else if (parmName.equals("RatioSentencesInSummary"))
        {
          // Float.valueOf accepts forms such as 0.25 or 2.5e-1; text such as abc throws
          // NumberFormatException, which the catch below converts.
          ratioSentencesInSummary = Float.valueOf(inBaseSummarizerProps.getProperty(parmName));
          continue;
        }
        else if (parmName.equals("MaxSentenceLength"))
        {
          maxSentenceLength = Integer.decode(inBaseSummarizerProps.getProperty(parmName));
          continue;
        }
        else if (parmName.equals("MinSentenceLength"))
        {
          minSentenceLength = Integer.decode(inBaseSummarizerProps.getProperty(parmName));
          continue;
        }
        else if (parmName.equals("NumCharsInFirstNCharsSummary"))
        {
          numCharsInFirstNCharsSummary = Integer.decode(inBaseSummarizerProps.getProperty(parmName));
          continue;
        }    
        else if (parmName.equals("KeywordResultType"))
        {
          keywordResultType = Integer.decode(inBaseSummarizerProps.getProperty(parmName));     
          continue;
        }     
        else if (parmName.equals("NumTokensEitherSideOfKeyword"))
        {
          numTokensEitherSideOfKeyword = Integer.decode(inBaseSummarizerProps.getProperty(parmName));      
          continue;
        }  
        else if (parmName.equals("KeywordFirstOrAllSentFrags"))
        {
          keywordFirstOrAllSentFrags = Integer.decode(inBaseSummarizerProps.getProperty(parmName));      
          continue;
        } 
        else if (parmName.equals("TopicSegmentBlockSize"))
        {
          // Parsed with decode like the other Integer keys, so the same hexadecimal and octal
          // forms apply.
          topicSegmentBlockSize = Integer.decode(inBaseSummarizerProps.getProperty(parmName));      
          continue;
        } 
        else if (parmName.equals("WeightOrderInDocument"))
        {
          weightOrderInDocument = Float.valueOf(inBaseSummarizerProps.getProperty(parmName));      
          continue;
        }
        else if (parmName.equals("WeightOrderInSection"))
        {
          weightOrderInSection = Float.valueOf(inBaseSummarizerProps.getProperty(parmName));      
          continue;
        }  
        else if (parmName.equals("WeightOrderInParagraph"))
        {
          weightOrderInParagraph = Float.valueOf(inBaseSummarizerProps.getProperty(parmName));      
          continue;
        }          
        else if (parmName.equals("WeightTokens"))
        {
          weightTokens = Float.valueOf(inBaseSummarizerProps.getProperty(parmName));      
          continue;
        }
        else if (parmName.equals("WeightTitleKeywords"))
        {
          weightTitleKeywords = Float.valueOf(inBaseSummarizerProps.getProperty(parmName));      
          continue;
        }  
        else if (parmName.equals("WeightQuestionMarks"))
        {
          weightQuestionMarks = Float.valueOf(inBaseSummarizerProps.getProperty(parmName));      
          continue;
        }  
        else if (parmName.equals("WeightEligibility"))
        {
          weightEligibility = Float.valueOf(inBaseSummarizerProps.getProperty(parmName));      
          continue;
        }
        else if (parmName.equals("WeightH1"))
        {
          weightH1 = Float.valueOf(inBaseSummarizerProps.getProperty(parmName));      
          continue;
        }    
        else if (parmName.equals("WeightH2"))
        {
          weightH2 = Float.valueOf(inBaseSummarizerProps.getProperty(parmName));      
          continue;
        }    
        else if (parmName.equals("WeightH3"))
        {
          weightH3 = Float.valueOf(inBaseSummarizerProps.getProperty(parmName));      
          continue;
        }    
        else if (parmName.equals("WeightTitle"))
        {
          weightTitle = Float.valueOf(inBaseSummarizerProps.getProperty(parmName));      
          continue;
        }                                               
        else if (parmName.equals("WeightTopScoreInSegment"))
        {
          weightTopScoreInSegment = Float.valueOf(inBaseSummarizerProps.getProperty(parmName));      
          continue;
        }
        else if (parmName.equals("WeightSegmentBoost"))
        {
          weightSegmentBoost = Float.valueOf(inBaseSummarizerProps.getProperty(parmName));                
          continue;
        } 
        else if (parmName.equals("MinPercentContentTokens"))
        {
          minPercentContentTokens = Float.valueOf(inBaseSummarizerProps.getProperty(parmName));                
          continue;
        } 
        else if (parmName.equals("MinFrequency"))
        {
          minFrequency = Float.valueOf(inBaseSummarizerProps.getProperty(parmName));                
          continue;
        } 
      }
      catch (NumberFormatException e)
      {
        UIMAFramework.getLogger().log("***<setBaseSummarizerParameters> parmName="+parmName+"NumberFormatException.");
        // There is no rollback: fields parsed from earlier keys keep their new values when this
        // throws, and validation is never reached for this call.
        throw new IllegalArgumentException("***<setBaseSummarizerParameters> parmName="+parmName+"NumberFormatException:");
      }
      // Reached only by keys that matched no numeric branch, because every numeric branch above
      // ends with continue.
      if (parmName.equals("QuestionScoringMethod"))
      {
        // Boolean.valueOf never fails, so a mistyped value such as ture silently becomes false
        // instead of raising an error.
        questionScoringMethod = Boolean.valueOf(inBaseSummarizerProps.getProperty(parmName));                
      } 
      else if (parmName.equals("RepresentDifferentSegments"))
      {
        representDifferentSegments = Boolean.valueOf(inBaseSummarizerProps.getProperty(parmName));                   
      } 
      else if (parmName.equals("caseMatch"))
      {
        // String values are stored as given, without trimming, so caseMatch with a trailing space
        // later fails validation.
        caseMatch = inBaseSummarizerProps.getProperty(parmName);   
      }        
      else if (parmName.equals("Glossary"))
      {
        glossary = inBaseSummarizerProps.getProperty(parmName);   
      }           
      else
      {
        // Keys unknown to every branch are only logged. They remain in userParmsSupplied, but
        // updateTAEParms matches no branch for them and ignores them.
        UIMAFramework.getLogger().log("<BaseSummarizerParameters>User supplied parm:"+parmName); 
      }
    }  
    // Logs the merged values, descriptor values overlaid by user values, before any range is
    // checked, so a failing run still shows what was tried.
    UIMAFramework.getLogger().log(">>>>>>After updated system config variables with user values:");
    UIMAFramework.getLogger().log("summaryType="+String.valueOf(summaryType.intValue()));   
    UIMAFramework.getLogger().log("numSentencesInSummary="+String.valueOf(numSentencesInSummary.intValue()));   
    UIMAFramework.getLogger().log("ratioSentencesInSummary="+String.valueOf(ratioSentencesInSummary.floatValue()));  
    UIMAFramework.getLogger().log("maxSentenceLength="+String.valueOf(maxSentenceLength.intValue()));
    UIMAFramework.getLogger().log("minSentenceLength="+String.valueOf(minSentenceLength.intValue()));
    UIMAFramework.getLogger().log("numCharsInFirstNCharsSummary="+String.valueOf(numCharsInFirstNCharsSummary.intValue()));  
    UIMAFramework.getLogger().log("keywordResultType="+String.valueOf(keywordResultType.intValue()));  
    UIMAFramework.getLogger().log("numTokensEitherSideOfKeyword="+String.valueOf(numTokensEitherSideOfKeyword.intValue()));  
    UIMAFramework.getLogger().log("keywordFirstOrAllSentFrags="+String.valueOf(keywordFirstOrAllSentFrags.intValue()));
    UIMAFramework.getLogger().log("caseMatch="+caseMatch);
    UIMAFramework.getLogger().log("glossary="+glossary+"\n");  
    UIMAFramework.getLogger().log("weightOrderInDocument="+String.valueOf(weightOrderInDocument.floatValue()));
    UIMAFramework.getLogger().log("weightOrderInSection="+String.valueOf(weightOrderInSection.floatValue()));
    UIMAFramework.getLogger().log("weightOrderInParagraph="+String.valueOf(weightOrderInParagraph.floatValue()));  
    UIMAFramework.getLogger().log("weightTokens="+String.valueOf(weightTokens.floatValue()));  
    UIMAFramework.getLogger().log("weightTitleKeywords="+String.valueOf(weightTitleKeywords.floatValue()));
    UIMAFramework.getLogger().log("weightQuestionMarks="+String.valueOf(weightQuestionMarks.floatValue()));
    UIMAFramework.getLogger().log("weightEligibility="+String.valueOf(weightEligibility.floatValue()));  
    UIMAFramework.getLogger().log("weightH1="+String.valueOf(weightH1.floatValue()));
    UIMAFramework.getLogger().log("weightH2="+String.valueOf(weightH2.floatValue()));
    UIMAFramework.getLogger().log("weightH3="+String.valueOf(weightH3.floatValue()));
    UIMAFramework.getLogger().log("weightTitle="+String.valueOf(weightTitle.floatValue()));
    UIMAFramework.getLogger().log("weightTopScoreInSegment="+String.valueOf(weightTopScoreInSegment.floatValue()));
    UIMAFramework.getLogger().log("weightSegmentBoost="+String.valueOf(weightSegmentBoost.floatValue()));
    UIMAFramework.getLogger().log("representDifferentSegments="+String.valueOf(representDifferentSegments.booleanValue()));
    UIMAFramework.getLogger().log("minPercentContentTokens ="+String.valueOf(minPercentContentTokens.floatValue())); 
    UIMAFramework.getLogger().log("minFrequency="+String.valueOf(minFrequency.floatValue()));     
    UIMAFramework.getLogger().log("questionScoringMethod="+String.valueOf(questionScoringMethod.booleanValue())); 
    UIMAFramework.getLogger().log("topicSegmentBlockSize="+String.valueOf(topicSegmentBlockSize.intValue()));
    
    // Ensure all parms are within valid ranges    
    mBaseSummarizerProps=new Properties(); 
    // Every field is written, not just the user's keys, so the validator sees the full merged set
    // and each of its getProperty calls finds a value. String.valueOf of an Integer gives plain
    // decimal text, so a value decoded from 0x10 is stored as 16 and parses back to the same
    // number.
    mBaseSummarizerProps.setProperty("SummaryType",String.valueOf(summaryType)); 
    mBaseSummarizerProps.setProperty("NumSentencesInSummary",String.valueOf(numSentencesInSummary));
    mBaseSummarizerProps.setProperty("RatioSentencesInSummary",String.valueOf(ratioSentencesInSummary));
    mBaseSummarizerProps.setProperty("MaxSentenceLength",String.valueOf(maxSentenceLength));
    mBaseSummarizerProps.setProperty("MinSentenceLength",String.valueOf(minSentenceLength));
    mBaseSummarizerProps.setProperty("NumCharsInFirstNCharsSummary",String.valueOf(numCharsInFirstNCharsSummary));
    mBaseSummarizerProps.setProperty("KeywordResultType",String.valueOf(keywordResultType));
    mBaseSummarizerProps.setProperty("NumTokensEitherSideOfKeyword",String.valueOf(numTokensEitherSideOfKeyword));
    mBaseSummarizerProps.setProperty("KeywordFirstOrAllSentFrags",String.valueOf(keywordFirstOrAllSentFrags));
    mBaseSummarizerProps.setProperty("caseMatch",String.valueOf(caseMatch));
    // Glossary is written for completeness, but the validator never reads it.
    mBaseSummarizerProps.setProperty("Glossary",glossary);
    mBaseSummarizerProps.setProperty("WeightOrderInDocument",String.valueOf(weightOrderInDocument));
    mBaseSummarizerProps.setProperty("WeightOrderInSection",String.valueOf(weightOrderInSection));
    mBaseSummarizerProps.setProperty("WeightOrderInParagraph",String.valueOf(weightOrderInParagraph));
    mBaseSummarizerProps.setProperty("WeightTokens",String.valueOf(weightTokens));
    mBaseSummarizerProps.setProperty("WeightTitleKeywords",String.valueOf(weightTitleKeywords));
    mBaseSummarizerProps.setProperty("WeightQuestionMarks",String.valueOf(weightQuestionMarks));
    mBaseSummarizerProps.setProperty("WeightEligibility",String.valueOf(weightEligibility));
    mBaseSummarizerProps.setProperty("WeightH1",String.valueOf(weightH1));
    mBaseSummarizerProps.setProperty("WeightH2",String.valueOf(weightH2));
    mBaseSummarizerProps.setProperty("WeightH3",String.valueOf(weightH3));
    mBaseSummarizerProps.setProperty("WeightTitle",String.valueOf(weightTitle)); 
    mBaseSummarizerProps.setProperty("WeightTopScoreInSegment",String.valueOf(weightTopScoreInSegment));
    mBaseSummarizerProps.setProperty("WeightSegmentBoost",String.valueOf(weightSegmentBoost));     
    mBaseSummarizerProps.setProperty("RepresentDifferentSegments",String.valueOf(representDifferentSegments));     
    mBaseSummarizerProps.setProperty("MinPercentContentTokens",String.valueOf(minPercentContentTokens));     
    mBaseSummarizerProps.setProperty("MinFrequency",String.valueOf(minFrequency));       
    mBaseSummarizerProps.setProperty("QuestionScoringMethod",String.valueOf(questionScoringMethod));
    mBaseSummarizerProps.setProperty("TopicSegmentBlockSize",String.valueOf(topicSegmentBlockSize));  
    // Validation runs on the newly built object. A false result is turned into an exception, so a
    // normal return means every checked rule passed.
    sumParmsValid = this.validateBaseSummarizerParms(mBaseSummarizerProps);
    if (sumParmsValid==false)
    {
      UIMAFramework.getLogger().log("***<setBaseSummarizerParameters>IllegalArgumentException: One or more config parameters invalid");
      throw new IllegalArgumentException("***<setBaseSummarizerParameters>)One or more config parameters invalid");
    }
  }
  
  
  // Load the parameters supplied by the TAE descriptor.
  public void loadTAEDescriptorParms(Properties inBaseSummarizerProps)
    throws IllegalArgumentException
  { 
    // The caller's object is kept by reference, not copied, so later changes the caller makes to
    // it are visible through this field until the next user load replaces it.
    mBaseSummarizerProps = inBaseSummarizerProps;
    Enumeration  enumSystemProps= mBaseSummarizerProps.propertyNames();    
    UIMAFramework.getLogger().log("These are the System supplied Properties");         
    // Parses the same keys as the user loader but records no names, logs no unknown keys and runs
    // no validation. Out-of-range descriptor values are therefore caught only if a later user load
    // validates the merged set.
    while (enumSystemProps.hasMoreElements()!=false)
    {
     // As in the user loader, keys from any chained default Properties are enumerated too.
     String parmName = (String)enumSystemProps.nextElement();    
     UIMAFramework.getLogger().log(parmName);
     try
     {
        // There is no continue here, so each numeric key also falls through to the Boolean and
        // String chain below, which is harmless because no numeric key name matches it.
        if (parmName.equals("SummaryType"))
        {
          summaryType = Integer.decode(mBaseSummarizerProps.getProperty(parmName));          
        }
        else if (parmName.equals("NumSentencesInSummary"))
        {
          numSentencesInSummary = Integer.decode(mBaseSummarizerProps.getProperty(parmName));
        }
        else if (parmName.equals("RatioSentencesInSummary"))
        {
          ratioSentencesInSummary = Float.valueOf(mBaseSummarizerProps.getProperty(parmName));
        }
        else if (parmName.equals("MaxSentenceLength"))
        {
          maxSentenceLength = Integer.decode(mBaseSummarizerProps.getProperty(parmName));
        }
        else if (parmName.equals("MinSentenceLength"))
        {
          minSentenceLength = Integer.decode(mBaseSummarizerProps.getProperty(parmName));
        }
        else if (parmName.equals("NumCharsInFirstNCharsSummary"))
        {
          numCharsInFirstNCharsSummary = Integer.decode(mBaseSummarizerProps.getProperty(parmName));
        }    
        else if (parmName.equals("KeywordResultType"))
        {
          keywordResultType = Integer.decode(mBaseSummarizerProps.getProperty(parmName));      
        } 
        else if (parmName.equals("NumTokensEitherSideOfKeyword"))
        {
          numTokensEitherSideOfKeyword = Integer.decode(mBaseSummarizerProps.getProperty(parmName));      
        }   
        else if (parmName.equals("KeywordFirstOrAllSentFrags"))
        {
          keywordFirstOrAllSentFrags = Integer.decode(mBaseSummarizerProps.getProperty(parmName));      
        }  
        else if (parmName.equals("TopicSegmentBlockSize"))
        {
          // Integer keys use Integer.decode, so a descriptor value of 010 becomes 8 here as well.
          topicSegmentBlockSize = Integer.decode(mBaseSummarizerProps.getProperty(parmName));      
        }  
        else if (parmName.equals("WeightOrderInDocument"))
        {
          weightOrderInDocument = Float.valueOf(mBaseSummarizerProps.getProperty(parmName));      
        }
        else if (parmName.equals("WeightOrderInSection"))
        {
          weightOrderInSection = Float.valueOf(mBaseSummarizerProps.getProperty(parmName));      
        }   
        else if (parmName.equals("WeightOrderInParagraph"))
        {
          weightOrderInParagraph = Float.valueOf(mBaseSummarizerProps.getProperty(parmName));      
        }         
        else if (parmName.equals("WeightTokens"))
        {
          weightTokens = Float.valueOf(mBaseSummarizerProps.getProperty(parmName));      
        }
        else if (parmName.equals("WeightTitleKeywords"))
        {
          weightTitleKeywords = Float.valueOf(mBaseSummarizerProps.getProperty(parmName));      
        }   
        else if (parmName.equals("WeightQuestionMarks"))
        {
          weightQuestionMarks = Float.valueOf(mBaseSummarizerProps.getProperty(parmName));      
        }    
        else if (parmName.equals("WeightEligibility"))
        {
          weightEligibility = Float.valueOf(mBaseSummarizerProps.getProperty(parmName));      
        }                    
        else if (parmName.equals("WeightH1"))
        {
          weightH1 = Float.valueOf(mBaseSummarizerProps.getProperty(parmName));      
        }    
        else if (parmName.equals("WeightH2"))
        {
          weightH2 = Float.valueOf(mBaseSummarizerProps.getProperty(parmName));      
        }    
        else if (parmName.equals("WeightH3"))
        {
          weightH3 = Float.valueOf(mBaseSummarizerProps.getProperty(parmName));      
        }    
        else if (parmName.equals("WeightTitle"))
        {
          weightTitle = Float.valueOf(mBaseSummarizerProps.getProperty(parmName));      
        }
        else if (parmName.equals("WeightTopScoreInSegment"))
        {
          weightTopScoreInSegment = Float.valueOf(mBaseSummarizerProps.getProperty(parmName));      
        }
        else if (parmName.equals("WeightSegmentBoost"))
        {
          weightSegmentBoost = Float.valueOf(mBaseSummarizerProps.getProperty(parmName));      
        } 
        else if (parmName.equals("MinPercentContentTokens"))
        {
          minPercentContentTokens = Float.valueOf(mBaseSummarizerProps.getProperty(parmName));      
        } 
        else if (parmName.equals("MinFrequency"))
        {
          minFrequency = Float.valueOf(mBaseSummarizerProps.getProperty(parmName));      
        } 
     }
     catch (NumberFormatException e)
      {
        // Unlike the user loader, this log line includes the parse exception's text. Fields
        // already parsed from earlier keys keep their values when it throws.
        UIMAFramework.getLogger().log("***<setBaseSummarizerParameters> parmName="+parmName+"NumberFormatException:"+e);
        throw new IllegalArgumentException("***<setBaseSummarizerParameters> parmName="+parmName+"NumberFormatException:");
      }  
      if (parmName.equals("QuestionScoringMethod"))
      {
        // As in the user loader, any text other than true in some letter case gives false.
        questionScoringMethod = Boolean.valueOf(mBaseSummarizerProps.getProperty(parmName));           
      } 
      else if (parmName.equals("RepresentDifferentSegments"))
      {
        representDifferentSegments = Boolean.valueOf(mBaseSummarizerProps.getProperty(parmName));                   
      }
      else if (parmName.equals("caseMatch"))
      {
        caseMatch = mBaseSummarizerProps.getProperty(parmName);    
      }   
      else if (parmName.equals("Glossary"))
      {
        // No else branch follows, so unrecognized descriptor keys pass with no log entry.
        glossary = mBaseSummarizerProps.getProperty(parmName);    
      }    
    }  
  }

    
    
  // Ensure all parms are within valid ranges
  public boolean validateBaseSummarizerParms(Properties mBaseSummarizerProps)
  {
    // Checks run in a fixed order, and the first failure logs a message and returns false. Each
    // value is re-parsed from text, so a key missing from the given Properties makes decode or
    // valueOf throw an exception instead of returning false. The set built by
    // loadUserSuppliedParms always contains every key read here.
    UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>Validating Configuration Parameters:");
    // First validate the Type parm
    Integer summaryType = Integer.decode(mBaseSummarizerProps.getProperty("SummaryType"));
    // Only 0, 1 and 2 pass; for example, 3 or -1 logs and returns false.
    if ((summaryType.intValue()>=0) && (summaryType.intValue()<=2))
    {
    }
    else
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>SummaryType configuration parameter is not valid:");   
      return false;
    }
    
    // Get the parameters from the properties object and validate them.
    Integer numSentencesInSummary = Integer.decode(mBaseSummarizerProps.getProperty("NumSentencesInSummary"));
    // Zero is allowed here because the ratio can stand in for it; the combined check after the
    // ratio enforces that one of the two is non-zero.
    if (numSentencesInSummary.intValue()<0)
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>NumSentencesInSummary configuration parameter cannot be negative.");      
      return false;
    }
    Integer maxSentenceLength = Integer.decode(mBaseSummarizerProps.getProperty("MaxSentenceLength"));
    // Zero and negative values fail, so 1 is the smallest accepted length.
    if (maxSentenceLength.intValue()<=0)
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>MaxSentenceLength configuration parameter not a positive integer.");
      return false;
    }
    Integer minSentenceLength = Integer.decode(mBaseSummarizerProps.getProperty("MinSentenceLength"));
    // Checked only for being positive; nothing here compares it with MaxSentenceLength.
    if (minSentenceLength.intValue()<=0)
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>MinSentenceLength configuration parameter not a positive integer.");
      return false;
    }    
    Integer numCharsInFirstNCharsSummary = Integer.decode(mBaseSummarizerProps.getProperty("NumCharsInFirstNCharsSummary"));
    // The zero default fails here, so this key must come from a descriptor or the user for
    // validation to pass.
    if (numCharsInFirstNCharsSummary.intValue()<=0)
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>NumCharsInFirstNCharsSummary configuration parameter not a positive integer.");
      return false;
    }
    Integer keywordResultType = Integer.decode(mBaseSummarizerProps.getProperty("KeywordResultType"));  
    // Only negatives fail; any non-negative type number is accepted.
    if (keywordResultType.intValue()<0)
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>KeywordResultType configuration parameter not one of the valid types.");
      return false;
    }
    Integer numTokensEitherSideOfKeyword = Integer.decode(mBaseSummarizerProps.getProperty("NumTokensEitherSideOfKeyword"));
    // Zero fails, so at least one token on each side is required.
    if (numTokensEitherSideOfKeyword.intValue()<=0)
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>NumTokensEitherSideOfKeyword configuration parameter not a positive integer.");
      return false;
    }  
    Integer keywordFirstOrAllSentFrags = Integer.decode(mBaseSummarizerProps.getProperty("KeywordFirstOrAllSentFrags"));
    // Same 0 to 2 inclusive rule as SummaryType.
    if ((keywordFirstOrAllSentFrags.intValue()>=0) && (keywordFirstOrAllSentFrags.intValue()<=2))
    {
    }
    else
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>KeywordFirstOrAllSentFrags configuration parameter not a valid value.");
      return false;
    }
    Integer topicSegmentBlockSize = Integer.decode(mBaseSummarizerProps.getProperty("TopicSegmentBlockSize"));
    // Unlike the length checks, zero is accepted here.
    if (topicSegmentBlockSize.intValue()<0)
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>TopicSegmentBlockSize configuration parameter not zero or a positive integer.");
      return false;
    }
    Float ratioSentencesInSummary = Float.valueOf(mBaseSummarizerProps.getProperty("RatioSentencesInSummary"));
    // Both ends are inclusive: 0.0 and 1.0 pass, while 1.01 or -0.1 fail.
    if (ratioSentencesInSummary<0.0f || ratioSentencesInSummary>1.0f)
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>RatioSentencesInSummary configuration parameter not a positive float between 0.0 and 1.0.");
      return false;
    }
    else
    {
      // NumSentencesInSummary and RatioSentencesInSummary must not both be zero.
      if (numSentencesInSummary.intValue()==0 && ratioSentencesInSummary<=0.0f)
      {
        UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>Either NumSentencesInSummary or RatioSentencesInSummary" +
                              "configuration parameter must be non-zero.");
        return false;
      }
    }
    Float weightOrderInDocument = Float.valueOf(mBaseSummarizerProps.getProperty("WeightOrderInDocument"));
    // The weight checks below all share this inclusive 0.0 to 1.0 rule, so a weight of exactly 1.0
    // is valid.
    if ((weightOrderInDocument<0.0f) || (weightOrderInDocument>1.0f))
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>WeightOrderInDocument configuration parameter not a positive float between 0.0 and 1.0.");
      return false;
    }
    Float weightOrderInSection = Float.valueOf(mBaseSummarizerProps.getProperty("WeightOrderInSection"));
    if ((weightOrderInSection<0.0f) || (weightOrderInSection>1.0f))
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>WeightOrderInSection configuration parameter not a positive float between 0.0 and 1.0.");
      return false;
    }
    Float weightOrderInParagraph = Float.valueOf(mBaseSummarizerProps.getProperty("WeightOrderInParagraph"));
    if ((weightOrderInParagraph<0.0f) || (weightOrderInParagraph>1.0f))
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>WeightOrderInParagraph configuration parameter not a positive float between 0.0 and 1.0.");
      return false;
    }
    Float weightTokens = Float.valueOf(mBaseSummarizerProps.getProperty("WeightTokens"));
    if ((weightTokens<0.0f) || (weightTokens>1.0f))
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>WeightTokens configuration parameter not a positive float between 0.0 and 1.0.");
      return false;
    }
    Float weightTitleKeywords = Float.valueOf(mBaseSummarizerProps.getProperty("WeightTitleKeywords"));
    if ((weightTitleKeywords<0.0f) || (weightTitleKeywords>1.0f))
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>WeightTitleKeywords configuration parameter not a positive float between 0.0 and 1.0.");
      return false;
    }
    Float weightQuestionMarks = Float.valueOf(mBaseSummarizerProps.getProperty("WeightQuestionMarks"));
    if ((weightQuestionMarks<0.0f) || (weightQuestionMarks>1.0f))
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>WeightQuestionMarks configuration parameter not a positive float between 0.0 and 1.0.");
      return false;
    }
    Float weightEligibility = Float.valueOf(mBaseSummarizerProps.getProperty("WeightEligibility"));
    if ((weightEligibility<0.0f) || (weightEligibility>1.0f))
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>WeightEligibility configuration parameter not a positive float between 0.0 and 1.0.");
      return false;
    }    
    Float weightH1 = Float.valueOf(mBaseSummarizerProps.getProperty("WeightH1"));
    if ((weightH1<0.0f) || (weightH1>1.0f))
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>WeightH1 configuration parameter not a positive float between 0.0 and 1.0.");
      return false;
    }
    Float weightH2 = Float.valueOf(mBaseSummarizerProps.getProperty("WeightH2"));
    if ((weightH2<0.0f) || (weightH2>1.0f))
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>WeightH2 configuration parameter not a positive float between 0.0 and 1.0.");
      return false;
    }
    Float weightH3 = Float.valueOf(mBaseSummarizerProps.getProperty("WeightH3"));
    if ((weightH3<0.0f) || (weightH3>1.0f))
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>WeightH3 configuration parameter not a positive float between 0.0 and 1.0.");
      return false;
    }
    Float weightTitle = Float.valueOf(mBaseSummarizerProps.getProperty("WeightTitle"));
    if ((weightTitle<0.0f) || (weightTitle>1.0f))
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>WeightTitle configuration parameter not a positive float between 0.0 and 1.0.");
      return false;
    }
    Float weightTopScoreInSegment = Float.valueOf(mBaseSummarizerProps.getProperty("WeightTopScoreInSegment"));
    if ((weightTopScoreInSegment<0.0f) || (weightTopScoreInSegment>1.0f))
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>WeightTopScoreInSegment configuration parameter not a positive float between 0.0 and 1.0.");
      return false;
    }
    // Last of the weights; a value such as 1.5 here fails even when every earlier weight passed.
    Float weightSegmentBoost = Float.valueOf(mBaseSummarizerProps.getProperty("WeightSegmentBoost"));
    if ((weightSegmentBoost<0.0f) || (weightSegmentBoost>1.0f))
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>WeightSegmentBoost configuration parameter not a positive float between 0.0 and 1.0.");
      return false;
    }  
    Boolean representDifferentSegments= Boolean.valueOf(mBaseSummarizerProps.getProperty("RepresentDifferentSegments")); 
    if ((representDifferentSegments==false) || (representDifferentSegments==true))
    {
    }
    else
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>QuestionScoringMethod configuration parameter not a valid Boolean value.");
      return false;         
    }
    Float minPercentContentTokens = Float.valueOf(mBaseSummarizerProps.getProperty("MinPercentContentTokens"));
    // Same inclusive 0.0 to 1.0 rule as the weights.
    if ((minPercentContentTokens<0.0f) || (minPercentContentTokens>1.0f))
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>MinPercentContentTokens configuration parameter not a positive float between 0.0 and 1.0.");
      return false;
    }
    // Boolean.valueOf already turned any text into true or false before this check runs.
    Boolean questionScoringMethod = Boolean.valueOf(mBaseSummarizerProps.getProperty("QuestionScoringMethod")); 
    if ((questionScoringMethod==false) || (questionScoringMethod==true))
    {
    }
    else
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>QuestionScoringMethod configuration parameter not a valid Boolean value.");
      return false;         
    }
    String caseMatch = mBaseSummarizerProps.getProperty("caseMatch"); 
    // Compared with equals, so case and surrounding spaces matter: Sensitive or insensitive
    // followed by a space both fail.
    if ((caseMatch.equals("sensitive"))|| (caseMatch.equals("insensitive")))
    {
    }
    else
    {
      UIMAFramework.getLogger().log("***<validateBaseSummarizerParms>caseMatch configuration parameter not sensitive or insensitive.");
      return false;         
    }     
    // Reached only when every check above passed; Glossary and MinFrequency are never examined.
    return true;
  }    
}
