package WelraTec;

/**
 * A component of the storage layer.
 */
public interface DataComponent {
}
