package com.ibm.watson.dsm.platform.tuples;

/**
 * A named, typed column. Column names compare without regard to case, as SQL names do; a
 * dimension of 0 (none recorded, as for columns read from text) matches any dimension.
 */
public class ColumnDescriptor implements IColumnDescriptor {

	private static final long serialVersionUID = 4519570273419206377L;

	private final String name;
	private final TupleEntryType type;
	private final int arrayLength;

	/**
	 * @param arrayLength the dimension (for example of a char[n] column), or 0 or less for none
	 */
	public ColumnDescriptor(String name, TupleEntryType type, int arrayLength) {
		this.name = name;
		this.type = type;
		this.arrayLength = arrayLength;
	}

	/** A column with no dimension. */
	public ColumnDescriptor(String name, TupleEntryType type) {
		this(name, type, 0);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public TupleEntryType getType() {
		return type;
	}

	@Override
	public int getArrayLength() {
		return arrayLength;
	}

	@Override
	public String toString() {
		return name + ":" + type + (arrayLength > 0 ? "[" + arrayLength + "]" : "");
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.toLowerCase().hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ColumnDescriptor))
			return false;
		ColumnDescriptor other = (ColumnDescriptor) obj;
		return (name == null ? other.name == null : name.equalsIgnoreCase(other.name))
				&& type == other.type
				&& (arrayLength <= 0 || other.arrayLength <= 0 || arrayLength == other.arrayLength);
	}
}
