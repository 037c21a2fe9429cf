package WelraTec;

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
}
