package com.ibm.watson.pml.spl.analysis.hyperspace.range;

import com.ibm.watson.pml.spl.policy.analysis.util.AnalysisLogger;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

/**
 * A finite, explicit set of admissible values, checked against a universe range when elements are
 * added through add or addAll. Operations against other range kinds dispatch on the runtime type
 * of the argument, and unknown kinds raise an exception.
 */
public class RangeSet extends Range
{
	/** Class name used in log and error messages */
	public static final String className = com.ibm.watson.pml.spl.analysis.hyperspace.range.RangeInterval.class.getName();	

	/** Logger */
	private static Logger logger = AnalysisLogger.getSPLLogger().getLogger();

	/** Source class */
	private static final String sourceClass = "RangeInterval";

	/** The set of values */
	private Set set;
	
	/**
	 * Constructs an empty Size range.
	 * No universe is provided, so a <code>UniversalRange</code> universe is used.
	 */
	public RangeSet()
	{
  		this(new HashSet());
	}

	/**
	 * Constructs a Size range containing a Set of possible values.
	 * @param	setEntries The Set to be used
	 */
	public RangeSet(Set setEntries)
	{
		this(setEntries, new UniversalRange());
	}

	/**
	 * Constructs an empty Size range.
	 * The size range universe is specified from the supplied value.  
	 */
	public RangeSet(Range universe)
	{
    	this(new HashSet(), universe);
	}

	/**
	 * The given Set is stored as it is, not copied, so later changes by the caller show through
	 * this range and the reverse. Its elements are not checked against the universe.
	 */
	public RangeSet(Set setEntries, Range universe)
	{
		super(universe);
		this.set = setEntries;
	}
	
	/**
	 * Constructs a Size range from a Collection.
	 * @param	<code>Collection</code> col, the collection to be used.
	 */
	public RangeSet(Collection col)
	{
		this(col, new UniversalRange());
	}

	public RangeSet(Collection col, Range universe)
	{
		super(universe);
		// The collection is copied into a new HashSet, so duplicates collapse and later changes to
		// col do not affect this range.
		this.set = new HashSet(col);
	}

	/**
	 * Constructs a Size range from an Object.
	 * @param	<code>Object</code> obj, the Object to be used.
	 */
	public RangeSet(Object obj)
	{
		this(obj, new UniversalRange());
	}

	public RangeSet(Object obj, Range universe)
	{
		// Goes through the Range constructor so that a fresh HashSet exists before the single
		// object is stored. A null obj is stored here because this path skips the checks in add.
		this(universe);
		this.set.add(obj);
	}

	public RangeSet(RangeSet that)
	{
		super(that.universe);
		// The copy shares the universe object but gets its own set, so adding or removing elements
		// on one leaves the other unchanged.
		this.set = new HashSet(that.set);
	}

	/**
	 * Returns the number of elements in this RangeSet's Set
	 * @return	the number of elements
	 */
	public int size()
	{
		return this.set.size();
	}

