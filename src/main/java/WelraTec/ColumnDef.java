package WelraTec;

/**
 * Describes a column: its name and the attributes of the column listing (ColumnName,
 * DataTypeName, IsKey, other:*), and for the local engine its SQL type (a java.sql.Types
 * code, called precedence, -99 when unknown) and its three bounds.
 */
public class ColumnDef {

	private final String name;
	private final ResultRow attributes;
	private final int precedence;
	private final int startBound;
	private final int frameBound;
	private final int endBound;

	/**
	 * A column described by a row of the column listing.
	 */
	public ColumnDef(ResultRow attributes) {
		this.name = attributes.get("ColumnName");
		this.attributes = attributes;
		this.precedence = -99;
		this.startBound = 0;
		this.frameBound = 0;
		this.endBound = 0;
	}

	public ColumnDef(String name, int precedence, int startBound, int frameBound, int endBound) {
		this.name = name;
		this.attributes = new ResultRow();
		this.precedence = precedence;
		this.startBound = startBound;
		this.frameBound = frameBound;
		this.endBound = endBound;
	}

	public String getName() {
		return name;
	}

	public String getValue(String name) {
		return attributes.get(name);
	}

	public String getProperty(String name) {
		return getValue(name);
	}

	public boolean isPrimaryKey() {
		return Strings.toBoolean(attributes.get("IsKey"), false);
	}

	public int getPrecedence() {
		return precedence;
	}

	public int getStartBound() {
		return startBound;
	}

	public int getFrameBound() {
		return frameBound;
	}

	public int getEndBound() {
		return endBound;
	}
}
