package com.fentanix.engine.authentication.kerberos.provider_wl;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.apiimpl.util.J2EEType;
import com.fentanix.engine.authentication.kerberos.login.KrbServiceLoginModule;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

import org.junit.jupiter.api.Test;

/**
 * The provider as the server drives it: the configured attributes are bound to its MBean, the
 * provider is initialized with it and hands the Kerberos login module its options.
 */
public class EngineKerberosServiceAuthenticationProviderImplTest {

  @Test
  public void configuredAttributesReachTheLoginModuleOptions() {
    EngineKerberosServiceAuthenticatorMBeanBinder binder = new EngineKerberosServiceAuthenticatorMBeanBinder();
    binder.bindAttribute("ControlFlag", "sufficient");
    binder.bindAttribute("ServiceAccountName", "HTTP/svc@EXAMPLE.COM");
    binder.bindAttribute("KeytabPath", "/etc/svc.keytab");
    binder.bindAttribute("UseShortNameAsPrincipal", "true");
    binder.bindAttribute("TgtLoginConfigName", "  "); // blank: left at its default

    J2EEType.setAppServerType(J2EEType.APP_SERVER_UNKNOWN);
    EngineKerberosServiceAuthenticationProviderImpl provider = new EngineKerberosServiceAuthenticationProviderImpl();
    provider.initialize((EngineKerberosServiceAuthenticatorMBean) binder.getBean(), null);

    Map<String, String> options = new HashMap<>();
    options.put("debug", "false");
    options.put("useShortNameAsPrincipal", "true");
    options.put("storeGssContext", "false");
    options.put("serviceAccountName", "HTTP/svc@EXAMPLE.COM");
    options.put("keytabPath", "/etc/svc.keytab");
    options.put("tgtLoginConfigName", "");

    AppConfigurationEntry login = provider.getLoginModuleConfiguration();
    assertEquals(KrbServiceLoginModule.class.getName(), login.getLoginModuleName());
    assertEquals(AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT, login.getControlFlag());
    assertEquals(options, login.getOptions());

    AppConfigurationEntry assertion = provider.getAssertionModuleConfiguration();
    options.put("IdentityAssertion", "true");
    assertEquals(options, assertion.getOptions());
    assertEquals(AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT, assertion.getControlFlag());
    // The login module asserts identities only on this server type.
    assertEquals(J2EEType.APP_SERVER_WEBLOGIC, J2EEType.getAppServerType());
  }
}
