/*
 * Runs ClusterConnection against an in-process two-node CouchbaseMock that the whole class shares.
 * The tests cover a full session that authenticates with SASL and reads the node list, a rejected
 * password, and a port where nothing listens. The mock is started once before all tests and
 * stopped after them, so no test may stop it. ConnectionOptionsTest reuses startMock with a fixed
 * data port.
 */
package WelraTec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.couchbase.mock.Bucket;
import com.couchbase.mock.BucketConfiguration;
import com.couchbase.mock.CouchbaseMock;
import com.couchbase.mock.memcached.MemcachedServer;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Cluster discovery over the memcached binary protocol, against CouchbaseMock on 127.0.0.1.
 */
class ClusterConnectionTest {

	static CouchbaseMock mock;

	@BeforeAll
	static void startMock() throws Exception {
		// Port 0 lets the mock take free data ports, so parallel runs do not collide.
		mock = startMock(0);
	}

	/** A mock of two nodes whose bucket travel (password secret) has its data ports from the given one (0: free ports). */
	static CouchbaseMock startMock(int bucketStartPort) throws Exception {
		BucketConfiguration bucket = new BucketConfiguration();
		bucket.name = "travel";
		bucket.password = "secret";
		bucket.type = Bucket.BucketType.COUCHBASE;
		bucket.numNodes = 2;
		// Each node serves part of the 16 vBuckets.
		bucket.numVBuckets = 16;
		bucket.hostname = "127.0.0.1";
		bucket.bucketStartPort = bucketStartPort;
		// HTTP port 0 takes a free port; the tests read it back through getHttpPort.
		CouchbaseMock mock = new CouchbaseMock(0, Collections.singletonList(bucket));
		mock.start();
		// Ports such as getCarrierPort are only read after startup has finished.
		mock.waitForStartup();
		// the mock answers GET_CLUSTER_CONFIG only with carrier publication (CCCP) on
		for (MemcachedServer server : mock.getBuckets().get("travel").getServers()) server.setCccpEnabled(true);
		return mock;
	}

	@AfterAll
	static void stopMock() {
		mock.stop();
	}

	/**
	 * Connection properties for the bucket user; the password decides whether authentication
	 * succeeds.
	 */
	static ResultRow props(String password) {
		ResultRow props = new ResultRow();
		props.set("User", "travel");
		props.set("Password", password);
		return props;
	}

	@Test
	void fetchesTheNodesOfTheCluster() throws Exception {
		ArrayList<String> log = new ArrayList<String>();
		// The logger formats each message with its arguments, so the test can match the finished
		// text.
		ClusterConnection cluster = new ClusterConnection("travel",
			(level, category, message, args) -> log.add(category + ": " + MessageFormat.format(message, args)));
		ResultRow props = props("secret");
		// The session runs in order: connect, authenticate, fetchNodes, then closeSession and
		// disconnect.
		cluster.connect("127.0.0.1", mock.getCarrierPort("travel"), false, props);
		cluster.authenticate(props);
		ArrayList<ClusterNode> nodes = cluster.fetchNodes();
		cluster.closeSession();
		cluster.disconnect();

		// SASL authentication is shown to have gone through the protocol layer by its log line.
		assertTrue(log.contains("Protocol: Sending SASL AUTH request to server"));
		assertEquals(2, nodes.size());
		// The mock serves management and N1QL on its single HTTP port, so both node ports equal
		// it.
		String http = String.valueOf(mock.getHttpPort());
		for (ClusterNode node : nodes) {
			// the mock writes the CCCP placeholder $HOST for the host the client came to; ClusterConnection keeps it
			assertEquals("$HOST", node.host);
			assertEquals(http, node.mgmtPort);
			assertEquals(http, node.n1qlPort);
			// The mock publishes no SSL management port and no analytics port, so both stay null.
			assertNull(node.mgmtSslPort);
			assertNull(node.cbasPort);
		}
	}

	@Test
	void refusesWrongCredentials() throws Exception {
		// A null logger is accepted when nothing is to be logged.
		ClusterConnection cluster = new ClusterConnection("travel", null);
		ResultRow props = props("wrong");
		cluster.connect("127.0.0.1", mock.getCarrierPort("travel"), false, props);
		// The wrong password fails at authenticate, not at connect.
		SchemaException e = assertThrows(SchemaException.class, () -> cluster.authenticate(props));
		assertEquals("Failed to authenticate to server: credentials rejected", e.getMessage());
		cluster.disconnect();
	}

	@Test
	void failsToConnectWhereNoServerListens() throws Exception {
		int port;
		// Binding port 0 and closing the socket yields a port that nothing listens on afterwards.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		ClusterConnection cluster = new ClusterConnection("travel", null);
		assertThrows(ConnectException.class, () -> cluster.connect("127.0.0.1", port, false, props("secret")));
	}
}
