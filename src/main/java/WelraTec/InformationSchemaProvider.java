package WelraTec;

/**
 * This class provides a way for a schema object to supply functionality when
 * the INFORMATION_SCHEMA database is to be used.
 */
final class InformationSchemaProvider extends SchemaProviderBase {

	private final int defaultLength = 24;

	/**
	 * Creates a new {@link InformationSchemaProvider} object.
	 */
	public InformationSchemaProvider() {
		// The no-argument form uses INFORMATION_SCHEMA as the name.
		super("INFORMATION_SCHEMA", "ProviderBase", "database=INFORMATION_SCHEMA");
	}

	public InformationSchemaProvider(String pName) {
		super(pName, "ProviderBase", "database=INFORMATION_SCHEMA");
	}

	/**
	 * Limits and grants have no effect here. Access depends only on hasPrivilege.
	 */
	@Override
	public void setLimit(String userId, int limit) throws Exception {
		// Intentionally ignored.
	}

	@Override
	public void grant(String userId, PrivilegeType privilege) throws Exception {
		// Intentionally ignored.
	}

	@Override
	public boolean hasPrivilege(String userId, PrivilegeType privilege) throws Exception {
		// Allow certain privileges for all users.
		return (privilege == PrivilegeType.Select_priv) || (privilege == PrivilegeType.Show_db_priv)
			|| (privilege == PrivilegeType.Show_view_priv) || (privilege == PrivilegeType.Execute_priv);
	}

	@Override
	public String[] getTableNames() {
		// No table names are listed.
		return new String[] { };
	}
}
