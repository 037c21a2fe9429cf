package WelraTec;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.util.Locale;

/**
 * A public-key algorithm ("rsa", "dsa", "ecdsa" or "ecdh") of the BCFIPS provider, by its key pair generator.
 */
public class FipsAsymmetricAlgorithm extends AsymmetricAlgorithm {

	final KeyPairGenerator keyPairs;

	public FipsAsymmetricAlgorithm(String name) throws CryptoException {
		try {
			keyPairs = KeyPairGenerator.getInstance(name.toUpperCase(Locale.ROOT), CryptoUtils.provider("BCFIPS"));
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Asymmetric algorithm \"" + name + "\" is not available: " + Strings.errorMessage(e));
		}
	}
}
