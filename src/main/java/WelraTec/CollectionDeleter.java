/*
 * Deletes a collection over the REST API using the bucket, scope and name inputs, then reports
 * success. prepare must run before requireInput and sendRequest, which rely on the state it sets.
 */
package WelraTec;

public class CollectionDeleter extends DropBase implements SchemaSource {
    @Override
    public String getName() {
        return "";
    }

    @Override
    public void execute(RequestContext requestContext) throws SchemaException {
        prepare(requestContext);
        requireInput("DeleteCollection", "bucket");
        requireInput("DeleteCollection", "scope");
        requireInput("DeleteCollection", "name");
        RestCallOptions deleteContext = new RestCallOptions(requestContext);
        String bucket = requestContext.getInput("bucket");
        String scope = requestContext.getInput("scope");
        String name = requestContext.getInput("name");
        // Each of the three names is passed through Strings.urlEncode before joining, so a name
        // containing a slash cannot add path segments. No body is sent.
        sendRequest("DELETE", "/pools/default/buckets/" + Strings.urlEncode(bucket) + "/scopes/" + Strings.urlEncode(scope) + "/collections/" + Strings.urlEncode(name), null,
                null, deleteContext);
        // Success is only written if sendRequest returned without throwing.
        requestContext.setOutput("success", "true");
        requestContext.commitOutput();
    }
}
