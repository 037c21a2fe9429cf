package WelraTec;

import java.sql.Types;

/**
 * An output column of a translated query: its table (null for an expression), its name in the
 * result, and its java.sql.Types code (-99 when the values tell it).
 */
public class ColumnOrder {

	private static final Object[] TYPES = { "string", Types.VARCHAR, "integer", Types.INTEGER, "long", Types.BIGINT,
		"double", Types.DOUBLE, "decimal", Types.DECIMAL, "boolean", Types.BOOLEAN, "date", Types.DATE,
		"datetime", Types.TIMESTAMP };

	public String table;
	public String column;
	public int type;

	public ColumnOrder(String table, String column, int type) {
		this.table = table;
		this.column = column;
		this.type = type;
	}

	/**
	 * The java.sql.Types code of a DataTypeName of the column listing; -99 when unknown.
	 */
	public static int toSqlType(String typeName) {
		for (int i = 0; i < TYPES.length; i += 2) {
			if (((String) TYPES[i]).equalsIgnoreCase(typeName)) return (Integer) TYPES[i + 1];
		}
		return -99;
	}

	/**
	 * The DataTypeName of a java.sql.Types code; null when it has none.
	 */
	public static String toTypeName(int sqlType) {
		for (int i = 0; i < TYPES.length; i += 2) {
			if ((Integer) TYPES[i + 1] == sqlType) return (String) TYPES[i];
		}
		return null;
	}
}
