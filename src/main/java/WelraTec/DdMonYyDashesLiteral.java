package WelraTec;

/**
 * Date literal such as 31-Dec-20.
 */
class DdMonYyDashesLiteral extends DateLiteralHandler {

	public DdMonYyDashesLiteral(SqlEnvironment env) {
		super("dd-MMM-yy");
	}
}
