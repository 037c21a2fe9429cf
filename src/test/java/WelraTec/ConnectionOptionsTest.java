/*
 * Checks ConnectionOptions.applyConnectionSettings, which validates connection properties and
 * writes normalised settings into a result row. One test checks defaults and the normalised
 * values. Another checks the refusal message for each bad input. A third checks that cloud mode
 * reads its N1QL port from a running mock's cluster map.
 */
package WelraTec;

import static org.junit.jupiter.api.Assertions.*;

import com.couchbase.mock.CouchbaseMock;
import org.junit.jupiter.api.Test;

class ConnectionOptionsTest {

	/**
	 * Takes alternating name and value strings; an odd count would index past the end.
	 */
	static ResultRow row(String... pairs) {
		ResultRow row = new ResultRow();
		for (int i = 0; i < pairs.length; i += 2) row.set(pairs[i], pairs[i + 1]);
		return row;
	}

	/**
	 * Builds a connection from the properties and returns only what applyConnectionSettings writes
	 * into a fresh settings row.
	 */
	static ResultRow apply(String... properties) throws SchemaException {
		RequestContext context = new RequestContext(new CouchbaseConnection(row(properties)), new ResultRow());
		ResultRow settings = new ResultRow();
		ConnectionOptions.applyConnectionSettings(context, settings);
		return settings;
	}

	@Test
	void fillsAndNormalisesTheSettings() throws Exception {
		ResultRow s = apply("Server", "https://db.example", "User", "admin", "Password", "pw", "UseTransactions", "always",
				"TransactionDurability", "PERSISTTOMAJORITY", "TypeDetectionScheme", "DocType=kind",
				"StrictComparison", "number,String", "RowScanDepth", "5000");
		assertEquals("db.example", s.get("Server"));
		assertEquals("true", s.get("UseSSL"));
		assertEquals("18091", s.get("WebConsolePort"));
		assertEquals("Always", s.get("UseTransactions"));
		assertEquals("persistToMajority", s.get("TransactionDurability"));
		assertEquals("doctype", s.get("TypeDetectionScheme"));
		assertEquals("kind", s.get("doctypefield"));
		assertEquals("true", s.get("StrictCompareNumber"));
		assertEquals("true", s.get("StrictCompareString"));
		assertEquals("false", s.get("StrictCompareDate"));
		assertEquals("5000", s.get("PageSize"));
		assertEquals("N1QL", s.get("CouchbaseService"));
		assertEquals("0", s.get("FlattenArrays"));

		// Without a scheme the console port is 8091, UseInfer selects infer, and UseTransactions
		// and PageSize fall back to Never and 1000.
		s = apply("Server", "db.example", "User", "admin", "Password", "pw", "UseInfer", "true",
				"TransactionDurability", "MajorityAndPersistActive");
		assertEquals("majorityAndPersistActive", s.get("TransactionDurability"));
		assertEquals("infer", s.get("TypeDetectionScheme"));
		assertEquals("Never", s.get("UseTransactions"));
		assertEquals("8091", s.get("WebConsolePort"));
		assertEquals("1000", s.get("PageSize"));
	}

	@Test
	void refusesBadSettings() {
		// The first entry of each case is a fragment of the expected message; the rest are
		// name/value pairs.
		String[][] cases = {
			{ "Must specify Server", "User", "u", "Password", "p" },
			{ "CouchbaseService must be", "Server", "h", "User", "u", "Password", "p", "CouchbaseService", "Spark" },
			{ "cannot contain a port", "Server", "h:8091", "User", "u", "Password", "p" },
			{ "must be different", "Server", "h", "User", "u", "Password", "p", "FlavorSeparator", "_" },
			{ "TypeDetectionScheme must be", "Server", "h", "User", "u", "Password", "p", "TypeDetectionScheme", "Guess" },
			{ "User and Password required", "Server", "h", "User", "u" },
		};
		for (String[] c : cases) {
			String[] properties = java.util.Arrays.copyOfRange(c, 1, c.length);
			SchemaException e = assertThrows(SchemaException.class, () -> apply(properties));
			assertTrue(e.getMessage().contains(c[0]), e.getMessage());
		}
	}

	@Test
	void cloudModeFindsItsNodeThroughTheClusterMap() throws Exception {
		// Unlike the shared mock, this one takes data ports from 11210, since the properties below
		// give only the host.
		CouchbaseMock mock = ClusterConnectionTest.startMock(11210);
		try {
			ResultRow s = apply("ConnectionMode", "cloud", "Server", "127.0.0.1", "User", "travel", "Password", "secret");
			assertEquals("127.0.0.1", s.get("Server"));
			// The N1QL port is not given in the properties, so it comes from the cluster map as
			// the mock's HTTP port.
			assertEquals(String.valueOf(mock.getHttpPort()), s.get("N1QLPort"));
			SchemaException e = assertThrows(SchemaException.class,
					() -> apply("ConnectionMode", "cloud", "Server", "127.0.0.1", "User", "travel", "Password", "wrong"));
			assertEquals("Failed to authenticate to server: credentials rejected", e.getMessage());
		} finally {
			// Stopping in finally frees the fixed ports even when an assertion fails.
			mock.stop();
		}
	}
}
