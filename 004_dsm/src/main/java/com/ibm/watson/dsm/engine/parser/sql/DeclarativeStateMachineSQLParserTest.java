/*
 * Checks DSMSQLParser three ways: every listed success file must parse, every listed failure file
 * must throw DSMParseException whose message names the expected line, and an inline ATTRIBUTES
 * text must yield major version 2.
 */
package com.ibm.watson.dsm.engine.parser.sql;

import com.ibm.watson.dsm.DSMTestSuite;

import java.io.FileNotFoundException;
import java.io.StringReader;

import org.junit.Assert;
import org.junit.Test;

/**
 *   Test the DeclarativeStateMachineSQLParser on a number of successful and unsuccessful parses.
 *
 */
public class DeclarativeStateMachineSQLParserTest
{
	final static String[] Parsable =
	{ "success-test1.dcl",
		"success-test2.dcl",
		"success-test3.dcl",
		"success-test4.dcl",
	};
	final static String[] NonParsable =
	{ "failure-test1.dcl",
		"failure-test2.dcl",
		"failure-test3.dcl",
		"failure-test4.dcl",
		"failure-test5.dcl",
		"failure-test6.dcl",
		"failure-test7.dcl",
		"failure-test8.dcl",
		"failure-test9.dcl",
		"failure-test10.dcl",
		"failure-test11.dcl",
		"failure-test12.dcl",
	};
	final static int[] NonParsableLineNumbers =
	{
		11,
		3,
		4,
		3,
		3,
		3,
		3,
		8,
		8,
		8,
		8,
		5,
	};

	@Test
	public void testParsable() throws FileNotFoundException {
		DSMSQLParser parser = new DSMSQLParser();
		for (int i = 0; i < Parsable.length; i++) {
			String file;
			try {
				file = DSMTestSuite.getTestResourceName(this,Parsable[i]);
				parser.parse(file);
			}
			catch (DSMParseException e) {
				// Reports which resource failed, since one loop covers all success files and the
				// first failure stops the test.
				Assert.fail(e.getMessage()+" in file "+Parsable[i]);
			}
		}
	}


	@Test
	public void testNonParsable() throws FileNotFoundException {
		DSMSQLParser parser = new DSMSQLParser();
		for (int i = 0; i < NonParsable.length; i++) {
			System.out.println("Parsing "+NonParsable[i]);
			try {
				String file = DSMTestSuite.getTestResourceName(this,NonParsable[i]);
				parser.parse(file);
				// Reached only if the parse did not throw, so a failure file that parses ends the
				// test here.
				Assert.fail("expected parse error at line "+NonParsableLineNumbers[i]+" in file "+NonParsable[i]);
			}
			catch (DSMParseException e) {
				// catch expected parser errors
				System.out.println("Expected parser error. Here it is..."+e.getMessage());
				// Only this substring is checked, so the message wording may change freely as long
				// as it still names the line.
				String expectedErrorMsg = "Line "+NonParsableLineNumbers[i];
				String msg = e.getMessage();
				Assert.assertTrue("Expected message with '"+expectedErrorMsg+", but got message: "+msg+ " in file "+NonParsable[i],
						msg.contains(expectedErrorMsg));
			}
		}
	}

	/**
	 * Blanks around '=' in an attribute do not end up in its value.
	 */
	@Test
	public void testSpacedAttribute() throws DSMParseException {
		DSMSQLDefinition rules = new DSMSQLParser().parse(new StringReader("ATTRIBUTES\nversion.major = 2;\n"));
		Assert.assertEquals(2, rules.getMajorVersion());
	}

}
