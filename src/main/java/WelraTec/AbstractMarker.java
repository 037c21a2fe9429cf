/*
 * Declares an empty abstract class with no fields or methods.
 */
package WelraTec;

public abstract class AbstractMarker {

}
