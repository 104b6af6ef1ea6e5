package com.ibm.watson.dsm.engine.parser.dsm;

import com.ibm.watson.dsm.engine.parser.dsm.antlr.DSMGrammarLexer;
import com.ibm.watson.dsm.engine.parser.dsm.antlr.DSMGrammarParser;
import com.ibm.watson.dsm.engine.parser.dsm.antlr.IRecognitionErrorHandler;
import com.ibm.watson.dsm.engine.parser.dsm.internal.StatementAggregator;
import com.ibm.watson.dsm.engine.parser.sql.DSMParseException;
import com.ibm.watson.dsm.engine.parser.sql.DSMSQLDefinition;
import com.ibm.watson.dsm.engine.parser.sql.DSMSQLParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.ANTLRReaderStream;
import org.antlr.runtime.CommonTokenStream;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.tree.CommonTreeAdaptor;
import org.antlr.runtime.tree.TreeVisitor;

/**
 * Parses DSM programs (declarations and rules) into a DSMDefinition and translates them to the
 * SQL rule form.
 */
public class DSMParser {

  /**
   * Words that may not name a table or a column: the DSM keywords, the table kinds and the column
   * types.
   */
  public static final String[] RESERVED_WORDS = {
    "input", "persistent", "transient", "transport", "action", "system",
    "int", "integer", "long", "float", "double", "char", "character", "varchar", "timestamp",
    "block", "if", "not", "prev", "self", "choose", "MSEC", "END", "SQL", "time"
  };

  /**
   * Parse the DSM program in the given file.
   */
  public static DSMDefinition parse(String file) throws IOException, DSMParseException {
    try (Reader reader = new FileReader(file)) {
      return parse(reader);
    }
  }

  /**
   * Parse a DSM program. Syntax errors, and then the errors found while walking the tree, are
   * thrown together in one DSMParseException.
   */
  public static DSMDefinition parse(Reader reader) throws IOException, DSMParseException {
    final List<String> errors = new ArrayList<String>();
    IRecognitionErrorHandler handler = new IRecognitionErrorHandler() {
      public void handleError(String header, String string, RecognitionException e) {
        errors.add(header + " " + string);
      }
    };
    DSMGrammarLexer lexer = new DSMGrammarLexer(new ANTLRReaderStream(reader));
    lexer.setErrorHandler(handler);
    DSMGrammarParser parser = new DSMGrammarParser(new CommonTokenStream(lexer));
    parser.setErrorHandler(handler);
    Object tree;
    try {
      tree = parser.program().getTree();
    } catch (RecognitionException e) {
      // The generated rules report and recover; this is only reached if one rethrows.
      errors.add(parser.getErrorHeader(e) + " " + parser.getErrorMessage(e, parser.getTokenNames()));
      tree = null;
    }
    if (!errors.isEmpty())
      throw new DSMParseException(errors);

    StatementAggregator agg = new StatementAggregator();
    DSMTreeVisitor visitor = new DSMTreeVisitor(agg);
    if (tree != null)
      new TreeVisitor(new CommonTreeAdaptor()).visit(tree, visitor);
    for (DSMParseException e : visitor.thrownExceptions) {
      if (e.getErrorMessageList() != null)
        errors.addAll(e.getErrorMessageList());
      else
        errors.add(e.getMessage());
    }
    if (!errors.isEmpty())
      throw new DSMParseException(errors);
    return new DSMDefinition(agg);
  }

  /**
   * Translate a parsed DSM program to its SQL rule form.
   */
  public static DSMSQLDefinition translate(DSMDefinition def) throws DSMParseException {
    return new DSMSQLParser().parse(new StringReader(def.toSQLRuleString()));
  }
}
