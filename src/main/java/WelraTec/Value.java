package WelraTec;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * A value of the engine; its SQL type follows from the Java class of the object it holds.
 */
public class Value {

	protected Object value;

	public Value(Object value) {
		this.value = value;
	}

	public Object getObject() {
		return value;
	}

	public boolean isNull() {
		return getObject() == null;
	}

	/**
	 * The java.sql.Types code of the value.
	 */
	public int getSqlType() {
		Object v = getObject();
		if (v == null) return Types.NULL;
		if (v instanceof Integer) return Types.INTEGER;
		if (v instanceof Long) return Types.BIGINT;
		if (v instanceof Short) return Types.SMALLINT;
		if (v instanceof Byte) return Types.TINYINT;
		if (v instanceof BigDecimal) return Types.DECIMAL;
		if (v instanceof Double) return Types.DOUBLE;
		if (v instanceof Float) return Types.REAL;
		if (v instanceof String) return Types.VARCHAR;
		if (v instanceof Boolean) return Types.BOOLEAN;
		if (v instanceof java.util.Date) return Types.TIMESTAMP;
		return Types.OTHER;
	}

	/**
	 * The {@link Arithmetic.ValueType} code of the value.
	 */
	public int getDataType() {
		return Arithmetic.ValueType.of(getObject()).getCode();
	}

	/**
	 * Less than, equal to or greater than zero as this value is below, equal to or above the other;
	 * NULL sorts first, numbers compare by value.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int compare(Value other, QueryContext context) {
		Object a = getObject();
		Object b = other.getObject();
		if (a == null || b == null) return (a == null ? 0 : 1) - (b == null ? 0 : 1);
		if (a instanceof Number && b instanceof Number) {
			if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float)
				return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
			return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
		}
		if (a.getClass() == b.getClass() && a instanceof Comparable) return ((Comparable) a).compareTo(b);
		return a.toString().compareTo(b.toString());
	}
}
