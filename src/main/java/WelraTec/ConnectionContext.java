package WelraTec;

/**
 * The connection a piece of code runs under.
 */
public interface ConnectionContext {
}
