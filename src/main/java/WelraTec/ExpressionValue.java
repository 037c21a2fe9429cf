package WelraTec;

/**
 * The value of a constant node: its literal type and text.
 */
public class ExpressionValue {

	private final int type;
	private final String text;

	public ExpressionValue(int type, String text) {
		this.type = type;
		this.text = text;
	}

	/**
	 * The {@link LiteralType} of the value.
	 */
	public int getType() {
		return type;
	}

	/**
	 * The text of the value, or the default when it has none.
	 */
	public String asString(String defaultValue) {
		return text == null ? defaultValue : text;
	}

	/**
	 * The value as a whole number, or the default when it is not one.
	 */
	public int getNumber(int defaultValue) {
		return Strings.toInt(text, defaultValue);
	}
}
