package com.fentanix.apiimpl.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Bytes encrypted with a generated key decrypt back to the same bytes, also in a mode that takes
 * an initialization vector.
 */
public class CryptoTest {

  @Test
  public void aModeWithAnInitializationVectorDecryptsBack() {
    Crypto c = new Crypto();
    c.init("AES/CBC/PKCS5Padding", 128);
    c.generateSymmetricKey();
    byte[] plain = "identity token".getBytes(StandardCharsets.UTF_8);
    byte[] enc = Crypto.encryptBytes("AES/CBC/PKCS5Padding", c.getKey(), plain);
    assertArrayEquals(plain, Crypto.decryptBytes("AES/CBC/PKCS5Padding", c.getKey().getEncoded(), enc));
  }
}
