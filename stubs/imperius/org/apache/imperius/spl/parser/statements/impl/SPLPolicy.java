// Stand-in for Apache Imperius (org.apache.imperius.spl.parser.statements.impl.SPLPolicy): a parsed
// SPL document (imports, strategy, policies) and its evaluation on Java instances.
package org.apache.imperius.spl.parser.statements.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.imperius.spl.core.Actuator;
import org.apache.imperius.spl.core.DataCollector;
import org.apache.imperius.spl.parser.compiler.symboltable.SPLSymbolTable;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.statements.EvaluationResults;
import org.apache.imperius.spl.parser.statements.PolicyStatementResult;
import org.apache.imperius.spl.parser.util.ExpressionUtility;

public class SPLPolicy
{
	public static final String EXECUTE_ALL_APPLICABLE = "Execute_All_Applicable";
	public static final String EXECUTE_FIRST_APPLICABLE = "Execute_First_Applicable";

	private final String name;
	private final SPLSymbolTable symTab;
	private final String strategy;
	private final ArrayList policyList;

	public SPLPolicy(String name, SPLSymbolTable symTab, String strategy, ArrayList policyList)
	{
		this.name = name;
		this.symTab = symTab;
		this.strategy = strategy;
		this.policyList = policyList;
	}

	/** The PolicyDefinitions, in the order written. */
	public ArrayList getPolicyList()
	{
		return policyList;
	}

	/**
	 * Evaluates the policies, highest priority first (ties in the order written), on the instances
	 * (alias to object): each condition is evaluated and, when it holds, the decision is carried out.
	 * Execute_All_Applicable carries out every applicable decision, Execute_First_Applicable stops
	 * after the first. A decision that fails sets status -1 and the rest go on; a condition that
	 * cannot be evaluated throws.
	 */
	public EvaluationResults evaluateForResults(DataCollector dataCollector, Actuator actuator, Map instances)
			throws SPLException
	{
		List order = new ArrayList(policyList);
		order.sort((a, b) -> Integer.compare(((PolicyDefinition) b).getPriority(), ((PolicyDefinition) a).getPriority()));
		EvaluationResults results = new EvaluationResults();
		symTab.bind(instances, dataCollector, actuator);
		try
		{
			for (Object o : order)
			{
				PolicyDefinition pd = (PolicyDefinition) o;
				boolean holds = ExpressionUtility.toBoolean(pd.getCondition().evaluate(), pd.getCondition());
				Object actionResult = null;
				String error = null;
				if (holds)
				{
					try
					{
						actionResult = pd.getDecision().execute();
					}
					catch (SPLException e)
					{
						error = e.getMessage();
						results.setStatusCode(-1);
					}
				}
				results.getPolicyStatementResults().add(new PolicyStatementResult(pd.getName(), holds, actionResult, error));
				if (holds && EXECUTE_FIRST_APPLICABLE.equals(strategy))
					break;
			}
		}
		finally
		{
			symTab.bind(null, null, null);
		}
		return results;
	}

	@Override
	public String toString()
	{
		return name + ": " + policyList.size() + " policies, " + strategy;
	}
}
