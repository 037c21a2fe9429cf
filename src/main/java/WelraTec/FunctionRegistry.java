package WelraTec;

/**
 * What the built-in functions look up.
 */
public interface FunctionRegistry {

	/**
	 * The schema of that name (ignoring case), or null.
	 */
	SchemaInfo findSchema(String name);
}
