package WelraTec;

/**
 * A SELECT item over a column or a plain expression.
 */
public class ColumnItem extends SelectItem {

	public ColumnItem(String tableName, Expression expression, String alias, int dataType) {
		super(tableName, expression, alias, dataType);
	}
}
