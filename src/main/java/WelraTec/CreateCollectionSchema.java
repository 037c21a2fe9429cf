/*
 * Posts a form holding only the set name input to the collections path of the bucket's scope, then
 * outputs Success.
 */
package WelraTec;

/**
 * Creates collection name in scope of bucket; outputs Success.
 */
public class CreateCollectionSchema extends DropBase implements SchemaSource {

	@Override
	public String getName() {
		return "";
	}

	@Override
	public void execute(RequestContext context) throws SchemaException {
		prepare(context);
		StringBuilder form = new StringBuilder();
		addInputs(form, context, "name");
		// bucketPath URL-encodes both parts, so bucket b and scope s give
		// /pools/default/buckets/b/scopes/s/collections.
		postForm(context, bucketPath(context.getInput("bucket"), context.getInput("scope")) + "/collections", form);
		succeed(context);
	}
}
