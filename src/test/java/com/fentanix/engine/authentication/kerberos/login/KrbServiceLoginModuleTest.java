package com.fentanix.engine.authentication.kerberos.login;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.Test;

/**
 * The login module as a container drives it, with a user's service ticket from a real KDC: the
 * service account logs in from its keytab and the JDK's GSS acceptor checks the ticket.
 */
public class KrbServiceLoginModuleTest {

  @Test
  public void serviceTicketIsAcceptedAndItsLoginCachedForItsConfiguration() throws Exception {
    byte[] token = TestKdc.token(TestKdc.WEB);
    Map<String, String> web = TestKdc.options(TestKdc.WEB);

    Subject subject = new Subject();
    KrbServiceLoginModule lm = module(subject, web, token);
    assertTrue(lm.login());
    assertTrue(lm.commit());
    assertEquals(TestKdc.USER, subject.getPrincipals().iterator().next().getName());

    // Sent again (the acceptor would take it for a replay): answered from the cache.
    assertTrue(module(new Subject(), web, token).login());
    // Another configuration's service account: its key does not open the ticket.
    assertThrows(FailedLoginException.class,
        () -> module(new Subject(), TestKdc.options(TestKdc.ARCHIVE), token).login());
  }

  private static KrbServiceLoginModule module(Subject subject, Map<String, String> options,
      byte[] token) {
    KrbServiceLoginModule lm = new KrbServiceLoginModule();
    lm.initialize(subject, callbacks -> {
      ((NameCallback) callbacks[0]).setName("client");
      ((PasswordCallback) callbacks[1]).setPassword(
          Base64.getEncoder().encodeToString(token).toCharArray());
    }, new HashMap<>(), options);
    return lm;
  }
}
