package WelraTec;

/**
 * Date literal such as 31-December-2020.
 */
class DdMonthYyyyDashesLiteral extends DateLiteralHandler {

	public DdMonthYyyyDashesLiteral(SqlEnvironment env) {
		super("dd-MMMM-yyyy");
	}
}
