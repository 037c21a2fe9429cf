package WelraTec;

import java.util.ArrayList;

/**
 * The arguments of a call, in order; elements may be null.
 */
public class ArgumentList<T> extends ArrayList<T> {
}
