package WelraTec;

import java.util.Locale;
import java.util.Map;

/**
 * The table metadata a connection keeps (session store "metadata", made by MetadataLoader.load): the
 * keyspace parts KeyspaceInfo found for a table, and the kind of an Analytics dataset.
 */
public class MetadataLookup {

	/**
	 * The metadata of the table, made empty when there is none yet. With load, on the Analytics service,
	 * the dataset's kind is read from Metadata.`Dataset` the first time: a view sets other:ViewDataType
	 * (its datatype), an external dataset other:IsExternal.
	 */
	@SuppressWarnings("unchecked")
	public static TableMetadata lookup(RequestContext context, String table, boolean load) throws SchemaException {
		SessionStore store = ((ConnectionInfo) context.get("connection")).getSessionStore();
		Map<String, ResultRow> tables = (Map<String, ResultRow>) store.get("metadata");
		TableMetadata metadata = (TableMetadata) tables.computeIfAbsent(table.toLowerCase(Locale.ROOT), k -> new TableMetadata());
		ResultRow properties = context.getProperties();
		if (load && metadata.get("other:DatasetType") == null && Strings.isEqual(properties.get("CouchbaseService"), "Analytics")) {
			String bucket = metadata.get("other:Bucket");
			String scope = metadata.get("other:Scope");
			String dataverse = CouchbaseTableSupport.joinPath(Strings.isNullOrEmpty(scope) ? new String[] { bucket }
					: new String[] { bucket, scope });
			ResultRow[] rows = KeyspaceInfo.runQuery(context, "SELECT ds.DatasetType AS DatasetType, ds.DatatypeName AS DatatypeName"
					+ " FROM Metadata.`Dataset` AS ds WHERE ds.DataverseName = " + Strings.quote(dataverse) + " AND ds.DatasetName = "
					+ Strings.quote(metadata.get("other:Collection")));
			String type = rows.length == 0 ? "" : Strings.emptyToDefault(rows[0].get("DatasetType"), "");
			if (type.equalsIgnoreCase("VIEW")) metadata.set("other:ViewDataType", rows[0].get("DatatypeName"));
			if (type.equalsIgnoreCase("EXTERNAL")) metadata.set("other:IsExternal", "true");
			metadata.set("other:DatasetType", type);
		}
		return metadata;
	}
}
