/*
 * Checks that InformationSchemaProvider allows only select, show database, show view and execute
 * to any user. Granting insert to a user and setting that user's limit still leaves insert
 * refused.
 */
package WelraTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class InformationSchemaProviderTest {

	@Test
	void grantsOnlyReadPrivileges() throws Exception {
		InformationSchemaProvider provider = new InformationSchemaProvider();
		for (PrivilegeType p : PrivilegeType.values()) {
			boolean read = p == PrivilegeType.Select_priv || p == PrivilegeType.Show_db_priv
					|| p == PrivilegeType.Show_view_priv || p == PrivilegeType.Execute_priv;
			assertEquals(read, provider.hasPrivilege("anyone", p), p.name());
		}
		provider.grant("bob", PrivilegeType.Insert_priv);
		provider.setLimit("bob", 1);
		assertFalse(provider.hasPrivilege("bob", PrivilegeType.Insert_priv));
		assertTrue(provider.hasPrivilege("bob", PrivilegeType.Select_priv));
	}
}
