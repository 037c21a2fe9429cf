package WelraTec;

import java.util.Hashtable;

/**
 * Writes a SELECT or UNION as N1QL.
 */
public class N1qlVisitor extends SqlExpressionWriter {

	protected boolean exposeTTL;

	public N1qlVisitor(QueryWriter writer, Hashtable<String, TableDefinition> schemas, KeyspaceInfo keyspace) {
		super(writer, schemas, keyspace);
	}

	/**
	 * True: documents have the column Document.Expiration, and updates keep their expiration.
	 */
	public void setExposeTTL(boolean value) {
		exposeTTL = value;
	}

	@Override
	public void visit(TableSource source) throws Exception {
		append(writeQuery((QuerySource) source, true));
	}
}
