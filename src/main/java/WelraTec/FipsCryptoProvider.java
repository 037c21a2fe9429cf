/*
 * Crypto provider that creates algorithms only for fixed, lowercase names. The constructor fills
 * five name lists. Each create method lowercases the requested name and either returns an
 * algorithm object bound to the BCFIPS provider or a Fips-specific class, or throws
 * CryptoException. The asymmetric, hash, keyed-hash and random lists both gate creation and,
 * except hashes, are returned by getters. Symmetric creation tests literal names instead of its
 * list. Callers of the getters receive the same list instances that gate creation.
 */
package WelraTec;

import java.util.List;
import java.util.Vector;

class FipsCryptoProvider extends CryptoProvider
{
	/**
	 * Entries are lowercase, so matching is case-insensitive once the input is lowercased.
	 */
	private List asymmetricNames;
	private List hashNames;
	private List keyedHashNames;
	private List randomNames;
	private List symmetricNames;

	public FipsCryptoProvider()
	{
		asymmetricNames = new Vector();
		hashNames = new Vector();
		keyedHashNames = new Vector();
		randomNames = new Vector();
		symmetricNames = new Vector();
		asymmetricNames.add("dsa");
		asymmetricNames.add("ecdsa");
		asymmetricNames.add("rsa");
		hashNames.add("sha1");
		hashNames.add("sha224");
		// Both spellings, "sha256" and "sha-256", are accepted; the spelling that was requested is
		// passed on to ProviderHashAlgorithm.
		hashNames.add("sha-224");
		hashNames.add("sha256");
		hashNames.add("sha-256");
		hashNames.add("sha384");
		hashNames.add("sha-384");
		hashNames.add("sha512");
		hashNames.add("sha-512");
		keyedHashNames.add("hmacsha1");
		keyedHashNames.add("hmacsha224");
		keyedHashNames.add("hmacsha256");
		keyedHashNames.add("hmacsha384");
		keyedHashNames.add("hmacsha512");
		// createRandom also maps "rng" to "default".
		randomNames.add("default");
		randomNames.add("nonceandiv");
		symmetricNames.add("aes");
		symmetricNames.add("aes-gcm");
		symmetricNames.add("3des");
		symmetricNames.add("tripledes");
	}

	@Override
	public String getName()
	{
		return "Example Vendor FIPS-Compliant Crypto Provider";
	}

	@Override
	public List getAsymmetricNames()
	{
		return asymmetricNames;
	}

	@Override
	public List getKeyedHashNames()
	{
		return keyedHashNames;
	}

	@Override
	public List getSymmetricNames()
	{
		return symmetricNames;
	}

	@Override
	public AsymmetricAlgorithm createAsymmetric(String name)
			throws CryptoException
	{
		// "ecdh" is accepted even though it is not in the list, so getAsymmetricNames does not
		// report it.
		String lowerName = name.toLowerCase();
		if (asymmetricNames.contains(lowerName) || lowerName.equals("ecdh"))
		{
			return new FipsAsymmetricAlgorithm(lowerName);
		}
		else
		{
			throw new CryptoException("Could not create asymmetric algorithm: \"" + name + "\" not supported.");
		}
	}

	@Override
	public HashAlgorithm createHash(String name)
			throws CryptoException
	{
		String lowerName = name.toLowerCase();
		if (hashNames.contains(lowerName))
		{
			return new ProviderHashAlgorithm(lowerName, "BCFIPS");
		}
		else
		{
			// md5 and md2 get a message about FIPS mode; every other unknown name gets the generic
			// message.
			if (lowerName.equals("md5") || lowerName.equals("md2"))
			{
				throw new CryptoException("Hash algorithm \"" + name + "\" is not supported in FIPS compliance mode.");
			}
			else
			{
				throw new CryptoException("Could not create hash algorithm: \"" + name + "\" not supported.");
			}
		}
	}

	@Override
	public HashAlgorithm createHashAlias(String name)
			throws CryptoException
	{
		// Aliases resolve exactly as createHash does.
		return createHash(name);
	}

	@Override
	public KeyedHashAlgorithm createKeyedHash(String name)
			throws CryptoException
	{
		String lowerName = name.toLowerCase();
		if (keyedHashNames.contains(lowerName))
		{
			return new FipsKeyedHashAlgorithm(lowerName);
		}
		else
		{
			throw new CryptoException("Could not create keyed hash algorithm: \"" + name + "\" not supported.");
		}
	}

	@Override
	public RandomNumberGenerator createRandom(String name)
			throws CryptoException
	{
		String lowerName = name.toLowerCase();
		// For example, "RNG" becomes "default".
		if (lowerName.equals("rng"))
		{
			lowerName = "default";
		}
		if (randomNames.contains(lowerName))
		{
			return new FipsRandomNumberGenerator(lowerName);
		}
		else
		{
			throw new CryptoException("Could not create random number generator: \"" + name + "\" not supported.");
		}
	}

	@Override
	public SymmetricAlgorithm createSymmetric(String name)
			throws CryptoException
	{
		String lowerName = name.toLowerCase();
		// "aesgcm" and "aes-ccm" are accepted although they are absent from symmetricNames. The
		// GCM and CCM names yield an AEAD object.
		if ((lowerName.equals("aes") || lowerName.equals("3des") || lowerName.equals("tripledes")))
		{
			return new ProviderSymmetricAlgorithm(lowerName, "BCFIPS");
		}
		if ((lowerName.equals("aes-gcm") || lowerName.equals("aesgcm") || lowerName.equals("aes-ccm")))
		{
			return new ProviderAeadAlgorithm(lowerName, "BCFIPS");
		}
		else
		{
			throw new CryptoException("Could not create symmetric algorithm: \"" + name + "\" not supported.");
		}
	}
}
