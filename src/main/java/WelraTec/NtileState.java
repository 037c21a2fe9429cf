package WelraTec;

/**
 * The NTILE bucket of the current row. The first N % n buckets hold one row more than the others;
 * the partition size N is set by the function once known.
 */
public class NtileState extends StateValue {

	private long buckets;
	private long rows;
	private int position;

	public NtileState(long initial) {
		super(initial);
	}

	public void update(long buckets, int rowPosInGroup, boolean groupChanged) {
		this.buckets = buckets;
		this.position = rowPosInGroup;
		computeBucket();
	}

	public void setRowCount(long rows) {
		this.rows = rows;
		computeBucket();
	}

	private void computeBucket() {
		if (rows <= 0 || buckets <= 0) return;
		long q = rows / buckets;
		long r = rows % buckets;
		setValue(position < r * (q + 1) ? position / (q + 1) + 1 : (position - r) / q + 1);
	}
}
