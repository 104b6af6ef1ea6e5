/*
 * Query built from a list of data names handed to AbstractStorageQuery, whose per-item filter
 * isDataMatch accepts every candidate.
 */
package com.ibm.watson.dsm.platform;

public class NamedDataQuery<DESC extends ISharedDataDescriptor, DATA extends ISharedData<DESC>>  extends AbstractStorageQuery<DESC, DATA> implements IDataQuery<DESC,DATA> {

	private static final long serialVersionUID = -181311912252548216L;

	public NamedDataQuery(String... names) {
		super(names);
	}

	@Override
	public boolean isDataMatch(DATA candidateObject) {
		// Always match
		return true;
	}

}
