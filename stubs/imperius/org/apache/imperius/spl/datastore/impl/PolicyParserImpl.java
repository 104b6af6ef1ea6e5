// Stand-in for Apache Imperius (org.apache.imperius.spl.datastore.impl.PolicyParserImpl): a
// recursive-descent parser for the SPL subset below. A syntax error throws SPLException naming the
// line and what was expected.
//
//   document    := import* [ "Strategy" (Execute_All_Applicable | Execute_First_Applicable) ";" ] policy+
//   import      := "Import" "Class" qualified.name ":" alias { "," alias } ";"
//   policy      := "Policy" "{" [ "Declaration" "{" { Name "=" expr ";" } "}" ]
//                  [ "Condition" "{" expr "}" ] "Decision" "{" action "}" "}" [ ":" priority ] ";"
//   action      := alias[.property...].method(args) | ReturnValues(args)
//   expr        := or;  or := xor {"||" xor};  xor := and {"^" and};  and := not {"&&" not}
//   not         := "!" not | cmp;  cmp := sum [("=="|"!="|"<"|"<="|">"|">=") sum]
//   sum         := term {("+"|"-") term};  term := unary {("*"|"/") unary};  unary := "-" unary | primary
//   primary     := number | "string" | true | false | "(" expr ")" | "[" [expr {"," expr}] "]"
//                | Function "(" args ")" | name{"." name} [ "(" args ")" ]
// Functions: InCollection, AnyInCollection, AllInCollection, EqCollections, SubCollection,
// ApplyToCollection, Union, Sum, AvrgInCollection, MedianInCollection, CollectionSize, Max, Min,
// IsAfter, IsBefore, IsWithin (string arguments of these three are ISO-8601 date-times).
// Comments: // to end of line and /* ... */. A name must be an imported alias or a declared constant.
package org.apache.imperius.spl.datastore.impl;

import java.util.ArrayList;
import java.util.List;

import org.apache.imperius.spl.core.Expression;
import org.apache.imperius.spl.parser.compiler.symboltable.SPLSymbolTable;
import org.apache.imperius.spl.parser.exceptions.SPLException;
import org.apache.imperius.spl.parser.expression.primary.BasicCollectionExpression;
import org.apache.imperius.spl.parser.expression.primary.PrimaryExpression;
import org.apache.imperius.spl.parser.expressions.ConstantExpression;
import org.apache.imperius.spl.parser.expressions.impl.*;
import org.apache.imperius.spl.parser.statements.ActionBlock;
import org.apache.imperius.spl.parser.statements.actions.impl.ExtrinsicMethodInvokeAction;
import org.apache.imperius.spl.parser.statements.impl.ConstantDefinition;
import org.apache.imperius.spl.parser.statements.impl.DeclarationStatement;
import org.apache.imperius.spl.parser.statements.impl.PolicyDefinition;
import org.apache.imperius.spl.parser.statements.impl.SPLPolicy;

public class PolicyParserImpl implements PolicyParser
{
	private static final PolicyParserImpl instance = new PolicyParserImpl();

	public static PolicyParserImpl getInstance()
	{
		return instance;
	}

	@Override
	public SPLPolicy createInternalPolicyObject(String policyName, String policyText) throws SPLException
	{
		if (policyText == null)
			throw new SPLException("no policy text");
		Parser parser = new Parser(policyName, tokenize(policyText));
		try
		{
			return parser.document();
		}
		catch (SPLException e)
		{
			if (e.getMessage() != null && e.getMessage().startsWith("line "))
				throw e;
			throw new SPLException("line " + parser.peek().line + ": " + e.getMessage());
		}
	}

	/* token kinds */
	private static final int IDENT = 0, NUMBER = 1, STRING = 2, SYMBOL = 3, END = 4;

	private static final class Token
	{
		final int kind;
		final String text;
		final int line;

		Token(int kind, String text, int line)
		{
			this.kind = kind;
			this.text = text;
			this.line = line;
		}

		@Override
		public String toString()
		{
			return kind == END ? "end of text" : kind == STRING ? "\"" + text + "\"" : "'" + text + "'";
		}
	}

	private static final String[] SYMBOLS = { "&&", "||", "==", "!=", "<=", ">=", "{", "}", "(", ")", "[", "]",
			";", ":", ",", ".", "=", "<", ">", "!", "^", "+", "-", "*", "/" };

