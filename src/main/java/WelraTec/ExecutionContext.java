package WelraTec;

/**
 * The engine's view of the context a request runs in.
 */
public interface ExecutionContext {

	/**
	 * The value of the call's named input, or null.
	 */
	String getParameter(String name);

	/**
	 * The sink that collects the result rows of queries; a context that runs no queries has none.
	 */
	default RowSink getRowSink() {
		throw new UnsupportedOperationException("This context collects no result rows");
	}
}
