package com.ibm.watson.dsm.engine.parser.sql;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 *	A parsed SQL statement in a Declarative State Machine state.
 *
 *	Type of statements supported by the parser are:
 *	<LI> State transition action statements
 *	<LI> State attributes statements
 *	<LI> Transient data statements (temporary working tables)
 *	<LI> State transition clause statements
 *
 */
public class DSMSQLStatement
{
    /**
     * Identifies the types of statement construct supported.
     */
    public static enum StatementType
    {
        /**
         * Constant order fixes each type's ordinal. Adding new types at the end leaves the
         * ordinals of existing types unchanged.
         */
        Action,         // an executable statement for a state transition action
        Persistent,     // state persistent data definition
        Input,          // an input proxy table definition
        Transient,      // a transient working table definition
        Transport,      // a sharedData transport for remote peers
        Clause,         // a state transition clause definition
        Attributes,     // state attributes
        Initialize,     // statements for state initialization
    }

    /** the type of this SQL statement */
    protected final StatementType type;
    /** the identifier for the statement construct */
    protected final String identifier;
    /** the SQL statement */
    protected String sqlStatement;
    /** the modifiers that apply to the SQL statement */
    protected final List<com.ibm.watson.dsm.engine.parser.sql.StatementModifier> modifiers;
    /** the line number in the source file where the statement started */
    protected final int lineNumber;
    /** the block index of which opening tag this statement belongs to, if any */
    protected final int blockIndex;

    // private class used with Collections.sort() to sort Statements in order of LineNumber.
    private static class LineNumberComparator implements Comparator<DSMSQLStatement>
    {
        /**
         * Orders by ascending lineNumber alone. Identifier, type and block index play no part in
         * the order.
         */
        public int compare(DSMSQLStatement s1, DSMSQLStatement s2)
        {
            return (s1.lineNumber < s2.lineNumber) ? -1 : ((s1.lineNumber == s2.lineNumber) ? 0 : 1);
        }
    }

    /**
     * Combines the same six fields that equals compares, so equal statements hash alike.
     * sqlStatement is not final and replaceSQL changes it, which changes the hash. Rewrite a
     * statement only while it is not a key in a hash-based collection.
     */
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.blockIndex;
        result = prime
                * result
                + ((this.identifier == null) ? 0 : this.identifier.hashCode());
        result = prime * result + this.lineNumber;
        result = prime * result
                + ((this.modifiers == null) ? 0 : this.modifiers.hashCode());
        result = prime * result
                + ((this.sqlStatement == null) ? 0 : this.sqlStatement.hashCode());
        result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
        return result;
    }
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match: a subclass instance is never equal to a plain DSMSQLStatement, even
        // when every field matches.
        if (this.getClass() != obj.getClass())
            return false;
        DSMSQLStatement other = (DSMSQLStatement) obj;
        if (this.blockIndex != other.blockIndex)
            return false;
        if (this.identifier == null)
        {
            if (other.identifier != null)
                return false;
        }
        else if (!this.identifier.equals(other.identifier))
            return false;
        if (this.lineNumber != other.lineNumber)
            return false;
        if (this.modifiers == null)
        {
            if (other.modifiers != null)
                return false;
        }
        else if (!this.modifiers.equals(other.modifiers))
            return false;
        if (this.sqlStatement == null)
        {
            if (other.sqlStatement != null)
                return false;
        }
        else if (!this.sqlStatement.equals(other.sqlStatement))
            return false;
        if (this.type == null)
        {
            if (other.type != null)
                return false;
        }
        else if (!this.type.equals(other.type))
            return false;
        return true;
    }
    /**
     * The modifiers list is stored as passed, not copied, so later changes to that list show
     * through getModifiers, equals and hashCode. It may be null.
     */
    public DSMSQLStatement(StatementType type, String identifier, String sql, List<com.ibm.watson.dsm.engine.parser.sql.StatementModifier> modifiers,
            int lineNo, int blockIndex)
    {
        this.type = type;
        this.identifier = identifier;
        this.sqlStatement = sql;
        this.modifiers = modifiers;
        this.lineNumber = lineNo;
        this.blockIndex = blockIndex;
    }

    static final LineNumberComparator lineSorter = new LineNumberComparator();
    /**
     * Sort a list of DSMSQLStatements in order of their line numbers in the
     * original DSM SQL source file.
     */
    public static List<DSMSQLStatement> sortByLineNumber(List<DSMSQLStatement> statements)
    {
        // Sorts the given list in place and returns that same object, so the argument must be a
        // modifiable list.
        Collections.sort(statements, lineSorter);
        return statements;
    }
    /**
     * get the StatementType for this statement
     * @return the type
     */
    public StatementType getType()
    {
        return type;
    }
    /**
     * get the identifier of this statement
     * @return the identifier
     */
    public String getIdentifier() {
        return identifier;
    }
    /**
     * Get the SQL statement string for this statement component.
     * @return the sqlStatement
     */
    public String getSqlStatement() {
        return sqlStatement;
    }
    /**
     * get the list of modifiers that apply to this statement
     * @return the modifiers
     */
    public List<StatementModifier> getModifiers() {
        return modifiers;
    }
    /**
     * get the line number where this statement was parsed.
     * @return the lineNumber
     */
    public int getLineNumber() {
        return lineNumber;
    }
    public String toString()
    {
        return getClass().getSimpleName() + ": id=" + getIdentifier() +
                ", mod=" + String.valueOf(modifiers) +
                ", sql=" + getSqlStatement();
    }
    /**
     * check if this SQL statement has the specified modifier.
     * @param mod identifies the type of modifier we're checking for
     * @return true if this statement has the specified modifier
     */
    public boolean hasModifier(StatementModifier.StatementModifierType mod) {
        if (getModifier(mod) != null) {
            return true;
        }
        return false;
    }
    /**
     * get the specified modifier for the SQL statement (if any)
     * @param mod identifies the type of modifier we're looking for
     * @return the modifier, or null if not found
     */
    public StatementModifier getModifier(StatementModifier.StatementModifierType mod) {
        // A null modifier list counts as no modifiers. When several modifiers share the requested
        // type, the first one in the list is returned.
        if (modifiers != null) {
            Iterator<StatementModifier> iter = modifiers.iterator();
            while (iter.hasNext()) {
                StatementModifier sm = iter.next();
                if (sm.getType() == mod) {
                    return sm;
                }
            }
        }
        return null;
    }
    /**
     * get the block index of which opening tag this statement belongs to, if any.
     * This can be used to locate the containing block
     * @return the block index
     */
    public int getBlockIndex() {
        return blockIndex;
    }
    /**
     * Replace any substrings in the statement text that match the regex pattern with a replacement string.
     * @param expr
     * @param substitute
     */
    public void replaceSQL(String expr, String substitute)
    {
        // expr is a regular expression and substitute follows String.replaceAll rules, so '$' and
        // '\' in it refer to groups or escape. Wrap literal text with Matcher.quoteReplacement. A
        // null statement text throws NullPointerException here.
        sqlStatement = sqlStatement.replaceAll(expr, substitute);
    }
    /**
     * check if this statement is marked as automatic
     */
    public boolean isAutomatic()
    {
        // Same result as hasModifier(StatementModifierType.Automatic).
        if (getModifier(StatementModifier.StatementModifierType.Automatic) != null)
        {
            return true;
        }
        return false;
    }
}
