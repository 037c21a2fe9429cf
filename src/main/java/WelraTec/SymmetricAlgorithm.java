package WelraTec;

/**
 * A secret-key cipher.
 */
public abstract class SymmetricAlgorithm {
}
