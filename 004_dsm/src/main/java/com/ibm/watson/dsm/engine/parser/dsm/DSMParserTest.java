/*
 * JUnit tests that feed DSM program text through DSMParser.parse on a StringReader. Most cases go
 * through expectError, which parses, generates the SQL rule form and then translates, so a fault
 * found at any of these stages counts. The DSMParseException message is then checked for expected
 * fragments such as a line number and a keyword. expectSuccess reuses the same path but allows no
 * error at all.
 */
package com.ibm.watson.dsm.engine.parser.dsm;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.engine.parser.sql.DSMParseException;

import java.io.IOException;
import java.io.StringReader;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests the DSM parser
 */
public class DSMParserTest {

    /**
     * A larger sample program mixing input, persistent, transient and transport tables, insert
     * (+=) and delete (-=) rules, COUNT aggregates, a block section and a transport rule addressed
     * with @"self".
     */
    String rules2 = "input neighbor(int node);\n" +
            "input initcolor(char[10] color);\n" +
            "persistent mycolor(char[10] color);\n" +
            "persistent color(int ynode, char[10] ycolor);\n" +
            "transient numberOfReds(int reds);\n" +
            "transient numberOfBlues(int blues);\n" +
            "transient newcolor(char[10] color);\n" +
            "transport ncolor(int Ynode, char[10] color);\n" +
            "\n" +
            "newcolor(Y) += ncolor(Y,C), not color(Y,C);\n" +
            "color(Y,C) += ncolor(Y,C), not color(Y,C) : [END] ;\n" +
            "color(Y,C) -= color(Y,C), newcolor(Y);\n" +
            "numberOfReds(COUNT(Y)) += color(Y,\"red\");\n" +
            "numberOfBlues(COUNT(Y))  += color(Y,\"blue\");\n" +
            "block\n" +
            "mycolor(C) += initcolor(C), not mycolor(\"red\"), not mycolor(\"blue\");\n" +
            "mycolor(\"blue\") += numberOfReds(R),numberOfBlues(B) : B >= R;\n" +
            "mycolor(\"red\") += numberOfReds(R),numberOfBlues(B) : B < R;\n" +
            "mycolor(\"blue\") -= numberOfReds(R),numberOfBlues(B) : B < R;\n" +
            "mycolor(\"red\") -= numberOfReds(R),numberOfBlues(B) : B >=R;\n" +
            "ncolor(Y,C)@\"self\"  += neighbor(Y), mycolor(C);\n";

    /**
     * Each entry must be rejected by the parser alone: an unknown kind keyword, square brackets
     * around the columns, a missing semicolon, char(4) instead of char[n], and a declaration with
     * no kind keyword.
     */
    static final String[] syntaxErrors = {
        "input1 a(int b);",
        "input a[int b];",
        "input a(int b)",
        "input a(char(4) b);",
        "a(int b);"
    };
    /**
     * Only parse is called here, not toSQLRuleString or translate, so these inputs must fail
     * during parsing; reaching Assert.fail means the text was accepted.
     */
    @Test
    public void testSyntaxErrors() {
        for (int i = 0; i < syntaxErrors.length; i++) {
            try {
                DSMParser.parse(new StringReader(syntaxErrors[i]));
                Assert.fail("Did not get expected syntax error on: "+syntaxErrors[i]);
            } catch (DSMParseException e) {
                Assert.assertTrue(e.getErrorCount() >= 1);
                // The message is printed so the wording of each syntax error can be inspected in
                // the test output.
                System.out.println(syntaxErrors[i]+" generated the following error message: "+e.getMessage());
            } catch (java.io.IOException e) {
                Assert.fail("Got unexpected IO exception");
            }
        }
    }

    /**
     * Arity mismatches: the first rule reads a with two columns although a has one, and the second
     * writes b with two columns although b has one.
     */
    @Test
    public void testUndefinedColumn() {

        String rule;
        rule = "input a(int x);\n"+
               "persistent b(int x);\n" +
               "b(p) += a(p,q);\n";
        expectError(rule, "Line 3", "column");

        rule = "input a(int x);\n"+
               "persistent b(int x);\n" +
               "b(p,q) += a(p);\n";
        expectError(rule, "Line 3", "column");
    }

