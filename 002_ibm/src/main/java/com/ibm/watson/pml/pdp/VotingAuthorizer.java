/*
 * Tallies allow and disallow calls into a signed count; a positive count allows, a negative count
 * denies, and zero returns the default or throws an indeterminate exception. Only the boolean
 * constructor enables the default.
 */
package com.ibm.watson.pml.pdp;

/**
 * Democratic form of combiner; a tie yields the default value if one
 * was given, otherwise an indeterminate result
 */
public class VotingAuthorizer extends AbstractAuthorizer implements IAuthorizingCombiner
{
	private static final long serialVersionUID = 8885119960982759835L;
	
	public int currentVote;
	public boolean useDefault;

	public VotingAuthorizer()		{ super(false); useDefault = false; }
	public VotingAuthorizer(boolean dflt) { super(dflt); useDefault = true; }

    public void allow()                 { currentVote++; }
	/**
	 * Resets the tally so votes from an earlier policy do not carry over.
	 */
	public void beginPolicyEvaluation() { currentVote = 0; }
	public void disallow()              { currentVote--; }

	/**
	 * @return YES if votes > NO
	 */
	public boolean getFinalResult() throws PolicyEvaluationException
	{
		if (currentVote == 0)
		{
			if (this.useDefault)
			{
				return this.defaultValue;
			}
			throw new PolicyEvaluationException("Tie vote", PolicyEvaluationException.Reason.INDETERMINATE);
		}
		if (currentVote > 0) {
			return true;
		}
		return false;
	} 

	public boolean doNextPolicy()
	{
		return true;
	}
	public boolean getDefaultResult() throws PolicyEvaluationException
	{
		return this.getFinalResult();
	}

	@Override
	public boolean addResult(IEvaluationResult er)
	{
		// Reports the current majority without voting; er is never read, and a zero tally gives
		// defaultValue.
		return currentVote == 0 ? defaultValue : currentVote > 0;
	}
}
