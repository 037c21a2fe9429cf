package WelraTec;

/**
 * Named settings of a connection; names are case-insensitive.
 */
public interface ConnectionSettings {

	String get(String name);

	void set(String name, String value);
}
