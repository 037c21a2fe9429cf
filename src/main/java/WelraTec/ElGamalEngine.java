package WelraTec;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Random;
import java.util.stream.IntStream;

/**
 * Implementation of the ElGamal Cryptosystem algorithm.
 */
public class ElGamalEngine extends ByteSplitCipher {
	/**
	 * The public and private key parameters for the ElGamal Cryptosystem.
	 */
	private BigInteger modulus = null, generator = null, publicValue = null, privateValue = null;
	private boolean strictParams = false;
	/** The odd primes below 2^16, that rule out most candidates of q before a primality test. */
	private static final int[] smallPrimes = IntStream.range(3, 1 << 16).filter(n -> BigInteger.valueOf(n).isProbablePrime(30)).toArray();

	/**
	 * Initializes a new instance of the {@link ElGamalEngine} class without strict parameter checks.
	 */
	public ElGamalEngine() {
		this(false);
	}

	/**
	 * Initializes a new instance of the {@link ElGamalEngine} class.
	 * 
	 * @param strictParams Whether the key size of supplied parameters is checked.
	 */
	public ElGamalEngine(boolean strictParams) {
		this.strictParams = strictParams;
		// Supported key sizes run from 512 to 4096 bits in steps of 64. The default is 1024.
		keySizes = new KeySizeRange[] {
				new KeySizeRange(512, 4096, 64) };
		keySize = 1024;
	}

	/**
	 * Decrypts the two parts of a cipher text block into the plain text bytes.
	 */
	@Override
	public byte[] joinBlocks(byte[][] blocks) throws CryptoException {
		return decryptBlock(blocks);
	}

	/**
	 * Encrypts the specified plain text bytes into the two parts of a cipher text block.
	 */
	@Override
	public byte[][] splitBlocks(byte[] block) throws CryptoException {
		return encryptBlock(block);
	}

	/**
	 * Gets an object that encapsulates the ElGamal algorithm parameters of this instance of the
	 * {@link ElGamalEngine} class, and optionally includes the private key data.
	 * 
	 * 
	 * 
	 * An object that encapsulates the ElGamal algorithm parameters used in the current
	 *  instance of the {@link ElGamalEngine} class.
	 */
	public ElGamalParams getParameters(boolean includePrivateKey) throws CryptoException {
		// Keys are generated on first use, with a full-size q, when none were set.
		if (generator == null) generateKeys(true);
		ElGamalParams info = new ElGamalParams();
		info.modulus = CryptoUtils.toBytes(modulus);
		info.generator = CryptoUtils.toBytes(generator);
		info.publicValue = CryptoUtils.toBytes(publicValue);
		if (includePrivateKey) info.privateValue = CryptoUtils.toBytes(privateValue);
		return info;
	}

	/**
	 * Initializes this instance of the {@link ElGamalEngine} class with the specified
	 * ElGamal parameters.
	 * 
	 * 
	 */
	@Override
	public void setKey(ElGamalParams key) throws CryptoException {
		BigInteger modulusBigInt;
		if ((key.modulus == null) || ((modulusBigInt = new BigInteger(1, key.modulus)).intValue() == 0)
				|| (key.generator == null) || (key.publicValue == null))
			throw new CryptoException("Specified ElGamal parameters are invalid.");
		if (strictParams && !CryptoUtils.isSupported(keySizes, modulusBigInt.bitLength())) {
			throw new CryptoException("Specified ElGamal key size is not supported.");
		}
		// The key size always follows the supplied modulus. strictParams decides only whether an
		// unsupported size is rejected.
		keySize = modulusBigInt.bitLength();
		modulus = modulusBigInt;
		generator = new BigInteger(1, key.generator);
		if (key.publicValue != null) publicValue = new BigInteger(1, key.publicValue);
		// The private value is optional. Without it, decryption fails.
		if (key.privateValue != null) privateValue = new BigInteger(1, key.privateValue);
	}

