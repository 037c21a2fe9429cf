package WelraTec;

/**
 * The properties a connection was opened with.
 */
public interface ConnectionProperties extends ConnectionSettings {
}
