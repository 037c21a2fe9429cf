package WelraTec;

/**
 * Provides AttributeFormatter functionality.
 */
public abstract class AttributeFormatter {

	/**
	 * Formats a value.
	 *
	 * @param value value to format
	 * @param args optional arguments, if applicable
	 * @return formatted value
	 * @throws SchemaException if an error occurs while formatting
	 */
	public abstract String formatValue(String value, String[] args) throws SchemaException;

/**
 * Formats an attribute.
 *
 * @param values attribute values; a single element array containing
 *    the single valued attribute value is expected
 * @param args string arguments for the formatter
 *
 * @return formatted value of the attribute
 *
 * @throws SchemaException if an error occurs while formatting
 */
public String format(String[] values, String[] args)
		throws SchemaException {

	// The try also wraps the two checks below, so their exceptions reach the catch and are
	// rethrown like any other failure.
	try {

		if (values.length > 1) {
			throw new SchemaException(Strings.getClassName(this),
					"This formatter accepts only single valued attributes.");
		}

		// An empty array and a null first element both count as a missing attribute.
		if (values.length < 1 || values[0] == null) {
			throw new SchemaException(Strings.getClassName(this),
					"The attribute does not exist. " +
					"This formatter cannot be called with nonexistent attributes.");
		}

		return formatValue(values[0], args);

	} catch (Exception e) {

		// Every failure, including any SchemaException from formatValue, becomes a new
		// SchemaException with this class name and the error message.
		throw new SchemaException(Strings.getClassName(this), Strings.errorMessage(e));

	}

}

}
