/*
 * Holds one parsed rule: the assigned table and its column expressions, plus an ordered list of
 * join members, each with positional columns, an optional source and attributes. The tree walker
 * fills the rule through addJoin and then the append/set methods, which always act on the most
 * recently added member, so addJoin must come first. toRuleString prints the rule back in rule
 * syntax, and toSQLRuleString turns it into a SELECT. Both emitters share buildExpressionAndType,
 * which resolves symbols against the join members in list order. typeCheck compares expressions
 * and join members with the declared columns and gathers the errors as messages.
 */
package com.ibm.watson.dsm.engine.parser.dsm.internal;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.engine.EngineLogger;
import com.ibm.watson.dsm.engine.parser.sql.DSMParseException;
import com.ibm.watson.dsm.platform.tuples.IColumnDescriptor;
import com.ibm.watson.dsm.platform.tuples.TupleEntryType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.tree.Tree;

/**
 * A rule object is built up by the walker and then read through the emitters. toSQLRuleString
 * reorders joinList as a side effect, so later symbol lookups search the positive members first.
 */
class ParsedRule implements IDSMStatement {
  /**
   * Used in SQL mode when either operand of '+' is a string, so "a" + x becomes 'a' || alias.col.
   */
  static final String SQL_STRING_CONCAT_OPERATOR = "||";
  /**
   * Selected as TOC_INTERNAL_ when the assigned tuple declares a 'time' attribute.
   */
  static final String SQL_TIMESTAMP_FUNCTION = "CURRENT_TIMESTAMP";

  /**
   * A column, source or attribute value of a join member, either a literal or a symbol.
   */
  private static class ColumnJoinSpec {
    /**
     * Chooses the matching rule: literals are compared by value in SQL, while symbols are matched
     * by name with other specs.
     */
    boolean isLiteral;
    /**
     * Raw text as parsed: a literal may keep its double quotes, and "*" marks a column that is
     * excluded from joins and type checks.
     */
    String columnValue;

    /**
     * Can be null; the pair builders then raise a "was not declared" parse error instead of
     * failing on getName().
     */
    IColumnDescriptor columnDescriptor;

    ColumnJoinSpec(String columnSpec, boolean isLiteral, IColumnDescriptor cd) {
      this.isLiteral = isLiteral;
      this.columnValue = columnSpec;
      this.columnDescriptor = cd;
    }

    /**
     * Symbol names compare case-insensitively, and a literal never matches, even when its text
     * equals the symbol.
     */
    public boolean isSymbolMatch(String symbol) {
      if (!isLiteral && columnValue.equalsIgnoreCase(symbol)) {
        return true;
      }
      return false;
    }

    @Override
    public String toString() {
      return columnValue;
    }
  }

  /**
   * JoinMember
   * 
   * <p>Stores the information for an instance of a table represented in 'column position.'</p>
   */
  public static class JoinMember {
    /**
     * Gives access to the statement aggregator, which holds declarations and is needed for column
     * and paired-table lookups.
     */
    public ParsedRule rule; // parent rule
    public boolean isNot = false;
    /**
     * Real table read in SQL; for a prev member this is the paired table of the declaration, not
     * the declared tuple name.
     */
    private String tableID;
    /**
     * Name used in SQL column references, for example T or T1 when the same table is joined twice
     * in a rule.
     */
    private String tableAlias = null;
    /**
     * Order matters: entry i is resolved against declared column i of declaredTupleID.
     */
    private List<ColumnJoinSpec> columns = new ArrayList<>();
    public ColumnJoinSpec source = null;
    /**
     * A HashMap, so attribute iteration order (in toString, getAllColumnSpecs and SQL pair output)
     * is unspecified.
     */
    public Map<String, ColumnJoinSpec> attributeDefinitions = new HashMap<>();
    private int lineNumber;
    private boolean isPrevious;
    /**
     * Name as written in the rule; declarations and column types are always looked up by this,
     * even for prev members.
     */
    private String declaredTupleID;


    JoinMember(ParsedRule rule, String declaredTupleID, int aliasIndex, boolean isNot,
        boolean isPrevious, int lineNumber) throws DSMException {
      this.rule = rule;
      // A prev member reads the paired table of the declaration; a missing declaration aborts
      // construction with a DSMException.
      if (isPrevious) {
        TupleDecl td = rule.getStatementAggregator().getTupleDeclaration(declaredTupleID);
        if (td == null)
          throw new DSMException("Could not find declaration for table " + declaredTupleID);
        this.tableID = td.getPairedTableName();
      } else
        this.tableID = declaredTupleID;
      this.declaredTupleID = declaredTupleID;
      // Alias example: tableID T with aliasIndex 0 stays "T", and with aliasIndex 2 becomes "T2".
      if (aliasIndex <= 0)
        tableAlias = this.tableID;
      else
        this.tableAlias = this.tableID + aliasIndex;
      this.isNot = isNot;
      this.isPrevious = isPrevious;
      this.lineNumber = lineNumber;
    }

    /**
     * Each appended value takes the next column position, so literals and symbols must be appended
     * in declared column order.
     */
    public void appendColumnLiteral(String value, IColumnDescriptor cd) {
      columns.add(new ColumnJoinSpec(value, true, cd));
    }

    public void appendColumnSymbol(String value, IColumnDescriptor cd) {
      columns.add(new ColumnJoinSpec(value, false, cd));
    }

    /**
     * A member has at most one source; a second call replaces the first.
     */
    public void setSourceLiteral(String value, IColumnDescriptor cd) {
      source = new ColumnJoinSpec(value, true, cd);
    }

    public void setSourceSymbol(String value, IColumnDescriptor cd) {
      source = new ColumnJoinSpec(value, false, cd);
    }

    /**
     * Reusing an attribute name replaces the earlier definition, because the map keeps one spec
     * per name.
     */
    public void appendAttributeLiteral(String attrName, String value, IColumnDescriptor cd) {
      attributeDefinitions.put(attrName, new ColumnJoinSpec(value, true, cd));
    }

    public void appendAttributeSymbol(String attrName, String id, IColumnDescriptor cd) {
      attributeDefinitions.put(attrName, new ColumnJoinSpec(id, false, cd));
    }

    /**
     * Returns a List<ColumnJoinSpec> containing all the column specifications for the JoinMember.
     * This includes the column list, any source definitions and any attribute definitions.
     * 
     * @return List<ColumnJoinSpec> for all columns
     */
    public List<ColumnJoinSpec> getAllColumnSpecs() {
      // The order is positional columns, then the source, then attributes; typeCheck pairs the
      // first entries of this list with the declared columns by position.
      List<ColumnJoinSpec> allColSpecs = new ArrayList<>();
      allColSpecs.addAll(this.columns);
      if (source != null)
        allColSpecs.add(source);
      Iterator<String> attrIter = this.attributeDefinitions.keySet().iterator();
      while (attrIter.hasNext()) {
        String attrName = attrIter.next();
        ColumnJoinSpec spec = attributeDefinitions.get(attrName);
        allColSpecs.add(spec);
      }
      return allColSpecs;
    }

