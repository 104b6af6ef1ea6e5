package com.ibm.watson.pml.spl.policy.analysis.util;

import java.util.Vector;
import java.util.logging.Logger;

import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;
import org.apache.imperius.spl.parser.expressions.impl.LogicalAnd;

/**
 * Bundles the partial solutions during the process of extracting a coverage of
 * the truth value 'true' of a boolean expression.
 * <br/><br/>
 */

public class SolutionList
{
    /**
     * className and sourceClass are taken from SensorVerifier, not from this class.
     */
    public static final String className = SensorVerifier.class.getName();
    private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();
    private static final String sourceClass = "SensorVerifier";
    
    // stores the current partial solution
    private Vector solutionList = new Vector();
    
    // stores the current position of backtracking
    private int backTrackingIndex = 0;

    /**
     * Adds the partial solution to the current (disjuncted) solution and
     * increments the current backtracking index.
     * <br/><br/>
     */
    public void append(Object o)
    {
        String methodName = "append(Object)";
        
        // Inserts at the backtracking position rather than appending, so entries at and after that
        // position shift right; the index then points just past the new entry.
        solutionList.add(backTrackingIndex++, o);
    }

    /**
     * Removes the partial solution from the current (disjuncted)
     * solution according to the passed backtracking index and sets
     * the current backtracking index to this position.
     * <br/><br/>
     */
    public void setBackTrackingIndex(int index)
    {
        String methodName = "setBackTrackingIndex(int)";
        
        backTrackingIndex = index;
        if (index != 0)
        {
            // The size is read once because each removal at the same position shrinks the list.
            // The loop drops every entry from index on, and does nothing if index is already at or
            // past the end.
            int size = solutionList.size();
            for (int i = index; i < size; i++)
            {
                solutionList.remove(index);
            }
        }
        else
        {
            solutionList.clear();
        }
    }

    /**
     * Returns the current backtracking index.
     * <br/><br/>
     */
    public int getBackTrackingIndex()
    {
        String methodName = "getBackTrackingIndex()";
        
        return this.backTrackingIndex;
    }

    /**
     * Builds the conjunction of the current solution (including the last
     * backtracking point) and returns it. If no solution exists so far,
     * the method returns <tt>null</tt>.
     * <br/><br/>
     */
    public BooleanExpression getSolution() throws SPLException
    {
        String methodName = "getSolution()";
        
        Vector v = new Vector();
        // A single entry is returned as it is, without wrapping. With more entries the conjunction
        // nests to the left, e.g. [a, b, c] gives And(And(a, b), c). With no entries the result is
        // null.
        if (this.solutionList.size() == 1)
        {
            return (BooleanExpression)this.solutionList.get(0);
        }
        else if (this.solutionList.size() == 2)
        {
            v.add(this.solutionList.get(0));
            v.add(this.solutionList.get(1));
            return new LogicalAnd(v, false);
        }
        else if (this.solutionList.size() > 2)
        {
            v.add(this.solutionList.get(0));
            v.add(this.solutionList.get(1));
            BooleanExpression expression = new LogicalAnd(v, false);
            for (int i = 2; i < this.solutionList.size(); i++)
            {
                v.clear();
                v.add(expression);
                v.add(this.solutionList.get(i));
                expression = new LogicalAnd(v, false);
            }
            return expression;
        }
        return null;
    }

    /**
     * Resets the (disjuncted) solution and the backtracking index to their
     * initial values.
     * <br/><br/>
     */
    public void reset()
    {
        String methodName = "reset()";
        
        solutionList.clear();
        backTrackingIndex = 0;
    }
}
