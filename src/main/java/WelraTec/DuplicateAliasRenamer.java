/*
 * Gives repeated select-list aliases distinct names. renameDuplicates recurses into both sides of
 * a union and, for any other query expression, first runs a NodeVisitor and then treats the node
 * as a SelectNode. It walks the select list from last to first. Each eligible item whose alias
 * also appears on other items is replaced by a copy whose alias has that count of other matches
 * appended.
 */
package WelraTec;

import java.util.List;

final class DuplicateAliasRenamer
		extends QueryRewriteStep
{
	public DuplicateAliasRenamer(QueryRewriteStep parent, List<Exception> exceptions)
	{
		super(parent, exceptions);
	}

	@Override
	public void renameDuplicates(QueryNode node, ExecutionContext context)
			throws Exception
	{
		if (!(node instanceof QueryExpressionNode)) {
			return;
		}
		if ((node instanceof UnionNode))
		{
			renameDuplicates(((UnionNode) node).getLeft(), context);
			renameDuplicates(((UnionNode) node).getRight(), context);
			return;
		}
		// The visitor runs before renaming; the cast below requires the node to be a SelectNode.
		node.accept(new NodeVisitor(this, exceptions, context));
		SelectNode select = (SelectNode) node;
		SelectList selectList = select.getSelectList();
		for (int i = selectList.size() - 1; i >= 0; i--)
		{
			SelectItem element = selectList.get(i);
			// only column and function items that are not wildcards get renamed
			if ((element instanceof WildcardItem) || ((!(element instanceof ColumnItem)) && (!(element instanceof FunctionItem)))) {
				continue;
			}
			String alias = element.getAlias();
			// Counts aliases on items of any kind. For three items aliased "id", the last sees 2
			// matches and becomes "id2". The middle then sees "id" and "id2", so 1 match, and
			// becomes "id1". The first sees none and stays "id".
			int duplicateCount = 0;
			if (alias != null)
			{
				for (int j = 0; j < selectList.size(); j++)
				{
					SelectItem test = selectList.get(j);
					if ((j != i) && (test.getAlias() != null) && (alias.equals(test.getAlias()))) {
						duplicateCount++;
					}
				}
			}
			if (duplicateCount > 0)
			{
				String newAlias = alias + duplicateCount;
				if ((element instanceof ColumnItem))
				{
					element = new ColumnItem(element.getTableName(), element.getExpression(), newAlias, element.getDataType());
				}
				else if ((element instanceof FunctionItem))
				{
					element = new FunctionItem(element.getExpression(), newAlias, ((FunctionItem) element).getFunction(), ((FunctionItem) element).getParameters());
				}
				selectList.set(i, element);
			}
		}
		// Writes the modified list back to the select node.
		select.setSelectList(selectList);
	}
}
