package WelraTec;

/**
 * One join of a {@link JoinTable}: its kind (INNER, LEFT, ...), the joined table and the ON condition.
 */
public class JoinRef {

	private final String type;
	private final TableRef table;
	private final Expression condition;

	public JoinRef(String type, TableRef table, Expression condition) {
		this.type = type;
		this.table = table;
		this.condition = condition;
	}

	public String getType() {
		return type;
	}

	public TableRef getTable() {
		return table;
	}

	public Expression getCondition() {
		return condition;
	}
}
