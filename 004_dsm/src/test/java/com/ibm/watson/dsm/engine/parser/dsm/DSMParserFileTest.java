/*
 * Writes DSM rules to a temporary file or a string and parses them with DSMParser. Each test then
 * checks either the SQL definition returned by translate or the text of the DSMParseException. The
 * assertions match exact message and SQL fragments, so rewording them in the parser breaks these
 * tests.
 */
package com.ibm.watson.dsm.engine.parser.dsm;

import com.ibm.watson.dsm.engine.parser.sql.DSMParseException;
import com.ibm.watson.dsm.engine.parser.sql.DSMSQLDefinition;
import com.ibm.watson.dsm.engine.parser.sql.DSMSQLStatement.StatementType;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DSMParser on a rules file, and the error and type paths the first commit's DSMParserTest leaves
 * out.
 */
public class DSMParserFileTest {

    /**
     * TemporaryFolder creates a fresh directory before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parsesFileAndTranslatesBlocks() throws Exception {
        File rules = folder.newFile("colors.dsmr");
        Files.write(rules.toPath(), (
            "input initcolor(char[10] color);\n" +
            "persistent mycolor(char[10] color);\n" +
            "mycolor(C) += initcolor(C), not mycolor(\"red\") : [END];\n" +
            "block;\n" +
            "mycolor(\"blue\") -= mycolor(C) : LENGTH(C) > 3 : choose(1);\n").getBytes(StandardCharsets.UTF_8));

        DSMSQLDefinition sql = DSMParser.translate(DSMParser.parse(rules.getPath()));

        // The "block;" line splits the two clauses into separate blocks, which gives 2 clauses and
        // a block count of 2.
        Assert.assertEquals(2, sql.getStatements(StatementType.Clause).size());
        Assert.assertEquals(2, sql.getBlockCount());
        Assert.assertNotNull(sql.getDeclaration(StatementType.Input, "initcolor"));
    }

    @Test
    public void conditionAfterNegatedAtomsOnlyIsJoinedByAnd() throws Exception {
        String rules =
            "input order(char[10] item, int qty);\n" +
            "persistent held(char[10] item);\n" +
            "persistent ok(char[10] item);\n" +
            "ok(I) += order(I,Q), not held(I) : Q > 0;\n";
        String sql = DSMParser.translate(DSMParser.parse(new StringReader(rules)))
            .getStatements(StatementType.Clause).get(0).getSqlStatement();
        // The negated atom's subquery closes with "))" and the condition on the positive atom's
        // column is then appended with AND.
        Assert.assertTrue(sql, sql.endsWith(")) AND (order.qty > 0)"));
    }

    @Test
    public void reportsEveryTreeError() throws Exception {
        String rules =
            "input a(int x);\n" +
            "persistent b(int x);\n" +
            "c(x) += a(x);\n" +
            "b(x) += d(x);\n";
        try {
            DSMParser.parse(new StringReader(rules));
            // The AssertionError from fail is not a DSMParseException, so the catch below does not
            // swallow it.
            Assert.fail("undefined tables accepted");
        } catch (DSMParseException e) {
            String msg = e.getMessage();
            // Both undefined tables show up in one message, so parsing goes on past the first
            // error.
            Assert.assertTrue(msg, msg.contains("Line 3: Table c is undefined"));
            Assert.assertTrue(msg, msg.contains("Line 4: Table d is undefined"));
        }
    }

    @Test
    public void reportsLexerAndHeadErrorsAsSyntaxErrors() throws Exception {
        String[] bad = {
            "input a(int x);\npersistent b(int x);\nb(x) += a(x) ? ;\n",
            "input a(int x);\npersistent b(int x);\nb(x)[T=time] += a(x);\n",
        };
        for (String rules : bad) {
            try {
                DSMParser.parse(new StringReader(rules));
                Assert.fail("accepted: " + rules);
            } catch (DSMParseException e) {
                Assert.assertTrue(e.getMessage(), e.getMessage().contains("line 3:"));
            }
        }
    }

    @Test
    public void reservedWordIsNoColumnName() throws Exception {
        try {
            // The declaration alone is enough to be rejected, with no clauses present.
            DSMParser.parse(new StringReader("input a(int long);\n"));
            Assert.fail("column named long accepted");
        } catch (DSMParseException e) {
            Assert.assertTrue(e.getMessage(), e.getMessage().contains("'long' is a reserved word"));
        }
    }
}
