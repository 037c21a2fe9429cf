/*
 * SQL STR: formats a number as text of at most len characters, 10 by default, with optional
 * decimals capped at 16. A negative number uses one character for its sign. An integer part wider
 * than the room left yields asterisks. Decimals are added only when at least two characters
 * remain. The result is never padded out to len.
 */
package WelraTec;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;

public class StrFunction
		extends SqlFunction
{
	public StrFunction()
	{
		super("STR", Types.VARCHAR, 1, 3);
	}

	@Override
	public Object evaluate(EvaluationContext context, Object[] args)
			throws Exception
	{
		String result = "";
		String negPositiveSign = "";
		checkArguments(args);
		double num = 0.0D;
		try
		{
			num = StrFunction.Converter.toDouble(args[0], 0.0D);
		}
		catch (Exception e)
		{
			throw ErrorFactory.create("Function", ErrorFactory.message("You must provide a number to convert."), new Object[0]);
		}
		int len = 10;
		if (args.length > 1)
		{
			len = StrFunction.Converter.toInt(args[1], 0);
			if (len < 0) {
				throw ErrorFactory.create("Function", ErrorFactory.message("You must specify a positive number for the length."), new Object[0]);
			}
		}
		// Checked before the sign adjustment, so STR(-5, 1) leaves len 0 below and returns ""
		// rather than null.
		if (len == 0) {
			return null;
		}
		int decimal = -1;
		if (args.length > 2)
		{
			decimal = StrFunction.Converter.toInt(args[2], 0);
			if (decimal < 0) {
				throw ErrorFactory.create("Function", ErrorFactory.message("You must provide a positive number for the decimal parameter."), new Object[0]);
			}
			if (decimal > 16) {
				decimal = 16;
			}
		}
		if (num < 0.0D)
		{
			negPositiveSign = "-";
			num = Math.abs(num);
			len--;
		}
		// Without decimals the value is truncated: STR(2.7) gives "2" and STR(-2.7) gives "-2".
		long intNum = toLong(Math.floor(num));
		if (toText(intNum).length() > len)
		{
			// STR(12345, 3) gives "***"; STR(-12, 2) gives "*", with one asterisk and no sign.
			while (len-- > 0) {
				result = result + "*";
			}
			return result;
		}
		result = toText(intNum);
		int spaceLeft = len - result.length();
		if (decimal > 0)
		{
			if (spaceLeft > 1)
			{
				spaceLeft--;
				result = result + ".";
				double justDec = num % 1.0D;
				int minSize = Math.min(spaceLeft, decimal);
				double rDec = roundTo(minSize, justDec);
				// STR(123.456, 8, 2) gives "123.46". STR(9.996, 6, 2) rounds the decimals to 1.0
				// and gives "10.00".
				if (rDec >= 1.0D)
				{
					// the decimals round up to one: carry it into the integer part
					result = toText(intNum + 1) + ".";
					rDec = 0.0D;
				}
				// Adding 1 before scaling keeps leading zeros: 0.05 with 2 places gives 105, and
				// dropping the first digit leaves "05".
				result = result + toText(Math.round((rDec + 1.0D) * Math.pow(10.0D, minSize))).substring(1);
			}
			else
			{
				return negPositiveSign + result;
			}
		}
		else {
			return negPositiveSign + result;
		}
		return negPositiveSign + result;
	}

	private static long toLong(double num)
	{
		return new Double(num).longValue();
	}

	private static String toText(long num)
	{
		return num + "";
	}

	private static double roundTo(int decimals, double num)
	{
		BigDecimal bd = new BigDecimal(num);
		bd = bd.setScale(decimals, RoundingMode.HALF_UP);
		return bd.doubleValue();
	}
}
