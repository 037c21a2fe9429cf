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
