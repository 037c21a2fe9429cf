package WelraTec;

/**
 * The engine's view of the context a request runs in.
 */
public interface ExecutionContext {

	/**
	 * The sink that collects the result rows of queries.
	 */
	RowSink getRowSink();
}
