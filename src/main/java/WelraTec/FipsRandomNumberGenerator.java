/*
 * Looks up a BCFIPS SecureRandom when built and keeps it; a failed lookup becomes a
 * CryptoException naming the generator.
 */
package WelraTec;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Locale;

/**
 * A random number generator ("default" or "nonceandiv") of the BCFIPS provider.
 */
public class FipsRandomNumberGenerator extends RandomNumberGenerator {

	final SecureRandom random;

	public FipsRandomNumberGenerator(String name) throws CryptoException {
		try {
			// Upper-cases with the root locale, so "default" asks for "DEFAULT" whatever the
			// system locale is.
			random = SecureRandom.getInstance(name.toUpperCase(Locale.ROOT), CryptoUtils.provider("BCFIPS"));
		} catch (GeneralSecurityException e) {
			throw new CryptoException("Random number generator \"" + name + "\" is not available: " + Strings.errorMessage(e));
		}
	}
}
