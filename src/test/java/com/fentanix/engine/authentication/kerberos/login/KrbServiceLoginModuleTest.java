package com.fentanix.engine.authentication.kerberos.login;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.engine.authentication.kerberos.asn1.Der;
import com.fentanix.engine.authentication.kerberos.asn1.DerConstants;
import com.fentanix.engine.authentication.kerberos.asn1.DerWalker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.junit.jupiter.api.Test;

/**
 * The login module as a container drives it: an asserted identity lands in the subject; a Kerberos
 * token is checked, its ticket patched to the service account before the GSS acceptor sees it;
 * other credentials are left to other modules or refused.
 */
public class KrbServiceLoginModuleTest implements DerConstants {

  private static final String KRB5_OID = "1.2.840.113554.1.2.2";

  @Test
  public void assertedIdentityIsCommittedToTheSubjectAndLoggedOut() throws Exception {
    Subject subject = new Subject();
    KrbServiceLoginModule lm = new KrbServiceLoginModule();
    CallbackHandler handler = callbacks -> ((NameCallback) callbacks[0]).setName("alice@EXAMPLE.COM");
    lm.initialize(subject, handler, new HashMap<>(),
        Map.of("IdentityAssertion", "true", "serverType", "WebLogic"));

    assertTrue(lm.login());
    assertTrue(subject.getPrincipals().isEmpty());
    assertTrue(lm.commit());
    assertEquals("alice@EXAMPLE.COM", subject.getPrincipals().iterator().next().getName());
    assertTrue(lm.logout());
    assertTrue(subject.getPrincipals().isEmpty());
  }

