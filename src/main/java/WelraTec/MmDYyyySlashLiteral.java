package WelraTec;

/**
 * Date literal such as 12/5/2020.
 */
class MmDYyyySlashLiteral extends DateLiteralHandler {

	public MmDYyyySlashLiteral(SqlEnvironment env) {
		super("MM/d/yyyy");
	}
}
