package WelraTec;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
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
}
