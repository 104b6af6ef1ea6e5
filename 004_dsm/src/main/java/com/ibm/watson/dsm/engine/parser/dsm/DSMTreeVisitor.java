/*
 * Walks an ANTLR parse tree of a rule program and drives a caller-owned StatementAggregator with
 * the declarations and rules it finds, checking them as it goes. pre() does most of the work on
 * the way down: it records table and column declarations, the rule head and its columns, body
 * joins with their negation and override lists, conditions, and CHOOSE/MSEC modifiers. post()
 * closes table declarations and rules on the way back up. Walk state lives in fields (inside-head
 * flag, current head column, version flags, last known source line), so nodes must arrive in tree
 * order. Problems are collected as DSMParseException objects in thrownExceptions rather than
 * thrown, so one walk can report many errors, though malformed override lists raise
 * RuntimeException directly.
 */
package com.ibm.watson.dsm.engine.parser.dsm;

import com.ibm.watson.dsm.DSMException;
import com.ibm.watson.dsm.engine.EngineLogger;
import com.ibm.watson.dsm.engine.parser.dsm.internal.StatementAggregator;
import com.ibm.watson.dsm.engine.parser.dsm.internal.TupleDecl;
import com.ibm.watson.dsm.engine.parser.sql.DSMParseException;
import com.ibm.watson.dsm.platform.tuples.ColumnDescriptor;
import com.ibm.watson.dsm.platform.tuples.IColumnDescriptor;
import com.ibm.watson.dsm.platform.tuples.TupleEntryType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.CommonTreeAdaptor;
import org.antlr.runtime.tree.Tree;
import org.antlr.runtime.tree.TreeAdaptor;
import org.antlr.runtime.tree.TreeVisitor;
import org.antlr.runtime.tree.TreeVisitorAction;

/**
 * For each tree walk, create a new instance of this class.
 * Re-treeVisitor.visit() must never be called on the same instance.
 * Takes a pointer to an aggregator (owned by the caller) and
 * generates calls on it.
 */
class DSMTreeVisitor implements TreeVisitorAction {

  private StatementAggregator aggregator;
  /**
   * Errors gathered during the walk for the caller to inspect afterwards. Most carry a "Line N: "
   * prefix added by addThrownException. Type-check failures from post() are added as one exception
   * built from the aggregator's message list.
   */
  List<DSMParseException> thrownExceptions = new ArrayList<DSMParseException>();

  DSMTreeVisitor(StatementAggregator agg)
  {
    aggregator = agg;
  }

  /**
   * Set when a negation node is seen in a rule body. The next join takes it as its negated flag,
   * and it is cleared after every join.
   */
  private boolean sawNotNode = false;
  /**
   * True from the rule head node's pre() to its post(). It routes head-column nodes and keeps the
   * body-only branches from firing inside the head.
   */
  private boolean onLHS = false;
  /**
   * Position of the head column being walked by the nested visit, passed along with each ID
   * recorded for the head.
   */
  private int lhsColumnIndex;
  /**
   * True between pre() and post() of an aggregate node in the head, so IDs inside that aggregate
   * are also recorded as aggregate columns.
   */
  private boolean recordLHSAggregateIDs = false;
  /**
   * Set only during the nested walk of the head column list, so ID and aggregate nodes elsewhere
   * in the head are ignored.
   */
  private boolean trackingLHSColumnIndex = false;
  /**
   * Counts aggregate nodes in the current head. A second one is an error, and the count is reset
   * at both ends of the head.
   */
  private int lhsAggregateCount = 0;

  /**
   * Grammar doesn't track line numbers for all tokens.
   * Update this as we encounter tokens that have them.
   */
  private int lineNumber;

  /**
   * Set when the head names an undeclared tuple. pre() then returns null for every node until the
   * rule node's post() clears it, so the rest of the rule is neither checked nor sent to the
   * aggregator.
   */
  private boolean stopVisitingRule = false;

  /**
   * The rule being visited is a recursive append rule,
   * version 1 syntax.
   * In this type of rule, assignment is to a table of type 'transient'
   */
  private boolean recursiveAppend;
  /**
   * Version 1 syntax was identified in a rule.
   * Mutually exclusive with v2.
   */
  private boolean sawV1Syntax = false;
  /**
   * Version 2 syntax was identified in a rule.
   * Mutually exclusive with v1.
   */
  private boolean sawV2Syntax = false;

