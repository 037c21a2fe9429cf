package WelraTec;

/**
 * An operation that changes a schema, of a given kind.
 */
public abstract class SchemaOperation {

	protected SchemaOperation(OperationType type) {
	}
}
