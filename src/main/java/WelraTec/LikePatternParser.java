package WelraTec;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses a LIKE pattern into a token list and rebuilds its unescaped text.
 */
class LikePatternParser {
	private String pattern;
	private int length;
	private int position;
	private List<LikeToken> tokens;

	private String unescaped;

	/**
	 * Creates a new {@link LikePatternParser} instance.
	 * <p>
	 * @param pPattern The pattern string.
	 */
	public LikePatternParser(String pPattern) {
		pattern = pPattern;
		position = 0;
		length = pPattern.length();
		tokens = new ArrayList<>();
	}

	/**
	 * Tokenizes the specified pattern string.
	 * <p>
	 * @return The tokenized pattern string.
	 */
	public LikeToken[] tokenize() {
		boolean isLastBackslash = false;
		while (position < length) {
			boolean foundSpecial = false;
			boolean currentIsBackslash = false;
			char nextChar = pattern.charAt(position);
			if (nextChar == '\\') {
				currentIsBackslash = true;
			} else if (nextChar == '%') {
				// Only '%' is marked special. '_' and the other characters are not.
				foundSpecial = true;
			}
			tokens.add(new LikeToken(nextChar, foundSpecial, isLastBackslash));
			// A backslash escapes the next character unless it was itself escaped. In "\\%" the
			// second backslash is escaped, and the '%' stays special.
			isLastBackslash = currentIsBackslash && !isLastBackslash;
			position++;
		}
		return tokens.toArray(new LikeToken[tokens.size()]);
	}

	/**
	 * Returns the unescaped version of the pattern string.
	 * 
	 * For example, a pattern of {@code \%} returns {@code %}.
	 * <p>
	 * @return The unescaped version of the pattern string.
	 */
	public String unescape() {
		// The result is cached after the first call.
		if (unescaped == null) {
			// Returns null before tokenize has run, or for a pattern with no characters.
			if ((tokens == null) || (tokens.size() == 0)) return null;
			StringBuilder result = new StringBuilder();
			for (int tokenCount = 0; tokenCount < tokens.size(); tokenCount++) {
				LikeToken token = tokens.get(tokenCount);
				char nextChar = token.getChar();
				// An unescaped backslash is dropped before % _ ^ [ ] or another backslash, so "\%"
				// gives "%". A trailing backslash is kept.
				if ((token.getChar() == '\\') && !token.isEscaped()) {
					if (tokenCount + 1 < tokens.size()) {
						char nextNextChar = tokens.get(tokenCount + 1).getChar();
						if ((nextNextChar == '%')
								|| (nextNextChar == '_')
								|| (nextNextChar == '^')
								|| (nextNextChar == '[')
								|| (nextNextChar == ']')
								|| (nextNextChar == '\\'))
							continue;
					}
				}
				result.append(nextChar);
			}
			unescaped = result.toString();
		}
		return unescaped;
	}
}
