package WelraTec;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;

/**
 * An exact sum of whole numbers, given in the result type when finished.
 */
public class IntegralSumState extends StateValue {

	private BigInteger sum = BigInteger.ZERO;

	public IntegralSumState() {
		super(null);
	}

	@Override
	public void accumulate(Value v) {
		sum = sum.add(BigInteger.valueOf(((Number) v.getObject()).longValue()));
		setValue(sum);
		incrementCount();
	}

	/**
	 * Sets the value to the sum as the Java type of the SQL type {@code precedence}.
	 */
	public void finish(int precedence, QueryContext context) {
		if (precedence == Types.DOUBLE) setValue(sum.doubleValue());
		else if (precedence == Types.DECIMAL) setValue(new BigDecimal(sum));
		else setValue(sum.longValueExact());
	}
}
