package WelraTec;

/**
 * A schema known to the engine.
 */
public interface SchemaInfo {

	String getName();
}
