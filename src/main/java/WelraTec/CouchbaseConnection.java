package WelraTec;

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
}
