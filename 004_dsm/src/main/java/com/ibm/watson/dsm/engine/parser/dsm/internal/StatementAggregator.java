/*
 * Collects a DSM program's table declarations and rules as parser callbacks arrive, and keeps
 * everything to be emitted in the statements list in source order. Only one table declaration
 * (currentTupleDecl) or rule (currentRule) is open at a time, so each begin call must be followed
 * by its attribute calls and then the matching end call. Rendering walks the statements, inserts
 * automatic table declarations and initializations at the synthetic clause marker placed before
 * the first rule, and gathers every DSMException into one DSMParseException.
 */
package com.ibm.watson.dsm.engine.parser.dsm.internal;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.engine.parser.sql.DSMParseException;
import com.ibm.watson.dsm.platform.tuples.IColumnDescriptor;
import com.ibm.watson.dsm.platform.tuples.TupleEntryType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.antlr.runtime.tree.Tree;

/**
 * This class is a helper class for constructing the SQL version of RULE_STATEMENT and TABLE_DECLARATION elements
 * of a DSM program
 *
 */
public class StatementAggregator {
	
	final static int RULE_LANGUAGE_VERSION_1 = 1;
	final static int RULE_LANGUAGE_VERSION_2 = 2;
	
    /**
     * Completed declarations in order. Every table lookup here searches this list, so a table is
     * visible only after endTableDecl.
     */
    List<TupleDecl> tupleDeclarations = new ArrayList<TupleDecl>();
    List<ParsedRule> rules = new ArrayList<ParsedRule>();
    /**
     * Everything that will be rendered, in order, including synthetic clause and block markers.
     */
    List<IDSMStatement> statements = new ArrayList<IDSMStatement>();
    
    /**
     * Stays at version 1 unless setRuleVersion2 is called, which only changes the SQL header and
     * the persistent-table marking in toSQLRuleString.
     */
    int ruleLanguageVersion = RULE_LANGUAGE_VERSION_1;
    public boolean sawTransient = false;
    
    
    public void setRuleVersion2(){
    	this.ruleLanguageVersion = RULE_LANGUAGE_VERSION_2;
    }
    
    public boolean isRuleVersion2(){
    	if(ruleLanguageVersion == RULE_LANGUAGE_VERSION_2){
    		return true;
    	}
    	return false;
    }


	/**
	 * Non-null only between beginRule and endAppendRule or endDeleteRule. The delegating methods
	 * without an explicit check throw NullPointerException outside that window.
	 */
	ParsedRule currentRule = null;
	TupleDecl currentTupleDecl = null;
    
    public void setRuleMsecModifier(int msec) {
    	currentRule.setMsecModififer(msec);
    }
    
    
    public void setRuleEndModifier(boolean value) {
    	currentRule.setEndModifier(value);
    }
    
    public void addRuleCondition(Tree expr) {
    	currentRule.addCondition(expr);
    }

    /**
     * The table must already be declared, matched case-insensitively. Any rule still open is
     * replaced without being recorded.
     */
    public void beginRule(Tree node, String tableID, List<Tree> tupleExpr, Tree destination) {
    	List<IColumnDescriptor> columns = getDeclaredColumns(tableID);
    	if(columns == null) {
    		throw new RuntimeException("Adding rule referencing undeclared table " + tableID);
    	}
    	currentRule = new ParsedRule(this, node, tableID, tupleExpr, destination);
    }

    
    public TupleDecl getCurrentLHSTuple() {
    	if(currentRule == null) {
    		return null;
    	}
    	// Matching below uses case-sensitive equals, so the rule's table id must equal the
    	// declared name exactly to be found.
    	String tableID = currentRule.getAssignedTableID();
        Iterator<TupleDecl> iter = tupleDeclarations.iterator();
        while(iter.hasNext()) {
        	TupleDecl td = iter.next();
        	if(td.tableName.equals(tableID)) {
        		return td;
        	}
        }
        return null;
    }
    