    /**
     * Returns the bare column name (no alias) that a symbol binds to in this member, or null if
     * the member does not bind it. Positional columns are searched first and take priority over
     * the source and then the attributes.
     */
    public String getColumnNameForSymbol(String symbol) throws DSMException {
      Iterator<ColumnJoinSpec> colIter = columns.iterator();
      // Counts every position, literals included, so the index matches the declared column index.
      int i = 0;
      while (colIter.hasNext()) {
        ColumnJoinSpec columnSpec = colIter.next();
        if (columnSpec.isSymbolMatch(symbol)) {
          IColumnDescriptor cd =
              this.rule.statementAggregator.getDeclaredColumn(declaredTupleID, i);
          // A symbol in a position with no declared column becomes a parse error that carries the
          // rule's source position.
          if (cd == null)
            rule.throwException("Column #" + (i + 1) + " in table " + this.tableID
                + " referenced as " + columnSpec.columnValue + " but was not declared");
          return cd.getName();
        }
        i++;
      }
      // check the source definition
      if (source != null && source.isSymbolMatch(symbol))
        return "SRC_INTERNAL_";
      // check the attribute definitions
      Iterator<String> attrIter = attributeDefinitions.keySet().iterator();
      while (attrIter.hasNext()) {
        String attrName = attrIter.next();
        ColumnJoinSpec spec = attributeDefinitions.get(attrName);
        if (spec.isSymbolMatch(symbol)) {
          // Attribute names map to internal column names through TupleDecl; an unmappable
          // attribute is an unchecked failure, not a DSMException.
          String colName = TupleDecl.mapAttributeToColumnName(attrName);
          if (colName == null)
            throw new RuntimeException("Could not get column name for attribute " + attrName);
          return colName;
        }
      }
      return null;
    }

    /**
     * Prefixing with the alias rather than the table keeps self-joins distinct, for example T.c
     * versus T1.c.
     */
    private String getFullColumnName(String column) {
      return tableAlias + "." + column;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      if (isNot)
        sb.append("not ");
      if (isPrevious) {
        sb.append("prev ");
        sb.append(this.declaredTupleID);
      } else
        sb.append(tableID);
      // Literal columns print their raw text, so double-quoted rule strings keep their quotes.
      sb.append(parenthesize(columns));
      if (this.source != null) {
        sb.append("@");
        sb.append(source.toString());
      }
      if (this.attributeDefinitions.size() > 0) {
        sb.append("[");
        Iterator<String> iter = this.attributeDefinitions.keySet().iterator();
        int i = 0;
        while (iter.hasNext()) {
          // The counter only controls the separator, so that attribute pairs are written as
          // a=1,b=2 with no trailing comma.
          if (i != 0)
            sb.append(",");
          String attrName = iter.next();
          String value = attributeDefinitions.get(attrName).toString();
          sb.append(attrName);
          sb.append("=");
          sb.append(value);
          i++;
        }
        sb.append("]");
      }
      return sb.toString();
    }

    public int getColumnCount() {
      return columns.size();
    }

    public boolean isPrevious() {
      return isPrevious;
    }


    public String getTableID() {
      return tableID;
    }

    public String getDeclaredTupleID() {
      return this.declaredTupleID;
    }
  }

  /**
   * Joins the toString() of each element with ", " inside parentheses, for example [a, 5] gives
   * "(a, 5)" and an empty list gives "()". A null element would throw.
   */
  public static String parenthesize(List<? extends Object> strings) {
    StringBuilder sb = new StringBuilder("(");
    Iterator<? extends Object> iter = strings.iterator();
    int i = 0;
    while (iter.hasNext()) {
      if (i != 0)
        sb.append(", ");
      sb.append(iter.next().toString());
      i++;
    }
    sb.append(")");
    return sb.toString();
  }

  public StatementAggregator getStatementAggregator() {
    return this.statementAggregator;
  }


  /**
   * StringPair
   * 
   * <p>String tuple helper class
   */
  private static class StringPair {
    /**
     * Meaning depends on the caller: column and value for comparisons, or table and alias for NOT
     * EXISTS sources.
     */
    String s1;
    String s2;

    StringPair(String s1, String s2) {
      this.s1 = s1;
      this.s2 = s2;
    }
  }

  private StatementAggregator statementAggregator;

  /**
   * Its getLine() supplies the position prefix of parse errors raised through throwException.
   */
  private Tree ruleNode;
  private String lhsTableID;
  /**
   * One expression tree per declared column of lhsTableID, in declared order; toSQLRuleString
   * indexes it by column position.
   */
  private List<Tree> lhsColumns;
  /**
   * Only read when non-null; a TRANSPORT target requires it in SQL mode.
   */
  private Tree destinationExpr;
  private boolean isAppend = true; // true for insert, false for delete
  /**
   * Kept in parse order until toSQLRuleString moves the negated members to the end.
   */
  private List<JoinMember> joinList = new ArrayList<>();
  private Tree conditionExpr = null;

  /**
   * Only values above zero are emitted in either output form, so the default -1 means no MSEC
   * modifier.
   */
  private int msec = -1;
  /**
   * Picks "+=" over ":=" in rule text and adds END to the SQL header.
   */
  private boolean end = false;

  /**
   * Symbols used inside aggregates; any entry here switches on GROUP BY generation.
   */
  List<String> lhsAggregatedSymbols = new ArrayList<>();
  /**
   * Symbols referenced by the assigned column expressions, in first-seen order, used to build
   * GROUP BY.
   */
  private List<String> lhsColumnReferences = new ArrayList<>();

  /**
   * Rule-wide counter rather than a per-table one, so suffixes grow across all repeated tables in
   * the rule.
   */
  private int aliasIndex = 0;

  private ChooseModifier chooseModifier;

  public ParsedRule(StatementAggregator statementAggregator, Tree ruleNode, String tableID,
      List<Tree> tupleExpr, Tree destinationExpr) {
    this.statementAggregator = statementAggregator;
    this.ruleNode = ruleNode;
    this.lhsTableID = tableID;
    this.lhsColumns = tupleExpr;
    this.destinationExpr = destinationExpr;
  }

  public void setMsecModififer(int msec) {
    this.msec = msec;
  }

  /**
   * Replaces any earlier choose modifier; the minimum is only printed when it is greater than 1.
   */
  public void setChooseModifier(int requested, int min) {
    this.chooseModifier = new ChooseModifier(requested, min);
  }

  public ChooseModifier getChooseModifier() {
    return this.chooseModifier;
  }

  public void setEndModifier(boolean value) {
    this.end = value;
  }

  /**
   * Only one condition is kept, so a later call replaces the earlier one.
   */
  public void addCondition(Tree expr) {
    this.conditionExpr = expr;
  }

