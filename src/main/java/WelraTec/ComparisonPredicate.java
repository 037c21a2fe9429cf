/*
 * A comparison, or AND/OR of two predicates, whose display text is fully parenthesised.
 */
package WelraTec;

/**
 * {@code left op right}: a comparison, or AND / OR of two predicates.
 */
public class ComparisonPredicate extends Predicate {

	private final Expression left;
	private final CompareOp op;
	private final Expression right;

	public ComparisonPredicate(Expression left, CompareOp op, Expression right) {
		this.left = left;
		this.op = op;
		this.right = right;
	}

	public Expression getLeft() {
		return left;
	}

	public CompareOp getOp() {
		return op;
	}

	public Expression getRight() {
		return right;
	}

	@Override
	public String getDisplayName() {
		// A null right side adds nothing, so IS NULL on column qty displays as "(qty IS NULL)".
		return "(" + left.getDisplayName() + " " + op.getText() + (right == null ? "" : " " + right.getDisplayName()) + ")";
	}
}
