/*
 * Stand-in for the application server's configuration MBean of a security provider. Plain
 * stand-in: the server's management layer is not rebuilt.
 */
package weblogic.management.security;

/**
 * The configuration of a security provider.
 */
public interface ProviderMBean {

    /** The provider's name, unique in its realm. */
    String getName();
}
