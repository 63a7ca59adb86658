/*
 * Stand-in for the application server's interface that binds configured attribute values to a
 * bean. Plain stand-in: the server's configuration loader is not rebuilt.
 */
package weblogic.utils.codegen;

/**
 * Binds a configured attribute, by name, to the typed setter of a bean.
 */
public interface AttributeBinder {

    /**
     * Binds one attribute.
     * @return the binder that took the value
     * @throws IllegalArgumentException if the value does not fit the attribute
     */
    AttributeBinder bindAttribute(String name, Object value) throws IllegalArgumentException;
}
