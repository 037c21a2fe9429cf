package WelraTec;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/**
 * Arithmetic on engine values. NULL in gives NULL out; a Double or Float operand gives a Double;
 * a BigDecimal gives a BigDecimal; whole numbers stay Integer while both are int-sized and the
 * result fits, else Long.
 */
public final class Arithmetic {

	/**
	 * The Java kinds of whole numbers the engine tells apart, by code.
	 */
	public enum ValueType {
		INTEGER(Integer.class), SMALLINT(Short.class), TINYINT(Byte.class), BIGINT(Long.class),
		UNSIGNED_INTEGER(null), UNSIGNED_SMALLINT(null), UNSIGNED_TINYINT(null), OTHER(null);

		private final Class<?> javaClass;

		ValueType(Class<?> javaClass) {
			this.javaClass = javaClass;
		}

		public int getCode() {
			return ordinal();
		}

		static ValueType of(Object value) {
			for (ValueType t : values())
				if (t.javaClass != null && t.javaClass.isInstance(value)) return t;
			return OTHER;
		}
	}

	private Arithmetic() {
	}

	public static Value add(Value a, Value b, QueryContext context) {
		return combine(a, b, true);
	}

	public static Value subtract(Value a, Value b, QueryContext context) {
		return combine(a, b, false);
	}

	/**
	 * The value divided by a count: BigDecimal in 34 digits, otherwise Double; NULL for a count of 0.
	 */
	public static Value divide(Value a, long divisor) {
		if (a.isNull() || divisor == 0) return new Value(null);
		Number x = (Number) a.getObject();
		if (x instanceof BigDecimal) return new NumericValue(((BigDecimal) x).divide(BigDecimal.valueOf(divisor), MathContext.DECIMAL128));
		return new NumericValue(x.doubleValue() / divisor);
	}

	private static Value combine(Value a, Value b, boolean add) {
		if (a.isNull() || b.isNull()) return new Value(null);
		Number x = (Number) a.getObject();
		Number y = (Number) b.getObject();
		if (isFloating(x) || isFloating(y))
			return new NumericValue(add ? x.doubleValue() + y.doubleValue() : x.doubleValue() - y.doubleValue());
		BigDecimal r = add ? toDecimal(x).add(toDecimal(y)) : toDecimal(x).subtract(toDecimal(y));
		if (x instanceof BigDecimal || y instanceof BigDecimal) return new NumericValue(r);
		int bits = r.toBigInteger().bitLength();
		if (isIntSized(x) && isIntSized(y) && bits < 32) return new NumericValue(r.intValue());
		return new NumericValue(bits < 64 ? (Number) r.longValue() : r);
	}

	private static boolean isFloating(Number n) {
		return n instanceof Double || n instanceof Float;
	}

	private static boolean isIntSized(Number n) {
		return n instanceof Integer || n instanceof Short || n instanceof Byte;
	}

	private static BigDecimal toDecimal(Number n) {
		if (n instanceof BigDecimal) return (BigDecimal) n;
		if (n instanceof BigInteger) return new BigDecimal((BigInteger) n);
		return BigDecimal.valueOf(n.longValue());
	}
}
