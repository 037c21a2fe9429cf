package WelraTec;

public class EvalFunction extends AttributeFormatter implements ValueFormatter {
	@Override
	public String formatValue(String query, String[] parms)
			throws SchemaException {
		try {
			String contextName = null;

			if (parms != null && parms.length > 0)
				contextName = parms[0];

			return Strings.toDisplayString(Strings.evaluate(query, ContextProvider.current(), contextName).getResult());
		}
		catch (Exception e) {
			throw new SchemaException(Strings.getName(this),
					Strings.getMessage(e));
		}
	} // formatValue()
}
