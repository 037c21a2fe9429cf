package WelraTec;

/**
 * What the engine's expressions bind to: the columns of the rows they evaluate.
 */
public interface QueryContext {

	/**
	 * The columns of the input rows, in row order.
	 */
	ColumnDef[] getColumns();
}
