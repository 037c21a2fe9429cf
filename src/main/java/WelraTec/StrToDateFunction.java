package WelraTec;

import java.sql.Types;

/**
 * The STRTODATE scalar function: parses a value with a format, returning null when the value is
 * null or cannot be parsed.
 */
public class StrToDateFunction extends SqlFunction {

	public StrToDateFunction() {
		super("STRTODATE", Types.TIMESTAMP, 2, 2);
	}

	@Override
	public Object evaluate(EvaluationContext context, Object[] args) throws Exception {
		checkArguments(args);
		// Only a null value yields null here. A null format becomes an empty string.
		if (isNull(args[0])) return null;
		String value = Converter.toStringOr(args[0], "");
		String format = Converter.toStringOr(args[1], "");
		// Any parse failure yields null instead of an error.
		try {
			return DateParser.parseDate(value, format);
		} catch (Exception ex) {
			return null;
		}
	}
}
