/*
 * Wraps the results of evaluating a CIM-SPL policy with Apache Imperius and reduces them to one
 * boolean on request.
 */
package com.ibm.watson.pml.policy.spl;

import com.ibm.watson.pml.pdp.IEvaluationResult;

import java.util.Iterator;
import java.util.List;

import org.apache.imperius.spl.parser.statements.EvaluationResults;
import org.apache.imperius.spl.parser.statements.PolicyStatementResult;

class SPLEvaluationResult implements IEvaluationResult
{
	EvaluationResults result;
	
		
	public SPLEvaluationResult(EvaluationResults er)
	{
		this.result = er;
	}


	/*
	 * Combines nested results first, then statement condition results,
	 * with AND (strict) or OR semantics.
	 */
	protected static boolean combineConditions(EvaluationResults er, boolean strict)
	{
		// Folds nested results depth-first, then this level's statement condition results, with
		// AND when strict and OR otherwise; with nothing to combine the answer is true. Example,
		// strict: nested true, then statements true and false gives false and returns at once;
		// non-strict: false, false, true gives true.
		boolean result = true;
		// The first contributing value replaces the seed of true instead of combining with it;
		// without this, OR mode would always give true.
		boolean firstResult = true;
		List nestedResults = er.getNestedResults();
		if ( nestedResults != null )
		{
			for(Iterator iter=nestedResults.iterator();iter.hasNext();)
			{
				EvaluationResults r = (EvaluationResults) iter.next();
				boolean subResult = combineConditions(r, strict);
				if ( firstResult )
				{
					result = subResult;
				}
				else
				{
					if ( strict )
						result = result && subResult;
					else
						result = result || subResult;
				}
				firstResult = false;
				// In AND mode a false can never be undone, so the walk stops at once.
				if ( strict && result == false )
					return false;
			}			
		}
		List statementResults = er.getPolicyStatementResults();
		if ( statementResults != null )
		{
			for(Iterator iter=statementResults.iterator();iter.hasNext();)
			{
				PolicyStatementResult psr = (PolicyStatementResult) iter.next();
				Boolean cr = psr.getConditionResult();
				// Null condition results are skipped and do not count as the first value.
				if ( cr != null )
				{
					if ( firstResult )
					{
						result = cr;
					}
					else
					{
						if ( strict )
							result = result && cr;
						else
							result = result || cr;
					}
					firstResult = false;
					if ( strict && result == false )
						return false;			
				}

			}	
		}			
		return result;
	}

	
	@Override
	public boolean getConditionResult(boolean and)
	{
		// Passing true combines by AND, false by OR.
		return combineConditions(this.result,and);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return this.getClass().getSimpleName() + ": " + result.getStatusCode();
	}
	
	
}
