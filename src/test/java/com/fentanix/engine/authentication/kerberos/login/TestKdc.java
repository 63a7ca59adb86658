package com.fentanix.engine.authentication.kerberos.login;

import com.fentanix.apiimpl.authentication.util.KrbAuthnUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;

import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * An Apache Kerby KDC in this process on loopback, started once for all tests (the JDK reads its
 * krb5.conf once): a user with a password and two service accounts with keytabs in a temp folder.
 * The names are long enough that the tokens, which carry no authorization data, reach the size
 * the login module expects of a Kerberos token.
 */
public class TestKdc {

  public static final String REALM = "ENGINEERING.CONTENT.EXAMPLE.COM";
  public static final String USER = "alice.anderson@" + REALM;
  public static final String WEB = "HTTP/content-engine.engineering.content.example.com@" + REALM;
  public static final String ARCHIVE = "HTTP/archive.engineering.content.example.com@" + REALM;

  private static File dir;

  private static synchronized File start() throws Exception {
    if (dir == null) {
      File work = Files.createTempDirectory("kdc").toFile();
      SimpleKdcServer kdc = new SimpleKdcServer();
      kdc.setWorkDir(work);
      kdc.setKdcHost("127.0.0.1");
      kdc.setKdcRealm(REALM);
      kdc.setAllowUdp(false);
      try (ServerSocket free = new ServerSocket(0)) {
        kdc.setKdcTcpPort(free.getLocalPort());
      }
      kdc.getKdcConfig().setString(KdcConfigKey.ENCRYPTION_TYPES, "aes256-cts-hmac-sha1-96");
      kdc.init(); // writes krb5.conf there and names it in java.security.krb5.conf
      kdc.start();
      kdc.createPrincipal(USER, "secret");
      kdc.createAndExportPrincipals(keytab(work, WEB), WEB);
      kdc.createAndExportPrincipals(keytab(work, ARCHIVE), ARCHIVE);
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try {
          kdc.stop();
        } catch (Exception e) {
          // ends anyway
        }
        for (File f : work.listFiles()) {
          f.delete();
        }
        work.delete();
      }));
      dir = work;
    }
    return dir;
  }

  private static File keytab(File dir, String account) {
    return new File(dir, account.substring(5, account.indexOf('.')) + ".keytab");
  }

  /** Login module options of a configuration whose service account logs in from its keytab. */
  public static Map<String, String> options(String account) throws Exception {
    return Map.of("serviceAccountName", account, "keytabPath", keytab(start(), account).getPath());
  }

  /** The user's GSS-API Kerberos token for the service, as a client's GSS-API makes it. */
  public static byte[] token(String service) throws Exception {
    start();
    Subject user = KrbAuthnUtil.tgtLogin(USER, "secret".toCharArray(), null, null, null, false);
    return Subject.doAs(user, (PrivilegedExceptionAction<byte[]>) () -> {
      GSSManager manager = GSSManager.getInstance();
      GSSContext context = manager.createContext(
          manager.createName(service, new Oid("1.2.840.113554.1.2.2.1")),
          new Oid("1.2.840.113554.1.2.2"), null, GSSContext.DEFAULT_LIFETIME);
      return context.initSecContext(new byte[0], 0, 0);
    });
  }
}
