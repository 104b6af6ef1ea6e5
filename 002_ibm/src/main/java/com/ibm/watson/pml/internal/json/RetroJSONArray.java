/*
 * Wraps a json4j JSONArray so that iteration returns wrappers rather than raw values. Each element
 * goes through RetroJSONObject.wrapWithRetro as next() is called, and the stored array is the same
 * one passed in, not a copy.
 */
package com.ibm.watson.pml.internal.json;

import java.util.Iterator;

import org.apache.wink.json4j.JSONArray;

/**
 * Wraps a {@link JSONArray}, handing out its elements wrapped as RetroJSON objects.
 */
public class RetroJSONArray
{
	JSONArray jsonArray;
	
	private class ArrayIterator implements Iterator
	{
		Iterator iter;
		
		ArrayIterator(Iterator iter)
		{
			this.iter = iter;
		}
		
		@Override
		public boolean hasNext()
		{
			return iter.hasNext();
		}

		@Override
		public Object next()
		{
			Object obj = iter.next();
			// Nested objects become RetroJSONObject or RetroOrderedJSONObject and nested arrays
			// become RetroJSONArray; plain values pass through unchanged.
			return RetroJSONObject.wrapWithRetro(obj);
		}

		@Override
		public void remove()
		{
			// Removal goes straight to the wrapped JSONArray.
			iter.remove();
		}
	}
	
	public RetroJSONArray()
	{
		jsonArray = new JSONArray();
	}
	
	public RetroJSONArray(JSONArray obj)
	{
		jsonArray = obj;
	}

	public void add(RetroJSONObject retroJson)
	{
		// Only the inner JSONObject is stored, so iterating later yields a new wrapper, not this
		// instance.
		jsonArray.add(retroJson.jsonObject);
	}
	
	public Iterator iterator() 
	{
		return new ArrayIterator(jsonArray.iterator());
	}
	
	public int size()
	{
		return jsonArray.size();
	}
}
