package WelraTec;

/**
 * The SQL engine environment the date literal handlers are made for.
 */
public interface SqlEnvironment {
}
