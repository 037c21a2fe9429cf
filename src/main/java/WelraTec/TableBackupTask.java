package WelraTec;

/**
 * Backs a table up into {@code <name>_cdata_backup_table_} with SQL over the connection.
 */
class TableBackupTask extends DropBackupTask {

	public TableBackupTask(DbConnection connection, boolean transactional, LogWriter logger) {
		super(connection, transactional, logger);
	}

	/**
	 * Creates the empty backup table with the table's columns.
	 */
	@Override
	public void createBackup(TableRef table) throws Exception {
		TableRef backup = backupTableOf(table);
		connection.execute("CREATE TABLE " + connection.quoteName(backup) + " AS SELECT * FROM "
				+ connection.quoteName(table) + " WHERE 1 = 0");
		this.table = backup;
		state |= 2;
	}

	@Override
	public void copyData(TableRef table) throws Exception {
		connection.execute("INSERT INTO " + connection.quoteName(backupTableOf(table)) + " SELECT * FROM "
				+ connection.quoteName(table));
	}
}
