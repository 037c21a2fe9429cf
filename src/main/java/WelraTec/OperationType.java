package WelraTec;

/**
 * The kinds of schema-changing operations.
 */
public enum OperationType {
	/**
	 * The only constant, so values() holds just this one.
	 */
	ADD_CONSTRAINT
}
