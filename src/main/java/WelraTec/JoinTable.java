/*
 * Holds one leading table and the joins added after it, in order. findTable asks the leading table
 * first, then each joined table, and returns the first that knows the name.
 */
package WelraTec;

import java.util.ArrayList;
import java.util.List;

/**
 * A table joined with others: {@code t [INNER|LEFT] JOIN u ON cond ...}.
 */
public class JoinTable extends TableSource {

	private final List<TableRef> tables;
	private final List<JoinRef> joins = new ArrayList<JoinRef>();

	public JoinTable(TableRef first) {
		// List.of makes the leading table fixed; more tables enter only through join.
		tables = List.of(first);
	}

	/**
	 * Adds a join; returns this join table.
	 */
	public JoinTable join(String type, TableRef table, Expression condition) {
		joins.add(new JoinRef(type, table, condition));
		return this;
	}

	public List<TableRef> getTables() {
		return tables;
	}

	public List<JoinRef> getJoins() {
		return joins;
	}

	@Override
	public TableRef findTable(String name) {
		for (TableRef table : tables) {
			// Returns the holding table, not what its findTable found, so an earlier match hides
			// later ones.
			if (table.findTable(name) != null) return table;
		}
		for (JoinRef join : joins) {
			if (join.getTable().findTable(name) != null) return join.getTable();
		}
		return null;
	}

	@Override
	public boolean usesJoinIndexes() {
		// True as soon as one join has been added.
		return !joins.isEmpty();
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(tables.get(0).toString());
		for (JoinRef join : joins) {
			text.append(' ').append(join.getType()).append(" JOIN ").append(join.getTable()).append(" ON ")
				.append(join.getCondition().getDisplayName());
		}
		return text.toString();
	}
}
