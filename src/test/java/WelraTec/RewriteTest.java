/*
 * Covers two plan passes. UniqueAliasCheck renumbers repeated aliases within each SELECT of a
 * union, including a nested one. PlanRewriter replaces @-prefixed column references with the
 * values the execution context supplies. Both collect problems in a list, which each test expects
 * to stay empty.
 */
package WelraTec;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class RewriteTest {

	private static SelectItem column(String name, String alias) {
		// Every column item here reads table t and is typed VARCHAR.
		return new ColumnItem("t", new ColumnReference(name), alias, Types.VARCHAR);
	}

	private static List<String> aliases(SelectNode select) {
		List<String> out = new ArrayList<>();
		for (SelectItem item : select.getSelectList()) out.add(item.getAlias());
		return out;
	}

	@Test
	void uniqueAliasCheckNumbersRepeatedAliases() {
		FunctionCall upper = new FunctionCall("UPPER", new ColumnReference("b"));
		SelectNode inner = new SelectNode(new SelectList(column("a", "x"), column("b", "x")), new TableNode(new TableRef("t")));
		// The wildcard has no alias and is skipped; the three a aliases become a, a1 and a2, and
		// the function item keeps its class.
		SelectNode left = new SelectNode(new SelectList(new WildcardItem(null), column("a", "a"), column("b", "a"),
				new FunctionItem(upper, "a", "UPPER", upper.getArguments())), inner);
		SelectNode right = new SelectNode(new SelectList(column("c", "c"), column("d", "c")), new TableNode(new TableRef("u")));
		UnionNode union = new UnionNode(left, right);
		List<Exception> problems = new ArrayList<>();
		new UniqueAliasCheck(name -> null, problems).check(union);
		assertEquals(List.of(), problems);
		assertEquals(java.util.Arrays.asList(null, "a", "a1", "a2"), aliases(left));
		assertInstanceOf(FunctionItem.class, left.getSelectList().get(3));
		assertEquals(List.of("x", "x1"), aliases(inner));
		assertEquals(List.of("c", "c1"), aliases(right));
		// The union's root is reached through the nested select on the left, t; find looks a table
		// up by name, here u on the right.
		assertEquals("t", union.getRoot().getName());
		assertEquals("u", union.find("u").getName());
	}

	@Test
	void planRewriterReplacesParameters() throws Exception {
		Map<String, String> inputs = Map.of("city", "Oslo", "n", "3");
		// The context is a map lookup, so @other, absent from inputs, stays a column reference.
		ExecutionContext context = inputs::get;
		FunctionCall upper = new FunctionCall("UPPER", new ColumnReference("@city"));
		SelectNode select = new SelectNode(new SelectList(column("@n", "n"), column("name", "name"), column("@other", "o"),
				new FunctionItem(upper, "u", "UPPER", upper.getArguments())));
		List<Exception> errors = new ArrayList<>();
		new PlanRewriter(new QueryStatement(new UnionNode(select, new TableNode(new TableRef("t")))), context, errors).rewrite();
		assertEquals(List.of(), errors);
		SelectList items = select.getSelectList();
		assertEquals("3", items.get(0).getExpression().evaluate(null).getObject());
		assertInstanceOf(ColumnReference.class, items.get(1).getExpression());
		assertInstanceOf(ColumnReference.class, items.get(2).getExpression());
		// Parameters inside function arguments are replaced too.
		assertEquals("Oslo", upper.getArguments().get(0).evaluate(null).getObject());

		TableNode table = new TableNode(new TableRef("t"));
		// A bare table has no select list, and rewriting it adds no errors.
		new PlanRewriter(new QueryStatement(table), context, errors).rewrite();
		assertEquals(List.of(), errors);
	}
}
