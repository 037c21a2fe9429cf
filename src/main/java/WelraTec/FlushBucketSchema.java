package WelraTec;

/**
 * Removes every document of bucket name (the bucket needs flushEnabled=1); outputs Success.
 */
public class FlushBucketSchema extends DropBase implements SchemaSource {

	@Override
	public String getName() {
		return "";
	}

	@Override
	public void execute(RequestContext context) throws SchemaException {
		prepare(context);
		postForm(context, bucketPath(context.getInput("name"), null) + "/controller/doFlush", new StringBuilder());
		succeed(context);
	}
}
