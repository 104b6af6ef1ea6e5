/*
 * Checks how AnalysisEngine enumerates end states for small rule programs. Each test parses rule
 * text through getAnalysisEngine into a fresh engine, starts it, and feeds tuples either by table
 * name or as prepared TupleSets. It then stops the engine and inspects getEndStates. The checks
 * cover how many end states exist and how many tuples each input, transient, persistent or
 * transport table holds in them. The choose tests compare the state count with the number of ways
 * tuples can be picked. testPrev runs one engine twice to check how a prev rule fills output2.
 */
package com.ibm.watson.dsm.engine.app;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.engine.TupleState;
import com.ibm.watson.dsm.engine.analysis.AnalysisEngine;
import com.ibm.watson.dsm.engine.parser.dsm.DSMDefinition;
import com.ibm.watson.dsm.engine.parser.dsm.DSMParser;
import com.ibm.watson.dsm.platform.tuples.ITuple;
import com.ibm.watson.dsm.platform.tuples.ITupleSet;
import com.ibm.watson.dsm.platform.tuples.ITupleStorage;
import com.ibm.watson.dsm.platform.tuples.Tuple;
import com.ibm.watson.dsm.platform.tuples.TupleSet;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.util.List;

import junit.framework.Assert;

import org.junit.Test;

public class AnalysisEngineTest extends AbstractEngineTest {

    /**
     * Without choose there is no branching, so exactly one end state is expected. In it, both
     * input tuples are copied to output1, and the absent transient and transport tables show up as
     * null rather than as empty arrays.
     */
    @Test
    public void testNonChooseEndStates()
    throws DSMException, IOException {
        String dsmRules =
            "input input1(int x, int y);\n" +
                "persistent output1(int x, int y);\n" +
                "output1(y,z) += input1(y,z);\n";

        AnalysisEngine engine = getAnalysisEngine(dsmRules);
        engine.start();
        ITuple t1 = new Tuple( new Integer(1), new Integer(2) );
        ITuple t2 = new Tuple( new Integer(3), new Integer(4) );
        engine.addTuples("input1", t1, t2 );
        ITupleStorage storage = engine.getTupleStorage();
        // output1 is queried from storage while the engine is still running; the end-state checks
        // come after stop.
        ITupleSet resultTuples = storage.queryAll(engine.getApplicationDescriptor(), "output1");
        engine.stop();
        Assert.assertTrue( resultTuples.size() == 2 );
        List<TupleState> endStates = engine.getEndStates();
        Assert.assertTrue( endStates != null );
        Assert.assertTrue( endStates.size() == 1 );
        TupleState s = endStates.get(0);
        Assert.assertTrue( s != null );
        // One input table and one persistent table, each holding both tuples (1,2) and (3,4).
        Assert.assertTrue( s.getInputTuples().length == 1 );
        Assert.assertTrue( s.getInputTuples()[0].size() == 2 );
        Assert.assertTrue( s.getTransientTuples() == null );
        Assert.assertTrue( s.getPersistentTuples().length == 1 );
        Assert.assertTrue( s.getPersistentTuples()[0].size() == 2 );
        Assert.assertTrue( s.getTransportTuples() == null );
    }

    /**
     * There are three input tuples under choose(2), and the expected 3 end states equal the number
     * of two-tuple subsets of {1,2,3}: {1,2}, {1,3} and {2,3}.
     */
    @Test
    public void testSingleChooseEndStates()
    throws DSMException, IOException {
        String dsmRules =
            "input input1(int x);\n" +
                "persistent output1(int x);\n" +
                "output1(y) += input1(y) : choose(2);\n";

        AnalysisEngine engine = getAnalysisEngine(dsmRules);
        engine.start();
        ITuple t1 = new Tuple( new Integer(1) );
        ITuple t2 = new Tuple( new Integer(2) );
        ITuple t3 = new Tuple( new Integer(3) );
        engine.addTuples("input1", t1, t2, t3 );
        engine.stop();
        List<TupleState> endStates = engine.getEndStates();
        Assert.assertTrue( endStates != null );
        Assert.assertTrue( endStates.size() == 3 );
    }

