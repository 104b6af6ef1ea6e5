/*
 * Holds an ordered list of tuples that may repeat, tied to a descriptor giving the set's name,
 * application and columns. Tuples can be compared column by column while skipping named columns.
 * contains, removeTuples, removeDuplicates and equals(ITupleSet, ...) all go through
 * contains(ITuple, List), which uses plain element equality when that list is null and tupleMatch
 * otherwise. parseCSVTupleSet builds a set from CSV text, fixing each column's type from the first
 * data row.
 */
package com.ibm.watson.dsm.platform.tuples;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

public class TupleSet extends Vector<ITuple> implements ITupleSet {
	private static final long serialVersionUID = 5436674108915128769L;

	/**
	 * May be null; equals and hashCode treat a null descriptor as a value of its own.
	 */
	private ITupleSetDescriptor tupleDesc;
	
	public TupleSet(ITupleSetDescriptor tupleDesc, ITuple... tuples) {
		this.tupleDesc = tupleDesc;
		for (int i = 0; i < tuples.length; i++) {
			add(tuples[i]);
		}
	}
	
	public TupleSet(ITupleSetDescriptor tupleDesc) {
		this.tupleDesc = tupleDesc;
	}
	
	public ITupleSetDescriptor getDescriptor() {
		return tupleDesc;
	}
	
