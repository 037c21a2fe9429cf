package WelraTec;

/**
 * Date literal such as Dec/5.
 */
class MonDSlashLiteral extends DateLiteralHandler {

	public MonDSlashLiteral(SqlEnvironment env) {
		super("MMM/d");
	}
}
