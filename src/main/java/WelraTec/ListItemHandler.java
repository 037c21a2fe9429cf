package WelraTec;

/**
 * Called by ListParser for each item of a list; the item's text is in the context's option "json".
 */
public interface ListItemHandler {

	void configure(RequestContext context) throws SchemaException;
}
