package WelraTec;

/**
 * A message authentication code (keyed hash).
 */
public abstract class KeyedHashAlgorithm {
}
