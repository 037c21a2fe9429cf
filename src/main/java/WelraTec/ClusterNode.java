package WelraTec;

/**
 * One node of a Couchbase cluster map: its host and the ports of its services (null when the node lacks the service).
 */
class ClusterNode {

	public String host;
	public String mgmtPort;
	public String mgmtSslPort;
	public String n1qlPort;
	public String n1qlSslPort;
	public String cbasPort;
	public String cbasSslPort;
}
