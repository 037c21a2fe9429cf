/*
 * Sends GET /pools through the inherited sendRequest, parses the answer as a JSON object, and sets
 * implementationVersion and isEnterprise as outputs before committing them as one row.
 */
package WelraTec;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

/**
 * Asks the server its version and edition (GET /pools): one row with implementationVersion and isEnterprise.
 */
public class StatusQuery extends DropBase implements SchemaSource {

	@Override
	public String getName() {
		return "";
	}

	@Override
	public void execute(RequestContext context) throws SchemaException {
		String body = sendRequest("GET", "/pools", null, null, new RestCallOptions(context));
		JsonObject pools;
		try {
			// Malformed JSON, or valid JSON that is not an object, becomes a SchemaException
			// carrying the raw body.
			pools = JsonParser.parseString(body).getAsJsonObject();
		} catch (JsonSyntaxException | IllegalStateException e) {
			throw new SchemaException("Couchbase", "Unexpected answer from /pools: " + body, e);
		}
		// A missing field still gives an output: an empty version, or isEnterprise "false".
		context.setOutput("implementationVersion", pools.has("implementationVersion") ? pools.get("implementationVersion").getAsString() : "");
		context.setOutput("isEnterprise", pools.has("isEnterprise") ? pools.get("isEnterprise").getAsString() : "false");
		context.commitOutput();
	}
}
