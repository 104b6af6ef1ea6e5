package com.ibm.watson.pml.spl.policy.analysis.util;

import java.util.Vector;

/**
 * A node of the solution tree that SolutionTreeAlgorithm walks. Types: 0 = And, 1 = Or, 2 = leaf,
 * whose only child is the expression. States: 0 = covered, 1 = traverse, 2 = mark coverage. The
 * node hands out its children in order through getNextChild.
 */
public class Node
{
	private Node parent;
	private final Vector children = new Vector();
	private int type;
	private int state;
	private int nextChildIndex;
	private int backTrackingIndex;

	public Node()
	{
		reset();
	}

	public void addChildren(Object child)
	{
		children.add(child);
	}

	public Vector getChildren()
	{
		return children;
	}

	/**
	 * Returns the child at the current index and moves the index on; null once all were handed
	 * out.
	 */
	public Object getNextChild()
	{
		if (nextChildIndex >= children.size())
			return null;
		return children.get(nextChildIndex++);
	}

	public void setNextChildIndex(int index)
	{
		nextChildIndex = index;
	}

	public int getBackTrackingIndex()
	{
		return backTrackingIndex;
	}

	public void setBackTrackingIndex(int index)
	{
		backTrackingIndex = index;
	}

	public Node getParent()
	{
		return parent;
	}

	public void setParent(Node parent)
	{
		this.parent = parent;
	}

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * True when the given node is this node's last (rightmost) child.
	 */
	public boolean isRightAncestor(Node child)
	{
		return !children.isEmpty() && children.lastElement() == child;
	}

	/**
	 * Puts this node and every node below it back to state traverse, with the first child next.
	 */
	public void reset()
	{
		state = 1;
		nextChildIndex = 0;
		backTrackingIndex = 0;
		for (Object child : children)
		{
			if (child instanceof Node)
				((Node) child).reset();
		}
	}

}
