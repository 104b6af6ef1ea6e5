/*
 * Unit tests for tuple sets. A helper builds a set from an application name, set name, column
 * count, row count and two prefixes, and each equality, hashing and removal test builds pairs that
 * differ in exactly one of those inputs. A CSV test parses an inline string into a set, then
 * checks every column's name and type and every row's values through two assertion helpers.
 */
package com.ibm.watson.dsm.platform.tuples;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.platform.ApplicationDescriptor;
import com.ibm.watson.dsm.platform.IApplicationDescriptor;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import static junit.framework.Assert.assertTrue;
import static junit.framework.Assert.fail;

import org.junit.Test;

public class TupleSetTest {
	/**
	 * Column 1 is a String named prefix+"1", and the rest are Integers named prefix+"2" onward.
	 * Row i holds (value prefix + i, i) whatever the column count, so columns=2, rows=2, "col1val"
	 * yields ("col1val0",0) and ("col1val1",1).
	 */
	private ITupleSet getTupleSet(String appName,String setName, int columns,int rows,String column1ValuePrefix,String columnNamePrefix) throws DSMException{
		IApplicationDescriptor appDesc=new ApplicationDescriptor(appName,"instance");
		List<IColumnDescriptor> colDesc=new ArrayList<IColumnDescriptor>(columns);
		// Null prefixes become empty strings so that concatenation cannot produce the text "null".
		if (null ==columnNamePrefix){
			columnNamePrefix="";
		}
		if (null ==column1ValuePrefix){
			column1ValuePrefix="";
		}
		colDesc.add(new ColumnDescriptor(columnNamePrefix+"1",TupleEntryType.String,0));
		for (int i=1;i<columns;++i){
			colDesc.add(new ColumnDescriptor(columnNamePrefix+(i+1),TupleEntryType.Integer,0));
		}
		ITupleSetDescriptor desc=new TupleSetDescriptor(appDesc,setName,colDesc);
		ITupleSet set=new TupleSet(desc);
		for (int i=0;i<rows;i++){
			set.add(new Tuple(column1ValuePrefix+i,new Integer(i)));
		}
		return set;
	}
	
	@Test
	public void testHashCode() throws DSMException {
		// Identical inputs must give equal hash codes, and each later call changes a single
		// argument that must change the hash.
		ITupleSet set1=getTupleSet("appname","set name",2,2,"col1val","col1Name");
		ITupleSet set2=getTupleSet("appname","set name",2,2,"col1val","col1Name");
		assertTrue(set1.hashCode()==set2.hashCode());
		set2=getTupleSet("appname1","set name",2,2,"col1val","col1Name");
		assertTrue(set1.hashCode()!=set2.hashCode());
		set2=getTupleSet("appname","set name1",2,2,"col1val","col1Name");
		assertTrue(set1.hashCode()!=set2.hashCode());
		set2=getTupleSet("appname","set name",1,2,"col1val","col1Name");
		assertTrue(set1.hashCode()!=set2.hashCode());
		set2=getTupleSet("appname","set name",2,1,"col1val","col1Name");
		assertTrue(set1.hashCode()!=set2.hashCode());
		set2=getTupleSet("appname","set name",2,2,"col1val1","col1Name");
		assertTrue(set1.hashCode()!=set2.hashCode());
		// Only the column name prefix differs here, so only the descriptor changes, not the tuple
		// values.
		set2=getTupleSet("appname","set name",2,2,"col1val","col1Nam1e");
		assertTrue(set1.hashCode()!=set2.hashCode());
	}

	@Test
	public void testEqualsObject() throws DSMException {
		ITupleSet set1=getTupleSet("appname","set name",2,2,"col1val","col1Name");
		ITupleSet set2=getTupleSet("appname","set name",2,2,"col1val","col1Name");
		assertTrue(set1.equals(set2));
		set2=getTupleSet("appname1","set name",2,2,"col1val","col1Name");
		assertTrue(!set1.equals(set2));
		set2=getTupleSet("appname","set name1",2,2,"col1val","col1Name");
		assertTrue(!set1.equals(set2));
		set2=getTupleSet("appname","set name",1,2,"col1val","col1Name");
		assertTrue(!set1.equals(set2));
		set2=getTupleSet("appname","set name",2,1,"col1val","col1Name");
		assertTrue(!set1.equals(set2));
		set2=getTupleSet("appname","set name",2,2,"col1val1","col1Name");
		assertTrue(!set1.equals(set2));
		set2=getTupleSet("appname","set name",2,2,"col1val","col1Nam1e");
		assertTrue(!set1.equals(set2));
	}

