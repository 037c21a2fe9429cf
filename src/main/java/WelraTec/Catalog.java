package WelraTec;

/**
 * The tables a statement refers to.
 */
public interface Catalog {

	TableRef getRoot();

	TableRef find(String key);
}
