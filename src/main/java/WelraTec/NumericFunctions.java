package WelraTec;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Numeric helpers of the text-based functions.
 */
public final class NumericFunctions {

	private NumericFunctions() {
	}

	/**
	 * Parses a finite number written with '.' (any locale); false when the text is not one.
	 */
	public static boolean tryParseDouble(String text, double[] result) {
		try {
			double value = Double.parseDouble(text.trim());
			if (Double.isInfinite(value) || Double.isNaN(value)) return false;
			result[0] = value;
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	public static void reportInvalidArgument(String function, String argument) throws SchemaException {
		throw FunctionErrors.create(function, "Invalid argument ''{0}'': a number is required.", new Object[] { argument });
	}

	/**
	 * The smallest whole number not below the value, written without a fraction.
	 */
	public static BigDecimal ceiling(double value) {
		return BigDecimal.valueOf(value).setScale(0, RoundingMode.CEILING);
	}
}
