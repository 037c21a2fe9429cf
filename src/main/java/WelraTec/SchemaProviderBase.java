package WelraTec;

/**
 * A provider of one schema (database) of the engine: its tables, and what each user may do.
 */
public abstract class SchemaProviderBase {

	protected SchemaProviderBase(String name, String providerType, String connectionString) {
	}

	/**
	 * Sets the most rows a user may read at once.
	 */
	public abstract void setLimit(String userId, int limit) throws Exception;

	public abstract void grant(String userId, PrivilegeType privilege) throws Exception;

	public abstract boolean hasPrivilege(String userId, PrivilegeType privilege) throws Exception;

	public abstract String[] getTableNames();
}
