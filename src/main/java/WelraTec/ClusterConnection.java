/*
 * Holds one IP connection to a cluster host and runs a strict request/response exchange over it.
 * Each operation calls resetResponse, writes a request through a BinaryMessage over the shared
 * request buffer, then calls awaitResponse, which pumps connection events while onBytesReceived
 * appends incoming bytes to the current response. The calls must come in order: connect creates
 * the connection and sends the hello request, then authenticate, then fetchNodes or closeSession,
 * and disconnect last. The response field and the two buffers are shared by every operation, so
 * only one request can be outstanding at a time.
 */
package WelraTec;

import java.util.ArrayList;

/**
 * Cluster connection manager
 */
class ClusterConnection implements DataReceiver {

	private String database;
	private String host;
	private DataBuffer responseBuffer;
	private DataBuffer requestBuffer;
	private IpConnection connection;
	/**
	 * Replaced by resetResponse before each request; the calling method reads its status and value
	 * only after awaitResponse returns.
	 */
	private BinaryMessage response;
	private LogWriter logger;

	/**
	 * Creates a new instance of the ClusterConnection class.
	 * @param database the database name
	 * @param logger object responsible for logging information
	 */
	public ClusterConnection(String database, LogWriter logger) {
		this.database = database;
		this.logger = logger;
		requestBuffer = new DataBuffer();
		responseBuffer = new DataBuffer();
	}

	/**
	 * Makes the initial connection to the cluster and carries out basic initialization.
	 * @param host the cluster host
	 * @param port the cluster port
	 * @param useSSL indicates whether to use an SSL connection or not
	 * @param props connection info (username, password, etc.)
	 * @exception Exception on connect error
	 */
	public void connect(String host, int port, boolean useSSL, ConnectionProperties props) throws Exception {
		// Kept for fetchNodes, which gives this host to a node that reports thisNode as true but
		// carries no hostname.
		this.host = host;

		String serverCert = Strings.defaultIfNull(props.get("SSLServerCert"), "");

		connection = new IpConnection(host, port);
		// Registering this object as the receiver routes incoming bytes to onBytesReceived, which
		// is how awaitResponse sees the response fill up.
		connection.setDataReceiver(this);
		connection.setTimeout(10);
		connection.setDatabase(database);
		connection.setLogger(logger);
		connection.setProperties(props);
		connection.setSslStartMode("EXPLICIT");
		if (useSSL) {
			if (!Strings.isNullOrEmpty(serverCert)) {
				connection.setSslServerCert(serverCert);
			}
		}
		connection.config("ReduceMemoryAllocation=1");

		String proxyServer = props.get("FirewallServer");
		if (!Strings.isNullOrEmpty(proxyServer)) {
			String proxyPort = props.get("FirewallPort");
			String proxyUser = props.get("FirewallUser");
			connection.setFirewallHost(proxyServer);
			// If Strings.toInt cannot supply a port from the FirewallPort value, -1 is passed to
			// the connection.
			connection.setFirewallPort(Strings.toInt(proxyPort, -1));
			if (!Strings.isNullOrEmpty(proxyUser)) {
				String proxyPassword = props.get("FirewallPassword");
				connection.setFirewallUser(proxyUser);
				connection.setFirewallPassword(proxyPassword);
			}
			String proxyType = props.get("FirewallType");
			// Type names are matched case-insensitively: none is 0, tunnel is 1, socks4 is 2 and
			// socks5 is 3; any other name leaves the firewall type unchanged.
			if (proxyType.equalsIgnoreCase("none")) {
				connection.setFirewallType(0);
			} else if (proxyType.equalsIgnoreCase("tunnel")) {
				connection.setFirewallType(1);
			} else if (proxyType.equalsIgnoreCase("socks4")) {
				connection.setFirewallType(2);
			} else if (proxyType.equalsIgnoreCase("socks5")) {
				connection.setFirewallType(3);
			}
		}
		connection.setConnected(true);
		// SSL is started only after the connection is marked connected, using the explicit start
		// mode set above.
		if (useSSL) {
			connection.startSsl();
		}

		if (logger != null) {
			logger.log(3, LogCategory.PROTOCOL, "Sending HELO request to server");
		}
		// The hello request is the first exchange; a nonzero status aborts the connect with the
		// status number in the message.
		resetResponse();
		new BinaryMessage(requestBuffer).sendHello(connection);
		awaitResponse(false);
		if (response.getStatus() != 0) {
			throw new SchemaException("Couchbase", "Failed to connect to server: status " + response.getStatus());
		}
	}

