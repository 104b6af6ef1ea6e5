/*
 * Gathers JUnit classes into one suite for the JUnit Suite runner: tuple sets, application and
 * physical topologies, JEXL and bean conditions, the util suite, and the memory, network and
 * dual-mode tuple sender/receiver tests.
 */
package com.ibm.watson.dsm;

import com.ibm.watson.dsm.platform.beans.BeanExpressionConditionTest;
import com.ibm.watson.dsm.platform.jexl.JEXLConditionTest;
import com.ibm.watson.dsm.platform.messaging.DualModeMemTupleSenderReceiverTest;
import com.ibm.watson.dsm.platform.messaging.DualModeNetTupleSenderReceiverTest;
import com.ibm.watson.dsm.platform.messaging.MemoryTupleSenderReceiverTest;
import com.ibm.watson.dsm.platform.messaging.NetworkTupleSenderReceiverTest;
import com.ibm.watson.dsm.platform.topology.PhysicalTopologyTest;
import com.ibm.watson.dsm.platform.topology.application.DirectedTopologyTest;
import com.ibm.watson.dsm.platform.topology.application.TreeTopologyTest;
import com.ibm.watson.dsm.platform.tuples.TupleSetTest;
import com.ibm.watson.dsm.util.UtilTestSuite;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * The first commit's JUnit classes (in src/main) that run in one JVM with no database; the
 * network and dual-mode ones go over 127.0.0.1 only (networking.hostip.value in dsm.properties).
 */
@RunWith(Suite.class)
@SuiteClasses({
	// The Suite runner runs these classes one after another in the listed order and reports their
	// tests under this suite; a class is left out of the run by taking it off this list.
	TupleSetTest.class,
	DirectedTopologyTest.class,
	TreeTopologyTest.class,
	PhysicalTopologyTest.class,
	JEXLConditionTest.class,
	UtilTestSuite.class,
	MemoryTupleSenderReceiverTest.class,
	NetworkTupleSenderReceiverTest.class,
	DualModeMemTupleSenderReceiverTest.class,
	DualModeNetTupleSenderReceiverTest.class,
	BeanExpressionConditionTest.class
})
public class InJvmSuiteTest {
}
