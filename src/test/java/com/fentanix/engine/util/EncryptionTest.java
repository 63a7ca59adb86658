/*
 * Tests Encryption's master-key operations against a throwaway bootstrap configuration. Before
 * each test a random 16-byte key is written, Base64 encoded, to a temporary properties file. The
 * file's path is set in the property BootstrapConfig reads, and its cached configuration is
 * cleared by reflection so the new file is loaded. After each test both are undone. The tests
 * cover a round trip, null, empty and damaged input, and encrypting with no key.
 */
package com.fentanix.engine.util;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.gcd.BootstrapConfig;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Values the engine persists (passwords) are encrypted with the master key of the installation's
 * bootstrap configuration and decrypted back to characters.
 */
public class EncryptionTest {

    static {
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    /**
     * Nulls the cached static configuration so the next access reads whatever file the property
     * names.
     */
    private static void forgetBootstrap() throws Exception {
        Field f = BootstrapConfig.class.getDeclaredField("globalProperties");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** An installation whose bootstrap configuration holds a fresh random AES master key. */
    @BeforeEach
    public void installation() throws Exception {
        // 16 bytes is an AES-128 key.
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        File file = File.createTempFile("bootstrap", ".properties");
        file.deleteOnExit();
        try (FileWriter w = new FileWriter(file)) {
            w.write("MasterKey=" + Base64.getEncoder().encodeToString(key) + "\n");
        }
        System.setProperty(BootstrapConfig.FILE_PROPERTY, file.getPath());
        forgetBootstrap();
    }

    @AfterEach
    public void forget() throws Exception {
        System.clearProperty(BootstrapConfig.FILE_PROPERTY);
        forgetBootstrap();
    }

    @Test
    public void aPasswordIsEncryptedAndDecodedBack() {
        byte[] plain = "pässwörd ✓".getBytes(StandardCharsets.UTF_8);
        byte[] enc = Encryption.masterEncrypt(plain);
        // the caller's plain text does not linger
        assertArrayEquals(new byte[plain.length], plain);
        // The same ciphertext decrypts to both a String and a char array.
        assertEquals("pässwörd ✓", Encryption.masterDecryptDecodeString(enc));
        assertArrayEquals("pässwörd ✓".toCharArray(), Encryption.masterDecryptDecode(enc));
    }

    @Test
    public void undecryptableValuesAreReportedAsBadValues() throws Exception {
        // Null and empty input give null instead of an error.
        assertNull(Encryption.masterDecryptDecode(null));
        assertNull(Encryption.masterDecryptDecode(new byte[0]));
        assertNull(Encryption.masterDecryptDecodeString(new byte[0]));

        byte[] enc = Encryption.masterEncrypt("secret".getBytes(StandardCharsets.UTF_8));
        // Dropping the last byte makes the ciphertext undecryptable, which is reported as
        // E_BAD_VALUE, as is five zero bytes.
        byte[] cut = Arrays.copyOf(enc, enc.length - 1);
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class,
            () -> Encryption.masterDecryptDecode(cut));
        assertEquals(ExceptionCode.E_BAD_VALUE, e.getExceptionCode());
        e = assertThrows(EngineRuntimeException.class, () -> Encryption.masterDecryptDecodeString(new byte[5]));
        assertEquals(ExceptionCode.E_BAD_VALUE, e.getExceptionCode());

        // without a master key nothing is encrypted
        forget();
        // forget() clears both the file property and the cache, so no key is found and the error
        // surfaces as E_UNEXPECTED_EXCEPTION.
        e = assertThrows(EngineRuntimeException.class, () -> Encryption.masterEncrypt(new byte[] { 1 }));
        assertEquals(ExceptionCode.E_UNEXPECTED_EXCEPTION, e.getExceptionCode());
    }
}
