package WelraTec;

import java.sql.Timestamp;
import java.text.ParseException;

/**
 * Reads one form of date/time literal written over several SQL tokens, named in the pseudo-call
 * {@code L_<name>(n)}. The name is the class name without "Literal"; the form is a
 * SimpleDateFormat pattern, or several separated by '|'.
 */
public abstract class DateLiteralHandler implements Cloneable {

	private final String pattern;
	private int parameter;

	protected DateLiteralHandler(String pattern) {
		this.pattern = pattern;
	}

	public String getName() {
		// DateMonthdyyyyLiteral gives DateMonthdyyyy; a class name without the suffix is kept
		// whole.
		return getClass().getSimpleName().replaceFirst("Literal$", "");
	}

	/**
	 * The n of the pseudo-call.
	 */
	public int getParameter() {
		return parameter;
	}

	public void setParameter(int value) {
		this.parameter = value;
	}

	/**
	 * A handler of the same form, whose parameter is set apart from this one's.
	 */
	public DateLiteralHandler copy() {
		try {
			// Object.clone copies fields, so the copy's parameter can be set without touching this
			// one; the pattern string is shared.
			return (DateLiteralHandler) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The literal's text as a timestamp, by the first of the handler's patterns that reads it whole.
	 */
	public Timestamp parse(String text) throws ParseException {
		ParseException failure = null;
		// Patterns are tried in order, and the first one that reads the whole text wins, so the
		// order decides between forms.
		for (String form : pattern.split("\\|")) {
			try {
				return DateParser.parseDate(text, form);
			} catch (ParseException e) {
				failure = e;
			}
		}
		// Only the last pattern's error is reported.
		throw failure;
	}
}
