package WelraTec;

import java.util.List;

/**
 * A step that rewrites query nodes in place, collecting the errors of nested steps.
 */
public abstract class QueryRewriteStep {

	protected List<Exception> exceptions;

	protected QueryRewriteStep(QueryRewriteStep parent, List<Exception> exceptions) {
		this.exceptions = exceptions;
	}

	public abstract void renameDuplicates(QueryNode node, ExecutionContext context) throws Exception;
}
