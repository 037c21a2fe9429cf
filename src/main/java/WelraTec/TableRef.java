package WelraTec;

import java.util.Locale;

/**
 * A reference to a table by its catalog, schema and name; catalog and schema may be null.
 */
public class TableRef {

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
}
