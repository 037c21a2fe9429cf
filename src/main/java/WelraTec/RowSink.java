package WelraTec;

import java.util.ArrayList;

/**
 * Collects the result rows of queries, in order.
 */
public class RowSink extends ArrayList<RowEntry> {
}