	/**
	 * Authenticates the connection against the cluster.
	 * @param props the username and password for connection
	 * @exception Exception on authentication error
	 */
	public void authenticate(ConnectionProperties props) throws Exception {
		String username = props.get("User");
		String password = props.get("Password");
		if (logger != null) {
			logger.log(3, LogCategory.PROTOCOL, "Sending SASL LISTMECHS request to server");
		}
		resetResponse();
		BinaryMessage msg = new BinaryMessage(requestBuffer);
		msg.sendSaslListMechs(connection);
		awaitResponse(false);
		if (response.getStatus() != 0) {
			throw new SchemaException("Couchbase", "Failed to authenticate to server: status " + response.getStatus());
		}
		boolean authTypeFound = false;
		// The server returns its mechanisms as UTF-8 text separated by spaces, and only PLAIN is
		// accepted; for example, a value such as "X PLAIN" sets authTypeFound on the second entry.
		String[] authTypes = Strings.split(Strings.fromUtf8(response.getValue()), ' ');
		for (String authType : authTypes) {
			if (authType.equals("PLAIN")) {
				authTypeFound = true;
				break;
			}
		}
		if (authTypeFound) {
			SaslMechanism ahandler = new SaslPlainMechanism(username, password);
			ahandler.setClientMode(true);
			byte[] mechanism = BinaryMessage.SASL_MECHANISM;
			byte[] challenge = BinaryMessage.INITIAL_CHALLENGE;
			// The first round is sent as an AUTH request and every later round as a STEP request;
			// the value of each response becomes the next challenge.
			boolean addCommand = true;
			int responseCode = 33;
			// keep stepping while the server asks for another SASL round
			while (responseCode == 33) {
				ahandler.setChallenge(challenge);
				// This local variable hides the response field, which is why the field is reached
				// through this.response inside the loop.
				byte[] response = ahandler.getResponse();
				if (addCommand) {
					if (logger != null) {
						logger.log(3, LogCategory.PROTOCOL, "Sending SASL AUTH request to server");
					}
					resetResponse();
					msg.sendSaslAuth(connection, mechanism, response);
					awaitResponse(false);
					responseCode = this.response.getStatus();
					challenge = this.response.getValue();
					addCommand = false;
				} else {
					if (logger != null) {
						logger.log(3, LogCategory.PROTOCOL, "Sending SASL STEP request to server");
					}
					resetResponse();
					msg.sendSaslStep(connection, mechanism, response);
					awaitResponse(false);
					responseCode = this.response.getStatus();
					challenge = this.response.getValue();
				}
			}
			// The loop ends on any status other than 33; only 0 counts as success, and every other
			// status is reported as rejected credentials.
			if (responseCode != 0) {
				throw new SchemaException("Couchbase", "Failed to authenticate to server: credentials rejected");
			}
		} else {
			throw new SchemaException("Couchbase", "Failed to authenticate to server: no mutually supported auth mode");
		}
	}