    /**
     * choose(2) over a single input tuple keeps that tuple, so there is one end state.
     */
    @Test
    public void testChooseMoreThanAvailableEndStates()
    throws DSMException, IOException {
        String dsmRules =
            "input input1(int x);\n" +
                "persistent output1(int x);\n" +
                "output1(y) += input1(y) : choose(2);\n";

        AnalysisEngine engine = getAnalysisEngine(dsmRules);
        engine.start();
        engine.addTuples("input1", new Tuple( new Integer(1) ) );
        engine.stop();
        List<TupleState> endStates = engine.getEndStates();
        Assert.assertTrue( endStates != null );
        Assert.assertTrue( endStates.size() == 1 );
        // The single persistent table, output1, holds just the one tuple that was available.
        Assert.assertTrue( endStates.get(0).getPersistentTuples()[0].size() == 1 );
    }

    /**
     * Two independent choose(2) rules each see three tuples. That gives 3 choices for output1
     * times 3 for output2, so 9 end states are expected.
     */
    @Test
    public void testParallelChooseEndStates()
    throws DSMException, IOException {
        String dsmRules =
            "input input1(int x);\n" +
                "input input2(int x);\n" +
                "persistent output1(int x);\n" +
                "persistent output2(int x);\n" +
                "output1(y) += input1(y) : choose(2);\n" +
                "output2(y) += input2(y) : choose(2);\n";

        AnalysisEngine engine = getAnalysisEngine(dsmRules);
        engine.start();
        ITuple t1 = new Tuple( new Integer(1) );
        ITuple t2 = new Tuple( new Integer(2) );
        ITuple t3 = new Tuple( new Integer(3) );

        // A TupleSet built from the storage's descriptor for input1 collects the three tuples, so
        // both tables can go into a single addTuples call.
        ITupleSet input1 = new TupleSet( engine.getTupleStorage().
                getDescriptor(engine.getApplicationDescriptor(), "input1"));

        input1.add( t1 );
        input1.add( t2 );
        input1.add( t3 );

        // t1 to t3 are reassigned to the input2 values 11, 12 and 13; input1 already holds the
        // first three objects.
        t1 = new Tuple( new Integer(11) );
        t2 = new Tuple( new Integer(12) );
        t3 = new Tuple( new Integer(13) );

        ITupleSet input2 = new TupleSet( engine.getTupleStorage().
                getDescriptor(engine.getApplicationDescriptor(), "input2"));

        input2.add( t1 );
        input2.add( t2 );
        input2.add( t3 );

        engine.addTuples( input1, input2 );

        engine.stop();
        List<TupleState> endStates = engine.getEndStates();
        Assert.assertTrue( endStates != null );
        Assert.assertTrue( "Expected 9, but got " + endStates.size() + " end states",
                endStates.size() == 9 );
    }

