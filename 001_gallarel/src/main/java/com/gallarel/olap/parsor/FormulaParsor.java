/*
 * Translates formula text in one left-to-right pass over the source with comments removed. Quoted
 * literals are copied unchanged, document variables are replaced, and identifiers that call
 * formula functions are rewritten. Every '(', '[' and '{' pushes a Frame. The top frame's cloned
 * FunctionDefine gives the type of the current argument, which decides how openBracket and
 * fieldReference translate a field reference, and each comma advances that clone's argument index.
 * Offsets of top-level statement ends are collected so addReturn can wrap the final expression.
 * FUNCTIONS is filled once and shared, and mVariables is built once per document in the
 * constructor.
 */
package com.gallarel.olap.parsor;

import com.gallarel.olap.collection.KeyValueItem;
import com.gallarel.olap.model.Enums;
import com.gallarel.olap.model.OlapDocument;
import com.gallarel.olap.model.OlapField;
import com.gallarel.olap.model.formula.FunctionDefine;
import com.gallarel.olap.model.formula.OlapCalculator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Translates a report formula into the body of the JavaScript function that OlapCalculator wraps
 * in "(function(){ ... })()" and compiles with Nashorn. Comments are removed first. Then, outside
 * string literals:
 * <ul>
 * <li>[x] becomes Context.getFieldValue("key") (measures, calculated fields, unknown fields) or
 * Context.getFieldText("key"); as a field-typed argument it becomes the name literal "key";</li>
 * <li>a formula function name, matched case-insensitively, becomes its Java method on Context
 * (FunctionDefine is the table; one Clone per call site follows the argument index);</li>
 * <li>an array literal passed to an Object parameter becomes Java.to([...], "java.lang.Object[]");</li>
 * <li>document variables (e.g. :YEAR) become string literals of their values;</li>
 * <li>the last expression gets a "return" unless the formula has its own top-level return.</li>
 * </ul>
 * Unbalanced brackets, parentheses, braces or quotes throw.
 */
public class FormulaParsor {

	/** The translated function body, read by OlapCalculator after parse. */
	public String ParsedFormula = "";

	/**
	 * May be null; lookup then returns null and every field keeps the name written in the formula.
	 */
	private final OlapDocument mDocument;
	/** Variable spelling in formula text -> JS string literal of its value, longest first. */
	private final List<String[]> mVariables = new ArrayList<String[]>();

