package com.ibm.arena.common.attrs;

import com.ibm.arena.common.ArenaException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * this class helps when looking for objects with certain attributes
 * 
 * objects are indexed by attribute name and parsable attribute value;
 * attribute values may also be looked up by regular expression
 * 
 * access to the index is synchronized
 * 
 */
public class AttributeIndex implements Serializable
{
	private static final long serialVersionUID = -3428284182888918138L;

	// map attribute name to map of attribute value to list of indexed objects
	private Map nameMap = new HashMap();

	/**
	 * Stays correct only because remove() deletes value maps and name entries that become empty.
	 */
	public boolean isEmpty()
	{
		if (nameMap.size() == 0)
			return true;
		else
			return false;
	}
	
	private HashMap getValueMap(String attrName, boolean create)
	{
		HashMap valueMap = (HashMap) nameMap.get(attrName);
		// create value map if nothing initiated
		if (valueMap == null && create)
		{
			valueMap = new HashMap();
			nameMap.put(attrName, valueMap);
		}
		return valueMap;
	}
	
	/**
	 * Looks up the object list for the attribute's name and exact parsable value. With create
	 * false, it returns null when either level is missing.
	 */
	private ArrayList getHashedObjectArray(Attribute attr, boolean create)
	{
		String name = attr.getName();
		Object value = attr.getParsableValue();
		HashMap valueMap = getValueMap(name,create);
		if (valueMap == null)
			return null;

		ArrayList objectArray = (ArrayList) valueMap.get(value);
		// create objectArray if not already initiated and create set to true
		if (objectArray == null && create)
		{
			objectArray = new ArrayList();
			valueMap.put(value, objectArray);
		}

		return objectArray;
	}

	public synchronized void put(Attribute attr, Object object)
	{
		// Duplicates are kept, so the same object put twice is listed twice.
		ArrayList objectArray = getHashedObjectArray(attr, true);
		objectArray.add(object);
	}
	
	/**
	 * Returns a copy that callers may change, or null when nothing is indexed under that name and
	 * value. Regex attributes are matched against every stored value of the name.
	 */
	public synchronized List<Object> get(Attribute attr) throws ArenaException
	{
		if (attr.isValueRegex())
			return getRegexMatch(attr.getName(), attr.getParsableValue());
		
		ArrayList idArray = getHashedObjectArray(attr,false);
		if (idArray == null)
			return null;
		
		ArrayList clone = (ArrayList)idArray.clone();
		
		return clone;
	}

	/**
	 * Returns the objects that match every attribute, which is the intersection of the single
	 * lookups. A null or empty list gives null. If any lookup finds no entry at all, the result is
	 * also null. An empty list means lookups matched but shared no object.
	 */
	public synchronized List<Object> get(AttributeList attr) throws ArenaException
	{
		List<Object> activeMatches = null;

		// this could be faster if we split regular and non-regular expressions,
		// but most lookups are exact matches, so overhead of splitting every time
		// offsets benefit
		if (attr != null && attr.size() > 0)
		{
			Iterator iter = attr.iterator();
			// Stops early once the intersection is empty, since it cannot grow again.
			while (iter.hasNext() && (activeMatches == null || activeMatches.size() > 0))
			{
				Attribute attribute = (Attribute) iter.next();
				List<Object> nextMatches = get(attribute);

				// if ever a lookup returns no matches, none of the
				// rest of the matching is worthwhile
				if (nextMatches == null)
					return null;

				// if we haven't gotten any matches yet,
				// then this is the baseline list
				if (activeMatches == null)
					activeMatches = nextMatches;
				else
				{
					// here we find the intersection of the cached matches
					// and the attributes returned by the next attribute
					// from the iteration

					// generate list of items to remove from active matches
					ArrayList toRemove = new ArrayList();
					Iterator matchesIterator = activeMatches.iterator();
					while (matchesIterator.hasNext())
					{
						Object o = (Object) matchesIterator.next();
						if (!nextMatches.contains(o))
							toRemove.add(o);
					}

					// This changes the list in place. That is allowed because get() always hands
					// back a new list.
					activeMatches.removeAll(toRemove);

					toRemove.clear();

				}
			}
		}

		return activeMatches;
	}
	
	/**
	 * Uses find(), so a pattern matching any part of a stored value counts; "1\\.2" matches "1.2"
	 * and "11.2.0". Keys are compared by toString(). Objects under several matching values appear
	 * once for each value. It has no lock of its own and relies on the synchronized callers.
	 */
	protected ArrayList getRegexMatch(String name, String regexValue) throws ArenaException
	{
		HashMap valueMap = (HashMap)nameMap.get(name);
		if (valueMap == null)
			return null;
		
		Pattern pattern;
		try
		{
			pattern = Pattern.compile(regexValue);
		}
		catch (PatternSyntaxException e)
		{
			throw new ArenaException(e);
		}
	
		ArrayList matches = null;
		Iterator keys = valueMap.keySet().iterator();
		while (keys.hasNext())
		{
			Object serializableValue = (Object)keys.next();
			Matcher matcher = pattern.matcher(serializableValue.toString());
			if (matcher.find())
			{
				ArrayList values = (ArrayList)valueMap.get(serializableValue);
				if (values != null)
				{
					if (matches == null)
						matches = new ArrayList();
					
					matches.addAll(values);
				}
			}
		}
		return matches;
	}
	
	/**
	 * ArrayList.remove takes out one occurrence per value list, so an object put twice under one
	 * value stays indexed once.
	 */
	public synchronized void remove(Object o)
	{
		ArrayList valKeysToRemove = new ArrayList();
		ArrayList nameKeysToRemove = new ArrayList();
		
		Set nameKeys = nameMap.keySet();
		if (nameKeys.size() == 0)
			return;
		
		Iterator nameIterator = nameKeys.iterator();
		while (nameIterator.hasNext())
		{
			Object nameKey = nameIterator.next();
			HashMap valueMap = (HashMap)nameMap.get(nameKey);
			
			Set valueKeys = valueMap.keySet();
			Iterator valueIterator = valueKeys.iterator();
			while (valueIterator.hasNext())
			{
				Object key = valueIterator.next();
				ArrayList objectArray = (ArrayList) valueMap.get(key);
				objectArray.remove(o);
				if (objectArray.size() == 0)
					valKeysToRemove.add(key);
			}
			
			// Keys are collected first and removed after iterating, because removing while
			// iterating a HashMap key set throws ConcurrentModificationException.
			if (valKeysToRemove.size() > 0)
			{
				removeKeys(valueMap,valKeysToRemove);
				valKeysToRemove.clear();
			}
			
			if (valueMap.size() == 0)
				nameKeysToRemove.add(nameKey);
		}
		
		 if (nameKeysToRemove.size() > 0)
			 removeKeys(nameMap,nameKeysToRemove);
	}
	
	private void removeKeys(Map map, ArrayList keysToRemove)
	{
		Iterator iter = keysToRemove.iterator();
		while (iter.hasNext())
		{
			map.remove(iter.next());
		}
	}

	public synchronized void clear()
	{
		nameMap.clear();
	}

}
