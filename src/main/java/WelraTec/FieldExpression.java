package WelraTec;

/**
 * A literal token: its {@link LiteralType} and text.
 */
public class FieldExpression extends Expression {

	private final int literalType;
	private final String text;

	public FieldExpression(int literalType, String text) {
		this.literalType = literalType;
		this.text = text;
	}

	@Override
	public ExpressionValue getValue() {
		return new ExpressionValue(literalType, text);
	}

	@Override
	public String getDisplayName() {
		return text;
	}

	/**
	 * The text of the token.
	 */
	public String getFieldName() {
		return text;
	}
}
