package WelraTec;

import java.util.List;

/**
 * Runs a rewrite step on the query expressions nested in a node; their errors are collected.
 */
public class NodeVisitor {

	private final QueryRewriteStep step;
	private final List<Exception> exceptions;
	private final ExecutionContext context;

	public NodeVisitor(QueryRewriteStep step, List<Exception> exceptions, ExecutionContext context) {
		this.step = step;
		this.exceptions = exceptions;
		this.context = context;
	}

	public void visit(QueryNode node) {
		try {
			step.renameDuplicates(node, context);
		} catch (Exception e) {
			exceptions.add(e);
		}
	}
}
