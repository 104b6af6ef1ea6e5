/*
 * Represents the hyperspace that covers every point. Containment always holds, overlap holds for
 * any non-empty argument, intersection returns a clone of the argument, and subtraction returns
 * the argument's negation. Its own negation is the null hyperspace from getNullHyperSpace. Each of
 * the four operations that take a HyperSpace rejects null with a logged IllegalArgumentException
 * before doing anything else.
 */
package com.ibm.watson.pml.spl.analysis.hyperspace.range;

import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;

import java.util.logging.Logger;

public class UniversalHyperSpace extends HyperCube
{
    /** Class name used in log and error messages */
    public static final String className = UniversalHyperSpace.class.getName(); 

    /** Logger */
    private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();

    /** Source class */
    private static final String sourceClass = "UniversalHyperSpace";

    public boolean contains(HyperSpace that)
    {
        String methodName = "contains(HyperSpace)";
        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

        // validate method arguments
        if (that == null)
        {
            logger.severe(className + "->" + methodName + ": " + "null argument");
            throw new IllegalArgumentException(className + "->" + methodName + ": " + "null argument");
        }
        
        logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
        // Every hyperspace, even an empty one, lies inside the universe, so nothing beyond the
        // null check is needed.
        return true;
    }

    public boolean overlaps(HyperSpace that)
    {
        String methodName = "overlaps(HyperSpace)";
        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

        // validate method arguments
        if (that == null)
        {
            logger.severe(className + "->" + methodName + ": " + "null argument");
            throw new IllegalArgumentException(className + "->" + methodName + ": " + "null argument");
        }
        
        boolean rc = false;
        logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
        
        // An empty argument has no point to share, so only a non-empty argument overlaps the
        // universe.
        if ( that.isEmpty() ){
        	rc=false;
        } else {
        	rc=true;
        }
        
        return rc;
    }
    
    public   HyperSpace intersection(HyperSpace that) {
    	 String methodName = "intersection(HyperSpace)";
         logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

         // validate method arguments
         if (that == null)
         {
             logger.severe(className + "->" + methodName + ": " + "null argument");
             throw new IllegalArgumentException(className + "->" + methodName + ": " + "null argument");
         }
     	
     	// The universe intersected with X is X itself, so the result is X's clone rather than a
     	// computed region.
     	HyperSpace hs = (HyperSpace) that.clone() ;
     	
        logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
     	return hs;
     }

     public    HyperSpace minus(HyperSpace that){
    	 String methodName = "minus(HyperSpace)";
         logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

         // validate method arguments
         if (that == null)
         {
             logger.severe(className + "->" + methodName + ": " + "null argument");
             throw new IllegalArgumentException(className + "->" + methodName + ": " + "null argument");
         }
     	
     	// The universe minus X is everything outside X, which is X's negation. For example,
     	// subtracting a UniversalHyperSpace gives its negate, the null hyperspace.
     	HyperSpace hs = that.negate() ;
     	
        logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName);
     	return hs;
   
     }
    
    
    public Object clone()
    {
        // No instance fields are declared here, so a fresh instance stands in for a copy without
        // calling super.clone.
        return new UniversalHyperSpace();
    }
    

    public boolean isEmpty()
    {    	
    	return false;
    }
    public String toString(){
    	return "Universal HyperSpace";
    }
    
    public HyperSpace negate(){			
    	return getNullHyperSpace() ;
    }

    /**
     * Every value in every dimension belongs to the universe, so neither argument is examined.
     */
    public boolean evaluate(Object dimension, Object variable) {
    	return true;
    }
}
