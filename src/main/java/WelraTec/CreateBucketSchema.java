/*
 * Builds a URL-encoded form from whichever bucket inputs are set and posts it to the management
 * port. postForm throws SchemaException on a status of 400 or more, so Success is output only
 * after the bucket request is accepted.
 */
package WelraTec;

/**
 * Creates a bucket (POST /pools/default/buckets) from the inputs that are set; outputs Success.
 */
public class CreateBucketSchema extends DropBase implements SchemaSource {

	@Override
	public String getName() {
		return "";
	}

	@Override
	public void execute(RequestContext context) throws SchemaException {
		prepare(context);
		StringBuilder form = new StringBuilder();
		addInputs(form, context, "name", "bucketType", "ramQuotaMB", "authType", "saslPassword", "evictionPolicy", "flushEnabled",
				"parallelDBAndViewCompaction", "replicaIndex", "replicaNumber", "threadsNumber", "conflictResolutionType");
		// The input named bucketProxyPort is sent under the form field proxyPort.
		String proxyPort = context.getInput("bucketProxyPort");
		if (proxyPort != null) QueryOptionsApplier.addOption(form, "proxyPort", proxyPort);
		String compressionMode = context.getInput("compressionMode");
		// The value is sent lower-cased, so an input of "Active" is posted as "active".
		if (compressionMode != null) QueryOptionsApplier.addOption(form, "compressionMode", compressionMode.toLowerCase());
		postForm(context, "/pools/default/buckets", form);
		succeed(context);
	}
}
