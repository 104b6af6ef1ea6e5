/*
 * Combines condition results by majority: each true result adds one and each false result
 * subtracts one. A tie in the final count raises an indeterminate exception.
 */
package com.ibm.watson.pml.pdp;

/**
 * Democratic form of combiner; a tie vote gives an indeterminate result
 */
@Deprecated
public class VotingCombiner extends AbstractConditionCombiner
    implements IEvaluationResultsCombiner
{
	private static final long serialVersionUID = 422701989723568418L;
	
	protected int vote = 0;
	protected boolean useDefault = true; 
    
    /**
     * With useDefault false, getDefaultResult throws instead of returning the superclass default.
     */
    public VotingCombiner() { super(false); useDefault = false; }
    public VotingCombiner(boolean dfltValue) { super(dfltValue); }
        
    public boolean addResult(IEvaluationResult er)
    {
        if (er.getConditionResult(true))
        	vote++; 
        else 
        	vote--;
                
        // Returns the running majority: after true, false, true the count is 1 and this returns
        // true; after true, false it is 0 and returns false.
        if (vote > 0) {
        	return true;
        }
        
        return false;
    }
    public void beginPolicyEvaluation() { vote = 0; }
    public boolean doNextPolicy() { return true; }
    public void endPolicyEvaluation() { }
        
    /*
	 * @return YES if votes > NO
	 */
	public boolean getFinalResult() throws PolicyEvaluationException
	{
		if (vote == 0)
		{
			throw new PolicyEvaluationException("Tie vote", PolicyEvaluationException.Reason.INDETERMINATE);
		}
		if (vote > 0) return true;
		return false;
	} 
	    
	public boolean getDefaultResult() throws PolicyEvaluationException
	{
		if (useDefault)
		{
			return super.getDefaultResult();
		}
		throw new PolicyEvaluationException("No applicable policies", PolicyEvaluationException.Reason.INDETERMINATE);
	}
}
