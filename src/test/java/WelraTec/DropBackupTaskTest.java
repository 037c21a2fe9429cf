/*
 * Exercises TableBackupTask on an in-memory H2 database. createBackup and copyData fill the
 * ITEMS_cdata_backup_table_ copy, and dropBackupTable drops it inside a transaction. The log
 * lambdas collect formatted messages, so the tests can check exactly what was logged and the
 * result of hasState(2) before and after the drop.
 */
package WelraTec;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class DropBackupTaskTest {

	private static final TableRef ITEMS = new TableRef(null, "PUBLIC", "ITEMS");

	private static int count(Connection c, String table) throws Exception {
		// The name is quoted because the backup name is mixed case and H2 folds unquoted names to
		// upper case.
		try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM \"" + table + "\"")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	private static boolean exists(Connection c, String table) throws Exception {
		// Looks only in the PUBLIC schema, with the exact-case name.
		try (ResultSet rs = c.getMetaData().getTables(null, "PUBLIC", table, null)) {
			return rs.next();
		}
	}

	@Test
	void backupThenDropInTransaction() throws Exception {
		// An unnamed in-memory database is private to this connection and disappears when it
		// closes.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:")) {
			c.createStatement().execute("CREATE TABLE ITEMS(ID INT, NAME VARCHAR(20)); INSERT INTO ITEMS VALUES (1, 'a'), (2, 'b')");
			List<String> log = new ArrayList<>();
			TableBackupTask task = new TableBackupTask(new DbConnection(c), true, (level, category, message, args) -> log.add(MessageFormat.format(message, args)));
			task.createBackup(ITEMS);
			task.copyData(ITEMS);
			assertTrue(task.hasState(2));
			assertEquals(2, count(c, "ITEMS_cdata_backup_table_"));

			task.dropBackupTable(ITEMS);
			assertFalse(exists(c, "ITEMS_cdata_backup_table_"));
			// The drop ends with auto-commit back on, and the log holds just the begin and commit
			// messages.
			assertTrue(c.getAutoCommit());
			assertFalse(task.hasState(2));
			assertEquals(List.of("Transaction begun.", "Transaction committed."), log);
		}
	}

	@Test
	void failedDropIsLogged() throws Exception {
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:")) {
			c.createStatement().execute("CREATE TABLE ITEMS(ID INT)");
			List<String> log = new ArrayList<>();
			TableBackupTask task = new TableBackupTask(new DbConnection(c), true, (level, category, message, args) -> log.add(level + " " + category + " " + MessageFormat.format(message, args)));
			task.createBackup(ITEMS);
			// Drops the backup behind the task's back, so the task's own drop fails.
			c.createStatement().execute("DROP TABLE \"ITEMS_cdata_backup_table_\"");
			task.dropBackupTable(ITEMS);
			assertTrue(c.getAutoCommit());
			// After the failed drop, auto-commit is still restored, hasState(2) stays true, and
			// the last line is logged with level 2 and category Driver/H2.
			assertTrue(task.hasState(2));
			assertTrue(log.get(log.size() - 1).startsWith("2 Driver/H2 Unable to drop the backup table"), log.toString());
		}
	}
}
