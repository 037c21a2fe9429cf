package WelraTec;

/**
 * Base of the encoding and parsing components.
 */
public class ComponentBase {
}
