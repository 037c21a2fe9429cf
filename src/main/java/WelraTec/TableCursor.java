package WelraTec;

import java.util.List;

/**
 * Reads the rows of a #TEMP table; it starts before the first row.
 */
public class TableCursor {

	private final String[] columns;
	private final List<String[]> rows;
	private int position = -1;

	public TableCursor(String[] columns, List<String[]> rows) {
		this.columns = columns;
		this.rows = rows;
	}

	/**
	 * A new cursor over the same rows.
	 */
	TableCursor reopen() {
		return new TableCursor(columns, rows);
	}

	/**
	 * The index of the named column (case-insensitive), or -1.
	 */
	public int findColumn(String name) {
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equalsIgnoreCase(name)) return i;
		}
		return -1;
	}

	/**
	 * Moves to the next row; false when there is none.
	 */
	public boolean next() {
		if (position < rows.size()) position++;
		return position < rows.size();
	}

	public String getString(int index) {
		return rows.get(position)[index];
	}
}