  /**
   * Appends a join member and picks its alias. If any earlier member has the same declared tuple
   * (case-insensitive) and the same prev flag, the rule-wide aliasIndex is incremented first.
   * Example: joins T, U, U, T give aliases T, U, U1 and T2, because the counter went 0, 0, 1, 2.
   */
  public void addJoin(String tableID, boolean isNot, boolean isPrevious, int lineNumber)
      throws DSMException {
    Iterator<JoinMember> iter = joinList.iterator();
    while (iter.hasNext()) {
      JoinMember jm = iter.next();
      // Members on the same declared tuple read the same table when both are prev or both are not.
      if (jm.declaredTupleID.equalsIgnoreCase(tableID) && jm.isPrevious == isPrevious) {
        aliasIndex++;
        // One match is enough to bump the counter once, whatever the number of earlier matches.
        break;
      }
    }
    JoinMember jm = new JoinMember(this, tableID, aliasIndex, isNot, isPrevious, lineNumber);
    this.joinList.add(jm);
  }

  /**
   * This and the following setters all target the last member added, so the walker must call
   * addJoin for a member before filling it.
   */
  public void appendJoinTupleID(String symbol, IColumnDescriptor cd) {
    JoinMember jm = getMostRecentJoin();
    if (jm == null)
      throw new RuntimeException("addJoin() was not called");
    jm.appendColumnSymbol(symbol, cd);
  }

  public void appendJointTupleLiteral(String value, IColumnDescriptor cd) {
    JoinMember jm = getMostRecentJoin();
    if (jm == null)
      throw new RuntimeException("addJoin() was not called ");
    jm.appendColumnLiteral(value, cd);
  }

  public void appendRuleJoinAttributeLiteral(String attrName, String value, IColumnDescriptor cd) {
    JoinMember jm = getMostRecentJoin();
    if (jm == null)
      throw new RuntimeException("addJoin() was not called ");
    jm.appendAttributeLiteral(attrName, value, cd);
  }

  public void appendRuleJoinAttributeID(String attrName, String id, IColumnDescriptor cd) {
    JoinMember jm = getMostRecentJoin();
    if (jm == null)
      throw new RuntimeException("addJoin() was not called ");
    jm.appendAttributeSymbol(attrName, id, cd);
  }

  public void setRuleJoinSourceLiteral(String value, IColumnDescriptor cd) {
    JoinMember jm = getMostRecentJoin();
    if (jm == null)
      throw new RuntimeException("addJoin() was not called ");
    jm.setSourceLiteral(value, cd);
  }

  public void setRuleJoinSourceID(String id, IColumnDescriptor cd) {
    JoinMember jm = this.getMostRecentJoin();
    if (jm == null)
      throw new RuntimeException("addJoin() was not called ");
    jm.setSourceSymbol(id, cd);
  }

  /**
   * Returns null on an empty list; the callers turn that into an unchecked error.
   */
  private JoinMember getMostRecentJoin() {
    if (this.joinList.size() == 0)
      return null;
    return this.joinList.get(this.joinList.size() - 1);
  }

  public void setAppend(boolean isAppend) {
    this.isAppend = isAppend;
  }

  @Override
  public String toRuleString() throws DSMException {
    StringBuilder sb = new StringBuilder();
    sb.append(lhsTableID);
    List<String> args = new ArrayList<>();
    Iterator<Tree> iter = lhsColumns.iterator();
    while (iter.hasNext()) {
      Tree t = iter.next();
      args.add(buildExpression(t, false));
    }
    sb.append(parenthesize(args));
    if (destinationExpr != null) {
      sb.append("@");
      sb.append(buildExpression(this.destinationExpr, false));
    }
    sb.append(" ");
    // Operator choice: a delete always gives "-="; an append gives "if" for version-2 rules,
    // otherwise ":=" or "+=" when END is set.
    if (this.isAppend) {
      if (this.statementAggregator.isRuleVersion2())
        sb.append("if");
      else if (!this.end)
        sb.append(":=");
      else
        sb.append("+=");
    } else
      sb.append("-=");
    // Two spaces follow the operator, so the output reads like "T(x) :=  U(x);".
    sb.append(" ");
    sb.append(" ");
    Iterator<JoinMember> jmIter = this.joinList.iterator();
    int i = 0;
    while (jmIter.hasNext()) {
      JoinMember join = jmIter.next();
      if (i != 0)
        sb.append(", ");
      sb.append(join.toString());
      i++;
    }
    if (conditionExpr != null) {
      sb.append(" : ");
      sb.append(buildExpression(this.conditionExpr, false));
    }
    // Choose is written before MSEC, for example " : choose(3,2),MSEC=500".
    if (msec > 0 || this.chooseModifier != null) {
      sb.append(" : ");
      boolean needsComma = false;
      if (this.chooseModifier != null) {
        if (needsComma) {
          sb.append(",");
        } else {
          needsComma = true;
        }
        sb.append("choose(");
        sb.append(this.chooseModifier.requestedCount);
        if (this.chooseModifier.minimumCount > 1) {
          sb.append(',');
          sb.append(this.chooseModifier.minimumCount);
        }
        sb.append(')');
      }
      if (msec > 0) {
        if (needsComma) {
          sb.append(",");
        } else {
          needsComma = true;
        }
        sb.append("MSEC=" + msec);
      }
    }
    sb.append(";");
    return sb.toString();
  }

