package WelraTec;

/**
 * Base of the public-key algorithms: the key sizes it accepts and the one in use, in bits.
 */
public abstract class AsymmetricAlgorithm {

	protected KeySizeRange[] keySizes;
	protected int keySize;
}
