package WelraTec;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A connection to Couchbase Server, opened with the given properties.
 */
public class CouchbaseConnection extends ConnectionBase {

	private final TempTableStore tempTables = new TempTableStore();

	public CouchbaseConnection(ResultRow properties) {
		super(properties);
	}

	/**
	 * The #TEMP tables of the connection.
	 */
	public TempTableStore getTempTableStore() {
		return tempTables;
	}

	/**
	 * The same store as getTempTableStore.
	 */
	@Override
	public ResultSink getResultSink() {
		return tempTables;
	}

	/**
	 * In cloud mode, or with several hosts in Server, and once per connection: the first host that answers on the
	 * data port gives the cluster map, whose first node offering CouchbaseService (else the first node) is cached
	 * as _activeServer and, with its service port, _activePort.
	 */
	public void discoverCluster() throws SchemaException {
		String servers = getProperty("Server");
		if (Strings.isNullOrEmpty(servers) || !Strings.isNullOrEmpty(getValue("_activeServer"))
				|| (!servers.contains(",") && !Strings.equalsIgnoreCase(getProperty("ConnectionMode"), "cloud"))) return;
		boolean ssl = Strings.toBoolean(getProperty("UseSSL"), false) || servers.startsWith("https://");
		ArrayList<ClusterNode> nodes = null;
		String host = null;
		Exception error = null;
		for (String server : Strings.split(servers, ',')) {
			host = server.trim().replaceFirst("^https?://", "");
			ClusterConnection cluster = new ClusterConnection(getCatalog(), null);
			try {
				cluster.connect(host, ssl ? 11207 : 11210, ssl, this);
				cluster.authenticate(this);
				nodes = cluster.fetchNodes();
				cluster.closeSession();
				break;
			} catch (Exception e) {
				error = e;
			} finally {
				cluster.disconnect();
			}
		}
		if (nodes == null) {
			throw error instanceof SchemaException ? (SchemaException) error : new SchemaException("Couchbase", error.getMessage(), error);
		}
		boolean analytics = Strings.equalsIgnoreCase(getProperty("CouchbaseService"), "analytics");
		ClusterNode found = nodes.get(0);
		String port = null;
		for (ClusterNode node : nodes) {
			port = analytics ? (ssl ? node.cbasSslPort : node.cbasPort) : (ssl ? node.n1qlSslPort : node.n1qlPort);
			if (port != null) {
				found = node;
				break;
			}
		}
		// $HOST is how the cluster map names the host the client connected to
		setValue("_activeServer", "$HOST".equals(found.host) ? host : found.host);
		if (port != null) setValue("_activePort", port);
	}

	/**
	 * Runs the column listing (CouchbaseTableAdapter) of every table the statement names, but #TEMP,
	 * system and derived tables; keys are the lower-case table names.
	 */
	@Override
	public Hashtable<String, TableDefinition> getSchemas(TableSource source) throws SchemaException {
		Hashtable<String, TableDefinition> schemas = new Hashtable<String, TableDefinition>();
		ArrayList<TableRef> tables = new ArrayList<TableRef>();
		collectTables(source, tables);
		for (TableRef table : tables) {
			String name = table.getName();
			if (NameUtils.isTempTable(name) || NameUtils.isSystemTable(name) || schemas.containsKey(name.toLowerCase())) continue;
			ResultRow inputs = new ResultRow();
			inputs.set("tablename", name);
			RequestContext call = new RequestContext(this, inputs);
			new CouchbaseTableAdapter().execute(call);
			ResultRow[] rows = call.getRows();
			ColumnDef[] columns = new ColumnDef[rows.length];
			for (int i = 0; i < rows.length; i++) columns[i] = new ColumnDef(rows[i]);
			schemas.put(name.toLowerCase(), new TableDefinition(columns));
		}
		return schemas;
	}

	private static void collectTables(TableSource source, ArrayList<TableRef> tables) {
		if (source instanceof TableRef) {
			TableRef table = (TableRef) source;
			if (table.isSubquery()) collectTables(table.getSubquery(), tables);
			else tables.add(table);
			if (table.hasChild()) collectTables(table.getChild(), tables);
		} else if (source instanceof JoinTable) {
			for (TableRef table : ((JoinTable) source).getTables()) collectTables(table, tables);
			for (JoinRef join : ((JoinTable) source).getJoins()) collectTables(join.getTable(), tables);
		} else if (source instanceof UnionQuery) {
			collectTables(((UnionQuery) source).getLeft(), tables);
			collectTables(((UnionQuery) source).getRight(), tables);
		} else if (source instanceof SelectQuery) {
			collectTables(((SelectQuery) source).getFrom(), tables);
			collectTables(((SelectQuery) source).getSource(), tables);
		}
	}
}
