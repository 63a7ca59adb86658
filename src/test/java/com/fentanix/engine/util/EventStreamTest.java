package com.fentanix.engine.util;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.engine.EngineWorld;
import com.fentanix.engine.context.CallState;

import org.junit.jupiter.api.Test;

/**
 * An event queued for an asynchronous subscription is stored as the event stream writes it: its
 * source object travels with its own properties, the objects those name as references (state the
 * server keeps on them, which need not be serializable, stays behind), and the event read back is
 * bound to the reader's connection.
 */
public class EventStreamTest {

  private static final ObjectStoreImpl OS =
      (ObjectStoreImpl) ObjectFactory.getInstance((ConnectionImpl) null, "ObjectStore", null, Id.createId(), null);

  @Test
  public void anEventTravelsWithItsSourceObject() throws Exception {
    EngineObjectImpl policy = ObjectFactory.getInstance(OS, "StoragePolicy", null, Id.createId());
    policy.getPropertiesImpl().putValue("DisplayName", "default");
    policy.getInternalMembers().put("compiled filter", new Object()); // kept by the server, not serializable
    DocumentImpl doc = (DocumentImpl) ObjectFactory.getInstance(OS, "Document", null, Id.createId());
    doc.getPropertiesImpl().putValue("DocumentTitle", "minutes");
    doc.getPropertiesImpl().putObjectValue("StoragePolicy", policy);
    EngineObjectImpl event = ObjectFactory.getInstance(OS, "CreationEvent", null, Id.createId());
    event.getPropertiesImpl().putObjectValue("SourceObject", doc);

    EngineWorld.get(); // a running server: the stream writes references with the call's connection
    byte[] data = (byte[]) CallState.doAsSystem(() -> ServerEventOutputStream.serializeObject(event));
    ConnectionImpl reader = new ConnectionImpl("test");
    EngineObjectImpl read = (EngineObjectImpl) ServerEventInputStream.deserializeObject(data, reader);

    EngineObjectImpl source = (EngineObjectImpl) read.getPropertiesImpl().getObjectValue("SourceObject");
    assertEquals("minutes", source.getPropertiesImpl().getStringValue("DocumentTitle"));
    assertEquals(doc.getObjectId(), source.getObjectId());
    assertEquals(policy.getObjectId(), ((EngineObjectImpl) source.getPropertiesImpl().getObjectValue("StoragePolicy")).getObjectId());
    assertSame(reader, read.getConnection());
    assertSame(reader, source.getConnection());
  }
}