    /**
     * Valid only between beginTableDecl and endTableDecl, because currentTupleDecl is null
     * otherwise.
     */
    public void addTableColumn(String id, String typeName, int dim) {
    	currentTupleDecl.addColumn(id, typeName, dim);
    }
    
    public boolean currentTableHasColumn(String columnName) {
    	// A column counts as present exactly when its reported type is not Undefined.
    	if(currentTupleDecl.getColumnType(columnName) != TupleEntryType.Undefined) {
    		return true;
    	}
    	return false;
    }
    
    public void beginTableDecl(String id, String typeName) {
    	currentTupleDecl = new TupleDecl(id, typeName);
    }
    
    /**
     * Adding to both lists makes the table available to lookups and queues it for rendering.
     * Clearing the field ends the declaration.
     */
    public void endTableDecl() {
    	tupleDeclarations.add(currentTupleDecl);
    	statements.add(currentTupleDecl);
    	currentTupleDecl = null;
    }
    
    public void endAppendRule() {
    	currentRule.setAppend(true);
    	// Only the first completed rule inserts the clause marker ahead of it. For declarations A
    	// and B followed by rules R1 and R2, statements become [A, B, clause, R1, R2].
    	if(rules.size() == 0) {
    		statements.add(new SyntheticClauseStatement());
    	}
    	rules.add(currentRule);
    	statements.add(currentRule);
    	currentRule = null;
    }
    
    public void endDeleteRule() {
    	// Same recording as endAppendRule, but the rule is marked as a delete rule.
    	currentRule.setAppend(false);
    	if(rules.size() == 0) {
    		statements.add(new SyntheticClauseStatement());
    	}
    	rules.add(currentRule);
    	statements.add(currentRule);
    	currentRule = null;
    }
    
    /**
     * Denotes the end of a group of rules by recording a block statement. Nothing is recorded
     * if no rule is in progress and no rule has been added yet.
     */
    public void recordBlock() {
    	if ( this.currentRule == null && this.rules.size() == 0 )
    	{
    	   return;
    	}
    	statements.add(new SyntheticBlockStatement());
    }
    
    /**
     * Each statement renders as "// " plus its rule text, a newline and its SQL, followed by a
     * blank line. When a statement fails, rendering continues so that all errors are reported
     * together.
     */
    public String toSQLRuleString() throws DSMParseException {
        StringBuilder sb = new StringBuilder();
        DSMParseException dpe = null;
        
        if ( isRuleVersion2() ) {
        	// Runs before any statement is rendered, so every persistent declaration is flagged
        	// before its text is produced.
        	markAllPersistentAsNeedingPrevious();
        	sb.append("ATTRIBUTES");
        	sb.append('\n');
            sb.append("version.major");
            sb.append("=");
            sb.append("2;\n");
        }
        
        for ( IDSMStatement s : statements)
        {
           try 
           {
        	   if ( s instanceof SyntheticClauseStatement ) 
        	   {
        		   // The automatic output lands just before the clause marker's own text, which
        		   // renders as an empty comment line followed by CLAUSE.
        		   List<IDSMStatement> autoDecls = getAutomaticTableDeclarations();
        		   for ( IDSMStatement td : autoDecls)
        		   {
        			   sb.append("// Automatically inserted declaration(s):\n// ");
        			   sb.append(td.toRuleString());
        			   sb.append('\n');
        			   sb.append(td.toSQLRuleString());
        			   sb.append("\n\n");
        		   }
        		   
        		   List<IDSMStatement> autoInit = getAutomaticIinitializeRules();
        		   for ( IDSMStatement td : autoInit)
        		   {
        			   sb.append("// Automatically inserted initialization(s): \n// ");
        			   sb.append(td.toRuleString());
        			   sb.append('\n');
        			   sb.append(td.toSQLRuleString());
        			   sb.append("\n\n");
        		   }
        	   }
        	   
        		sb.append("// ");   
        		sb.append(s.toRuleString());
        		sb.append("\n");
        		sb.append(s.toSQLRuleString());
           }
           catch (DSMException e) 
           {
        	  // The first failure creates the exception from its message, and later failures are
        	  // appended to it.
        	  if ( dpe == null )
        	  {
        		  dpe = new DSMParseException(e.getLocalizedMessage());
        	  }
        	  else 
        	  {
        		  dpe.append(e);
        	  }
           }
           // Appended even after a failed statement, so the separation between statements stays
           // the same.
           sb.append("\n\n");
        }
        if ( dpe != null )
        {
        	throw dpe;
        }
        return sb.toString();
    }
    
