/*
 * JUnit tests that run TupleAdmin's insert path end to end against a rule engine in the same JVM.
 * Each test parses a small rule set into an unstarted TestDSMRuleEngine on the internal registry
 * and starts it. It then calls TupleAdmin.main with -memreg so both sides use that registry,
 * sleeps just over a second for the rules to fire, reads output1 straight from the engine's
 * storage and stops the engine before asserting. Because main calls System.exit on argument or DSM
 * errors, such a failure ends the test JVM instead of failing an assertion.
 */
package com.ibm.watson.dsm.engine.app;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.tuples.ITuple;
import com.ibm.watson.dsm.platform.tuples.ITupleEntry;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.ITupleStorage;

import java.io.IOException;

import junit.framework.Assert;

import org.junit.Test;

public class TupleAdminTest {
    
    static final String AppName = "engine";

    
    /**
     * The rule copies each input1 value into output1, so inserting c1=1 should leave exactly one
     * output1 tuple whose first entry reads back as 1.
     */
    @Test
    public void testTupleSending() throws DSMException, IOException {
        // Start rule engine and wait for it to come up
        //
        String engineID = "engine-id";
        String dsmRules = "persistent output1(int c);\n" +
                          "input input1(int c1);\n" +
                          "output1(x) if input1(x);\n";
        ITestRuleEngine engine = TestDSMRuleEngine.getRuleEngine(AppName, engineID, dsmRules, true);
        engine.start();
        
        // Send input tuple to engine
        //
        String[] args = new String[] { "-memreg", "insert", AppName, engineID, "input1", "c1=1" };            
        TupleAdmin.main(args);
       
        
        // Wait for rule engine to be processed
        //
        int exptectecValue = 1;
        try {
            // The sleep is the only synchronisation between the insert sent by main and the query
            // below.
            Thread.sleep(1100);
        }
        catch(InterruptedException e) { }
                
        // Read tuples from result table
        //
        ITupleStorage storage = engine.getTupleStorage();
        // queryAll reads the engine's local storage directly instead of going through TupleAdmin's
        // read path.
        ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
        
        // Stop engine
        //
        engine.stop();      
      
        //
        // Verify reading tuples
        //
        Assert.assertTrue(resultTuples.size() == 1);
        ITuple output = resultTuples.get(0);
        Assert.assertTrue(output != null);
        ITupleEntry entry = output.get(0);
        String strVal = entry.getValueAsString();
        Assert.assertTrue(strVal != null);
        int outValue = Integer.parseInt(strVal);
        Assert.assertTrue(outValue == exptectecValue);
    }


    
    @Test
    public void testCSVReading() throws DSMException, IOException {
       // Start rule engine and wait for it to come up
        //
        String engineID = "engine-id";
        String dsmRules = "persistent output1(char[128] str, int i, double d);\n" +
                          "input input1(char[128] str, int i, double d);\n" +
                          "output1(x,y,z) if input1(x,y,z);\n";
        ITestRuleEngine engine = TestDSMRuleEngine.getRuleEngine(AppName, engineID, dsmRules, true);
        engine.start();
                
        // Send input tuple to engine
        //
        String path = "junit/com/ibm/watson/dsm/engine";
        // The path is resolved against the working directory. Because it contains no '=',
        // TupleAdmin treats it as a CSV file name.
        String[] args = new String[] { "-memreg", "insert", AppName, engineID, "input1", path+"/"+"junit-tuples.csv" };            
        TupleAdmin.main(args);
                
        // Wait for rule engine to be processed
        //
        try {
            Thread.sleep(1100);
        }
        catch(InterruptedException e) { }
                
        // Read tuples from result table
        //
        ITupleStorage storage = engine.getTupleStorage();
        ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
        
        // Stop engine
        //
        engine.stop();    
      
        //
        // Verify reading tuples
        //
        Assert.assertTrue(resultTuples.size() == 2);
        // Rows are checked by index, so this relies on output1 returning the two rows in this
        // order.
        validateRow(resultTuples, 0, "abc", new Integer(1), new Double(1.2));
        validateRow(resultTuples, 1, "1", new Integer(0), new Double(1.0));
    }

    
    


    /**
     * Compares the first three entries with equals, so val2 and val3 must match the stored value
     * classes as well as their numbers, for example an Integer and not a Long.
     */
    private void validateRow(ITupleSet tset, int rowIndex, String val1, Integer val2,
                             Double val3) {
        // tuple values
        //
        Assert.assertTrue(tset.size() > rowIndex);
        ITuple tuple = tset.get(rowIndex);
        Assert.assertTrue(tuple.size() == 4);  // 3 top level plus rule engine id
        Assert.assertTrue(tuple.get(0).getValue().equals(val1));
        Assert.assertTrue(tuple.get(1).getValue().equals(val2));
        Assert.assertTrue(tuple.get(2).getValue().equals(val3));
        
    }
}
