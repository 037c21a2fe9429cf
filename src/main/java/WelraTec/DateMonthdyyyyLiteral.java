package WelraTec;

/**
 * Date literal such as December312020.
 */
class DateMonthdyyyyLiteral extends DateLiteralHandler {

	public DateMonthdyyyyLiteral(SqlEnvironment env) {
		// The two-digit day comes first: December312020 read as day 3 would leave the five-digit
		// year 12020.
		super("MMMMddyyyy|MMMMdyyyy");
	}
}
