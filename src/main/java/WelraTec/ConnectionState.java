package WelraTec;

/**
 * The values a connection holds: its properties (with their defaults) and hidden cached values.
 */
public interface ConnectionState {

	String getValue(String name);

	void setValue(String name, String value);

	/**
	 * The connection's logger, or null when it logs nothing.
	 */
	QueryLogger getServerInfo();
}
