/*
 * Drives CouchbaseAdminProcedure through one connection to a CouchbaseStandIn server shared by all
 * tests. Each test passes name/value inputs and checks the returned rows and the server's state.
 * The tests create and delete buckets, scopes and collections, and add documents singly and from a
 * #TEMP table. They also manage and list indices and check refusal messages, including one from an
 * older server. Bucket names differ per test because the server is shared.
 */
package WelraTec;

import static org.junit.jupiter.api.Assertions.*;

import couchbase.CouchbaseStandIn;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CouchbaseAdminProcedureTest {

	static CouchbaseStandIn server;
	static CouchbaseConnection connection;

	@BeforeAll
	static void start() throws Exception {
		server = CouchbaseStandIn.start(0, "admin", "secret", "7.2.0-1234-enterprise", true);
		// The connection is taken from the context that CouchbaseTableSupportTest.call builds
		// against this server.
		connection = (CouchbaseConnection) CouchbaseTableSupportTest.call(server, null).get("connection");
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/**
	 * Runs the procedure once with the given inputs and returns the rows it wrote to the context.
	 */
	static ResultRow[] run(String... inputs) throws SchemaException {
		RequestContext context = new RequestContext(connection, ConnectionOptionsTest.row(inputs));
		new CouchbaseAdminProcedure().execute(context);
		return context.getRows();
	}

	static void succeeds(String... inputs) throws SchemaException {
		// Success is read from the first row only.
		assertEquals("true", run(inputs)[0].get("Success"));
	}

	/**
	 * Default inputs for a valid bucket. A repeated name in more, such as ramQuotaMB, is set after
	 * the default, so the refusals below see the later value.
	 */
	static String[] createBucket(String name, String... more) {
		List<String> inputs = new ArrayList<String>(List.of("operationname", "CreateBucket", "name", name, "authType", "none",
				"bucketType", "couchbase", "ramQuotaMB", "100"));
		inputs.addAll(List.of(more));
		return inputs.toArray(new String[0]);
	}

	@Test
	void createsAndDeletesBucketsScopesAndCollections() throws Exception {
		// Each level is created inside the one before and deleted in reverse order; the server's
		// exists confirms each step.
		succeeds("operationname", "CreateBucket", "name", "b1", "authType", "sasl", "bucketType", "couchbase",
				"ramQuotaMB", "256", "compressionMode", "Active", "replicaNumber", "2");
		succeeds("operationname", "CreateScope", "bucket", "b1", "name", "s1");
		succeeds("operationname", "CreateCollection", "bucket", "b1", "scope", "s1", "name", "c1");
		assertTrue(server.exists("b1.s1.c1"));
		succeeds("operationname", "DeleteCollection", "bucket", "b1", "scope", "s1", "name", "c1");
		assertFalse(server.exists("b1.s1.c1"));
		succeeds("operationname", "DeleteScope", "bucket", "b1", "name", "s1");
		assertFalse(server.exists("b1.s1"));
		succeeds("operationname", "DeleteBucket", "name", "b1");
		assertFalse(server.exists("b1"));
		// The connection records the kind of its last operation, here ddl.
		assertEquals("ddl", connection.getValue("_lastOperationKind"));
	}

	@Test
	void addsAndFlushesDocuments() throws Exception {
		// flushEnabled is set so that the FlushBucket call at the end is allowed.
		succeeds(createBucket("docs", "flushEnabled", "1"));
		assertEquals("1", run("operationname", "AddDocument", "BucketName", "docs", "ID", "k1", "Document", "{\"n\": 1}")[0]
				.get("RowsAffected"));
		// The key with a quote and the null Document check escaping and empty bodies in a bulk
		// insert.
		connection.getTempTableStore().putTable("Docs#TEMP", new String[] { "ID", "Document" },
				List.of(new String[] { "k2", "{\"n\": 2}" }, new String[] { "k\"3", null }));
		// The table name differs in case from the stored one, which works because TableRef keys
		// are lower-cased.
		assertEquals("2", run("operationname", "AddDocument", "BucketName", "docs", "SourceTable", "docs#temp")[0]
				.get("RowsAffected"));
		assertEquals(Set.of("k1", "k2", "k\"3"), server.documents("docs").keySet());
		assertEquals(2, server.documents("docs").get("k2").get("n").getAsInt());
		// The source #TEMP table is gone once the bulk insert has used it.
		assertThrows(SchemaException.class, () -> connection.getTempTableStore().openTable(new TableRef("Docs#TEMP")));
		succeeds("operationname", "FlushBucket", "name", "docs");
		assertTrue(server.documents("docs").isEmpty());
	}

	@Test
	void managesAndListsIndices() throws Exception {
		succeeds(createBucket("idx"));
		// Create with no Name makes the primary index, so the listing later holds two rows.
		succeeds("operationname", "ManageIndices", "BucketName", "idx", "Action", "create");
		succeeds("operationname", "ManageIndices", "BucketName", "idx", "Action", "Create", "Name", "byAge", "IsPrimary",
				"false", "Expressions", "[\"age\", \"`name`\"]", "Filters", "[\"age > 3\"]", "Nodes", "[\"127.0.0.1:8091\"]");
		// The expected statement shows how Expressions, Filters and Nodes are joined into the
		// CREATE INDEX text.
		assertTrue(server.statements().contains("CREATE INDEX `byAge` ON `idx`(age, `name`) WHERE age > 3 USING GSI"
				+ " WITH {\"nodes\": [\"127.0.0.1:8091\"]}"));
		List<ResultRow> rows = indices("idx");
		assertEquals(2, rows.size());
		// The listing order is not fixed, so byAge is picked by name.
		ResultRow byAge = rows.get(rows.get(0).get("name").equals("byAge") ? 0 : 1);
		assertEquals("false", byAge.get("is_primary"));
		assertEquals("age > 3", byAge.get("condition"));
		assertTrue(byAge.get("index_key").startsWith("["), byAge.get("index_key"));
		succeeds("operationname", "ManageIndices", "BucketName", "idx", "Action", "Drop", "Name", "byAge", "IsPrimary", "false");
		// Drop with no Name removes the primary index, leaving none.
		succeeds("operationname", "ManageIndices", "BucketName", "idx", "Action", "Drop");
		assertEquals(0, indices("idx").size());
	}

	static List<ResultRow> indices(String keyspace) throws SchemaException {
		List<ResultRow> rows = new ArrayList<ResultRow>();
		for (ResultRow row : run("operationname", "ListIndices")) if (keyspace.equals(row.get("keyspace_id"))) rows.add(row);
		return rows;
	}

	@Test
	void refusesBadCallsAndReportsServerErrors() throws Exception {
		// Each case fails with the message fragment at the same index in messages.
		String[][] cases = {
			createBucket("x", "ramQuotaMB", "50"),
			createBucket("x", "evictionPolicy", "sometimes"),
			{ "operationname", "ManageIndices", "BucketName", "x", "Action", "Create", "ScopeName", "s" },
			{ "operationname", "Rename" },
			{ "operationname", "AddDocument", "BucketName", "x", "ID", "k", "SourceTable", "T#TEMP" },
			{ "operationname", "AddDocument", "BucketName", "x" },
			{ "operationname", "DeleteBucket", "name", "nosuch" },
		};
		String[] messages = { "at least 100", "evictionPolicy to be one of: fullEviction, valueOnly",
				"must be provided together", "Operation rename is not supported", "not both", "Either a SourceTable",
				"HTTP 404" };
		for (int i = 0; i < cases.length; i++) {
			String[] inputs = cases[i];
			SchemaException e = assertThrows(SchemaException.class, () -> run(inputs));
			assertTrue(e.getMessage().contains(messages[i]), e.getMessage());
		}
		// A 6.6 server refuses scope operations, which need version 7.
		CouchbaseStandIn old = CouchbaseStandIn.start(0, "admin", "secret", "6.6.0-1-enterprise", true);
		try {
			RequestContext context = CouchbaseTableSupportTest.call(old,
					ConnectionOptionsTest.row("operationname", "CreateScope", "bucket", "b", "name", "s"));
			SchemaException e = assertThrows(SchemaException.class, () -> new CouchbaseAdminProcedure().execute(context));
			assertTrue(e.getMessage().contains("requires Couchbase 7"), e.getMessage());
		} finally {
			old.stop();
		}
	}
}
