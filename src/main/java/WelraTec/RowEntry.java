package WelraTec;

/**
 * A result row handed to the row sink, with an optional key.
 */
public class RowEntry {

	public final Object key;
	public final RowRecord record;

	public RowEntry(Object key, RowRecord record) {
		this.key = key;
		this.record = record;
	}
}
