/*
 * Checks that EvalFunction, used through AttributeFormatter, evaluates one constant expression to
 * text. It also checks that it throws SchemaException for two values, a null or missing value,
 * unfinished syntax and a string multiplied by a number.
 */
package WelraTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EvalFunctionTest {

	private final AttributeFormatter eval = new EvalFunction();

	@Test
	void formatsTheValueOfAConstantExpression() throws Exception {
		// (1 + 2) * 4 / 8 is 12 / 8, printed as 1.5, so the division does not truncate.
		assertEquals("1.5", eval.format(new String[] { "(1 + 2) * 4 / 8" }, null));
		assertEquals("-7", eval.format(new String[] { "-(10 - 3)" }, new String[] { "session" }));
		// A doubled quote inside a literal is one quote, and + with a string concatenates.
		assertEquals("it's 3", eval.format(new String[] { "'it''s ' + 3" }, null));
	}

	@Test
	void refusesTwoValuesMissingValuesAndBadExpressions() {
		assertEquals("This formatter accepts only single valued attributes.", assertThrows(SchemaException.class,
				() -> eval.format(new String[] { "1", "2" }, null)).getMessage());
		assertThrows(SchemaException.class, () -> eval.format(new String[] { null }, null));
		assertThrows(SchemaException.class, () -> eval.format(new String[0], null));
		// The position, 4, is one past the last character of "1 +", where the input ran out.
		assertEquals("Cannot evaluate \"1 +\" at position 4.", assertThrows(SchemaException.class,
				() -> eval.format(new String[] { "1 +" }, null)).getMessage());
		assertThrows(SchemaException.class, () -> eval.format(new String[] { "'a' * 2" }, null));
	}
}
