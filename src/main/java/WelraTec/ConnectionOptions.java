/*
 * Builds and checks the settings for a connection before its metadata is loaded.
 * applyConnectionSettings takes the connection from the request context and calls discoverCluster
 * on it. It then copies every listed option from the connection's properties into settings and
 * normalizes or validates them in a fixed order: server, service, transactions, durability, active
 * server and port, URL scheme, authentication, port in server, separators, page size, type
 * detection, table support and strict comparison. A failed check throws SchemaException before
 * MetadataLoader.load is reached; otherwise the loader runs on the finished settings and the
 * connection is returned.
 */
package WelraTec;

public class ConnectionOptions
{
	/**
	 * Each name is copied from the connection's properties into settings under the same key. The
	 * checks below read many of these keys, such as Server, CouchbaseService and FlavorSeparator.
	 */
	private static final String[] OPTION_NAMES = {"AllowJSONParameters", "AnalyticsPort", "ChildSeparator", "ConnectionMode", "CouchbaseService", "CreateTableRamQuota", "CreateTableSynchronizeDelay", "CredentialsFile", "Dataverse", "DataverseSeparator", "DeleteCollectionsWithBucket", "ExposeTTL", "FlexibleSchemas", "IgnoreChildAggregates", "InferNumSampleValues", "InferSampleSize", "InferSimilarityMetric", "InsertNullValues", "MaxColumnNameSize", "NewChildJoinsMode", "N1QLPort", "NumericStrings", "PageSize", "Password", "PeriodsSeparator", "FlattenArrays", "FlattenObjects", "FlavorSeparator", "QueryExecutionTimeout", "QueryPassthrough", "RowScanDepth", "Server", "StrictComparison", "TableSupport", "TransactionDurability", "TransactionTimeout", "TypeDetectionScheme", "UpdateNullValues", "User", "UseCollectionsForDDL", "UseSSL", "UseTransactions", "WebConsolePort"};

	/**
	 * Switches TypeDetectionScheme from doctype to infer when the UseInfer property is true, with
	 * false as its default. The match is case-insensitive, so "DocType" also switches, but a value
	 * carrying a field, such as "DocType=kind", does not.
	 */
	private static void applyInferScheme(DriverConnection connection, ConnectionSettings settings)
			throws SchemaException
	{
		boolean useInfer = Strings.toBoolean(connection.getProperty("UseInfer"), false);
		if ((Strings.equalsIgnoreCase(settings.get("TypeDetectionScheme"), "doctype")) && (useInfer))
		{
			settings.set("TypeDetectionScheme", "infer");
		}
	}

