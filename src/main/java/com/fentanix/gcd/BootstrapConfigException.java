package com.fentanix.gcd;

/**
 * Thrown when the bootstrap configuration cannot be read or lacks what is asked of it.
 */
public class BootstrapConfigException extends Exception
{
    private static final long serialVersionUID = 1L;

    public BootstrapConfigException(String message)
    {
        super(message);
    }

    public BootstrapConfigException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
