package WelraTec;

/**
 * Date literal such as 12-31-2020.
 */
class MmDdYyyyDashesLiteral extends DateLiteralHandler {

	public MmDdYyyyDashesLiteral(SqlEnvironment env) {
		super("MM-dd-yyyy");
	}
}
