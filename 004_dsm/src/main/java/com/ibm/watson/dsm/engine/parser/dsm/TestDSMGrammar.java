/*
 * Checks the DSM lexer and parser one rule at a time. Each test passes a single input string to
 * one lexer or parser rule through the gUnit base class, then compares the outcome with an
 * expected string. Lexer tests expect only "OK" or "FAIL". Most parser tests expect the resulting
 * AST printed in nested-parenthesis form, so they fix both which inputs are accepted and the exact
 * tree shape that later stages receive. The only setup is setUp, which names the lexer and parser
 * classes the exec calls load. The tests share no other state and do not depend on running in any
 * order.
 */
package com.ibm.watson.dsm.engine.parser.dsm;

import org.antlr.gunit.gUnitBaseTest;

/**
 * Extends gUnitBaseTest, which is a JUnit 3 style TestCase, so public methods whose names start
 * with "test" are found by name and setUp runs before each of them. Changing a tree rewrite in the
 * grammar changes the printed trees that these tests compare against.
 */
public class TestDSMGrammar extends gUnitBaseTest {
    /**
     * The base class reads these three fields when a test executes a rule. The lexer and parser
     * are named by plain strings, so renaming or moving DSMGrammarLexer or DSMGrammarParser breaks
     * every test when it runs rather than when it compiles.
     */
    public void setUp() {
        this.packagePath = "./com/ibm/watson/dsm/engine/parser/dsm/antlr";
        this.lexerPath   = "com.ibm.watson.dsm.engine.parser.dsm.antlr.DSMGrammarLexer";
        this.parserPath  = "com.ibm.watson.dsm.engine.parser.dsm.antlr.DSMGrammarParser";
    }

    public void testINTLITERAL1() throws Exception {
        // execLexer runs the named lexer rule on the third argument. The final false tells the
        // base class that this argument is the input text itself, not a file to read. Throughout
        // the file, examineExecResult receives 16 where "OK" is expected, 10 where "FAIL" is
        // expected and 5 where a tree string is expected; keep that pairing when adding tests.
        Object retval = this.execLexer("INTLITERAL", 6, "123", false);
        Object actual = this.examineExecResult(16, retval);
        Object expecting = "OK";

        assertEquals("testing rule INTLITERAL", expecting, actual);
    }

    public void testIDENTIFIER1() throws Exception {
        Object retval = this.execLexer("IDENTIFIER", 9, "abc", false);
        Object actual = this.examineExecResult(16, retval);
        Object expecting = "OK";

        assertEquals("testing rule IDENTIFIER", expecting, actual);
    }

    public void testIDENTIFIER2() throws Exception {
        // The space between the two words means the input cannot be matched as one IDENTIFIER
        // token, so the whole input is rejected even though "abc" alone is accepted in the test
        // above.
        Object retval = this.execLexer("IDENTIFIER", 11, "abc cde", false);
        Object actual = this.examineExecResult(10, retval);
        Object expecting = "FAIL";

        assertEquals("testing rule IDENTIFIER", expecting, actual);
    }

    public void testIDENTIFIER3() throws Exception {
        // A leading '@' is not accepted as the start of an identifier. In the tuple tests further
        // down, '@' introduces a source or destination instead.
        Object retval = this.execLexer("IDENTIFIER", 12, "@A", false);
        Object actual = this.examineExecResult(10, retval);
        Object expecting = "FAIL";

        assertEquals("testing rule IDENTIFIER", expecting, actual);
    }