  @Test
  public void ticketIsPatchedToTheServiceAccountBeforeAcceptance() throws Exception {
    Configuration saved = Configuration.getConfiguration();
    Configuration.setConfiguration(new Configuration() {
      public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        return new AppConfigurationEntry[] {new AppConfigurationEntry(TgtModule.class.getName(),
            AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>())};
      }
    });
    try {
      // A bare AP-REQ is wrapped; an account without realm logs in to the ticket's realm.
      Der sent = sentToken("HTTP/svc", apReq());
      assertEquals("HTTP/svc@EXAMPLE.COM", TgtModule.loginName);
      assertEquals(KRB5_OID, new DerWalker(sent).findNextCrumbs("A0/@0").getStringContent());
      assertEquals("0:[HTTP, svc]@EXAMPLE.COM", ticketName(sent));

      // A wrapped one for an account in another realm gets that realm, in upper case.
      sent = sentToken("svc@other.org", gssToken(KRB5_OID, apReq()));
      assertEquals("svc@other.org", TgtModule.loginName);
      assertEquals("0:[svc]@OTHER.ORG", ticketName(sent));
    } finally {
      Configuration.setConfiguration(saved);
    }
  }

  @Test
  public void otherCredentialsAreLeftToOtherModulesOrRefused() throws Exception {
    // Too short, even if it looks like a GSS token: not for this module.
    assertFalse(module(Map.of(), gssToken("1.3.6.1.5.5.2", new Der(OCTET_STRING_TYPE, new byte[140])))
        .login());

    // Broken DER that does not look like a GSS token: not for this module.
    byte[] bad = apReq().toBytes();
    bad[3]++; // length one past the end
    assertFalse(module(Map.of(), bad).login());

    // A GSS token of another mechanism: refused, naming where it failed.
    LoginException e = assertThrows(LoginException.class,
        () -> module(Map.of(), gssToken("1.3.6.1.5.5.2", apReq())).login());
    assertTrue(e.getMessage().contains("A0/@0"), e.getMessage());
  }

  /** Logs in with the token for the given service account; returns the token handed to GSS. */
  private static Der sentToken(String account, Der token) throws Exception {
    KrbServiceLoginModule lm = module(
        Map.of("serviceAccountName", account, "tgtLoginConfigName", "tgt"), token.toBytes());
    // The acceptor finds no service key in the test's TGT subject.
    assertThrows(FailedLoginException.class, lm::login);
    Field f = KrbServiceLoginModule.class.getDeclaredField("apReq");
    f.setAccessible(true);
    return new Der((byte[]) f.get(lm));
  }

  /** name-type:[components]@realm of the ticket's service. */
  private static String ticketName(Der token) {
    DerWalker w = new DerWalker(token);
    String realm = w.findNextCrumbs("A0/A14/3/A1/1").getStringContent();
    int type = w.findNextCrumbs("A0/A14/3/A1/2/0").getIntContent();
    List<String> name = new ArrayList<>();
    for (Der part : w.findNextCrumbs("A0/A14/3/A1/2/1/").getConstructedContent()) {
      name.add(part.getStringContent());
    }
    return type + ":" + name + "@" + realm;
  }

  private static KrbServiceLoginModule module(Map<String, String> options, Der token) {
    return module(options, token.toBytes());
  }

  private static KrbServiceLoginModule module(Map<String, String> options, byte[] token) {
    char[] credential = Base64.getEncoder().encodeToString(token).toCharArray();
    KrbServiceLoginModule lm = new KrbServiceLoginModule();
    lm.initialize(new Subject(), callbacks -> {
      ((NameCallback) callbacks[0]).setName("client");
      ((PasswordCallback) callbacks[1]).setPassword(credential);
    }, new HashMap<>(), options);
    return lm;
  }

  /** AP-REQ for HTTP/web.example.com in EXAMPLE.COM; the encrypted parts are opaque bytes. */
  private static Der apReq() {
    Der enc = seq(ctx(0, new Der(INTEGER_TYPE, 18)), ctx(2, new Der(OCTET_STRING_TYPE, new byte[320])));
    Der sname = seq(ctx(0, new Der(INTEGER_TYPE, 2)),
        ctx(1, seq(new Der(GENERAL_STRING_TYPE, "HTTP"), new Der(GENERAL_STRING_TYPE, "web.example.com"))));
    Der ticket = new Der(APPLICATION_CLASS | 1, seq(ctx(0, new Der(INTEGER_TYPE, 5)),
        ctx(1, new Der(GENERAL_STRING_TYPE, "EXAMPLE.COM")), ctx(2, sname), ctx(3, enc)));
    return new Der(APPLICATION_CLASS | 14, seq(ctx(0, new Der(INTEGER_TYPE, 5)),
        ctx(1, new Der(INTEGER_TYPE, 14)), ctx(2, new Der(BIT_STRING_TYPE, new byte[5])),
        ctx(3, ticket), ctx(4, enc)));
  }

  /** GSS-API framing: mechanism OID, token id 01 00, inner token. */
  private static Der gssToken(String oid, Der inner) {
    return new Der(APPLICATION_CLASS, new Der[] {
        new Der(OBJECT_IDENTIFIER_TYPE, oid), new Der(BOOLEAN_TYPE, new byte[0]), inner});
  }

  private static Der ctx(int n, Der der) {
    return new Der(CONTEXT_SPECIFIC_CLASS | n, der);
  }

  private static Der seq(Der... ders) {
    return new Der(SEQUENCE_TYPE, ders);
  }

  /** TGT login of the test: the principal asked for, with no keys. */
  public static class TgtModule implements LoginModule {
    static String loginName;
    private Subject subject;
    private CallbackHandler handler;

    public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> shared,
        Map<String, ?> options) {
      this.subject = subject;
      this.handler = handler;
    }

    public boolean login() throws LoginException {
      NameCallback name = new NameCallback("name");
      try {
        handler.handle(new NameCallback[] {name});
      } catch (Exception e) {
        throw new LoginException(e.toString());
      }
      loginName = name.getName();
      subject.getPrincipals().add(new KerberosPrincipal(loginName));
      return true;
    }

    public boolean commit() { return true; }

    public boolean abort() { return true; }

    public boolean logout() { return true; }
  }
}
