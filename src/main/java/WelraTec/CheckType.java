package WelraTec;

/**
 * The kinds of semantic checks.
 */
public enum CheckType {
	UniqueAlias
}
