package WelraTec;

import java.util.List;

/**
 * A node that yields a table: a named table, or a query expression over tables. It is the
 * catalog of the named tables it reads.
 */
public class TableNode extends QueryNode implements Catalog {

	private final TableRef table;

	public TableNode(TableRef table) {
		this.table = table;
	}

	/**
	 * The named tables this node reads, in order.
	 */
	protected List<TableRef> getTables() {
		return List.of(table);
	}

	@Override
	public TableRef getRoot() {
		List<TableRef> tables = getTables();
		return tables.isEmpty() ? null : tables.get(0);
	}

	@Override
	public TableRef find(String key) {
		for (TableRef t : getTables())
			if (t.getKey().equals(key)) return t;
		return null;
	}
}
