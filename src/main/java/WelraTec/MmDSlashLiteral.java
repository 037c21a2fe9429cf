package WelraTec;

/**
 * Date literal such as 12/5.
 */
class MmDSlashLiteral extends DateLiteralHandler {

	public MmDSlashLiteral(SqlEnvironment env) {
		super("MM/d");
	}
}
