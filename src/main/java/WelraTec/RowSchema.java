package WelraTec;

/**
 * How the columns of #TEMP rows map to the columns of the table a bulk statement writes: target i
 * takes the cursor column that source column i names (the target's own name when there is no source
 * list; the i-th cursor column when there is neither).
 */
public class RowSchema {

	/** The definitions of the target columns; resolved here when a table is given, else set by the caller. */
	public ColumnDef[] columns;
	/** The names of the target columns. */
	public String[] fields;
	/** The index of the cursor column each target column takes its value from; -1 when the cursor has none. */
	public int[] positions;

	public RowSchema(TableCursor cursor, ArgumentList sourceColumns, ArgumentList targetColumns, TableRef table,
		ConnectionState connection, boolean flag) throws SchemaException {
		int count = !targetColumns.isEmpty() ? targetColumns.size() : !sourceColumns.isEmpty() ? sourceColumns.size() : cursor.getColumnCount();
		columns = new ColumnDef[count];
		fields = new String[count];
		positions = new int[count];
		TableDefinition definition = table == null ? null : ((ConnectionInfo) connection).getSchemas(table).get(table.getName().toLowerCase());
		for (int i = 0; i < count; i++) {
			String source = name(sourceColumns, i);
			fields[i] = Strings.defaultIfNull(name(targetColumns, i), source);
			positions[i] = source != null ? cursor.findColumn(source) : fields[i] != null ? cursor.findColumn(fields[i]) : i;
			if (definition != null) columns[i] = definition.getColumn(fields[i]);
		}
	}

	/** The column name of the item of a select list or of an INSERT's column list; null when it names none. */
	private static String name(ArgumentList list, int index) {
		Object item = index < list.size() ? list.get(index) : null;
		return item instanceof Assignment ? ((Assignment) item).getColumnName() : item instanceof ColumnRef ? ((ColumnRef) item).getName() : null;
	}
}