  /**
   * Finds the first direct child of top with the given token type and returns the texts of that
   * child's own children in order, or null if no child has that type. For a type node with
   * children "char" and "20" the result is {"char", "20"}. A fresh array is built on every call.
   */
  private String[] getChildValues(Tree top, int nodeToFind) {
    int desired = nodeToFind;
    int count = top.getChildCount();
    for (int i = 0; i < count; i++) {
      Tree child = top.getChild(i);
      int type = child.getType();
      if (type == desired) {
        // count is reused for the matched child's size, which works because the method returns
        // inside this branch.
        count = child.getChildCount();
        String values[] = new String[count];
        for (int j = 0; j < count; j++) {
          values[j] = child.getChild(j).getText();
        }
        return (values);
      }
    }
    return (null);
  }

  // Values of the type declaration child node
  private String[] getType(Tree top) {
    return (getChildValues(top, 61));
  }

  // Value of the ID child node
  private String getID(Tree top) {
    String[] values = getChildValues(top, 28);
    if (values == null)
      return (null);

    // A reserved identifier is reported, but the name is still returned so the walk continues and
    // can find further errors.
    if (isReservedWord(values[0]))
      addThrownException("Identifier '" + values[0] + "' is a reserved word.");

    return (values[0]);
  }

  private boolean isReservedWord(String id) {
    // The comparison ignores case, so any capitalisation of a reserved word is rejected.
    for (String word : DSMParser.RESERVED_WORDS) {
      if (id.equalsIgnoreCase(word))
        return true;
    }

    return false;
  }

