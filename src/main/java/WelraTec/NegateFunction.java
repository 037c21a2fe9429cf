/*
 * SQL NEGATE of one argument. A null input gives null; a numeric input gives zero minus the value
 * in the same type, except that Short widens to Integer; any other type raises an error.
 */
package WelraTec;

import java.math.BigDecimal;

public class NegateFunction
		extends SqlFunction
{
	public NegateFunction()
	{
		super("NEGATE", -99, 1, 1);
	}

	@Override
	public Object evaluate(EvaluationContext context, Object[] args)
			throws Exception
	{
		checkArguments(args);
		if (isNull(args[0]))
		{
			return null;
		}
		if ((args[0] instanceof Short))
		{
			// Widening lets -32768 negate to 32768.
			return new Integer(0 - ((Short) args[0]).shortValue());
		}
		if ((args[0] instanceof Integer))
		{
			// Integer.MIN_VALUE overflows and negates to itself; the same holds for
			// Long.MIN_VALUE.
			return new Integer(0 - ((Integer) args[0]).intValue());
		}
		if ((args[0] instanceof Long))
		{
			return new Long(0L - ((Long) args[0]).longValue());
		}
		if ((args[0] instanceof Double))
		{
			// 0.0 minus 0.0 is +0.0, so negating zero never yields -0.0.
			return new Double(0.0D - ((Double) args[0]).doubleValue());
		}
		if ((args[0] instanceof Float))
		{
			return new Float(0.0F - ((Float) args[0]).floatValue());
		}
		if ((args[0] instanceof java.math.BigDecimal))
		{
			java.math.BigDecimal bd = (java.math.BigDecimal) args[0];
			return new java.math.BigDecimal("0").subtract(bd);
		}
		throw ErrorFactory.create("Function", ErrorFactory.message("Invalid dataTypes for Function NEGATE."), new Object[0]);
	}
}
