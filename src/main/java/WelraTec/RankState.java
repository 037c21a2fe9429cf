package WelraTec;

/**
 * The RANK of the current row: its 1-based position, shared by peers.
 */
public class RankState extends StateValue {

	public RankState(double initial) {
		super(initial);
	}

	/**
	 * @param rowPosInGroup the 0-based position of the row in its partition
	 * @param groupChanged the row starts a partition
	 * @param hasOffset the row is a peer of the one before (same ORDER BY key)
	 */
	public void update(int rowPosInGroup, boolean groupChanged, boolean hasOffset) {
		if (groupChanged) setValue(1.0d);
		else if (!hasOffset) setValue(rowPosInGroup + 1.0d);
	}
}