  @Override
  public Object pre(Object t) {
    // Once a rule has been abandoned, every node under it is skipped: returning null stops the
    // walk from descending, and post() ignores null.
    if (stopVisitingRule)
      return null;

    CommonTree commonTree = (CommonTree) t;
    EngineLogger.logger.finest(new Object[] { "Visiting node ", commonTree.getText() });

    int treeType = commonTree.getType();
    if (commonTree.getLine() != 0)
      lineNumber = commonTree.getLine();

    // Token types are the parser's numeric token ids.
    if (treeType == 5 ||
        treeType == 4) {
      // These two rule kinds are never recursive appends. Each sets its own version flag, so a
      // walk containing both is reported as mixed.
      recursiveAppend = false;
      sawV1Syntax = sawV1Syntax || (treeType == 5);
      sawV2Syntax = sawV2Syntax || (treeType == 4);
      checkMixedVersions();
    }
    else if (treeType == 6) {
      // This rule kind counts as version 1 and marks the rule as a recursive append, which the
      // head check below requires to target a transient table.
      sawV1Syntax = true;
      recursiveAppend = true;
      checkMixedVersions();
    }
    else if (treeType == 16) {
      // Version 1 and not a recursive append. post() ends this kind as a delete rule.
      sawV1Syntax = true;
      recursiveAppend = false;
      checkMixedVersions();
    }
    else if (treeType == 55) {
      // Table declaration
      String[] type = getTableDeclType(commonTree);
      String symName = getID(commonTree);
      // A transient table is itself version 1 syntax. The aggregator's sawTransient flag later
      // makes any version 2 rule fail.
      if (type[0].equalsIgnoreCase("transient")) {
        sawV1Syntax = true;
        aggregator.sawTransient = true;
        checkMixedVersions();
      }
      // A redeclaration is reported, but it is still passed to beginTableDecl.
      if (aggregator.getTupleDeclaration(symName) != null) {
        addThrownException("Tuple '" + symName + "' previously declared");
      }

      aggregator.beginTableDecl(symName, type[0]);
    }
    else if (treeType == 11) {
      // Column (type) (id);
      String[] values = getType(commonTree);
      String columnName = getID(commonTree);
      // A duplicate column name within the current table is reported, but the column is still
      // added.
      if (aggregator.currentTableHasColumn(columnName)) {
        addThrownException("Column '" + columnName + "' previously declared in table.");
      }
      int maxLength;
      // The optional second value of the type node is the length. A type with children "char" and
      // "20" gives maxLength 20, and a bare "int" gives 0. A non-numeric length makes parseInt
      // throw NumberFormatException.
      if (values.length > 1) {
        maxLength = Integer.parseInt(values[1]);
      }
      else {
        maxLength = 0;
      }

      aggregator.addTableColumn(columnName, values[0], maxLength);
      // Returning null skips the column's children and its post(), since the column is fully
      // handled here.
      return (null);
    }
    else if (treeType == 7) {
      aggregator.recordBlock();
    }
    else if (treeType == 35) {
      // Rule head
      onLHS = true;
      lhsAggregateCount = 0;
      Tree lhs = commonTree;
      // Head layout read here: child 0 of the head is the tuple reference. That reference's child
      // 0 is the ID node holding the name, and its child 1 is the column list. Child 1 of the
      // head, when present, holds the destination.
      Tree tupref = lhs.getChild(0);
      Tree id = tupref.getChild(0);
      String tupleID = id.getChild(0).getText();
      TupleDecl rTD = checkDeclaredTuple(tupleID, tupref);
      // With an undeclared head table, later checks of this rule cannot work, so the rest of the
      // rule is skipped.
      if (rTD == null) {
        // Checks failed to find tuple
        stopVisitingRule = true;
      }
      else {
        if (! rTD.isModifiable()) {
          addThrownException(
            "Tuple " + rTD.getName() + 
            " of type '" + rTD.getTypeName()+"' may not be assigned to or deleted from");
        }
        // Transient checks apply only while the aggregator has not marked the rule as version 2. A
        // recursive append must write a transient table, and any other rule must not.
        if (! aggregator.isRuleVersion2()) {
          if (recursiveAppend) {
            if (! rTD.isTransient())
              addThrownException(
                "Tuple being assigned to in a recursive rule must be a of type transient");
          }
          else {
            if (rTD.isTransient())
              addThrownException(
                "Tuple being assigned to in a non-recursive rule must be other than type transient");
          }
        }

        Tree tupattrlist = tupref.getChild(1);
        Tree dest = null;
        if (commonTree.getChildCount() >= 1) {
          dest = commonTree.getChild(1);
        }

        Tree destSpec = null;
        if (dest != null) destSpec = dest.getChild(0);

        // Transport tables need a destination in the head and other tables must not have one. A
        // violation is reported but does not stop the rule.
        if (rTD.isTransport()) {
          if (destSpec == null) {
            addThrownException(
              "Transport tuple " + tupleID + " must include a destination");
          }
        } else {
          if (destSpec != null) {
            addThrownException(
              "Non-transport tuple " + tupleID + " can not have a destination specification");
          }
        }
        List<Tree> columnList = getChildrenList(tupattrlist);
        aggregator.beginRule(commonTree, tupleID, columnList, destSpec);
        // The head's column count is checked after the rule is opened. A mismatch is reported
        // without abandoning the rule.
        checkColumnCount(commonTree, tupleID, columnList.size());
      }
    }
    else if (onLHS && treeType == 10) {
      // Visit each head column, tracking its position
      trackingLHSColumnIndex = true;
      // The head's column list is walked with a separate visitor, one child at a time, so
      // lhsColumnIndex holds each column's position while its ID and aggregate nodes are seen.
      // Setting t to null then keeps the outer walk from visiting the list again.
      TreeAdaptor adaptor = new CommonTreeAdaptor();
      TreeVisitor visitor = new TreeVisitor(adaptor);
      int n = commonTree.getChildCount();
      for (int i = 0; i < n; i++) {
        lhsColumnIndex = i;
        visitor.visit(commonTree.getChild(i), this);
      }
      trackingLHSColumnIndex = false;
      t = null;
    }
    else if (onLHS && trackingLHSColumnIndex) {
      if (treeType == 50) {
        // Aggregate function
        recordLHSAggregateIDs = true;
        // For a head whose column 0 is an aggregate over x and column 1 is y: x is recorded at
        // index 0 both as an aggregate and as an ID reference, and y at index 1 as an ID only. A
        // second aggregate is an error.
        lhsAggregateCount++;
        if (lhsAggregateCount > 1) {
          addThrownException(
            "Only one aggregate function is allowed in the rule head");
        }
      }
      else if (treeType == 28) {
        String name = commonTree.getChild(0).getText();
        if (recordLHSAggregateIDs)
          aggregator.recordLHSColumnAggregate(name, lhsColumnIndex);
        aggregator.recordLHSColumnIDReference(name, lhsColumnIndex);
      }
    }
    else if (! onLHS && treeType == 42) {
      sawNotNode = true;
    }
    else if ((! onLHS && treeType == 58) || treeType == 45) {
      // Child 0 is the ID node naming the tuple, child 1 its column list, and any further children
      // are source or attribute overrides. The previous-operator form is handled here even inside
      // the head.
      Tree id = commonTree.getChild(0);
      String tupleName = id.getChild(0).getText();

      // The previous operator marks the rule as version 2.
      boolean sawPrevious = treeType == 45;
      if (sawPrevious) {
        // A previous operator makes the rule version 2, which conflicts with any transient table
        // declared earlier in the walk.
        aggregator.setRuleVersion2();
        if (aggregator.sawTransient) {
          addThrownException("Transient tables can not be used in version 2 rules which were identified here");
        }
      }

      TupleDecl rTD = checkDeclaredTuple(tupleName, id);
      if (rTD != null) {
        if (sawPrevious) {
          // Only persistent tables may use the previous operator. For those, the declaration is
          // flagged as needing previous values.
          if (! rTD.isPersistent()) {
            addThrownException("Previous operator is only allowed on persistent tables");
          }
          else {
            rTD.setNeedsPrevious();
          }
        }
        Tree tupattrlist = commonTree.getChild(1);
        List<Tree> nodelist = getChildrenList(tupattrlist);
        Iterator<Tree> iterator = nodelist.iterator();
        try {
          // A failed join is reported, and its columns are still processed.
          aggregator.addJoin(tupleName, sawNotNode, sawPrevious, id.getLine());
        } catch (DSMException e) {
          addThrownException(e.getMessage());
        }
        int i = 0, j = 0;
        // References bind to declared columns by position, the j-th reference to column j, either
        // as an ID variable or a literal. i and j advance together, so i ends as the number of
        // references passed to checkColumnCount.
        while(iterator.hasNext()) {
          Tree attrValue = (Tree) iterator.next();
          int type = attrValue.getType();
          String attrID = attrValue.getChild(0).getText();

          IColumnDescriptor cd = aggregator.getDeclaredColumn(tupleName, j);
          if (cd == null) {
            addThrownException("Column #" + (j+1) +
                               " in table " + tupleName +
                               " referenced as " + attrID +
                               " but was not declared");
          } else {
             if (type == 28)
              aggregator.appendRuleJoinTupleID(attrID, cd);
             else if (type == 37)
              aggregator.appendRuleJoinTupleLiteral(attrID, cd);
            else
              addThrownException(" A single column ID or literal value is required in joins");
          }
          i++;
          j++;
        }
        checkColumnCount(commonTree, tupleName, i);

        // Now process lists.
        for (i = 2; i < commonTree.getChildCount(); i++) {
          Tree overrideNode = commonTree.getChild(i);
          int type = overrideNode.getType();
          if (type == 49) {
            // Source override
            overrideNode = overrideNode.getChild(0);
            type = overrideNode.getType();
            String attrID = overrideNode.getChild(0).getText();
            // A source override binds the transport source through a column descriptor of address
            // type built here, not one taken from the table declaration.
            IColumnDescriptor cd = new ColumnDescriptor("SRC_INTERNAL_", TupleDecl.ADDRESS_TUPLE_TYPE, 0);
            if (type == 28)
              aggregator.setRuleJoinSourceID(attrID, cd);
            else if (type == 37)
              aggregator.setRuleJoinSourceLiteral(attrID, cd);
            else
              addThrownException(" A transport tuple source must be an ID or literal value.");
          } else if (type == 60) {
            // Attribute override list
            visitTupleAttributeList(commonTree, tupleName, overrideNode);
          } else {
            addThrownException(" A single column ID or literal value is required in joins");
          }
        }
      }
      // The negation flag is cleared after each join. Returning null keeps the walk from visiting
      // the join's children and post() again.
      sawNotNode = false;
      t = null;
    }
    else if (! onLHS && treeType == 13) {
      // Process boolean expression.
      Tree exp = commonTree.getChild(0);
      // The whole expression subtree goes to the aggregator at once, and returning null keeps the
      // walk out of it.
      aggregator.addRuleCondition(exp);
      t = null;
    }
    else if (! onLHS && treeType == 9) {
      // Action rule heads may not carry CHOOSE or MSEC modifiers. The modifier is still recorded
      // after the error.
      if (aggregator.getCurrentLHSTuple().isAction()) {
        addThrownException("CHOOSE modifier not allowed on action rules");
      }
      // choose x [of y] rows
      Tree xNode = commonTree.getChild(0);
      // The first child is the max and the optional second child is the min, which defaults to 1.
      // "choose 3" gives max 3 and min 1; "choose 3 of 5" gives max 3 and min 5.
      int max = Integer.parseInt(xNode.getText());
      int min;
      if (commonTree.getChildCount() == 1) {
        min = 1;
      }
      else {
        Tree yNode = commonTree.getChild(1);
        min = Integer.parseInt(yNode.getText());
      }
      aggregator.setRuleChooseModifier(max, min);
      t = null;
    }
    else if (! onLHS && treeType == 41) {
      if (aggregator.getCurrentLHSTuple().isAction()) {
        addThrownException("MSEC modifier not allowed on action rules");
      }
      Tree xNode = commonTree.getChild(0);
      aggregator.setRuleMsecModifier(Integer.parseInt(xNode.getText()));
      t = null;
    }
    return(t);
  }

