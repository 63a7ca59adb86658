/*
 * Stand-in for the application server's configuration bean interface. Plain stand-in: the
 * server's descriptor framework is not rebuilt.
 */
package weblogic.descriptor;

/**
 * A bean of a configuration descriptor tree.
 */
public interface DescriptorBean {

    /** The descriptor whose tree holds this bean. */
    Descriptor getDescriptor();

    /** The bean that holds this one, or null for a root bean. */
    DescriptorBean getParentBean();
}