	/**
	 * Keys are lower-cased names, so "sum(", "SUM(" and "Sum(" all find the same definition.
	 */
	private static final Map<String, FunctionDefine> FUNCTIONS = new HashMap<String, FunctionDefine>();
	/** Words after which '[' opens an expression, not a subscript. */
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("return", "typeof",
			"instanceof", "in", "of", "new", "delete", "void", "throw", "case", "do", "else", "yield"));
	/**
	 * A final statement matching this pattern (a declaration, control keyword or '{') is left
	 * without an added return.
	 */
	private static final Pattern STATEMENT = Pattern.compile(
			"^(?:(?:var|let|const|if|else|for|while|do|switch|try|catch|finally|throw|function|break|continue|return)\\b|\\{)");
	/**
	 * A '{' that follows one of these words opens a statement block, not an object literal.
	 */
	private static final Set<String> BLOCK_WORDS = new HashSet<String>(Arrays.asList("else", "do", "try", "finally"));

	static {
		// These letters abbreviate the FunctionDefine type constants used in the argument lists
		// below.
		int S = FunctionDefine.TYPE_STRING, N = FunctionDefine.TYPE_NUMBER, O = FunctionDefine.TYPE_OBJECT,
				B = FunctionDefine.TYPE_BOOLEAN, AS = FunctionDefine.TYPE_ARRAYSTRING,
				D = FunctionDefine.TYPE_DATETIME, AO = FunctionDefine.TYPE_ARRAYSOBJECT,
				F = FunctionDefine.TYPE_FIELD, FV = FunctionDefine.TYPE_FIELD_OR_VALUE;
		// Each prefix is joined to the function name to form the second FunctionDefine constructor
		// argument.
		String olap = "Context.OLAP_FN.", text = "Context.TEXT_FN.", num = "Context.NUMBER_FN.",
				util = "Context.UTIL_FN.", date = "Context.DATE_FN.";
		define(olap, new int[] { FV }, N, "Sum", "Average", "Count", "Max", "Min", "DistinctCount");
		define(olap, new int[] { FV }, S, "MaxText", "MinText");
		define(olap, new int[] { F }, N, "Area");
		define(olap, new int[] { F }, B, "AreaIsRow", "AreaIsColumn", "AreaIsData", "AreaIsFilter", "AreaIsHidden");
		define(olap, new int[] { F }, S, "HeaderText", "GetRowFields", "GetColumnFields");
		define(olap, new int[] { F }, O, "GetVariationValue");
		define(olap, new int[] { F, AS }, B, "InList");
		define(olap, new int[] { F, S }, B, "Match");
		define(olap, new int[0], N, "ColumnIndex", "RowIndex", "getRecordCount");
		define(olap, new int[] { F, S, F, S }, N, "GetMembers");
		define(olap, new int[] { F, N }, O, "getRecordValue");
		define(olap, new int[] { F, F }, AO, "ForEach");
		define(olap, new int[] { F, F, B }, O, "Rank", "ForAll");
		define(olap, new int[] { F, N, B }, O, "RankIn");
		define(olap, new int[] { S, N, N }, S, "IMG");
		// This entry has an empty prefix, so its target + name is the bare name.
		define("", new int[] { N, N, B, F }, O, "CellValueByOffset");
		define(text, new int[] { S, N }, S, "Left", "Right");
		define(text, new int[] { S }, N, "Len");
		define(text, new int[] { S }, S, "Lower", "Upper", "Trim");
		define(text, new int[] { S, S, N }, N, "Find");
		define(text, new int[] { S, N, N }, S, "Mid");
		define(text, new int[] { S, S, S }, S, "Replace");
		define(num, new int[] { N, N }, N, "ABS", "ACOS", "ASIN", "ATAN", "CEIL", "COS", "EXP", "FLOOR", "LOG",
				"LOG10", "RAND", "ROUND", "SIN", "TAN");
		define(util, new int[] { O, S }, S, "ToString");
		define(util, new int[] { O, N }, N, "ToNumber");
		define(util, new int[] { O, S }, D, "ToDate");
		define(util, new int[] { B, O, O }, O, "IIF");
		define(util, new int[] { O }, B, "IsNull", "IsBool", "IsNumber", "IsString", "IsDateTime");
		define(date, new int[0], D, "NOW", "TODAY");
		define(date, new int[] { D }, N, "YEAR", "MONTH", "DAY", "WEEKDAY", "HOUR", "MINUTE", "SECOND");
		define(date, new int[] { N, N, D }, D, "DATEADD");
		define(date, new int[] { N, D, D }, N, "DATEDIFF");
		define(date, new int[] { N, D }, N, "DATEPART");
		define(date, new int[] { N, N, N, N, N, N }, D, "DATE");
	}

	private static void define(String target, int[] args, int result, String... names) {
		// A later define with the same lower-cased name replaces the earlier entry.
		for (String name : names)
			FUNCTIONS.put(name.toLowerCase(), new FunctionDefine(name, target + name, args, result));
	}

	/** One open '(', '[' or '{': its call, whether it closes a Java.to, a function body, a statement block. */
	private static final class Frame {
		final char open;
		/**
		 * Non-null only on the '(' of a formula function call, holding that call site's own clone.
		 */
		final FunctionDefine call;
		/**
		 * wrapArray makes the matching ']' emit the Java.to closing. functionBody marks a '{'
		 * after "function", and block marks a '{' whose '}' ends a top-level statement.
		 */
		final boolean wrapArray, functionBody, block;

		Frame(char open, FunctionDefine call, boolean wrapArray, boolean functionBody, boolean block) {
			this.open = open;
			this.call = call;
			this.wrapArray = wrapArray;
			this.functionBody = functionBody;
			this.block = block;
		}
	}

	/** @param doc the document whose fields and variables are resolved; may be null. */
	public FormulaParsor(OlapDocument doc) {
		mDocument = doc;
		if (doc == null || doc.Variables == null)
			return;
		// A variable with key "REGION" and value "East" adds {"REGION", "\"East\""} and
		// {":REGION", "\"East\""}, so both spellings are replaced. A null value becomes "".
		for (Iterator<KeyValueItem> items = doc.Variables.getIterator(); items.hasNext();) {
			KeyValueItem item = items.next();
			if (item == null || item.Key == null || item.Key.trim().isEmpty())
				continue;
			String value = literal(item.Value == null ? "" : item.Value);
			mVariables.add(new String[] { item.Key, value });
			if (!item.Key.startsWith(":"))
				mVariables.add(new String[] { ":" + item.Key, value });
		}
		// Longest spelling first, so at ":REGION" the colon form wins, and a key "REG" cannot cut
		// "REGION" short.
		mVariables.sort(new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				return b[0].length() - a[0].length();
			}
		});
	}

	/** Same as OlapCalculator.RemoveComment: null gives "", string literals are kept. */
	public static String removeComments(String text) {
		return OlapCalculator.RemoveComment(text);
	}

	/** "[Sales]" and " Sales " give "Sales"; null gives "". Captions are not mapped. */
	public static String ConvertFieldName(String name) {
		if (name == null)
			return "";
		name = name.trim();
		// Only one pair of brackets is stripped, so "[[A]]" gives "[A]".
		if (name.length() >= 2 && name.startsWith("[") && name.endsWith("]"))
			name = name.substring(1, name.length() - 1);
		return name.trim();
	}

	/** Translates formula into ParsedFormula; throws on unbalanced brackets or quotes. */
	public void parse(String formula) throws Exception {
		// ParsedFormula is cleared first, so a throw leaves it empty instead of holding an earlier
		// result.
		ParsedFormula = "";
		String src = removeComments(formula);
		int n = src.length();
		StringBuilder out = new StringBuilder(n + 64);
		Deque<Frame> stack = new ArrayDeque<Frame>();
		// Offsets are positions in out, not src, because translation changes lengths.
		List<Integer> boundaries = new ArrayList<Integer>(); // top-level ';' and block-closing '}'
		// Set by a recognised function name and consumed by the next '(' (which callee guarantees
		// is that call's own).
		FunctionDefine pendingCall = null;
		boolean pendingBody = false, hasReturn = false;

		for (int i = 0; i < n; i++) {
			char c = src.charAt(i);
			// Copying literals whole keeps brackets, commas and variable spellings inside quotes
			// from being interpreted.
			if (c == '\'' || c == '"') {
				int end = endOfString(src, i);
				out.append(src, i, end + 1);
				i = end;
				continue;
			}
			// Variables are tried before identifiers. An identifier-like key is then replaced
			// whole, and a ':'-prefixed key matches at the colon.
			String[] variable = matchVariable(src, i);
			if (variable != null) {
				out.append(variable[1]);
				i += variable[0].length() - 1;
				continue;
			}
			if (Character.isJavaIdentifierStart(c)) {
				int j = i;
				while (j < n && Character.isJavaIdentifierPart(src.charAt(j)))
					j++;
				String word = src.substring(i, j);
				FunctionDefine fn = callee(src, i, j, word);
				out.append(fn != null ? fn.Value : word);
				if (fn != null)
					pendingCall = fn.Clone();
				if (word.equals("function"))
					pendingBody = true;
				// A return inside a nested function body does not count, but one inside a
				// top-level if or loop does, and turns off addReturn.
				if (word.equals("return") && !insideFunction(stack))
					hasReturn = true;
				i = j - 1;
				continue;
			}
			switch (c) {
			case '(':
				// Every '(' is pushed, but only one right after a recognised function name carries
				// a call definition.
				stack.push(new Frame('(', pendingCall, false, false, false));
				pendingCall = null;
				out.append(c);
				break;
			case '{':
				int prev = prevSignificant(src, i);
				// The brace opens a block at the start, after ')', ';' or '}', or after a
				// BLOCK_WORDS word. After '=', ':', '(' or ',' it is an object literal whose '}'
				// marks no boundary.
				boolean block = prev < 0 || ");}".indexOf(src.charAt(prev)) >= 0
						|| BLOCK_WORDS.contains(prevWord(src, i));
				// The frame has no call, so commas inside braces do not advance an enclosing
				// call's argument index.
				stack.push(new Frame('{', null, false, pendingBody, block));
				pendingBody = false;
				out.append(c);
				break;
			case '[':
				i = openBracket(src, i, stack, out);
				break;
			case ')':
			case ']':
			case '}':
				Frame f = stack.poll();
				char expected = c == ')' ? '(' : c == ']' ? '[' : '{';
				// The closer must match the innermost opener, so "(]" and a surplus ')' both
				// throw.
				if (f == null || f.open != expected)
					throw new Exception("Unbalanced '" + c + "' at position " + i + " in formula: " + src);
				out.append(c);
				if (f.wrapArray)
					out.append(", \"java.lang.Object[]\")");
				if (f.block && stack.isEmpty())
					boundaries.add(out.length() - 1); // a statement ends after a top-level block
				break;
			case ',':
				// Only the innermost frame's call advances. In "Left([Name], 3)" the comma moves
				// Left to argument 1, while commas inside an array literal or a nested call stay
				// with that frame.
				if (!stack.isEmpty() && stack.peek().call != null)
					stack.peek().call.IncreamentArgumentsIndex();
				out.append(c);
				break;
			case ';':
				// Semicolons inside brackets, such as those of for(;;), are not statement ends.
				if (stack.isEmpty())
					boundaries.add(out.length());
				out.append(c);
				break;
			default:
				out.append(c);
			}
		}
		// An opener still on the stack at the end means a missing closer.
		if (!stack.isEmpty())
			throw new Exception("Unbalanced '" + stack.peek().open + "' in formula: " + src);

		ParsedFormula = hasReturn ? out.toString() : addReturn(out.toString(), boundaries);
	}

	/** The function definition when word is a formula function called here, not a member or declaration. */
	private static FunctionDefine callee(String src, int start, int end, String word) {
		FunctionDefine fn = FUNCTIONS.get(word.toLowerCase());
		if (fn == null)
			return null;
		int next = skipSpaces(src, end);
		// A name not followed by '(' is just an identifier, so a local variable named "sum" is
		// left alone.
		if (next >= src.length() || src.charAt(next) != '(')
			return null;
		int prev = prevSignificant(src, start);
		// "obj.Sum(" is a method call and "new Sum(" or "function Sum(" declares or constructs, so
		// none of them is rewritten.
		if (prev >= 0 && src.charAt(prev) == '.')
			return null;
		String prevWord = prevWord(src, start);
		return "new".equals(prevWord) || "function".equals(prevWord) ? null : fn;
	}

	/** Handles '[' at i: subscript, field reference or array literal. Returns the last index consumed. */
	private int openBracket(String src, int i, Deque<Frame> stack, StringBuilder out) throws Exception {
		int prev = prevSignificant(src, i);
		if (prev >= 0) {
			char p = src.charAt(prev);
			// "a[0]" and "f()[1]" are subscripts, but "return [x]" is not, because the word before
			// the bracket is a keyword.
			if (p == ')' || p == ']' || (Character.isJavaIdentifierPart(p) && !KEYWORDS.contains(prevWord(src, i)))) {
				stack.push(new Frame('[', null, false, false, false));
				out.append('[');
				return i;
			}
		}
		int k = i + 1;
		// The scan stops at a nested bracket, comma, quote or newline, so only a simple "[name]"
		// can be a field reference.
		while (k < src.length() && "[],'\"\n".indexOf(src.charAt(k)) < 0)
			k++;
		if (k < src.length() && src.charAt(k) == ']') {
			String name = src.substring(i + 1, k).trim();
			// "[Sales]" is a field, but "[2]" stays an array literal unless the document has a
			// field that resolves by "2".
			if (!name.isEmpty() && !(isNumber(name) && lookup(name) == null)) {
				out.append(fieldReference(name, stack.peek(), isArgument(src, i, k)));
				// Returning k skips the whole reference, because fieldReference already produced
				// its replacement.
				return k;
			}
		}
		// array literal
		int end = matchingBracket(src, i);
		Frame top = stack.peek();
		int type = argumentType(top);
		boolean wrap = isArgument(src, i, end) && (type == FunctionDefine.TYPE_OBJECT
				|| type == FunctionDefine.TYPE_ARRAYSOBJECT || type == FunctionDefine.TYPE_FIELD_OR_VALUE);
		stack.push(new Frame('[', null, wrap, false, false));
		out.append(wrap ? "Java.to([" : "[");
		return i;
	}

	private String fieldReference(String name, Frame top, boolean wholeArgument) {
		OlapField fld = lookup(name);
		String key = literal(fld != null ? fld.Key : name);
		int type = argumentType(top);
		// In "Sum([Sales])" the FV argument is whole, so only the key literal is passed; in
		// "Sum([Sales]*2)" it is not, so the reference falls through to the category test.
		if (type == FunctionDefine.TYPE_FIELD || (type == FunctionDefine.TYPE_FIELD_OR_VALUE && wholeArgument))
			return key;
		if (type == FunctionDefine.TYPE_STRING)
			return "Context.getFieldText(" + key + ")";
		if (type == FunctionDefine.TYPE_NUMBER)
			return "Context.getFieldValue(" + key + ")";
		if (type == FunctionDefine.TYPE_DATETIME)
			return "Context.OLAP_FN.getRecordValue(" + key + ")";
		// Outside any call, or for Object arguments, measures, summary type 9 and unknown names
		// read values, and every other field reads text.
		boolean numeric = fld == null || fld.Category == Enums.enCategory.Measure || fld.SummaryType == 9;
		return (numeric ? "Context.getFieldValue(" : "Context.getFieldText(") + key + ")";
	}

	/** Declared type of the current argument when the innermost open bracket is a call's '('; else -1. */
	private static int argumentType(Frame top) {
		if (top == null || top.call == null)
			return -1;
		// Reads the clone's current index, which the commas seen so far have advanced.
		return top.call.getArgumentType(top.call.getArgumentIndex());
	}

	/** True when src[start..end] is a whole call argument: after '(' or ',' and before ',' or ')'. */
	private static boolean isArgument(String src, int start, int end) {
		int prev = prevSignificant(src, start), next = skipSpaces(src, end + 1);
		// "(a, [x] )" makes [x] a whole argument; "[x] * 2" does not, because '*' follows it.
		return prev >= 0 && (src.charAt(prev) == '(' || src.charAt(prev) == ',') && next < src.length()
				&& (src.charAt(next) == ',' || src.charAt(next) == ')');
	}

	private OlapField lookup(String name) {
		try {
			// Any lookup failure counts as an unknown field, which fieldReference treats as
			// numeric.
			return mDocument == null ? null : mDocument.getFieldByKeyOrName(name);
		} catch (Exception ex) {
			return null;
		}
	}

	/** The variable {spelling, literal} starting at i, at a token boundary and not called as a function. */
	private String[] matchVariable(String src, int i) {
		for (String[] v : mVariables) {
			String key = v[0];
			if (!src.startsWith(key, i))
				continue;
			int end = i + key.length();
			// With "REGION" defined, "MYREGION", "obj.REGION", "REGION2" and "REGION(" are all
			// left untouched. A leading ':' is not an identifier character, so ":REGION" skips the
			// first test.
			if (Character.isJavaIdentifierPart(key.charAt(0)) && i > 0
					&& (Character.isJavaIdentifierPart(src.charAt(i - 1)) || src.charAt(i - 1) == '.'))
				continue;
			if (Character.isJavaIdentifierPart(key.charAt(key.length() - 1)) && end < src.length()
					&& Character.isJavaIdentifierPart(src.charAt(end)))
				continue;
			int next = skipSpaces(src, end);
			if (next < src.length() && src.charAt(next) == '(')
				continue;
			return v;
		}
		return null;
	}

	/** Adds "return" to the last top-level statement when it is an expression. */
	private static String addReturn(String body, List<Integer> boundaries) {
		// For "var a = 1; a * 2;" both semicolons are boundaries. The trailing one is dropped, and
		// the result is "var a = 1;" followed by "\nreturn (a * 2\n);".
		int end = body.length();
		while (end > 0 && Character.isWhitespace(body.charAt(end - 1)))
			end--;
		if (end > 0 && body.charAt(end - 1) == ';' && boundaries.contains(end - 1))
			end--;
		int start = 0;
		// The last boundary before end starts the final statement; with no boundaries the whole
		// body is wrapped.
		for (int p : boundaries)
			if (p < end)
				start = p + 1;
		String last = body.substring(start, end).trim();
		// A body ending in a top-level block has its last boundary at end - 1, so the final
		// statement is empty and nothing is added.
		if (last.isEmpty() || STATEMENT.matcher(last).find())
			return body;
		return body.substring(0, start) + "\nreturn (" + last + "\n);";
	}

	private static boolean insideFunction(Deque<Frame> stack) {
		// The whole stack is searched, so a return nested anywhere under a function body is
		// excluded.
		for (Frame f : stack)
			if (f.functionBody)
				return true;
		return false;
	}

	/** Index of the closing quote of the literal opened at i; throws when unterminated. */
	private static int endOfString(String src, int i) throws Exception {
		char quote = src.charAt(i);
		for (int k = i + 1; k < src.length(); k++) {
			char c = src.charAt(k);
			// A backslash skips the next character, so an escaped quote does not close the
			// literal.
			if (c == '\\')
				k++;
			else if (c == quote)
				return k;
			else if (c == '\n')
				break;
		}
		throw new Exception("Unbalanced " + quote + " at position " + i + " in formula: " + src);
	}

	/** Index of the ']' matching the '[' at i, skipping string literals; throws when missing. */
	private static int matchingBracket(String src, int i) throws Exception {
		int depth = 0;
		for (int k = i; k < src.length(); k++) {
			char c = src.charAt(k);
			// Literals are skipped whole, so a ']' inside quotes is not counted.
			if (c == '\'' || c == '"')
				k = endOfString(src, k);
			else if (c == '[')
				depth++;
			else if (c == ']' && --depth == 0)
				return k;
		}
		throw new Exception("Unbalanced '[' at position " + i + " in formula: " + src);
	}

	private static int skipSpaces(String src, int i) {
		while (i < src.length() && Character.isWhitespace(src.charAt(i)))
			i++;
		return i;
	}

	private static int prevSignificant(String src, int i) {
		i--;
		while (i >= 0 && Character.isWhitespace(src.charAt(i)))
			i--;
		return i;
	}

	/** The identifier that ends just before i (spaces skipped), or "". */
	private static String prevWord(String src, int i) {
		int end = prevSignificant(src, i) + 1, start = end;
		// "else {" gives "else", while "x) {" gives "", because ')' is not an identifier
		// character.
		while (start > 0 && Character.isJavaIdentifierPart(src.charAt(start - 1)))
			start--;
		return src.substring(start, end);
	}

	private static boolean isNumber(String s) {
		// Accepts "2", "-1.5", ".5" and "1e3", the forms openBracket treats as array elements
		// rather than field names.
		return s.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
	}

	/** A double-quoted JavaScript string literal. */
	private static String literal(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
		for (char c : s.toCharArray()) {
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			// U+2028 and U+2029 are line terminators in JavaScript source, so they are escaped
			// like \n. Single quotes need no escape inside the double-quoted literal.
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default: sb.append(c);
			}
		}
		return sb.append('"').toString();
	}
}