	/**
	 * Returns the set
	 * @return the set
	 */
    public Set getSet()
    {
        // Returns the live internal set, not a copy. Changes made through it bypass the universe
        // check in add.
        return this.set;
    }

    
	protected void add(Object obj)
	{
		String methodName = "add(Object)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

        if (obj == null)
        {
            logger.severe(className + "->" + methodName + ": " + "null argument");
            throw new IllegalArgumentException(className + "->" + methodName + ": " + "null argument");
        }
        // ensure that the object passed in belongs to the universe
        if (universe.evaluate(obj))
        {
            set.add(obj);   
            logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName );            
            return;
        }
        else
        {
        	logger.severe(className + "->" + methodName + ": " + "objects to be added to RangeSet must belong to universe");
        	throw new IllegalArgumentException(className + "->" + methodName + ": " + "objects to be added to RangeSet must belong to universe");
        }
        
	}

    protected void addAll(Collection col)
    {
		String methodName = "addAll(Collection)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName );

        // A null collection is ignored, while a null element in add raises an exception.
        if (col == null)
            return;

        Set reducedCol = null;
        if (col instanceof Set) {
        	// A Set argument is used directly, not copied, so the remove(null) below changes the
        	// caller's set.
        	reducedCol = ((Set)col);
        }
        else { 
        	reducedCol = new HashSet(col);
        }
        
        // drop the null element
        reducedCol.remove(null);
        
        // Elements are checked one at a time. If one falls outside the universe, the ones before
        // it have already been added when the exception is thrown.
        for (Iterator iter = reducedCol.iterator(); iter.hasNext();)
        {
            Object obj = iter.next();
            
            // ensure that the object passed in belongs to the universe
            if (universe.evaluate(obj))
            	set.add(obj);
            else
            {
            	logger.severe(className + "->" + methodName + ": " + "objects to be added to RangeSet must belong to universe");
            	throw new IllegalArgumentException(className + "->" + methodName + ": " + "objects to be added to RangeSet must belong to universe");
            }
        }
        
		logger.exiting(sourceClass, Thread.currentThread().getName() + " " + methodName );
        return;
    }
    
	/**
	 * Remove the specified element from set.
	 * <p>
	 * 
	 * @param 	obj
	 * 			The specified element
	 */
    public void remove(Object obj)
    {
        set.remove(obj);
        
        return;
    }

	/**
	 * Evaluates if element exists within the RangeSet.
	 * 
	 * @param 	variable
	 * 			The specified element 
	 * 			
	 * @return	true if element exists, or false otherwise
	 * 
	 */	
    public boolean evaluate(Object variable)
    {
        String methodName = "evaluate(Object)";
        logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

        if (variable == null)
        {
            logger.severe(className + "->" + methodName + ": " + "null argument");
            throw new IllegalArgumentException(className + "->" + methodName + ": " + "null argument");
        }

        for (Iterator iter = set.iterator(); iter.hasNext();)
        {
            Object element = iter.next();

            // Comparison uses element.equals, so a null stored in the set through a constructor
            // throws NullPointerException here unless a match is found first.
            if (element.equals(variable))
               return true;
        }
        
        return false;
    }   

	/**
	 * Evaluates if subject range overlaps with this range.
	 * 
	 * @param 	that
	 * 			- a subject range
	 * @return	true if this range overlaps with that range, or false otherwise
	 * 
	 */	
	public boolean overlaps(Range that)
	{
		String methodName = "overlaps(Range)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
        if (that == null)
        {
            logger.severe(className + "->" + methodName + ": " + "null argument");
            throw new IllegalArgumentException(className + "->" + methodName + ": " + "null argument");
        }
        
        // Universal and null ranges are delegated to their own overlaps with this as the argument.
        // The other four known kinds are tested by probing each element with evaluate.
        if (that instanceof UniversalRange) 
        {
        	return specialized_overlaps((UniversalRange)that);
        }

        if (that instanceof NullRange) 
        {
        	return specialized_overlaps((NullRange)that);
        }
        
        if (that instanceof RangeInterval 
        		|| that instanceof RangeCollection 
        		|| that instanceof RangeSet 
        		|| that instanceof RangeExclusion)
        {
            // An empty set gives false for every known range kind.
            for (Iterator iter = set.iterator(); iter.hasNext();)
            {
                Object obj = iter.next();               
                if (that.evaluate(obj))
                	return true;
            }
            return false;
        }
        else
        {
        	logger.severe(className + "->" + methodName + ": "
                    + "cannot perform operation on " + this.getClass().getName() + " and " + that.getClass().getName());
        	throw new UnsupportedOperationException(className + "->" + methodName + ": "
                    + "cannot perform operation on " + this.getClass().getName() + " and " + that.getClass().getName());
        }
	}
	
	/**
	 * Specialized implementation of <code>overlaps</code> if subject range is a NullRange.
	 * @param that
	 * @return
	 */
	private boolean specialized_overlaps(NullRange that)
	{
		return (that.overlaps(this));
	}

	/**
	 * Specialized implementation of <code>overlaps</code> if subject range is a UniversalRange.
	 * @param that
	 * @return
	 */
	private boolean specialized_overlaps(UniversalRange that)
	{
		return (that.overlaps(this));
	}	
	
	/**
	 * Returns a Range object representing the intersection between this and that.
	 */
	public Range intersection(Range that)
	{
		String methodName = "intersection(Range)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
		        
        // There is no null check before this point. A null argument reaches the type test below,
        // and its getClass call throws NullPointerException.
        if (that instanceof UniversalRange) 
        {
        	return specialized_intersection((UniversalRange)that);
        }   
        
        if (!(that instanceof RangeInterval) && !(that instanceof RangeCollection) && !(that instanceof RangeSet) 
        		&& !(that instanceof RangeExclusion) && !(that instanceof NullRange))
        {
        	logger.severe(className + "->" + methodName + ": "
                    + "cannot perform operation on " + this.getClass().getName() + " and " + that.getClass().getName());
        	throw new UnsupportedOperationException(className + "->" + methodName + ": "
                    + "cannot perform operation on " + this.getClass().getName() + " and " + that.getClass().getName());
        }
        
        // If either side is empty, a NullRange is returned, never an empty RangeSet.
        if (that.isEmpty() || this.isEmpty())
        {
        	return new NullRange();
        }
        else
        {
        	// we create a RangeSet that contains elements that exist in both
        	RangeSet answer = new RangeSet(universe.intersection(that.universe));
        	
        	// get elements from this RangeSet that are contained in that and add them to the answer
        	for (Iterator iter = set.iterator(); iter.hasNext();)
            {
        		Object element = iter.next();               
        		if (that.evaluate(element))
        		{
        			answer.add(element);
        		}
            }
        	
        	// An empty result is turned into a NullRange, so callers get either a non-empty
        	// RangeSet or a NullRange.
        	if (answer.size() > 0)
        		return answer;
        	else
        		return new NullRange();
        }		
	}

	/**
	 * Return a Range object representing the intersection between a UniversalRange and a RangeSet
	 * @param that
	 * @return
	 */
	private Range specialized_intersection(UniversalRange that)
	{
		return (that.intersection(this));
	}	
	
	/**
	 * Returns a Range object representing this minus that.
	 */
	public Range minus(Range that)
	{
		String methodName = "minus(Range)";
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);

        if (that == null)
        {
            logger.severe(className + "->" + methodName + ": " + "null argument");
            throw new IllegalArgumentException(className + "->" + methodName + ": " + "null argument");
        }

        if (that instanceof UniversalRange)
        {
        	return specialized_minus((UniversalRange)that);
        }

        if (that instanceof NullRange)
        {
        	return specialized_minus((NullRange)that);
        }
        
        if ((that instanceof RangeInterval) || (that instanceof RangeCollection) || (that instanceof RangeSet) || (that instanceof RangeExclusion))
        {
            // The result keeps this range's universe, so every surviving element passes the add
            // check whenever this set's elements lie inside it.
            RangeSet answer = new RangeSet(universe);
        	for (Iterator iter = set.iterator(); iter.hasNext();)
        	{
        		Object element = iter.next();  
        		if (!that.evaluate(element))
        		{
        			answer.add(element);
        		}
        	}
        	if (answer.size() > 0)
        		return answer;
        	else
        		return new NullRange();
        }
        else
        {
        	// Unlike the other operations, an unknown range kind here raises
        	// IllegalArgumentException rather than UnsupportedOperationException.
        	logger.severe(className + "->" + methodName + ": " + "attempt to check contains of at least one unknown Range Type");
        	throw new IllegalArgumentException(className + "->" + methodName + ": " + "attempt to check contains of at least one unknown Range Type");
        }
	}
	
	/**
	 * Return a Range object representing the operation (this - UniversalRange) 
	 * @param that
	 * @return
	 */
	private Range specialized_minus(UniversalRange that)
	{
		// Both branches return NullRange, so subtracting a UniversalRange always yields an empty
		// result.
		if (that.isEmpty())
		{
			return new NullRange();
		}
		else
		{
			return new NullRange();
		}
	}
	
	/**
	 * Return a Range object representing the operation (this - NullRange)
	 * @param that
	 * @return
	 */
	private Range specialized_minus(NullRange that)
	{
		// Both branches return a copy of this, so subtracting a NullRange never changes the
		// result.
		if (that.isEmpty())
		{
			return (Range)this.clone();
		}
		else
		{
			return (Range)this.clone();
		}
	}
	
	/**
	 * Returns true if the argument range is contained in this Range.
	 * @param	that the subject Range.
	 */
	public boolean contains(Range that)
	{
		String methodName = "contains(Range)";	
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
        
        if (that == null)
        {
            logger.severe(className + "->" + methodName + ": " + "null argument");
            throw new IllegalArgumentException(className + "->" + methodName + ": " + "null argument");
        }
        
        // first check to see if that is a range collection
        if (that instanceof RangeCollection)
        	return specialized_contains((RangeCollection)that);

        // next check to see if that is a universal range
        if (that instanceof UniversalRange)
        	return specialized_contains((UniversalRange)that);

        // next check to see if that is a RangeSet
        if (that instanceof RangeSet)
        	return specialized_contains((RangeSet)that);
        
        // next check to see if that is a RangeInterval
        if (that instanceof RangeInterval)
        	return specialized_contains((RangeInterval)that);
        
        // next check to see if that is a NullRange
        if (that instanceof NullRange)
        	return specialized_contains((NullRange)that);

        // finally check to see if that is a RangeExclusion
        if (that instanceof RangeExclusion)
        	return specialized_contains((RangeExclusion)that);
        else
        {
        	// if none of the above we don't have an implementation for this range type
        	logger.severe(className + "->" + methodName + ": " + "attempt to check contains of at least one unknown Range Type");
        	throw new UnsupportedOperationException(className + "->" + methodName + ": " + "attempt to check contains of at least one unknown Range Type");
        }
	}	

	/**
	 * Indicates whether this range contains a given RangeCollection object.
	 * @param	that
	 * @return	true if this contains that, or false otherwise
	 */
	private boolean specialized_contains(RangeCollection that)
	{
		// apply the same logic here as for RangeExclusion
		return that.isContainedIn(this);
	}
	
	/**
	 * Indicates whether this range contains a given RangeSet object.
	 * @param	that
	 * @return	true if this contains that, or false otherwise
	 */
	private boolean specialized_contains(RangeSet that)
	{
		// Compares only the element sets and ignores both universes, so a set contains itself and
		// any subset.
		return this.set.containsAll(that.set);
	}
	
	/**
	 * Indicates whether this range contains a given NullRange object.
	 * @param	that
	 * @return	true if this contains that, or false otherwise
	 */
	private boolean specialized_contains(NullRange that)
	{
		// for null range let the null range logic take care of it
		return that.isContainedIn(this);
	}
	
	/**
	 * Indicates whether this range contains a given RangeExclusion object.
	 * @param	that
	 * @return	true if this contains that, or false otherwise
	 */
	private boolean specialized_contains(RangeExclusion that)
	{
		return that.isContainedIn(this);
	}
	
	/**
	 * Indicates whether this range contains a given UniversalRange object.
	 * @param	that
	 * @return	true if this contains that, or false otherwise
	 */
	private boolean specialized_contains(UniversalRange that)
	{
		// Both branches return false, so a finite set is never treated as containing the universal
		// range.
		if (that.isEmpty())
		{
			return false;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Indicates whether this range contains a given RangeInteval object.
	 * @param	that
	 * @return	true if this contains that, or false otherwise
	 */
	private boolean specialized_contains(RangeInterval that)
	{
		// Containment is decided by subtraction: the interval is contained only if nothing remains
		// after removing this set's values.
		Range remainingThat = that.minus(this);
		
		if (remainingThat.isEmpty())
		{
			// the difference is empty so this range contains that
			return true;
		}
		else
		{
			// something of that remains outside this, so
			// not contained in this
			return false;
		}
	}

	/**
	 * Returns true if this is is contained in the argument range.
	 * @param	that the subject Range.
	 */
	public boolean isContainedIn(Range that)
	{
		String methodName = "isContainedIn(Range)";	
		logger.entering(sourceClass, Thread.currentThread().getName() + " " + methodName);
        
        if (that == null)
        {
            logger.severe(className + "->" + methodName + ": " + "null argument");
            throw new IllegalArgumentException(className + "->" + methodName + ": " + "null argument");
        }      
        
        // An empty set is contained in every range, including a NullRange.
        for (Iterator iter = set.iterator(); iter.hasNext();)
        {
            Object obj = iter.next();

            // if any of the points fall outside the region of that, this is not contained within that.
            if (!that.evaluate(obj))
               return false;
        }
        
        return true;
	}
	
    /* (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    public Object clone()
    {
        // The universe reference is shared with the clone, but the element set is copied so the
        // two can change independently.
        RangeSet result = (RangeSet)super.clone();
        result.set = new HashSet(set);
        
        return result;
    } /*End of clone() method*/
    
    public boolean equals(Object v)
    {
        if (v instanceof RangeSet)
        {
            RangeSet r = (RangeSet)v;
            
            // Equality needs both the same elements and an equal universe, matching hashCode,
            // which combines both with XOR.
            if (!set.equals(r.set) || !universe.equals(r.universe))
                return false;
				  
            return true;
        }
        else
            return false;  
    } /*End of equals() method*/
    
    
    public int hashCode()
    {
        return (set.hashCode() ^ universe.hashCode());
    } /*End of hashCode() method*/
    
    /* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString()
	{
        String result = "{";

        Iterator iter = set.iterator();

        while(iter.hasNext() == true)
        {
            Object v = iter.next();
            
            if (v != null)
                result = result + v.toString() + ", ";
            else 
            	result = result + "NULL_RANGE_ELEMENT" + ", ";
        }

        // Removes the trailing ", " separator. For elements a and b, "{a, b, " becomes "{a, b}".
        // An empty set yields "{}".
        int index = result.lastIndexOf(",");
        
        if (index >= 0)
        	result = result.substring(0, result.lastIndexOf(","));
        
        result = result + "}";
            
		return result;
	} /*End of toString() method*/
	
	
    public String getMessage() 
    {
        String result = "{";

        Iterator iter = set.iterator();

        while(iter.hasNext() == true)
        {
            Object v = iter.next();
            
            if (v != null)
                result = result + v.toString() + ", ";
            else 
            	result = result + "NULL_RANGE_ELEMENT" + ", ";
        }

        int index = result.lastIndexOf(",");
        
        if (index >= 0)
        	result = result.substring(0, result.lastIndexOf(","));
        
        result = result + "}";
            
		return result;        
    } /*End of getMessage() method*/	

    public Iterator iterator()
    {
        return set.iterator();
    }
    
    public Comparable[] sortedList()
    {
        // Every element must implement Comparable and be mutually comparable with the others, or
        // this throws ClassCastException. A null element makes Arrays.sort throw
        // NullPointerException.
        Comparable[] entries = (Comparable[])set.toArray(new Comparable[0]);
        Arrays.sort(entries);
        
        return entries;
    }

	public boolean isEmpty()
	{
        boolean answer = false;
        if (set.isEmpty())
            answer = true;
            
        return answer;
	}
	
    /**
     * @param values
     */
    public void setSet(Set values)
    {
        // The argument is touched only so a null value throws before the
        // UnsupportedOperationException, which is always thrown otherwise.
        values.isEmpty();
        throw new UnsupportedOperationException("Not supported");        
    }
}
