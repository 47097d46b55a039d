package component;

/**
 * Reports that a component's state could not be changed.
 */
public class ComponentException extends Exception {
}
