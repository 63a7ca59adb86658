/*
 * Stand-in for the application server's security services handed to providers. Plain stand-in:
 * the server is not rebuilt.
 */
package weblogic.security.spi;

/**
 * The services the server offers to a security provider at initialization.
 */
public interface SecurityServices {
}
