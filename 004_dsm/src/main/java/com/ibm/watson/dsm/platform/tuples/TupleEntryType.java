package com.ibm.watson.dsm.platform.tuples;

import com.ibm.watson.dsm.DSMException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Value types for tuple entries, with mappings to and from SQL column types, rule-program type
 * names, Java classes and parsed text. Undefined marks an unrecognised value and is rejected by
 * every conversion switch.
 */
public enum TupleEntryType {
	Undefined, String, Float, Double, Integer, Long, Character, Timestamp;
	
	public static TupleEntryType convertSqlType(int sqlColumnType) {
		switch (sqlColumnType) {
		case Types.BIGINT: return Long;
		case Types.DOUBLE: return Double;
		case Types.FLOAT: return Float;
		case Types.INTEGER: return Integer;
		// VARCHAR (char[n] and string columns) comes back as String, whole; CHAR (a plain char
		// column) as Character.
		case Types.VARCHAR: return String;
		case Types.CHAR: return Character;
		case Types.TIMESTAMP: return Timestamp;
		// Any other SQL type, including other numeric or date types, fails here rather than
		// mapping to Undefined.
		default: throw new RuntimeException("Unexpected/supported SQL type");
		}
	}
	
	/**
	 * Maps a tuple entry type to its SQL type. Strings default to a
	 * varchar of dimension 256; characters become 'char' without a
	 * dimension and 'varchar' with one.
	 * 
	 * @param type the tuple entry type
	 * @param dim the dimension, or 0 or less for none
	 * @return the SQL type name
	 */
	public static String getSQLType(TupleEntryType type, int dim) {
		String sqlType = null;
		switch (type) {
		case String:
			sqlType = "varchar";
			if (dim <= 0)
				dim = 256;
			break;
		case Float:
			sqlType = "float";
			break;
		case Double:
			sqlType = "double";
			break;
		case Integer:
			sqlType = "int";
			break;
		case Long:
			sqlType = "bigint";
			break;
		case Character:
			// Character with dim 0 gives plain "char"; with dim 10 it gives "varchar(10)".
			sqlType = (dim <= 0) ? "char" : "varchar";
			break;
		case Timestamp:
			sqlType = "timestamp";
			break;
		default:
			throw new RuntimeException("Unexpected/supported SQL type");
		}

		// The dimension is appended for every type once positive, so Integer with dim 4 gives
		// "int(4)".
		if (dim > 0) {
			sqlType += "(" + dim + ")";
		}

		return sqlType;
	}
	
	/**
	 * Gets the data-types as they'd be described within a rule program
	 */
	
	public static String getRuleType(TupleEntryType type, int dim) {
		String ret = "";
		switch (type) {
		case String:
			ret = "char";
			if (dim <= 0)
				dim = 256;
			break;
		case Float:
			ret = "float";
			break;
		case Double:
			ret = "double";
			break;
		case Integer:
			ret = "int";
			break;
		case Long:
			ret = "long";
			break;
		case Character:
			ret = "char";
			break;
		case Timestamp:
			ret = "timestamp";
			break;
		default:
			throw new RuntimeException("Unexpected/supported SQL type");
		}
		
		if (dim > 0) {
			ret +=   "[" + dim + "]";
		}
		
		return ret;
	}
	
	public String getRuleType(int dim) {
		return getRuleType(this, dim);
	}

