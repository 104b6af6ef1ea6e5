/*
 * Grammar of the DSM rule language. The parser builds the trees that DSMTreeVisitor walks and
 * that TestDSMGrammar prints.
 *
 * DSMTreeVisitor and ParsedRule compare node types with fixed numbers. ANTLR numbers the named
 * tokens (the tokens{} list and the lexer rules, fragments included) from 4 in name order, and
 * quoted literals without a lexer rule of their own after them. The names here give APPEND=4,
 * APPEND_END=5, APPEND_RECURSIVE=6, BLOCK=7, CHOOSE_MODIFIER=9, COLUMNS=10, COLUMN_DECL=11,
 * CONDITION=13, DELETE_END=16, ID=28, LHS=35, LITERAL=37, MSEC_MODIFIER=41, NOT=42,
 * PREVIOUS_TUPLEREF=45, SOURCE=49, SQL_AGGREGATE=50, SQL_CALL=51, SQL_TRANSPARENT_CALL=52,
 * STATIC_VARIABLE=53, TABLE_DECL=55, TUPLEREF=58, TUPLE_ATTRIBUTE=59, TUPLE_ATTRIBUTE_LIST=60 and
 * TYPE=61, the numbers those classes use. Adding, removing or renaming a named token that sorts
 * before TYPE shifts them.
 */
grammar DSMGrammar;

options {
  output = AST;
  ASTLabelType = CommonTree;
}

tokens {
  APPEND;               // 'if' rule (version 2)
  APPEND_END;           // '+=' rule
  APPEND_RECURSIVE;     // ':=' rule
  BLOCK;
  CHOOSE_MODIFIER;
  COLUMNS;
  COLUMN_DECL;
  CONDITION;
  DELETE_END;           // '-=' rule
  DESTINATION;
  END_MODIFIER;
  ID;
  JOIN;
  LHS;
  LITERAL;
  MODIFIERS;
  MSEC_MODIFIER;
  NOT;
  PREVIOUS_TUPLEREF;
  PROGRAM;
  RHS;
  SOURCE;
  SQL_AGGREGATE;
  SQL_CALL;
  SQL_TRANSPARENT_CALL;
  STATIC_VARIABLE;
  TABLE_DECL;
  TUPLEREF;
  TUPLE_ATTRIBUTE;
  TUPLE_ATTRIBUTE_LIST;
  TYPE;
}

@header {
package com.ibm.watson.dsm.engine.parser.dsm.antlr;
}

@lexer::header {
package com.ibm.watson.dsm.engine.parser.dsm.antlr;
}

@members {
  private IRecognitionErrorHandler errorHandler;

  /** Errors go to the handler when one is set, else to stderr as ANTLR does by default. */
  public void setErrorHandler(IRecognitionErrorHandler handler) {
    errorHandler = handler;
  }

  @Override
  public void displayRecognitionError(String[] tokenNames, RecognitionException e) {
    if (errorHandler == null)
      super.displayRecognitionError(tokenNames, e);
    else
      errorHandler.handleError(getErrorHeader(e), getErrorMessage(e, tokenNames), e);
  }

  private static final String[] TABLE_KINDS =
    { "input", "persistent", "transient", "transport", "action", "system" };

  private static final String[] AGGREGATES = { "MIN", "MAX", "COUNT", "AVG", "SUM" };

  private static boolean isOneOf(String text, String[] words) {
    for (String w : words)
      if (w.equalsIgnoreCase(text))
        return true;
    return false;
  }
}

@lexer::members {
  private IRecognitionErrorHandler errorHandler;

  public void setErrorHandler(IRecognitionErrorHandler handler) {
    errorHandler = handler;
  }

  @Override
  public void displayRecognitionError(String[] tokenNames, RecognitionException e) {
    if (errorHandler == null)
      super.displayRecognitionError(tokenNames, e);
    else
      errorHandler.handleError(getErrorHeader(e), getErrorMessage(e, tokenNames), e);
  }
}

// A whole DSM program: declarations, rules and block separators in source order.
program
  : statement* EOF -> ^(PROGRAM statement*)
  ;

