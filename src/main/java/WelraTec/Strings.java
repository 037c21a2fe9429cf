package WelraTec;

import java.util.ArrayList;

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
