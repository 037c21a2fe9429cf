/*
 * Obtains an AES cipher without padding from the named provider. It uses CCM when the algorithm
 * name ends in "ccm" and GCM for any other name.
 */
package WelraTec;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * An authenticated AES cipher ("aes-gcm"/"aesgcm" or "aes-ccm") of the named JCA provider.
 */
public class ProviderAeadAlgorithm extends SymmetricAlgorithm {

	final Cipher cipher;

	public ProviderAeadAlgorithm(String name, String provider) throws CryptoException {
		String mode = name.endsWith("ccm") ? "CCM" : "GCM";
		try {
			cipher = Cipher.getInstance("AES/" + mode + "/NoPadding", CryptoUtils.provider(provider));
		} catch (GeneralSecurityException e) {
			// An unavailable mode or provider is reported as a CryptoException that names the
			// requested algorithm.
			throw new CryptoException("Symmetric algorithm \"" + name + "\" is not available: " + Strings.errorMessage(e));
		}
	}
}