	@Test
	public void testRemoveTuples() throws DSMException {
		ITupleSet set1=getTupleSet("appname","set name",2,2,"col1val","col1Name");
		ITupleSet set2=getTupleSet("appname","set name",2,2,"col1val","col1Name");
		// Removing a set with identical tuples leaves nothing.
		set1=set1.removeTuples(set2);
		assertTrue(set1.size()==0);
	
		set1=getTupleSet("appname","set name",2,2,"col1val","col1Name");
		// With the value prefix "col1val1", no tuple matches, so both of set1's rows remain.
		set2=getTupleSet("appname","set name",2,2,"col1val1","col1Name");
		set1=set1.removeTuples(set2);
		assertTrue(set1.size()==2);

		set1=getTupleSet("appname","set name",2,2,"col1val","col1Name");
		// set2 holds only ("col1val0",0), so exactly one of set1's two rows is removed.
		set2=getTupleSet("appname","set name",2,1,"col1val","col1Name");
		set1=set1.removeTuples(set2);
		assertTrue(set1.size()==1);
		set1=getTupleSet("appname","set name",2,2,"col1val","col1Name");
		// A one-column schema differs from set1's two-column schema, so removal must throw.
		// Because the assignment never completes, set1 still refers to the two-row set checked in
		// the catch block.
		set2=getTupleSet("appname","set name",1,1,"col1val","col1Name");
		try{
			set1=set1.removeTuples(set2);
			fail("Expected exception because of different schemas/descriptors.");
		}catch (Exception e){
			assertTrue(set1.size()==2);
		}
	}

	@Test
	public void testCSVReader() throws IOException, DSMException {
		// The header names one column in quotes, fields are padded with spaces and tabs, and the
		// second row's first field is quoted and contains a comma. The parser must therefore strip
		// padding and quotes while keeping ",d" as a single value.
		final String csv="string, \"integer\", double\n"
			+"abc,\t123,\t1.2\n"
			+"\",d\" ,\t0,\t\t0\n"
			+" 1 ,\t-1,\t\t-1\n";
		IApplicationDescriptor appDesc=new ApplicationDescriptor("anything");
		StringReader reader=new StringReader(csv);
		ITupleSet tset=TupleSet.parseCSVTupleSet(appDesc, "tablename", reader);
		assertTrue(tset!=null);
		System.out.println(tset);
		assertTrue(tset.size()==3);
		assertTrue(tset.getDescriptor().getName().equals("tablename"));
		validateColumn(tset, 0, "string", TupleEntryType.String);
		validateColumn(tset, 1, "integer", TupleEntryType.Integer);
		validateColumn(tset, 2, "double", TupleEntryType.Double);
		validateRow(tset, 0, "abc", new Integer(123), new Double(1.2));
		validateRow(tset, 1, ",d", new Integer(0), new Double(0));
		validateRow(tset, 2, "1", new Integer(-1), new Double(-1));
	}

	/**
	 * Values are compared with equals, so the parsed type must match exactly; a Double 0 is not
	 * equal to an Integer 0.
	 */
	private void validateRow(ITupleSet tset,int rowIndex,String val1,Integer val2,Double val3){
		assertTrue(tset.size()>rowIndex);
		ITuple tuple=tset.get(rowIndex);
		assertTrue(tuple.size()==3);
		assertTrue(tuple.get(0).getValue().equals(val1));
		assertTrue(tuple.get(1).getValue().equals(val2));
		assertTrue(tuple.get(2).getValue().equals(val3));
	}
	/**
	 * Column names are compared ignoring case, but column types must be equal.
	 */
	private void validateColumn(ITupleSet tset,int colIndex,String colName,TupleEntryType colType){
		List<IColumnDescriptor> cdescList=tset.getDescriptor().getColumns();
		assertTrue(cdescList.size()>colIndex);
		IColumnDescriptor cdesc=cdescList.get(colIndex);
		assertTrue(cdesc!=null);
		assertTrue(cdesc.getName()!=null);
		assertTrue(cdesc.getName().equalsIgnoreCase(colName));
		assertTrue(cdesc.getType().equals(colType));
	}

}
