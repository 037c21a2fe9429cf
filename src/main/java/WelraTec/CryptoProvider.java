/*
 * Declares a provider that lists algorithm names by family and builds an algorithm from a name
 * through one factory method per kind. Each factory may throw CryptoException instead of
 * returning, and every member is left for subclasses to supply.
 */
package WelraTec;

import java.util.List;

/**
 * A source of cryptographic algorithms, created by name.
 */
public abstract class CryptoProvider {

	public abstract String getName();

	/**
	 * The lists are raw, so their element type is not fixed by these signatures.
	 */
	public abstract List getAsymmetricNames();

	public abstract List getKeyedHashNames();

	public abstract List getSymmetricNames();

	public abstract AsymmetricAlgorithm createAsymmetric(String name) throws CryptoException;

	public abstract HashAlgorithm createHash(String name) throws CryptoException;

	public abstract HashAlgorithm createHashAlias(String name) throws CryptoException;

	public abstract KeyedHashAlgorithm createKeyedHash(String name) throws CryptoException;

	public abstract RandomNumberGenerator createRandom(String name) throws CryptoException;

	public abstract SymmetricAlgorithm createSymmetric(String name) throws CryptoException;
}