    @Test
    public void testUndefinedTable() {
        String rule = "input a(char[128] x, int y);\n"+
                      "persistent b(char[128] x, int y);\n" +
                      "c(x,y) += a(x,y) ;\n";
        // The fragment leaves out the first letter, so it matches whether the message says "Table"
        // or "table".
        expectError(rule, "Line 3", "able c is undefined");
    }

    @Test
    public void testMissingColumn() {
        String rule;
        rule = "input a(int x);\n"+
               "persistent b(int x);\n" +
               "b(p) += a();\n";
        // An empty argument list fails in the grammar itself, so the test expects the parser's
        // lowercase "line" and "no viable" wording.
        expectError(rule, "line 3", "no viable");

        rule = "input a(int x, int y);\n"+
               "persistent b(int x, int y);\n" +
               "b(p,q) += a(q);\n";
        expectError(rule, "Line 3", "column");

        rule = "input a(int x, int y);\n"+
               "persistent b(int x, int y);\n" +
               "persistent c(int x, int y);\n" +
               "persistent d(int x, int y);\n" +
               "b(p,q) += a(p,q), not c(p,r);\n";
        expectError(rule, "Line 5", "column");

        rule = "input a(int x, int y);\n"+
               "persistent b(int x, int y);\n" +
               "persistent c(int x, int y);\n" +
               "persistent d(int x, int y);\n" +
               "b(p,q) += a(p,q), not c(p,r), not d(q,r);\n";
        expectError(rule, "Line 5", "column");
    }

    /**
     * A numeric address and a single-quoted address are both rejected by the grammar, while a bare
     * name parses but then fails because z is not defined; the sample program above uses a
     * double-quoted address.
     */
    @Test
    public void testTransportAddress() {
        String rule;
        rule = "input a(int x);\n"+
               "transport b(int x);\n" +
               "b(p)@1 += a(p);\n";
        expectError(rule, "line 3", "no viable");

        rule = "input a(int x);\n"+
               "transport b(int x);\n" +
               "b(p)@'foo' += a(p);\n";
        expectError(rule, "line 3", "no viable");

        rule = "input a(int x);\n"+
               "transport b(int x);\n" +
               "b(p)@z += a(p);\n";
        expectError(rule, "Line 3", "z is undefined");
    }

    @Test
    public void testExpressions() {
        String rule;
        rule = "input a(int x);\n"+
               "persistent b(int x);\n" +
               "persistent c(int x, int y);\n" +
               "c(p,p) += a(p), not c(p, *): p == -1 ;\n";
        expectSuccess(rule);
        rule = "input a(int x);\n"+
               "persistent b(int x);\n" +
               "persistent c(int x, int y);\n" +
               "c(p,p) += a(p), not c(p, *): 1 == -p ;\n";
        expectSuccess(rule);
        rule = "input a(char[32] x);\n"+
               "persistent b(char[32] x);\n" +
               "persistent c(char[32] x, char[32] y);\n" +
               "c(p,p) += a(p), not c(p, *): \"a\" == -p ;\n";
        expectError(rule, "Line 4");
    }

    /**
     * A wildcard is accepted inside a negated subgoal, in one or several columns, but a wildcard
     * in the rule head is a grammar error.
     */
    @Test
    public void testWildCard() {
        String rule;
        rule = "input a(int x);\n"+
               "persistent b(int x);\n" +
               "persistent c(int x, int y);\n" +
               "c(p,p) += a(p), not c(p, *) ;\n";
        expectSuccess(rule);

        rule = "input a(char[128] q, int x, int y);\n"+
               "input a2(char[128] q, int x, int y);\n"+
               "persistent b(char[128] q, int x, int y);\n" +
               "b(x,y,z) += a(x,y,z), not a2(x,*,*);\n";
        expectSuccess(rule);

        rule = "input a(int x);\n"+
               "persistent b(int x);\n" +
               "persistent c(int x, int y);\n" +
               "c(p,*) += a(p) ;\n";
        expectError(rule, "line 4", "no viable");
    }

