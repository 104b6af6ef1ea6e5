package com.ibm.watson.dsm.platform;

import com.ibm.watson.dsm.DSMException;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract implementation of a query over the local storage.
 * The whole set of data (that match the datanames) is retrieved from storage.
 * And then is filtered with the query conditions.
 * 
 * Subclasses implement {@link #isDataMatch(ISharedData)}, for example:
 * <pre>
 * 	<code>
 * 	
 * 	public class Example
 * 	{
 * 		public static class ExampleDSMQuery extends AbstractStorageQuery<ISharedDataDescriptor, ISharedData>
 * 		{
 * 			public boolean isDataMatch(ISharedData datum)
 * 			{
 * 				//Selection conditions here
 * 				return false;
 * 			}
 * 		};
 * 	}
 * 	</code>
 * </pre>
 */
public abstract class AbstractStorageQuery<DESC extends ISharedDataDescriptor, DATA extends ISharedData<DESC>>
	implements IDataQuery<DESC, DATA>
{
	private static final long serialVersionUID = -6667622790364605845L;
	
	/**
	 * The list of data names over which the query is performed.
	 */
	private List<String> dataNames;
	
	/**
	 * Query constructor with an array of data names.
	 * 
	 * @param names The dataname array, or null or none to process all datanames. 
	 */
	protected AbstractStorageQuery(String... names)
	{
		// Normalizes to null, meaning every name in storage, for a null array, an empty array, or
		// only null entries. Example: ("a", null, "b") keeps [a, b], and (null, null) becomes
		// null. Duplicate names are kept.
		if (names == null || names.length == 0)
		{
			this.dataNames = null;
		}
		else
		{
			this.dataNames = new ArrayList<String>();
			for (String n : names)
			{
				if (n != null)
				{
					this.dataNames.add(n);
				}
			}
			if (this.dataNames.size() == 0)
			{
				this.dataNames = null;
			}
		}
	}
	
	/**
	 * Constructor for query running on all datanames 
	 */
	protected AbstractStorageQuery()
	{
		// The cast makes null the whole varargs array rather than a single null element. Either
		// way the query covers all names.
		this((String[]) null);
	}
	
	/**
	 * Returns the list of shared data matching the query conditions.
	 * 
	 * It retrieves the complete list of datanames existing in local storage (or of the list defined at the construction
	 * of the query), and then filters the results with {@link #isDataMatch(ISharedData)} method.
	 */
	public List<DATA> query(ISharedDataPlatform platform, Object queryUserData) throws DSMException
	{
		List<DATA> res = new ArrayList<DATA>();
		
		IDataStorage<DESC, DATA> dataStorage = platform.getDataStorage();
		IApplicationDescriptor appDesc = platform.getApplicationDescriptor();
		
		List<String> names;
		
		if (this.dataNames == null)
		{
			names = dataStorage.getDataNames(appDesc);
		}
		else
		{
			names = this.dataNames;
		}
		
		// Result order follows the name list. Names with no stored datum are skipped, and a
		// repeated name adds its datum again if it matches.
		for (String name : names)
		{
			DATA datum = dataStorage.getByName(appDesc, name);
			if (datum != null)
			{
				if (this.isDataMatch(datum))
				{
					res.add(datum);
				}
			}
		}
		
		return res;
	}
	
	/**
	 * Tests if one data matches the conditions defined in this query.
	 * 
	 * @param datum One data in storage.
	 * @return true if the data satisfies this query.
	 * @see #query(ISharedDataPlatform, Object)
	 */
	public abstract boolean isDataMatch(DATA datum);
	
	public boolean isQueryMatch(DATA datum, ISharedDataPlatform platform, Object queryUserData) throws DSMException
	{
		// datum must not be null. Without a name list only isDataMatch decides. Otherwise the name
		// must be listed, and isDataMatch is not called when it is not.
		String dname = datum.getName();
		if (this.dataNames == null)
		{
			return this.isDataMatch(datum);
		}
		else if (this.dataNames.contains(dname) && this.isDataMatch(datum))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
