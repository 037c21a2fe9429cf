package WelraTec;

import java.util.Hashtable;

/**
 * What a request may ask of its connection.
 */
public interface ConnectionInfo {

	/**
	 * Records the kind of statement (ddl, delete, upsert...) the named operation runs.
	 */
	void setOption(String kind, String operation);

	SessionStore getSessionStore();

	/**
	 * The catalog the connection's tables are listed in.
	 */
	String getCatalog();

	/**
	 * The schema the connection's tables are listed in.
	 */
	String getSchema();

	/**
	 * The column listings of the tables the statement names, by lower-case table name.
	 */
	Hashtable<String, TableDefinition> getSchemas(TableSource source) throws SchemaException;

	/**
	 * Where bulk statements take their #TEMP rows from and put their result rows.
	 */
	ResultSink getResultSink();

	/**
	 * The logger of statement translation, or null.
	 */
	QueryLogger getLogger();
}
