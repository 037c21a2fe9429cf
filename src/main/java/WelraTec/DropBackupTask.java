package WelraTec;

/**
 * Encapsulates the task of dropping (as far as possible) a backup temp table.
 *
 */
abstract class DropBackupTask {

	/**
	 * 1 means idle. A drop runs only while bit 2 is set, and a successful drop sets the state back
	 * to 1.
	 */
	protected int state; // bit flags tested by hasState
	protected TableRef table;
	protected DbConnection connection;
	protected LogWriter logger;
	private boolean transactional; // indicates if we need to wrap transactional operations around this process

	/**
	 * Creates a new instance of the DropBackupTask class.
	 * @param connection the db connection on which to execute the requisite operations.
	 * @param transactional boolean arg to indicate whether transactional operations are expected by the caller
	 * @param logger logger instance
	 */
	public DropBackupTask(DbConnection connection, boolean transactional, LogWriter logger) {
		this.connection = connection;
		this.logger = logger;
		this.transactional = transactional;
		state = 1;
	}

	/**
	 * Creates the temp backup table from the specified base table.
	 * @param table the base table on which to base the temporary backup table
	 */
	public abstract void createBackup(TableRef table) throws Exception;

	/**
	 * Copies data over from the base table to the temp backup table.
	 * @param table base table
	 */
	public abstract void copyData(TableRef table) throws Exception;

	/**
	 * Attempts to drop the backup table of the specified table.
	 * @param table the base table for which the backup table is to be dropped
	 */
	public void dropBackupTable(TableRef table) {
		if (!hasState(2)) {
			return;
		}
		// Worked out once and cached; later calls drop the same table even if a different base
		// table is passed.
		if (this.table == null) {
			this.table = backupTableOf(table);
		}
		try {
			// Read before the transaction begins, so the finally block restores it after either
			// commit or rollback.
			boolean isAutoCommit = connection.getAutoCommit();
			try {
				DbUtil.beginTransaction(connection, true, this.transactional, logger);
				DbUtil.dropTable(connection, this.table);
				DbUtil.commitTransaction(connection, true, this.transactional, logger);
			} catch (Exception ex) {
				DbUtil.rollbackTransaction(connection, true, this.transactional, logger, ex);
				throw ex;
			} finally {
				DbUtil.restoreAutoCommit(connection, isAutoCommit);
			}
			// Reached only on success; after a failure, bit 2 stays set so that a later call can
			// try again.
			state = 1;
		} catch (Exception ex) {
			if (logger != null) {
				logger.log(2, LogCategory.DRIVER.withName(connection.getProviderName()), "Unable to drop the backup table of '{0}'. Error: {1}", table.getFullName(), Strings.errorMessage(ex));
			}
		}
	}

	/**
	 * Returns a value indicating if this instance has the specified state.
	 * @param state state to test for
	 */
	public boolean hasState(int state) {
		// True if any bit is shared; for example, state 3 & 2 = 2 passes.
		return (state & this.state) > 0;
	}

	// Returns the backup table reference for the specified table.
	protected static TableRef backupTableOf(TableRef tableRef) {
		// For example, "Orders" becomes "Orders_cdata_backup_table_" in the same catalog and
		// schema.
		return new TableRef(tableRef.getCatalog(), tableRef.getSchema(), tableRef.getName() + "_cdata_backup_table_");
	}
}
