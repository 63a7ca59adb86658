/*
 * Stand-in for the application server's implementation base class ("customizer") of an
 * authentication provider's MBean. Plain stand-in: the server's management layer is not rebuilt.
 */
package weblogic.management.security.authentication;

import java.io.Serializable;

import javax.management.MBeanException;

import weblogic.descriptor.DescriptorBean;
import weblogic.management.commo.CommoMBeanInstance;
import weblogic.management.security.RealmMBean;

/**
 * What an authentication provider's MBean computes rather than stores, such as its realm.
 */
public class AuthenticatorImpl implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CommoMBeanInstance commoBase;

    /**
     * @param commoBase the MBean instance
     * @throws MBeanException if there is no instance
     */
    public AuthenticatorImpl(CommoMBeanInstance commoBase) throws MBeanException {
        if (commoBase == null)
            throw new MBeanException(new IllegalArgumentException("no MBean instance"));
        this.commoBase = commoBase;
    }

    /** The realm that holds the provider: its parent bean, or null if it is in no realm. */
    public RealmMBean getRealm() {
        DescriptorBean parent = commoBase.getBean().getParentBean();
        return (parent instanceof RealmMBean) ? (RealmMBean) parent : null;
    }
}
