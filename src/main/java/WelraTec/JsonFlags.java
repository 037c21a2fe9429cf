package WelraTec;

/**
 * How JsonObjectBuilder.put stores a value.
 */
public class JsonFlags {

	/** The value is JSON text, stored as it is parsed. */
	public static final int DEFAULT = 0;
}
