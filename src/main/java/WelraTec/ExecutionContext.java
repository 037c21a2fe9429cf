package WelraTec;

/**
 * The engine's view of the context a request runs in.
 */
public interface ExecutionContext {

	/**
	 * The value of the call's named input, or null.
	 */
	String getParameter(String name);
}
