package WelraTec;

/**
 * Date literal such as 31-Dec-2020.
 */
class DdMonYyyyDashesLiteral extends DateLiteralHandler {

	public DdMonYyyyDashesLiteral(SqlEnvironment env) {
		super("dd-MMM-yyyy");
	}
}
