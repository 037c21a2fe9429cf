package WelraTec;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses dates with SimpleDateFormat patterns.
 */
public final class DateParser {

	private DateParser() {
	}

	/**
	 * The value read strictly with the format (English month names); the whole text must match.
	 */
	public static Timestamp parseDate(String value, String format) throws ParseException {
		SimpleDateFormat parser = new SimpleDateFormat(format, Locale.ENGLISH);
		parser.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = parser.parse(value, position);
		if (date == null || position.getIndex() != value.length())
			throw new ParseException("Unparsable date '" + value + "' for format '" + format + "'.", position.getErrorIndex());
		return new Timestamp(date.getTime());
	}
}
