/*
 * Tests the policy analyzers on small SPL authorization policies that read an imported account's
 * balance and owner. The static helper splices a condition, a decision and a priority into one
 * policy template. The four fixed policies differ in balance range and in priority, so coverage,
 * dominance and conflict can each be asserted both true and false. A second test checks that a
 * meta policy judges conflicts only for the pair of decisions it names.
 */
package com.ibm.watson.pml.spl.policy.analysis;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.PolicyTypeEnum;
import com.ibm.watson.pml.policy.spl.SPLPolicy;

import java.util.Collections;

import org.junit.Test;

public class AutoSelectAnalyzerTest
{
	static IPolicy policy(String name, String condition, String decision, int priority)
	{
		// The priority follows the closing brace of the policy body after a colon, so "}:2;" is
		// what gives highNarrow its priority 2.
		String text = "Import Class com.ibm.watson.pml.policy.spl.Account:acct;\n" +
			"Strategy Execute_All_Applicable;\n" +
			"Policy\n{\nDeclaration\n{\n}\nCondition\n{\n" + condition + "\n}\n" +
			"Decision\n{\n" + decision + "\n}\n}:" + priority + ";\n";
		return new SPLPolicy(name, PolicyTypeEnum.AUTHORIZATION, text, name, null);
	}

	static final IPolicy wide = policy("wide", "acct.balance > 10", "ReturnValues(\"allow\")", 1);
	/**
	 * The balances strictly between 50 and 80 lie wholly inside wide's range (above 10), which is
	 * why narrow is covered by wide and not the reverse.
	 */
	static final IPolicy narrow = policy("narrow", "acct.balance > 50 && acct.balance < 80", "ReturnValues(\"deny\")", 1);
	/**
	 * A balance below 5 shares no value with wide's range above 10, so apart and wide cannot
	 * conflict.
	 */
	static final IPolicy apart = policy("apart", "acct.balance < 5", "ReturnValues(\"deny\")", 1);
	static final IPolicy highNarrow = policy("highNarrow", "acct.balance > 50 && acct.balance < 80", "ReturnValues(\"deny\")", 2);

	@Test
	public void coverageDominanceAndConflictComeFromTheConditions() throws Exception
	{
		PolicyAnalyzer analyzer = new AutoSelectAnalyzer();

		assertTrue(analyzer.isCovered(narrow, Collections.singleton(wide)));
		assertFalse(analyzer.isCovered(wide, Collections.singleton(narrow)));

		// dominated: covered by policies of the same or a higher priority (a larger number)
		assertTrue(analyzer.isDominated(narrow, Collections.singleton(wide)));
		// highNarrow has the same condition as narrow, so coverage holds, but wide's priority of 1
		// is below highNarrow's 2, so wide does not dominate it.
		assertTrue(analyzer.isCovered(highNarrow, Collections.singleton(wide)));
		assertFalse(analyzer.isDominated(highNarrow, Collections.singleton(wide)));

		// wide and narrow overlap on balances between 50 and 80, and there they decide allow
		// against deny.
		assertTrue(analyzer.hasConflictACL(wide, narrow));
		assertFalse(analyzer.hasConflictACL(wide, apart));

		// outside a two-dimensional condition is outside it in either dimension
		IPolicy notRichBob = policy("notRichBob", "!(acct.balance > 10 && acct.owner == \"bob\")", "ReturnValues(\"deny\")", 1);
		// Every apart balance is below 5 and so fails balance > 10, which places it outside the
		// negated conjunction whatever the owner is.
		assertTrue(analyzer.isCovered(apart, Collections.singleton(notRichBob)));
		// wide includes, for example, balance 20 with owner bob, which notRichBob excludes, so
		// wide is not covered.
		assertFalse(analyzer.isCovered(wide, Collections.singleton(notRichBob)));
	}

	@Test
	public void metaPolicyJudgesOnlyItsOwnPairOfDecisions() throws Exception
	{
		// The meta policy says "allow" against "deny" conflicts; it says nothing about "review".
		IPolicy meta = new SPLPolicy("meta", PolicyTypeEnum.AUTHORIZATION,
			"Strategy Execute_All_Applicable;\n" +
			"Policy\n{\nDeclaration\n{\n" +
			"a = \"ReturnValues(\\\"allow\\\")\";\nb = \"ReturnValues(\\\"deny\\\")\";\n}\n" +
			"Condition\n{\na == a && b == b\n}\nDecision\n{\nReturnValues(\"true\")\n}\n}:1;\n", "meta", null);
		IPolicy review = policy("review", "acct.balance > 50 && acct.balance < 80", "ReturnValues(\"review\")", 1);
		PolicyAnalyzer analyzer = new HyperspaceAnalyzer();

		assertTrue(analyzer.hasConflictMeta(wide, narrow, meta));
		// review overlaps wide exactly as narrow does, so only the decision differs, and allow
		// against review is outside the meta policy's pair.
		assertFalse(analyzer.hasConflictMeta(wide, review, meta));
	}
}