  private void checkMixedVersions() {
    if (sawV1Syntax && sawV2Syntax) {
      // Every later version-bearing node repeats this check, so the same mix can be reported more
      // than once.
      addThrownException("Mixing of v1 and v2 rule syntax detected");
    }
  }

  private String[] getTableDeclType(CommonTree top) {
    // The array is freshly built by getChildValues, so replacing "system" with "input" in it
    // leaves the tree text untouched.
    String[] values = getType(top);
    if (values == null) return (null);
    for (int i = 0; i < values.length; i++) {
      if (values[i].equalsIgnoreCase("system"))
        values[i] = "input";
    }

    return (values);
  }

  @Override
  public Object post(Object t) {
    // Null arrives for nodes whose pre() either finished them or skipped them, so there is nothing
    // to close.
    if (t == null)
      return(null);

    CommonTree commonTree = (CommonTree) t;
    int treeType = commonTree.getType();
    if (treeType == 55) {
      // The table is closed before its columns are read back for the action-table check.
      aggregator.endTableDecl();
      String[] rc = getType(commonTree);
      
      // Verify the first 2 columns for an action table.
      if (rc != null && rc[0].equalsIgnoreCase("action")) {
        String table_name = getID(commonTree);
        List<IColumnDescriptor> cdescList = 
            aggregator.getDeclaredColumns(table_name);

        if (cdescList == null || cdescList.size() < 2) {
          addThrownException("Action tables must have at least 2 columns (of type integer and char[])");
        } else {
          IColumnDescriptor cd = cdescList.get(0);
          if (cd == null || cd.getType() != TupleEntryType.Integer) {
            addThrownException("First column of action table must be an integer type");
          }
          
          cd = cdescList.get(1);
          if (cd == null ||
              (cd.getType() != TupleEntryType.String && cd.getType() != TupleEntryType.Character)) {
            addThrownException("First column of action table must be an String or char[] type");
          }
        }
      }
    }
    else if (treeType == 35) {
      // Leaving the head turns body handling back on for the rest of the rule.
      lhsAggregateCount = 0;
      onLHS = false;
    }
    else if (treeType == 5 ||
             treeType == 4 ||
             treeType == 16 ||
             treeType == 6) {
      // An abandoned rule is neither type-checked nor ended. The skip flag is reset after the
      // branch so the next rule is processed normally.
      if (! stopVisitingRule) {
        List<String> errMsgs = aggregator.typeCheckRule();
        if (errMsgs != null) {
          thrownExceptions.add(new DSMParseException(errMsgs));
        }
        // Token types 5 and 16 pass true as the end modifier, and types 6 and 4 pass false. Type
        // 16 ends a delete rule; the other three end append rules.
        if (treeType == 5) {
          aggregator.setRuleEndModifier(true);
          aggregator.endAppendRule();
        }
        else if (treeType == 6) {
          aggregator.setRuleEndModifier(false);
          aggregator.endAppendRule();
        }
        else if (treeType == 16) {
          aggregator.setRuleEndModifier(true);
          aggregator.endDeleteRule();
        }
        else if (treeType == 4) {
          aggregator.setRuleEndModifier(false);
          aggregator.endAppendRule();
          // Version 2 rules are checked against sawTransient here as well, so the error appears
          // even when no previous operator was used.
          if (aggregator.sawTransient) {
            addThrownException("Transient tables can not be used in version 2 rules which were identified here");
          }
          aggregator.setRuleVersion2();
        }
        else {
          throw new RuntimeException("Unexpected token type " + treeType);
        }
      }
      stopVisitingRule = false;
    }
    else if (onLHS && treeType == 50) {
      // Leaving the aggregate stops later head IDs from being recorded as aggregate columns.
      recordLHSAggregateIDs = false;
    }
    return (t);
  }

