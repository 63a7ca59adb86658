/*
 * Builds the provider from attributes bound through the MBean binder, takes the JAAS login module
 * entry it derives, and runs a LoginContext whose configuration holds only that entry. The
 * callback handler answers with the name "client" and, as the password, a Base64-encoded service
 * ticket for the test KDC's web account. The login must leave the KDC's test user as the subject's
 * first principal.
 */
package com.fentanix.engine.authentication.kerberos.provider_wl;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.engine.authentication.kerberos.login.TestKdc;

import java.util.Base64;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.junit.jupiter.api.Test;

/**
 * The provider as the server drives it: its configured attributes make the login configuration,
 * which logs a user in with a service ticket from a real KDC.
 */
public class EngineKerberosServiceAuthenticationProviderImplTest {

  @Test
  public void loginConfigurationLogsTheTicketsUserIn() throws Exception {
    // The service account name and keytab path come from the test KDC's web account, the same
    // account the ticket below is issued for.
    Map<String, String> account = TestKdc.options(TestKdc.WEB);
    EngineKerberosServiceAuthenticatorMBeanBinder binder = new EngineKerberosServiceAuthenticatorMBeanBinder();
    binder.bindAttribute("ControlFlag", "required");
    binder.bindAttribute("ServiceAccountName", account.get("serviceAccountName"));
    binder.bindAttribute("KeytabPath", account.get("keytabPath"));
    EngineKerberosServiceAuthenticationProviderImpl provider = new EngineKerberosServiceAuthenticationProviderImpl();
    // initialize has to run before getLoginModuleConfiguration, which builds the entry from the
    // bound attributes; the second argument is passed as null.
    provider.initialize((EngineKerberosServiceAuthenticatorMBean) binder.getBean(), null);
    AppConfigurationEntry entry = provider.getLoginModuleConfiguration();

    // The raw ticket bytes go through the PasswordCallback, which carries only chars, so they are
    // passed as Base64 text.
    char[] token = Base64.getEncoder().encodeToString(TestKdc.token(TestKdc.WEB)).toCharArray();
    // The handler casts by position, so the module must ask for a NameCallback first and a
    // PasswordCallback second; any other order throws ClassCastException.
    LoginContext lc = new LoginContext("engine", new Subject(), callbacks -> {
      ((NameCallback) callbacks[0]).setName("client");
      ((PasswordCallback) callbacks[1]).setPassword(token);
    }, new Configuration() {
      // Any application name gets the provider's single entry, so the name "engine" given above is
      // never looked up.
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return new AppConfigurationEntry[] {entry};
      }
    });
    lc.login();
    assertEquals(TestKdc.USER, lc.getSubject().getPrincipals().iterator().next().getName());
  }
}
