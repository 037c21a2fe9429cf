package WelraTec;

/**
 * A column of a table of the statement, by name; the table is null when the name alone tells it.
 */
public class ColumnRef extends Expression {

	private final TableRef table;
	private final String name;

	public ColumnRef(String name) {
		this(null, name);
	}

	public ColumnRef(TableRef table, String name) {
		this.table = table;
		this.name = name;
	}

	public TableRef getTable() {
		return table;
	}

	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return name;
	}
}
