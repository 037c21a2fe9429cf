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
}
