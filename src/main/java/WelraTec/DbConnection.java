package WelraTec;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A JDBC connection as the schema tasks use it.
 */
public class DbConnection {

	private final Connection connection;
	private final String providerName;

	public DbConnection(Connection connection) throws SQLException {
		this.connection = connection;
		this.providerName = connection.getMetaData().getDatabaseProductName();
	}

	public boolean getAutoCommit() throws SQLException {
		return connection.getAutoCommit();
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException {
		connection.setAutoCommit(autoCommit);
	}

	public void commit() throws SQLException {
		connection.commit();
	}

	public void rollback() throws SQLException {
		connection.rollback();
	}

	/**
	 * The product name of the database.
	 */
	public String getProviderName() {
		return providerName;
	}

	public void execute(String sql) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}

	/**
	 * The table's catalog, schema and name that are set, each quoted for the database.
	 */
	public String quoteName(TableRef table) throws SQLException {
		String quote = connection.getMetaData().getIdentifierQuoteString().trim();
		StringBuilder name = new StringBuilder();
		for (String part : table.getPathParts()) {
			if (part == null) continue;
			if (name.length() > 0) name.append('.');
			name.append(quote).append(part.replace(quote, quote + quote)).append(quote);
		}
		return name.toString();
	}
}
