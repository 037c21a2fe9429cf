/*
 * Tests ElGamalEngine key generation and block handling, and checks that FipsCryptoProvider builds
 * its algorithms on the BCFIPS provider and refuses others. The ElGamal test makes a key that
 * includes the private part, checks the group values, passes a message through splitBlocks on the
 * owning engine, and recovers it with joinBlocks on a second engine given the same key. Error
 * cases cover an over-long message and joinBlocks with public parameters only.
 */
package WelraTec;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class CryptoTest {

	@Test
	void elGamalRoundTripAndErrors() throws Exception {
		ElGamalEngine owner = new ElGamalEngine();
		// true returns the parameters with the private key; false, used for publicOnly, returns
		// the public parts only.
		ElGamalParams key = owner.getParameters(true);
		// a safe prime p = 2q + 1, and a generator of the whole group: g^2 and g^q are not 1
		BigInteger p = new BigInteger(1, key.modulus), q = p.shiftRight(1), g = new BigInteger(1, key.generator);
		assertTrue(q.isProbablePrime(50));
		assertNotEquals(BigInteger.ONE, g.modPow(BigInteger.TWO, p));
		assertNotEquals(BigInteger.ONE, g.modPow(q, p));
		byte[] message = "attack at dawn".getBytes(StandardCharsets.UTF_8);
		byte[][] parts = owner.splitBlocks(message);

		ElGamalEngine receiver = new ElGamalEngine();
		receiver.setKey(key);
		// The receiver holds only the copied key parameters, so recovering the message shows they
		// are enough for joinBlocks.
		assertArrayEquals(message, receiver.joinBlocks(parts));

		assertEquals("Message too long.", assertThrows(CryptoException.class,
				() -> owner.splitBlocks(new byte[128 - 10])).getMessage());
		ElGamalEngine publicOnly = new ElGamalEngine();
		publicOnly.setKey(owner.getParameters(false));
		assertEquals("Cannot decrypt without a private key.", assertThrows(CryptoException.class,
				() -> publicOnly.joinBlocks(parts)).getMessage());
	}

	@Test
	void fipsProviderCreatesBcfipsAlgorithms() throws Exception {
		FipsCryptoProvider fips = new FipsCryptoProvider();
		// Names are accepted in different cases and forms: SHA-256, sha1, hmacsha512, 3des and
		// aes-gcm.
		assertEquals("SHA-256", ((ProviderHashAlgorithm) fips.createHash("SHA-256")).digest.getAlgorithm());
		assertEquals("BCFIPS", ((ProviderHashAlgorithm) fips.createHash("sha1")).digest.getProvider().getName());
		assertEquals("BCFIPS", ((FipsKeyedHashAlgorithm) fips.createKeyedHash("hmacsha512")).mac.getProvider().getName());
		assertEquals("BCFIPS", ((ProviderSymmetricAlgorithm) fips.createSymmetric("3des")).cipher.getProvider().getName());
		// aes-gcm gives an AEAD wrapper whose cipher is AES/GCM/NoPadding.
		assertEquals("AES/GCM/NoPadding", ((ProviderAeadAlgorithm) fips.createSymmetric("aes-gcm")).cipher.getAlgorithm());
		assertEquals("BCFIPS", ((FipsAsymmetricAlgorithm) fips.createAsymmetric("ecdsa")).keyPairs.getProvider().getName());
		assertEquals("BCFIPS", ((FipsRandomNumberGenerator) fips.createRandom("rng")).random.getProvider().getName());

		// md5 gets a message naming it and the FIPS mode; the other refused names are checked only
		// for the exception type.
		assertEquals("Hash algorithm \"md5\" is not supported in FIPS compliance mode.",
				assertThrows(CryptoException.class, () -> fips.createHash("md5")).getMessage());
		assertThrows(CryptoException.class, () -> fips.createHash("whirlpool"));
		assertThrows(CryptoException.class, () -> fips.createSymmetric("rc4"));
		assertThrows(CryptoException.class, () -> fips.createAsymmetric("elgamal"));
		assertThrows(CryptoException.class, () -> fips.createKeyedHash("hmacmd5"));
		assertThrows(CryptoException.class, () -> fips.createRandom("sha1prng"));
	}
}
