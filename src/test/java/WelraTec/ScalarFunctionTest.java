/*
 * Calls several scalar functions directly with argument arrays: number-to-text formatting,
 * negation, ceiling, string-to-date and schema lookup. The context argument is null in each call
 * that takes one.
 */
package WelraTec;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Timestamp;
import org.junit.jupiter.api.Test;

class ScalarFunctionTest {

	private static Object[] args(Object... a) {
		return a;
	}

	@Test
	void str() throws Exception {
		StrFunction str = new StrFunction();
		// 1.13 with length 10 comes back unpadded, so the length is a maximum, not a width.
		assertEquals("1.13", str.evaluate(null, args(1.13, 10, 2)));
		// 2.996 rounded to 2 decimals carries over into 3.00.
		assertEquals("3.00", str.evaluate(null, args(2.996, 6, 2)));
		// With only a value, no decimals are kept: 123.4 gives 123.
		assertEquals("123", str.evaluate(null, args(123.4)));
		assertEquals("-2.5", str.evaluate(null, args(-2.5, 5, 1)));
		// 12345 needs five characters but the length is 3, so the result is three asterisks.
		assertEquals("***", str.evaluate(null, args(12345, 3)));
		assertThrows(SchemaException.class, () -> str.evaluate(null, args("abc")));
		assertThrows(SchemaException.class, () -> str.evaluate(null, args(1, -1)));
	}

	@Test
	void negate() throws Exception {
		NegateFunction neg = new NegateFunction();
		// A short comes back as an Integer, because -5 equals only an Integer, while long, double,
		// float and BigDecimal keep their types and BigDecimal keeps its scale.
		assertEquals(-5, neg.evaluate(null, args((short) 5)));
		assertEquals(-5, neg.evaluate(null, args(5)));
		assertEquals(-5L, neg.evaluate(null, args(5L)));
		assertEquals(-1.5, neg.evaluate(null, args(1.5)));
		assertEquals(-1.5f, neg.evaluate(null, args(1.5f)));
		assertEquals(new BigDecimal("-2.50"), neg.evaluate(null, args(new BigDecimal("2.50"))));
		assertNull(neg.evaluate(null, args((Object) null)));
		assertThrows(SchemaException.class, () -> neg.evaluate(null, args("5")));
	}

	@Test
	void ceiling() throws Exception {
		CeilingFunction ceiling = new CeilingFunction();
		assertEquals("4", ceiling.evaluate(new String[] { "3.2" }));
		assertEquals("-3", ceiling.evaluate(new String[] { "-3.7" }));
		assertThrows(SchemaException.class, () -> ceiling.evaluate(new String[0]));
		assertThrows(SchemaException.class, () -> ceiling.evaluate(new String[] { "abc" }));
	}

	@Test
	void strToDate() throws Exception {
		StrToDateFunction f = new StrToDateFunction();
		assertEquals(Timestamp.valueOf("2020-12-31 00:00:00"), f.evaluate(null, args("2020-12-31", "yyyy-MM-dd")));
		assertNull(f.evaluate(null, args(null, "yyyy-MM-dd")));
		// Text that does not match the pattern gives null, not an exception.
		assertNull(f.evaluate(null, args("31/12/2020", "yyyy-MM-dd")));
	}

	@Test
	void schema() throws Exception {
		SchemaInfo dbo = () -> "DBO";
		// The lookup matches names ignoring case; an unknown schema gives null.
		SchemaFunction f = new SchemaFunction(name -> name.equalsIgnoreCase("dbo") ? dbo : null);
		assertEquals("DBO", f.execute(null, args("dbo")));
		assertNull(f.execute(null, args("sales")));
	}
}
