/*
 * Collects the parsed statements of one rule program, filing each one in a map chosen by its
 * statement type and keyed by its identifier. Each identifier keeps its statements in insertion
 * order. Queries read these maps to return flat lists per type, single declarations, the kind that
 * declares an identifier, filtered clause statements sorted by line, and the persistent tables
 * linked through a previous-table modifier. A separate attribute list holds program-level settings
 * such as the major version.
 */
package com.ibm.watson.dsm.engine.parser.sql;

import com.ibm.arena.common.attrs.Attribute;
import com.ibm.arena.common.attrs.AttributeList;
import com.ibm.watson.dsm.engine.parser.sql.DSMSQLStatement.StatementType;
import com.ibm.watson.dsm.engine.parser.sql.StatementModifier.StatementModifierType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DSMSQLDefinition {
	/**
	 * Maps an identifier to every statement of one type that uses it.
	 */
	private class DSMListMap extends HashMap<String, List<DSMSQLStatement>> {
		private static final long serialVersionUID = 7162375351401659528L;
	}
    
    DSMListMap actionDeclarations = new DSMListMap();
    DSMListMap persistentDeclarations = new DSMListMap();
    DSMListMap inputDeclarations = new DSMListMap();
    DSMListMap transientDeclarations = new DSMListMap();
    DSMListMap transportDeclarations = new DSMListMap();
    DSMListMap clauseStatements = new DSMListMap();
    DSMListMap initializeStatements = new DSMListMap();
    protected AttributeList attributes = new AttributeList();

    /**
     * Each type named in the switch has its own map, and any other type throws, so every lookup by
     * type fails for values outside these seven.
     */
    private DSMListMap getMap(StatementType type) {
        DSMListMap map = null;
        switch(type) {
            case Action:    map = actionDeclarations;            break;
            case Persistent:map = persistentDeclarations;        break;
            case Input:     map = inputDeclarations;             break;
            case Transient: map = transientDeclarations;         break;
            case Transport: map = transportDeclarations;         break;
            case Clause:    map = clauseStatements;              break;
            case Initialize:map = initializeStatements;          break;
        default:
            throw new RuntimeException("Unexpected statement type " + type);
        }
        return map;
    }

    /**
     * Statements with the same identifier accumulate in one list instead of replacing each other,
     * so duplicates remain for getDeclaration to detect.
     */
    public void addStatement(DSMSQLStatement ps) {
        DSMListMap map = getMap(ps.getType());
        String id = ps.getIdentifier();
        List<DSMSQLStatement> sl = map.get(id);
        if (sl == null) {
            sl = new ArrayList<DSMSQLStatement>();
            map.put(id, sl);
        }
        sl.add(ps);
    }
    
    /**
     * Returns a new flat list that callers may change; its order across identifiers follows
     * HashMap iteration, not source order.
     */
    public List<DSMSQLStatement> getStatements(StatementType type) {
    	List<DSMSQLStatement> statements = new ArrayList<>();
    	DSMListMap map = getMap(type);
    	for (List<DSMSQLStatement> sl: map.values()) 
    		statements.addAll(sl);
    	return statements;
    }    

	/**
	 * Identifiers come out in HashMap key order, and a type with no statements gives an empty
	 * list.
	 */
	public List<String> getIdentifiers(StatementType type) {
		DSMListMap map = getMap(type);
		List<String> identifiers = new ArrayList<>(map.size());
		if (map.size() > 0) {
			for (String id : map.keySet())
				identifiers.add(id);
			return identifiers;
		}
		return identifiers;
	}

	/**
	 * Returns the clause statements that pass three filters, sorted by line number. With type
	 * given, a clause is kept only if its identifier is also declared under that type. With
	 * withMod, every listed modifier type must be on the clause, and None matches a clause with no
	 * modifiers. With withoutMod, a clause carrying any listed type is dropped. Example: withMod
	 * {None} drops every clause that has modifiers, unless one of them has type None.
	 */
	public List<DSMSQLStatement> getClauseStatement(StatementType type, StatementModifierType[] withMod, StatementModifierType[] withoutMod) {
		List<DSMSQLStatement> ls = getStatements(StatementType.Clause);
		// A null type skips the declaration check.
		DSMListMap typedStatements = type == null ? null : getMap(type);
		for (Iterator<DSMSQLStatement> iter = ls.iterator(); iter.hasNext(); ) {
			boolean remove = false;
			DSMSQLStatement s = iter.next();
			if (typedStatements != null && typedStatements.get(s.getIdentifier()) == null) {
				remove = true;
			} else {
				List<StatementModifier> modifiers = s.getModifiers();
				if (withMod != null) {
					remove = false;
					for (int i = 0; !remove && i < withMod.length; ++i) {
						boolean match = false;
						if (modifiers != null && !modifiers.isEmpty()) {
							for (StatementModifier m : modifiers)
								if (m.getType() == withMod[i])
									match = true;
						} else {
							if (withMod[i] == StatementModifierType.None)
								match = true;
						}
						remove = !match;
					}
				}
				if (withoutMod != null && !remove) {
					for (int i = 0; !remove && i < withoutMod.length; ++i) {
						if (modifiers != null && !modifiers.isEmpty()) {
							for (StatementModifier m : modifiers)
								if (m.getType() == withoutMod[i])
									remove = true;
						}
					}
				}
			}
			if (remove)
				iter.remove();
		}
		return DSMSQLStatement.sortByLineNumber(ls);
	}

    /**
     * Returns the stored list itself, or null when the id was never added for that type.
     */
    public List<DSMSQLStatement> getStatements(StatementType type, String id) {
    	DSMListMap map = getMap(type);
        return map.get(id);
	}
    
    /**
     * Returns null when the id has no declaration of this type, and throws when more than one
     * statement is stored under the id.
     */
    public DSMSQLStatement getDeclaration(StatementType type, String id) {
    	DSMListMap map = getMap(type);
        List<DSMSQLStatement> statements = map.get(id);
        if (statements == null)
        	return null;
        if (statements.size() == 0)
        	return null;
        if (statements.size() != 1)
        	throw new RuntimeException("Did not expect more than on declaration with the same id");
        return statements.get(0);
    }

	/**
	 * Checks the kinds in a fixed order (Input, Persistent, Transient, Transport, Action), so an
	 * id declared under several kinds reports the first. Clauses and initializers are not
	 * considered, and an unknown id gives null.
	 */
	public StatementType getDeclaredIdType(String id) {
		if (getStatements(StatementType.Input, id) != null)
			return StatementType.Input;
		if (getStatements(StatementType.Persistent, id) != null)
			return StatementType.Persistent;
		if (getStatements(StatementType.Transient, id) != null)
			return StatementType.Transient;
		if (getStatements(StatementType.Transport, id) != null)
			return StatementType.Transport;
		if (getStatements(StatementType.Action, id) != null)
			return StatementType.Action;
		return null;
	}

	/**
	 * Counts distinct block indexes over all clauses; for example, clauses in blocks 0, 0 and 2
	 * give 2.
	 */
	public int getBlockCount() {
		Set<Integer> indexes = new HashSet<>();
		for (List<DSMSQLStatement> list: clauseStatements.values())
			for (DSMSQLStatement s : list) 
				indexes.add(s.getBlockIndex());
		return indexes.size();
	}

	public void addAttribute(Attribute attr) {
		attributes.add(attr);
	}

	/**
	 * Returns null when the attribute is absent, otherwise its value as parsable text.
	 */
	public String getAttribute(String name) {
		Attribute attr = attributes.getAttribute(name);
		if (attr == null)
			return null;
		return attr.getParsableValue();
	}

	/**
	 * Defaults to 1 when there is no version.major attribute; a non-numeric value makes
	 * Integer.valueOf throw NumberFormatException.
	 */
	public int getMajorVersion() {
		String v = getAttribute("version.major");
		if (v == null)
			return 1;
		return Integer.valueOf(v);
	}

	/**
	 * Gathers the previous-table names that persistent declarations carry as String data on their
	 * PreviousTable modifier; the order follows map iteration.
	 */
	public List<String> getPreviousTables() {
		List<String> prevTables = new ArrayList<>();
		DSMListMap tables = getMap(StatementType.Persistent);
		for (List<DSMSQLStatement> sl: tables.values()) {
			for (DSMSQLStatement s: sl) {
				StatementModifier m = s.getModifier(StatementModifierType.PreviousTable);
				if (m != null) {
					Object o = m.getData();
					if (o instanceof String) {
						String table = (String)o;
						prevTables.add(table);
					}
				}
			}
		}  
		return prevTables;
	}
	/**
	 * Reverse of getPreviousTables: returns the identifier of the first persistent declaration
	 * whose PreviousTable modifier names prevTable, or null if none does.
	 */
	public String getPrimaryTable(String prevTable) {
		DSMListMap tables = getMap(StatementType.Persistent);
		for (List<DSMSQLStatement> sl: tables.values()) {
			for (DSMSQLStatement s: sl) {
				StatementModifier m = s.getModifier(StatementModifierType.PreviousTable);
				if (m != null) {
					Object o = m.getData();
					if (o instanceof String) {
						String table = (String)o;
						if (table.equals(prevTable))
							return s.identifier;
					}
				}
			}
		} 
		return null;
	}
	
}
