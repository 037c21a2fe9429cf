package WelraTec;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A row of the engine: column values by position. A group row also holds the states of
 * its window functions, each in the column the function is bound to.
 */
public class Row {

	private final ArrayList<Object> columns = new ArrayList<Object>();

	public Row(Object... values) {
		columns.addAll(Arrays.asList(values));
	}

	public int size() {
		return columns.size();
	}

	public Object getColumn(int index) {
		return columns.get(index);
	}

	/**
	 * Sets a column, growing the row with nulls up to it.
	 */
	public void setColumn(int index, Object value) {
		while (columns.size() <= index) columns.add(null);
		columns.set(index, value);
	}
}
