package WelraTec;

/**
 * LAST_OFFSET: the peer offset of the latest row.
 */
public class LastOffsetState extends OffsetState {

	@Override
	public void update(int groupOffset, boolean groupChanged, QueryContext context) {
		setValue((long) groupOffset);
	}
}
