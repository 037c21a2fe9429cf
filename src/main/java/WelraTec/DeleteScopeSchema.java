/*
 * Sends DELETE for the scope named by name within the bucket input, then outputs Success.
 */
package WelraTec;

/**
 * Deletes scope name of bucket; outputs Success.
 */
public class DeleteScopeSchema extends DropBase implements SchemaSource {

	@Override
	public String getName() {
		return "";
	}

	@Override
	public void execute(RequestContext context) throws SchemaException {
		prepare(context);
		// Passing the scope makes the path end in /scopes/<name>, with both names URL-encoded.
		sendRequest("DELETE", bucketPath(context.getInput("bucket"), context.getInput("name")), null, null,
				new RestCallOptions(context));
		succeed(context);
	}
}
