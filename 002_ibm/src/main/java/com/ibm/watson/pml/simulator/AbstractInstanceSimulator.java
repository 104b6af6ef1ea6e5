/*
 * Gives instance simulators a default logInstances that writes each String-keyed entry of an
 * instance map to the logger as one info line.
 */
package com.ibm.watson.pml.simulator;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Implements a basic <code>IInstanceSimulator</code>
 */
public abstract class AbstractInstanceSimulator implements IInstanceSimulator {


    /**
     * @see com.ibm.watson.pml.simulator.IInstanceSimulator#logInstances
     */
    public void logInstances(Logger log, Map instances)
        {
        Iterator keys = instances.keySet().iterator();

        // An empty map gets a single notice, so the log never silently shows nothing.
        if ( !keys.hasNext() )
            {
            log.info("No instances in Map");
            return;
            }
        while ( keys.hasNext() )
            {
            Object o = keys.next();
            // Keys that are not Strings are skipped without output.
            if ( o instanceof String )
                {
                String s = (String)o;
                Object value = instances.get(s);
                log.info("Instance:: name='" + s + "', value='" + value.toString() + "'");
                }		
            }
        }
}
