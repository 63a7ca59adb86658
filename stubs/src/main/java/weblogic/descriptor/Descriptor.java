/*
 * Stand-in for the application server's configuration descriptor, the tree of beans read from one
 * configuration. Plain stand-in: the server's descriptor framework is not rebuilt.
 */
package weblogic.descriptor;

import java.io.Serializable;

/**
 * A configuration descriptor: the root bean of a tree of beans.
 */
public class Descriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    private DescriptorBean rootBean;

    /** The root bean, or null before one is tied to this descriptor. */
    public DescriptorBean getRootBean() {
        return rootBean;
    }

    /** Ties the root bean to this descriptor. */
    public void setRootBean(DescriptorBean rootBean) {
        this.rootBean = rootBean;
    }
}