  /**
   * Builds "target[modifiers]: SELECT cols FROM tables WHERE ... GROUP BY ...;". Errors from
   * positive, negative and grouped-column resolution are collected and thrown together as one
   * DSMParseException, so a user sees all of them at once. The condition and column expressions
   * throw directly on the first failure.
   */
  @Override
  public String toSQLRuleString() throws DSMException {
    // sort the join members to make sure positive joins are build first then negative. Without this
    // the SQL may be generated with references to a table used only in a NOT before it is defined.
    sortJoinList();
    StringBuilder sb = new StringBuilder();
    sb.append(this.lhsTableID);
    // Bracketed modifiers appear only when one is set, for example "T[MSEC=100,DELETE]: SELECT
    // ...".
    if (msec > 0 || !isAppend || end || chooseModifier != null) {
      sb.append("[");
      boolean needsComma = false;
      if (msec > 0) {
        if (needsComma) {
          sb.append(",");
        } else {
          needsComma = true;
        }
        sb.append("MSEC=" + msec);
      }
      if (!this.isAppend) {
        if (needsComma) {
          sb.append(",");
        } else {
          needsComma = true;
        }
        sb.append("DELETE");
      }
      if (end) {
        if (needsComma) {
          sb.append(",");
        } else {
          needsComma = true;
        }
        sb.append("END");
      }
      if (this.chooseModifier != null) {
        if (needsComma) {
          sb.append(",");
        } else {
          needsComma = true;
        }
        sb.append("CHOOSE=" + this.chooseModifier.requestedCount);
        // The SQL header uses ", " before CHOOSE_MIN, while the other modifiers are separated by a
        // bare comma.
        if (this.chooseModifier.minimumCount > 1) {
          sb.append(", ");
          sb.append("CHOOSE_MIN=" + this.chooseModifier.minimumCount);
        }
      }
      sb.append("]");
    }
    sb.append(": ");

    sb.append("SELECT ");
    TupleDecl td = statementAggregator.getTupleDeclaration(this.lhsTableID);
    if (td == null)
      throwException("Undeclared table " + this.lhsTableID);

    // TRANSPORT targets get two leading columns: the destination expression as DEST_INTERNAL_ and
    // the literal placeholder ${static:self} as SRC_INTERNAL_.
    boolean isTransport = td.isTransport();
    boolean needsComma = false;
    if (isTransport) {
      if (this.destinationExpr == null)
        throwException("Assignment to TRANSPORT tuple does not define a destinationExpr");
      sb.append(buildExpression(this.destinationExpr, true));
      sb.append(" as ");
      sb.append("DEST_INTERNAL_");
      sb.append(", ");
      sb.append("${static:self} as ");
      sb.append("SRC_INTERNAL_");
      needsComma = true;
    }
    // Each declared column takes the expression at the same index of lhsColumns; typeCheck is what
    // verifies that the two counts agree.
    List<IColumnDescriptor> cols = statementAggregator.getDeclaredColumns(lhsTableID);
    Iterator<IColumnDescriptor> colIter = cols.iterator();
    int i = 0;
    while (colIter.hasNext()) {
      if (needsComma)
        sb.append(", ");
      IColumnDescriptor cd = colIter.next();
      // SQL mode turns symbols into alias.column and rule strings into single-quoted SQL strings.
      String joinCol = buildExpression(this.lhsColumns.get(i), true);
      sb.append(joinCol);
      sb.append(" as ");
      sb.append(cd.getName());
      needsComma = true;
      i++;
    }
    // Tuples with a 'time' attribute get a TOC_INTERNAL_ column set to CURRENT_TIMESTAMP.
    if (td.hasAttribute("time")) {
      if (needsComma)
        sb.append(", ");
      sb.append(SQL_TIMESTAMP_FUNCTION);
      sb.append(" as ");
      sb.append("TOC_INTERNAL_");
      needsComma = true;
    }
    // With only negative joins there is no table to select from, so the DUMMIE_INTERNAL_ table
    // keeps the FROM clause from being empty.
    if (joinList.size() > 0) {
      int positiveJoins = 0;
      for (JoinMember j : this.joinList) {
        positiveJoins += (j.isNot ? 0 : 1);
      }
      if (positiveJoins == 0)
        sb.append(" FROM DUMMIE_INTERNAL_");
      else {
        // Only positive members go in FROM; negated members appear later inside NOT EXISTS
        // subqueries. The alias is written only when it differs from the table name.
        boolean addedFrom = false;
        Iterator<JoinMember> iter = this.joinList.iterator();
        int fromIndex = 0;
        while (iter.hasNext()) {
          JoinMember join = iter.next();
          if (join.isNot)
            continue;
          if (!addedFrom) {
            addedFrom = true;
            sb.append(" FROM ");
          }
          String tableID = join.tableID;
          if (fromIndex != 0)
            sb.append(", ");
          sb.append(tableID);
          if (!tableID.equalsIgnoreCase(join.tableAlias)) {
            sb.append(" as ");
            sb.append(join.tableAlias);
          }
          fromIndex++;
        }
      }
    }

    List<String> errors = new ArrayList<>();

    // Positive pairs come out as equality tests, for example joins A(x, y) and B(y, 5) give A.c2 =
    // B.c1 and B.c2 = 5 (column names taken from the declarations).
    List<StringPair> positiveJoinPairs = null;
    try {
      positiveJoinPairs = getPositiveJoinPairs();
    } catch (DSMException e) {
      errors.add(e.getMessage());
    }
    List<NegativeJoinPairs> negativeJoinPairs = null;
    try {
      negativeJoinPairs = getNegativeJoinPairs();
    } catch (DSMException e) {
      errors.add(e.getMessage());
    }
    // WHERE and GROUP BY are emitted only if both pair lists were built; otherwise the collected
    // errors are thrown below.
    if (positiveJoinPairs != null && negativeJoinPairs != null) {
      List<StringPair> attributePairs = getAttributePairs();
      if (positiveJoinPairs.size() > 0 || negativeJoinPairs.size() > 0 || attributePairs.size() > 0
          || conditionExpr != null) {
        boolean needsAnd = false;
        sb.append("\n\tWHERE ");
        // Literal attribute tests are merged into the positive pairs, so they share the AND chain.
        positiveJoinPairs.addAll(attributePairs);
        Iterator<StringPair> pairIter = positiveJoinPairs.iterator();
        int pairIndex = 0;
        while (pairIter.hasNext()) {
          if (needsAnd)
            sb.append(" AND ");
          StringPair pair = pairIter.next();
          sb.append(pair.s1);
          sb.append(" = ");
          sb.append(pair.s2);
          needsAnd = true;
          pairIndex++;
        }
        // generate negation SQL
        Iterator<NegativeJoinPairs> negPairIter = negativeJoinPairs.iterator();
        int negIndex = 0;
        while (negPairIter.hasNext()) {
          // The first negation needs a leading AND only when equality pairs came before it; later
          // negations always need one.
          if (negIndex == 0) {
            if (needsAnd)
              sb.append("\n\t\tAND ");
          } else
            sb.append("\n\t\tAND ");

          NegativeJoinPairs pair = negPairIter.next();
          // Each negated member produces "(NOT EXISTS (SELECT * FROM table as alias WHERE a = b
          // ...))"; its referencedTables holds one entry, added by the NegativeJoinPairs
          // constructor.
          if (pair.referencedTables.size() > 0) {
            sb.append("(NOT EXISTS (SELECT * FROM ");
            Iterator<StringPair> tableIter = pair.referencedTables.iterator();
            int tableIndex = 0;
            while (tableIter.hasNext()) {
              if (tableIndex != 0)
                sb.append(", ");
              StringPair sp = tableIter.next();
              sb.append(sp.s1);
              if (!sp.s1.equals(sp.s2)) {
                sb.append(" as ");
                sb.append(sp.s2);
              }
              tableIndex++;
            }
          }
          if (pair.joinPairs.size() > 0) {
            sb.append(" WHERE ");
            pairIter = pair.joinPairs.iterator(); // reusing variable vs using a new one
            int joinIndex = 0;
            while (pairIter.hasNext()) {
              if (joinIndex != 0)
                sb.append(" AND ");
              StringPair pair2 = pairIter.next();
              sb.append(pair2.s1);
              sb.append(" = ");
              sb.append(pair2.s2);
              joinIndex++;
            }
          }
          sb.append("))");
          negIndex++;
        }
        // The condition is added last and parenthesized, so its OR operators cannot bind to the
        // join equalities.
        if (this.conditionExpr != null) {
          if (needsAnd || negIndex > 0)
            sb.append("\n\t\tAND ");
          sb.append("(");
          sb.append(buildExpression(this.conditionExpr, true));
          sb.append(")");
        }
      }
      // Append the GROUP BY clause
      List<String> cols2 = null;
      try {
        cols2 = getGroupedColumns();
      } catch (DSMException e) {
        errors.add(e.getMessage());
      }
      if (cols2 != null && cols2.size() > 0) {
        sb.append(" GROUP BY ");
        Iterator<String> iter2 = cols2.iterator();
        int groupIndex = 0;
        while (iter2.hasNext()) {
          if (groupIndex != 0)
            sb.append(", ");
          String c = iter2.next();
          sb.append(c);
          groupIndex++;
        }
      }
    }
    if (errors.size() > 0)
      throw new DSMParseException(errors);
    sb.append(";");
    return sb.toString();
  }

