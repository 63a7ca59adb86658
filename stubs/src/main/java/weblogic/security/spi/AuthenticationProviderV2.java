/*
 * Stand-in for the application server's security provider interface for authentication
 * providers. Plain stand-in: the server that loads providers is not rebuilt.
 */
package weblogic.security.spi;

import javax.security.auth.login.AppConfigurationEntry;

import weblogic.management.security.ProviderMBean;

/**
 * An authentication provider: the server initializes it with its configuration MBean and asks it
 * for the login module configurations it runs.
 */
public interface AuthenticationProviderV2 {

    /** Sets the provider up from its configuration. */
    void initialize(ProviderMBean providerMBean, SecurityServices securityServices);

    /** The provider's description. */
    String getDescription();

    /** Releases what the provider holds. */
    void shutdown();

    /** The configuration of the login module that authenticates a credential. */
    AppConfigurationEntry getLoginModuleConfiguration();

    /** The configuration of the login module that completes an identity assertion. */
    AppConfigurationEntry getAssertionModuleConfiguration();

    /** The validator of the principals this provider creates. */
    PrincipalValidator getPrincipalValidator();

    /** The provider's identity asserter, or null if it has none. */
    IdentityAsserterV2 getIdentityAsserter();
}
