package WelraTec;

import java.util.List;

/**
 * A semantic check: {@link #check} runs it on each object it applies to; problems are collected.
 */
public abstract class CheckBase {

	protected CheckContext context;
	protected List<Exception> problems;

	protected CheckBase(CheckType type, CheckContext context, List<Exception> problems) {
		this.context = context;
		this.problems = problems;
	}

	public void check(Catalog obj) {
		if (!isUniqueAlias(obj)) return;
		try {
			checkAlias(obj);
		} catch (Exception e) {
			problems.add(e);
		}
	}

	protected abstract void checkAlias(Catalog obj) throws Exception;

	protected abstract boolean isUniqueAlias(Catalog obj);

	/**
	 * True for the objects the checks work on: the table nodes of a query.
	 */
	protected boolean isRelevant(Catalog obj) {
		return obj instanceof TableNode;
	}
}
