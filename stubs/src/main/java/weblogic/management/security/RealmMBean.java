/*
 * Stand-in for the application server's configuration MBean of a security realm. Plain stand-in:
 * the server's management layer is not rebuilt.
 */
package weblogic.management.security;

/**
 * The configuration of a security realm, the parent of its providers.
 */
public interface RealmMBean {
}
