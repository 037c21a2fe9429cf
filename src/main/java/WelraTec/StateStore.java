package WelraTec;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Named objects kept across the calls of one statement (or, as a SessionStore, of one connection).
 */
public class StateStore implements SessionStore {

	private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<String, Object>();

	@Override
	public Object get(String key) {
		return values.get(key);
	}

	public void put(String key, Object value) {
		if (value == null) values.remove(key);
		else values.put(key, value);
	}

	@Override
	public void set(String key, Object value) {
		put(key, value);
	}
}
