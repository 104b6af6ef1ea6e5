/*
 * Lazily creates one process-wide policy evaluator and returns the same object on later calls. The
 * type comes from singleton.evaluator.type, read from environment variables, then system
 * properties, then PMLProperties. "rmi" gives an RMI client, no value or "singleton-pdp" reuses
 * SingletonDecisionPoint, and any other value is loaded as a class name. Synchronization makes
 * concurrent first calls build a single evaluator.
 */
package com.ibm.watson.pml.pdp;

import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.remote.rmi.RMIPolicyEvaluatorClient;
import com.ibm.watson.pml.util.LibraryInitializer;
import com.ibm.watson.pml.util.PMLProperties;

/**
 * Singleton access to either a local PDP or a remote
 * PDP server running as an RMI server
 */
public class SingletonPolicyEvaluator
{
  public static final String EVALUATOR_CONFIG_VARNAME = "singleton.evaluator.type";
  
  static
  {
	  LibraryInitializer.Initialize();
  }

  protected static IPolicyEvaluator globalPE = null;
  
  /**
   * Return a PDP or proxy to a remote PDP
   */
  public static synchronized IPolicyEvaluator instance() throws PMLException
  {
	// this is the only object we need to
	// worry about sync'ing...
	
	if (globalPE == null)
	{
		String varval = System.getenv().get(EVALUATOR_CONFIG_VARNAME);
	  
		if (varval == null) {
		  varval = System.getProperties().getProperty(EVALUATOR_CONFIG_VARNAME);
		}
	  
		if (varval == null) {
		  varval = PMLProperties.instance().getProperty(EVALUATOR_CONFIG_VARNAME);
		}
	  
		// Matching is exact, so "RMI" or " rmi" falls through to the class-name branch.
		boolean useRMI = varval != null && varval.equals("rmi");
		boolean useSingleton = varval == null || varval.equals("singleton-pdp");
		
		if (useRMI)
		{
		    System.out.println("Initializing Policy Evaluator using RMI");
		    globalPE = new RMIPolicyEvaluatorClient();
		}
		else if (useSingleton)
		{
		    System.out.println("Initializing Policy Evaluator using SingletonDecisionPoint");
		    globalPE = SingletonDecisionPoint.instance();
		}
		else
		{
			System.out.println("Initializing Policy Evaluator using class " + varval);
			try
			{
				// A class that does not implement IPolicyEvaluator fails this cast and is wrapped
				// below; globalPE stays null, so a later call retries.
				globalPE = (IPolicyEvaluator) loadInstance(varval);
			}
			catch (Exception e)
			{
				if (e instanceof PMLException) {
					throw (PMLException) e;
				}
				throw new PMLException("Creating singleton evaluator", e);
			}
		}
	}
	
	return globalPE;
  }
  

  
  private static Object loadInstance(String clazz)
  throws ClassNotFoundException, IllegalAccessException, InstantiationException
  {
	  clazz = clazz.trim();
	  Class c = Class.forName(clazz);
	  return c.newInstance();
  }
}