	private static List<Token> tokenize(String s) throws SPLException
	{
		List<Token> tokens = new ArrayList<Token>();
		int line = 1, i = 0, n = s.length();
		while (i < n)
		{
			char c = s.charAt(i);
			if (c == '\n')
			{
				line++;
				i++;
			}
			else if (Character.isWhitespace(c))
				i++;
			else if (s.startsWith("//", i))
			{
				while (i < n && s.charAt(i) != '\n')
					i++;
			}
			else if (s.startsWith("/*", i))
			{
				int end = s.indexOf("*/", i + 2);
				if (end < 0)
					throw new SPLException("line " + line + ": comment not closed");
				for (int k = i; k < end; k++)
					if (s.charAt(k) == '\n')
						line++;
				i = end + 2;
			}
			else if (Character.isLetter(c) || c == '_')
			{
				int start = i;
				while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_'))
					i++;
				tokens.add(new Token(IDENT, s.substring(start, i), line));
			}
			else if (Character.isDigit(c))
			{
				int start = i;
				while (i < n && Character.isDigit(s.charAt(i)))
					i++;
				if (i + 1 < n && s.charAt(i) == '.' && Character.isDigit(s.charAt(i + 1)))
				{
					i++;
					while (i < n && Character.isDigit(s.charAt(i)))
						i++;
				}
				if (i < n && (s.charAt(i) == 'e' || s.charAt(i) == 'E'))
				{
					int k = i + 1;
					if (k < n && (s.charAt(k) == '+' || s.charAt(k) == '-'))
						k++;
					if (k < n && Character.isDigit(s.charAt(k)))
					{
						i = k;
						while (i < n && Character.isDigit(s.charAt(i)))
							i++;
					}
				}
				if (i < n && "LlFfDd".indexOf(s.charAt(i)) >= 0)
					i++;
				tokens.add(new Token(NUMBER, s.substring(start, i), line));
			}
			else if (c == '"')
			{
				StringBuilder b = new StringBuilder();
				i++;
				while (true)
				{
					if (i >= n || s.charAt(i) == '\n')
						throw new SPLException("line " + line + ": string not closed");
					char d = s.charAt(i++);
					if (d == '"')
						break;
					if (d == '\\' && i < n)
						d = s.charAt(i++);
					b.append(d);
				}
				tokens.add(new Token(STRING, b.toString(), line));
			}
			else
			{
				String sym = null;
				for (String x : SYMBOLS)
					if (s.startsWith(x, i))
					{
						sym = x;
						break;
					}
				if (sym == null)
					throw new SPLException("line " + line + ": unexpected character '" + c + "'");
				tokens.add(new Token(SYMBOL, sym, line));
				i += sym.length();
			}
		}
		tokens.add(new Token(END, "", line));
		return tokens;
	}

	private static final class Parser
	{
		private final String name;
		private final List<Token> tokens;
		private int pos;
		private final SPLSymbolTable global = new SPLSymbolTable();
		private SPLSymbolTable scope = global;

		Parser(String name, List<Token> tokens)
		{
			this.name = name;
			this.tokens = tokens;
		}

		private Token peek()
		{
			return tokens.get(pos);
		}

		private boolean at(String text)
		{
			Token t = peek();
			return (t.kind == SYMBOL || t.kind == IDENT) && t.text.equals(text);
		}

		private boolean accept(String text)
		{
			if (!at(text))
				return false;
			pos++;
			return true;
		}

		private SPLException error(String expected)
		{
			Token t = peek();
			return new SPLException("line " + t.line + ": expected " + expected + " but found " + t);
		}

		private void expect(String text) throws SPLException
		{
			if (!accept(text))
				throw error("'" + text + "'");
		}

		private String ident(String what) throws SPLException
		{
			Token t = peek();
			if (t.kind != IDENT)
				throw error(what);
			pos++;
			return t.text;
		}

