package WelraTec;

/**
 * Base of the WebDAV body elements; they can be cloned.
 */
public class DavElement implements Cloneable {
}
