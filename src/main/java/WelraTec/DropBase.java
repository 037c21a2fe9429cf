package WelraTec;

import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The base of the sources that call the management REST API (WebConsolePort).
 */
public abstract class DropBase extends CouchbaseTableSupport {

	protected void requireInput(String method, String name) throws SchemaException {
		requireParameter(method, name);
	}

	/**
	 * Sends the request to the management port and gives the response body; a status of 400 or
	 * more is an error with the server's answer.
	 */
	protected static String sendRequest(String method, String path, String body, String contentType, RestCallOptions options)
			throws SchemaException {
		HttpResponse<String> response = options.send(method, options.webConsolePort, path, body, contentType);
		if (response.statusCode() >= 400) {
			throw new SchemaException("Couchbase", method + " " + path + " failed (HTTP " + response.statusCode() + "): "
					+ response.body().trim());
		}
		return response.body();
	}

	/**
	 * Adds name=value for each of the named inputs that is set.
	 */
	protected static void addInputs(StringBuilder form, RequestContext context, String... names) {
		for (String name : names) {
			String value = context.getInput(name);
			if (value != null) QueryOptionsApplier.addOption(form, name, value);
		}
	}

	/**
	 * Posts the form to the path.
	 */
	protected String postForm(RequestContext context, String path, StringBuilder form) throws SchemaException {
		return sendRequest("POST", path, form.toString(), "application/x-www-form-urlencoded", new RestCallOptions(context));
	}

	/**
	 * Outputs Success = true.
	 */
	protected void succeed(RequestContext context) {
		context.setOutput("Success", "true");
		context.commitOutput();
	}

	/**
	 * The URL path of a bucket, or of its scope when one is given.
	 */
	protected static String bucketPath(String bucket, String scope) {
		String path = "/pools/default/buckets/" + Strings.urlEncode(bucket);
		if (scope != null) path += "/scopes/" + Strings.urlEncode(scope);
		return path;
	}

	/**
	 * The name of a flavor: the value of a condition `field` = "value" (as INFER writes flavors and
	 * KeyspaceInfo.getFilter makes them), any other condition as it is, "" for none.
	 */
	public static String toFlavorName(String flavorExpr) {
		if (flavorExpr == null) return "";
		Matcher m = Pattern.compile("`(?:[^`]|``)*`\\s*=\\s*(\"(?:[^\"\\\\]|\\\\.)*\")").matcher(flavorExpr.trim());
		return m.matches() ? Strings.unquote(m.group(1), true) : flavorExpr.trim();
	}
}
