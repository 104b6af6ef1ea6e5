/*
 * Tests an SPL policy evaluated by a PolicyDecisionPoint on plain Java objects, and the parser's
 * message for a malformed condition. The policy reads Account properties through getters and calls
 * Account.notice in its decision, so the notices list shows whether the decision ran.
 */
package com.ibm.watson.pml.policy.spl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.pml.PMLException;
import com.ibm.watson.pml.pdp.IPEPRegistration;
import com.ibm.watson.pml.pdp.PolicyDecisionPoint;
import com.ibm.watson.pml.pdp.StrictCombiner;
import com.ibm.watson.pml.pep.PEPDescriptor;
import com.ibm.watson.pml.policy.IInstanceDescriptor;
import com.ibm.watson.pml.policy.InstanceDescriptor;
import com.ibm.watson.pml.policy.PolicyTypeEnum;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class SPLPolicyDecisionTest
{
	/**
	 * The condition needs a balance of at least Limit (100) and owner alice. The decision reports
	 * balance minus Limit, so a balance of 150 gives "withdrawal allowed:50".
	 */
	static final String WITHDRAWAL =
		"Import Class com.ibm.watson.pml.policy.spl.Account:acct;\n" +
		"Strategy Execute_All_Applicable;\n" +
		"Policy {\n" +
		"  Declaration { Limit = 100; }\n" +
		"  Condition { acct.balance >= Limit && acct.owner == \"alice\" }\n" +
		"  Decision { acct.notice(\"withdrawal allowed\", acct.balance - Limit) }\n" +
		"}:1;\n";

	@Test
	public void decisionPointEvaluatesAnSPLPolicyOnJavaObjects() throws Exception
	{
		PolicyDecisionPoint pdp = new PolicyDecisionPoint();
		pdp.connect();
		pdp.put(new SPLPolicy("withdrawal", PolicyTypeEnum.AUTHORIZATION, WITHDRAWAL, "test", null));
		// The PEP declares one instance named acct of class Account, matching the policy's import
		// alias; StrictCombiner(false) combines the results.
		IPEPRegistration pep = pdp.registerPEP(new PEPDescriptor("atm", PolicyTypeEnum.AUTHORIZATION, null, "test",
			new AttributeList(), new IInstanceDescriptor[] { new InstanceDescriptor("acct", Account.class) }), new StrictCombiner(false));

		Account rich = new Account("alice", 150);
		assertTrue(pdp.evaluate(pep, instances(rich)));
		assertEquals(Collections.singletonList("withdrawal allowed:50"), rich.notices);

		Account poor = new Account("alice", 99);
		// 99 is below 100, so the condition fails, evaluation returns false and notice never runs;
		// bob fails on owner despite a balance of 500.
		assertFalse(pdp.evaluate(pep, instances(poor)));
		assertTrue(poor.notices.isEmpty());
		assertFalse(pdp.evaluate(pep, instances(new Account("bob", 500))));
	}

	@Test
	public void malformedPolicyIsRefusedWithItsReason()
	{
		// Removing Limit leaves >= followed by &&, which the parser must reject on the policy
		// text's fifth line, the Condition line.
		String broken = WITHDRAWAL.replace("acct.balance >= Limit &&", "acct.balance >= &&");
		try
		{
			new SPLPolicyFactory().newParser().parse(broken);
			fail("parsed " + broken);
		}
		catch (PMLException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("line 5: expected an expression but found '&&'"));
		}
	}

	/**
	 * A raw Map, in the form evaluate takes it, with one entry keyed by the instance name acct.
	 */
	private static Map instances(Account a)
	{
		return Collections.singletonMap("acct", a);
	}
}