		SPLPolicy document() throws SPLException
		{
			while (at("Import"))
			{
				pos++;
				expect("Class");
				StringBuilder cls = new StringBuilder(ident("a class name"));
				while (accept("."))
					cls.append('.').append(ident("a class name"));
				expect(":");
				do
					global.addImport(ident("an alias"), cls.toString());
				while (accept(","));
				expect(";");
			}
			String strategy = SPLPolicy.EXECUTE_ALL_APPLICABLE;
			if (accept("Strategy"))
			{
				strategy = ident("a strategy");
				if (!strategy.equals(SPLPolicy.EXECUTE_ALL_APPLICABLE) && !strategy.equals(SPLPolicy.EXECUTE_FIRST_APPLICABLE))
				{
					pos--;
					throw error(SPLPolicy.EXECUTE_ALL_APPLICABLE + " or " + SPLPolicy.EXECUTE_FIRST_APPLICABLE);
				}
				expect(";");
			}
			ArrayList policies = new ArrayList();
			do
				policies.add(policy(policies.size() + 1));
			while (at("Policy"));
			if (peek().kind != END)
				throw error("'Policy' or end of text");
			return new SPLPolicy(name, global, strategy, policies);
		}

		private PolicyDefinition policy(int number) throws SPLException
		{
			expect("Policy");
			expect("{");
			scope = new SPLSymbolTable(global);
			DeclarationStatement decl = null;
			if (accept("Declaration"))
			{
				expect("{");
				ArrayList constants = new ArrayList();
				while (!accept("}"))
				{
					String id = ident("a constant name or '}'");
					expect("=");
					Expression init = expr();
					expect(";");
					scope.addConstant(id, init);
					constants.add(new ConstantDefinition(id, init));
				}
				decl = new DeclarationStatement(constants);
			}
			Expression condition = new BooleanConstant(true);
			if (accept("Condition"))
			{
				expect("{");
				condition = expr();
				expect("}");
			}
			expect("Decision");
			expect("{");
			ActionBlock decision = action();
			expect("}");
			expect("}");
			int priority = 0;
			if (accept(":"))
			{
				Token t = peek();
				if (t.kind != NUMBER || !t.text.matches("[0-9]+"))
					throw error("a priority number");
				priority = Integer.parseInt(t.text);
				pos++;
			}
			expect(";");
			scope = global;
			return new PolicyDefinition(name + "#" + number, decl, condition, decision, priority);
		}

		private ActionBlock action() throws SPLException
		{
			int line = peek().line;
			Expression e = expr();
			if (e instanceof ReturnValues || e instanceof PrimaryExpression && ((PrimaryExpression) e).isMethodCall())
				return new ExtrinsicMethodInvokeAction(e);
			throw new SPLException("line " + line + ": a decision must be a method call or ReturnValues(...), not " + e);
		}

		Expression expr() throws SPLException
		{
			Expression e = xor();
			while (accept("||"))
				e = new LogicalOr(list(e, xor()), true);
			return e;
		}

		private Expression xor() throws SPLException
		{
			Expression e = and();
			while (accept("^"))
				e = new LogicalXor(list(e, and()), true);
			return e;
		}

		private Expression and() throws SPLException
		{
			Expression e = not();
			while (accept("&&"))
				e = new LogicalAnd(list(e, not()), true);
			return e;
		}

		private Expression not() throws SPLException
		{
			if (accept("!"))
				return new LogicalNot(list(not()), true);
			return comparison();
		}

		private Expression comparison() throws SPLException
		{
			Expression e = sum();
			for (String op : new String[] { "==", "!=", "<=", ">=", "<", ">" })
			{
				if (accept(op))
				{
					List l = list(e, sum());
					switch (op)
					{
					case "==": return new Equal(l, true);
					case "!=": return new NotEqual(l, true);
					case "<=": return new LessOrEqual(l, true);
					case ">=": return new GreaterOrEqual(l, true);
					case "<": return new Less(l, true);
					default: return new Greater(l, true);
					}
				}
			}
			return e;
		}

		private Expression sum() throws SPLException
		{
			Expression e = term();
			while (true)
			{
				if (accept("+"))
					e = new Addition(list(e, term()), true);
				else if (accept("-"))
					e = new Subtraction(list(e, term()), true);
				else
					return e;
			}
		}

		private Expression term() throws SPLException
		{
			Expression e = unary();
			while (true)
			{
				if (accept("*"))
					e = new Product(list(e, unary()), true);
				else if (accept("/"))
					e = new Division(list(e, unary()), true);
				else
					return e;
			}
		}

		private Expression unary() throws SPLException
		{
			if (!accept("-"))
				return primary();
			if (peek().kind == NUMBER)
				return number("-" + tokens.get(pos++).text);
			return new Subtraction(list(new IntegerConstant(0), unary()), true);
		}

