package WelraTec;

/**
 * Writes a statement tree as query text, with the expression writer set as its visitor.
 */
public interface QueryWriter {

	void setVisitor(SqlExpressionWriter visitor);

	void write(TableSource source) throws Exception;

	String getQuery();
}
