/*
 * Stand-in for the application server's marker interface of generated management MBeans. Plain
 * stand-in: the server's management layer is not rebuilt.
 */
package weblogic.management.commo;

/**
 * Marks the management interface of a generated MBean.
 */
public interface StandardInterface {
}
