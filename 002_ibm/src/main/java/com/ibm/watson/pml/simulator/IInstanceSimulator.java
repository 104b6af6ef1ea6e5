package com.ibm.watson.pml.simulator;

import java.util.Map;
import java.util.logging.Logger;

/**
 * <code>IInstanceSimulator</code> is used by <code>PEPSimulator</code> to create sets of instances over which
 * a simulated PEP will evaluator policies.
 * <p>
 * A simple implementation follows.
 *
 * <pre>
 * public Map makeInstances(int mode)
 * {
 * StringBuffer sb = new StringBuffer();
 * sb.append(mode);
 *	
 * Map instances = new HashMap();
 * instances.put("stringBuffer", sb);
 * return instances;
 * }
 * 
 * public void logInstances(Logger log, Map instances)
 * {
 * StringBuffer sb = (StringBuffer)instances.get("stringBuffer");
 * log.info("StringBuffer is " + sb.toString());
 * }
 * </pre>
 */ 

public interface IInstanceSimulator {
    /**
     * Make up and return a new set of instances
     *
     * @param mode simulator mode.  If negative then this method must return
     * a valid, non-null <code>Map</code>.  If non-negative,
     * this method may return null, in which case no PEP evaluation is done
     * for that iteration.
     * <p>
     * Any returned Map must only have String keys.  Each value can be an
     * arbitrary object.  The keys and object types are chosen by the
     * <code>IInstanceSimulator</code> implementer and must agree with
     * the base objects used for creating services for the instances.
     * Alternatively, the purpose of this interface could be to
     * do the entire evaluation and return null, always.
     *
     * @return Map from {@link String String} to {@link Object Object}, containing instances service instances against which to evaluate matching policies.
     */

    public Map makeInstances(int mode);

    /**
     * Print the contains of the instances out to the logger.  For example, if an instance is a List, you might want to print out each item.  Simulated PEPs
     * call this method twice for each iteration, once before and once after the evaluation.
     *
     * @param log PEP's instance of the logger.
     * @param instances instance Map contents.
     */

    public void logInstances(Logger log, Map instances);

}
