package WelraTec;

/**
 * A column and the value a statement gives it (SET column = value, or a column of an INSERT).
 */
public class Assignment {

	private final String columnName;
	private final Expression expression;

	public Assignment(String columnName, Expression expression) {
		this.columnName = columnName;
		this.expression = expression;
	}

	public String getColumnName() {
		return columnName;
	}

	public Expression getExpression() {
		return expression;
	}
}
