package WelraTec;

import java.util.Locale;

/**
 * A reference to a table by its catalog, schema and name; catalog and schema may be null.
 */
public class TableRef extends TableSource {

	private final String catalog;
	private final String schema;
	private final String name;

	public TableRef(String name) {
		this(null, null, name);
	}

	public TableRef(String catalog, String schema, String name) {
		this.catalog = catalog;
		this.schema = schema;
		this.name = name;
	}

	public String getCatalog() {
		return catalog;
	}

	public String getCatalogName() {
		return catalog;
	}

	public String getSchema() {
		return schema;
	}

	public String getScope() {
		return schema;
	}

	public String getName() {
		return name;
	}

	/**
	 * The catalog, schema and name slots, nulls included.
	 */
	public String[] getPathParts() {
		return new String[] { catalog, schema, name };
	}

	/**
	 * The dotted name of the parts that are set.
	 */
	public String getFullName() {
		StringBuilder fullName = new StringBuilder();
		for (String part : getPathParts()) {
			if (part == null) continue;
			if (fullName.length() > 0) fullName.append('.');
			fullName.append(part);
		}
		return fullName.toString();
	}

	/**
	 * The key of the table in a catalog: its full name, case-insensitive.
	 */
	public String getKey() {
		return getFullName().toLowerCase(Locale.ROOT);
	}

	private String alias;
	private TableSource subquery;
	private TableRef child;

	/**
	 * A derived table: the query, known by the alias (also its name).
	 */
	public TableRef(TableSource subquery, String alias) {
		this(null, null, alias);
		this.subquery = subquery;
		this.alias = alias;
	}

	/**
	 * The alias the statement gives the table, or null.
	 */
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public boolean isSubquery() {
		return subquery != null;
	}

	public TableSource getSubquery() {
		return subquery;
	}

	/**
	 * The table this reference leads on to (e.g. the derived table a named query stands for); the last of the chain may be a derived table.
	 */
	public void setChild(TableRef child) {
		this.child = child;
	}

	public boolean hasChild() {
		return child != null;
	}

	public TableRef getChild() {
		return child;
	}

	/**
	 * This table, when the name is its alias, or its name when it has no alias (case-insensitive).
	 */
	@Override
	public TableRef findTable(String name) {
		return name.equalsIgnoreCase(alias != null ? alias : this.name) ? this : null;
	}

	@Override
	public String toString() {
		return (isSubquery() ? "(" + subquery + ")" : getFullName()) + (alias != null ? " AS " + alias : "");
	}
}