	/**
	 * Decrypts a cipher text block.
	 * 
	 * 
	 * 
	 * The encrypted plain text message.
	 */
	private byte[] decryptBlock(byte[][] blocks) throws CryptoException {
		if (blocks == null)	throw new NullArgumentException("rgb");
		if (blocks.length != 2) throw new CryptoException("Invlid ElGamal data.");
		if (generator == null) throw new CryptoException("ElGamal parameters not set.");
		if (privateValue == null) throw new CryptoException("Cannot decrypt without a private key.");
		// A 1024-bit modulus gives 128 bytes.
		final int blockLength = (modulus.bitLength() + 7) / 8;
		BigInteger c1 = new BigInteger(1, blocks[0]);
		BigInteger c2 = new BigInteger(1, blocks[1]);
		// c1^(p-1-x) equals c1^-x mod p, so multiplying by c2 recovers the padded message.
		BigInteger c1d = modulus.subtract(BigInteger.ONE).subtract(privateValue);
		byte[] cipherBlock = c1.modPow(c1d, modulus).multiply(c2).mod(modulus).toByteArray();
		if (cipherBlock.length > blockLength)
			throw new CryptoException("Invalid cipher text length.");
		// toByteArray drops the leading zero byte of the padded block, so the type byte 2 sits at
		// index 0 and padding starts at index 1.
		if (cipherBlock[0] > 2)
			throw new CryptoException("Invalid cipher text. The data may not have been encrypted with the public "
					+ "key corresponding to the specified private key data.");
		int marker;
		for (marker = 1; (marker < cipherBlock.length) && (cipherBlock[marker] != 0x0); marker++);
		// The zero delimiter must come after at least 8 padding bytes.
		if (marker < 9)
			throw new CryptoException("Inadequate amount of padding in encrypted message.");
		if (marker == cipherBlock.length)
			throw new CryptoException("No delimiter between padding and encrypted data found.");
		byte[] block = new byte[cipherBlock.length - marker - 1];
		System.arraycopy(cipherBlock, marker + 1, block, 0, block.length);
		return block;
	}

	/**
	 * Encrypts a plain text block.
	 * 
	 * 
	 * 
	 * A two-dimensional array that contains the two parts, encrypted with the public
	 * key, of the plain text message.
	 */
	public byte[][] encryptBlock(byte[] block) throws CryptoException {
		if (block == null) throw new NullArgumentException("rgb");
		if (generator == null) throw new CryptoException("ElGamal parameters not set.");
		int cipherBlockLength = (modulus.bitLength() + 7) / 8;
		// 11 bytes of overhead: a leading 0, the type byte 2, at least 8 padding bytes and a 0
		// delimiter. A 128-byte block holds at most 117 message bytes.
		if (block.length > (cipherBlockLength - 11)) {
			throw new CryptoException("Message too long.");
		}
		byte[] cipherBlock = new byte[cipherBlockLength];
		cipherBlock[1] = 2;
		CryptoUtils.fillNonZero(cipherBlock, 2, cipherBlockLength - block.length - 3);
		// Turns zero bytes in the padding into 1, leaving only the byte just before the message as
		// 0 so that it serves as the delimiter.
		for (int marker = 2; marker < cipherBlockLength - block.length - 1; marker++) {
			if (cipherBlock[marker] == 0x0)
				cipherBlock[marker] = 0x1;
		}
		System.arraycopy(block, 0, cipherBlock, cipherBlockLength - block.length, block.length);
		BigInteger x = new BigInteger(1, cipherBlock);
		BigInteger genKey = new BigInteger(1, CryptoUtils.randomBytes(keySize - 1));
		if (genKey.compareTo(modulus.subtract(BigInteger.ONE)) > 0)
			genKey = new BigInteger(1, CryptoUtils.randomBytes(keySize - 1));
		byte[][] cipherBytes = new byte[2][];
		// c1 = g^k and c2 = m * y^k, both mod p.
		cipherBytes[0] = generator.modPow(genKey, modulus).toByteArray();
		cipherBytes[1] = x.multiply(publicValue.modPow(genKey, modulus)).mod(modulus).toByteArray();
		return cipherBytes;
	}

