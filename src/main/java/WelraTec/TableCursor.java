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

	/**
	 * The value of the column in the current row; null when it has none (or for index -1).
	 */
	public String getString(int index) {
		return hasValue(index) ? rows.get(position)[index] : null;
	}

	public boolean hasValue(int index) {
		return index >= 0 && position >= 0 && position < rows.size() && rows.get(position)[index] != null;
	}

	/**
	 * The number of rows of the table.
	 */
	public int getCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return columns.length;
	}

	/**
	 * Adds a row to the table (for every cursor over it).
	 */
	void addRow(String[] row) {
		rows.add(row);
	}
}