  /**
   * Binds named attributes of tableName from an override list. Each child must be an assignment
   * node with exactly two children: the attribute name and an ID or literal value. Unknown
   * attributes are reported, while malformed nodes raise RuntimeException.
   */
  private void visitTupleAttributeList(Tree node, String tableName, Tree overrideAttrList) {
    int n = overrideAttrList.getChildCount();
    TupleDecl rTD = aggregator.getTupleDeclaration(tableName);
    for (int j = 0; j < n; j++) {    
      Tree assign = overrideAttrList.getChild(j);
      int nodeType = assign.getType();
      if (nodeType != 59) {
        throw new RuntimeException("Unexpected child (" + assign.getText() + ") node");
      }
      else {
        if (assign.getChildCount() != 2) {
          throw new RuntimeException("Expected two children of " + assign.getText() + " node");
        }
        Tree qualified_attr = assign.getChild(0);
        String attrName = qualified_attr.getChild(0).getText();
        if (! rTD.hasAttribute(attrName)) {
          addThrownException("Table " + tableName + " does not have attribute " + attrName);
        }
        else {
          Tree attrValue = assign.getChild(1);
          nodeType = attrValue.getType();
          String attrValueName = attrValue.getChild(0).getText();
          IColumnDescriptor cd = rTD.getColumnDescriptorForAttribute(attrName);
          if (cd == null) {
            throw new RuntimeException("Could not get column descriptor for attribute which table has");
          }
          if (nodeType == 28) {
            aggregator.appendRuleJoinAttributeID(attrName, attrValueName, cd);
          }
          else if (nodeType == 37) {
            aggregator.appendRuleJoinAttributeLiteral(attrName, attrValueName, cd);
          }
          else {
            throw new RuntimeException("Unexpected node (" + attrValue.getText() +
                                       ") in " + assign.getText());
          }
        }
      }
    }
  }
 
