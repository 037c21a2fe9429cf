package WelraTec;

import java.nio.charset.StandardCharsets;

/**
 * Text to bytes and back, in UTF-8.
 */
public final class ByteConverter {

	private ByteConverter() {
	}

	public static byte[] toBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Malformed UTF-8 sequences decode to U+FFFD instead of raising an error.
	 */
	public static String toText(byte[] bytes) {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
