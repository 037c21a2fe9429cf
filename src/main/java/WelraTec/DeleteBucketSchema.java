/*
 * Sends DELETE for the bucket named by the name input to the management port, then outputs
 * Success.
 */
package WelraTec;

/**
 * Deletes bucket name; outputs Success.
 */
public class DeleteBucketSchema extends DropBase implements SchemaSource {

	@Override
	public String getName() {
		return "";
	}

	@Override
	public void execute(RequestContext context) throws SchemaException {
		prepare(context);
		// No body or content type is sent; a status of 400 or more throws, so Success is skipped.
		sendRequest("DELETE", bucketPath(context.getInput("name"), null), null, null, new RestCallOptions(context));
		succeed(context);
	}
}
