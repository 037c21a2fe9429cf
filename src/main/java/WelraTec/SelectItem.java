package WelraTec;

/**
 * An item of a SELECT list: its expression, alias, table and SQL type (-99 when unknown).
 */
public abstract class SelectItem {

	private final String tableName;
	private Expression expression;
	private final String alias;
	private final int dataType;

	protected SelectItem(String tableName, Expression expression, String alias, int dataType) {
		this.tableName = tableName;
		this.expression = expression;
		this.alias = alias;
		this.dataType = dataType;
	}

	public String getTableName() {
		return tableName;
	}

	public Expression getExpression() {
		return expression;
	}

	public void setExpression(Expression expression) {
		this.expression = expression;
	}

	public String getAlias() {
		return alias;
	}

	public int getDataType() {
		return dataType;
	}
}
