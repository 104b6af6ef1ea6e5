/*
 * Tests PolicyTransformer with one rule that rewrites a balance bound in an SPL policy's condition
 * and swaps its decision string. The transformed policy is evaluated against maps that bind the
 * imported name acct to Account objects. The assertions therefore check what the new condition
 * does, not just its text. A further test repeats the check with the condition written on the same
 * line as its braces.
 */
package com.ibm.watson.pml.spl.transformation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.watson.pml.policy.IPolicy;
import com.ibm.watson.pml.policy.PolicyTypeEnum;
import com.ibm.watson.pml.policy.spl.Account;
import com.ibm.watson.pml.policy.spl.SPLPolicy;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class PolicyTransformerTest
{
	static final String POLICY =
		"Import Class com.ibm.watson.pml.policy.spl.Account:acct;\n" +
		"Strategy Execute_All_Applicable;\n" +
		"Policy\n{\nDeclaration\n{\n}\nCondition\n{\n" +
		"acct.balance > 10 && acct.owner == \"alice\"\n" +
		"}\nDecision\n{\nReturnValues(\"allow\")\n}\n}:1;\n";

	/**
	 * The condition part replaces only the clause balance > 10 and the decision part replaces
	 * allow with review; the owner clause is not named by the rule.
	 */
	static final String RULE =
		"TransformationRule {\n" +
		"  ConditionRule {\n" +
		"    matchCondition = acct.balance > 10;\n" +
		"    replaceCondition = acct.balance >= 20;\n" +
		"  }\n" +
		"  DecisionRule {\n" +
		"    matchDecision = \"allow\";\n" +
		"    replaceDecision = \"review\";\n" +
		"  }\n" +
		"}\n";

	@Test
	public void transformRewritesTheMatchedConditionAndTheDecision() throws Exception
	{
		IPolicy p = new SPLPolicy("limit", PolicyTypeEnum.AUTHORIZATION, POLICY, "test", null);
		IPolicy t = new PolicyTransformer().transform(p, new TransformRule(RULE));

		assertTrue(t.getPolicyString(), t.getPolicyString().contains("ReturnValues(\"review\")"));
		Map fifteen = Collections.singletonMap("acct", new Account("alice", 15));
		Map twenty = Collections.singletonMap("acct", new Account("alice", 20));
		assertTrue(p.evaluate(fifteen).getConditionResult(true));
		// Balance 15 passes the original > 10 but fails the rewritten >= 20, which shows the
		// condition was replaced.
		assertFalse(t.evaluate(fifteen).getConditionResult(true));
		assertTrue(t.evaluate(twenty).getConditionResult(true));
		// The owner clause survives the rewrite: balance 20 passes the new bound, but owner bob
		// still fails.
		assertFalse(t.evaluate(Collections.singletonMap("acct", new Account("bob", 20))).getConditionResult(true));
		// The transformed policy keeps the original policy's name.
		assertEquals("limit", t.getName());
	}

	@Test
	public void ruleEndingWithItsClosingBraceIsAccepted() throws Exception
	{
		// Trimming removes the newline after the rule's final closing brace, so the brace is the
		// last character.
		TransformRule rule = new TransformRule(RULE.trim());
		assertEquals("acct.balance >= 20", rule.getReplaceCondition());
	}

	@Test
	public void conditionOnTheLineOfItsBracesIsReplaced() throws Exception
	{
		// Collapses the condition block to "Condition { ... }" on a single line.
		IPolicy p = new SPLPolicy("limit", PolicyTypeEnum.AUTHORIZATION, POLICY.replace("Condition\n{\n", "Condition { ")
			.replace("\"alice\"\n}", "\"alice\" }"), "test", null);
		IPolicy t = new PolicyTransformer().transform(p, new TransformRule(RULE));

		assertFalse(t.evaluate(Collections.singletonMap("acct", new Account("alice", 15))).getConditionResult(true));
		assertTrue(t.evaluate(Collections.singletonMap("acct", new Account("alice", 20))).getConditionResult(true));
	}
}