    private void markAllPersistentAsNeedingPrevious() {
		for ( TupleDecl td : tupleDeclarations ){
			if ( td.isPersistent() ){
				td.setNeedsPrevious();
			}
		}
	}

	/**
	 * Joins each statement's rule text with a newline. The clause marker adds an empty line, and
	 * errors are gathered the same way as in toSQLRuleString.
	 */
	public String toRuleString() throws DSMParseException {
        DSMParseException dpe = null;
        StringBuilder sb = new StringBuilder();
        for ( Iterator<IDSMStatement> iter1 = statements.iterator(); iter1.hasNext(); ) {
           IDSMStatement s = iter1.next();
           try 
           {
              sb.append(s.toRuleString());
           }
           catch (DSMException e) 
           {
        	  if ( dpe == null )
        	  {
        		  dpe = new DSMParseException(e.getLocalizedMessage());
        	  }
        	  else 
        	  {
        		  dpe.append(e);
        	  }
           }
            sb.append("\n");
        }
        if ( dpe != null )
        {
        	// throw an error if something went wrong
        	throw dpe;
        }
        return sb.toString();
    }
    
    /**
     * Case-insensitive and first match wins. Null means the table is undeclared, which beginRule
     * treats as an error.
     */
    public List<IColumnDescriptor> getDeclaredColumns(String tableID) {
        for ( Iterator<TupleDecl> iter = tupleDeclarations.iterator(); iter.hasNext(); ) {
            TupleDecl td = iter.next();
            if(td.tableName.equalsIgnoreCase(tableID)) {
                return td.columns;
            }
        }
        return null;
    }

    /**
     * Returns null for an unknown table or an index at or past the column count. A negative index
     * still throws from List.get.
     */
    public IColumnDescriptor getDeclaredColumn(String tableID, int i) {
        List<IColumnDescriptor> col = getDeclaredColumns(tableID);
        if(col == null) {
            return null;
        } else if(col.size() <= i) {
            return null;
        } else {
            return col.get(i);
        }
    }

    public void appendRuleJoinTupleID(String value, IColumnDescriptor cd) {
        currentRule.appendJoinTupleID(value,cd);
    }

    public void appendRuleJoinTupleLiteral(String value, IColumnDescriptor cd) {
        currentRule.appendJointTupleLiteral(value,cd);
    }

    public TupleDecl getTupleDeclaration(String tableID) {
        for ( Iterator<TupleDecl> iter = tupleDeclarations.iterator(); iter.hasNext(); ) {
            TupleDecl td = iter.next();
            if(td.tableName.equalsIgnoreCase(tableID)) {
                return td;
            }
        }
        return null;
    }

    public void addJoin(String tableName, boolean isNot, boolean isPrevious, int lineNumber) throws DSMException {
         // Unlike the delegating setters above, this one fails with a clear message when no rule
         // is open.
         if ( currentRule == null ) throw new RuntimeException("beginRule() must have been called before this method");
         currentRule.addJoin(tableName, isNot, isPrevious, lineNumber);
    }

    public void setRuleJoinSourceID(String id, IColumnDescriptor cd) {
        if ( currentRule == null ) throw new RuntimeException("beginRule() must have been called before this method");
        currentRule.setRuleJoinSourceID(id,cd);
    }

