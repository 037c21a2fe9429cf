package WelraTec;

/**
 * What a statement does.
 */
public enum DmlOperation {
	SELECT, INSERT, UPSERT, UPDATE, DELETE
}
