package WelraTec;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Turns the connection settings into the request parameters of the query service. The static
 * apply puts them, form-encoded, in property "queryoptions"; an instance is the session's
 * transaction (see CouchbaseTableSupport.getTransaction).
 */
public class QueryOptionsApplier {

	/**
	 * Sets "queryoptions" from QueryExecutionTimeout (seconds) and ServerSupportsPretty.
	 */
	public static void apply(ResultRow properties) throws SchemaException {
		StringBuilder options = new StringBuilder();
		int timeout = Strings.toInt(properties.getValue("QueryExecutionTimeout"), 0);
		if (timeout > 0) addOption(options, "timeout", timeout + "s");
		if (Strings.toBoolean(properties.getValue("ServerSupportsPretty"), false)) addOption(options, "pretty", "false");
		properties.setValue("queryoptions", options.toString());
	}

	static void addOption(StringBuilder options, String name, String value) {
		if (options.length() > 0) options.append('&');
		options.append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
	}

	/**
	 * As apply(properties), for a statement of the session's transaction: with UseTransactions Always
	 * each statement runs as a transaction of its own (tximplicit); TransactionTimeout gives txtimeout
	 * and TransactionDurability (other than none) the durability_level.
	 */
	public void apply(RequestContext context, ResultRow properties) throws SchemaException {
		apply(properties);
		StringBuilder options = new StringBuilder(properties.getValue("queryoptions"));
		if (Strings.equalsIgnoreCase(properties.getValue("UseTransactions"), "Always")) addOption(options, "tximplicit", "true");
		int timeout = Strings.toInt(properties.getValue("TransactionTimeout"), 0);
		if (timeout > 0) addOption(options, "txtimeout", timeout + "s");
		String durability = properties.getValue("TransactionDurability");
		if (!Strings.isNullOrEmpty(durability) && !durability.equals("none")) addOption(options, "durability_level", durability);
		properties.setValue("queryoptions", options.toString());
	}
}
