/*
 * Pairs two objects, passing 0 as BasePair's third argument.
 */
package WelraTec;

public class ObjectTuple extends BasePair {
    public ObjectTuple(Object first, Object second) {
        super(first, second, 0);
    }
}
