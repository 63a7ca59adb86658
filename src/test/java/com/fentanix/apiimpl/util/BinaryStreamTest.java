/*
 * Round-trips values through BinaryOutputStream and BinaryInputStream over Java object streams,
 * writing a version short ahead of the payload and reading it back to pick the reader. The tests
 * cover a document with cached properties and dirty flags, and a duplicate-object cache that sends
 * a repeated object as a back-reference. They also show how replacing or disabling that cache
 * sends the object in full, and how typed reads treat ids, longs, null and an unknown tag.
 */
package com.fentanix.apiimpl.util;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.transport.DuplicateObjectCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

import org.junit.jupiter.api.Test;

/**
 * Engine objects travel through the binary streams as the replication serializer sends them: the
 * version first, then tagged objects; an object met again is sent as a reference to the first.
 */
public class BinaryStreamTest {

  /**
   * A shared object store that owns every test document; it is built with a null connection.
   */
  private static final ObjectStoreImpl OS =
      (ObjectStoreImpl) ObjectFactory.getInstance((ConnectionImpl) null, "ObjectStore", null, Id.createId(), null);

  /**
   * Lets each test pass its payload as a lambda that may throw IOException, which a plain Consumer
   * could not.
   */
  interface Writer {
    void write(BinaryOutputStream tos) throws IOException;
  }

  /**
   * Writes version 10 before handing the stream to the writer. On reading, that short is taken
   * back and passed to BinaryInputStream.getInstance, so both sides agree on the format.
   */
  private static BinaryInputStream roundTrip(Writer w) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream s = new ObjectOutputStream(bytes);
    s.writeShort(10);
    w.write(BinaryOutputStream.getInstance((short) 10, s));
    // Closing flushes the ObjectOutputStream's block buffer. Without it, toByteArray could miss
    // the tail of the payload.
    s.close();
    ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    return BinaryInputStream.getInstance(in.readShort(), in, null);
  }

  /**
   * MimeType and Size are put before setDirty(FALSE) clears the flags, and Title is put after, so
   * only Title stays dirty.
   */
  private static DocumentImpl document() {
    DocumentImpl doc = (DocumentImpl) ObjectFactory.getInstance(OS, "Document", null, Id.createId());
    doc.set_MimeType("text/plain");
    doc.getProperties().putValue("Size", Integer.valueOf(42));
    doc.setDirty(Boolean.FALSE);
    doc.getProperties().putValue("Title", "report");
    return doc;
  }

  @Test
  public void engineObjectWithPropertiesAndARepeatRoundTrips() throws Exception {
    DocumentImpl other = document();
    DocumentImpl doc = document();
    BinaryInputStream tis = roundTrip(tos -> {
      tos.putObject(other);
      tos.putObject(doc);
      tos.putObject(doc);
    });
    // other was written first, so it is read first. The typed engine-object read is checked only
    // by its id.
    assertEquals(other.getObjectId(), tis.getEngineObject().getObjectId());
    DocumentImpl read = (DocumentImpl) tis.getObject();
    assertEquals(doc.getObjectId(), read.getObjectId());
    assertEquals("Document", read.getClassName());
    assertEquals("text/plain", read.get_MimeType());
    // The property is asked for as "size" in lower case, so this lookup must not depend on case.
    assertEquals(Integer.valueOf(42), read.getProperties().getInteger32Value("size"));
    assertFalse(read.getProperty("Size").isDirty());
    assertTrue(read.getProperty("Title").isDirty());
    // The third write was the same doc, so the back-reference resolves to the very instance the
    // second read made.
    assertSame(read, tis.getObject());
  }

  @Test
  public void aFreshOrDisabledCacheSendsTheRepeatInFull() throws Exception {
    DocumentImpl doc = document();
    BinaryInputStream tis = roundTrip(tos -> {
      tos.putObject(doc);
      // A fresh cache has not seen doc, so the second write carries the whole object.
      tos.setObjectCache(new DuplicateObjectCache());
      tos.putObject(doc);
      DuplicateObjectCache off = new DuplicateObjectCache();
      off.setDisabled(true);
      // A disabled cache records nothing, so both the third and the fourth writes are sent in
      // full.
      tos.setObjectCache(off);
      tos.putObject(doc);
      tos.putObject(doc);
    });
    Object first = tis.getObject();
    // The reader swaps in caches at the same points as the writer, which keeps the two sides'
    // caches in step.
    tis.setObjectCache(new DuplicateObjectCache());
    Object second = tis.getObject();
    DuplicateObjectCache off = new DuplicateObjectCache();
    off.setDisabled(true);
    tis.setObjectCache(off);
    Object third = tis.getObject();
    Object fourth = tis.getObject();
    assertNotSame(first, second);
    assertNotSame(third, fourth);
    // The fourth copy arrives as a full object, not a reference, so its properties come with it.
    assertEquals("text/plain", ((DocumentImpl) fourth).get_MimeType());
  }

  @Test
  public void valuesKeepTheirTypesAndAnEngineObjectReadRefusesOthers() throws Exception {
    Id id = Id.createId();
    BinaryInputStream tis = roundTrip(tos -> {
      tos.putObject(id);
      tos.putObject(Long.valueOf(5));
      tos.putObject(null);
      // A raw byte 99 sits where a type tag is expected, and the next read rejects it with
      // StreamCorruptedException.
      tos.writeByte(99);
      tos.putObject("not an object");
    });
    assertEquals(id, tis.getId());
    assertEquals(Long.valueOf(5), tis.getObject());
    // A null written by putObject reads back as null, even through the engine-object read.
    assertNull(tis.getEngineObject());
    assertThrows(StreamCorruptedException.class, tis::getObject);
    // A string is a valid value but not an engine object, so the typed read refuses it.
    assertThrows(StreamCorruptedException.class, tis::getEngineObject);
  }
}
