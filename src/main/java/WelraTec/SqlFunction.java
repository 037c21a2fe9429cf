package WelraTec;

/**
 * A scalar SQL function over evaluated argument values.
 */
public abstract class SqlFunction {

	protected final String name;
	protected final int minArgs;
	protected final int maxArgs;

	/**
	 * @param sqlType the java.sql.Types code of the result, -99 when it is the argument's
	 */
	protected SqlFunction(String name, int sqlType, int minArgs, int maxArgs) {
		this.name = name;
		this.minArgs = minArgs;
		this.maxArgs = maxArgs;
	}

	public abstract Object evaluate(EvaluationContext context, Object[] args) throws Exception;

	/**
	 * Fails when the number of arguments is outside the function's range.
	 */
	protected void checkArguments(Object[] args) throws SchemaException {
		int count = args == null ? 0 : args.length;
		if (count < minArgs || count > maxArgs)
			throw ErrorFactory.create("Function", ErrorFactory.message("Function {0} takes {1} to {2} arguments."),
					new Object[] { name, minArgs, maxArgs });
	}

	protected boolean isNull(Object value) {
		return value == null;
	}

	/**
	 * Conversions of argument values; a value of another kind fails.
	 */
	public static class Converter {

		public static double toDouble(Object value, double defaultValue) {
			if (value == null) return defaultValue;
			if (value instanceof Number) return ((Number) value).doubleValue();
			if (value instanceof String) return Double.parseDouble(((String) value).trim());
			throw new IllegalArgumentException("Not a number: " + value);
		}

		public static int toInt(Object value, int defaultValue) {
			if (value == null) return defaultValue;
			if (value instanceof Number) return ((Number) value).intValue();
			if (value instanceof String) return Integer.parseInt(((String) value).trim());
			throw new IllegalArgumentException("Not a number: " + value);
		}

		public static String toStringOr(Object value, String defaultValue) {
			return value == null ? defaultValue : value.toString();
		}
	}
}