    /**
     * Only trans1 receives tuples here, so input1 and its rule stay idle. The expected 3 end
     * states equal the number of ways to choose two of the three trans1 tuples in the temp1 rule.
     */
    @Test
    public void testSimpleRecursiveEndStates()
    throws DSMException, IOException {
        String dsmRules =
            "input input1(int x);\n" +
                "transport trans1(int x);\n" +
                "transport output1(int x);\n" +
                "transient temp1(int x, char[128] src);\n" +
                "temp1(y,src) := trans1(y)@src : choose(2);\n" +
                "output1(y)@src += temp1(y,src) ;\n" +
                "output1(y)@\"foo\" += input1(y) : choose(2) ;\n";

        AnalysisEngine engine = getAnalysisEngine(dsmRules);
        // The instance ID is read before start and placed in each trans1 tuple.
        String instanceID = engine.getApplicationDescriptor().getInstanceID();
        engine.start();

        // Each trans1 tuple is built from the instance ID, the string "src1", the int value and a
        // zero Timestamp, not just from the single declared int column.
        ITuple t1 = new Tuple( instanceID, "src1", new Integer(1), new Timestamp(0));
        ITuple t2 = new Tuple( instanceID, "src1", new Integer(2), new Timestamp(0));
        ITuple t3 = new Tuple( instanceID, "src1", new Integer(3), new Timestamp(0));
        engine.addTuples("trans1", t1, t2, t3 );

        engine.stop();
        List<TupleState> endStates = engine.getEndStates();
        Assert.assertTrue( endStates != null );
        Assert.assertTrue( endStates.size() == 3 );

        for( TupleState state : endStates )
        {
            // Each state has no persistent tables (null). Its one transient table and one input
            // table are present but empty, and each of its two transport tables holds 2 or 3
            // tuples.
            Assert.assertTrue( state.getPersistentTuples() == null );
            Assert.assertTrue( state.getTransientTuples() != null );
            Assert.assertTrue( state.getTransientTuples().length == 1 );
            Assert.assertTrue( state.getTransientTuples()[0].size() == 0 );
            Assert.assertTrue( state.getTransportTuples() != null );
            Assert.assertTrue( state.getTransportTuples().length == 2 );
            Assert.assertTrue(
                    state.getTransportTuples()[0].size() == 2 ||
                    state.getTransportTuples()[0].size() == 3 );
            Assert.assertTrue(
                    state.getTransportTuples()[1].size() == 2 ||
                    state.getTransportTuples()[1].size() == 3 );
            Assert.assertTrue( state.getInputTuples() != null );
            Assert.assertTrue( state.getInputTuples().length == 1 );
            Assert.assertTrue( state.getInputTuples()[0].size() == 0 );
        }
    }

    /**
     * Two choose(2) chains, input1 through temp1 and input2 through temp2, both feed output1. Each
     * temp table picks two of three tuples (3 ways), and choosing two of those two adds only 1
     * way. So 3 × 3 = 9 end states are expected.
     */
    @Test
    public void testRecursiveParallelChooseEndStates()
    throws DSMException, IOException {
        String dsmRules =
            "input input1(int x);\n" +
                "input input2(int x);\n" +
                "transient temp1(int x);\n" +
                "transient temp2(int x);\n" +
                "persistent output1(int x);\n" +
                "temp1(y) := input1(y) : choose(2);\n" +
                "temp2(y) := input2(y) : choose(2);\n" +
                "output1(y) += temp1(y) : choose(2);\n" +
                "output1(y) += temp2(y) : choose(2);\n";

        AnalysisEngine engine = getAnalysisEngine(dsmRules);
        engine.start();
        ITuple t1 = new Tuple( new Integer(1) );
        ITuple t2 = new Tuple( new Integer(2) );
        ITuple t3 = new Tuple( new Integer(3) );

        ITupleSet input1 = new TupleSet( engine.getTupleStorage().
                getDescriptor(engine.getApplicationDescriptor(), "input1"));

        input1.add( t1 );
        input1.add( t2 );
        input1.add( t3 );

        t1 = new Tuple( new Integer(11) );
        t2 = new Tuple( new Integer(12) );
        t3 = new Tuple( new Integer(13) );

        ITupleSet input2 = new TupleSet( engine.getTupleStorage().
                getDescriptor(engine.getApplicationDescriptor(), "input2"));

        input2.add( t1 );
        input2.add( t2 );
        input2.add( t3 );

        engine.addTuples( input1, input2 );
        engine.stop();
        List<TupleState> endStates = engine.getEndStates();
        Assert.assertTrue( endStates != null );
        Assert.assertTrue( "Expected 9, but got " + endStates.size() + " end states",
                endStates.size() == 9 );
    }

