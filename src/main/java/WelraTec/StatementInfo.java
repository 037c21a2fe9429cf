package WelraTec;

/**
 * How a statement is to be run.
 */
public interface StatementInfo {

	/**
	 * True when the statement text is sent to the service as it is, untranslated.
	 */
	boolean isStatementOnly();
}
