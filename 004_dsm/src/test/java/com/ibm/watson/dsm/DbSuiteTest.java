package com.ibm.watson.dsm;

import com.ibm.watson.dsm.engine.app.AnalysisEngineTest;
import com.ibm.watson.dsm.engine.app.DSMEngineInSuite;
import com.ibm.watson.dsm.engine.app.SQLEngineTest;
import com.ibm.watson.dsm.engine.app.TupleAdminTest;
import com.ibm.watson.dsm.services.dataHandler.DataHandlerTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * The first commit's engine and service tests (in src/main) that need the JDBC tuple storage: an
 * in-memory H2 database per application (src/test/resources/dsm.properties). Their engines find
 * each other through the multicast monitor, which stays on 127.0.0.1 in this JVM.
 */
@RunWith(Suite.class)
@SuiteClasses({
	DSMEngineInSuite.class,
	SQLEngineTest.class,
	TupleAdminTest.class,
	DataHandlerTest.class,
	AnalysisEngineTest.class
})
public class DbSuiteTest {
}
