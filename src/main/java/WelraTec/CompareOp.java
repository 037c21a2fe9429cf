package WelraTec;

/**
 * The operators of a {@link ComparisonPredicate}, with their SQL text; IS NULL and IS NOT NULL take no right side.
 */
public enum CompareOp {
	EQUAL("="), NOT_EQUAL("<>"), LESS("<"), LESS_EQUAL("<="), GREATER(">"), GREATER_EQUAL(">="), LIKE("LIKE"), IN("IN"),
	IS_NULL("IS NULL"), IS_NOT_NULL("IS NOT NULL"), AND("AND"), OR("OR");

	private final String text;

	CompareOp(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
