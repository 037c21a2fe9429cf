package WelraTec;

import java.util.List;
import java.util.Vector;

/**
 * Where the result rows of bulk statements go, and where their #TEMP rows come from.
 */
public interface ResultSink {

	/** The set of result rows of bulk statements. */
	int RESULTS = 0;

	RowCursor openCursor(TableRef table) throws Exception;

	List getSources();

	void addRow(int table, Vector row) throws Exception;
}
