package WelraTec;

import java.sql.SQLException;

/**
 * Transaction and table steps of the schema tasks. The transaction steps act only when the
 * task is transactional, and log themselves when {@code logged} is set and there is a logger.
 */
public final class DbUtil {

	private DbUtil() {
	}

	public static void beginTransaction(DbConnection connection, boolean logged, boolean transactional, LogWriter logger)
			throws SQLException {
		if (!transactional) return;
		connection.setAutoCommit(false);
		log(logged, logger, "Transaction begun.");
	}

	public static void commitTransaction(DbConnection connection, boolean logged, boolean transactional, LogWriter logger)
			throws SQLException {
		if (!transactional) return;
		connection.commit();
		log(logged, logger, "Transaction committed.");
	}

	/**
	 * Rolls back; never throws, so that the cause is not hidden.
	 */
	public static void rollbackTransaction(DbConnection connection, boolean logged, boolean transactional, LogWriter logger,
			Exception cause) {
		if (!transactional) return;
		try {
			connection.rollback();
			log(logged, logger, "Transaction rolled back after: {0}", Strings.errorMessage(cause));
		} catch (Exception e) {
			log(true, logger, "Rollback failed: {0}", Strings.errorMessage(e));
		}
	}

	/**
	 * Sets the auto-commit mode back when it was changed.
	 */
	public static void restoreAutoCommit(DbConnection connection, boolean autoCommit) throws SQLException {
		if (connection.getAutoCommit() != autoCommit) connection.setAutoCommit(autoCommit);
	}

	public static void dropTable(DbConnection connection, TableRef table) throws SQLException {
		connection.execute("DROP TABLE " + connection.quoteName(table));
	}

	private static void log(boolean logged, LogWriter logger, String message, Object... args) {
		if (logged && logger != null) logger.log(3, LogCategory.DRIVER, message, args);
	}
}
