package WelraTec;

/**
 * FIRST_OFFSET: the peer offset of the first row of the partition.
 */
public class OffsetState extends StateValue {

	public OffsetState() {
		super(null);
	}

	public void update(int groupOffset, boolean groupChanged, QueryContext context) {
		if (isNull() || groupChanged) setValue((long) groupOffset);
	}
}