    @Test
    public void testSingleAggregate() {
        String rule = "input a(int x);\n"+
                      "persistent b(int x);\n" +
                      "persistent c(int x, int y);\n" +
                      "c(SUM(p),MIN(y)) += a(p), c(p,y) ;\n";
        // c's head holds both SUM and MIN, and only one aggregate per head is allowed.
        expectError(rule, "Line 4", "one aggregate");
    }

    @Test
    public void testFunctionArguments() {
        String rule = "input a(char[128] x, int y);\n"+
                      "persistent b(char[128] x, int y);\n" +
                      "b(x,y) += a(x,y) : LOCATE(\"foo\", y) == 0;\n";
        // LOCATE is given the int column y where a char value is expected; the next two rules give
        // it zero and three arguments, and both must be rejected because it takes exactly two.
        expectError(rule, "Line 3", "not assignable");

        rule = "input a(char[128] x, int y);\n"+
               "persistent b(char[128] x, int y);\n" +
               "b(x,y) += a(x,y) : LOCATE() == 0;\n";
        expectError(rule, "Line 3", "2 arguments");

        rule = "input a(char[128] x, int y);\n"+
               "persistent b(char[128] x, int y);\n" +
               "b(x,y) += a(x,y) : LOCATE(\"foo\", \"foo\",\"foo\") == 0;\n";
        expectError(rule, "Line 3", "2 arguments");

        testAggregateFunctions("COUNT");
        testAggregateFunctions("AVG");
        testAggregateFunctions("SUM");
        testAggregateFunctions("MIN");
        testAggregateFunctions("MAX");
    }

    /**
     * Each aggregate must take exactly one argument, and placing the aggregate in b's char[128]
     * first column must fail with a message that also names the function.
     */
    private void testAggregateFunctions(String function) {
        String rule = "input a(char[128] x, int y);\n"+
                      "persistent b(char[128] x, int y);\n" +
                      "b(x,"+function+"(y,x)) += a(x,y);\n";
        expectError(rule, "Line 3", "1 arguments");

        rule = "input a(char[128] x, int y);\n"+
               "persistent b(char[128] x, int y);\n" +
               "b("+function+"(y), y) += a(x,y);\n";
        expectError(rule, "Line 3", "not assignment compatible", function);

    }
    @Test
    public void testTypeChecking() {
        String rule;
        rule =
        "input a(char[128] q, int x, int y);\n"+
               "persistent b(char[128] q, int x, int y);\n" +
               "b(z,y,z) += a(*,y,z);\n";
        // z is bound to a's int third column and then written into b's char[128] first column.
        expectError(rule, "Line 3", "type");

        rule =
        "input a(char[128] q, int x, int y);\n"+
        "persistent b(char[128] q, int x, int y);\n" +
        "persistent c(char[128] q, int x, int y);\n" +
        "b(x,y,z) += a(x,y,z), c(y,y,z);\n";
        // y is bound to an int column of a and then used in c's char[128] first column.
        expectError(rule, "Line 4", "type");

        rule =
        "input a(char[128] q, int x, int y);\n"+
        "persistent b(char[128] q, int x, int y);\n" +
        "persistent c(char[128] q, int x, int y);\n" +
        "b(q+y,x,y) += a(q,x,y), c(q,x,y);\n";
        // Adding a char column to an int column is rejected, while the next rule, x+y on two int
        // columns, must succeed.
        expectError(rule, "Line 4", "not compatible");

        rule =
        "input a(char[128] q, int x, int y);\n"+
        "persistent b(char[128] q, int x, int y);\n" +
        "persistent c(char[128] q, int x, int y);\n" +
        "b(q,x+y,y) += a(q,x,y), c(q,x,y);\n";
        expectSuccess(rule);
    }

    @Test
    public void testNotWildCard() {
        String rule =
        "input a(char[128] q, int x, int y);\n"+
        "input a2(char[128] q, int x, int y);\n"+
        "persistent b(char[128] q, int x, int y);\n" +
        "b(x,y,z) += a(x,y,z), not a2(x,*,*);\n";
        expectSuccess(rule);
    }

