/*
 * Checks window aggregates and ranking functions by driving WindowFunction and
 * OrderedWindowFunction by hand. Each function is bound to a context with one INTEGER column. For
 * each input row the helper calls bindRow, stores evaluate's result in the group row and reads
 * evaluateAll. aggregate returns the value after the last row of one partition. ordered orders by
 * x over a frame covering every row and returns the value after each row.
 */
package WelraTec;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class WindowFunctionTest {

	/**
	 * One INTEGER column, x, at index 0, read both by column arguments and by the ordering key.
	 */
	private static final QueryContext QC = () -> new ColumnDef[] { new ColumnDef("x", Types.INTEGER, 0, 0, 0) };

	private static Expression literal(String n) {
		return new LiteralExpression(new FieldExpression(LiteralType.NUMBER, n), null, null);
	}

	/** Feeds one partition into one group row; the result after the last row. */
	private static Object aggregate(String name, String column, Object... xs) throws Exception {
		// The call carries no arguments; setChild attaches one, a column name or *.
		WindowFunction wf = new WindowFunction(new FunctionCall(name), null);
		wf.setChild(null, new ColumnReference(column));
		wf.bind(QC);
		Row group = new Row();
		for (Object x : xs) {
			wf.bindRow(group, 0, false);
			// evaluate's result replaces column 0 of the group row, so each row starts from the
			// value stored by the one before.
			group.setColumn(0, wf.evaluate(new Row(x)));
		}
		return wf.evaluateAll(group).getObject();
	}

	/** Feeds rows ordered by x; the result after each row. */
	private static List<Object> ordered(String name, String n, Object... keys) throws Exception {
		OrderedWindowFunction wf = new OrderedWindowFunction(new FunctionCall(name), null);
		wf.setChild(null, literal(n));
		wf.bind(QC);
		ColumnReference key = new ColumnReference("x");
		key.bind(QC);
		// Orders by x; without an ordering, RANK and NTILE fail, as rankingErrors shows.
		wf.accumulate(null, key);
		wf.setFrameStart(0);
		// The frame covers all keys.length rows, which NTILE needs to size its tiles.
		wf.setFrameEnd(keys.length - 1);
		Row group = new Row();
		List<Object> out = new ArrayList<>();
		for (Object k : keys) {
			wf.bindRow(group, 0, false);
			group.setColumn(0, wf.evaluate(new Row(k)));
			out.add(wf.evaluateAll(group).getObject());
		}
		return out;
	}

	@Test
	void aggregates() throws Exception {
		// COUNT of x skips the null and gives 2; COUNT(*) counts it and gives 3.
		assertEquals(2, aggregate("COUNT", "x", 1, null, 3));
		assertEquals(3, aggregate("COUNT", "*", 1, null, 3));
		// SUM returns a long and AVG a double, here 7 / 3.0.
		assertEquals(7L, aggregate("SUM", "x", 1, 2, 4));
		assertEquals(7 / 3.0, aggregate("AVG", "x", 1, 2, 4));
		assertEquals(1, aggregate("MIN", "x", 2, 1, 4));
		assertEquals(4, aggregate("MAX", "x", 2, 4, 1));
		// The trailing null is skipped, so LAST_VALUE gives 2.
		assertEquals(2, aggregate("LAST_VALUE", "x", 1, 2, null));
		Object[] xs = { 2, 4, 4, 4, 5, 5, 7, 9 };
		// The mean is 5 and the squared deviations sum to 32, so VARP is 32 / 8 = 4 and STDEVP is
		// 2, while VAR and STDEV divide by 7.
		assertEquals(4.0, aggregate("VARP", "x", xs));
		assertEquals(2.0, aggregate("STDEVP", "x", xs));
		assertEquals(32 / 7.0, (Double) aggregate("VAR", "x", xs), 1e-12);
		assertEquals(Math.sqrt(32 / 7.0), (Double) aggregate("STDEV", "x", xs), 1e-12);
	}

	@Test
	void rankingFunctions() throws Exception {
		assertEquals(List.of(1L, 2L, 3L, 4L, 5L), ordered("ROW_NUMBER", "1", 10, 20, 20, 30, 40));
		// The tie at 20 shares rank 2, the next rank jumps to 4, and RANK's values are doubles.
		assertEquals(List.of(1.0, 2.0, 2.0, 4.0, 5.0), ordered("RANK", "1", 10, 20, 20, 30, 40));
		// NTILE 2 over five rows puts three rows in the first tile and two in the second.
		assertEquals(List.of(1L, 1L, 1L, 2L, 2L), ordered("NTILE", "2", 10, 20, 20, 30, 40));
	}

	@Test
	void rankingErrors() throws Exception {
		for (String name : new String[] { "RANK", "NTILE" }) {
			WindowFunction wf = new OrderedWindowFunction(new FunctionCall(name), null);
			wf.setChild(null, literal("2"));
			wf.bind(QC);
			// accumulate with a null key, meaning no ordering, is refused by both functions.
			Exception e = assertThrows(Exception.class, () -> wf.accumulate(null, null));
			assertTrue(e.getMessage().startsWith("ORDER BY is mandated"));
		}
		// A tile count of 0 is refused.
		Exception e = assertThrows(Exception.class, () -> ordered("NTILE", "0", 10));
		assertEquals("Function 'NTILE' takes only positive integer values", e.getMessage());
	}
}
