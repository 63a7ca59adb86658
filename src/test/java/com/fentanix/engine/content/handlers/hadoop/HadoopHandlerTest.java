/*
 * Runs the engine's HadoopHandler against the WebHDFS server from host.hadoop, whose files lie in
 * the hadoop folder under the directory of the engine that EngineWorld.get() starts. Two tests
 * load the handler directly on a CmCustomStorageDeviceImpl with CmHadoop* settings and call
 * initializeStorage(1) and (2). They then check where content lands, how it reads back, validates
 * and deletes, and that a read stays within the length it asks for. The third test saves a device
 * and a CmAdvancedStorageArea linked to it by a storage device connection through the engine, then
 * waits for the folders the engine makes for that device. Each device gets its own system URI
 * path, so their folders never overlap.
 */
package com.fentanix.engine.content.handlers.hadoop;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CmCustomStorageDeviceImpl;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.engine.EngineWorld;

import host.hadoop.HadoopServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Hadoop devices on the WebHDFS stand-in of the running host (EngineWorld; its files in
 * host.dir/hadoop): content goes through the engine's Hadoop handler, called as ExtConnector
 * calls it, into its folder (through the 307 redirect), is read back, validated and deleted; and
 * a device with its CmHadoop* properties and an advanced area on it are made through the connector.
 */
public class HadoopHandlerTest {

    @Test
    public void contentIsStoredInItsFolderReadBackValidatedAndDeleted() throws Exception {
        File root = new File(EngineWorld.get().dir, "hadoop");
        ObjectStoreImpl os = (ObjectStoreImpl) ObjectFactory.getInstance((ConnectionImpl) null, "ObjectStore", null, "OS1", null);
        Id id = Id.createId();
        CmCustomStorageDeviceImpl device = (CmCustomStorageDeviceImpl) ObjectFactory.getInstance(os, "CmCustomStorageDevice", null, id);
        device.getProperties().putValue("Id", id);
        // The URI path handler/ becomes the folder hadoop/handler under the engine directory,
        // where the content tree checked below appears.
        device.getProperties().putValue("CmHadoopSystemURI", HadoopServer.uri("handler/"));
        // With 2 top and 3 bottom folders the tree is content/<top>/<bottom>, and content/1/2,
        // checked below, lies within both ranges.
        device.getProperties().putValue("CmHadoopTopNodes", 2);
        device.getProperties().putValue("CmHadoopBottomNodes", 3);
        device.getProperties().putValue("CmHadoopSecurityModel", 0);
        HadoopHandler handler = new HadoopHandler();
        handler.load(device);
        // Both initializeStorage calls run before connectivity is tested or content stored; after
        // them the folder content/1/2 exists.
        handler.initializeStorage(1);
        handler.initializeStorage(2);
        assertTrue(handler.testConnectivity(true));
        assertTrue(new File(root, "handler/content/1/2").isDirectory());

        Id contentId = Id.createId();
        byte[] data = new byte[100000];
        new Random(1).nextBytes(data);
        assertEquals(Long.valueOf(data.length), handler.createContent(new ByteArrayInputStream(data), contentId, 4096L, false)[0]);
        // content/<top>/<bottom>/<id>: 4096 >> 12 = 1 of 2 top folders
        File stored = new File(root, "handler/" + handler.validateContent(contentId, 4096L, (long) data.length, null)[2]);
        // Element 2 of validateContent is the stored file's path under the device folder. Two
        // levels up from the file is the top folder, and the file's size must equal the 100000
        // bytes stored.
        assertEquals(new File(root, "handler/content/1"), stored.getParentFile().getParentFile());
        assertEquals(data.length, stored.length());
        try (InputStream in = handler.openContent(contentId, 4096L, (long) data.length, null)) {
            assertArrayEquals(data, in.readAllBytes());
        }
        assertEquals(0, handler.validateContent(contentId, 4096L, (long) data.length, null)[0]);
        // validateContent gives 0 for the right length, -2 for one byte more, and -1 after delete,
        // when the file itself is also gone.
        assertEquals(-2, handler.validateContent(contentId, 4096L, data.length + 1L, null)[0]);
        assertTrue(handler.deleteContent(contentId, 4096L, 0, null));
        assertEquals(-1, handler.validateContent(contentId, 4096L, (long) data.length, null)[0]);
        assertFalse(stored.exists());
    }

