package WelraTec;

/**
 * The behavior flags a statement is executed with.
 */
public class QueryFlags {

	/** Only the schema of the result is wanted, no rows. */
	public static final int SCHEMA_ONLY = 2;

	public static boolean isSchemaOnly(int behavior) {
		return (behavior & SCHEMA_ONLY) != 0;
	}
}
