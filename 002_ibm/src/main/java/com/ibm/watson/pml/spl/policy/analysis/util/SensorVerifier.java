package com.ibm.watson.pml.spl.policy.analysis.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.impl.Equal;
import org.apache.imperius.spl.parser.expressions.impl.Greater;
import org.apache.imperius.spl.parser.expressions.impl.GreaterOrEqual;
import org.apache.imperius.spl.parser.expressions.impl.IsAfter;
import org.apache.imperius.spl.parser.expressions.impl.IsBefore;
import org.apache.imperius.spl.parser.expressions.impl.IsWithin;
import org.apache.imperius.spl.parser.expressions.impl.Less;
import org.apache.imperius.spl.parser.expressions.impl.LessOrEqual;
import org.apache.imperius.spl.parser.expressions.impl.LogicalAnd;
import org.apache.imperius.spl.parser.expressions.impl.LogicalNot;
import org.apache.imperius.spl.parser.expressions.impl.LogicalOr;
import org.apache.imperius.spl.parser.expressions.impl.LogicalXor;

/**
 * This utility class is used to get a collection of sensor names that are used by a
 * single BooleanExpression. The sensor names are stored in Strings. The class also 
 * provides a class level method to check if two BooleanExpressions share the same
 * sensor.
 */
public class SensorVerifier {

	/* Logger. */
	private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();
	
	/* Class name. */
	public final static String className = SensorVerifier.class.getName();
	
	/* Source class ID. */
	private final static String sourceClass = "SensorVerifier";
	
	/* Sensor names collected during the current traversal. */
	private static Vector sensors;	
	
	/**
	 * Public method to start the traversal of a BooleanExpression. 
	 * Sensor names and properties are put in the collection.
	 *
	 * @param be
	 * @return Collection
	 */
	public static synchronized Collection getSensors (BooleanExpression be)
	throws PolicyAnalysisException {
		// initialize return value
		sensors = new Vector();
		
		// The sensors field is reset on each call, and this same Vector is what the caller gets
		// back.
		extractSensors(be);
		return sensors;
	}
	
	/**
	 * Method called to traverse the BooleanExpression tree.
	 * 
	 * @param be
	 */
	private static void extractSensors (BooleanExpression be)
	throws PolicyAnalysisException {
		String methodName = "getSensors(BooleanExpression)";
		logger.entering(
				sourceClass, 
				Thread.currentThread().getName() + " " + methodName);
		
		if(be instanceof LogicalAnd) {
			LogicalAnd and = (LogicalAnd) be;
			Iterator it = and.getSubexpressions();
			while (it.hasNext()) {
				BooleanExpression e = (BooleanExpression)it.next();
				extractSensors(e);
			}
		}
	    else if(be instanceof LogicalOr) {
	    	LogicalOr or = (LogicalOr) be;
	    	Iterator it = or.getSubexpressions();
			while (it.hasNext()) {
				BooleanExpression e = (BooleanExpression)it.next();
				extractSensors(e);
			}	    	
	    }
	    else if(be instanceof LogicalNot) {
	    	LogicalNot not = (LogicalNot) be;
	    	Iterator it = not.getSubexpressions();
	    	// has exactly one subexpression
	    	BooleanExpression e = (BooleanExpression)it.next();
	    	extractSensors(e);	    		    	
	    }
	    else if(be instanceof LogicalXor) {
	    	LogicalXor xor = (LogicalXor) be;
	    	Iterator it = xor.getSubexpressions();
	    	while (it.hasNext()) {
				BooleanExpression e = (BooleanExpression)it.next();
				extractSensors(e);
			}
	    }	    
	    else if(
	    		be instanceof Greater || 	    		
	    		be instanceof GreaterOrEqual || 
	    		be instanceof Less ||
	    		be instanceof LessOrEqual || 
	    		be instanceof Equal || 
	    		be instanceof IsAfter ||
	    		be instanceof IsBefore || 
	    		be instanceof IsWithin)	{	    		
	    		String[] sensorName = ExpressionUtilities.getPropertySensors(be);
	    		for(int i=0; i<sensorName.length; i++)
	    			// in case of duplicates
	    			if(!sensors.contains(sensorName[i])) {
	    				sensors.add(sensorName[i]);
	    			}
	    	}
	    else {
	    	// Any other node, including a bare constant, aborts the traversal. Names gathered so
	    	// far stay in the static field.
	    	logger.severe(
	    			className + "->" + methodName + ": " +
	    			"unsupported expression");
	    	throw new PolicyAnalysisException(
	    			className + "->" + methodName + ": " +
	    			"unsupported expression");	    	
	    }
	}
	
	/**
	 * Check whether two BooleanExpressions contains any common sensor.
	 * 
	 * @param be1
	 * @param be2
	 * @return
	 */
	public static boolean hasSharedSensors (
			BooleanExpression be1, BooleanExpression be2) 
	throws PolicyAnalysisException {		
		// getSensors puts a new Vector in the static field on every call, so c1 is left intact
		// while c2 is collected.
		Collection c1 = getSensors(be1);
		Collection c2 = getSensors(be2);
		
		Iterator it = c1.iterator();
		// Returns at the first shared name. If either side has no sensors the answer is false.
		while(it.hasNext()) {
			String s = (String) it.next();
			if(c2.contains(s))
				return true;
		}
		
		// can't find any shared sensor names
		return false;
	}
}
