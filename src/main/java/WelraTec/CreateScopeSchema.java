/*
 * Posts the set name input to the scopes path of the bucket, then outputs Success.
 */
package WelraTec;

/**
 * Creates scope name in bucket; outputs Success.
 */
public class CreateScopeSchema extends DropBase implements SchemaSource {

	@Override
	public String getName() {
		return "";
	}

	@Override
	public void execute(RequestContext context) throws SchemaException {
		prepare(context);
		StringBuilder form = new StringBuilder();
		addInputs(form, context, "name");
		// A null scope makes bucketPath stop at the bucket, giving
		// /pools/default/buckets/<bucket>/scopes.
		postForm(context, bucketPath(context.getInput("bucket"), null) + "/scopes", form);
		succeed(context);
	}
}