		private Expression primary() throws SPLException
		{
			Token t = peek();
			if (t.kind == NUMBER)
			{
				pos++;
				return number(t.text);
			}
			if (t.kind == STRING)
			{
				pos++;
				return new StringConstant(t.text);
			}
			if (accept("("))
			{
				Expression e = expr();
				expect(")");
				return e;
			}
			if (accept("["))
			{
				List elements = new ArrayList();
				if (!accept("]"))
				{
					do
						elements.add(expr());
					while (accept(","));
					expect("]");
				}
				return new BasicCollectionExpression(elements, scope);
			}
			if (t.kind != IDENT)
				throw error("an expression");
			pos++;
			if (t.text.equals("true") || t.text.equals("false"))
				return new BooleanConstant(t.text.equals("true"));
			if (at("(") && isFunction(t.text))
			{
				pos++;
				return function(t.text, arguments());
			}
			StringBuilder dotted = new StringBuilder(t.text);
			while (accept("."))
				dotted.append('.').append(ident("a property or method name"));
			if (!scope.isDefined(t.text))
				throw new SPLException("line " + t.line + ": " + t.text + " is neither an imported alias nor a declared constant");
			List params = null;
			if (accept("("))
				params = arguments();
			return new PrimaryExpression(dotted.toString(), params, scope);
		}

		/* the arguments after "(", through ")" */
		private List arguments() throws SPLException
		{
			List args = new ArrayList();
			if (accept(")"))
				return args;
			do
				args.add(expr());
			while (accept(","));
			expect(")");
			return args;
		}

		private Expression number(String text) throws SPLException
		{
			try
			{
				char last = Character.toUpperCase(text.charAt(text.length() - 1));
				String digits = "LFD".indexOf(last) >= 0 ? text.substring(0, text.length() - 1) : text;
				if (last == 'L')
					return new LongConstant(Long.parseLong(digits));
				if (last == 'F')
					return new FloatConstant(Float.parseFloat(digits));
				if (last == 'D' || digits.contains(".") || digits.contains("e") || digits.contains("E"))
					return new DoubleConstant(Double.parseDouble(digits));
				long v = Long.parseLong(digits);
				if (v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE)
					return new IntegerConstant((int) v);
				return new LongConstant(v);
			}
			catch (NumberFormatException e)
			{
				throw new SPLException("line " + peek().line + ": bad number " + text);
			}
		}

		private static final List<String> FUNCTIONS = List.of("InCollection", "AnyInCollection", "AllInCollection",
				"EqCollections", "SubCollection", "ApplyToCollection", "Union", "Sum", "AvrgInCollection",
				"MedianInCollection", "CollectionSize", "Max", "Min", "IsAfter", "IsBefore", "IsWithin", "ReturnValues");

		private static boolean isFunction(String name)
		{
			return FUNCTIONS.contains(name);
		}

		private Expression function(String fn, List args) throws SPLException
		{
			switch (fn)
			{
			case "InCollection": return new InCollection(args, true);
			case "AnyInCollection": return new AnyInCollection(args, true);
			case "AllInCollection": return new AllInCollection(args, true);
			case "EqCollections": return new EqCollections(args, true);
			case "SubCollection": return new SubCollection(args, true);
			case "ApplyToCollection": return new ApplyToCollection(args, true);
			case "Union": return new Union(args, true);
			case "Sum": return new Sum(args, true);
			case "AvrgInCollection": return new AvrgInCollection(args, true);
			case "MedianInCollection": return new MedianInCollection(args, true);
			case "CollectionSize": return new CollectionSize(args, true);
			case "Max": return new Max(args, true);
			case "Min": return new Min(args, true);
			case "ReturnValues": return new ReturnValues(args, true);
			default:
				for (int i = 0; i < args.size(); i++)
				{
					if (args.get(i) instanceof StringConstant)
					{
						String text = (String) ((ConstantExpression) args.get(i)).evaluate();
						DateTimeConstant d = DateTimeConstant.parse(text);
						if (d == null)
							throw new SPLException("line " + peek().line + ": " + fn + " needs date-times, not \"" + text + "\"");
						args.set(i, d);
					}
				}
				if (fn.equals("IsAfter"))
					return new IsAfter(args, true);
				if (fn.equals("IsBefore"))
					return new IsBefore(args, true);
				return new IsWithin(args, true);
			}
		}

		private static List list(Expression... e)
		{
			List l = new ArrayList();
			for (Expression x : e)
				l.add(x);
			return l;
		}
	}
}
