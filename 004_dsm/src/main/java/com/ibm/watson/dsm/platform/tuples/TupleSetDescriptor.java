/*
 * Adds an ordered list of column descriptors to a shared-data descriptor's application and name.
 * Equality and hashing use the superclass's fields plus the column list, so two descriptors with
 * the same name but different columns are unequal.
 */
package com.ibm.watson.dsm.platform.tuples;

import com.ibm.watson.dsm.platform.IApplicationDescriptor;
import com.ibm.watson.dsm.platform.SharedDataDescriptor;

import java.util.ArrayList;
import java.util.List;

public class TupleSetDescriptor extends SharedDataDescriptor implements
		ITupleSetDescriptor {
	private static final long serialVersionUID = 8296404770049232341L;

	private List<IColumnDescriptor> colDesc;

	public TupleSetDescriptor(IApplicationDescriptor appDesc, String name, IColumnDescriptor... colDesc) {
		super(appDesc, name);
		// The varargs form copies into a fresh list; a null array gives an empty list, never null.
		this.colDesc = new ArrayList<IColumnDescriptor>();
		if (colDesc != null) {
			for (int i = 0; i < colDesc.length; i++) {
				this.colDesc.add(colDesc[i]);
			}
		}
	}
	
	public TupleSetDescriptor(IApplicationDescriptor appDesc, String name, List<IColumnDescriptor> colDesc) {
		super(appDesc, name);
		// Stores the given list itself, so later changes to it show through getColumns.
		this.colDesc = colDesc;
	}

	@Override
	public List<IColumnDescriptor> getColumns() {
		return colDesc;
	}
	
	public String toString() {
		return getClass().getSimpleName() + ": " + "appDesc=" + appDesc 
				+ ", name=" + getName() + ", " + colDesc;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((colDesc == null) ? 0 : colDesc.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The superclass comparison runs first, then the class and the columns.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		TupleSetDescriptor other = (TupleSetDescriptor) obj;
		if (colDesc == null) {
			if (other.colDesc != null)
				return false;
		} else if (!colDesc.equals(other.colDesc))
			return false;
		return true;
	}
}
