/*
 * Stand-in for the application server's handle on a managed MBean instance. Plain stand-in: the
 * server's management layer is not rebuilt.
 */
package weblogic.management.commo;

import weblogic.descriptor.DescriptorBean;

/**
 * An MBean instance as the management layer hands it to the MBean's implementation class.
 */
public interface CommoMBeanInstance {

    /** The configuration bean the instance exposes. */
    DescriptorBean getBean();
}
