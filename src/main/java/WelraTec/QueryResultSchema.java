package WelraTec;

/**
 * The query runner as used by the procedures: a DataRowQuery in mode data.
 */
public class QueryResultSchema extends DataRowQuery {
}
