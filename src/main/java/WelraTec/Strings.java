package WelraTec;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

/**
 * String and value utilities.
 */
public final class Strings {

	private Strings() {
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Compares two texts ignoring case; two nulls are equal.
	 */
	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * The value as a boolean ("true", "yes", "on" or "1"), or the default when it is empty.
	 */
	public static boolean toBoolean(String value, boolean defaultValue) {
		if (value == null || value.trim().length() == 0) return defaultValue;
		String v = value.trim();
		return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on") || v.equals("1");
	}

	/**
	 * The value as an int, or the default when it is empty or not a number.
	 */
	public static int toInt(String value, int defaultValue) {
		if (value == null) return defaultValue;
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Splits a text at each separator; an empty or null text gives no parts.
	 */
	public static String[] split(String s, char separator) {
		ArrayList<String> parts = new ArrayList<String>();
		if (isNullOrEmpty(s)) return new String[0];
		int start = 0;
		for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
			parts.add(s.substring(start, i));
			start = i + 1;
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}

	/**
	 * The simple name of the object's class.
	 */
	public static String getClassName(Object o) {
		return o == null ? "null" : o.getClass().getSimpleName();
	}

	/**
	 * The error's message, or its class name when it has none.
	 */
	public static String errorMessage(Throwable e) {
		String message = e.getMessage();
		return isNullOrEmpty(message) ? e.getClass().getSimpleName() : message;
	}

	/**
	 * The value as display text: "" for null, numbers in plain notation without trailing zeros.
	 */
	public static String toDisplayString(Object value) {
		if (value == null) return "";
		if (value instanceof BigDecimal) return ((BigDecimal) value).stripTrailingZeros().toPlainString();
		return value.toString();
	}

	/**
	 * Evaluates a constant expression of numbers and 'quoted' strings with + - * / and parentheses;
	 * + joins as text when either side is a string. It names nothing, so the context is not read.
	 */
	public static EvalResult evaluate(String expression, ConnectionContext context, String contextName)
			throws SchemaException {
		Object result = new ConstantExpression(expression).parse();
		return () -> result;
	}

	/**
	 * The path in lower case where file names ignore case (Windows), else unchanged.
	 */
	public static String normalizeCase(String path) {
		return File.separatorChar == '\\' ? path.toLowerCase(Locale.ROOT) : path;
	}

	/**
	 * The absolute canonical form of a file path.
	 */
	public static String fullPath(String path) throws IOException {
		return new File(path).getCanonicalPath();
	}

	private static final class ConstantExpression {

		private final String text;
		private int pos;

		ConstantExpression(String text) {
			this.text = text;
		}

		Object parse() throws SchemaException {
			Object value = sum();
			if (peek() != 0) throw error();
			return value;
		}

		private char peek() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
			return pos < text.length() ? text.charAt(pos) : 0;
		}

		private Object sum() throws SchemaException {
			Object value = product();
			for (char op = peek(); op == '+' || op == '-'; op = peek()) {
				pos++;
				Object right = product();
				if (op == '+' && (value instanceof String || right instanceof String)) value = toDisplayString(value) + toDisplayString(right);
				else value = op == '+' ? number(value).add(number(right)) : number(value).subtract(number(right));
			}
			return value;
		}

		private Object product() throws SchemaException {
			Object value = operand();
			for (char op = peek(); op == '*' || op == '/'; op = peek()) {
				pos++;
				BigDecimal right = number(operand());
				value = op == '*' ? number(value).multiply(right) : number(value).divide(right, MathContext.DECIMAL64);
			}
			return value;
		}

		private Object operand() throws SchemaException {
			char c = peek();
			int start = pos;
			if (c == '-' || c == '(' || c == '\'') pos++;
			if (c == '-') return number(operand()).negate();
			if (c == '(') {
				Object value = sum();
				if (peek() != ')') throw error();
				pos++;
				return value;
			}
			if (c == '\'') {
				StringBuilder s = new StringBuilder();
				while (pos < text.length()) {
					char ch = text.charAt(pos++);
					if (ch != '\'') s.append(ch);
					else if (pos < text.length() && text.charAt(pos) == '\'') s.append(text.charAt(pos++));
					else return s.toString();
				}
				pos = start;
				throw error();
			}
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) pos++;
			try {
				return new BigDecimal(text.substring(start, pos));
			} catch (NumberFormatException e) {
				pos = start;
				throw error();
			}
		}

		private BigDecimal number(Object value) throws SchemaException {
			if (value instanceof BigDecimal) return (BigDecimal) value;
			throw new SchemaException("Strings", "'" + value + "' is not a number.");
		}

		private SchemaException error() {
			return new SchemaException("Strings", "Cannot evaluate \"" + text + "\" at position " + (pos + 1) + ".");
		}
	}

