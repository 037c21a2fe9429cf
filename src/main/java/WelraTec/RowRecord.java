package WelraTec;

import java.util.Vector;

/**
 * The values of one result row, with the names of its columns.
 */
public class RowRecord {

	public final boolean valid;
	public final String[] columns;
	public final Vector values;
	public final Object tag;

	public RowRecord(boolean valid, String[] columns, Vector values, Object tag) {
		this.valid = valid;
		this.columns = columns;
		this.values = values;
		this.tag = tag;
	}
}