    private void expectSuccess(String rule) {
        // Passing null supplies a null array for the varargs parameter, which expectError reads as
        // "no error allowed".
        expectError(rule, null);
    }

    private void expectError(String rule, String ... msgContent) {
        try {
            DSMDefinition dsmDefinition = DSMParser.parse(new StringReader(rule));
            // Try to compile the code
            // If it fails, this will throw the exception
            dsmDefinition.toSQLRuleString();
            // translate runs only after SQL generation succeeds; a DSMParseException from any
            // stage lands in the same catch.
            DSMParser.translate(dsmDefinition);
            // Getting here means every stage succeeded, which is a failure only when fragments
            // were expected.
            if (msgContent != null) {
                Assert.fail("Did not get expected syntax error on: "+rule);
            }
        } catch (DSMParseException e) {
            Assert.assertTrue(e.getErrorCount() >= 1);
            String msg = e.getMessage();
            if (msgContent != null) {
                // Every expected fragment must appear in the one message.
                for (int i=0; i < msgContent.length; i++) {
                    Assert.assertTrue("Did not get expected message containing: '"+msgContent[i]+"'. Got this instead: "+msg, msg.contains(msgContent[i]));
                }
            } else {
                // With no fragments expected, any parse error fails the test and shows its
                // message.
                Assert.fail(rule+" generated the following unexpected error message: "+e.getMessage());
            }
        } catch (java.io.IOException e) {
            Assert.fail("Got unexpected IO exception");
        }
    }

    @Test
    public void testTransparentSQL() {
        // The SQL(...) wrapper lets the unknown function FOO be accepted inside MAX over a
        // timestamp column, with the result stored in a double column.
        String rule = "persistent a(timestamp x);\n"+
               "persistent b(double x);\n" +
               "b(MAX(SQL(FOO(p)))) += a(p);\n";
        expectSuccess(rule);
    }

    @Test
    public void testActionsParseError() throws DSMException, IOException, InterruptedException {
        // In the failing action cases below, synchronous is a double, method is a double, method
        // is missing, a [choose(2)] hint is given, or a [MSEC=2000] hint is given; only the last
        // rule, with an int synchronous and a char[128] method and no hint, must pass.
        String rule = "input  to_call(double synchronous, char[128] method, char[128] s, int i, double d, long l, float f);\n" +
                "action actions(double synchronous, char[128] method, char[128] s, int i, double d, long l, float f);\n" +
                "actions(sync,m,s,i,d,l,f) if to_call(sync,m,s,i,d,l,f);\n";
        // An empty fragment is contained in any message, so only the line number is really
        // checked.
        expectError(rule, "Line 2", "");

        rule = "input  to_call(int synchronous, double method, char[128] s, int i, double d, long l, float f);\n" +
                "action actions(int synchronous, double method, char[128] s, int i, double d, long l, float f);\n" +
                "actions(sync,m,s,i,d,l,f) if to_call(sync,m,s,i,d,l,f);\n";
        expectError(rule, "Line 2", "");

        rule = "input  to_call(int synchronous);\n" +
                "action actions(int synchronous);\n" +
                "actions(sync) if to_call(sync);\n";
        expectError(rule, "Line 2", "");

        rule = "input  to_call(int synchronous, char[128] method);\n" +
                "action actions(int synchronous, char[128] method);\n" +
                "actions(sync,m) if to_call(sync,m) : [choose(2)];\n";
        expectError(rule, "Line 3", "");

        rule = "input  to_call(int synchronous, char[128] method);\n" +
                "action actions(int synchronous, char[128] method);\n" +
                "actions(sync,m) if to_call(sync,m) : [MSEC=2000];\n";
        expectError(rule, "Line 3", "");    // test for actions: TimeoutHint

        rule = "input  to_call(int synchronous, char[128] method);\n" +
                "action actions(int synchronous, char[128] method);\n" +
                "actions(sync,m) if to_call(sync,m);\n";
        expectSuccess(rule);
    }
}
