package WelraTec;

/**
 * A connection as the driver sees it.
 */
public interface DriverConnection extends ConnectionState {

	/**
	 * The connection property, or its default when it is not set.
	 */
	String getProperty(String name);
}
