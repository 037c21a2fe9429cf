package WelraTec;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keys and keeps the metadata cached for a connection.
 */
public class MetadataLoader {

	private static final String[] KEY_SETTINGS = { "Server", "CouchbaseService", "TypeDetectionScheme", "doctypefield",
			"FlavorSeparator", "ChildSeparator", "DataverseSeparator", "PeriodsSeparator", "Dataverse", "location" };

	/**
	 * The key of the statement's result iterator: the statement (named object "query") as text.
	 */
	public static String buildKey(RequestContext context, ResultRow properties) {
		return "iterator:" + Objects.toString(context.get("query"), "");
	}

	/**
	 * Gives the connection an empty table metadata cache (session store "metadata") when it has
	 * none or when a setting that shapes the table names or types has changed.
	 */
	public static void load(ConnectionSettings settings, DriverConnection connection) throws SchemaException {
		StringBuilder key = new StringBuilder();
		for (String name : KEY_SETTINGS) key.append(settings.get(name)).append('\n');
		SessionStore store = ((ConnectionInfo) connection).getSessionStore();
		if (store.get("metadata") == null || !key.toString().equals(connection.getValue("_metadataKey"))) {
			connection.setValue("_metadataKey", key.toString());
			store.set("metadata", new ConcurrentHashMap<String, ResultRow>());
		}
	}
}
