package com.ibm.watson.dsm.platform.tuples;

import com.ibm.watson.dsm.platform.NamedDataQuery;

/**
 * ITupleQuery implementation when searching for tuple sets with a given name
 * 
 */
public class NamedTupleQuery extends NamedDataQuery<ITupleSetDescriptor, ITupleSet> implements ITupleQuery {

	private static final long serialVersionUID = -1187550800898944947L;
	
	public NamedTupleQuery(String...names) {
		super(names);
	}
	
	@Override
	public boolean isDataMatch(ITupleSet datum) {
		String name = datum.getName();
		// Sets whose names end in "_INTERNAL_" never match, which keeps internal tables out of
		// query results.
		return !name.endsWith("_INTERNAL_");
	}
}
