package WelraTec;

import java.math.BigInteger;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;

import org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider;

/**
 * Helpers of the crypto classes: number bytes, key sizes, random bytes and the JCA providers.
 */
public final class CryptoUtils {

	private static final SecureRandom random = new SecureRandom();

	private CryptoUtils() {
	}

	/**
	 * The value as unsigned big-endian bytes, without a leading sign byte.
	 */
	public static byte[] toBytes(BigInteger value) {
		// toByteArray is two's complement, so a positive value whose top bit is set gets a leading
		// zero byte: 255 gives {0x00, 0xFF}, returned as {0xFF}. Zero stays {0x00}, and negative
		// values keep their sign bytes.
		byte[] bytes = value.toByteArray();
		if (bytes.length > 1 && bytes[0] == 0) return Arrays.copyOfRange(bytes, 1, bytes.length);
		return bytes;
	}

	/**
	 * Whether one of the ranges holds the size.
	 */
	public static boolean isSupported(KeySizeRange[] sizes, int size) {
		for (KeySizeRange range : sizes) {
			if (size < range.minSize || size > range.maxSize) continue;
			// A skipSize of 0 means the range holds minSize alone. With min 128, max 256 and skip
			// 64, the size 192 is held but 160 is not.
			if (range.skipSize == 0 ? size == range.minSize : (size - range.minSize) % range.skipSize == 0) return true;
		}
		return false;
	}

	/**
	 * Fills length bytes from offset with random non-zero bytes.
	 */
	public static void fillNonZero(byte[] buffer, int offset, int length) {
		byte[] one = new byte[1];
		for (int i = offset; i < offset + length; i++) {
			// Zero bytes are drawn again, so each byte is uniform over the 255 non-zero values.
			do {
				random.nextBytes(one);
			} while (one[0] == 0);
			buffer[i] = one[0];
		}
	}

	public static byte[] randomBytes(int count) {
		byte[] bytes = new byte[count];
		random.nextBytes(bytes);
		return bytes;
	}

	/**
	 * The JCA provider of that name; the BCFIPS provider is registered on first use.
	 */
	static synchronized Provider provider(String name) throws CryptoException {
		// Synchronized so that two first callers cannot both add the provider.
		if (name.equals("BCFIPS") && Security.getProvider(name) == null) Security.addProvider(new BouncyCastleFipsProvider());
		Provider provider = Security.getProvider(name);
		if (provider == null) throw new CryptoException("Crypto provider \"" + name + "\" is not available.");
		return provider;
	}
}
