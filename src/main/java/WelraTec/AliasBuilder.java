package WelraTec;

import java.util.StringJoiner;

/**
 * Builds the column name of an unaliased expression.
 */
public final class AliasBuilder {

	private AliasBuilder() {
	}

	/**
	 * The text of the call, e.g. {@code SUM(x)}.
	 */
	public static String buildAlias(FunctionCall call) {
		StringJoiner text = new StringJoiner(", ", call.getName() + "(", ")");
		for (Expression argument : call.getArguments())
			text.add(argument == null ? "" : argument.getDisplayName());
		return text.toString();
	}
}
