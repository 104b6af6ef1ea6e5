/*
 * RetroJSONObject backed by an OrderedJSONObject, which keeps insertion order; wrapWithRetro picks
 * this class for ordered objects, and its String put silently drops JSONException.
 */
package com.ibm.watson.pml.internal.json;

import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.OrderedJSONObject;

public class RetroOrderedJSONObject extends RetroJSONObject
{
	public RetroOrderedJSONObject()
	{
		super(new OrderedJSONObject());
	}
	
	protected RetroOrderedJSONObject(OrderedJSONObject obj)
	{
		super(obj);
	}
	
	public void put(String name, String value)
	{
		try
		{
			jsonObject.put(name,value);
		}
		catch(JSONException e)
		{
			//ignored
		}
	}
}
