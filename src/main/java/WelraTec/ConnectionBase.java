package WelraTec;

/**
 * The base of a connection: its properties, by case-insensitive name, answering a default for an
 * option that is not set. The ports default to the TLS ones when UseSSL is true or Server starts with https://.
 */
public abstract class ConnectionBase implements DriverConnection, ConnectionInfo, ConnectionProperties {

	private static final String[] DEFAULTS = { "AllowJSONParameters", "false", "AnalyticsPort", "8095",
			"AuthScheme", "Basic", "ChildSeparator", "_", "ConnectionMode", "Direct", "CouchbaseService", "N1QL",
			"CreateTableRamQuota", "100", "DataverseSeparator", ".", "DeleteCollectionsWithBucket", "false",
			"ExposeTTL", "false", "FirewallType", "NONE", "FlattenArrays", "0", "FlattenObjects", "true", "FlavorSeparator", ".",
			"FlexibleSchemas", "false", "IgnoreChildAggregates", "true", "InferNumSampleValues", "5",
			"InferSampleSize", "1000", "InferSimilarityMetric", "0.6", "InsertNullValues", "true",
			"MaxColumnNameSize", "-1", "N1QLPort", "8093", "NewChildJoinsMode", "false", "NumericStrings", "false",
			"PageSize", "1000", "PeriodsSeparator", ".", "QueryPassthrough", "false", "RowScanDepth", "100",
			"TableSupport", "Full", "Timeout", "60", "TransactionDurability", "none", "TypeDetectionScheme", "DocType",
			"UpdateNullValues", "true", "UseCollectionsForDDL", "false", "UseSSL", "false", "UseTransactions", "Never",
			"WebConsolePort", "8091" };
	private static final String[] TLS_PORTS = { "AnalyticsPort", "18095", "N1QLPort", "18093", "WebConsolePort", "18091" };

	private final ResultRow properties = new ResultRow();
	private final StateStore sessionStore = new StateStore();

	/**
	 * A connection with (a copy of) the given properties.
	 */
	protected ConnectionBase(ResultRow properties) {
		this.properties.copyFrom(properties);
	}

	@Override
	public String getProperty(String name) {
		String value = properties.get(name);
		if (!Strings.isNullOrEmpty(value)) return value;
		if (Strings.toBoolean(properties.get("UseSSL"), false) || String.valueOf(properties.get("Server")).startsWith("https://")) {
			value = find(TLS_PORTS, name);
			if (value != null) return value;
		}
		return find(DEFAULTS, name);
	}

	private static String find(String[] pairs, String name) {
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i].equalsIgnoreCase(name)) return pairs[i + 1];
		}
		return null;
	}

	@Override
	public String get(String name) {
		return getProperty(name);
	}

	@Override
	public void set(String name, String value) {
		setValue(name, value);
	}

	@Override
	public String getValue(String name) {
		return getProperty(name);
	}

	@Override
	public void setValue(String name, String value) {
		properties.set(name, value);
	}

	/**
	 * Where the schema files of the connection are kept (property Location).
	 */
	public String getLocation() {
		return getProperty("Location");
	}

	@Override
	public void setOption(String kind, String operation) {
		setValue("_lastOperation", operation);
		setValue("_lastOperationKind", kind);
	}

	@Override
	public SessionStore getSessionStore() {
		return sessionStore;
	}

	private QueryLogger logger;

	/**
	 * Sets the logger that getServerInfo hands out.
	 */
	public void setLogger(QueryLogger logger) {
		this.logger = logger;
	}

	@Override
	public QueryLogger getServerInfo() {
		return logger;
	}

	/**
	 * "Couchbase".
	 */
	@Override
	public String getCatalog() {
		return "Couchbase";
	}

	/**
	 * The service the tables come from: CouchbaseService (N1QL or Analytics).
	 */
	@Override
	public String getSchema() {
		return getProperty("CouchbaseService");
	}

	@Override
	public QueryLogger getLogger() {
		return getServerInfo();
	}
}