	/**
	 * Gets cluster node info from the cluster.
	 * @return cluster node info
	 * @exception Exception on connection failure
	 */
	public ArrayList<ClusterNode> fetchNodes() throws Exception {
		if (logger != null) {
			logger.log(3, LogCategory.PROTOCOL, "Sending CLUSTERCONFIG request to server");
		}
		resetResponse();
		new BinaryMessage(requestBuffer).sendClusterConfig(connection);
		awaitResponse(false);
		if (response.getStatus() != 0) {
			throw new SchemaException("Couchbase", "Failed to get cluster info: status " + response.getStatus());
		}
		String json = Strings.fromUtf8(response.getValue());
		if (logger != null) {
			logger.log(3, LogCategory.PROTOCOL, "Received cluster map JSON: {0}", json);
		}
		// The cluster map is parsed into a DOM so that XPath moves can step in and out of each
		// node entry.
		JsonParser jsonParser = new JsonParser();
		jsonParser.setBuildDom(true);
		jsonParser.setInput(json);
		jsonParser.parse();
		jsonParser.setXPath("/json/nodesExt");
		int nodeCount = jsonParser.getChildCount();
		ArrayList<ClusterNode> nodes = new ArrayList<ClusterNode>();
		// JSON array children are addressed with 1-based indexes, so the loop runs from 1 up to
		// nodeCount.
		for (int i = 1; i <= nodeCount; i++) {
			jsonParser.setXPath("./[" + i + "]");
			String nodeHost = null;
			String portsPath = null;
			// Host choice follows this order: the external alternate address, then hostname, then
			// the connection host when thisNode is true; a node with none of these is skipped.
			if (jsonParser.hasXPath("./alternateAddresses/external/hostname")) {
				jsonParser.setXPath("./alternateAddresses/external/hostname");
				nodeHost = Strings.unquote(jsonParser.getText(), true);
				// Stepping back with ".." returns to the node element, so the later relative paths
				// resolve from the node.
				jsonParser.setXPath("..");
			} else if (jsonParser.hasXPath("./hostname")) {
				jsonParser.setXPath("./hostname");
				nodeHost = Strings.unquote(jsonParser.getText(), true);
				jsonParser.setXPath("..");
			} else if (jsonParser.hasXPath("./thisNode")) {
				jsonParser.setXPath("./thisNode");
				if ("true".equals(jsonParser.getText())) {
					nodeHost = host;
				}
				jsonParser.setXPath("..");
			}
			// Port numbers are read from ports when it is present, otherwise from services.
			if (jsonParser.hasXPath("./ports")) {
				portsPath = "./ports";
			} else if (jsonParser.hasXPath("./services")) {
				portsPath = "./services";
			}
			if (!Strings.isNullOrEmpty(nodeHost)) {
				ClusterNode node = new ClusterNode();
				node.host = nodeHost;
				// Each port key is read as unquoted text only if it exists, so fields for absent
				// services stay unset.
				jsonParser.setXPath(portsPath);
				if (jsonParser.hasXPath("./mgmt")) {
					jsonParser.setXPath("./mgmt");
					node.mgmtPort = Strings.unquote(jsonParser.getText(), true);
					jsonParser.setXPath("..");
				}
				if (jsonParser.hasXPath("./mgmtSSL")) {
					jsonParser.setXPath("./mgmtSSL");
					node.mgmtSslPort = Strings.unquote(jsonParser.getText(), true);
					jsonParser.setXPath("..");
				}
				if (jsonParser.hasXPath("./n1ql")) {
					jsonParser.setXPath("./n1ql");
					node.n1qlPort = Strings.unquote(jsonParser.getText(), true);
					jsonParser.setXPath("..");
				}
				if (jsonParser.hasXPath("./n1qlSSL")) {
					jsonParser.setXPath("./n1qlSSL");
					node.n1qlSslPort = Strings.unquote(jsonParser.getText(), true);
					jsonParser.setXPath("..");
				}
				if (jsonParser.hasXPath("./cbas")) {
					jsonParser.setXPath("./cbas");
					node.cbasPort = Strings.unquote(jsonParser.getText(), true);
					jsonParser.setXPath("..");
				}
				if (jsonParser.hasXPath("./cbasSSL")) {
					jsonParser.setXPath("./cbasSSL");
					node.cbasSslPort = Strings.unquote(jsonParser.getText(), true);
					jsonParser.setXPath("..");
				}
				nodes.add(node);
			}
			// Resetting to the array after each node lets the next "./[i]" path resolve against
			// the array and not against the last node.
			jsonParser.setXPath("/json/nodesExt");
		}
		return nodes;
	}

	/**
	 * Closes the current logical session on the server.
	 * @exception Exception if it fails to close the session
	 */
	public void closeSession() throws Exception {
		resetResponse();
		new BinaryMessage(requestBuffer).sendCloseSession(connection);
		// Passing true means the wait ends quietly if the server closes the connection instead of
		// answering.
		awaitResponse(true);
	}

	/**
	 * Disconnects from the cloud cluster.
	 */
	public void disconnect() {
		if (connection != null) {
			connection.disconnect();
			connection.dispose();
		}
	}

	   /**
	    * Clears the response buffer and wraps it in a fresh BinaryMessage, so bytes from an
	    * earlier exchange are not mixed into the next response.
	    */
	   private void resetResponse() throws Exception {
           responseBuffer.clear();
           response = new BinaryMessage(responseBuffer);
	   }

	   /**
	    * Calls doEvents until the response is complete or the connection drops; a drop is an error
	    * unless isLogoff is true.
	    */
	   private void awaitResponse(boolean isLogoff) throws Exception {
           while (!response.isComplete() && connection.isConnected()) {
        	   connection.doEvents();
           }
           if (!isLogoff && !connection.isConnected()) {
               throw new SchemaException("Couchbase", "Connection to cloud cluster was lost");
           }
	   }

	@Override
	public boolean onBytesReceived(byte[] bytes, int offset, int length) throws Exception {
		// Every received chunk is appended to the current response, whose isComplete check ends
		// the loop in awaitResponse.
		response.append(bytes, offset, length);
		return true;
	}
}
