package WelraTec;

/**
 * Named objects kept for the life of a connection.
 */
public interface SessionStore {

	Object get(String key);

	void set(String key, Object value);
}
