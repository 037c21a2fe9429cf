package WelraTec;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Locale;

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
		return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}
}
