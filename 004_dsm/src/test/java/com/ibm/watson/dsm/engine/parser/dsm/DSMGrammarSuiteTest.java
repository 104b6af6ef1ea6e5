package com.ibm.watson.dsm.engine.parser.dsm;

import org.junit.runner.RunWith;
import org.junit.runners.Suite;
import org.junit.runners.Suite.SuiteClasses;

/**
 * Runs the DSM grammar's gUnit cases and the DSM parser tests, which sit in src/main with the
 * first commit's code.
 */
@RunWith(Suite.class)
@SuiteClasses({
    TestDSMGrammar.class,
    DSMParserTest.class
})
public class DSMGrammarSuiteTest {
}
