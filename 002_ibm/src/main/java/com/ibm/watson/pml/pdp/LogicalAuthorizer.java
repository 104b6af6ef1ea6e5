package com.ibm.watson.pml.pdp;

public class LogicalAuthorizer extends AbstractAuthorizer implements
        IAuthorizingCombiner {

    private static final long serialVersionUID = 5869551100024817418L;

    /**
     * Combined allow/disallow value; it is reset to defaultValue at the start of each evaluation
     * block.
     */
    protected boolean currentValue;

    protected boolean isStrict;
    
    /**
     * False until the first allow() or disallow() in this block, so that the first call sets the
     * value outright whatever the mode.
     */
    protected boolean isCurrentValueSet;

    public LogicalAuthorizer(boolean isStrict, boolean dflt) {
        super(dflt);
        this.isStrict = isStrict;
    }

    public void beginPolicyEvaluation() {
        currentValue = defaultValue;
        isCurrentValueSet = false;
    }


    
    public boolean getFinalResult() {
        return currentValue;
    }
    
    public void allow() {
        if (!isCurrentValueSet) {
            currentValue = true;
        } else if (isStrict) {
            // keeps the current value
        } else {
            currentValue = true;
        }
        isCurrentValueSet = true;
    }
    public void disallow() {
        if (!isCurrentValueSet) {
            currentValue = false;
        } else if (isStrict) {
           currentValue = false; 
        } else {
            // keeps the current value
        }
        isCurrentValueSet = true;
    }
    public boolean doNextPolicy() {
        // Strict stops once the value turns false; lenient stops once it turns true.
        if (!isCurrentValueSet) {
            // we haven't seen results, so definitely get the next one
            return true;
        }
        
        return isStrict ? currentValue : !currentValue;
    }

    /**
     * Ignores the result; the value is set through allow() and disallow().
     * Returns the current value, or the default value if none has been set.
     */
    public boolean addResult(IEvaluationResult er) {
        // Nothing is combined here because the value only changes through allow() and disallow().
        return isCurrentValueSet ? currentValue : defaultValue;
    }

}
