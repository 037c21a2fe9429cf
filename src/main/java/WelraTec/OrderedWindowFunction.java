package WelraTec;

/**
 * A window function fed the rows of each partition in ORDER BY order. It counts the rows bound
 * to a group row for the position in the partition (a group row without the state yet starts
 * one), and compares the ORDER BY key (given to {@link #accumulate}) of consecutive rows for the
 * offset among peers. NTILE takes the partition size from the frame the engine sets.
 */
public class OrderedWindowFunction extends WindowFunction {

	private Expression order;
	private Value lastKey;
	private boolean partitionStart;
	private int position;
	private int peerOffset;

	public OrderedWindowFunction(FunctionCall context, QueryNode parent) {
		super(context, parent);
	}

	@Override
	protected void accumulate(QueryNode partition, QueryNode order) throws Exception {
		this.order = (order instanceof Expression) ? (Expression) order : null;
		super.accumulate(partition, order);
	}

	@Override
	public void bindRow(Row row, int i, boolean isNewRow) {
		partitionStart = row.size() <= i;
		position = partitionStart ? 0 : position + 1;
		super.bindRow(row, i, isNewRow);
	}

	@Override
	protected Value evaluateWindow(Row row) throws Exception {
		Value key = (order == null) ? null : order.evaluate(row);
		boolean peer = key != null && !partitionStart && lastKey != null && key.compare(lastKey, null) == 0;
		peerOffset = peer ? peerOffset + 1 : 0;
		lastKey = key;
		Value state = super.evaluateWindow(row);
		if (state instanceof NtileState) ((NtileState) state).setRowCount(getFrameEnd() - getFrameStart() + 1);
		return state;
	}

	@Override
	protected int getOffset() {
		return peerOffset;
	}

	/**
	 * Handed to the functions as "the partition changed".
	 */
	@Override
	protected boolean isDescending() {
		return partitionStart;
	}

	/**
	 * Handed to the functions as the row's position in the partition.
	 */
	@Override
	protected int getFrameIndex() {
		return position;
	}
}
