/*
 * Settings are read and written by name as strings, with setInt for integers; every operation may
 * throw.
 */
package WelraTec;

/**
 * A store of named string settings.
 */
public interface SettingsStore {

	boolean isSupported(String name) throws Exception;

	String get(String name) throws Exception;

	void setInt(String name, int value) throws Exception;

	void set(String name, String value) throws Exception;

	void remove(String name) throws Exception;
}
