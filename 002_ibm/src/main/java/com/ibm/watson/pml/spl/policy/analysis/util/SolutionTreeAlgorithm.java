package com.ibm.watson.pml.spl.policy.analysis.util;

import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;
import java.util.logging.Logger;

import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expressions.BooleanExpression;

/**
 * Provides an iterator which iterates over a coverage of the boolean expression
 * <tt>booleanExpression</tt>. Each call of {@link #next()} returns a
 * conjunction of sensors representing a partial coverage of the truth
 * value 'true' of the boolean expression. If no further solution exists,
 * the method returns <tt>null</tt>.
 *
 */
public class SolutionTreeAlgorithm implements Iterator
{
    /**
     * className and sourceClass are taken from Node, not from this class.
     */
    public static final String className = Node.class.getName();
    private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();
    private static final String sourceClass = "Node";

    // stores the root node of the tree representing the boolean expression
    private Node root;

    // stores the path from the root to the current node
    private Stack stack;

    // stores the current (disjuncted) solution
    private SolutionList solutionList;

    /**
     * Creates a tree representing the boolean expression. Afterwards,
     * it initializes the tree according to {@link #iterator()}.
     * <br/><br/>
     *
     * @param booleanExpression the boolean expression to be used
     * @throws PolicyAnalysisException 
     */
    public SolutionTreeAlgorithm(BooleanExpression booleanExpression) throws PolicyAnalysisException 
    {
        this.root = ExpressionUtilities.buildTree(booleanExpression);
        // The root is not pushed here, so iterator() must be called before next(). Otherwise
        // peek() on the empty stack throws EmptyStackException.
        this.stack = new Stack();
        this.solutionList = new SolutionList();
    }

    /**
     * Prepares the tree for a new iteration over the coverage of the
     * boolean expression by resetting all the states of its nodes, clearing
     * the current (disjuncted) solution, and pushing the root node onto the
     * stack.
     * <br/><br/>
     */
    public Iterator iterator()
    {
        this.root.reset();
        this.solutionList.reset();
        this.stack.clear();
        this.stack.push(this.root);
        return this;
    }

    /**
     * Returns the current coverage of the truth value 'true' of a boolean
     * expression in the form of a conjunction of sensors.
     * <br/><br/>
     * Node types: 0 = And, 1 = Or, 2 = leaf.
     * Node states: 0 = covered, 1 = traverse, 2 = mark coverage.
     */
    public Object next()
    {
    	Object solution = null;
        // The loop below ends only at the break after a complete solution is built. Every other
        // path refreshes topStack and goes around again.
        Node topStack = (Node)this.stack.peek();
        
        // as long as there are nodes on this stack, do...    
        while (this.stack != null)
        {
            // if this node is a leaf
            if (topStack.getType() == 2)
            {
                // add this leaf to the current conjunction of sensors
                Node n = (Node)this.stack.pop();
                this.solutionList.append(n.getNextChild());

                // it's parent may now be marked as COVERED
                Node p = n.getParent();
                // The last child of p is done, so p is covered. Otherwise an Or (type 1) is set to
                // state 2 so that its next alternative is tried on a later pass.
                if (p.isRightAncestor(n))
                {
                    p.setState(0);
                }
                else
                {
                    if (p.getType() == 1)
                    {
                        p.setState(2);
                    }
                }

                // look for a new sub tree to be traveresed
                p = this.getUnsolvedAndAncestor(n);

                // if a sub tree to be traversed was found, ...
                if (p != null)
                {
                    // put the next child of the And onto the stack
                    Node pnext = (Node)p.getNextChild();
                    // Child state left over from an earlier pass is cleared before the child is
                    // traversed again.
                    pnext.reset();
                    this.stack.push(pnext);

                    // the And may now be marked as COVERED, as well
                    if (p.isRightAncestor(pnext))
                    {
                        p.setState(0);
                    }

                    // continue with the new top of the stack
                    topStack = (Node)stack.peek();
                    // This skips the state dispatch below, which would otherwise act on the child
                    // just pushed.
                    continue;
                }
                else
                {
                    // the last leaf was found;
                    // build and return the expression of this solution
                	try
					{
						solution = this.solutionList.getSolution();
						break;
					}
					catch (SPLException e)
					{
						e.printStackTrace();
					}
                }
            }

            // not all the child nodes of an And that was left for the first time is marked as COVERED
            if (topStack.getType() == 0 && topStack.getState() == 1)
            {
                Node topStackNext = (Node)topStack.getNextChild();
                topStackNext.reset();
                this.stack.push(topStackNext);
            }
            // not all the child nodes of an Or that was left for the first time is marked as COVERED
            else if (topStack.getType() == 1 && topStack.getState() == 1)
            {
                // The Or records how long the solution list is before its first alternative. Each
                // later alternative truncates back to this length.
                topStack.setState(2);
                topStack.setBackTrackingIndex(this.solutionList.getBackTrackingIndex());

                Node topStackNext = (Node)topStack.getNextChild();
                topStackNext.reset();
                this.stack.push(topStackNext);
            }

            // continue with the next child, backtracking the solution
            else if (topStack.getState() == 2)
            {
                Node topStackNext = (Node)topStack.getNextChild();
                
                if (topStack.isRightAncestor(topStackNext))
                {
                    topStack.setState(0);
                }
                // Sensors added by the previous alternative of this Or are dropped before the next
                // alternative is pushed.
                this.solutionList.setBackTrackingIndex(topStack.getBackTrackingIndex());
                topStackNext.reset();
                this.stack.push(topStackNext);
            }

            // this node is COVERED
            else if (topStack.getState() == 0)
            {
                // A covered node is finished; its parent becomes the top of the stack.
                this.stack.pop();
            }

            // refresh the top of the stack and continue
            topStack = (Node)stack.peek();
        }
        
        // if all the child nodes of this stack are marked as COVERED,
        // then the stack is not necessary
        boolean allMarkedCovered = true;
        // If only covered nodes remain, the stack is cleared, so hasNext() turns false right after
        // the last solution is returned.
        for (Iterator it = this.stack.iterator(); it.hasNext(); )
        {
            Node n = (Node)it.next();
            allMarkedCovered &= n.getState() == 0;
        }
        if (allMarkedCovered)
        {
            this.stack.clear();
        }
        
        return solution;
    }
    
    /**
     * Returns <tt>true</tt> if the stack is not empty.
     * <br/><br/>
     */
    public boolean hasNext()
    {
        // This depends on next() clearing the stack once every remaining node is covered.
        return !this.stack.empty();
    }

    /**
     * Removal is not supported and does nothing.
     */
    public void remove()
    {               
    }

    /**
     * Returns the next unsolved child, looking from a start node to the root.
     *
     * @param node start node
     * @return the next unsolved child, looking from a start node to the root
     */
    private Node getUnsolvedAndAncestor(Node node)
    {
        Node parent = node.getParent();
        Vector v;

        // no parent found
        if (parent == null)
        {
            // The root was reached with no And still open, so the current conjunction is complete.
            return null;
        }

        // if parent is an AND and has a not visited child node
        if (parent.getType() == 0 && !parent.isRightAncestor(node))
        {
            // get the children of the AND
            v = parent.getChildren();
            // There is no break, so if equals() matches several children the last match sets the
            // index. getNextChild() then yields the sibling after the finished subtree.
            for (int i = 0; i < v.size(); i++)
            {
                if (v.get(i).equals(node))
                {
                    parent.setNextChildIndex(i + 1);
                }
            }
            return parent;
        }
        else
        {
            return this.getUnsolvedAndAncestor(parent);
        }
    }
}