  /**
   * Reports an undeclared table and returns null, so callers can skip the checks that need the
   * declaration.
   */
  private TupleDecl checkDeclaredTuple(String tupleName, Tree node) {
    TupleDecl declaredTD = aggregator.getTupleDeclaration(tupleName);
    if (declaredTD == null) {
      addThrownException("Table " + tupleName + " is undefined");
    }
    return(declaredTD);
  }

  /**
   * Each message is prefixed with the last non-zero line seen, which may belong to an earlier
   * token.
   */
  private void addThrownException(String msg) {
    thrownExceptions.add(new DSMParseException("Line " + lineNumber + ": " + msg));
  }

  /**
   * Compares the number of column references in a tuple reference with the declared column count.
   * It reports an undefined table, or a mismatch such as 3 references against 2 declared columns.
   */
  private void checkColumnCount(CommonTree tupleNode,
                                String tupleName,
                                int parserColumnCount)
  {
    List<IColumnDescriptor> declaredColumns = aggregator.getDeclaredColumns(tupleName);
    if (declaredColumns == null) {
      addThrownException("Table " + tupleName + " is undefined");
    }
    else {
      int columnCount = declaredColumns.size();
      if (columnCount != parserColumnCount) {
        addThrownException(
          "Tuple defines a reference to " + parserColumnCount +
          " column(s), but table " + tupleName +
          " is declared with " + columnCount + " columns.");
      }
    }
  }

  /**
   * Copies the direct children into a new list in order. A node with no children gives an empty
   * list.
   */
  private List<Tree> getChildrenList(Tree parentNode) {
    List<Tree> children = new ArrayList<Tree>();
    for (int i = 0; i < parentNode.getChildCount(); i++) {
      children.add(parentNode.getChild(i));
    }

    return(children);
  }
}
