package WelraTec;

/**
 * A list of values, {@code (a, b, ...)}, e.g. the right side of IN.
 */
public class ListLiteral extends Expression {

	private final Expression[] items;

	public ListLiteral(Expression[] items) {
		this.items = items;
	}

	public Expression[] getItems() {
		return items;
	}

	@Override
	public String getDisplayName() {
		StringBuilder text = new StringBuilder("(");
		for (Expression item : items) text.append(text.length() > 1 ? ", " : "").append(item.getDisplayName());
		return text.append(')').toString();
	}
}
