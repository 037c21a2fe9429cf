/*
 * Wraps a parsed literal so that it always evaluates to one fixed value. The constructor computes
 * that value once: a NUMBER literal becomes the narrowest of Integer, Long or BigDecimal, and any
 * other literal becomes its text.
 */
package WelraTec;

import java.math.BigDecimal;

/**
 * The engine's constant: evaluates the literal it wraps, a number or a text.
 */
public class LiteralExpression extends Expression {

	private final Expression literal;
	private final Object value;

	public LiteralExpression(Expression literal, QueryNode parent, String alias) {
		super(parent);
		this.literal = literal;
		setAlias(alias);
		ExpressionValue v = literal.getValue();
		this.value = v.getType() == LiteralType.NUMBER ? toNumber(v.asString(null)) : v.asString(null);
	}

	/**
	 * For example, "12" gives Integer 12 and "3000000000" gives Long. "1.5", or a value beyond the
	 * long range, stays BigDecimal because longValueExact throws on a fraction or an overflow.
	 */
	private static Number toNumber(String text) {
		BigDecimal number = new BigDecimal(text.trim());
		try {
			long l = number.longValueExact();
			return (l == (int) l) ? (Number) (int) l : (Number) l;
		} catch (ArithmeticException e) {
			return number;
		}
	}

	@Override
	public ExpressionValue getValue() {
		return literal.getValue();
	}

	@Override
	public String getDisplayName() {
		return literal.getDisplayName();
	}

	@Override
	public Value evaluate(Row row) {
		return new Value(value);
	}

	/**
	 * A constant fits any query, aggregate or not.
	 */
	@Override
	public boolean isAggregate() {
		return true;
	}

	@Override
	protected ColumnDef buildFieldInfo(int baseIndex, int offset) {
		// The column type comes from the converted value, not from the literal's token kind.
		return new ColumnDef(getDisplayName(), new Value(value).getSqlType(), 0, 0, 0);
	}
}
