package WelraTec;

/**
 * A source of random bytes.
 */
public abstract class RandomNumberGenerator {
}