	/**
	 * Generates the modulus, the generator and the public and private key values.
	 * 
	 * @param fullKey Whether q uses the full key size minus one bit instead of the recommended length.
	 * @throws CryptoException 
	 */
	private void generateKeys(boolean fullKey) throws CryptoException {
		Random rand = new SecureRandom();
		BigInteger q = null, bnGen = null, privateValue = null, publicValue;
		int qBitLength = keySize - 1;
		if (!fullKey)
			qBitLength = recommendedBitLength(keySize);
		// The modulus is cofactor * q + 1 with q prime, so that q divides the order of the group: for the full key,
		// the safe prime 2q + 1. Odd q are stepped from a random start, past those where q or the modulus has a small factor.
		BigInteger cofactor = BigInteger.TWO;
		search: for (;;) {
			if (!fullKey)
				cofactor = new BigInteger(keySize - qBitLength, rand).setBit(keySize - qBitLength - 1).clearBit(0);
			BigInteger start = new BigInteger(qBitLength, rand).setBit(qBitLength - 1).setBit(0);
			int[] rests = new int[smallPrimes.length], factors = new int[smallPrimes.length];
			for (int i = 0; i < smallPrimes.length; i++) {
				rests[i] = start.mod(BigInteger.valueOf(smallPrimes[i])).intValue();
				factors[i] = cofactor.mod(BigInteger.valueOf(smallPrimes[i])).intValue();
			}
			// Even steps keep q odd. A candidate is skipped when a small prime divides q (rest 0)
			// or divides cofactor * q + 1. After 2^20 steps a new random start is drawn.
			candidates: for (int step = 0; step < 1 << 20; step += 2) {
				for (int i = 0; i < smallPrimes.length; i++) {
					long rest = (rests[i] + step) % smallPrimes[i];
					if (rest == 0 || (factors[i] * rest + 1) % smallPrimes[i] == 0)
						continue candidates;
				}
				q = start.add(BigInteger.valueOf(step));
				modulus = q.multiply(cofactor).add(BigInteger.ONE);
				// cofactor * q + 1 can fall a bit short, so the bit length is checked as well.
				if (modulus.bitLength() == keySize && modulus.isProbablePrime(100) && q.isProbablePrime(100))
					break search;
			}
		}
		for (;;) {
			bnGen = new BigInteger(keySize / 2, rand);
			// Rejects candidates whose order divides the cofactor or q. With the safe prime, this
			// leaves only elements of order 2q, which generate the whole group.
			if (bnGen.modPow(cofactor, modulus).equals(BigInteger.ONE)
					|| bnGen.modPow(q, modulus).equals(BigInteger.ONE))
				continue;
			break;
		}
		for (;;) {
			privateValue = new BigInteger(keySize, rand);
			// The private value stays below p - 1.
			if (privateValue.compareTo(modulus.subtract(BigInteger.ONE)) < 0)
				break;
		}
		publicValue = bnGen.modPow(privateValue, modulus);
		generator = bnGen;
		this.privateValue = privateValue;
		this.publicValue = publicValue;
	}

	/**
	 * Recommends the q bit length for the specified key size.
	 * <p>
	 * @param pKeySize The key size, in bits.
	 * <p>
	 * @return The recommended q length in bits.
	 */
	private int recommendedBitLength(int pKeySize) {
		// Sizes between entries use the next listed size; for example, 1000 uses the 1024 entry,
		// 165.
		if (pKeySize <= 512) return 119;
		if (pKeySize <= 768) return 145;
		if (pKeySize <= 1024) return 165;
		if (pKeySize <= 1280) return 183;
		if (pKeySize <= 1536) return 198;
		if (pKeySize <= 1792) return 212;
		if (pKeySize <= 2048) return 225;
		if (pKeySize <= 2304) return 237;
		if (pKeySize <= 2560) return 249;
		if (pKeySize <= 2816) return 249;
		if (pKeySize <= 3072) return 259;
		if (pKeySize <= 3328) return 269;
		if (pKeySize <= 3584) return 279;
		if (pKeySize <= 3840) return 288;
		if (pKeySize <= 4096) return 296;
		if (pKeySize <= 4352) return 305;
		if (pKeySize <= 4608) return 313;
		if (pKeySize <= 4864) return 320;
		if (pKeySize <= 5120) return 328;
		if (pKeySize <= 5376) return 335;
		return 200 + pKeySize / 8; // Make up a number for larger key sizes
	}

}
