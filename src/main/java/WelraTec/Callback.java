package WelraTec;

/**
 * Callback interface definition
 */
public interface Callback {
	/**
	 * Invoked to provide a Callback with dynamic info.
	 * @param arg any argument
	 */
	void accept(Object arg) throws Exception;
}