	public static ITupleEntry convertResultSetColumn(ResultSet results, int colIndex, TupleEntryType type) throws DSMException, SQLException {
		ITupleEntry entry = null;
		switch (type) {
		case String:
			entry = new TupleEntry(results.getString(colIndex));
			break;
		case Float:
			entry = new TupleEntry(new Float(results.getFloat(colIndex)));
			break;
		case Double:
			entry = new TupleEntry(new Double(results.getDouble(colIndex)));
			break;
		case Integer:
			entry = new TupleEntry(new Integer(results.getInt(colIndex)));
			break;
		case Long:
			entry = new TupleEntry(new Long(results.getLong(colIndex)));
			break;
		case Character:
			// Only the first character of the column's string is kept; an empty string makes
			// charAt throw.
			String chars = results.getString(colIndex);
			entry = new TupleEntry(chars == null ? null : new Character(chars.charAt(0)));
			break;
		case Timestamp:
			// The timestamp is copied through its millisecond value.
			Timestamp ts = results.getTimestamp(colIndex);
			entry = new TupleEntry(ts == null ? null : new Timestamp(ts.getTime()));
			break;
		default:
			throw new RuntimeException("Unexpected/supported tuple entry type");
		}
		return entry;
	}

	public boolean sqlValueRequiresQuotes() {
		boolean quoted = false;
		switch (this) {
		case String: quoted = true; break;
		case Float: quoted = false; break; 
		case Double: quoted = false; break;
		case Integer: quoted = false; break;
		case Long: quoted = false; break;
		case Character: quoted = true; break;
		case Timestamp: quoted = true; break;
		default: throw new RuntimeException("Unexpected/supported tuple entry type");
		}
		return quoted;
	}

	public static TupleEntryType getType(Object value) {
		if (value instanceof Float) {
			return Float;
		} else if (value instanceof Double) {
			return Double;
		} else if (value instanceof Integer) {
			return Integer;
		} else if (value instanceof Long) {
			return Long;
		} else if (value instanceof String) {
			return String;
		} else if (value instanceof Character) {
			return Character;
		} else if (value instanceof Timestamp || value instanceof Time) {
			return Timestamp;
		} else {
			return Undefined;
		}
	}

	public static Object stringToObject(String text, TupleEntryType type) {
		switch (type) {
		case String: return text;
		case Float: return new Float(text);
		case Double: return new Double(text);
		case Integer: return new Integer(text);
		case Long: return new Long(text);
		case Character: return new Character(text.charAt(0));
		// The text must be epoch milliseconds, for example "1000" gives one second after the
		// epoch, not a formatted date.
		case Timestamp: return new Timestamp(java.lang.Long.parseLong(text));
		default: throw new RuntimeException("Unexpected/supported tuple entry type");
		}
	}

	public Class getJavaClass() {
		switch (this) {
		case String: return String.class;
		case Float: return Float.class;
		case Double: return Double.class;
		case Integer: return Integer.class;
		case Long: return Long.class;
		case Character: return Character.class;
		case Timestamp: return Timestamp.class;
		default: throw new RuntimeException("Unexpected/supported tuple entry type");
		}
	}

	/**
	 * Given a string representation of a data-value, this method will infer what
	 * the corresponding tuple type should be. If the string can't cleanly be mapped to
	 * any of the standard tuple types, this method will assume the type is a string.
	 *
	 * @param text the textual data to be inferred from
	 * @param forSQL if true, strings are delimited by single quotes;
	 *     otherwise by double quotes.
	 */
	public static TupleEntryType inferType(String text, boolean forSQL) {
		// Order of the checks matters: Integer before Long before Double, so "5" is Integer,
		// "5000000000" is Long and "5.0" is Double. Empty text makes charAt(0) throw.
		char delim;

		/**
		 * Pick the string delimiter for the requested convention
		 */
		if (forSQL) {
			delim = '\'';
		}
		else {
			delim = '"';
		}

		/**
		 * If the text starts with the string-delimiter, the only sensible
		 * choice is it being a string.
		 */
		if (text.charAt(0) == delim) {
			return String;
		}

		boolean parseFailed;

		/**
		 * If the text is a valid integer, it should be inferred
		 * as an integer
		 */
		parseFailed = false;
		try {
			java.lang.Integer.parseInt(text);
		}
		catch (NumberFormatException exc) {
			parseFailed = true;
		}
		if (!parseFailed) {
			return Integer;
		}

		/**
		 * If the text is a valid long, it should be inferred
		 * as a long
		 */
		parseFailed = false;
		try {
			java.lang.Long.parseLong(text);
		}
		catch (NumberFormatException exc) {
			parseFailed = true;
		}
		if (!parseFailed) {
			return Long;
		}

		/**
		 * If the text is a valid double, it should be inferred
		 * as a double
		 */
		parseFailed = false;
		try {
			java.lang.Double.parseDouble(text);
		}
		catch (NumberFormatException exc) {
			parseFailed = true;
		}
		if (!parseFailed) {
			return Double;
		}

		/**
		 * It's possible that the text is a character, as this is where
		 * strings and characters diverge.
		 */
		if (!forSQL) {
			// Outside SQL, a single character in single quotes such as 'a' is a Character; in SQL
			// single quotes already returned String above.
			if (text.length() == 3 && text.charAt(0) == '\'' && text.charAt(2) == '\'') {
				return Character;
			}
		}

		/**
		 * By default we assume a TupleEntryType.String
		 */
		return String;
	}

