package WelraTec;

import java.util.ArrayList;
import java.util.List;

/**
 * A SELECT: its select list and its FROM sources (tables or nested query expressions).
 */
public class SelectNode extends QueryExpressionNode {

	private SelectList selectList;
	private final List<TableNode> sources;

	public SelectNode(SelectList selectList, TableNode... sources) {
		this.selectList = selectList;
		this.sources = List.of(sources);
	}

	public SelectList getSelectList() {
		return selectList;
	}

	public void setSelectList(SelectList selectList) {
		this.selectList = selectList;
	}

	@Override
	protected List<TableRef> getTables() {
		List<TableRef> tables = new ArrayList<TableRef>();
		for (TableNode source : sources) tables.addAll(source.getTables());
		return tables;
	}

	/**
	 * Offers the nested query expressions of the FROM clause.
	 */
	@Override
	public void accept(NodeVisitor visitor) {
		for (TableNode source : sources)
			if (source instanceof QueryExpressionNode) visitor.visit(source);
	}
}
