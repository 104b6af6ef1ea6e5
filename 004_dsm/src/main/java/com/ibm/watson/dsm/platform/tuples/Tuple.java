/*
 * A tuple kept as a Vector of entries, each built by wrapping one constructor value in a
 * TupleEntry. It prints either as a bracketed list or through a MessageFormat pattern.
 */
package com.ibm.watson.dsm.platform.tuples;

import com.ibm.watson.dsm.DSMException;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Vector;

/**
 * A tuple stored as a list of entries
 * 
 */
public class Tuple extends Vector<ITupleEntry> implements ITuple {

	private static final long serialVersionUID = -7895982661048024456L;

	/**
	 * @param values A variable length list of primitive type values
	 * @throws DSMException
	 */
	public Tuple(Object... values) throws DSMException {
		for (int i=0;i<values.length;i++) {
			TupleEntry entry = new TupleEntry(values[i]);
			add(entry);
		}
	}
	public Tuple() {
		super();
	}
	@Override
	public String toString() {
		// s stays null until the first entry, so an empty tuple still prints as "Tuple[]"; with
		// entries a and b it prints "Tuple[a, b]".
		String s = null;
		Iterator<ITupleEntry> iter = iterator();
		while (iter.hasNext()) {
			ITupleEntry entry = iter.next();
			if (s == null) {
				s = getClass().getSimpleName()+"["+entry;
			} else {
				s+=", "+entry;
			}
		}
		if (s == null) {
			s = getClass().getSimpleName()+"[";
		}
		s+="]";
		return s;
	}
	@Override
	public String format(String format) {
		Object[] values = new Object[size()];
		Iterator<ITupleEntry> iter = iterator();
		int i = 0;
		while (iter.hasNext()) {
			values[i] = iter.next().getValueAsString();
			i++;
		}
		// Placeholder {0} takes the first entry's string value. With entries 7 and "x", the
		// pattern "{1}-{0}" gives "x-7".
		return MessageFormat.format(format, values);
	}
}
