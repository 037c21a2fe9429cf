/*
 * Obtains a CBC cipher with PKCS5 padding from the named provider. It uses AES only for the exact
 * name "aes" and DESede for any other name.
 */
package WelraTec;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * A CBC block cipher ("aes", or "3des"/"tripledes") of the named JCA provider.
 */
public class ProviderSymmetricAlgorithm extends SymmetricAlgorithm {

	final Cipher cipher;

	public ProviderSymmetricAlgorithm(String name, String provider) throws CryptoException {
		String algorithm = name.equals("aes") ? "AES" : "DESede";
		try {
			cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding", CryptoUtils.provider(provider));
		} catch (GeneralSecurityException e) {
			// An unavailable algorithm or provider is reported as a CryptoException carrying the
			// requested name.
			throw new CryptoException("Symmetric algorithm \"" + name + "\" is not available: " + Strings.errorMessage(e));
		}
	}
}
