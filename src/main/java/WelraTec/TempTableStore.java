package WelraTec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The #TEMP tables of a connection, by case-insensitive name.
 */
public class TempTableStore {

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
}
