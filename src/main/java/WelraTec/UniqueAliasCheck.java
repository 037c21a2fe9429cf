package WelraTec;

import java.util.List;

/**
 * Implements common alias uniqueness checks.
 */
final class UniqueAliasCheck extends CheckBase {

	/**
	 * Creates a new {@link UniqueAliasCheck} instance.
	 * <p>
	 * @param pContext A context containing the information needed to perform the check.
	 * @param pProblems A list where problems should be reported.
	 */
	public UniqueAliasCheck(CheckContext pContext, List<Exception> pProblems) {
		// Problems are reported into the given list rather than thrown.
		super(CheckType.UniqueAlias, pContext, pProblems);
	}

	/**
	 * Checks the specified object for duplicate aliases.
	 * <p>
	 * @param pObj The object to be checked.
	 */
	@Override
	protected void checkAlias(Catalog pObj) throws Exception {
		// Instantiate the renamer and have it rename any duplicates.
		DuplicateAliasRenamer renamer = new DuplicateAliasRenamer(null, problems);
		// The cast requires every object checked here to be a TableNode.
		renamer.renameDuplicates((TableNode)pObj, context);
	}

	/**
	 * Returns true if the specified object is applicable to duplicate alias checks.
	 * <p>
	 * @param pObj The object to be checked.
	 * <p>
	 * @return True if the specified object is applicable to duplicate alias checks.
	 */
	@Override
	protected boolean isUniqueAlias(Catalog pObj) {
		// Applicability is decided entirely by the base class's isRelevant.
		return isRelevant(pObj);
	}
}
