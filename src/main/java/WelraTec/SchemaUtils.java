package WelraTec;

/**
 * Prepares statement trees for translation.
 */
public class SchemaUtils {

	/**
	 * A copy of the query (the tree handed in is left as it is) in which an ORDER BY position
	 * (ORDER BY 2), which N1QL does not have, is replaced by the select item it names.
	 */
	@SuppressWarnings("unchecked")
	public static TableSource normalize(QuerySource source) {
		if (source instanceof UnionQuery) {
			UnionQuery union = (UnionQuery) source;
			return new UnionQuery((QuerySource) normalize(union.getLeft()), (QuerySource) normalize(union.getRight()), union.isAll());
		}
		SelectQuery query = ((SelectQuery) source).copy();
		for (int i = 0; i < query.getOrderBy().size(); i++) {
			Expression item = query.getOrderBy().get(i);
			int position = item.isConstant() && item.getValue().getType() == LiteralType.NUMBER ? item.getValue().getNumber(0) : 0;
			if (position >= 1 && position <= query.getColumns().size()) {
				query.getOrderBy().set(i, (Expression) query.getColumns().get(position - 1));
			}
		}
		return query;
	}
}
