package WelraTec;

/**
 * Date literal such as 12/2020.
 */
class MmYyyySlashLiteral extends DateLiteralHandler {

	public MmYyyySlashLiteral(SqlEnvironment env) {
		super("MM/yyyy");
	}
}
