/*
 * Looks up a BCFIPS HMAC when built and keeps it; a failed lookup becomes a CryptoException naming
 * the algorithm.
 */
package WelraTec;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

/**
 * An HMAC ("hmacsha256") of the BCFIPS provider.
 */
public class FipsKeyedHashAlgorithm extends KeyedHashAlgorithm {

	final Mac mac;

	public FipsKeyedHashAlgorithm(String name) throws CryptoException {
		try {
			// Keeps what follows the first seven characters, so "hmacsha256" asks for
			// "HmacSHA256".
			mac = Mac.getInstance("HmacSHA" + name.substring(7), CryptoUtils.provider("BCFIPS"));
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Keyed hash algorithm \"" + name + "\" is not available: " + Strings.errorMessage(e));
		}
	}
}