	/**
	 * For an empty set s stays null, so the text shows "null" between the brackets.
	 */
	public String toString() {
		String s = null;
		Iterator<ITuple> iter = this.iterator();
		while (iter.hasNext()) {
			ITuple entry = iter.next();
			if (s == null) {
				s = entry.toString();
			} else {
				s += ("\n" + entry);
			}
		}
		String s2 = getClass().getSimpleName() + ":" + tupleDesc + "[";
		s2 += ("\n" + s + "\n]");
		return s2;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Mixes Vector's element-order hash with the descriptor's, in line with equals, which
		// checks both.
		int result = super.hashCode();
		result = prime * result
				+ ((tupleDesc == null) ? 0 : tupleDesc.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// super.equals compares elements in order and is false for null, so obj is non-null below;
		// a reordered copy is unequal here, unlike with equals(ITupleSet, ...).
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		TupleSet other = (TupleSet) obj;
		if (tupleDesc == null) {
			if (other.tupleDesc != null)
				return false;
		} else if (!tupleDesc.equals(other.tupleDesc))
			return false;
		return true;
	}
	
	public ITupleSet removeTuples(ITupleSet toRemove, String... excludedColumns) {
		final List<IColumnDescriptor> columns = getDescriptor().getColumns();
		// The column lists must be equal, so an excluded name refers to the same position in both
		// sets.
		if (!columns.equals(toRemove.getDescriptor().getColumns())) {
			throw new IllegalArgumentException("tuple column descriptors do not match");
		}
		TupleSet tmp = new TupleSet(this.getDescriptor());
		List<String> excludedColumnList = null;
		if (excludedColumns != null) {
			excludedColumnList = new ArrayList<String>();
			for (int i = 0; i < excludedColumns.length; i++) {
				excludedColumnList.add(excludedColumns[i]);
			}
		}
		Iterator<ITuple> iter = iterator();
		while (iter.hasNext()) {
			ITuple t = iter.next();
			boolean doAdd = false;
			// Keeps each tuple that toRemove's own contains does not match; for example, excluding
			// "ts" drops a tuple that differs from one in toRemove only in its ts column.
			doAdd = !toRemove.contains(t, excludedColumns);
			if (doAdd) {
				tmp.add(t);
			}
		}
		return tmp;
	}

	public ITupleSet removeDuplicates(String... excludedColumns) {
		TupleSet tmp = new TupleSet(this.getDescriptor());
		List<String> excludedColumnList = null;
		if (excludedColumns != null) {
			excludedColumnList = new ArrayList<String>();
			for (int i = 0; i < excludedColumns.length; i++) {
				excludedColumnList.add(excludedColumns[i]);
			}
		}
		Iterator<ITuple> iter = iterator();
		while (iter.hasNext()) {
			ITuple t = iter.next();
			boolean doAdd = false;
			// Checking against the growing result keeps the first of each group of matching
			// tuples, in their original order. Called with no names, the list is empty rather than
			// null, so tupleMatch compares every column.
			doAdd = !tmp.contains(t, excludedColumnList);
			if (doAdd) {
				tmp.add(t);
			}
		}
		return tmp;
	}
	
	public boolean contains(ITuple t, String... excludedColumns) {
		List<String> excludedColumnList = null;
		// No names gives an empty array and so an empty list; only an explicit null array selects
		// Vector's own contains.
		if (excludedColumns != null) {
			excludedColumnList = new ArrayList<String>();
			for (int i = 0; i < excludedColumns.length; i++) {
				excludedColumnList.add(excludedColumns[i]);
			}
		}
		return contains(t, excludedColumnList);
	}
	
	protected boolean contains(ITuple t, List<String> excludedColumns) {
		if (excludedColumns == null) {
			return contains(t);
		}
		else {
			final List<IColumnDescriptor> columns = getDescriptor().getColumns();
			Iterator<ITuple> iter = iterator();
			while (iter.hasNext()) {
				ITuple t1 = iter.next();
				if (tupleMatch(t1, t, columns, excludedColumns)) {
					return true;
				}
			}
			return false;
		}
	}

	private boolean tupleMatch(ITuple t1, ITuple t2, List<IColumnDescriptor> colDesc, List<String> ignoredColumns) {
		// Both tuples and the descriptor must be the same width; any mismatch throws rather than
		// returning false.
		if (t1.size() == t2.size() && t1.size() == colDesc.size()) {
			Iterator<ITupleEntry> t1Iter = t1.iterator();
			Iterator<ITupleEntry> t2Iter = t2.iterator();
			Iterator<IColumnDescriptor> colIter = colDesc.iterator();
			boolean matched = true;
			for (int i = 0; matched && t1Iter.hasNext(); i++) {
				ITupleEntry entry1 = t1Iter.next();
				ITupleEntry entry2 = t2Iter.next();
				IColumnDescriptor column = colIter.next();
				// Columns are matched by position, so ignoring "id" skips whichever entry sits
				// where the descriptor lists id.
				boolean ignore = ignoredColumns.contains(column.getName());
				matched &= ignore || entry1.equals(entry2);
			}
			return matched;
		}
		else {
			throw new RuntimeException("Lists must be the same size");
		}
	}

	@Override
	public IApplicationDescriptor getApplication() {
		return getDescriptor().getApplication();
	}

	@Override
	public String getName() {
		return getDescriptor().getName();
	}
	
	public boolean equals(ITupleSet tset, String... excludedColumns) {
		// Order is ignored and repeats are not counted: [a,a,b] equals [a,b,b] here, since the
		// sizes match and each tuple of tset is found in this set.
		if (tset.size() != size()) {
			return false;
		}
		else {
			Iterator iterator = tset.iterator();
			while (iterator.hasNext()) {
				ITuple t = (ITuple)iterator.next();
				if (!contains(t, excludedColumns)) {
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * The first record holds the headers and the column types are inferred
	 * from the first data row. A row whose number of columns differs from
	 * the number of headers causes a DSMException.
	 * 
	 * @throws IOException 
	 * @throws DSMException 
	 */
	
	public static ITupleSet parseCSVTupleSet(IApplicationDescriptor appDesc, String tablename, Reader reader) throws IOException, DSMException  {
		// Stays null until the first data row, so input with only a header, or nothing, returns
		// null.
		ITupleSet tset = null;
		List<IColumnDescriptor> cDescList = new ArrayList<IColumnDescriptor>();
		CSVFormat format = CSVFormat.DEFAULT.builder()
				.setCommentMarker('#')
				.setDelimiter(',')
				.setQuote('"')
				.setIgnoreEmptyLines(true)
				.setIgnoreSurroundingSpaces(true)
				.get();
		CSVParser parser = new CSVParser(reader, format);
		List<String> headers = null;
		for (final CSVRecord csvRecord : parser) {
			if (headers == null) {
				// The first record that is not blank and not a '#' comment becomes the header row.
				headers = new ArrayList<String>();
				for (String name : csvRecord) {
					headers.add(name);
				}
			} 
			else {
				if (csvRecord.size() == headers.size()) {
					ITuple tuple = new Tuple();
					for (int i = 0; i < csvRecord.size(); i++) {
						String value = csvRecord.get(i);
						TupleEntryType type;
						if (tset == null) {
							// Only the first data row sets the types: for the row 7,abc,2.5, "7"
							// parses as an int, giving Integer; "abc" fails every number parse,
							// giving String; "2.5" fails int and long but parses as a double,
							// giving Double.
							type = TupleEntryType.inferType(value, false);
							String colName = headers.get(i);
							IColumnDescriptor cDesc = new ColumnDescriptor(colName, type, 0);
							cDescList.add(cDesc);
						}
						else {
							// Later rows reuse the stored types, so a value like "x" in an Integer
							// column throws NumberFormatException from stringToObject.
							type = tset.getDescriptor().getColumns().get(i).getType();
						}
						
						tuple.add(new TupleEntry(TupleEntryType.stringToObject(value, type)));
					}
					if (tset == null) {
						// cDescList is passed to the list constructor, which stores it as the
						// descriptor's column list.
						ITupleSetDescriptor tDesc = new TupleSetDescriptor(appDesc, tablename, cDescList);
						tset = new TupleSet(tDesc);
					}
					tset.add(tuple);
				}
				else {
					// getRecordNumber counts from 1 and includes the header, so it is the reported row.
					throw new DSMException("Number of columns in row " + csvRecord.getRecordNumber() + " does not match the number of headers");
				}
			}
		}

		return tset;
	}
}
