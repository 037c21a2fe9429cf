package WelraTec;

/**
 * A message digest.
 */
public abstract class HashAlgorithm {
}
