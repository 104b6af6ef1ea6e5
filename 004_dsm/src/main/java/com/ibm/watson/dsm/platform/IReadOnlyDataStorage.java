package com.ibm.watson.dsm.platform;

import com.ibm.watson.dsm.DSMException;

import java.util.List;

/**
 * Read access to data pools of this and connected applications; connect must precede reads of
 * another application's pool.
 */
public interface IReadOnlyDataStorage<DESC extends ISharedDataDescriptor, DATA extends ISharedData<DESC>> {

	/**
	 * Connect to a datapool of another application.
	 * @param app The application whose datapool will be connected to
	 */
	void connect(IApplicationDescriptor app) throws DSMException;
	
	void disconnect(IApplicationDescriptor app) throws DSMException;
	
	boolean isConnected(IApplicationDescriptor app);

	
	/*
	 * @returns the object in data storage matching the name and application.
	 */
	public DATA getByName(IApplicationDescriptor app, String name) throws DSMException;

	public List<String> getDataNames(IApplicationDescriptor app);


}
