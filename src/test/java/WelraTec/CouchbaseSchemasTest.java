/*
 * Checks script lookup in CouchbaseSchemas.forCouchbase. Scripts are fetched by name in mixed,
 * lower or upper case, an empty name gives null, unknown names are reported absent, and an unknown
 * database gives an empty table-name list.
 */
package WelraTec;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class CouchbaseSchemasTest {

	@Test
	void givesTheScriptsByName() throws Exception {
		CouchbaseSchemas schemas = CouchbaseSchemas.forCouchbase();
		assertTrue(schemas.getTableScript("createbucket.rsb").contains("operationname\" value=\"CreateBucket"));
		assertTrue(schemas.getTableScript("Sys_TableColumns.rsd").contains("couchbaseadoListColumns"));
		assertTrue(schemas.hasTable("ADDDOCUMENT.RSB"));
		assertFalse(schemas.hasTable("NOSUCH.RSD"));
		assertNull(schemas.getTableScript(""));
		assertTrue(Arrays.asList(schemas.getTableNames()).containsAll(Arrays.asList("SYS_DATA.RSD", "MANAGEINDICES.RSB")));
		assertTrue(CouchbaseSchemas.hasDatabase("couchbase"));
		assertFalse(CouchbaseSchemas.hasDatabase("Oracle"));
		assertEquals(0, CouchbaseSchemas.forDatabase("Oracle").getTableNames().length);
	}
}
