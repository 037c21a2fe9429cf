/*
 * Checks that unescape drops the backslash before %, _, ^, [, ] and \ but keeps it before h, and
 * that the final unescaped % is a special token.
 */
package WelraTec;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LikePatternParserTest {

	@Test
	void unescapeRemovesEscapingBackslashes() {
		LikePatternParser parser = new LikePatternParser("a\\%b\\_c\\^d\\[e\\]f\\\\g\\h%");
		LikeToken[] tokens = parser.tokenize();
		assertEquals("a%b_c^d[e]f\\g\\h%", parser.unescape());
		assertTrue(tokens[2].isEscaped());
		assertTrue(tokens[tokens.length - 1].isSpecial());
		assertFalse(tokens[tokens.length - 1].isEscaped());
	}
}
