package WelraTec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The #TEMP tables of a connection, by case-insensitive name. The result rows of its bulk statements
 * (ResultSink.RESULTS) are added to the table Results#TEMP, whose columns getSources names.
 */
public class TempTableStore implements ResultSink {

	/** The table that holds the RESULTS rows. */
	public static final TableRef RESULTS_TABLE = new TableRef("Results#TEMP");
	private static final List<String> RESULT_COLUMNS = List.of("success", "code", "message", "status", "count", "id");

	private final ConcurrentHashMap<String, TableCursor> tables = new ConcurrentHashMap<String, TableCursor>();

	/**
	 * Puts a table (its column names and rows of values) into the store, replacing one of the same name.
	 */
	public void putTable(String name, String[] columns, List<String[]> rows) {
		List<String[]> copy = new ArrayList<String[]>();
		for (String[] row : rows) copy.add(Arrays.copyOf(row, columns.length));
		tables.put(new TableRef(name).getKey(), new TableCursor(columns.clone(), copy));
	}

	/**
	 * A cursor before the first row of the table.
	 */
	public TableCursor openTable(TableRef table) throws SchemaException {
		TableCursor stored = tables.get(table.getKey());
		if (stored == null) throw new SchemaException("Couchbase", "Table " + table.getFullName() + " does not exist");
		return stored.reopen();
	}

	public void dropTable(TableRef table) {
		tables.remove(table.getKey());
	}

	public TableCursor openCursor(TableRef table) throws SchemaException {
		TableCursor cursor = openTable(table);
		cursor.next();
		return cursor;
	}

	public List getSources() {
		return RESULT_COLUMNS;
	}

	public void addRow(int table, Vector row) {
		tables.computeIfAbsent(RESULTS_TABLE.getKey(), k -> new TableCursor(RESULT_COLUMNS.toArray(new String[0]), new ArrayList<String[]>()))
			.addRow(Arrays.copyOf(row.toArray(), RESULT_COLUMNS.size(), String[].class));
	}
}
