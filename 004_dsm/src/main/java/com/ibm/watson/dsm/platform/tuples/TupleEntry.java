package com.ibm.watson.dsm.platform.tuples;

import com.ibm.watson.dsm.DSMException;

/**
 * A tuple value of one of the {@link TupleEntryType} types.
 */
public class TupleEntry implements ITupleEntry {

	private static final long serialVersionUID = -2405431937016862245L;

	private Object value;

	/**
	 * @throws DSMException if the value is null or of no {@link TupleEntryType}
	 */
	public TupleEntry(Object value) throws DSMException {
		if (TupleEntryType.getType(value) == TupleEntryType.Undefined)
			throw new DSMException("Unsupported tuple entry value: "
					+ (value == null ? "null" : value + " of " + value.getClass().getName()));
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public String getValueAsString() {
		return value.toString();
	}

	/** Parses the text as a value of this entry's type (see {@link TupleEntryType#stringToObject}). */
	@Override
	public void setValue(String text) {
		value = TupleEntryType.stringToObject(text, getType());
	}

	@Override
	public TupleEntryType getType() {
		return TupleEntryType.getType(value);
	}

	@Override
	public String toString() {
		return getValueAsString();
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TupleEntry && value.equals(((TupleEntry) obj).value);
	}
}