  /**
   * Moves each negated member to the end while keeping the relative order within each group. The
   * bound shrinks as moved members pile up at the tail, and i is stepped back because remove()
   * shifts the next member into slot i. Example: [not A, B, not C, D] becomes [B, D, not A, not
   * C].
   */
  private void sortJoinList() {
    int size = this.joinList.size();
    int nots = 0;
    for (int i = 0; i < size - nots; i++) {
      JoinMember jm = this.joinList.get(i);
      if (jm.isNot) {
        this.joinList.remove(i);
        this.joinList.add(jm);
        nots++;
        i--;
      }
    }
  }

  /**
   * Returns a List<String> of String column references to be used in the GROUP BY clause.
   * 
   * @return List<String> with column references in either <tableName>.<columnName> or *
   * @throws DSMException if a symbol reference could not be resolved
   */
  private List<String> getGroupedColumns() throws DSMException {
    // Returns an empty list when nothing is aggregated, so plain rules get no GROUP BY. Otherwise
    // every referenced symbol that is not aggregated becomes alias.column, de-duplicated and in
    // reference order.
    List<String> columns = new ArrayList<>();

    if (this.lhsAggregatedSymbols.isEmpty()) return columns;

    Iterator<String> iter = this.lhsColumnReferences.iterator();
    int i = 0;
    while (iter.hasNext()) {
      String symbol = iter.next();
      // if symbol is in the aggregate list then it will be omitted from the GROUP BY clause
      if (lhsAggregatedSymbols.contains(symbol)) {
        i++;
        continue;
      }
      // The first member in list order that binds the symbol supplies the column; after
      // sortJoinList that is a positive member whenever one binds it.
      JoinMember jm = getJoinMemberDefiningSymbol(symbol);
      String c = jm.getColumnNameForSymbol(symbol);
      // The timestamp column is skipped, so CURRENT_TIMESTAMP values do not split the groups.
      if (c.equalsIgnoreCase("TOC_INTERNAL_")) {
        i++;
        continue;
      }
      c = jm.getFullColumnName(c);
      if (!columns.contains(c))
        columns.add(c);
      i++;
    }

    return columns;
  }

  /**
   * Drops the type and returns only the text; type errors still throw while the text is built.
   */
  private String buildExpression(Tree tree, boolean forSQL) throws DSMException {
    ExpressionAndType t = buildExpressionAndType(tree, forSQL);
    return t.expression;
  }

  /**
   * Returns a string literal of the provided text adding single quotes if needed and converts
   * double-quotes to single quotes.
   * 
   * @param String text to quote
   * @return String quoted form
   */
  private String sqlQuote(String text) {
    // check if it is single-quoted
    if (!isSQLString(text)) {
      // check if it is double quoted. If so, double embedded single quotes and use single quotes.
      if (isString(text, '"'))
        text = text.replace("'", "''").replace('"', '\'');
      else
        // otherwise add single quotes
        text = "'" + text + "'";
    }
    return text;
  }

  // expression text together with its value type
  private static class ExpressionAndType {
    /**
     * Undefined when the node kind is not recognised or a function type cannot be found.
     */
    final TupleEntryType type;// value type
    final String expression;// string expression
    /**
     * False when the value comes from a transparent call, directly or through an operand; callers
     * then skip compatibility checks against this type.
     */
    private boolean typeCheck;

    ExpressionAndType(String expr, TupleEntryType t, boolean typeCheck) {
      this.expression = expr;
      this.type = t;
      this.typeCheck = typeCheck;
    }
  }

