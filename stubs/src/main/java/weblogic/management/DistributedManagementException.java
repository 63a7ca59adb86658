/*
 * Stand-in for the application server's exception for a management change that failed on some
 * servers. Plain stand-in: the server's management layer is not rebuilt.
 */
package weblogic.management;

/**
 * A management operation failed on one or more servers of a domain.
 */
public class DistributedManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public DistributedManagementException(String message) {
        super(message);
    }
}
