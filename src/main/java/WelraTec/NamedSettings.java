/*
 * Keeps one string settings map per name in a process-wide registry. getInstance creates the
 * instance on the first request for a name and returns the same instance afterward, and get and
 * set read and write its map.
 */
package WelraTec;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents named settings.
 */
class NamedSettings implements SettingsStore {

	private static final Object lock = new Object();
	private static final ConcurrentHashMap<String, NamedSettings> instances = new ConcurrentHashMap<String, NamedSettings>();

	private HashMap<String, String> values = new HashMap<String, String>();

	/**
	 * Gets a named settings instance.
	 */
	public static NamedSettings getInstance(String name) {
		// The first lookup takes no lock; the lock then keeps two threads asking for a new name
		// from each creating their own instance.
		if (instances.containsKey(name)) {
			return instances.get(name);
		}
		synchronized (lock) {
			if (instances.containsKey(name)) {
				return instances.get(name);
			}
			NamedSettings instance = new NamedSettings();
			instances.put(name, instance);
			return instance;
		}
	}

	// --------------------------------------------------------------------
	// Interface implementation
	// --------------------------------------------------------------------

	@Override
	public boolean isSupported(String name) throws Exception {
		return true;
	}

	@Override
	public String get(String name) throws Exception {
		// Unknown names give null; DateLiteralHandlers, for example, replaces a null result with a
		// default value.
		if (this.values.containsKey(name)) {
			return this.values.get(name);
		}
		return null;
	}

	@Override
	public void setInt(String name, int value) throws Exception {
		// Not implemented
	}

	@Override
	public void set(String name, String value) throws Exception {
		// A later set for the same name overwrites the earlier value.
		this.values.put(name, value);
	}

	@Override
	public void remove(String name) throws Exception {
		// Not implemented
	}

}