  /**
   * Builds the rule or SQL text of an expression tree and determines its type.
   * 
   * @param tree expression tree
   * @param forSQL true to produce SQL text, false to produce rule text
   * @return ExpressionAndType with the expression text and its type
   * @throws DSMException on undefined symbols or type errors
   */
  private ExpressionAndType buildExpressionAndType(Tree tree, boolean forSQL)
      throws DSMException {
    String text = tree.getText();
    int tokType = tree.getType();
    boolean typeCheckReturnValue = true;
    TupleEntryType type = TupleEntryType.Undefined;
    if (tokType == 28) { // symbol reference
      // The symbol name is the first child; its type comes from the declared column of the member
      // that binds it.
      text = tree.getChild(0).getText();
      String tmp = getFullSQLColumnNameForSymbol(text);
      if (tmp == null)
        throw new DSMException("Line " + tree.getLine() + ": symbol " + text + " is undefined");
      type = getSymbolType(text);
      if (forSQL)
        text = tmp;
    } else if (tokType == 53) { // static variable
      // Only ${static:self} is accepted; any other static name is an unchecked failure.
      tree = tree.getChild(0);
      text = tree.getText();
      text = "${static:" + text + "}";
      type = TupleEntryType.String;
      if (!text.equalsIgnoreCase("${static:self}"))
        throw new RuntimeException("Unexpected static variable");
    } else if ((text.equals("+") || text.equals("-")) && tree.getChildCount() == 1) {
      // unary operator
      ExpressionAndType literal = buildExpressionAndType(tree.getChild(0), forSQL);
      type = literal.type;
      typeCheckReturnValue = literal.typeCheck;
      if (typeCheckReturnValue && !type.canApplyUnaryOperator(text))
        throw new DSMException("Line " + tree.getLine() + ": can not apply unary operator '" + text
            + "' to expressions of type " + type);
      text = text + literal.expression;
    } else if (text.equals("+") || text.equals("-") || text.equals("*") || text.equals("/")
        || text.equals(">") || text.equals(">=") || text.equals("<") || text.equals("<=")
        || text.equals("==") || text.equals("!=") || text.equals("||") || text.equals("&&")) {
      // binary operator
      ExpressionAndType lhsEAT = buildExpressionAndType(tree.getChild(0), forSQL);
      ExpressionAndType rhsEAT = buildExpressionAndType(tree.getChild(1), forSQL);
      String lhs = lhsEAT.expression;
      String rhs = rhsEAT.expression;
      // String-ness is taken from the operand type or from single quotes in the SQL text, because
      // converted literals are already single-quoted by this point.
      if (forSQL) {
        boolean lhsIsString = lhsEAT.type.equals(TupleEntryType.String) || isSQLString(lhs);
        boolean rhsIsString = rhsEAT.type.equals(TupleEntryType.String) || isSQLString(rhs);
        // '+' on strings becomes SQL string concatenation
        if ((lhsIsString || rhsIsString) && text.equals("+"))
          text = SQL_STRING_CONCAT_OPERATOR;
        else
          text = toSQL(text);
      }
      // The test runs on the operator text after SQL translation. Arithmetic needs types
      // assignable in either direction and takes the left operand's type; any other operator gives
      // Integer.
      if (text.equals("+") || text.equals("-") || text.equals("*") || text.equals("/")) {
        if (lhsEAT.typeCheck && rhsEAT.typeCheck && !lhsEAT.type.isAssignableFrom(rhsEAT.type)
            && !rhsEAT.type.isAssignableFrom(lhsEAT.type))
          throw new DSMException("Line " + tree.getLine() + ": types of arguments to " + text
              + " operator are not compatible");
        type = lhsEAT.type;
        typeCheckReturnValue = lhsEAT.typeCheck && rhsEAT.typeCheck;
      } else
        type = TupleEntryType.Integer;
      // No parentheses are added, so the nesting of the tree is not shown in the output text.
      text = lhs + " " + text + " " + rhs;
    } else if (tokType == 51 || tokType == 50 || tokType == 52) {
      // function call; 52 is a transparent call whose arguments are passed through unchecked
      String function;
      // A transparent call takes its name from the first grandchild and keeps its case; other
      // calls take it from the first child and uppercase it for lookup in SQLFunctionInfo.
      if (tokType == 52)
        function = tree.getChild(0).getChild(0).getText();
      else
        function = tree.getChild(0).getText().toUpperCase();
      text = function + "(";
      int count = tree.getChildCount();
      int argCount = count - 1;
      TupleEntryType[] expectedArgTypes = SQLFunctionInfo.getSQLFunctionArguments(function);
      boolean isTransparentCall = tokType == 52;
      // The result of a transparent call is excluded from type checks, and that exclusion
      // propagates to any arithmetic operator or function using it.
      typeCheckReturnValue = !isTransparentCall;
      int expectedArgCount = expectedArgTypes == null ? 0 : expectedArgTypes.length;
      // Checked calls must match the argument count registered for the function, and an unknown
      // function counts as taking zero. Transparent calls skip this check.
      if (!isTransparentCall && argCount != expectedArgCount)
        throw new DSMException("Line " + tree.getLine() + ": function " + function + " requires "
            + expectedArgCount + " arguments but was provided " + argCount);
      List<TupleEntryType> argTypes = new ArrayList<>();
      boolean anyUncheckedTypes = false;
      for (int i = 1; i < count; i++) {
        Tree child = tree.getChild(i);
        if (i != 1) {
          if (isTransparentCall)
            text = text + " ";
          else
            text = text + ", ";
        }
        // A transparent argument is written raw, separated by spaces, unless its text is a bound
        // symbol, in which case it becomes alias.column. Argument types are not checked.
        if (isTransparentCall) {
          String tmp = getFullSQLColumnNameForSymbol(child.getText());
          if (tmp == null)
            tmp = child.getText();
          text = text + tmp;
        } else {
          ExpressionAndType t = buildExpressionAndType(child, forSQL);
          TupleEntryType expectedInputType =
              isTransparentCall ? TupleEntryType.Undefined : expectedArgTypes[i - 1];
          // An Undefined expected type accepts any argument; an unchecked argument is also let
          // through.
          if (t.typeCheck && !expectedInputType.equals(TupleEntryType.Undefined)
              && !expectedInputType.isAssignableFrom(t.type))
            throw new DSMException("Line " + tree.getLine() + ": argument #" + i + " to function "
                + function + " is not assignable to expected argument type " + expectedInputType);
          text = text + t.expression;
          argTypes.add(t.type);
          anyUncheckedTypes = anyUncheckedTypes || !t.typeCheck;
        }
      }
      // The result type depends on the function and the collected argument types; for transparent
      // calls that list is empty.
      type = SQLFunctionInfo.getSQLFunctionType(function, argTypes);
      typeCheckReturnValue = typeCheckReturnValue && !anyUncheckedTypes;
      text = text + ")";
    } else if (tokType == 37) { // literal
      // The literal text is the first child; its type is inferred from the final text, so SQL mode
      // infers from the single-quoted form.
      text = tree.getChild(0).getText();
      if (forSQL)
        text = convertLiteralToSQL(text);
      type = TupleEntryType.inferType(text, forSQL);
    }
    return new ExpressionAndType(text, type, typeCheckReturnValue);
  }

  /**
   * Converts literals from rule form to SQL form depending on type.
   * 
   * <p>Currently only converts double-quoted strings to single-quoted SQL strings.</p>
   * 
   * @param text String Rule expression text
   * @return String text converted to SQL equivalent
   */
  private String convertLiteralToSQL(String text) {
    // Only double-quoted rule strings change, for example "a" becomes 'a'; numbers and other
    // tokens pass through as they are.
    if (isRuleString(text))
      return sqlQuote(text);
    return text;
  }

  /**
   * Returns alias.column from the first member in list order that binds the symbol, or null when
   * none does. The "was not declared" error from a member can still propagate.
   */
  private String getFullSQLColumnNameForSymbol(String symbol) throws DSMException {
    Iterator<JoinMember> iter = joinList.iterator();
    String columnName = null;
    while (iter.hasNext() && columnName == null) {
      JoinMember member = iter.next();
      columnName = member.getColumnNameForSymbol(symbol);
      if (columnName != null)
        columnName = member.getFullColumnName(columnName);
    }
    return columnName;
  }

  /**
   * Returns the JoinMember that will be used to find the value held by the symbol.
   * 
   * @param String of symbol name to resolve
   * @return JoinMember where the symbol is defined, or null if no join member defines it
   * @throws DSMException if a column referenced by the symbol was not declared
   */
  private JoinMember getJoinMemberDefiningSymbol(String symbol) throws DSMException {
    Iterator<JoinMember> iter = joinList.iterator();
    String columnName = null;
    while (iter.hasNext() && columnName == null) {
      JoinMember member = iter.next();
      columnName = member.getColumnNameForSymbol(symbol);
      if (columnName != null)
        return member;
    }
    return null;
  }

  /**
   * Returns Undefined for an unbound symbol. The type is read from the declaration of the first
   * binding member, keyed by declaredTupleID and the bare column name.
   */
  private TupleEntryType getSymbolType(String symbol) throws DSMException {
    Iterator<JoinMember> iter = joinList.iterator();
    TupleEntryType t = TupleEntryType.Undefined;
    String columnName = null;
    while (iter.hasNext() && columnName == null) {
      JoinMember member = iter.next();
      columnName = member.getColumnNameForSymbol(symbol);
      if (columnName != null) {
        t = statementAggregator.getColumnType(member.declaredTupleID, columnName);
      }
    }
    return t;
  }