	public static DriverConnection applyConnectionSettings(RequestContext context, ConnectionSettings settings)
			throws SchemaException
	{
		// The context must hold the connection under "connection", and it must also be a
		// CouchbaseConnection and a ConnectionBase, because it is cast to both.
		DriverConnection connection = (DriverConnection) context.getObject("connection");
		((CouchbaseConnection) connection).discoverCluster();
		// The copy comes first so that every later check reads the copied values.
		for (int i = 0; i < OPTION_NAMES.length; i++)
		{
			String option = OPTION_NAMES[i];
			settings.set(option, connection.getProperty(option));
		}
		String username = connection.getProperty("Username");
		// User falls back to the Username property only when User itself is empty.
		if ((Strings.isNullOrEmpty(settings.get("User"))) && (!Strings.isNullOrEmpty(username)))
		{
			settings.set("User", username);
		}
		settings.set("location", ((ConnectionBase) connection).getLocation());
		// Must run after the copy loop, because it reads the copied TypeDetectionScheme, and
		// before that value is split at "=" below.
		applyInferScheme(connection, settings);
		// Server must be non-empty, because later steps call contains, startsWith and indexOf on
		// it.
		if (Strings.isNullOrEmpty(settings.get("Server")))
		{
			throw new SchemaException("Couchbase", "Must specify Server before connecting to Couchbase");
		}
		String service = settings.get("CouchbaseService");
		// Checked case-insensitively; the value keeps its given casing in settings.
		if ((!Strings.equalsIgnoreCase(service, "n1ql")) && (!Strings.equalsIgnoreCase(service, "analytics")))
		{
			throw new SchemaException("Couchbase", "CouchbaseService must be either 'N1QL' or 'Analytics'");
		}
		// Stored in canonical casing, so "ALWAYS" becomes "Always"; an empty value means Never.
		String utr = settings.get("UseTransactions");
		if (!Strings.isNullOrEmpty(utr))
		{
			if (Strings.equalsIgnoreCase(utr, "never"))
			{
				utr = "Never";
			}
			else if (Strings.equalsIgnoreCase(utr, "always"))
			{
				utr = "Always";
			}
			else if (Strings.equalsIgnoreCase(utr, "explicit"))
			{
				utr = "Explicit";
			}
			else
			{
				throw new SchemaException("Couchbase", "UseTransactions must be 'Never', 'Explicit' or 'Always'");
			}
		}
		else
		{
			utr = "Never";
		}
		settings.set("UseTransactions", utr);
		// Stored in the casing shown below, so "PERSISTTOMAJORITY" becomes "persistToMajority"; an
		// empty value means none.
		String txdur = settings.get("TransactionDurability");
		if (!Strings.isNullOrEmpty(txdur))
		{
			if (Strings.equalsIgnoreCase(txdur, "none"))
			{
				txdur = "none";
			}
			else if (Strings.equalsIgnoreCase(txdur, "majority"))
			{
				txdur = "majority";
			}
			else if (Strings.equalsIgnoreCase(txdur, "majorityandpersistactive"))
			{
				txdur = "majorityAndPersistActive";
			}
			else if (Strings.equalsIgnoreCase(txdur, "persisttomajority"))
			{
				txdur = "persistToMajority";
			}
			else
			{
				throw new SchemaException("Couchbase", "Invalid TransactionDurability setting");
			}
		}
		else
		{
			txdur = "none";
		}
		settings.set("TransactionDurability", txdur);
		// With cloud ConnectionMode or a comma-separated server list, the server becomes the
		// _activeServer property, with the configured value as the default.
		boolean server_autodiscovery = Strings.equalsIgnoreCase(settings.get("ConnectionMode"), "cloud");
		String server = settings.get("Server");
		if ((server.contains(",")) || (server_autodiscovery))
		{
			String activeServer = connection.getProperty("_activeServer");
			server = Strings.emptyToDefault(activeServer, server);
		}
		if (server_autodiscovery)
		{
			// In cloud mode a non-empty active port goes into the port option of the selected
			// service, N1QLPort or AnalyticsPort.
			String activePort = connection.getProperty("_activePort");
			if (!Strings.isNullOrEmpty(activePort))
			{
				if (Strings.equalsIgnoreCase(service, "n1ql"))
				{
					settings.set("N1QLPort", activePort);
				}
				else
				{
					settings.set("AnalyticsPort", activePort);
				}
			}
		}
		if (server.startsWith("https://"))
		{
			settings.set("UseSSL", "true");
			server = server.substring(8);
		}
		else if (server.startsWith("http://"))
		{
			settings.set("UseSSL", "false");
			server = server.substring(7);
		}
		String authScheme = connection.getProperty("AuthScheme");
		String sslClientCert = connection.getProperty("SSLClientCert");
		String sslClientCertType = connection.getProperty("SSLClientCertType");
		// The scheme is lowercased. auto adds no checks; basic needs user and password;
		// credentialsfile needs a credentials file; any ssl scheme needs UseSSL and a certificate.
		// Each accepted scheme clears the settings used by the other schemes.
		if (!Strings.isNullOrEmpty(authScheme))
		{
			authScheme = authScheme.toLowerCase();
			if (authScheme.equals("auto")) {}
			else if (!authScheme.equals("basic"))
			{
				if (authScheme.equals("credentialsfile"))
				{
					if (Strings.isNullOrEmpty(settings.get("credentialsfile")))
					{
						throw new SchemaException("Couchbase", "CredentialsFile required for CredentialsFile AuthScheme");
					}
					settings.set("user", "");
					settings.set("password", "");
					settings.set("sslclientcert", "");
				}
				else
				{
					// Any name starting with "ssl" is accepted here, for example "sslcertificate".
					if (!authScheme.startsWith("ssl"))
					{
						throw new SchemaException("Couchbase", "Unknown AuthScheme " + authScheme);
					}
					if (!Strings.toBoolean(settings.get("UseSSL"), false))
					{
						throw new SchemaException("Couchbase", "UseSSL must be true to use SSLCertificate AuthScheme");
					}
					if ((Strings.isNullOrEmpty(sslClientCert)) || (Strings.isNullOrEmpty(sslClientCertType)))
					{
						throw new SchemaException("Couchbase", "SSLClientCert and SSLClientCertType required for SSLCertificate AuthScheme");
					}
					settings.set("user", "");
					settings.set("password", "");
					settings.set("credentialsfile", "");
				}
			}
			else
			{
				String user = settings.get("user");
				String password = settings.get("password");
				if ((Strings.isNullOrEmpty(user)) || (Strings.isNullOrEmpty(password)))
				{
					throw new SchemaException("Couchbase", "User and Password required for Basic AuthScheme");
				}
				settings.set("credentialsfile", "");
				settings.set("sslclientcert", "");
			}
		}
		// This check applies under every AuthScheme, including auto or none: a client certificate
		// with UseSSL false is rejected.
		boolean useSSL = Strings.toBoolean(settings.get("UseSSL"), false);
		if ((!Strings.isNullOrEmpty(sslClientCert)) && (!useSSL))
		{
			throw new SchemaException("Couchbase", "You must enable UseSSL if you want to use client certificate authentication");
		}
		// Stores the server after the active-server swap and scheme stripping.
		settings.set("Server", server);
		// Only text after the first colon is tested. "host:8091" is rejected; "host:abc" passes.
		int index = server.indexOf(':');
		if ((index != -1) && (Strings.isNumber(server.substring(index + 1))))
		{
			throw new SchemaException("Couchbase", "The server option cannot contain a port. Please set a port using the AnalyticsPort, N1QLPort or WebConsolePort option instead.");
		}
		// FlavorSeparator must be non-null here, since equals is called on it.
		if (settings.get("FlavorSeparator").equals(settings.get("ChildSeparator")))
		{
			throw new SchemaException("Couchbase", "ChildSeparator and FlavorSeparator must be different");
		}
		// Defaults are 100 and 1000. A depth of 2000 raises PageSize to "2000"; a depth of 500
		// leaves it unchanged.
		int depth = Strings.toInt(settings.get("RowScanDepth"), 100);
		int pageSize = Strings.toInt(settings.get("PageSize"), 1000);
		if ((depth > pageSize) && (depth > 0))
		{
			settings.set("PageSize", "" + depth);
		}
		// "DocType=kind" splits into scheme "doctype" and field "kind". Without "=", doctype uses
		// the field name "doctype", and other schemes ignore the field.
		String tds = settings.get("TypeDetectionScheme");
		String tdsScheme = null;
		String tdsField = null;
		if (tds.indexOf("=") == -1)
		{
			tdsScheme = tds.toLowerCase();
		}
		else
		{
			tdsScheme = tds.substring(0, tds.indexOf("=")).toLowerCase();
			tdsField = tds.substring(tds.indexOf("=") + 1);
		}
		settings.set("TypeDetectionScheme", tdsScheme);
		if (tdsScheme.equals("doctype")) {
			settings.set("doctypefield", tdsField == null ? "doctype" : tdsField);
		}
		// Validated after storing, on the lowercased scheme, so the check is case-insensitive.
		if ((!tdsScheme.equals("doctype")) && (!tdsScheme.equals("infer")) && (!tdsScheme.equals("rowscan")) && (!tdsScheme.equals("none"))) {
			throw new SchemaException("Couchbase", "TypeDetectionScheme must be DocType, Infer, RowScan or None");
		}
		// An empty TableSupport counts as Full; any other value forces IgnoreChildAggregates to
		// false.
		if (!Strings.equalsIgnoreCase(Strings.emptyToDefault(settings.get("TableSupport"), "Full"), "full")) {
			settings.set("IgnoreChildAggregates", "false");
		}
		// When IgnoreChildAggregates is true, or empty with true as its default, FlattenArrays is
		// forced to 0.
		if (Strings.toBoolean(settings.get("IgnoreChildAggregates"), true)) {
			settings.set("FlattenArrays", "0");
		}
		// All four flags start false and are set only from the comma list. For example,
		// "Number,date" turns on number and date, empty entries are skipped, and an unknown entry
		// throws.
		settings.set("StrictCompareBoolean", "false");
		settings.set("StrictCompareDate", "false");
		settings.set("StrictCompareNumber", "false");
		settings.set("StrictCompareString", "false");
		String[] strictOptions = Strings.split(settings.get("StrictComparison"), ',');
		for (String option : strictOptions) {
			if (!option.equals(""))
			{
				String lowerOption = option.toLowerCase();
				if (lowerOption.equals("boolean"))
				{
					settings.set("StrictCompareBoolean", "true");
				}
				else if (lowerOption.equals("date"))
				{
					settings.set("StrictCompareDate", "true");
				}
				else if (lowerOption.equals("number"))
				{
					settings.set("StrictCompareNumber", "true");
				}
				else
				{
					if (!lowerOption.equals("string")) {
						throw new SchemaException("Couchbase", "Unsupported strict type specification: " + option);
					}
					settings.set("StrictCompareString", "true");
				}
			}
		}
		// Metadata loads only after every setting above is final.
		MetadataLoader.load(settings, connection);
		return connection;
	}
}
