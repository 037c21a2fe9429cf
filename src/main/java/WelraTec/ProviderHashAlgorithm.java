/*
 * Obtains a SHA message digest from the named provider.
 */
package WelraTec;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

/**
 * A SHA digest ("sha256" or "sha-256") of the named JCA provider.
 */
public class ProviderHashAlgorithm extends HashAlgorithm {

	final MessageDigest digest;

	public ProviderHashAlgorithm(String name, String provider) throws CryptoException {
		try {
			// Removing hyphens and then the first three characters turns both "sha256" and
			// "sha-256" into "256", so the request is for SHA-256.
			digest = MessageDigest.getInstance("SHA-" + name.replace("-", "").substring(3), CryptoUtils.provider(provider));
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Hash algorithm \"" + name + "\" is not available: " + Strings.errorMessage(e));
		}
	}
}