  /**
   * The first and last characters must both equal the delimiter, so a lone quote character counts
   * as a string. An empty string throws StringIndexOutOfBoundsException.
   */
  private boolean isString(String text, char delim) {
    char first = text.charAt(0);
    char last = text.charAt(text.length() - 1);
    if (first == delim && last == delim)
      return true;
    return false;
  }

  private boolean isSQLString(String text) {
    return isString(text, '\'');
  }

  private boolean isRuleString(String text) {
    return isString(text, '"');
  }

  /**
   * Rule operators become SQL: && to AND, || to OR, == to =. All others, != included, pass through
   * unchanged.
   */
  private String toSQL(String text) {
    if (text.equals("&&"))
      return "AND";
    if (text.equals("||"))
      return "OR";
    if (text.equals("=="))
      return "=";
    return text;
  }

  /**
   * Adds one equality per literal attribute across all members, negated ones included, comparing
   * the attribute's internal column (via TupleDecl) with the SQL-quoted literal. Symbol attributes
   * are skipped here.
   */
  private List<StringPair> getAttributePairs() {
    List<StringPair> pairs = new ArrayList<>();
    Iterator<JoinMember> joinIter = this.joinList.iterator();
    while (joinIter.hasNext()) {
      JoinMember joinMember = joinIter.next();
      Iterator<String> attrIter = joinMember.attributeDefinitions.keySet().iterator();
      while (attrIter.hasNext()) {
        String attrName = attrIter.next();
        ColumnJoinSpec columnSpec = joinMember.attributeDefinitions.get(attrName);
        if (columnSpec.isLiteral) {
          StringPair sp = new StringPair(
              joinMember.getFullColumnName(TupleDecl.mapAttributeToColumnName(attrName)),
              convertLiteralToSQL(columnSpec.toString()));
          pairs.add(sp);
        }
      }
    }

    return pairs;
  }


  /**
   * For each positive member and each spec, a literal yields "alias.col = literal". A symbol is
   * matched only against later positive members, and the first symbol match found gives "alias.col
   * = other.col". Looking forward only writes each link once: x bound in A, B and C gives A=B and
   * B=C, not A=C. A symbol with no later match adds nothing.
   */
  private List<StringPair> getPositiveJoinPairs() throws DSMException {
    int joinCount = joinList.size();
    List<StringPair> pairs = new ArrayList<>();
    for (int member1Index = 0; member1Index < joinCount; member1Index++) {
      JoinMember member1 = joinList.get(member1Index);
      // negative join members are handled by getNegativeJoinPairs()
      if (member1.isNot)
        continue;
      Iterator<ColumnJoinSpec> member1ColIter = member1.getAllColumnSpecs().iterator();
      int i = 0;
      while (member1ColIter.hasNext()) {
        ColumnJoinSpec member1Spec = member1ColIter.next();
        // A "*" spec is skipped entirely, so wildcard positions add no comparison.
        if (member1Spec.columnValue.equals("*")) { // skip all columns
          i++;
          continue;
        }
        IColumnDescriptor desc1 = member1Spec.columnDescriptor;
        if (desc1 == null)
          throwException("Column #" + (i + 1) + " in table " + member1.tableID + " referenced as "
              + member1Spec.columnValue + " but was not declared");
        String tableColumnName = member1.getFullColumnName(desc1.getName());
        String comparisonValue = null;
        String member1Column = null;
        if (member1Spec.isLiteral) {
          String member1ColumnValue = member1Spec.columnValue;
          comparisonValue = convertLiteralToSQL(member1ColumnValue);
        } else {
          member1Column = member1Spec.columnValue;
          // find a matching joined symbol
          int member2Index = member1Index + 1; // only test further down the list
          while (comparisonValue == null && member2Index < joinCount) {
            JoinMember member2 = joinList.get(member2Index);
            // skip negative join members
            if (member2.isNot) {
              member2Index++;
              continue;
            }
            Iterator<ColumnJoinSpec> member2ColIter = member2.getAllColumnSpecs().iterator();
            int j = 0;
            while (comparisonValue == null && member2ColIter.hasNext()) {
              ColumnJoinSpec member2Spec = member2ColIter.next();
              if (member2Spec.isLiteral) { // column #j of member2 may hold the literal
                j++;
                continue;
              }
              String member2Column = member2Spec.columnValue;
              if (member2Column.equalsIgnoreCase(member1Column)) {
                IColumnDescriptor desc2 = member2Spec.columnDescriptor;
                if (desc2 == null)
                  throwException("Column #" + (j + 1) + " in table " + member2.tableID
                      + " referenced as " + member2Spec.columnValue + " but was not declared");
                comparisonValue = member2.getFullColumnName(desc2.getName());
              }
              j++;
            }
            member2Index++;
          }
        }
        // No pair for an unmatched symbol: it is then bound only by this member.
        if (comparisonValue != null) {
          StringPair sp = new StringPair(tableColumnName, comparisonValue);
          pairs.add(sp);
        }
        i++;
      }
    }
    return pairs;
  }

  /**
   * The subquery parts for one negated member: its table with alias, and the equalities for the
   * NOT EXISTS WHERE.
   */
  private static class NegativeJoinPairs {
    List<StringPair> referencedTables = new ArrayList<>();
    List<StringPair> joinPairs = new ArrayList<>();

    public NegativeJoinPairs(String tableID, String alias) {
      referencedTables.add(new StringPair(tableID, alias));
    }

    public void addCompare(StringPair sp) {
      joinPairs.add(sp);
    }
  }

  /**
   * Iterates over the negative join members and builds their SQL negation comparisons.
   * @return List<NegativeJoinPairs> - the referenced tables and column comparisons of each
   *         negative join member
   * @throws DSMException on detection of a reference comparison problem
   */

