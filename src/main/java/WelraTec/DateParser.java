package WelraTec;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Parses dates with SimpleDateFormat patterns.
 */
public final class DateParser {

	private DateParser() {
	}

	/**
	 * The value read strictly with the format (English month names); the whole text must match, and a
	 * four-letter year has four digits: SimpleDateFormat gives the last of abutting digit fields all the
	 * digits left, so a form whose day is too short for the text would read a year of five.
	 */
	public static Timestamp parseDate(String value, String format) throws ParseException {
		SimpleDateFormat parser = new SimpleDateFormat(format, Locale.ENGLISH);
		// Not lenient, so February30 fails instead of rolling over into March.
		parser.setLenient(false);
		// With a ParsePosition, parse returns null on failure instead of throwing; the index shows
		// how far it read.
		ParsePosition position = new ParsePosition(0);
		Date date = parser.parse(value, position);
		// March12020 read with MMMMddyyyy gives day 12 and year 20, because yyyy takes a short
		// year literally. The range check rejects it, so the next form is tried.
		if (date != null && format.contains("yyyy") && (parser.getCalendar().get(Calendar.YEAR) < 1000
				|| parser.getCalendar().get(Calendar.YEAR) > 9999))
			date = null;
		// A stop short of the end means trailing text, which also fails.
		if (date == null || position.getIndex() != value.length())
			throw new ParseException("Unparsable date '" + value + "' for format '" + format + "'.", position.getErrorIndex());
		return new Timestamp(date.getTime());
	}
}
