/*
 * Models one table declaration from a rule program (its kind in typeName, its name and its ordered
 * columns) and renders it both as rule text and as an annotated CREATE TABLE statement. The kind
 * is compared case-insensitively against PERSISTENT, TRANSIENT, TRANSPORT, ACTION and INPUT.
 * Persistent tables can be paired: setNeedsPrevious makes a declaration the primary and names its
 * partner, and the copy constructor builds that partner from the primary, so each points at the
 * other through pairedTableName. Transport tables and tables with the time attribute gain internal
 * columns whose names end in _INTERNAL_; toSQLRuleString emits these columns and getColumnType
 * resolves them alongside the declared ones.
 */
package com.ibm.watson.dsm.engine.parser.dsm.internal;

import com.ibm.watson.dsm.platform.tuples.ColumnDescriptor;
import com.ibm.watson.dsm.platform.tuples.IColumnDescriptor;
import com.ibm.watson.dsm.platform.tuples.TupleEntryType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TupleDecl implements IDSMStatement {
    /**
     * Every generated column and table name built here ends with this suffix.
     */
    public static final String INTERNAL_NAME_SUFFIX = "_INTERNAL_";
    public static final String TRANSPORT_DESTINATION_COLUMN_NAME = "DEST" + INTERNAL_NAME_SUFFIX;
    public static final String TRANSPORT_SOURCE_COLUMN_NAME      = "SRC" + INTERNAL_NAME_SUFFIX;
    
    /**
     * The leading space lets the type be appended straight after a column name, giving e.g.
     * DEST_INTERNAL_ varchar(128); the same holds for the timestamp type below.
     */
    public static final String ADDRESS_SQL_TYPE = " varchar(128)";
    public static final TupleEntryType ADDRESS_TUPLE_TYPE = TupleEntryType.String;
    
    public static final String TIME_OF_CREATION_COLUMN_NAME = "TOC" + INTERNAL_NAME_SUFFIX;
    public static final String TIME_OF_CREATION_SQL_TYPE = " timestamp";
    public static final TupleEntryType TIME_OF_CREATION_TUPLE_TYPE = TupleEntryType.Timestamp;
    public static final String TIME_ATTRIBUTE_NAME = "time";

    private static final String PREVIOUS_TABLE_SUFFIX = "_PREV" + INTERNAL_NAME_SUFFIX;
    /**
     * Attributes and AttributeColumns are parallel arrays: the attribute at index i is stored in
     * the column at index i, which mapAttributeToColumnName relies on.
     */
    private static final String[] Attributes = {TIME_ATTRIBUTE_NAME}; 
    private static final String[] AttributeColumns = {TIME_OF_CREATION_COLUMN_NAME}; 
      
    String tableName;
    List<IColumnDescriptor>  columns = new ArrayList<>();
    String typeName;
    /**
     * Name of the other table of a primary/previous pair; null while the table is unpaired.
     */
    private String pairedTableName;
    /**
     * True on the previous-state copy and false on the primary; toSQLRuleString picks its modifier
     * from this flag.
     */
    private boolean isPrevious;

	public TupleDecl(String id, String typeName) {
		this(id, typeName, null, false);
	}
	
	/**
	 * Builds the previous-state partner of orig: it takes orig's kind and the same column
	 * descriptor objects, points back at orig by name and is marked previous. Columns added to
	 * orig afterwards do not reach the copy, so orig's columns must be complete first.
	 */
	public TupleDecl(String tableID, TupleDecl orig) {
		this(tableID, orig.typeName, orig.tableName, true);
		columns.addAll(orig.columns);
	}

	private TupleDecl(String id, String typeName, String pairedTableName, boolean isPrevious) {
        this.tableName = id;
        this.typeName = typeName;
        this.pairedTableName = pairedTableName;
        this.isPrevious      = isPrevious;
    }   
	
	/**
	 * Makes this persistent declaration the primary of a pair and names its partner by appending
	 * _PREV_INTERNAL_, so orders becomes orders_PREV_INTERNAL_; any other kind throws.
	 */
	public void setNeedsPrevious() { 
		if (!isPersistent())
			throw new RuntimeException("previous concept only applies to persistent tables");
		isPrevious = false;
		this.pairedTableName = tableName + PREVIOUS_TABLE_SUFFIX;
	}

    public void addColumn(String id, String typeName, int dim) {
        // parseEntry maps the declared type text to a tuple type, and dim is kept as the column's
        // array length.
        IColumnDescriptor desc = new ColumnDescriptor(id, TupleEntryType.parseEntry(typeName), dim);
        columns.add(desc);
    }
    
    @Override
    public String toRuleString() {
        StringBuilder sb = new StringBuilder(typeName);
        sb.append(" ");
        sb.append(tableName);
        sb.append("(");
        Iterator<IColumnDescriptor> iter = columns.iterator();
        for (int i = 0; iter.hasNext(); i ++) {
            IColumnDescriptor desc = iter.next();
            if (i != 0)
                sb.append(", ");
            sb.append(TupleEntryType.getRuleType(desc.getType(), desc.getArrayLength()));
            sb.append(" ");
            sb.append(desc.getName());
        }
        sb.append(");");        
        return sb.toString();
    }
    
    public boolean isTransport() {
    	return typeName.equalsIgnoreCase("TRANSPORT");
    }
    
    
    public boolean isTransient() {
        return typeName.equalsIgnoreCase("TRANSIENT");
    }
    
    public boolean isPersistent() {
        return typeName.equalsIgnoreCase("PERSISTENT");
    }
    
    public boolean isAction() {
        return typeName.equalsIgnoreCase("ACTION");
    }

    /**
     * Example: a transport table msgs with one column x gives TRANSPORT, a newline, then msgs:
     * CREATE TABLE msgs (DEST_INTERNAL_ varchar(128), SRC_INTERNAL_ varchar(128), x <sql type>,
     * TOC_INTERNAL_ timestamp);
     */
    @Override
    public String toSQLRuleString() {
        StringBuilder sb = new StringBuilder();
        String modifier = "";
        // Only paired persistent tables get a modifier: the previous copy is tagged AUTOMATIC and
        // names its PRIMARY, while the primary names its PREVIOUS table.
        if (isPersistent())
        	if (getPairedTableName() != null)
        		modifier = isPrevious ? "[AUTOMATIC,PRIMARY=" + getPairedTableName() + "]" : "[PREVIOUS=" + getPairedTableName() + "]" ;
            
        sb.append(typeName + "\n");
        sb.append(tableName + modifier + ": CREATE TABLE " + tableName + " (");
        Iterator<IColumnDescriptor> iter = columns.iterator();
        boolean isTransport = isTransport();
        boolean needsComma = false;
        // The address columns come before the declared ones, and setting needsComma makes the
        // first declared column follow a separator.
        if (isTransport) {
        	sb.append(TRANSPORT_DESTINATION_COLUMN_NAME);
        	sb.append(ADDRESS_SQL_TYPE);
        	sb.append(", ");
        	sb.append(TRANSPORT_SOURCE_COLUMN_NAME);
        	sb.append(ADDRESS_SQL_TYPE);
        	needsComma = true;
        }
        
        for (int i = 0; iter.hasNext(); i ++) {
            IColumnDescriptor desc = iter.next();
            if (needsComma)
                sb.append(", ");
            sb.append(desc.getName());
            sb.append(" ");
            sb.append(TupleEntryType.getSQLType(desc.getType(), desc.getArrayLength()));
            needsComma = true;
        }
        // Persistent and transport tables end with the creation-timestamp column; the comma is
        // added only if some column precedes it.
        if (hasAttribute(TIME_ATTRIBUTE_NAME)) {
            if (needsComma)
                sb.append(", ");
        	sb.append(TIME_OF_CREATION_COLUMN_NAME);
        	sb.append(TIME_OF_CREATION_SQL_TYPE);
        	needsComma = true;
        }
        sb.append(");");
        
        return sb.toString();
    }

	/**
	 * Case-insensitive lookup of an attribute's storage column: time in any case gives
	 * TOC_INTERNAL_, and any other name gives null.
	 */
	public static String mapAttributeToColumnName(String attrName) {
		for (int i = 0; i < Attributes.length; ++i)
			if (Attributes[i].equalsIgnoreCase(attrName))
					return AttributeColumns[i];
		return null;
	}

	/**
	 * Only the time attribute exists, and only persistent and transport tables have it; attrName
	 * must be non-null because equalsIgnoreCase is called on it.
	 */
	public boolean hasAttribute(String attrName) {
		boolean result = false;
		if (attrName.equalsIgnoreCase(TupleDecl.TIME_ATTRIBUTE_NAME))
			result = typeName.equalsIgnoreCase("PERSISTENT") ||
				     typeName.equalsIgnoreCase("TRANSPORT");
        return result;
	}

	/**
	 * Every kind except INPUT counts as modifiable.
	 */
	public boolean isModifiable() {
		return !typeName.equalsIgnoreCase("INPUT");
	}

	/**
	 * Declared columns are searched first, case-insensitively. The internal address and timestamp
	 * columns match only by exact name and only for the kinds that carry them. Any other name
	 * yields Undefined rather than null.
	 */
	public TupleEntryType getColumnType(String columnName) {
        for(IColumnDescriptor cd: columns) {
            if (cd.getName().equalsIgnoreCase(columnName)) {
               TupleEntryType t = cd.getType();
               return t;
            }
        }
		if (isTransport())
			if (columnName.equals(TRANSPORT_DESTINATION_COLUMN_NAME) ||
					columnName.equals(TRANSPORT_SOURCE_COLUMN_NAME))
				return ADDRESS_TUPLE_TYPE;
		
		if (hasAttribute(TIME_ATTRIBUTE_NAME)) 
			if (columnName.equals(TIME_OF_CREATION_COLUMN_NAME))
				return TIME_OF_CREATION_TUPLE_TYPE;
        return TupleEntryType.Undefined;
	}

	public IColumnDescriptor getColumnDescriptorForAttribute(String attrName) {
		// Returns a fresh scalar (dimension 0) timestamp descriptor for time whatever this table's
		// kind is, and null for any other name.
		IColumnDescriptor cd = null;
		if (attrName.equalsIgnoreCase(TIME_ATTRIBUTE_NAME)) 
			cd = new ColumnDescriptor(TIME_OF_CREATION_COLUMN_NAME, TIME_OF_CREATION_TUPLE_TYPE, 0);
		return cd;
	}
	
	/**
	 * Returns the live list, so changes made through it alter this declaration.
	 */
	public List<IColumnDescriptor> getColumnDescriptors() {
		return columns;
	}

	public String getTypeName() {
		return typeName;
	}

	public String getName() {
		return tableName;
	}

	public String getPairedTableName() {
		return pairedTableName;
	}

	public boolean isPrevious() {
		return isPrevious;
	}
	
	/**
	 * True for both the primary and its previous copy, since each holds the other's name.
	 */
	public boolean isPaired() {
		return isPersistent() && pairedTableName != null;
	}
}
