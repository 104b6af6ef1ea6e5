package com.ibm.watson.dsm.engine.app;

import com.ibm.watson.dsm.DSMConfig;
import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.engine.parser.dsm.DSMDefinition;
import com.ibm.watson.dsm.engine.parser.dsm.DSMParser;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.messaging.memory.MemoryMessageReceiver;
import com.ibm.watson.dsm.platform.topology.application.UnstructuredTopology;
import com.ibm.watson.dsm.platform.topology.physical.InternalPhysicalTopoMonitor;
import com.ibm.watson.dsm.platform.tuples.ITupleStorage;

import java.io.IOException;
import java.io.StringReader;

/**
 * This class extends the functionality of the base DSMEngine by exposing access 
 * to internal classes that allow querying of the underlying DSM implementation.
 *  
 */
class TestDSMRuleEngine extends DSMEngine implements ITestRuleEngine {

    
    public DSMDefinition dsm;
    
    protected TestDSMRuleEngine(String appName, String instanceID, DSMDefinition dsm,
                                boolean internalRegistry) throws DSMException {
        // The null storage and the in-memory receiver keep the engine self-contained. The registry
        // can be the in-process one, so a TupleAdmin created with -memreg can find this engine.
        super(new ApplicationDescriptor(appName, instanceID),
              null,
              new UnstructuredTopology(),
              (internalRegistry ?
                      InternalPhysicalTopoMonitor.instance() :
                      DSMConfig.newConfiguredPhysicalTopologyMonitor()),
              new MemoryMessageReceiver(),
              dsm);
        
        this.dsm = dsm;
    }

    /**
     * This override widens access so tests can query the engine's tuples directly.
     */
    public ITupleStorage getTupleStorage() {
        return super.getTupleStorage();
    }
    
    
    
    /**
     * Returns a handle to a rule engine based on the given rules.
     * 
     * Warning: the engine returned is NOT started.  Tests must call start() and stop().
     * @param internalRegistry if true, an internal memory-based application registry is used.
     */
    public static ITestRuleEngine getRuleEngine(String appName, String instanceID,
                                                String rules, boolean internalRegistry)
           throws DSMException, IOException {
        // Rules are parsed from the string. A syntax error surfaces here, before any engine is
        // constructed.
        StringReader sr = new StringReader(rules);
                
        DSMDefinition dsm = DSMParser.parse(sr);
        
        return new TestDSMRuleEngine(appName, instanceID, dsm, internalRegistry);
    }
    
    /**
     * Sets the interval the rule engine uses to monitor registrations.
     * INTERNAL USE ONLY.
     */
    public void setMonitoringInterval(int msec) {
        // Starting is required first because the topology monitor is used through the running
        // platform, and an engine that has not started throws instead.
        if (isStarted()) {
            sharedTuplePlatform.getTopologyMonitor().setMonitoringInterval(msec);
        }
        else {
            throw new RuntimeException("Must start platform before changing monitoring interval.");
        }
    }
}
