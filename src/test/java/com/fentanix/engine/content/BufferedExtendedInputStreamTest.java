package com.fentanix.engine.content;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.util.ExtendedInputStream;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A buffered stream over a content file reads, skips and moves back and forth, and returns the
 * bytes that stand at its logical position.
 */
public class BufferedExtendedInputStreamTest {

  static {
    // The engine's logger names the server it runs in; a plain JVM has none.
    System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
    System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
  }

  private static byte[] data(int n) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++)
      b[i] = (byte) (i * 7 + i / 256);
    return b;
  }

  private static byte[] read(InputStream in, int n) throws Exception {
    byte[] b = new byte[n];
    assertEquals(n, in.read(b, 0, n));
    return b;
  }

  private static byte[] slice(byte[] b, int from, int n) {
    byte[] r = new byte[n];
    System.arraycopy(b, from, r, 0, n);
    return r;
  }

  @Test
  public void readsSkipsAndPositionsOverAContentFile(@TempDir Path dir) throws Exception {
    byte[] content = data(1000);
    Path f = dir.resolve("element");
    Files.write(f, content);
    InputStream s = BufferedExtendedInputStream.getInstance(
        new ExtendedFileInputStream(new FileInputStream(f.toFile())), content.length, 100);
    ExtendedInputStream ext = assertInstanceOf(ExtendedInputStream.class, s);
    // a read across two prefetches
    assertArrayEquals(slice(content, 0, 150), read(s, 150));
    // skip inside the buffer, then past it
    assertEquals(20, s.skip(20));
    assertArrayEquals(slice(content, 170, 5), read(s, 5));
    assertEquals(300, s.skip(300));
    assertArrayEquals(slice(content, 475, 10), read(s, 10));
    // back inside the held buffer, then back beyond it
    ext.position(480);
    assertArrayEquals(slice(content, 480, 10), read(s, 10));
    ext.position(3);
    assertArrayEquals(slice(content, 3, 120), read(s, 120));
    s.close();
  }

  @Test
  public void skipPastTheEndCountsOnlyTheBytesThatWereThere(@TempDir Path dir) throws Exception {
    byte[] content = data(1000);
    Path f = dir.resolve("element");
    Files.write(f, content);
    InputStream s = BufferedExtendedInputStream.getInstance(
        new ExtendedFileInputStream(new FileInputStream(f.toFile())), content.length, 100);
    read(s, 10);
    assertEquals(990, s.skip(5000));
    assertEquals(-1, s.read(new byte[4], 0, 4));
    ((ExtendedInputStream) s).position(995);
    byte[] b = new byte[20];
    assertEquals(5, s.read(b, 0, 20));
    assertArrayEquals(slice(content, 995, 5), slice(b, 0, 5));
    assertEquals(0, s.read(b, 0, 0));
  }

  @Test
  public void overAPlainStreamItIsNotOfferedAsPositionable() throws Exception {
    byte[] content = data(500);
    InputStream s = BufferedExtendedInputStream.getInstance(new ByteArrayInputStream(content), 500, 64);
    assertFalse(s instanceof ExtendedInputStream);
    assertArrayEquals(slice(content, 0, 200), read(s, 200));
    assertEquals(100, s.skip(100));
    byte[] rest = new byte[400];
    assertEquals(200, s.read(rest, 0, 400));
    assertArrayEquals(slice(content, 300, 200), slice(rest, 0, 200));
    assertEquals(-1, s.read(rest, 0, 1));
  }
}
