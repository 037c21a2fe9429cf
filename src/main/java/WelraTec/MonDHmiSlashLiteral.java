package WelraTec;

/**
 * Date literal such as Dec/5 9:30.
 */
class MonDHmiSlashLiteral extends DateLiteralHandler {

	public MonDHmiSlashLiteral(SqlEnvironment env) {
		super("MMM/d H:mm");
	}
}
