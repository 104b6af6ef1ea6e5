/*
 * Builds a fresh map for each iteration number, holding that number as text in a StringBuffer and
 * as an Integer under two fixed aliases.
 */
package com.ibm.watson.pml.simulator;

import java.util.HashMap;
import java.util.Map;

public class BasicInstanceSimulator extends AbstractInstanceSimulator implements IInstanceSimulator {

    protected static final String STRINGBUFFER_ALIAS = "stringBuffer";
    protected static final String INTEGER_ALIAS = "integer";

    /**
     * @see com.ibm.watson.pml.simulator.IInstanceSimulator#makeInstances
     */
    public Map makeInstances(int iteration)
        {
        StringBuffer sb = new StringBuffer();
        sb.append(iteration);
        Integer integer = new Integer(iteration);

        Map instances;


        instances = new HashMap();


        // For example, iteration 3 maps stringBuffer to "3" and integer to 3.
        instances.put(STRINGBUFFER_ALIAS, sb);
        instances.put(INTEGER_ALIAS, integer);

        return instances;
        }
}
