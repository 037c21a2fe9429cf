package WelraTec;

import java.util.List;
import java.util.Vector;

/**
 * Where the result rows of bulk statements go, and where their #TEMP rows come from.
 */
public interface ResultSink {

	/** The set of result rows of bulk statements. */
	int RESULTS = 0;

	/**
	 * A cursor on the first row (if any) of the #TEMP table.
	 */
	TableCursor openCursor(TableRef table) throws Exception;

	/**
	 * The names of the values of a RESULTS row.
	 */
	List getSources();

	void addRow(int table, Vector row) throws Exception;
}