statement
  : declarationStatement
  | rule
  | 'block' ';'? -> BLOCK
  ;

// input|persistent|transient|transport|action|system name(type col, ...);
declarationStatement
  : tableKind IDENTIFIER '(' columnDecl (',' columnDecl)* ')' ';'
    -> ^(TABLE_DECL tableKind ^(ID IDENTIFIER) columnDecl+)
  ;

// The table kind is matched without regard to case and kept as written.
tableKind
  : {isOneOf(input.LT(1).getText(), TABLE_KINDS)}? IDENTIFIER -> ^(TYPE IDENTIFIER)
  ;

columnDecl
  : columnType IDENTIFIER -> ^(COLUMN_DECL columnType ^(ID IDENTIFIER))
  ;

// int, long, float, double, timestamp or char[n]
columnType
  : IDENTIFIER ('[' INTLITERAL ']')? -> ^(TYPE IDENTIFIER INTLITERAL?)
  ;

rule
  : ruleLHS
    ( '+=' ruleRHS ';' -> ^(APPEND_END ruleLHS ruleRHS)
    | '-=' ruleRHS ';' -> ^(DELETE_END ruleLHS ruleRHS)
    | ':=' ruleRHS ';' -> ^(APPEND_RECURSIVE ruleLHS ruleRHS)
    | 'if' ruleRHS ';' -> ^(APPEND ruleLHS ruleRHS)
    )
  ;

// The head: no '*' column, no attribute list, and a destination that is a string or a variable.
// An attribute list is read only to report it.
ruleLHS
  : IDENTIFIER '(' expression (',' expression)* ')' ('@' tupleAddress)?
    ( tupleAttributeList
      { reportError(new FailedPredicateException(input, "ruleLHS", "no attribute list in a rule head")); }
    )?
    -> ^(LHS ^(TUPLEREF ^(ID IDENTIFIER) ^(COLUMNS expression+)) ^(DESTINATION tupleAddress)?)
  ;

// The body: joined tuples, then an optional condition and modifiers, each after a ':'.
ruleRHS
  : joinableTuple (',' joinableTuple)*
    ( ':' ( modifierList
          | conditionalExpression (':' modifierList)?
          )
    )?
    -> ^(RHS ^(JOIN joinableTuple+) conditionalExpression? modifierList?)
  ;

joinableTuple
  : 'not' rhsTuple -> ^(NOT rhsTuple)
  | rhsTuple
  ;

rhsTuple
  : 'prev' tupleBody -> ^(PREVIOUS_TUPLEREF tupleBody)
  | tupleBody -> ^(TUPLEREF tupleBody)
  ;

tupleBody
  : IDENTIFIER '(' rhsColumn (',' rhsColumn)* ')' ('@' tupleAddress)? tupleAttributeList?
    -> ^(ID IDENTIFIER) ^(COLUMNS rhsColumn+) ^(SOURCE tupleAddress)? tupleAttributeList?
  ;

rhsColumn
  : '*' -> ^(ID '*')
  | expression
  ;

tupleAttributeList
  : '[' tupleAttribute (',' tupleAttribute)* ']' -> ^(TUPLE_ATTRIBUTE_LIST tupleAttribute+)
  ;

// value=attribute; the tree puts the attribute first.
tupleAttribute
  : attributeValue '=' attributeName -> ^(TUPLE_ATTRIBUTE attributeName attributeValue)
  ;

attributeValue
  : IDENTIFIER -> ^(ID IDENTIFIER)
  | literal
  ;

// time is the only tuple attribute.
attributeName
  : 'time' -> ^(ID 'time')
  ;

modifierList
  : '[' modifier (',' modifier)* ']' -> ^(MODIFIERS modifier+)
  | modifier (',' modifier)* -> ^(MODIFIERS modifier+)
  ;

modifier
  : 'MSEC' '=' INTLITERAL -> ^(MSEC_MODIFIER INTLITERAL)
  | 'choose' '(' INTLITERAL (',' INTLITERAL)? ')' -> ^(CHOOSE_MODIFIER INTLITERAL+)
  | 'END' -> END_MODIFIER
  ;

