package WelraTec;

/**
 * Date literal such as 1/5/2020.
 */
class MDYyyySlashLiteral extends DateLiteralHandler {

	public MDYyyySlashLiteral(SqlEnvironment env) {
		super("M/d/yyyy");
	}
}
