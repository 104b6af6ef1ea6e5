package com.ibm.watson.dsm.services.stash;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IDataQuery;
import com.ibm.watson.dsm.platform.IDataStorage;
import com.ibm.watson.dsm.platform.IQueryResult;
import com.ibm.watson.dsm.platform.ISharedData;
import com.ibm.watson.dsm.platform.ISharedDataDescriptor;
import com.ibm.watson.dsm.platform.ISharedDataPlatform;
import com.ibm.watson.dsm.platform.NamedDataQuery;
import com.ibm.watson.dsm.platform.topology.TopologyRelationship;

import java.util.List;

/**
 * An Abstract wrapper around an {@link ISharedDataPlatform}. 
 * 
 * @param <DESC> descriptor type
 * @param <DATA> data type
 * @param <STORAGE> storage spec
 * @param <QUERY> query spec
 */
public  abstract class AbstractSharedStash <
DESC extends ISharedDataDescriptor, 
DATA extends ISharedData<DESC>, 
STORAGE extends IDataStorage<DESC,DATA>, 
QUERY extends IDataQuery<DESC,DATA>>
{
	ISharedDataPlatform<DESC,DATA,STORAGE,QUERY,?,?,?> sharedPlatform;
	
	/**
	 * Create a stash wrapper around the shared data platform. 
	 * The user is responsible for starting and stopping the stash. 
	 * @param sharedPlatform
	 */
	protected AbstractSharedStash(ISharedDataPlatform<DESC,DATA,STORAGE,QUERY,?,?,?> sharedPlatform) {
		this.sharedPlatform = sharedPlatform;
	}

	/**
	 * The caller must start the stash before reading or sharing and stop it afterwards.
	 */
	public void start() throws DSMException {
		sharedPlatform.start();
	}
	
	public void stop() throws DSMException {
		sharedPlatform.stop();
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected DATA getSharedData(String dataName)
	{
		// Raw casts let the query pass through the platform's wildcard type parameters.
		List<? extends IQueryResult<DESC,DATA>> results = ((ISharedDataPlatform) sharedPlatform).queryRemoteData(TopologyRelationship.Reachable, (IDataQuery) new NamedDataQuery(dataName));
		DATA res = null;
		// No reachable result gives null; with several results the first that holds the name is used.
		if (results.size() == 0) {
			res = null;
		} else {
			for (IQueryResult<DESC,DATA> bqr : results) {
				res = bqr.getData(dataName);
				if (res != null)
					break;
			}
		}
		return res;
	}

	/**
	 * Shares whatever data is given, in one call.
	 */
	protected void putSharedData(@SuppressWarnings("unchecked") DATA... data) throws DSMException
	{
		sharedPlatform.shareData(data);
	}

}
