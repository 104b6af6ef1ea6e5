package com.ibm.watson.dsm.engine.parser.dsm;

import com.ibm.watson.dsm.engine.parser.sql.DeclarativeStateMachineSQLParserTest;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * Runs the DSM grammar's gUnit cases and the DSM and SQL-form parser tests, which sit in src/main
 * with the first commit's code. The .dcl files the SQL-form test reads are in src/test/resources.
 */
@RunWith(Suite.class)
@SuiteClasses({
    TestDSMGrammar.class,
    DSMParserTest.class,
    DeclarativeStateMachineSQLParserTest.class
})
public class DSMGrammarSuiteTest {
}
