/*
 * Exercises Der, DerWalker and DerDump on real encodings made once at class setup: a one-day EC
 * key pair from keytool in a PKCS#12 file, and its certificate encoded as a PKCS#7 path. The tests
 * parse these bytes and check the round trip. They walk to elements by crumb paths, replace one,
 * and reparse the result with CertificateFactory. They also check the dump text. Smaller tests use
 * hand-built bytes for OIDs, indefinite lengths and wide tag labels. Every test that reads
 * keyStore or pkcs7 depends on the @BeforeAll method having run.
 */
package com.fentanix.engine.authentication.kerberos.asn1;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reads, walks, patches and dumps real encodings: a key store and a self-signed certificate made
 * by the JDK's keytool, and that certificate as a PKCS#7 certificate path, whose digest algorithms
 * and signer infos are empty SETs.
 */
public class DerTest implements DerConstants {

  @TempDir
  static Path dir;

  private static byte[] keyStore;
  private static byte[] pkcs7;

  @BeforeAll
  static void makeCertificate() throws Exception {
    Path ks = dir.resolve("ks.p12");
    Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
        + File.separator + "keytool", "-genkeypair", "-alias", "engine", "-keyalg", "EC",
        "-dname", "CN=engine.example.com, O=Example", "-validity", "1",
        "-keystore", ks.toString(), "-storepass", "changeit").redirectErrorStream(true).start();
    // Reads the merged output to its end before waitFor, so the child cannot stall on a full pipe.
    p.getInputStream().readAllBytes();
    assertEquals(0, p.waitFor());
    keyStore = Files.readAllBytes(ks);
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new ByteArrayInputStream(keyStore)) {
      store.load(in, "changeit".toCharArray());
    }
    // A path of the one certificate; its PKCS7 form has empty digest algorithm and signer info
    // SETs.
    pkcs7 = CertificateFactory.getInstance("X.509")
        .generateCertPath(List.of(store.getCertificate("engine"))).getEncoded("PKCS7");
  }

  @Test
  public void certificatePathIsReadWalkedPatchedAndDumped() throws Exception {
    Der root = new Der(pkcs7);
    // Byte-for-byte round trip before any change.
    assertArrayEquals(pkcs7, root.toBytes());

    DerWalker walker = new DerWalker(root);
    // The digest algorithms SET, which has no children.
    Der digestAlgorithms = walker.findNextCrumbs("@0/0/@1/");
    assertEquals(0, digestAlgorithms.getConstructedContent().length);
    assertEquals("2.5.4.3", walker.findNextCrumbs("@0/0/0/@0/@5/@1/@0/@0").getStringContent());
    assertEquals("engine.example.com", walker.next().getStringContent());
    // The new string is longer, so the reparse below gets this name only if toBytes re-encodes the
    // enclosing lengths to match.
    walker.replace(new Der(PRINTABLE_STRING_TYPE, "archive.engineering.example.com"));

    X509Certificate patched = (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertPath(new ByteArrayInputStream(root.toBytes()), "PKCS7").getCertificates().get(0);
    assertEquals("CN=archive.engineering.example.com,O=Example",
        patched.getSubjectX500Principal().getName());

    String dump = DerDump.dump(root);
    // Dump lines end in CRLF and nest with ".  " per level; the empty digest algorithm SET shows
    // as 0 bytes.
    assertTrue(dump.contains("\r\n.  .  Set (0 bytes) -->"), dump);
    assertTrue(dump.contains("= \"archive.engineering.example.com\""), dump);
    // The key's friendly name in the key store.
    assertTrue(DerDump.dump(new Der(keyStore)).contains(" BMP String (12 bytes) "));
  }

  @Test
  public void replacingTheContentOfAnExplicitTagRootKeepsItsCrumbs() {
    // The content of the PKCS#7 ContentInfo: [0] EXPLICIT SignedData.
    Der content = new Der(pkcs7).getConstructedContent()[1];
    // The walk is rooted at the [0] element, not at the whole ContentInfo.
    DerWalker walker = new DerWalker(content);
    // Replacing the first child with a clone of itself must leave the crumbs at "0/"; the find
    // after it still reads the SignedData version, 1.
    walker.replace((Der) walker.findNextCrumbs("0/").clone());
    assertEquals("0/", walker.getCrumbs());
    assertEquals(1, walker.findNextCrumbs("0/@0").getIntContent());
  }

  @Test
  public void disposingAnIndefiniteLengthElementLeavesOthersWhole() {
    byte[] ber = {0x30, (byte) 0x80, 0x02, 0x01, 0x05, 0x00, 0x00};
    // Disposing one instance must not change the array, since a second Der built from the same
    // bytes still encodes back to it.
    new Der(ber).dispose();
    assertArrayEquals(ber, new Der(ber).toBytes());
  }

  @Test
  public void oidUnderArcTwoIsReadWithItsSecondArc() {
    assertEquals("2.999.3", new Der(new byte[] {0x06, 0x03, (byte) 0x88, 0x37, 0x03}).getStringContent());
  }

  @Test
  public void oidUnderArcTwoIsWrittenWithItsSecondArc() {
    // The write counterpart of the test above, checked against the same bytes.
    assertArrayEquals(new byte[] {0x06, 0x03, (byte) 0x88, 0x37, 0x03},
        new Der(OBJECT_IDENTIFIER_TYPE, "2.999.3").toBytes());
  }

  @Test
  public void aFindThatFailsLeavesTheWalkWhereItWas() {
    DerWalker walker = new DerWalker(new Der(pkcs7));
    walker.findNextCrumbs("@0/0/@1/");
    // A find for an index that is not there returns null, and the next find from the same place
    // still reaches the commonName OID.
    assertNull(walker.findNextCrumbs("@0/0/@9/"));
    assertEquals("2.5.4.3", walker.findNextCrumbs("@0/0/0/@0/@5/@1/@0/@0").getStringContent());
  }

  @Test
  public void dumpTakesLabelsWiderThanItsColumn() {
    // Tag number 123456789 gives labels wider than the dump's column; Date(0) as a GeneralizedTime
    // is "19700101000000Z", 15 bytes.
    String dump = DerDump.dump(new Der(SEQUENCE_TYPE, new Der[] {
        new Der(APPLICATION_CLASS | 123456789, new Der(GENERALIZED_TIME_TYPE, new Date(0))),
        new Der(APPLICATION_CLASS | 123456789, new byte[] {1, 2})}));
    assertTrue(dump.contains(".  [APPLICATION 123456789] Generalized Time (15 bytes) = "), dump);
    assertTrue(dump.contains(".  [APPLICATION 123456789] IMPLICIT (2 bytes) = 01 02\r\n"), dump);
  }
}
