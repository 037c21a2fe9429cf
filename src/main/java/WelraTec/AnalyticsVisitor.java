package WelraTec;

import java.util.Hashtable;

/**
 * Writes a SELECT or UNION as the SQL++ of the Analytics service, over its datasets; Analytics is read-only.
 */
public class AnalyticsVisitor extends SqlExpressionWriter {

	public AnalyticsVisitor(QueryWriter writer, Hashtable<String, TableDefinition> schemas, KeyspaceInfo keyspace) {
		super(writer, schemas, keyspace);
	}

	@Override
	public void visit(TableSource source) throws Exception {
		if (source instanceof SelectQuery && ((SelectQuery) source).getOperation() != DmlOperation.SELECT) {
			throw new SchemaException("Couchbase", "The Analytics service cannot run " + ((SelectQuery) source).getOperation()
				+ " statements; use CouchbaseService=N1QL");
		}
		append(writeQuery((QuerySource) source, true));
	}
}
