package com.ibm.watson.dsm.engine.parser.sql;

import com.ibm.arena.common.attrs.StringAttribute;
import com.ibm.watson.dsm.engine.parser.sql.DSMSQLStatement.StatementType;
import com.ibm.watson.dsm.engine.parser.sql.StatementModifier.StatementModifierType;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DSMSQLParser
{
	/**
	 * Parse states
	 */
	private enum ParseState
	{
		None,
		Action,
		Persistent,
		Input,
		Transient,
		Transport,
		Clause,
		Attributes, // Section that enables setting attributes
		Initialize; // Section for initialization statements

		public static ParseState fromKeyword( String token )
		{
			// Keywords match case-insensitively; anything unrecognized maps to None, meaning "not
			// a header".
			if ( token.equalsIgnoreCase( PERSISTENT_KEYWORD ) )
				return Persistent;
			else if ( token.equalsIgnoreCase( INPUT_KEYWORD ) ) 
				return Input;
			else if ( token.equalsIgnoreCase( ACTION_KEYWORD ) )
				return Action;
			else if ( token.equalsIgnoreCase( TRANSIENT_KEYWORD ) )
				return Transient;
			else if ( token.equalsIgnoreCase( TRANSPORT_KEYWORD ) )
				return Transport;
			else if ( token.equalsIgnoreCase( CLAUSE_KEYWORD ) )
				return Clause;
			else if ( token.equalsIgnoreCase( ATTRIBUTES_KEYWORD ) )
				return Attributes;
			else if ( token.equalsIgnoreCase( INITIALIZE_KEYWORD ))
				return Initialize;
			else
				return None;
		}

		/**
		 * Maps the parse state, which has already been verified to match one of 
		 * the statement parts, to a StatementType
		 * @param state ParseState.
		 * @return StatementType associated with the statement part the parser is currently parsing.
		 */
		public static StatementType getStatementType( ParseState state )
		{
			// The type of statement depends on which part of the policy file we are parsing
			StatementType type;
			switch( state )
			{
			case Action:
				type = StatementType.Action;
				break;
			case Persistent:
				type = StatementType.Persistent;
				break;
			case Input:
				type = StatementType.Input;
				break;
			case Transient:
				type = StatementType.Transient;	
				break;
			case Transport:
				type = StatementType.Transport;
				break;
			case Clause:
				type = StatementType.Clause;
				break;
			case Attributes:
				type = StatementType.Attributes;
				break;
			case Initialize:
				type = StatementType.Initialize;
				break;
			// None has no statement type; the parser only calls this after a section header has
			// been seen.
			default:
				throw new RuntimeException( "Unexpected parser state when creating statement instance" ); 
			}
			return type;
		}
	}

	private ParseState parseState;
	private int lineNumber;
	private String currentLine;
	private int blockIndex;
	private boolean sawClause;
	
	//
	// The following are the header token strings, both to start/stop "BLOCK"
	// and to declare the type of section.
	//
	// Note that BLOCK needs to be the start of the line.
	//
	public static final String BLOCK_KEYWORD = "BLOCK";
	public static final String ACTION_KEYWORD = "ACTION";
	public static final String PERSISTENT_KEYWORD = "PERSISTENT";
	public static final String INPUT_KEYWORD = "INPUT";
	public static final String TRANSIENT_KEYWORD = "TRANSIENT";
	public static final String TRANSPORT_KEYWORD = "TRANSPORT";
	public static final String INITIALIZE_KEYWORD = "INITIALIZE";
	public static final String CLAUSE_KEYWORD = "CLAUSE";
	public static final String ATTRIBUTES_KEYWORD = "ATTRIBUTES";
	
	//
	// Within SQL blocks
	//
	public static final String DELETE_KEYWORD = "DELETE";
	public static final String MSEC_KEYWORD = "MSEC";
	public static final String END_KEYWORD = "END";
	
	// CHOOSE statement
	public static final String PREVIOUS_KEYWORD = "PREVIOUS";
	public static final String PRIMARY_KEYWORD = "PRIMARY";
	public static final String CHOOSE_KEYWORD = "CHOOSE";
	public static final String CHOOSE_MINIMUM_KEYWORD = "CHOOSE_MIN";
	public static final String AUTOMATIC_KEYWORD = "AUTOMATIC";
	
	public static final String STATEMENT_TERMINATOR = ";";
	public static final String IDENTIFIER_SQL_SEPARATOR = ":";
	public static final String MODIFIER_SEPARATOR = ",";
	public static final String EQUALS = "=";
	public static final String COMMENT = "//";
	public static final String OPEN_SQUARE = "[";
	public static final String CLOSE_SQUARE = "]";
	
	//
	//  ATTRIBUTES section tokens
	//
	public static final String ATTRIBUTES_NAME_VALUE_SEPARATOR = "=";
	public static final String MAJOR_VERSION_ATTRIBUTE = "version.major";
	
	public DSMSQLParser()
	{
		parseState = ParseState.None;
		blockIndex = 0;
		sawClause = false;
	}
	

	/**
	 * Parses the DSM SQL policy held in the named file.
	 * @param policyFile String holding the name of the file containing the DSM SQL policy.
	 * @return DSMSQLDefinition
	 * @throws FileNotFoundException
	 * @throws DSMParseException 
	 */
	@SuppressWarnings("resource")
	public DSMSQLDefinition parse( String policyFile ) throws FileNotFoundException, DSMParseException
	{
		// The reader is opened here and closed here once parse(Reader) returns or throws.
		Reader policyFileReader = new FileReader( policyFile );
		try
		{
			return parse( new BufferedReader( policyFileReader ) );
		}
		finally
		{
			try
			{
				policyFileReader.close();
			}
			catch ( IOException e )
			{
				// Nothing more can be done if closing fails.
			}
		}
	}
	
	
	/**
	 * Use to parse DSM SQL policy stored in a jar file for example.
	 * @param policyStream InputStream holding the DSM SQL policy.
	 * @return DSMSQLDefinition
	 * @throws FileNotFoundException
	 * @throws DSMParseException 
	 */
	@SuppressWarnings("resource")
	public DSMSQLDefinition parse( InputStream policyStream) throws FileNotFoundException, DSMParseException
	{
		Reader policyStreamReader = new InputStreamReader( policyStream );
		return parse( new BufferedReader( policyStreamReader ) );
	}

	/**
	 * Do the parsing
	 * @param r contains the DSM SQL policy
	 * @return DSMSQLDefinition capturing the parsed policy
	 * @throws DSMParseException
	 */
	public DSMSQLDefinition parse( Reader r ) throws DSMParseException
	{
		// Create a BufferedReader on the stream
		BufferedReader input;
		// An existing BufferedReader is used as is to avoid double buffering.
		if ( r instanceof BufferedReader )
			input = (BufferedReader)r;
		else
			input = new BufferedReader( r );

		// Reset the parse state and line counter since this looks like a new parse session
		reset();

		// Create a DSMSQLDefinition to hold the rules we get from the file
		DSMSQLDefinition rules = new DSMSQLDefinition();

		String line;
		while ( ( line = getLine( input ) ) != null )
		{
			// Is this a new "section definition" line ?
			ParseState newParseState = checkNewParseState( line ); 
			if ( newParseState != ParseState.None )
			{
				// Found new section declaration
				parseState = newParseState;
			}
			else if ( line.startsWith( BLOCK_KEYWORD ) )
			{
				// Found the "BLOCK" definition line
				if ( parseState != ParseState.Clause )
					throwParseException( BLOCK_KEYWORD + " only allowed in CLAUSE section." );
				
				// Increment the block index only if this is not the first block
				if ( sawClause )
				{
					blockIndex++;
				}
			}
			else if ( parseState != ParseState.None )
			{
				// Parse a statement line, optionally consuming others to form a complete statement
				parseSectionStatement( input, rules, line );
			}
			else
				throwParseException( "Statement encountered before section declaration" );
		}

		return rules;
	}

	/**
	 * Reset the parser state
	 */
	private void reset()
	{
		parseState = ParseState.None;
		lineNumber = 0;
		currentLine = "";
		blockIndex = 0;
		sawClause = false;
	}

	/**
	 * Throws a DSMParseException captured from the parser state
	 * @param errMsg String containing a description of the parse error.
	 * @throws DSMParseException
	 */
	private void throwParseException( String errMsg ) throws DSMParseException
	{
		throw new DSMParseException( "Parse error: " + errMsg + ". Line " + lineNumber + " in '" + currentLine + "'" );
	}

	/**
	 * Throws a DSMParseException
	 * @param errMsg String containing a description of the parse error.
	 * @param lineNo Is the line number where the parse error occurred.
	 * @throws DSMParseException
	 */
	private void throwParseException( String errMsg, int lineNo ) throws DSMParseException
	{
		throw new DSMParseException( "Parse error: " + errMsg + ". Line " + lineNo );
	}
	
	/**
	 * Delegate method that throws a nested DSMParseException
	 * @param e DSMParseException used to initialize the nested exception.
	 * @throws DSMParseException
	 */
	private void throwParseExceptione(DSMParseException e) throws DSMParseException
	{
		// Delegate method for throwing a nested DSMParseException.
		throwParseException(e.getMessage());
	}

	/**
	 * Parses the statement that begins on the given line.
	 * @param input contains the rest of the section.
	 * @param rules is where to add the parsed statements.
	 * @param firstline holds the first line of the statement.
	 * @throws DSMParseException
	 */
	private void parseSectionStatement( BufferedReader input, DSMSQLDefinition rules, String firstline ) throws DSMParseException
	{
		// Get the full statement (may be more than one line)
		String statement = getFullStatement( input, firstline );

		// Now we have the complete statement, let's parse it
		switch( parseState )
		{
		case Action:
			parseActionStatement( rules, statement );
			break;

		case Persistent:
			parsePersistentStatement( rules, statement );
			break;

		case Input:
			parseInputStatement( rules, statement );
			break;

		case Transient:
			parseTransientStatement( rules, statement );
			break;

		case Transport:
			parseTransportStatement( rules, statement );
			break;

		case Clause:
			parseClauseStatement( rules, statement );
			break;

		case Attributes:
			parseAttributesStatement( rules, statement );
			break;
			
		case Initialize:
			parseInitializeStatement( rules, statement);
			break;
			
		default:
			throw new RuntimeException( "Unexpected parse state: " + parseState );
		}
	}
	
	/**
	 * Parses the statement in the initialize section
	 * @param rules to add the statements to
	 * @param statement to parse
	 * @throws DSMParseException
	 */
	private void parseInitializeStatement( DSMSQLDefinition rules, String statement ) throws DSMParseException {
		// Parse the statement into modifier, identifier name, and the SQL string
		DSMSQLStatement ps = parseStatement( statement );

		validateStatement( rules, ps );
		
		// If we got this far, this is a valid statement, so add it to the list of Statements in the rules collection
		rules.addStatement( ps );
	}
	
	/**
	 * Parses the statements with the ATTRIBUTES section
	 * @param rules to add the statements to
	 * @param statement to parse
	 * @throws DSMParseException
	 */
	private void parseAttributesStatement( DSMSQLDefinition rules, String statement ) throws DSMParseException {
		// Valid attribute statements allowed in the ATTRIBUTES section must be a name/value pair:
		// o <name> = <value> 
		
		int index = statement.indexOf(ATTRIBUTES_NAME_VALUE_SEPARATOR);
		// An index of 0 means the name would be empty, so a leading '=' is rejected along with a
		// missing one.
		if (index <= 0)
		{
			throwParseException( "Malformed name/value pair assignment" );
		}
		String name = statement.substring(0, index).trim();
		
		// The value is trimmed, so spaces around '=' and before ';' are dropped. Example:
		// "version.major = 2;" yields name "version.major" and value "2".
		String value = statement.substring(index+1, statement.length());
		// The statement always holds ';' after getFullStatement, so lastIndexOf cannot return -1
		// here only if that ';' follows the '='.
		index = value.lastIndexOf( STATEMENT_TERMINATOR );
		value = value.substring(0, index).trim();

		
		StringAttribute sa = new StringAttribute( name, value);
		rules.addAttribute( sa );
	}

	/**
	 * Parses the statements with the ACTION section
	 * @param rules to add the statements to
	 * @param statement to parse
	 * @throws DSMParseException
	 */
	private void parseActionStatement( DSMSQLDefinition rules, String statement ) throws DSMParseException
	{
		// Parse the statement into modifier, identifier name, and the SQL string
		DSMSQLStatement ps = parseStatement( statement );

		// A valid ACTION statement must:
		// o Contain its identifier as a token of the SQL
		// o Have no modifier flags
		validateStatement( rules, ps );

		// If we got this far, this is a valid statement, so add it to the list of Statements in the rules collection
		rules.addStatement( ps );
	}

	/**
	 * Parses the statements with the PERSISTENT section
	 * @param rules to add the statements to
	 * @param statement to parse
	 * @throws DSMParseException
	 */
	private void parsePersistentStatement( DSMSQLDefinition rules, String statement ) throws DSMParseException
	{
		// Parse the statement into modifier, identifier name, and the SQL string
		DSMSQLStatement ps = parseStatement( statement );

		// A valid PERSISTENT statement must contain its identifier as a token of the SQL
		validateStatement( rules, ps );

		// If we got this far, this is a valid statement, so add it to the list of Statements in the rules collection
		rules.addStatement( ps );
	}

	/**
	 * Parses the statements with the INPUT section
	 * @param rules to add the statements to
	 * @param statement to parse
	 * @throws DSMParseException
	 */
	private void parseInputStatement( DSMSQLDefinition rules, String statement ) throws DSMParseException
	{
		// Parse the statement into modifier, identifier name, and the SQL string
		DSMSQLStatement ps = parseStatement( statement );

		// A valid INPUT statement must contain its identifier as a token of the SQL
		validateStatement( rules, ps );

		// If we got this far, this is a valid statement, so add it to the list of Statements in the rules collection
		rules.addStatement( ps );
	}

	/**
	 * Parses the statements with the TRANSIENT section
	 * @param rules to add the statements to
	 * @param statement to parse
	 * @throws DSMParseException
	 */
	private void parseTransientStatement( DSMSQLDefinition rules, String statement ) throws DSMParseException
	{
		// Parse the statement into modifier, identifier name, and the SQL string
		DSMSQLStatement ps = parseStatement( statement );

		// A valid TRANSIENT statement must contain its identifier as a token of the SQL
		validateStatement( rules, ps );

		// If we got this far, this is a valid statement, so add it to the list of Statements in the rules collection
		rules.addStatement( ps );
	}

	/**
	 * Parses the statements with the TRANSPORT section
	 * @param rules to add the statements to
	 * @param statement to parse
	 * @throws DSMParseException
	 */
	private void parseTransportStatement( DSMSQLDefinition rules, String statement ) throws DSMParseException
	{
		// Parse the statement into modifier, identifier name, and the SQL string
		DSMSQLStatement ps = parseStatement( statement );

		// A valid TRANSPORT statement must contain its identifier as a token of the SQL
		validateStatement( rules, ps );

		// If we got this far, this is a valid statement, so add it to the list of Statements in the rules collection
		rules.addStatement( ps );
	}

	
	/**
	 * Parses the statements with the CLAUSE section
	 * @param rules to add the statements to
	 * @param statement to parse
	 * @throws DSMParseException
	 */
	private void parseClauseStatement( DSMSQLDefinition rules, String statement ) throws DSMParseException
	{
		// Statements in the CLAUSE section are grouped into blocks; each statement records
		// the index of the block it belongs to.
		
		// Parse the statement into modifier, identifier name, and the SQL string
		DSMSQLStatement ps = parseStatement( statement );

		// A valid CLAUSE statement must:
		// o Refer to a declared identifier that is not an INPUT table
		// o Have only CHOOSE modifiers if it refers to a TRANSIENT table
		validateStatement( rules, ps );

		// If we got this far, this is a valid statement, so add it to the list of Statements in the rules collection
		sawClause = true;
		rules.addStatement( ps );
	}

	/**
	 * A valid statement must:
	 *  - Be in ACTION, PERSISTENT, INPUT, TRANSIENT or TRANSPORT section, its identifier must be found somewhere in SQL definition
	 *  - Be in the CLAUSE section, its id must be declared in one of the other sections
	 * @param dsmDef
	 * @param ps
	 * @throws DSMParseException
	 */
	private void validateStatement( DSMSQLDefinition dsmDef, DSMSQLStatement ps ) throws DSMParseException
	{	
		String id = ps.getIdentifier();
		String sql = ps.getSqlStatement();
		StatementType type = ps.getType();
		int lineNo = ps.getLineNumber();
		
        switch ( type )
        {
        case Clause:
            // Declarations are looked up in statements already added, so a CLAUSE statement can
            // only refer to identifiers declared earlier in the file.
            if ( !hasDeclaration( dsmDef, id ) )
        	{
                throwParseException( type + " statement identifier '" + id + " has not be declared", lineNo );            	
        	}
            else if (isInputTableID(dsmDef, id))
            {
            	// CLAUSE statements may not refer to INPUT tables
            	throwParseException( type + " statement identifier '" + id + " can not be used here", lineNo);
            }
            else if (isNonChooseModifiedTransient(dsmDef, id, ps))
            {
                throwParseException( type + " statement with identifier '" + id + "' modifies "+ StatementType.Transient 
                		+" table and so can not have statement modifiers other than " + CHOOSE_KEYWORD, lineNo );	
            }
            break;
        case Action:
    		if (ps.hasModifier(StatementModifierType.Choose)) {
                throwParseException( type + " statement '" + sql + "' is not allowed to have a choose modifier", lineNo );
        	}
        	if (ps.hasModifier(StatementModifierType.Periodic)) {	
        		throwParseException( type + " statement '" + sql + "' is not allowed to have a periodic modifier", lineNo );
        	}
        	// Any remaining modifier at all is rejected here; the two checks above only give more
        	// specific messages for choose and periodic.
        	if (ps.getModifiers() != null) {
                throwParseException( type + " statement '" + sql + "' is not allowed to have modifiers", lineNo );
        	}
        // Action falls through on purpose so its identifier must also appear as a
        // whitespace-delimited token of its SQL, the same rule as the table-declaring sections.
        case Persistent:
        case Input:
        case Transient:
        case Transport:
            if ( !hasTokenIgnoreCase( sql, id)  )
            {
                throwParseException( type + " statement '" + sql + "' does not appear to create table " + id, lineNo );
            }
            break;
        default:
            break;
        }
    }
	
	/**
	 * Determines whether <code>id</code> corresponds to a transient table and <code>statement</code>
	 * uses non-CHOOSE statement modifiers
	 * @param dsmDef DSMSQLDefinition used for getting id's StatementType
	 * @param id String identifying the DSMSQL statement
	 * @param statement DSMSQLStatement
	 * @return boolean
	 */
    private boolean isNonChooseModifiedTransient(DSMSQLDefinition dsmDef, String id, DSMSQLStatement statement)
    {
    	StatementType type = dsmDef.getDeclaredIdType(id);
 
    	if (id != null && type == StatementType.Transient)
    	{
    		List<StatementModifier> modifiers = statement.getModifiers();
    		// parseModifiers returns null rather than an empty list when no modifiers were given.
    		if ( modifiers == null )
        	{
        		return false;
        	}
    		// One CHOOSE or CHOOSE_MIN modifier is allowed for a TRANSIENT target, so the
    		// tolerated list size is 1 when one is present and 0 otherwise. Example: [CHOOSE,
    		// DELETE] has size 2 > 1 and is rejected; [CHOOSE] passes.
    		int endCount = (statement.hasModifier(StatementModifierType.Choose) || statement.hasModifier(StatementModifierType.ChooseMinimum))? 1: 0;
    		
        	if (modifiers.size() > endCount)
        	{
        		return true;
        	}
        	else
        		return false;
    	}
    	else
    		return false;
    }

	private boolean isInputTableID( DSMSQLDefinition dsmDef, String id)
	{
		List<DSMSQLStatement> statements = dsmDef.getStatements( StatementType.Input, id);
		if ( statements !=  null )
		{
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Determines whether a declaration exists for identifier <code>id</code>
	 * in the PERSISTENT, INPUT, TRANSIENT, TRANSPORT or ACTION sections
	 * @param rules DSMSQLDefinition
	 * @param id String
	 * @return boolean
	 */
	private boolean hasDeclaration( DSMSQLDefinition rules, String id )
	{
		List<DSMSQLStatement> list = rules.getStatements( StatementType.Persistent, id );
		if ( list != null )
		{
			return true;
		}
		
		list = rules.getStatements( StatementType.Input, id );
		if ( list != null )
		{
			return true;
		}

		list = rules.getStatements( StatementType.Transient, id );
		if ( list != null )
		{
			return true;
		}
		
		list = rules.getStatements( StatementType.Transport, id );
		if ( list != null )
		{
			return true;
		}
		
		list = rules.getStatements( StatementType.Action, id );
		if ( list != null )
		{
			return true;
		}

		return false;
	}
	
	
	/**
	 * Returns true if found <code>token</code> in string <code>text</code>, ignores case.
	 * @param text where to search for <code>token</code>.
	 * @param token value to search for
	 * @return boolean
	 */
	private boolean hasTokenIgnoreCase( String text, String token )
	{
		text = text.toLowerCase();
		token = token.toLowerCase();
		
		StringTokenizer tok = new StringTokenizer( text);
		while (tok.hasMoreTokens())
		{
			String t = tok.nextToken();
			if ( t.equals( token))
				return true;
		}
		return false;
	}
	
	/**
	 * Creates a statement of the type of the current section from
	 * "<identifier>[modifiers]: <sql>;".
	 */
	private DSMSQLStatement parseStatement( String statement ) throws DSMParseException
	{
		// NB: The call to nextToken() on the StringTokenizer will not work properly if 
		// IDENTIFIER_SQL_SEPARATOR is more than one character.  
		if ( IDENTIFIER_SQL_SEPARATOR.length() > 1 )
			throw new RuntimeException( "nextToken() does not work on compound token separators" );

		// Break statement into the actual SQL and an identifier
		String identifier;
		int index = statement.indexOf( IDENTIFIER_SQL_SEPARATOR );
		if ( index >= 0 )
			identifier = statement.substring( 0, index );
		else
		{
			throwParseException( "Missing '" + IDENTIFIER_SQL_SEPARATOR + "' in statement" );
			// Never reached because the call above always throws; the assignment only satisfies
			// definite assignment.
			identifier = null;
		}
		
		// We could have modifiers appended to the identifer
		List<StatementModifier> modifierList = null;
		int openIndex = identifier.indexOf( OPEN_SQUARE );
		// Only a '[' after at least one identifier character starts a modifier list; a leading '['
		// is left in the identifier and then fails identifier validation.
		if ( openIndex > 0 )
		{
			// The last ']' is used so everything between the first '[' and the final ']' is handed
			// to parseModifiers as one string.
			int closeIndex = identifier.lastIndexOf( CLOSE_SQUARE );
			if ( closeIndex < 0 )
			{
				throwParseException( "Missing '" + CLOSE_SQUARE + "' on statement modifier" );
			}
			
			String m = identifier.substring( openIndex, closeIndex + 1 );
			identifier = identifier.substring( 0, openIndex );
		
			// Parse the modifier list
			modifierList = parseModifiers( m );
		}
		identifier = identifier.trim();
		// If this is not a valid identifier (must start with a letter, and can 
		// contain only letters, digits and '_') an exception will be thrown
		validateIdentifier( identifier );

		// extract sql statement
		String sql = statement.substring( index + 1, statement.length() );
		// Every ';' is removed, not just the final one, so a ';' inside the SQL text is lost as
		// well.
		sql = sql.replace( STATEMENT_TERMINATOR, "" );
		sql = sql.trim();
		
		// A statement like "id: ;" leaves empty SQL here and is rejected.
		if ( sql.length() == 0 )
			throwParseException( "missing SQL statement" );

		// The type of statement depends on which part of the policy file we are parsing
		StatementType type = ParseState.getStatementType( parseState );
		
		// Create the statement and return it
		return new DSMSQLStatement( type, identifier, sql, modifierList, lineNumber, blockIndex );
	}

	/**
	 * Parse modifiers found in a statement.
	 * @param m contains the modifiers
	 */
	private List<StatementModifier> parseModifiers( String m ) throws DSMParseException
	{
		// We expect the modifier list to be enclosed within "[" and "]".
		// So, first, verify that either both or neither of these tokens exist
		boolean b1 = m.contains( OPEN_SQUARE );
		boolean b2 = m.contains( CLOSE_SQUARE );
		if ( b1 != b2 )
			throwParseException( "missing square bracket around statement modifier" );

		// Now remove both open and close square brackets
		m = m.replace( OPEN_SQUARE, "" );
		m = m.replace( CLOSE_SQUARE, "" );
		m = m.trim();
		
		// Build the final list of modifiers
		List<StatementModifier> modifiers = new ArrayList<StatementModifier>();

		// Process the modifier string.  Each modifier is separated from others with ","
		StringTokenizer tokenizer = new StringTokenizer( m, MODIFIER_SEPARATOR );
		while ( tokenizer.hasMoreTokens() )
		{
			String modifier = tokenizer.nextToken();
			modifier = modifier.trim();
			
			// Now parse it
			try 
			{
				StatementModifier mod = StatementModifier.fromSpecification( modifier );
				// throw an exception if a none matches that modifier
				if ( ( mod != null ) && ( mod.getType() == StatementModifierType.None ) )
				{
					throwParseException( "Unrecognized statement modifier" );
				}
				else
				{
					modifiers.add( mod );
				}
			}
			catch (DSMParseException e)
			{
				// Rethrowing through the line-aware helper adds the current line number and text
				// to the nested message.
				throwParseExceptione(e);
			}
		}

		// No modifiers is returned as null, which the validation code relies on to mean
		// "unmodified".
		return (modifiers.size() == 0) ? null : modifiers;
	}

	/**
	 * Validates that the identifier starts with an alphabetic character and is
	 * followed only by alpha-numeric characters and underscores.
	 * @param identifier
	 * @throws DSMParseException 
	 */
	private void validateIdentifier( String identifier ) throws DSMParseException
	{
		Pattern p = Pattern.compile( "[a-zA-Z][_0-9a-zA-Z]*" );
		Matcher m = p.matcher( identifier );
		if ( m.find() )
		{
			String match = m.group();
			if ( match.equals( identifier ) )
				return;
		}
		throwParseException( "'" + identifier + "' is an invalid identifier" );
	}

	/**
	 * Statements may span multiple lines.
	 * Joins lines to form the whole statement, always ending with ";".
	 */
	private String getFullStatement( BufferedReader input, String firstline ) throws DSMParseException
	{
		if ( firstline == null )
			throw new RuntimeException( "firstline argument can not be null" );
				
		String statement = firstline;
		int firstLineNum = lineNumber;

		String s;
		// Loops until some joined text holds ';', so a ';' anywhere on the first line, even inside
		// a string literal, ends the statement there. Running out of input, or reaching a line
		// that looks like a new statement or section, reports the error against the first line of
		// the unterminated statement.
		while ( !statement.contains( STATEMENT_TERMINATOR ) )
		{
			s = getLine( input );
			if ( ( s == null ) || checkBeginNewStatement( s ) )
			{
				// The line and number are rewound to where the statement began, because the reads
				// above have already moved them past it.
				currentLine = firstline;
				lineNumber = firstLineNum;
				throwParseException( "Could not find statement terminator ';'" );
			}
			// Continuation lines are joined with a single space so tokens on adjacent lines stay
			// separate for later token checks.
			statement += " " + s;
		}
		
		return statement;
	}
	
	/**
	 * Used to determine if another statement is starting (typically when a statement terminator
	 * could not be found.  Will detect another statement if:
	 *  - The line is a section declaration, or
	 *  - The first token contains the identifier separator, or 
	 *  - The second token is the identifier separator.
	 */
	private boolean checkBeginNewStatement( String s )
	{
		// Empty line is not starting a statement ...
		// BUT, we dont call this method with empty line !!

		// Check for new statement declaration
		if ( checkNewParseState( s ) != ParseState.None )
			return true;
		
		// Check for double token
		StringTokenizer tok = new StringTokenizer( s );
		// Safe only because getLine never returns an empty or blank line, so at least one token
		// exists.
		String token = tok.nextToken();
		
		boolean hasSeparator = token.contains( IDENTIFIER_SQL_SEPARATOR );
		if ( hasSeparator )
			return true;
		
		// Here a token exists, but contains no separator, so
		// check whether the next token, if it exists, is the separator
		if ( tok.hasMoreTokens() )
		{
			token = tok.nextToken();
			// Catches "name : sql" where the separator stands alone as the second token.
			if ( token.equalsIgnoreCase( IDENTIFIER_SQL_SEPARATOR ) )
				return true;
		}
		
		return false;
	}

	/**
	 * Checks that the line starts a new section.  The allowed section headers
	 * are ACTION, PERSISTENT, INPUT, TRANSIENT, TRANSPORT, CLAUSE, ATTRIBUTES or INITIALIZE.
	 * The section token must be the only token on the line.
	 */
	private ParseState checkNewParseState( String statement )
	{
		StringTokenizer tok = new StringTokenizer( statement );
		
		// If multiple tokens, then it cannot be section token
		if ( tok.countTokens() > 1 )
			return ParseState.None;
		
		// Get the token and check if it's in the keyword list
		String token = tok.nextToken();
		return ParseState.fromKeyword( token );
	}

	/**
	 * Read the next non-empty line of the reader to a string, removing white space
	 * on the left- and right-hand sides.  Also strips comments indicated by a 
	 * "//" token.  Returns null on EOF.
	 */
	private String getLine( BufferedReader input ) throws DSMParseException
	{
		try 
		{
			String line;
			while ( (line = input.readLine() ) != null )
			{
				// The counter includes blank and comment-only lines so reported numbers match the
				// physical file.
				lineNumber++;
				// The raw line, comments included, is kept for error messages.
				currentLine = new String( line );

				// Strip out comments
				int index = line.indexOf( COMMENT );
				if ( index >= 0 )
					line = line.substring( 0, index );
				line = line.trim();

				if ( line.length() > 0 )
					return line;
			}
		} 
		catch (IOException e) 
		{
			throwParseException( "IOException: " + e.getMessage() );
		}

		return null;
	}

}
