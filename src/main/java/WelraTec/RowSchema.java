package WelraTec;

/**
 * How the columns of #TEMP rows map to the columns of the table a bulk statement writes.
 */
public class RowSchema {

	/** The definitions of the target columns, one per column of the statement. */
	public ColumnDef[] columns;

	public RowSchema(RowCursor cursor, ArgumentList sourceColumns, ArgumentList targetColumns, TableRef table,
		ConnectionState connection, boolean flag) {
		columns = new ColumnDef[Math.max(sourceColumns.size(), targetColumns.size())];
	}
}
