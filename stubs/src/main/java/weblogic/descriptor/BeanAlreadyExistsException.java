/*
 * Stand-in for the application server's exception for a configuration bean whose name is taken.
 * Plain stand-in: the server's descriptor framework is not rebuilt.
 */
package weblogic.descriptor;

/**
 * A bean of the same name already exists where a bean was to be named or added.
 */
public class BeanAlreadyExistsException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BeanAlreadyExistsException(String message) {
        super(message);
    }
}