    /**
     * Parses the rule text with DSMParser and wraps the definition in a new AnalysisEngine, so
     * each test works with its own engine and tables.
     */
    private AnalysisEngine getAnalysisEngine(String dsmRules)
    throws IOException, DSMException {
        StringReader sr = new StringReader( dsmRules );
        DSMDefinition dsm = DSMParser.parse( sr );
        return new AnalysisEngine( dsm );
    }

    /**
     * This is a chained choose. temp1 picks two of three inputs (3 ways), then output1 picks two
     * of those two (1 way), so 3 × 1 = 3 end states are expected.
     */
    @Test
    public void testSimpleDoubleChooseEndStates()
    throws DSMException, IOException {
        String dsmRules =
            "input input1(int x);\n" +
                "transient temp1(int x);\n" +
                "persistent output1(int x);\n" +
                "temp1(y) := input1(y) : choose(2);\n" +
                "output1(y) += temp1(y) : choose(2);\n";

        AnalysisEngine engine = getAnalysisEngine(dsmRules);
        engine.start();
        ITuple t1 = new Tuple( new Integer(1) );
        ITuple t2 = new Tuple( new Integer(2) );
        ITuple t3 = new Tuple( new Integer(3) );
        engine.addTuples("input1", t1, t2, t3 );
        engine.stop();
        List<TupleState> endStates = engine.getEndStates();
        Assert.assertTrue( endStates != null );
        Assert.assertTrue( endStates.size() == 3 );
    }

    /**
     * output1 copies input1 through an if rule, and output2 copies output1 through a prev rule.
     */
    @Test
    public void testPrev()
    throws DSMException, IOException {
        String dsmRules =
            "input input1(int x);\n" +
                "persistent output1(int x);\n" +
                "persistent output2(int x);\n" +
                "output1(y) if input1(y);\n" +
                "output2(x) if prev output1(x);\n";

        AnalysisEngine engine = getAnalysisEngine(dsmRules);
        engine.start();
        ITuple t1 = new Tuple( new Integer(1) );
        ITuple t2 = new Tuple( new Integer(2) );
        ITuple t3 = new Tuple( new Integer(3) );
        engine.addTuples("input1", t1, t2, t3 );
        engine.stop();
        // After the first run, output1 is expected to hold all 3 tuples and output2 none.
        validatePrevState( engine, 3, 0 );

        // The same engine is started again, and the same three tuples are added twice in separate
        // calls.
        engine.start();
        engine.addTuples( "input1", t1, t2, t3 );
        engine.addTuples( "input1", t1, t2, t3 );
        engine.stop();
        // Now output1 is still expected to hold 3 tuples, so the repeated tuples do not grow it,
        // while output2 is expected to hold 3.
        validatePrevState( engine, 3, 3 );
    }

    /**
     * Expects exactly one end state with two persistent tables holding the given counts. The array
     * order of output1 and output2 is not assumed, so both orders pass; any other first table name
     * fails the test.
     */
    private void validatePrevState( AnalysisEngine engine,
            int output1TupleCount, int output2TupleCount ) {
        List<TupleState> endStates = engine.getEndStates();
        Assert.assertTrue( endStates != null );
        Assert.assertTrue( endStates.size() == 1 );
        TupleState tstate = endStates.get( 0 );
        ITupleSet[] persistents = tstate.getPersistentTuples();
        Assert.assertTrue( persistents != null );
        Assert.assertTrue( persistents.length == 2 );
        ITupleSet ts = persistents[0];
        if( ts.getName().equals("output1") ) {
            Assert.assertTrue( ts.size() == output1TupleCount );
            ts = persistents[1];
            Assert.assertTrue( ts.getName().equals("output2") );
            Assert.assertTrue( ts.size() == output2TupleCount );
        } else if( ts.getName().equals("output2") ) {
            Assert.assertTrue( ts.size() == output2TupleCount );
            ts = persistents[1];
            Assert.assertTrue( ts.getName().equals("output1") );
            Assert.assertTrue( ts.size() == output1TupleCount );
        } else {
            Assert.fail( "Unexpected tuple set name" );
        }
    }
}