	/**
	 * True when the text starts with the prefix; false for a null text.
	 */
	public static boolean startsWith(String s, String prefix) {
		return s != null && s.startsWith(prefix);
	}

	/**
	 * The value, or the default when it is null.
	 */
	public static String defaultIfNull(String value, String defaultValue) {
		return value == null ? defaultValue : value;
	}

	/**
	 * The text without one pair of surrounding quotes (" or '); when unescape is set, the backslash escapes
	 * inside (as in JSON and N1QL string literals) are resolved. Any other text comes back as it is.
	 */
	public static String unquote(String s, boolean unescape) {
		if (s == null || s.length() < 2) return s;
		char quote = s.charAt(0);
		if ((quote != '"' && quote != '\'') || s.charAt(s.length() - 1) != quote) return s;
		String inner = s.substring(1, s.length() - 1);
		if (!unescape) return inner;
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < inner.length(); i++) {
			char c = inner.charAt(i);
			if (c != '\\' || i + 1 == inner.length()) {
				text.append(c);
				continue;
			}
			c = inner.charAt(++i);
			if (c == 'u' && i + 4 < inner.length()) {
				text.append((char) Integer.parseInt(inner.substring(i + 1, i + 5), 16));
				i += 4;
			} else {
				int k = "nrtbf".indexOf(c);
				text.append(k < 0 ? c : "\n\r\t\b\f".charAt(k));
			}
		}
		return text.toString();
	}

	/**
	 * The UTF-8 bytes as text.
	 */
	public static String fromUtf8(byte[] bytes) {
		return ByteConverter.toText(bytes);
	}

	public static boolean isBlank(String s) {
		return isNullOrEmpty(s);
	}

	public static boolean isEqual(String a, String b) {
		return equalsIgnoreCase(a, b);
	}

	public static int parseInt(String value, int defaultValue) {
		return toInt(value, defaultValue);
	}

	public static boolean parseBoolean(String value, boolean defaultValue) {
		return toBoolean(value, defaultValue);
	}

	public static String describe(Throwable e) {
		return errorMessage(e);
	}

	public static String getMessage(Throwable e) {
		return errorMessage(e);
	}

	/**
	 * The value, or the default when it is null or empty.
	 */
	public static String emptyToDefault(String value, String defaultValue) {
		return isNullOrEmpty(value) ? defaultValue : value;
	}

	public static String booleanToString(boolean value) {
		return value ? "true" : "false";
	}

	public static Enumeration<String> enumerateKeys(Map<String, String> map) {
		return Collections.enumeration(map.keySet());
	}

	/**
	 * True when the text is one or more decimal digits.
	 */
	public static boolean isNumber(String s) {
		if (isNullOrEmpty(s)) return false;
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) return false;
		}
		return true;
	}

	/**
	 * The text as a JSON string literal; null stays null.
	 */
	public static String quote(String s) {
		if (s == null) return null;
		StringBuilder target = new StringBuilder();
		appendQuoted(s, true, target);
		return target.toString();
	}

	/**
	 * Appends the text in double (or, when doubleQuotes is false, single) quotes, with JSON escapes.
	 */
	public static void appendQuoted(String s, boolean doubleQuotes, StringBuilder target) {
		char quote = doubleQuotes ? '"' : '\'';
		target.append(quote);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == quote || c == '\\') target.append('\\').append(c);
			else if (c == '\n') target.append("\\n");
			else if (c == '\r') target.append("\\r");
			else if (c == '\t') target.append("\\t");
			else if (c < 0x20) target.append(String.format("\\u%04x", (int) c));
			else target.append(c);
		}
		target.append(quote);
	}

	/**
	 * Percent-encodes a URL path segment in UTF-8 (a space becomes %20).
	 */
	public static String urlEncode(String s) {
		StringBuilder result = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
				result.append(c);
			} else {
				result.append('%').append(String.format("%02X", b & 0xff));
			}
		}
		return result.toString();
	}

	/**
	 * Copies the values of the source row into the target; with keepExisting, values the target has stay.
	 */
	public static void copyRow(ResultRow source, ResultRow target, boolean keepExisting) {
		ResultRow copy = new ResultRow();
		copy.copyFrom(source);
		if (keepExisting) copy.copyFrom(target);
		target.copyFrom(copy);
	}

	/**
	 * Renames the column rows that take a reserved name (see ColumnRenamer).
	 */
	public static void renameColumns(ResultRow[] rows, ColumnRenamer renamer) {
		for (ResultRow row : rows) renamer.rename(row);
	}

	/**
	 * The pattern with {0}, {1}, ... replaced by the arguments.
	 */
	public static String format(String pattern, String... args) {
		StringBuilder text = new StringBuilder();
		int i = 0;
		while (i < pattern.length()) {
			int end = pattern.indexOf('}', i);
			int n = pattern.charAt(i) == '{' && end > i + 1 ? toInt(pattern.substring(i + 1, end), -1) : -1;
			if (n >= 0 && n < args.length) {
				text.append(args[n]);
				i = end + 1;
			} else {
				text.append(pattern.charAt(i++));
			}
		}
		return text.toString();
	}

	/**
	 * The text as a string literal in double (or, when doubleQuotes is false, single) quotes.
	 */
	public static String quoteLiteral(String s, boolean doubleQuotes) {
		StringBuilder target = new StringBuilder();
		appendQuoted(s, doubleQuotes, target);
		return target.toString();
	}

	public static String join(String separator, String[] parts) {
		return String.join(separator, parts);
	}

	public static byte[] toUtf8Bytes(String s) {
		return ByteConverter.toBytes(s);
	}

	/**
	 * The bytes as lower-case hexadecimal digits.
	 */
	public static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	/**
	 * The digest of the data with the named algorithm (MD5, SHA-256, ...).
	 */
	public static byte[] digest(String algorithm, byte[] data) throws SchemaException {
		try {
			return java.security.MessageDigest.getInstance(algorithm).digest(data);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new SchemaException("Strings", "Unknown digest algorithm " + algorithm, e);
		}
	}

	public static boolean isEmpty(String s) {
		return isNullOrEmpty(s);
	}

	/**
	 * Waits the milliseconds on the owner's monitor (a notify on it ends the wait early).
	 */
	public static void sleep(Object owner, int milliseconds) {
		synchronized (owner) {
			try {
				owner.wait(milliseconds);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Same as copyRow.
	 */
	public static void copyProperties(ResultRow source, ResultRow target, boolean keepExisting) {
		copyRow(source, target, keepExisting);
	}

	/**
	 * Same as quoteLiteral.
	 */
	public static String quote(String s, boolean doubleQuotes) {
		return quoteLiteral(s, doubleQuotes);
	}

	/**
	 * The keys of the map, sorted ascending (descending when ascending is false).
	 */
	public static String[] sortedKeys(Map<String, String> map, boolean ascending) {
		ArrayList<String> keys = new ArrayList<String>(map.keySet());
		Collections.sort(keys);
		if (!ascending) Collections.reverse(keys);
		return keys.toArray(new String[0]);
	}
}
