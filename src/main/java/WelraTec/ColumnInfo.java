package WelraTec;

/**
 * The engine's description of a result column. Of the listing attributes (catalog, schema,
 * table, flags, booleans, extra objects) nothing reads any, so none is kept.
 */
public class ColumnInfo extends ColumnDef {

	public ColumnInfo(int baseIndex, String catalog, String schema, String table, String column,
			String name, String alias, int precedence, int flags, int startBound, int frameBound, int endBound,
			boolean b1, boolean b2, boolean b3, boolean b4, boolean b5, boolean b6, boolean b7,
			Object o1, Object o2, Object o3) {
		super(Strings.isNullOrEmpty(alias) ? name : alias, precedence, startBound, frameBound, endBound);
	}
}
