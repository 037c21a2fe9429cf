package WelraTec;

/**
 * The columns of a table, as its column listing gives them.
 */
public class TableDefinition {

	private final ColumnDef[] columns;

	public TableDefinition(ColumnDef[] columns) {
		this.columns = columns;
	}

	public int getColumnCount() {
		return columns.length;
	}

	public String getColumnName(int index) {
		return columns[index].getName();
	}

	public ColumnDef getColumn(int index) {
		return columns[index];
	}

	/**
	 * The column of that name (case-insensitive), or null.
	 */
	public ColumnDef getColumn(String name) {
		for (ColumnDef column : columns) {
			if (column.getName().equalsIgnoreCase(name)) return column;
		}
		return null;
	}

	public boolean hasColumn(String name) {
		return getColumn(name) != null;
	}
}
