package WelraTec;

/**
 * A failure of a cryptographic operation or of creating an algorithm.
 */
public class CryptoException extends Exception {

	public CryptoException(String message) {
		super(message);
	}
}