    @Test
    public void aDeviceWithItsHadoopPropertiesAndAnAreaOnItAreMadeThroughTheConnector() throws Exception {
        // Here the device is saved through the engine as the admin, with ProgId naming
        // HadoopHandler, rather than loaded by hand.
        EngineWorld world = EngineWorld.get();
        EngineObjectImpl device = world.newObject("CmCustomStorageDevice");
        device.getProperties().putValue("DisplayName", "Hadoop");
        device.getProperties().putValue("ProgId", HadoopHandler.class.getName());
        device.getProperties().putValue("CmHadoopSystemURI", HadoopServer.uri("connector"));
        device.getProperties().putValue("CmHadoopTopNodes", 1);
        device.getProperties().putValue("CmHadoopBottomNodes", 1);
        device.getProperties().putValue("CmHadoopSecurityModel", 0);
        EngineWorld.save(world.admin, device);
        // The connection is a dependent object whose StorageDevice is the saved device; it is the
        // link between device and area.
        EngineObjectImpl connection = ObjectFactory.getDependentInstance(null, "CmStorageDeviceConnection", null, null, null, null);
        // The device is fetched from the engine by its id, so the connection refers to the saved
        // object.
        connection.getProperties().putObjectValue("StorageDevice", world.object("CmCustomStorageDevice", device.getObjectId()));
        connection.getProperties().putValue("ReplicaSynchronizationType", 0);
        SubListImpl connections = new SubListImpl(EngineObjectImpl.class);
        connections.add(connection);
        // The sub-list holds the connection and also a list update in REPLACE mode, the form in
        // which it goes into the area's CmStorageDeviceConnections.
        connections.setListUpdates(new ListImpl.ListUpdates(Collections.singletonList(new ListUpdate(0, connection, -1, 0)), ListMode.REPLACE));
        EngineObjectImpl area = world.newObject("CmAdvancedStorageArea");
        area.getProperties().putValue("DisplayName", "Hadoop area");
        area.getProperties().putObjectValue("CmStorageDeviceConnections", connections);
        // One synchronous replica is both required and desired, matching the single connection in
        // the list.
        area.getProperties().putValue("CmSynchronousReplicasRequired", 1);
        area.getProperties().putValue("CmSynchronousReplicasDesired", 1);
        area.getProperties().putValue("DeleteMethod", 0);
        area.getProperties().putValue("CmOpenTimeLimit", 30);
        area.getProperties().putValue("CmContentIdBatchSize", 100);
        area.getProperties().putValue("CmContentIdBatchTTL", 300);
        EngineWorld.save(world.admin, area);
        // By the time the area's save returns, the device file IBMDevice.txt already sits at the
        // root of the device's folder.
        assertTrue(new File(world.dir, "hadoop/connector/IBMDevice.txt").isFile());
        // the content queue makes the device's folders in the background
        File folder = new File(world.dir, "hadoop/connector/content/0/0");
        // Polls every 500 ms for up to 120 rounds, about 60 seconds, and stops as soon as the
        // folder appears.
        for (int i = 0; i < 120 && !folder.isDirectory(); i++)
            Thread.sleep(500);
        assertTrue(folder.isDirectory());
    }

    @Test
    public void aReadFillsNoMoreThanTheLengthItAsksFor() throws Exception {
        // EngineWorld.get() is called only to start the host and its WebHDFS server; its result is
        // not kept.
        EngineWorld.get();
        ObjectStoreImpl os = (ObjectStoreImpl) ObjectFactory.getInstance((ConnectionImpl) null, "ObjectStore", null, "OS1", null);
        Id id = Id.createId();
        CmCustomStorageDeviceImpl device = (CmCustomStorageDeviceImpl) ObjectFactory.getInstance(os, "CmCustomStorageDevice", null, id);
        device.getProperties().putValue("Id", id);
        device.getProperties().putValue("CmHadoopSystemURI", HadoopServer.uri("reads/"));
        device.getProperties().putValue("CmHadoopTopNodes", 1);
        device.getProperties().putValue("CmHadoopBottomNodes", 1);
        device.getProperties().putValue("CmHadoopSecurityModel", 0);
        HadoopHandler handler = new HadoopHandler();
        handler.load(device);
        handler.initializeStorage(1);
        handler.initializeStorage(2);
        Id contentId = Id.createId();
        // Ten ASCII bytes are stored under this content id with 0 as the second argument, which
        // openContent repeats below.
        handler.createContent(new ByteArrayInputStream("0123456789".getBytes("US-ASCII")), contentId, 0L, false);
        byte[] b = new byte[8];
        try (InputStream in = handler.openContent(contentId, 0L, 10L, null)) {
            // Asking for 3 bytes into an 8-byte buffer returns 3, and the rest of the buffer keeps
            // its zeros, so the stream writes nothing past offset plus length.
            assertEquals(3, in.read(b, 0, 3));
        }
        assertArrayEquals(new byte[] {'0', '1', '2', 0, 0, 0, 0, 0}, b);
    }
}