    public void setRuleJoinSourceLiteral(String value, IColumnDescriptor cd) {
        if ( currentRule == null ) throw new RuntimeException("beginRule() must have been called before this method");
        currentRule.setRuleJoinSourceLiteral(value,cd);
    }

    public void appendRuleJoinAttributeID(String attrName, String id, IColumnDescriptor cd) {
          if ( currentRule == null ) throw new RuntimeException("beginRule() must have been called before this method");
          currentRule.appendRuleJoinAttributeID(attrName,id,cd);
    }

    public void appendRuleJoinAttributeLiteral(String attrName, String value, IColumnDescriptor cd) {
          if ( currentRule == null ) throw new RuntimeException("beginRule() must have been called before this method");
          currentRule.appendRuleJoinAttributeLiteral(attrName,value,cd);
    }

    /**
     * An unknown table yields Undefined, the same value as an unknown column, so callers cannot
     * tell the two apart.
     */
    public TupleEntryType getColumnType(String tableID, String columnName) {
        TupleDecl td = getTupleDeclaration(tableID);
        if(td == null) {
            return TupleEntryType.Undefined;
        } else {
            return td.getColumnType(columnName);
        }
    }

    public void recordLHSColumnAggregate(String id, int lhsColumnIndex) {
        currentRule.recordLHSColumnAggregate(id, lhsColumnIndex);
    }

    public void recordLHSColumnIDReference(String id, int lhsColumnIndex) {
        currentRule.recordLHSColumnIDReference(id,lhsColumnIndex);
    }

	/**
	 * Returns the open rule's type-check messages and is valid only while a rule is open.
	 */
	public List<String> typeCheckRule() {
		if ( currentRule == null ) throw new RuntimeException("Must be called between addRule() and end*Rule()");
		return currentRule.typeCheck();
	}

	public void setRuleChooseModifier(int requested, int min) {
		currentRule.setChooseModifier(requested,min);
	}

	/**
	 * Returns the automatically inserted initialization rules that are emitted before the first
	 * rule of the DSM program: creation and loading of an internal dummy table.
	 * @return the initialization statements
	 */
	private List<IDSMStatement> getAutomaticIinitializeRules() 
	{
		// This local list shadows the field of the same name, so nothing is added to the program's
		// statements.
		List<IDSMStatement> statements = new ArrayList<IDSMStatement>();
		String sql = "CREATE TABLE DUMMIE_INTERNAL_ (X int)";
		IDSMStatement s = new AutomaticInitializeRule("DUMMIE_INTERNAL_", "// Create dummy table", sql);
		statements.add(s);
		
		// The insert comes after the create because the table must exist before it can be loaded.
		sql = "INSERT INTO DUMMIE_INTERNAL_ VALUES (1)";
		s = new AutomaticInitializeRule("DUMMIE_INTERNAL_", "// Load dummy table for SELECT", sql);
		statements.add(s);
		
		return statements;
	}
	
	/**
	 * Returns the automatically inserted table declarations that are emitted before the first
	 * rule of the DSM program: one paired declaration for each paired table that is not itself
	 * a previous table.
	 * @return the table declaration statements
	 */
	private List<IDSMStatement> getAutomaticTableDeclarations() 
	{
		List<IDSMStatement> tupleDecls = new ArrayList<IDSMStatement>();
		for ( Iterator<TupleDecl> iter1 = tupleDeclarations.iterator(); iter1.hasNext(); ) 
		{
           TupleDecl td = iter1.next();
           // Previous tables are skipped, so only the base table of a pair produces a declaration.
           if ( !td.isPrevious() && td.isPaired() )
           {
        	   // These copies are not added to tupleDeclarations, so table lookups never find
        	   // them. They are rebuilt each time a clause marker is rendered.
        	   TupleDecl decl = new TupleDecl(td.getPairedTableName(), td);
        	   tupleDecls.add(decl);
           }		
		}
		return tupleDecls;
	}
	
}