tupleAddress
  : addressTerm ('+'^ addressTerm)*
  ;

addressTerm
  : STRINGLITERAL -> ^(LITERAL STRINGLITERAL)
  | IDENTIFIER -> ^(ID IDENTIFIER)
  ;

strexpr
  : stringLiteral ('+'^ stringLiteral)*
  ;

stringLiteral
  : STRINGLITERAL -> ^(LITERAL STRINGLITERAL)
  ;

conditionalExpression
  : orExpression -> ^(CONDITION orExpression)
  ;

orExpression
  : andExpression ('||'^ andExpression)*
  ;

andExpression
  : comparison ('&&'^ comparison)*
  ;

comparison
  : expression (('==' | '!=' | '<' | '<=' | '>' | '>=')^ expression)?
  ;

expression
  : multiplicativeExpression (('+' | '-')^ multiplicativeExpression)*
  ;

multiplicativeExpression
  : unaryExpression (('*' | '/')^ unaryExpression)*
  ;

unaryExpression
  : ('-' | '+')^ unaryExpression
  | primary
  ;

// One token of lookahead, so a trailing identifier needs nothing after it; the predicate tells a
// call from a variable.
primary
options { k = 1; }
  : literal
  | 'self' -> ^(STATIC_VARIABLE 'self')
  | ('SQL' | IDENTIFIER '(')=> sqlFunctionCall
  | IDENTIFIER -> ^(ID IDENTIFIER)
  | '(' orExpression ')' -> orExpression
  ;

literal
  : INTLITERAL -> ^(LITERAL INTLITERAL)
  | FLOATLITERAL -> ^(LITERAL FLOATLITERAL)
  | STRINGLITERAL -> ^(LITERAL STRINGLITERAL)
  ;

// MIN, MAX, COUNT, AVG and SUM are aggregates; SQL(f(...)) passes f's arguments through as
// written.
sqlFunctionCall
  : 'SQL' '(' IDENTIFIER '(' transparentArgument* ')' ')'
    -> ^(SQL_TRANSPARENT_CALL ^(ID IDENTIFIER) transparentArgument*)
  | IDENTIFIER '(' (expression (',' expression)*)? ')'
    -> {isOneOf($IDENTIFIER.text, AGGREGATES)}? ^(SQL_AGGREGATE IDENTIFIER expression*)
    -> ^(SQL_CALL IDENTIFIER expression*)
  ;

transparentArgument
  : ~('(' | ')')
  ;

// Keywords and operators with a name of their own, ahead of IDENTIFIER; the parser rules spell them as quoted text.
COMMA : ',' ;
DASH : '-' ;
DELETE : '-=' ;
DIV : '/' ;
END : 'END' ;
EQ : '==' ;
GE : '>=' ;
GT : '>' ;
IF : 'if' ;
LE : '<=' ;
LPAREN : '(' ;
LT : '<' ;
NOT_EQUAL : '!=' ;
OR : '||' ;
RPAREN : ')' ;
TIME : 'time' ;
TIMES : '*' ;

IDENTIFIER
  : LETTER (LETTER | DIGIT)*
  ;

INTLITERAL
  : DIGIT+
  ;

FLOATLITERAL
  : DIGIT+ '.' DIGIT* EXPONENT?
  | DIGIT+ EXPONENT
  ;

STRINGLITERAL
  : '"' (ESCAPE | ~('\\' | '"'))* '"'
  ;

WHITESPACE
  : (' ' | '\t' | '\r' | '\n' | '\f')+ { $channel = HIDDEN; }
  ;

LINE_COMMENT
  : '//' ~('\n' | '\r')* { $channel = HIDDEN; }
  ;

BLOCK_COMMENT
  : '/*' (options { greedy = false; } : .)* '*/' { $channel = HIDDEN; }
  ;

fragment LETTER
  : 'a'..'z' | 'A'..'Z' | '_'
  ;

fragment DIGIT
  : '0'..'9'
  ;

fragment EXPONENT
  : ('e' | 'E') ('+' | '-')? DIGIT+
  ;

fragment ESCAPE
  : '\\' .
  ;
