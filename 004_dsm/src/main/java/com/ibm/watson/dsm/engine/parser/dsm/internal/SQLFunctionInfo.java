/*
 * Static lookup table for the SQL functions that rule expressions may call, giving each one's
 * return type and declared argument types. Both lookups scan the table in order and match the name
 * case-insensitively, and the first match wins. A return type of Undefined makes the result depend
 * on the caller's actual argument types. Names not in the table give Undefined or null rather than
 * an error.
 */
package com.ibm.watson.dsm.engine.parser.dsm.internal;

import com.ibm.watson.dsm.platform.tuples.TupleEntryType;

import java.util.List;

// Internal: return and argument types of the known SQL functions
class SQLFunctionInfo {
	/**
	 * Argument types are varargs, so an entry may declare any number, including none.
	 */
	SQLFunctionInfo(TupleEntryType functionType, String functionName, TupleEntryType ... argTypes) {
		this.type = functionType;
		this.name = functionName;
		this.argTypes = argTypes;
	}
	TupleEntryType type;
	String name;
	TupleEntryType[] argTypes;
	
	/*
	 * Functions which return the same type as their arguments should have the
	 * 'type' field marked as TupleEntryType.Undefined; their return type is then
	 * the type of the first actual argument.
	 * 
	 */
    private static final SQLFunctionInfo[] SQL_FUNCTIONS = {
        new SQLFunctionInfo(TupleEntryType.Integer, "COUNT", TupleEntryType.Undefined),
        new SQLFunctionInfo(TupleEntryType.Undefined, "SUM", TupleEntryType.Double),
        new SQLFunctionInfo(TupleEntryType.Undefined, "MIN", TupleEntryType.Undefined),
        new SQLFunctionInfo(TupleEntryType.Undefined, "MAX", TupleEntryType.Undefined),
        new SQLFunctionInfo(TupleEntryType.Undefined, "AVG", TupleEntryType.Double),
        new SQLFunctionInfo(TupleEntryType.Integer, "LOCATE", TupleEntryType.String, TupleEntryType.String),
        new SQLFunctionInfo(TupleEntryType.String, "SUBSTR", TupleEntryType.String, TupleEntryType.Integer, TupleEntryType.Integer),
        new SQLFunctionInfo(TupleEntryType.Integer, "LENGTH", TupleEntryType.String),
        new SQLFunctionInfo(TupleEntryType.Integer, "DAY", TupleEntryType.Timestamp),
        new SQLFunctionInfo(TupleEntryType.Integer, "HOUR", TupleEntryType.Timestamp),
        new SQLFunctionInfo(TupleEntryType.Integer, "MINUTE", TupleEntryType.Timestamp),
        new SQLFunctionInfo(TupleEntryType.Integer, "SECOND", TupleEntryType.Timestamp),
        new SQLFunctionInfo(TupleEntryType.Integer, "MONTH", TupleEntryType.Timestamp),
        new SQLFunctionInfo(TupleEntryType.Integer, "YEAR", TupleEntryType.Timestamp),
        new SQLFunctionInfo(TupleEntryType.Undefined, "TIME", TupleEntryType.Timestamp),
        new SQLFunctionInfo(TupleEntryType.Integer, "MOD", TupleEntryType.Integer, TupleEntryType.Integer),
        new SQLFunctionInfo(TupleEntryType.Undefined, "ABS", TupleEntryType.Undefined),
        };  

    /**
     * Worked example: MAX called with [Double] returns Double from the first argument, COUNT
     * returns Integer whatever the arguments are, and an unknown name such as FOO returns
     * Undefined.
     */
    public static TupleEntryType getSQLFunctionType(String function, List<TupleEntryType> argTypes) {
    	for(int i = 0; i < SQL_FUNCTIONS.length; i++) {
    		SQLFunctionInfo info = SQL_FUNCTIONS[i];
    		if(info.name.equalsIgnoreCase(function)) {
    			if(info.type == TupleEntryType.Undefined) {
    				// An empty argTypes list throws IndexOutOfBoundsException here for SUM, MIN,
    				// MAX, AVG, TIME and ABS, so callers must pass at least one argument type.
    				return argTypes.get(0);
    			} else {
    				return info.type;
    			}
    		}
    	}
    	return TupleEntryType.Undefined;
    }
    
    /**
     * Returns the table's own array, so a caller that writes into it changes the table for every
     * later lookup.
     */
    public static TupleEntryType[] getSQLFunctionArguments(String function) {
    	for(int i = 0; i < SQL_FUNCTIONS.length; i++) {
    		SQLFunctionInfo info = SQL_FUNCTIONS[i];
    		if(info.name.equalsIgnoreCase(function)) {
    			return info.argTypes;
    		}
    	}
    	// Null, not an empty array, marks an unknown function, so callers must check before
    	// iterating.
    	return null;
    }
    
}
