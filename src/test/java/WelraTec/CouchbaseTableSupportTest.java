/*
 * Tests CouchbaseTableSupport.prepare, which checks the server's version and edition against the
 * connection properties and records capabilities such as ServerSupportsPretty and
 * ServerSupportsCollections. It also tests CouchbaseTableSupport.parseDataverse. The call helper,
 * used by the other Couchbase tests too, builds a RequestContext on a new CouchbaseConnection that
 * points the web console and N1QL ports at one local server with fixed credentials.
 */
package WelraTec;

import static org.junit.jupiter.api.Assertions.*;

import couchbase.CouchbaseStandIn;
import org.junit.jupiter.api.Test;

class CouchbaseTableSupportTest {

	/** A call with the inputs on a new connection to the stand-in, with more connection properties. */
	static RequestContext call(CouchbaseStandIn server, ResultRow inputs, String... properties) {
		String port = "" + server.getPort();
		ResultRow p = ConnectionOptionsTest.row("Server", "127.0.0.1", "User", "admin", "Password", "secret",
				"WebConsolePort", port, "N1QLPort", port);
		// The caller's name and value pairs are applied after the default properties.
		p.copyFrom(ConnectionOptionsTest.row(properties));
		return new RequestContext(new CouchbaseConnection(p), inputs);
	}

	@Test
	void asksVersionAndEditionOncePerConnection() throws Exception {
		CouchbaseStandIn server = CouchbaseStandIn.start(0, "admin", "secret", "7.2.0-1234-enterprise", true);
		RequestContext context = call(server, new ResultRow(), "TypeDetectionScheme", "Infer", "ExposeTTL", "true",
				"UseTransactions", "Explicit");
		new CouchbaseTableSupport().prepare(context);
		assertEquals("true", context.getProperties().get("ServerSupportsPretty"));
		assertEquals("true", context.getProperties().get("ServerSupportsCollections"));
		// The server is stopped before the second prepare. Collections support is still reported,
		// so the version and edition learned the first time stay with the connection.
		server.stop();
		RequestContext again = new RequestContext((DriverConnection) context.get("connection"), new ResultRow());
		new CouchbaseTableSupport().prepare(again);
		assertEquals("true", again.getProperties().get("ServerSupportsCollections"));
	}

	@Test
	void refusesWhatTheServerVersionLacks() throws Exception {
		// Each case holds the server version, the expected message fragment (null where prepare
		// should succeed), and one property name and value. 6.5.1 satisfies ExposeTTL but reports
		// no collections support.
		String[][] cases = {
			{ "7.1.0-1-community", "INFER is not available on non-Enterprise", "TypeDetectionScheme", "Infer" },
			{ "6.5.0-1-enterprise", "6.5.1 required, 6.5.0-1-enterprise found", "ExposeTTL", "true" },
			{ "6.6.0-1-enterprise", "7.0.0 required", "UseTransactions", "Always" },
			{ "6.5.1-1-enterprise", null, "ExposeTTL", "true" },
		};
		for (String[] c : cases) {
			// Only versions ending in enterprise start an enterprise server, so the community case
			// fails the INFER check.
			CouchbaseStandIn server = CouchbaseStandIn.start(0, "admin", "secret", c[0], c[0].endsWith("enterprise"));
			try {
				RequestContext context = call(server, new ResultRow(), c[2], c[3]);
				if (c[1] == null) {
					new CouchbaseTableSupport().prepare(context);
					assertEquals("false", context.getProperties().get("ServerSupportsCollections"));
				} else {
					SchemaException e = assertThrows(SchemaException.class, () -> new CouchbaseTableSupport().prepare(context));
					assertTrue(e.getMessage().contains(c[1]), e.getMessage());
				}
			} finally {
				server.stop();
			}
		}
	}

	@Test
	void parsesTheDataverseProperty() throws Exception {
		// An empty value gives null. A plain name gives one part, a backquoted two-part name is
		// split and unquoted, and three parts are refused.
		assertNull(CouchbaseTableSupport.parseDataverse(""));
		assertArrayEquals(new String[] { "Default" }, CouchbaseTableSupport.parseDataverse("Default"));
		assertArrayEquals(new String[] { "travel", "inventory" }, CouchbaseTableSupport.parseDataverse("`travel`.`inventory`"));
		assertThrows(SchemaException.class, () -> CouchbaseTableSupport.parseDataverse("a.b.c"));
	}
}
