/*
 * Stand-in for the application server's binder of an authentication provider's configured
 * attributes. Plain stand-in: the server's configuration loader is not rebuilt; this binder binds
 * the control flag that every authentication provider has.
 */
package weblogic.management.security.authentication;

import javax.management.InvalidAttributeValueException;

import weblogic.descriptor.DescriptorBean;
import weblogic.utils.codegen.AttributeBinder;

/**
 * Binds the attributes of an authentication provider's configuration bean. A provider's binder
 * binds its own attributes and passes the others here.
 */
public class AuthenticatorMBeanBinder implements AttributeBinder {

    private final DescriptorBean bean;

    protected AuthenticatorMBeanBinder(DescriptorBean bean) {
        this.bean = bean;
    }

    /** The bean the attributes are bound to. */
    public DescriptorBean getBean() {
        return bean;
    }

    /**
     * Binds "ControlFlag".
     * @throws IllegalArgumentException for a bad control flag or an attribute the provider does
     *     not have
     */
    public AttributeBinder bindAttribute(String name, Object value) throws IllegalArgumentException {
        if (!"ControlFlag".equals(name))
            throw new IllegalArgumentException("unknown attribute: " + name);
        try {
            ((AuthenticatorMBeanImpl) bean).setControlFlag((String) value);
        } catch (InvalidAttributeValueException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
        return this;
    }
}