    public void testLiteral1() throws Exception {
        // An integer literal becomes a LITERAL node. The next test shows that a quoted string does
        // too, but its node text keeps the quotation marks, so 123 and "123" print differently.
        Object retval = this.execParser("literal", 15, "123", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(LITERAL 123)";

        assertEquals("testing rule literal", expecting, actual);
    }

    public void testLiteral2() throws Exception {
        Object retval = this.execParser("literal", 17, "\"123\"", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(LITERAL \"123\")";

        assertEquals("testing rule literal", expecting, actual);
    }

    public void testSqlFunctionCall1() throws Exception {
        // The names MIN, MAX, COUNT, AVG and SUM produce an SQL_AGGREGATE root. The names LOCATE,
        // SUBSTR, LENGTH, MOD and ABS in the later tests produce SQL_CALL instead. In both cases
        // the function name is the first child and each argument follows as its own node.
        Object retval = this.execParser("sqlFunctionCall", 22, "MIN(a)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_AGGREGATE MIN (ID a))";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testSqlFunctionCall2() throws Exception {
        Object retval = this.execParser("sqlFunctionCall", 23, "MAX(a)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_AGGREGATE MAX (ID a))";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testSqlFunctionCall3() throws Exception {
        Object retval = this.execParser("sqlFunctionCall", 24, "COUNT(a)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_AGGREGATE COUNT (ID a))";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testSqlFunctionCall4() throws Exception {
        Object retval = this.execParser("sqlFunctionCall", 25, "AVG(a)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_AGGREGATE AVG (ID a))";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testSqlFunctionCall5() throws Exception {
        Object retval = this.execParser("sqlFunctionCall", 26, "SUM(a)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_AGGREGATE SUM (ID a))";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testSqlFunctionCall6() throws Exception {
        Object retval = this.execParser("sqlFunctionCall", 27, "LOCATE(a)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_CALL LOCATE (ID a))";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testSqlFunctionCall7() throws Exception {
        // Comma-separated arguments become children in the order written. For "SUBSTR(a,b,2)" that
        // gives two ID nodes followed by (LITERAL 2).
        Object retval = this.execParser("sqlFunctionCall", 28, "SUBSTR(a,b,2)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_CALL SUBSTR (ID a) (ID b) (LITERAL 2))";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testSqlFunctionCall8() throws Exception {
        Object retval = this.execParser("sqlFunctionCall", 29, "LENGTH(a)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_CALL LENGTH (ID a))";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testSqlFunctionCall9() throws Exception {
        Object retval = this.execParser("sqlFunctionCall", 30, "MOD(a,2)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_CALL MOD (ID a) (LITERAL 2))";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testSqlFunctionCall10() throws Exception {
        Object retval = this.execParser("sqlFunctionCall", 31, "ABS(a)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_CALL ABS (ID a))";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testSqlFunctionCall11() throws Exception {
        // Lowercase spellings are accepted as well, and the node keeps the case as written. So
        // min(a) and MIN(a) give trees that differ only in that text.
        Object retval = this.execParser("sqlFunctionCall", 32, "min(a)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_AGGREGATE min (ID a))";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testSqlFunctionCall12() throws Exception {
        Object retval = this.execParser("sqlFunctionCall", 33, "max(a)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_AGGREGATE max (ID a))";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testSqlFunctionCall13() throws Exception {
        Object retval = this.execParser("sqlFunctionCall", 34, "count(a)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_AGGREGATE count (ID a))";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testSqlFunctionCall14() throws Exception {
        Object retval = this.execParser("sqlFunctionCall", 35, "avg(a)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_AGGREGATE avg (ID a))";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testSqlFunctionCall15() throws Exception {
        Object retval = this.execParser("sqlFunctionCall", 36, "sum(a)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_AGGREGATE sum (ID a))";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testSqlFunctionCall16() throws Exception {
        Object retval = this.execParser("sqlFunctionCall", 37, "locate(a)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_CALL locate (ID a))";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testSqlFunctionCall17() throws Exception {
        // An empty argument list is accepted and leaves an SQL_CALL node whose only child is the
        // function name.
        Object retval = this.execParser("sqlFunctionCall", 38, "locate()", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_CALL locate)";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testSqlFunctionCall18() throws Exception {
        // Inside SQL(...), the inner function name becomes an ID node, but its arguments are not
        // parsed into nodes. They appear as bare token text, and the next test shows the comma
        // kept between them as "a , xyz".
        Object retval = this.execParser("sqlFunctionCall", 40, "SQL(some_function(a))", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_TRANSPARENT_CALL (ID some_function) a)";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testSqlFunctionCall19() throws Exception {
        // With two arguments the raw text is "a , xyz", including the separating comma, rather
        // than two separate ID children.
        Object retval = this.execParser("sqlFunctionCall", 41, "SQL(some_function(a,xyz))", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(SQL_TRANSPARENT_CALL (ID some_function) a , xyz)";

        assertEquals("testing rule sqlFunctionCall", expecting, actual);
    }

    public void testUnaryExpression1() throws Exception {
        // The word self yields a STATIC_VARIABLE node instead of the ID node an ordinary name
        // would get.
        Object retval = this.execParser("unaryExpression", 48, "self", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(STATIC_VARIABLE self)";

        assertEquals("testing rule unaryExpression", expecting, actual);
    }

    public void testExpression1() throws Exception {
        // Each binary operator becomes the root of its subtree, with the left operand first and
        // the right operand second.
        Object retval = this.execParser("expression", 51, "a + b", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(+ (ID a) (ID b))";

        assertEquals("testing rule expression", expecting, actual);
    }

    public void testExpression2() throws Exception {
        // Multiplication binds tighter than addition: in "a + b * 5" the * subtree sits under +,
        // so b * 5 is grouped first.
        Object retval = this.execParser("expression", 52, "a + b * 5", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(+ (ID a) (* (ID b) (LITERAL 5)))";

        assertEquals("testing rule expression", expecting, actual);
    }

    public void testExpression3() throws Exception {
        // Here / is the inner node and - is the root, so the tree reads (a / b) - 5, not a / (b -
        // 5).
        Object retval = this.execParser("expression", 53, "a / b - 5", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(- (/ (ID a) (ID b)) (LITERAL 5))";

        assertEquals("testing rule expression", expecting, actual);
    }

    public void testExpression4() throws Exception {
        // Parentheses override precedence and leave no node of their own. The - subtree moves
        // under /, the reverse of the previous test.
        Object retval = this.execParser("expression", 54, "a / (b - 5)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(/ (ID a) (- (ID b) (LITERAL 5)))";

        assertEquals("testing rule expression", expecting, actual);
    }

    public void testConditionalExpression1() throws Exception {
        // Each conditional expression is wrapped in one CONDITION root. Parentheses around the
        // whole condition disappear, so "( a )" gives just (CONDITION (ID a)).
        Object retval = this.execParser("conditionalExpression", 57, "( a )", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(CONDITION (ID a))";

        assertEquals("testing rule conditionalExpression", expecting, actual);
    }

    public void testConditionalExpression2() throws Exception {
        // == becomes an operator node like the arithmetic operators, with the identifier and
        // literal as children.
        Object retval = this.execParser("conditionalExpression", 58, "a == 40", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(CONDITION (== (ID a) (LITERAL 40)))";

        assertEquals("testing rule conditionalExpression", expecting, actual);
    }

    public void testConditionalExpression3() throws Exception {
        // Comparisons bind tighter than &&: both the <= and > subtrees are children of the single
        // && node.
        Object retval = this.execParser("conditionalExpression", 59, "a <= 40 && c > d", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(CONDITION (&& (<= (ID a) (LITERAL 40)) (> (ID c) (ID d))))";

        assertEquals("testing rule conditionalExpression", expecting, actual);
    }

    public void testConditionalExpression4() throws Exception {
        // The parenthesized right operand gives the same (< (ID c) (ID d)) subtree it would give
        // without parentheses, and || is the root.
        Object retval = this.execParser("conditionalExpression", 60, "40 >= a || (c < d)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(CONDITION (|| (>= (LITERAL 40) (ID a)) (< (ID c) (ID d))))";

        assertEquals("testing rule conditionalExpression", expecting, actual);
    }

    public void testConditionalExpression5() throws Exception {
        // The parentheses on the right place the && subtree beneath ||, with != as the second
        // child of &&.
        Object retval = this.execParser("conditionalExpression", 61, "(40 >= a) || (c < d && e != f)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(CONDITION (|| (>= (LITERAL 40) (ID a)) (&& (< (ID c) (ID d)) (!= (ID e) (ID f)))))";

        assertEquals("testing rule conditionalExpression", expecting, actual);
    }

    public void testModifierList1() throws Exception {
        // Modifiers are collected under one MODIFIERS node, and MSEC=60 becomes (MSEC_MODIFIER
        // 60). The next test shows the square brackets are optional, because it expects the same
        // tree without them.
        Object retval = this.execParser("modifierList", 64, "[MSEC=60]", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(MODIFIERS (MSEC_MODIFIER 60))";

        assertEquals("testing rule modifierList", expecting, actual);
    }

    public void testModifierList2() throws Exception {
        Object retval = this.execParser("modifierList", 65, "MSEC=60", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(MODIFIERS (MSEC_MODIFIER 60))";

        assertEquals("testing rule modifierList", expecting, actual);
    }

    public void testModifierList3() throws Exception {
        // choose takes one or two integer arguments, kept as children in the order written. The
        // tests with three arguments and with none both expect FAIL.
        Object retval = this.execParser("modifierList", 66, "choose(5)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(MODIFIERS (CHOOSE_MODIFIER 5))";

        assertEquals("testing rule modifierList", expecting, actual);
    }

    public void testModifierList4() throws Exception {
        Object retval = this.execParser("modifierList", 67, "choose(5,2)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(MODIFIERS (CHOOSE_MODIFIER 5 2))";

        assertEquals("testing rule modifierList", expecting, actual);
    }

    public void testModifierList5() throws Exception {
        Object retval = this.execParser("modifierList", 68, "choose(5,2,3)", false);
        Object actual = this.examineExecResult(10, retval);
        Object expecting = "FAIL";

        assertEquals("testing rule modifierList", expecting, actual);
    }

    public void testModifierList6() throws Exception {
        Object retval = this.execParser("modifierList", 69, "choose()", false);
        Object actual = this.examineExecResult(10, retval);
        Object expecting = "FAIL";

        assertEquals("testing rule modifierList", expecting, actual);
    }

    public void testRhsTuple1() throws Exception {
        // In a right-hand tuple, * is accepted as a column and prints as (ID *). The same tuple
        // given to ruleLHS in testRuleLHS6 expects FAIL.
        Object retval = this.execParser("rhsTuple", 72, "a(b,*)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(TUPLEREF (ID a) (COLUMNS (ID b) (ID *)))";

        assertEquals("testing rule rhsTuple", expecting, actual);
    }

    public void testRhsTuple2() throws Exception {
        Object retval = this.execParser("rhsTuple", 73, "a(b,c)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(TUPLEREF (ID a) (COLUMNS (ID b) (ID c)))";

        assertEquals("testing rule rhsTuple", expecting, actual);
    }

    public void testRhsTuple3() throws Exception {
        // Columns may be identifiers, integer literals, quoted strings or full expressions, and
        // each becomes one child of COLUMNS.
        Object retval = this.execParser("rhsTuple", 74, "a(b,5)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(TUPLEREF (ID a) (COLUMNS (ID b) (LITERAL 5)))";

        assertEquals("testing rule rhsTuple", expecting, actual);
    }

    public void testRhsTuple4() throws Exception {
        Object retval = this.execParser("rhsTuple", 75, "a(\"a\",5)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(TUPLEREF (ID a) (COLUMNS (LITERAL \"a\") (LITERAL 5)))";

        assertEquals("testing rule rhsTuple", expecting, actual);
    }

    public void testRhsTuple5() throws Exception {
        // An expression column keeps its operator tree, so "c + 5" becomes a + subtree inside
        // COLUMNS.
        Object retval = this.execParser("rhsTuple", 76, "a(b, c + 5)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(TUPLEREF (ID a) (COLUMNS (ID b) (+ (ID c) (LITERAL 5))))";

        assertEquals("testing rule rhsTuple", expecting, actual);
    }

    public void testRhsTuple6() throws Exception {
        // An "@x" after the tuple becomes a SOURCE child after COLUMNS. On the left-hand side the
        // same syntax yields DESTINATION instead.
        Object retval = this.execParser("rhsTuple", 77, "a(b)@x", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(TUPLEREF (ID a) (COLUMNS (ID b)) (SOURCE (ID x)))";

        assertEquals("testing rule rhsTuple", expecting, actual);
    }

    public void testRhsTuple7() throws Exception {
        // In [t=time], the printed TUPLE_ATTRIBUTE lists time first and t second, the reverse of
        // the text. Only some attribute names are accepted: [xyzzy=t] in the next test expects
        // FAIL.
        Object retval = this.execParser("rhsTuple", 78, "a(b)[t=time]", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(TUPLEREF (ID a) (COLUMNS (ID b)) (TUPLE_ATTRIBUTE_LIST (TUPLE_ATTRIBUTE (ID time) (ID t))))";

        assertEquals("testing rule rhsTuple", expecting, actual);
    }

    public void testRhsTuple8() throws Exception {
        Object retval = this.execParser("rhsTuple", 80, "a(b)[xyzzy=t]", false);
        Object actual = this.examineExecResult(10, retval);
        Object expecting = "FAIL";

        assertEquals("testing rule rhsTuple", expecting, actual);
    }

    public void testRhsTuple9() throws Exception {
        // The prev keyword turns TUPLEREF into PREVIOUS_TUPLEREF with the same children. The extra
        // space before the tuple name does not appear in the tree.
        Object retval = this.execParser("rhsTuple", 81, "prev  a(b,c)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(PREVIOUS_TUPLEREF (ID a) (COLUMNS (ID b) (ID c)))";

        assertEquals("testing rule rhsTuple", expecting, actual);
    }

    public void testJoinableTuple1() throws Exception {
        // The not keyword wraps the whole tuple reference in a NOT node. The next test shows it
        // works the same way around a prev tuple.
        Object retval = this.execParser("joinableTuple", 84, "not a(b,c)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(NOT (TUPLEREF (ID a) (COLUMNS (ID b) (ID c))))";

        assertEquals("testing rule joinableTuple", expecting, actual);
    }

    public void testJoinableTuple2() throws Exception {
        Object retval = this.execParser("joinableTuple", 85, "not prev  a(b,c)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(NOT (PREVIOUS_TUPLEREF (ID a) (COLUMNS (ID b) (ID c))))";

        assertEquals("testing rule joinableTuple", expecting, actual);
    }

    public void testRuleLHS1() throws Exception {
        // A rule head is wrapped in an LHS node, with its tuple reference as the first child.
        Object retval = this.execParser("ruleLHS", 88, "a(b,c)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(LHS (TUPLEREF (ID a) (COLUMNS (ID b) (ID c))))";

        assertEquals("testing rule ruleLHS", expecting, actual);
    }

    public void testRuleLHS2() throws Exception {
        // On the left-hand side, "@c" becomes a DESTINATION sibling of the TUPLEREF inside LHS,
        // not a child of the TUPLEREF as SOURCE is on the right.
        Object retval = this.execParser("ruleLHS", 89, "a(b)@c", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(LHS (TUPLEREF (ID a) (COLUMNS (ID b))) (DESTINATION (ID c)))";

        assertEquals("testing rule ruleLHS", expecting, actual);
    }

    public void testRuleLHS3() throws Exception {
        // Left-hand columns accept literals and expressions. In "c+d/5" the / subtree sits under
        // +, matching the precedence in the expression tests.
        Object retval = this.execParser("ruleLHS", 90, "a(1, c+d/5)", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(LHS (TUPLEREF (ID a) (COLUMNS (LITERAL 1) (+ (ID c) (/ (ID d) (LITERAL 5))))))";

        assertEquals("testing rule ruleLHS", expecting, actual);
    }

    public void testRuleLHS4() throws Exception {
        // A destination in single quotes expects FAIL. Accepted destinations in these tests are
        // identifiers or double-quoted string expressions.
        Object retval = this.execParser("ruleLHS", 91, "a(b)@'foo'", false);
        Object actual = this.examineExecResult(10, retval);
        Object expecting = "FAIL";

        assertEquals("testing rule ruleLHS", expecting, actual);
    }

    public void testRuleLHS5() throws Exception {
        // The left-hand side accepts no attribute list. The next test also rejects * as a column
        // there, although rhsTuple accepts both.
        Object retval = this.execParser("ruleLHS", 92, "a(b)[time=1]", false);
        Object actual = this.examineExecResult(10, retval);
        Object expecting = "FAIL";

        assertEquals("testing rule ruleLHS", expecting, actual);
    }

    public void testRuleLHS6() throws Exception {
        Object retval = this.execParser("ruleLHS", 93, "a(b,*)", false);
        Object actual = this.examineExecResult(10, retval);
        Object expecting = "FAIL";

        assertEquals("testing rule ruleLHS", expecting, actual);
    }

    public void testStrexpr1() throws Exception {
        // A lone double-quoted string becomes a LITERAL node that keeps its quotation marks.
        Object retval = this.execParser("strexpr", 96, "\"foo\"", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(LITERAL \"foo\")";

        assertEquals("testing rule strexpr", expecting, actual);
    }

    public void testStrexpr2() throws Exception {
        // String concatenation uses the same + operator node as arithmetic, with the two string
        // literals as children.
        Object retval = this.execParser("strexpr", 99, "\"foo\"+\"bar\"", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(+ (LITERAL \"foo\") (LITERAL \"bar\"))";

        assertEquals("testing rule strexpr", expecting, actual);
    }

    public void testTupleAddress1() throws Exception {
        // A string literal and an identifier can be combined with +. This is the same shape that a
        // rule destination such as "foo:"+x produces in testRule2.
        Object retval = this.execParser("tupleAddress", 104, "\"foo\"+x", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(+ (LITERAL \"foo\") (ID x))";

        assertEquals("testing rule tupleAddress", expecting, actual);
    }

    public void testRule1() throws Exception {
        // The += operator yields an APPEND_END root with LHS and RHS children. The comma-separated
        // body tuples are grouped under a single JOIN node in order, and the trailing // comment
        // is skipped.
        Object retval = this.execParser("rule", 110, "a(x,y) += b(x,y,z),c(x); // Comment ", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(APPEND_END (LHS (TUPLEREF (ID a) (COLUMNS (ID x) (ID y)))) (RHS (JOIN (TUPLEREF (ID b) (COLUMNS (ID x) (ID y) (ID z))) (TUPLEREF (ID c) (COLUMNS (ID x))))))";

        assertEquals("testing rule rule", expecting, actual);
    }

    public void testRule2() throws Exception {
        // A block comment with \r\n line endings before the rule is skipped. The destination
        // "foo:"+x becomes a + subtree under DESTINATION. The condition after the colon becomes a
        // CONDITION child of RHS, placed after JOIN.
        Object retval = this.execParser("rule", 114, "/* some comment\r\n */\r\n a(x,y)@\"foo:\"+x += b(x,y,z),not c(x) : (x > 40) ;", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(APPEND_END (LHS (TUPLEREF (ID a) (COLUMNS (ID x) (ID y))) (DESTINATION (+ (LITERAL \"foo:\") (ID x)))) (RHS (JOIN (TUPLEREF (ID b) (COLUMNS (ID x) (ID y) (ID z))) (NOT (TUPLEREF (ID c) (COLUMNS (ID x))))) (CONDITION (> (ID x) (LITERAL 40)))))";

        assertEquals("testing rule rule", expecting, actual);
    }

    public void testRule3() throws Exception {
        // A second colon introduces the modifiers, which become the last child of RHS, after
        // CONDITION.
        Object retval = this.execParser("rule", 128, "a(x,y)@x += b(x,y,z),not c(x) : (x > 40) : [MSEC=60] ;", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(APPEND_END (LHS (TUPLEREF (ID a) (COLUMNS (ID x) (ID y))) (DESTINATION (ID x))) (RHS (JOIN (TUPLEREF (ID b) (COLUMNS (ID x) (ID y) (ID z))) (NOT (TUPLEREF (ID c) (COLUMNS (ID x))))) (CONDITION (> (ID x) (LITERAL 40))) (MODIFIERS (MSEC_MODIFIER 60))))";

        assertEquals("testing rule rule", expecting, actual);
    }

    public void testRule4() throws Exception {
        // The -= operator yields a DELETE_END root. Otherwise the tree has the same layout as the
        // += form.
        Object retval = this.execParser("rule", 139, "a(x,y) -= b(x,y,z),not c(x) : (x > 40) : [MSEC=60] ;", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(DELETE_END (LHS (TUPLEREF (ID a) (COLUMNS (ID x) (ID y)))) (RHS (JOIN (TUPLEREF (ID b) (COLUMNS (ID x) (ID y) (ID z))) (NOT (TUPLEREF (ID c) (COLUMNS (ID x))))) (CONDITION (> (ID x) (LITERAL 40))) (MODIFIERS (MSEC_MODIFIER 60))))";

        assertEquals("testing rule rule", expecting, actual);
    }

    public void testRule5() throws Exception {
        // The := operator yields an APPEND_RECURSIVE root, with the same LHS and RHS layout.
        Object retval = this.execParser("rule", 149, "a(x,y) := b(x,y,z),not c(x) : (x > 40) : [MSEC=60] ;", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(APPEND_RECURSIVE (LHS (TUPLEREF (ID a) (COLUMNS (ID x) (ID y)))) (RHS (JOIN (TUPLEREF (ID b) (COLUMNS (ID x) (ID y) (ID z))) (NOT (TUPLEREF (ID c) (COLUMNS (ID x))))) (CONDITION (> (ID x) (LITERAL 40))) (MODIFIERS (MSEC_MODIFIER 60))))";

        assertEquals("testing rule rule", expecting, actual);
    }

    public void testRule6() throws Exception {
        // Without a condition, the single colon introduces the modifiers directly. They may be
        // written without brackets, separated by commas, and become children of MODIFIERS in the
        // order written.
        Object retval = this.execParser("rule", 159, "a(x,y) += b(x,y,z) : choose(5), MSEC=50 ;", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(APPEND_END (LHS (TUPLEREF (ID a) (COLUMNS (ID x) (ID y)))) (RHS (JOIN (TUPLEREF (ID b) (COLUMNS (ID x) (ID y) (ID z)))) (MODIFIERS (CHOOSE_MODIFIER 5) (MSEC_MODIFIER 50))))";

        assertEquals("testing rule rule", expecting, actual);
    }

    public void testRule7() throws Exception {
        // The same rule as testRule1 but without the closing semicolon expects FAIL, so the
        // semicolon is required.
        Object retval = this.execParser("rule", 168, "a(x,y) += b(x,y,z),c(x)", false);
        Object actual = this.examineExecResult(10, retval);
        Object expecting = "FAIL";

        assertEquals("testing rule rule", expecting, actual);
    }

    public void testDeclarationStatement1() throws Exception {
        // A TABLE_DECL root has a TYPE child holding the table kind, an ID child for the table
        // name, and then one COLUMN_DECL per column, each with its own TYPE and ID. The kind is
        // accepted in uppercase here and in lowercase in the tests that follow.
        Object retval = this.execParser("declarationStatement", 171, "TRANSIENT a(int x);", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(TABLE_DECL (TYPE TRANSIENT) (ID a) (COLUMN_DECL (TYPE int) (ID x)))";

        assertEquals("testing rule declarationStatement", expecting, actual);
    }

    public void testDeclarationStatement2() throws Exception {
        // Several columns produce several COLUMN_DECL children, in the order they are declared.
        Object retval = this.execParser("declarationStatement", 172, "transport a(int x, float y);", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(TABLE_DECL (TYPE transport) (ID a) (COLUMN_DECL (TYPE int) (ID x)) (COLUMN_DECL (TYPE float) (ID y)))";

        assertEquals("testing rule declarationStatement", expecting, actual);
    }

    public void testDeclarationStatement3() throws Exception {
        // A sized type such as char[10] puts the size as a second child of TYPE, giving (TYPE char
        // 10).
        Object retval = this.execParser("declarationStatement", 175, "input a(char[10] x);", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(TABLE_DECL (TYPE input) (ID a) (COLUMN_DECL (TYPE char 10) (ID x)))";

        assertEquals("testing rule declarationStatement", expecting, actual);
    }

    public void testDeclarationStatement4() throws Exception {
        // A trailing // comment after the semicolon is skipped.
        Object retval = this.execParser("declarationStatement", 176, "persistent a(double x); // comment", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(TABLE_DECL (TYPE persistent) (ID a) (COLUMN_DECL (TYPE double) (ID x)))";

        assertEquals("testing rule declarationStatement", expecting, actual);
    }

    public void testDeclarationStatement5() throws Exception {
        // The words sync and method are accepted as column names and print as ordinary ID nodes.
        Object retval = this.execParser("declarationStatement", 177, "action a(int sync, char[128] method);", false);
        Object actual = this.examineExecResult(5, retval);
        Object expecting = "(TABLE_DECL (TYPE action) (ID a) (COLUMN_DECL (TYPE int) (ID sync)) (COLUMN_DECL (TYPE char 128) (ID method)))";

        assertEquals("testing rule declarationStatement", expecting, actual);
    }

    public void testDeclarationStatement6() throws Exception {
        // A declaration without the closing semicolon expects FAIL. The next test shows that
        // leaving out the table kind also fails.
        Object retval = this.execParser("declarationStatement", 180, "persistent a(double x)", false);
        Object actual = this.examineExecResult(10, retval);
        Object expecting = "FAIL";

        assertEquals("testing rule declarationStatement", expecting, actual);
    }

    public void testDeclarationStatement7() throws Exception {
        Object retval = this.execParser("declarationStatement", 181, "a(double x);", false);
        Object actual = this.examineExecResult(10, retval);
        Object expecting = "FAIL";

        assertEquals("testing rule declarationStatement", expecting, actual);
    }




}
