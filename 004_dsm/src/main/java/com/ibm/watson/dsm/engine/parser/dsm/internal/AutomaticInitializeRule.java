/*
 * Wraps one generated SQL initialization statement. The rule form is just the stored text plus a
 * newline, and the SQL form is an Initialize header followed by the id tagged as automatic.
 */
package com.ibm.watson.dsm.engine.parser.dsm.internal;

import com.ibm.watson.dsm.DSMException;

public class AutomaticInitializeRule implements IDSMStatement {

   private String ruleString;
   private String id;
   private String sql;

   public AutomaticInitializeRule(String id, String ruleString, String sql)
   {
      this.id = id;
      this.sql = sql;
      this.ruleString = ruleString;
   }

   @Override
   public String toRuleString() throws DSMException {
      StringBuilder sb = new StringBuilder();
      sb.append(ruleString);
      sb.append('\n');
      return sb.toString();
   }

   @Override
   public String toSQLRuleString() throws DSMException {
      StringBuilder sb = new StringBuilder();
      sb.append("Initialize\n");
      sb.append(id);
      sb.append("[AUTOMATIC]: ");
      // For id T and sql S, the SQL form is "Initialize\nT[AUTOMATIC]: S;\n", so the sql must not
      // already end with a semicolon or it gets two.
      sb.append(sql + ";");
      sb.append('\n');
      return sb.toString();
   }
}
