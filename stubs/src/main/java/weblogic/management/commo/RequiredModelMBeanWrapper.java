/*
 * Stand-in for the application server's model MBean wrapper around a configuration bean. Plain
 * stand-in: the server's management layer (and its JMX registration) is not rebuilt; the wrapper
 * only holds the bean.
 */
package weblogic.management.commo;

import java.io.Serializable;

import weblogic.descriptor.DescriptorBean;

/**
 * Wraps a configuration bean as an MBean instance.
 */
public class RequiredModelMBeanWrapper implements CommoMBeanInstance, Serializable {

    private static final long serialVersionUID = 1L;

    private final DescriptorBean bean;

    public RequiredModelMBeanWrapper(DescriptorBean bean) {
        this.bean = bean;
    }

    public DescriptorBean getBean() {
        return bean;
    }
}
