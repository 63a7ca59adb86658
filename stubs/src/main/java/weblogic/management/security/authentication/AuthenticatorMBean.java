/*
 * Stand-in for the application server's configuration MBean of an authentication provider.
 * Plain stand-in: the server's management layer is not rebuilt.
 */
package weblogic.management.security.authentication;

import weblogic.management.security.ProviderMBean;

/**
 * The configuration of an authentication provider.
 */
public interface AuthenticatorMBean extends ProviderMBean {

    /**
     * How the provider's login module takes part in a login: "REQUIRED", "REQUISITE",
     * "SUFFICIENT" or "OPTIONAL".
     */
    String getControlFlag();
}
