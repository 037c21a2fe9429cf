/*
 * Returns the ceiling of the first argument, parsed as a double, as a string; a call with no
 * arguments raises an error, and an unparsable argument is passed to reportInvalidArgument.
 */
package WelraTec;

/**
 * Implements the CEILING function.
 *
 */
public class CeilingFunction extends BaseFunction implements EvaluatedFunction {

	@Override
	public String evaluate(String[] args) throws SchemaException {
		if (args.length < 1) {
			throw FunctionErrors.create("CEILING", "At least one parameter is required.", new Object[0]);
		}
		double[] value = new double[1];
		if (!NumericFunctions.tryParseDouble(args[0], value)) {
			NumericFunctions.reportInvalidArgument("CEILING", args[0]);
		}
		return "" + NumericFunctions.ceiling(value[0]);
	}

}
