package WelraTec;

/**
 * An operation that changes a schema, of a given kind.
 */
public abstract class SchemaOperation {

	protected final OperationType type;

	protected SchemaOperation(OperationType type) {
		this.type = type;
	}
}
