/*
 * Formats a value by evaluating the query string against the current context, with the first
 * parameter, when present, as the context name; any failure is rethrown as a SchemaException
 * naming this class.
 */
package WelraTec;

public class EvalFunction extends AttributeFormatter implements ValueFormatter {
	@Override
	public String formatValue(String query, String[] parms)
			throws SchemaException {
		try {
			String contextName = null;

			if (parms != null && parms.length > 0)
				contextName = parms[0];

			return Strings.toDisplayString(Strings.evaluate(query, ContextHolder.current(), contextName).getResult());
		}
		catch (Exception e) {
			throw new SchemaException(Strings.getClassName(this),
					Strings.errorMessage(e));
		}
	} // formatValue()
}