  private List<NegativeJoinPairs> getNegativeJoinPairs() throws DSMException {
    int joinCount = joinList.size();
    List<NegativeJoinPairs> pairs = new ArrayList<>();
    for (int member1Index = 0; member1Index < joinCount; member1Index++) {
      JoinMember member1 = joinList.get(member1Index);
      // not a negative join member - ignore
      if (!member1.isNot)
        continue;
      NegativeJoinPairs negativePairs = new NegativeJoinPairs(member1.tableID, member1.tableAlias);
      Iterator<ColumnJoinSpec> member1ColIter = member1.getAllColumnSpecs().iterator();
      int i = 0;
      while (member1ColIter.hasNext()) {
        ColumnJoinSpec member1Spec = member1ColIter.next();
        EngineLogger.logger.finest(new Object[] {"table =", member1.tableID, ", i=", i});
        if (member1Spec.columnValue.equals("*")) { // skip all columns
          i++;
          continue;
        }

        IColumnDescriptor desc1 = member1Spec.columnDescriptor;
        if (desc1 == null)
          throwException("Column #" + (i + 1) + " in table " + member1.tableID + " referenced as "
              + member1Spec.columnValue + " but was not declared");
        // Built from the alias directly, so it matches the alias the subquery FROM gives this
        // table.
        String tableColumnName = member1.tableAlias + "." + desc1.getName();
        String comparisonValue = null;
        String member1Column = null;
        if (member1Spec.isLiteral) {
          String member1ColumnValue = member1Spec.columnValue;
          comparisonValue = convertLiteralToSQL(member1ColumnValue);
        } else {
          member1Column = member1Spec.columnValue;
          // find a matching joined symbol in any other positive join member
          int member2Index = 0;
          while (comparisonValue == null && member2Index < joinCount) {
            JoinMember member2 = joinList.get(member2Index);
            // skip this member and other negative join members
            if (member2Index == member1Index || member2.isNot) {
              member2Index++;
              continue;
            }
            Iterator<ColumnJoinSpec> member2ColIter = member2.getAllColumnSpecs().iterator();
            int j = 0;
            while (comparisonValue == null && member2ColIter.hasNext()) {
              ColumnJoinSpec member2Spec = member2ColIter.next();
              if (member2Spec.isLiteral) { // column #j of member2 may hold the literal
                j++;
                continue;
              }
              String member2Column = member2Spec.columnValue;
              if (member2Column.equalsIgnoreCase(member1Column)) {
                IColumnDescriptor desc2 = member2Spec.columnDescriptor;
                if (desc2 == null)
                  throwException("Column #" + (j + 1) + " in table " + member2.tableID
                      + " referenced as " + member2Spec.columnValue + " but was not declared");
                comparisonValue = member2.tableAlias + "." + desc2.getName();
              }
              j++;
            }
            member2Index++;
          }
        }
        if (comparisonValue == null)
          throwException(
              "Could not find column to compare negative join member " + tableColumnName);
        StringPair sp = new StringPair(tableColumnName, comparisonValue);
        negativePairs.addCompare(sp);
        i++;
      }
      pairs.add(negativePairs);
    }
    return pairs;
  }

  /**
   * Always throws; the message is prefixed with the rule node's position from getLine().
   */
  protected void throwException(String msg) throws DSMParseException {
    throw new DSMParseException("Line " + this.ruleNode.getLine() + ": " + msg);
  }


  /**
   * Records column index that is an aggregate of a lhs column reference in an SQL statement. The
   * column name is the basis for the GROUP BY clause.
   * <p>
   * The column can be removed from the GROUP BY clause if it is an aggregate.
   * </p>
   * 
   * <p>
   * This method is called from the tree walker.
   * </p>
   * 
   * @param String value id
   * @param int index of lhs column aggregate
   */
  public void recordLHSColumnAggregate(String id, int columnIndex) {
    if (!lhsAggregatedSymbols.contains(id))
      lhsAggregatedSymbols.add(id);
  }

  /**
   * Records a reference in the rhs expression to a join symbol. These column references are used as
   * the basis for the SQL GROUP BY clause.
   * 
   * <p>
   * This method is called from the tree walker.
   * </p>
   * 
   * @param id String value of the join ID referenced
   * @param lhsColumnIndex
   */
  public void recordLHSColumnIDReference(String id, int lhsColumnIndex) {
    if (!lhsColumnReferences.contains(id))
      lhsColumnReferences.add(id);
  }

  /**
   * Returns null when everything checks out, otherwise a list of messages. A column count mismatch
   * on the target returns at once. Checking of target expressions stops at the first one that
   * cannot be built.
   */
  public List<String> typeCheck() {
    List<String> errors = new ArrayList<>();
    // first, check that there are the correct number of column expressions
    List<IColumnDescriptor> colDescList = statementAggregator.getDeclaredColumns(this.lhsTableID);
    if (colDescList.size() != this.lhsColumns.size()) {
      errors
          .add("Number of column expressions does not match number of columns in table " + lhsTableID);
      return errors;
    }
    Iterator<IColumnDescriptor> colIter = colDescList.iterator();
    Iterator<Tree> colExprIter = lhsColumns.iterator();
    while (colIter.hasNext()) {
      IColumnDescriptor cd = colIter.next();
      Tree colExp = colExprIter.next();
      TupleEntryType colType = cd.getType();
      /*
       * get expression type
       */
      ExpressionAndType colExpInfo;
      try {
        colExpInfo = buildExpressionAndType(colExp, false);
      } catch (DSMException e) {
        errors.add(e.getMessage());
        break;
      }
      // Unchecked expressions (from transparent calls) and "*" skip the assignability test.
      if (colExpInfo.typeCheck && !colExpInfo.expression.equals("*")
          && !colType.isAssignableFrom(colExpInfo.type))
        errors.add(
            "Line " + colExp.getLine() + ": Column " + cd.getName() + " of type " + colType
                + " in table " + lhsTableID + " is not assignment compatible with expression '"
                + colExpInfo.expression + "' of type " + colExpInfo.type);
    }

    // check that each join member has the correct number of columns and compatible column types
    int count = joinList.size();
    for (int i = 0; i < count; i++) {
      JoinMember jm = joinList.get(i);
      colDescList = statementAggregator.getDeclaredColumns(jm.declaredTupleID);
      // The count compares positional columns only; source and attributes are not counted against
      // the declaration.
      if (colDescList.size() != jm.getColumnCount()) {
        errors.add("Line " + jm.lineNumber + ": Join on table " + jm.tableID
            + " does not match column count in table definition ");
      } else {
        colIter = colDescList.iterator();
        Iterator<ColumnJoinSpec> csIter = jm.getAllColumnSpecs().iterator();
        while (colIter.hasNext()) {
          IColumnDescriptor cd = colIter.next();
          TupleEntryType colType = cd.getType();
          // Only the first N specs are paired with the N declared columns, so source and attribute
          // specs are never type checked here.
          ColumnJoinSpec cjs = csIter.next();
          TupleEntryType cjsType;
          // Literals infer their type from the rule text; an unbound symbol gives Undefined from
          // getSymbolType.
          if (cjs.isLiteral)
            cjsType = TupleEntryType.inferType(cjs.columnValue, false);
          else {
            try {
              cjsType = getSymbolType(cjs.columnValue);
            } catch (DSMException e) {
              errors.add(e.getMessage());
              continue;
            }
          }
          if (cjs.columnValue.equals("*"))
            continue;
          if (!colType.isAssignableFrom(cjsType))
            errors.add("Line " + jm.lineNumber + ": Column " + cd.getName() + " of type " + colType
                + " in join on table " + jm.tableID
                + " is not assignment compatible with expression '" + cjs.columnValue
                + "' of type " + cjsType);
        }
      }
    }

    if (errors.size() == 0)
      errors = null;
    return errors;
  }


  /**
   * Returns the live list, so callers see the order change made by toSQLRuleString.
   */
  public List<JoinMember> getJoinMembers() {
    return this.joinList;
  }


  public String getAssignedTableID() {
    return lhsTableID;
  }
}
