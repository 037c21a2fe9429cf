package WelraTec;

/**
 * An ElGamal key as unsigned big-endian numbers; privateValue is null for a public key.
 */
public class ElGamalParams {

	public byte[] modulus;
	public byte[] generator;
	public byte[] publicValue;
	public byte[] privateValue;
}
