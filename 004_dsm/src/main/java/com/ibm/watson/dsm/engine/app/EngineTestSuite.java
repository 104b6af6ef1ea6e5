/*
 * Runs the parser and engine test classes listed below together as one JUnit suite, so a single
 * run covers the SQL-DSM and DSM grammars, the parsers and the engines.
 */
package com.ibm.watson.dsm.engine.app;

import com.ibm.watson.dsm.engine.parser.dsm.DSMParserTest;
import com.ibm.watson.dsm.engine.parser.dsm.TestDSMGrammar;
import com.ibm.watson.dsm.engine.parser.sql.DeclarativeStateMachineSQLParserTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

@RunWith(Suite.class) @SuiteClasses({ 
	DeclarativeStateMachineSQLParserTest.class,
	SQLEngineTest.class,
	TestDSMGrammar.class,
	DSMParserTest.class,
	DSMEngineTest.class,
	AnalysisEngineTest.class,
	TupleAdminTest.class
	}) 
public class EngineTestSuite {
}
