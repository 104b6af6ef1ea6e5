package com.ibm.watson.pml.internal.json;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;
import java.util.Set;

import org.apache.wink.json4j.JSON;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONArtifact;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.apache.wink.json4j.OrderedJSONObject;

/**
 * Wraps a {@link JSONObject}, swallowing its checked exceptions and wrapping
 * nested JSON objects and arrays as RetroJSON objects.
 * @see JSONObject
 *
 */
public class RetroJSONObject
{
	JSONObject jsonObject = null;
	
	/**
	 * Creates a wrapper around a new, empty JSONObject
	 */
	public RetroJSONObject()
	{
		this(new JSONObject());
	}
	
	/**
	 * @param j the JSONObject to wrap
	 */
	protected RetroJSONObject(JSONObject j)
	{
		jsonObject = j;
	}
	
	/**
	 * Wraps JSON objects and arrays with their respective RetroJSON objects; other values are returned unchanged
	 * @param obj one of the possible {@link JSONArtifact}
	 * @return the wrapped object, or obj itself
	 */
	public static Object wrapWithRetro(Object obj)
	{
		// OrderedJSONObject must be tested before JSONObject, or ordered objects would lose their
		// ordered wrapper type.
		if(obj instanceof OrderedJSONObject)
		{
			return new RetroOrderedJSONObject((OrderedJSONObject)obj);
		}
		else if(obj instanceof JSONObject)
		{
			return new RetroJSONObject((JSONObject)obj);
		}
		else if(obj instanceof JSONArray)
		{
			return new RetroJSONArray((JSONArray)obj);
		}
		
		return obj;
	}
	
	/**
	 * Needed when inserting other equivalent RetroJSON objects into a target RetroJSON object
	 * @param obj
	 * @return the wrapped JSON object or array, or obj itself
	 */
	public static Object unwrapRetro(Object obj)
	{
		// Only the two RetroJSON wrapper types are unwrapped; any other value, including null, is
		// returned as is.
		if(obj instanceof RetroJSONObject)
		{
			obj = ((RetroJSONObject)obj).jsonObject;
		}
		else if(obj instanceof RetroJSONArray)
		{
			obj = ((RetroJSONArray)obj).jsonArray;			
		}
		
		return obj;
	}
	
	public static RetroJSONObject parse(Reader input) throws IOException
	{
		JSONArtifact json = null;
		
		try
		{
			// Any parse failure and any non-object top level, such as a bare array, give null
			// instead of an exception, so callers must check for null.
			json = JSON.parse(input, true );
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			return null;
		}
		catch(JSONException e)
		{
			return null;
		}
		
		if(json instanceof JSONObject)
		{
			return new RetroJSONObject((JSONObject)json);
		}
		else
		{
			return null;
		}
	}
	
	public int size()
	{
		return jsonObject.size();
	}
	
	public Set keySet()
	{
		return jsonObject.keySet();
	}
	
	/**
	 * @param name
	 * @return the wrapped value, or null if it cannot be read
	 */
	public Object get(String name)
	{
		try
		{
			Object obj = jsonObject.get(name);
			// Nested objects and arrays are wrapped on every call, so each get on the same key
			// returns a new wrapper around the same underlying value.
			return wrapWithRetro(obj);
		}
		catch(JSONException e)
		{
			return null;
		}

	}
	
	/**
	 * @param name
	 * @param value
	 */
	public void put(String name, Object value)
	{
		try
		{
			//puts and overwrites!
			jsonObject.put(name, unwrapRetro(value));
		}
		catch(JSONException e)
		{
			//ignored
		}
	}
	
	/**
	 * @param possibleValues
	 */
	public void putAll(Properties possibleValues)
	{
		jsonObject.putAll(possibleValues);
	}
	
	
	/**
	 * @param writer
	 * @param expand
	 */
	public void serialize(Writer writer, boolean expand)
	{
		try
		{
			// A JSONException is swallowed, so a failed write can leave partial output in the
			// writer with no sign to the caller.
			jsonObject.write(writer, expand);
		}
		catch(JSONException e)
		{
			//ignored
		}
	}
	
	public void serialize(Writer writer)
	{
		try
		{
			jsonObject.write(writer);
		}
		catch(JSONException e)
		{
			//ignored
		}
	}
}
