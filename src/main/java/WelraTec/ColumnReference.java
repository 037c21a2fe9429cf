/*
 * Resolves a column name to a position in the context's columns when bound, then reads that
 * position from each row.
 */
package WelraTec;

/**
 * A reference to a column of the rows being evaluated, bound by name.
 */
public class ColumnReference extends ColumnRef {

	/**
	 * Stays -1 until bind finds the column.
	 */
	private int index = -1;
	private ColumnDef column;

	public ColumnReference(String columnName) {
		super(columnName);
	}

	public String getColumnName() {
		return getName();
	}

	@Override
	public void bind(QueryContext context) throws Exception {
		ColumnDef[] columns = context.getColumns();
		for (int i = 0; i < columns.length; i++) {
			// The name is matched case-insensitively, and the first match wins when two columns
			// share a name.
			if (Strings.equalsIgnoreCase(columns[i].getName(), getName())) {
				index = i;
				column = columns[i];
				return;
			}
		}
		throw new Exception("Unknown column '" + getName() + "'.");
	}

	@Override
	public Value evaluate(Row row) {
		return new Value(row.getColumn(index));
	}

	/**
	 * Before a successful bind, column is null and the inherited description is used.
	 */
	@Override
	protected ColumnDef buildFieldInfo(int baseIndex, int offset) {
		return column != null ? column : super.buildFieldInfo(baseIndex, offset);
	}
}
