/*
 * Checks two halves of bootstrap handling. Reading a properties file named by a system property
 * yields the connection names and domain type, while encodeKey, decodeKey and the cryptography
 * constructor throw BootstrapConfigException when no usable master key is present. Each test is
 * followed by forget, which resets the state the configuration keeps between calls.
 */
package com.fentanix.gcd;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The bootstrap configuration gives the domain database's data sources; the object-store key
 * protection and the server secrets refuse to work without the installation's master key.
 */
public class BootstrapConfigTest {

  @AfterEach
  public void forget() throws Exception {
    System.clearProperty(BootstrapConfig.FILE_PROPERTY);
    // getGlobalProperties caches what it loads in this static field; setting it back to null makes
    // the next test load again instead of seeing the file from a previous test.
    Field f = BootstrapConfig.class.getDeclaredField("globalProperties");
    f.setAccessible(true);
    f.set(null, null);
  }

  @Test
  public void configurationIsReadButKeysAreRefusedWithoutAMasterKey() throws Exception {
    // With the file property unset and nothing cached, reading the configuration throws rather
    // than returning empty properties.
    assertThrows(BootstrapConfigException.class, BootstrapConfig::getGlobalProperties);

    File file = File.createTempFile("bootstrap", ".properties");
    file.deleteOnExit();
    try (FileWriter w = new FileWriter(file)) {
      // The trailing spaces after jdbc/gcd and the empty DomainType test parsing: the assertions
      // below expect the value trimmed to "jdbc/gcd" and an empty domain type read as 0.
      w.write("GCDConnection = jdbc/gcd  \nGCDXAConnection=jdbc/gcdXA\nDomainType=\n");
    }
    System.setProperty(BootstrapConfig.FILE_PROPERTY, file.getPath());
    BootstrapConfigProperties props = BootstrapConfig.getGlobalProperties();
    assertEquals("jdbc/gcd", props.getConnectionName());
    assertEquals("jdbc/gcdXA", props.getXAConnectionName());
    assertEquals(0, props.getDomainType());
    // The file names no MasterKey, so both key operations throw whatever bytes they are given.
    assertThrows(BootstrapConfigException.class, () -> BootstrapConfigPropertiesJar.encodeKey(new byte[16]));
    assertThrows(BootstrapConfigException.class, () -> BootstrapConfigPropertiesJar.decodeKey(new byte[32]));
  }

  @Test
  public void aMasterKeyThatIsNotAnAesKeyIsRefused() {
    // Each value is tried on its own, and its text becomes the failure message so a failing case
    // is named.
    for (String bad : new String[] { "  ", "not base64!", "AAAA" }) {
      Properties p = new Properties();
      p.setProperty("MasterKey", bad);
      assertThrows(BootstrapConfigException.class,
          () -> new BootstrapConfigCryptography(new BootstrapConfigProperties(p)), bad);
    }
  }
}
