package WelraTec;

/**
 * Date literal such as 1/2020.
 */
class MYyyySlashLiteral extends DateLiteralHandler {

	public MYyyySlashLiteral(SqlEnvironment env) {
		super("M/yyyy");
	}
}
