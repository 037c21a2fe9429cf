/*
 * Checks that DateLiteralHandlers.parseLiteral turns a function call with one numeric argument
 * into a handler that parses text into a Timestamp. It also checks that unknown names give null,
 * bad arguments throw, and an empty AllowDateLiterals value in the SqlEngine settings switches
 * literals off.
 */
package WelraTec;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;
import org.junit.jupiter.api.Test;

class DateLiteralHandlersTest {

	/**
	 * Wraps the number in a FunctionCall with one FieldExpression argument; every test here passes
	 * null as the second parseLiteral argument.
	 */
	private static DateLiteralHandler parse(String name, int type, String n) throws Exception {
		return DateLiteralHandlers.parseLiteral(new FunctionCall(name, new FieldExpression(type, n)), null);
	}

	@Test
	void parseLiteral() throws Exception {
		DateLiteralHandler h = parse("L_YyyyMmDdDashes", LiteralType.NUMBER, "5");
		assertInstanceOf(YyyyMmDdDashesLiteral.class, h);
		assertEquals(5, h.getParameter());
		// Building a second handler with 3 leaves the first at 5, so each parseLiteral call
		// returns its own handler.
		assertEquals(3, parse("L_YyyyMmDdDashes", LiteralType.NUMBER, "3").getParameter());
		assertEquals(5, h.getParameter());
		assertEquals(Timestamp.valueOf("2020-12-31 00:00:00"), h.parse("2020-12-31"));
		assertEquals(Timestamp.valueOf("2020-01-31 21:30:00"), parse("L_timestampmmddyyyyhmiaslash", LiteralType.NUMBER, "1").parse("01/31/2020 9:30 PM"));
		// 1312020 has no room for a two-digit month: it reads as month 1, day 31, year 2020.
		assertEquals(Timestamp.valueOf("2020-01-31 00:00:00"), parse("L_DateMmddyyyyOrM1ddyyyy", LiteralType.NUMBER, "1").parse("1312020"));
		DateLiteralHandler monthDayYear = parse("L_DateMonthdyyyy", LiteralType.NUMBER, "1");
		assertEquals(Timestamp.valueOf("2020-12-31 00:00:00"), monthDayYear.parse("December312020"));
		// A one-digit day also works: December12020 gives December 1, 2020.
		assertEquals(Timestamp.valueOf("2020-12-01 00:00:00"), monthDayYear.parse("December12020"));
		assertNull(parse("L_Unknown", LiteralType.NUMBER, "1"));
		// A name without the L_ prefix gives null, the same as an unknown name.
		assertNull(parse("MmDSlash", LiteralType.NUMBER, "1"));
	}

	@Test
	void badParameterFails() {
		// A parameter of 0, or a string-typed argument, makes parseLiteral throw.
		assertThrows(Exception.class, () -> parse("L_MmDSlash", LiteralType.NUMBER, "0"));
		assertThrows(Exception.class, () -> parse("L_MmDSlash", LiteralType.STRING, "3"));
	}

	@Test
	void emptySettingTurnsLiteralsOff() throws Exception {
		NamedSettings settings = NamedSettings.getInstance("SqlEngine");
		try {
			settings.set("AllowDateLiterals", "");
			// The static handlers field is reset so the next parse cannot reuse the table built
			// under the earlier setting.
			DateLiteralHandlers.handlers = null;
			assertNull(parse("L_MmDSlash", LiteralType.NUMBER, "1"));
		} finally {
			settings.set("AllowDateLiterals", "All");
		}
		assertNotNull(parse("L_MmDSlash", LiteralType.NUMBER, "1"));
	}
}