	/**
	 * Given a text name for a type, this parses
	 * the string until it finds a matching type.
	 */
	public static TupleEntryType parseEntry(String typeName) {
		TupleEntryType t = Undefined;
		if (typeName.equalsIgnoreCase("string")) {
			// "string" maps to Character, the same as "varchar", not to String.
			t = Character;
		}
		else if (typeName.equalsIgnoreCase("varchar")) {
			t = Character;
		}
		else if (typeName.equalsIgnoreCase("float")) {
			t = Float;
		}
		else if (typeName.equalsIgnoreCase("double")) {
			t = Double;
		}
		else if (typeName.equalsIgnoreCase("integer") || typeName.equalsIgnoreCase("int")) {
			t = Integer;
		}
		else if (typeName.equalsIgnoreCase("long")) {
			t = Long;
		}
		else if (typeName.equalsIgnoreCase("timestamp")) {
			t = Timestamp;
		}
		else if (typeName.equalsIgnoreCase("character") || typeName.equalsIgnoreCase("char")) {
			t = Character;
		}
		// An unrecognised name yields Undefined rather than throwing.
		return t;
	}

	/**
	 * Returns true if the given class type can be assigned to this class
	 * type. That is, a value of the given type 'type' can be used to
	 * initialise a field of this type.
	 */
	public boolean isAssignableFrom(TupleEntryType type) {
		switch (this) {
		// String (text literals) and Character (char[n] columns, and text columns read back from
		// SQL) accept each other.
		case String: return type.equals(String) || type.equals(Character);
		// Float and Double accept any numeric type, Long accepts Integer, and the rest accept only
		// their own type.
		case Float: return type.equals(Float) || type.equals(Double) || type.equals(Integer) || type.equals(Long);
		case Double: return type.equals(Float) || type.equals(Double) || type.equals(Integer) || type.equals(Long);
		case Integer: return type.equals(Integer);
		case Long: return type.equals(Long) || type.equals(Integer);
		case Character: return type.equals(Character) || type.equals(String);
		case Timestamp: return type.equals(Timestamp);
		default: throw new RuntimeException("Unexpected/supported tuple entry type");
		}
	}

	public boolean canApplyUnaryOperator(String op) {
		if (op.equals("+") || op.equals("-")) {
			switch (this) {
			case String: return false;
			case Float: return true; 
			case Double: return true;
			case Integer: return true;
			case Long: return true;
			// Character (char[n] columns) takes no sign, like String and Timestamp.
			case Character: return false;
			case Timestamp: return false;
			default: throw new RuntimeException("Unexpected/supported tuple entry type");
			}
		}
		else {
			// Only "+" and "-" are handled; any other operator throws whatever this type is.
			throw new RuntimeException("Unexpected/supported operator: " + op);
		}
	}
}
