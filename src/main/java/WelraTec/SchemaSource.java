package WelraTec;

/**
 * Something a request can run: a table, a procedure or a call to the server.
 */
public interface SchemaSource {

	String getName();

	void execute(RequestContext context) throws SchemaException;
}
