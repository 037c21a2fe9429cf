/*
 * Gives DateLiteralHandler one fixed pattern: month/day/year with 24-hour time and seconds.
 */
package WelraTec;

/**
 * Date literal such as 12/31/2020 23:59:58.
 */
class TimestampMmddyyyyHh24missSlashLiteral extends DateLiteralHandler {

	public TimestampMmddyyyyHh24missSlashLiteral(SqlEnvironment env) {
		super("MM/dd/yyyy HH:mm:ss");
	}
}
