package WelraTec;

/**
 * ROW_NUMBER: 1 for the first row of a partition, then one more for each row.
 */
public class RowNumberState extends OffsetState {

	@Override
	public void update(int groupOffset, boolean groupChanged, QueryContext context) {
		setValue(isNull() || groupChanged ? 1L : (Long) getObject() + 1);
	}
}
