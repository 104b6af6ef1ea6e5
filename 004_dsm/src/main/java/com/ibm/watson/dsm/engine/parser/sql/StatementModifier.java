package com.ibm.watson.dsm.engine.parser.sql;

import java.util.StringTokenizer;

/**
 *	Statement modifiers augment the behavior of statement types.
 *	<PRE>
 *	DELETE									Delete modifier
 *	END                     End modifier
 *	AUTOMATIC								Automatic modifier
 *	MSEC = n						Periodic modifier with an integer value
 *	CHOOSE = n  						Choose modifier with an integer value
 *	CHOOSE_MIN = n  				ChooseMinimum modifier with an integer value
 *	PREVIOUS = <name> 			PreviousTable modifier with a name
 *	PRIMARY = <name> 				PrimaryTable modifier with a name
 *	</PRE>
 *	Any other specification yields the None modifier.
 *
 */
public class StatementModifier
{
	public enum StatementModifierType
	{
		None,
		Periodic,
		Delete,
		End,
		Choose,
		ChooseMinimum,
		PreviousTable,
		PrimaryTable,
		Automatic,
	}
	/**
	 *	shared modifier instances; NoneModifier serves as a user-defined null for statement modifiers
	 */
	private final static StatementModifier DeleteModifier = new StatementModifier(StatementModifierType.Delete);
	/**
	 * These shared instances are compared by identity in getModifier and stripModifier.
	 * fromSpecification must keep returning these same objects for DELETE, END, AUTOMATIC and for
	 * unrecognized input.
	 */
	private final static StatementModifier NoneModifier  = new StatementModifier(StatementModifierType.None);
	private final static StatementModifier EndModifier = new StatementModifier(StatementModifierType.End);
	private final static StatementModifier AutomaticModifier = new StatementModifier(StatementModifierType.Automatic);

	/**
	 *	the type of modifier
	 */
	private StatementModifierType type;
	/**
	 *	the data associated with this modifier, e.g. time value in the case of MSEC
	 */
	private Object data;

	/**
	 *	construct a modifier of the specified type with
	 *	no data
	 */
	StatementModifier(StatementModifierType type) {
		this.type = type;
	}
	/**
	 *	construct a modifier of the specified type with
	 *	specified data
	 */
	StatementModifier(StatementModifierType type, Object data) {
		this.type = type;
		this.data = data;
	}
	public String toString() {
		return getClass().getSimpleName() + ": type=" + type
				+ ", data=" + data;
	}

	/**
	 *	create a modifier from its specification string
	 *	or return the None modifier if not recognized
	 *  e.g. DELETE or MSEC=10000
	 */
	public static StatementModifier fromSpecification(String token) throws DSMParseException {
		// Keywords match case-insensitively but not with surrounding whitespace. Only the parts of
		// the type=data forms are trimmed.
		if (token.equalsIgnoreCase("DELETE")) {
			// delete modifier
			return DeleteModifier;
		}
		else if (token.equalsIgnoreCase("END")) {
			return EndModifier;
		}
		else if (token.equalsIgnoreCase("AUTOMATIC")) {
			return AutomaticModifier;
		}
		else {
			// try type=data syntax
			StringTokenizer tok = new StringTokenizer(token,"=");
			if (tok.hasMoreTokens()) {
				token = tok.nextToken();
				token = token.trim();
				if (token.equalsIgnoreCase("MSEC")) {
					// MSEC = n
					return parseIntegerModifier(tok,"MSEC",StatementModifierType.Periodic);
				}
				else if (token.equalsIgnoreCase("CHOOSE")) {
					// CHOOSE = n
					return parseIntegerModifier(tok,"CHOOSE",StatementModifierType.Choose);
				}
				else if (token.equalsIgnoreCase("CHOOSE_MIN")) {
					// CHOOSE_MIN = n
					return parseIntegerModifier(tok,"CHOOSE_MIN",StatementModifierType.ChooseMinimum);
				}
				else if (token.equalsIgnoreCase("PREVIOUS")) {
					// PREVIOUS = input
					return parseStringModifier(tok,"PREVIOUS",StatementModifierType.PreviousTable);
				}
				else if (token.equalsIgnoreCase("PRIMARY")) {
					// PRIMARY = output
					return parseStringModifier(tok,"PRIMARY",StatementModifierType.PrimaryTable);
				}
			}
		}
		return NoneModifier;
	}

	/**
	 * Example: "MSEC = 10000" gives a Periodic modifier holding Integer 10000. A value that is not
	 * a decimal int, or lies outside int range, is reported as a malformed DSMParseException
	 * rather than a NumberFormatException.
	 */
	private static StatementModifier parseIntegerModifier(StringTokenizer tok, String modifierKeyword, StatementModifierType modifierType) throws DSMParseException {
		// modifier=number
		if (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			token = token.trim();
			Integer data;
			try {
				data = new Integer(token);
				return new StatementModifier(modifierType,data);
			}
			catch (Throwable t) {
				throw new DSMParseException("Statement modifier "+modifierKeyword+" value "+token+" is malformed");
			}
		}
		else {
			throw new DSMParseException("Statement modifier "+modifierKeyword+" is missing value");
		}
	}


	/**
	 * The value is kept as trimmed text with no further checks. "PRIMARY=" with nothing after the
	 * '=' counts as a missing value.
	 */
	private static StatementModifier parseStringModifier(StringTokenizer tok, String modifierKeyword, StatementModifierType modifierType) throws DSMParseException {
		// modifier=name
		if (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			token = token.trim();
			return new StatementModifier(modifierType,token);
		}
		else {
			throw new DSMParseException("Statement modifier "+modifierKeyword+" is missing value");
		}
	}
	/**
	 *	get the first StatementModifier found among the whitespace-separated
	 *	tokens of the specified string.
	 *	If none found, a NoneModifier is returned.
	 */
	public static StatementModifier getModifier(String string) throws DSMParseException {
		// Splits on whitespace, so a type=data spec is recognized here only when written without
		// spaces, e.g. MSEC=500.
		StringTokenizer tok = new StringTokenizer(string);
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			StatementModifier m = fromSpecification(token);
			if (m != NoneModifier) {
				return m;
			}
		}
		return NoneModifier;
	}

	/**
	 *	strip out the first comma-separated specification that yields the given
	 *	modifier instance from a statement.
	 */
	public static String stripModifier(String str, StatementModifier modifier) throws DSMParseException {
		// Matching is by identity, so it succeeds only for the shared instances; modifiers
		// carrying data are new objects on every parse. Example: stripping the Delete modifier
		// from "DELETE,CHOOSE=2" gives ",CHOOSE=2". The matched text is removed wherever it occurs
		// in str, and the separating comma stays.
		StringTokenizer tok = new StringTokenizer(str,",");
		while (tok.hasMoreTokens()) {
			String token = tok.nextToken();
			StatementModifier m = fromSpecification(token);
			if (m == modifier) {
				// found the specification in this action statement
				// remove it from the string and return the rest...
				return str.replace(token,"").trim();
			}
		}
		return str;
	}
	public StatementModifierType getType() {
		return type;
	}
	public Object getData() {
		return data;
	}
}
