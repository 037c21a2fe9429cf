/*
 * Abstract asymmetric cipher contract: take ElGamal key parameters, split bytes into blocks, and
 * join blocks back into bytes.
 */
package WelraTec;

public abstract class ByteSplitCipher
		extends AsymmetricAlgorithm
{
	public abstract void setKey(ElGamalParams key)
			throws CryptoException;

	public abstract byte[] joinBlocks(byte[][] blocks)
			throws CryptoException;

	public abstract byte[][] splitBlocks(byte[] data)
			throws CryptoException;
}
