/*
 * Stores content through CloudHandler on an OpenStack device backed by the ObjectStorageServer
 * from host.objectstorage. The server is started once in startStorage, with its files in a
 * temporary folder and Advanced.OpenStack.UseNonSSLUrl set. Each test builds its handler with
 * load(container), using its own container so that file counts see only that test's objects, and
 * tests that store call initializeStorage first. openContent, validateContent and deleteContent
 * take the content id and the same second argument that createContent was given. The segment size
 * and the server key are set per test and reset after each one.
 */
package com.fentanix.engine.content.handlers.cloud;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CmOpenStackStorageDeviceImpl;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;

import host.objectstorage.ObjectStorageServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Content of an OpenStack storage device goes through the handler the external connector loads
 * for it (CloudHandler, called as ExtConnector calls it) to the object storage on loopback, and
 * is read back, validated and deleted there.
 */
public class CloudHandlerTest {

    /**
     * The object store every device is made in; load() passes it to ObjectFactory as the owner of
     * each new device.
     */
    private static final ObjectStoreImpl OS =
        (ObjectStoreImpl) ObjectFactory.getInstance((ConnectionImpl) null, "ObjectStore", null, "OS1", null);

    @BeforeAll
    public static void startStorage() throws Exception {
        // The server names are set for the logger, and the storage folder property is set before
        // start so the server writes into the temporary folder that the segment test later lists.
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
        root = Files.createTempDirectory("objectstorage").toFile();
        System.setProperty("host.objectstorage.dir", root.getPath());
        // Set before any handler loads, so it applies to every device in the class.
        ConfigValueLookup.setValue("Advanced.OpenStack.UseNonSSLUrl", "true");
        ObjectStorageServer.start();
    }

    private static File root;

    /**
     * Resets the two settings a test may change, so a segment size or a refused key from one test
     * does not reach the next.
     */
    @AfterEach
    public void defaults() {
        ConfigValueLookup.setValue("OpenStack.Segment.Size", null);
        System.clearProperty("host.objectstorage.key");
    }

    /** A device without a key (a set DevicePassword is decrypted with the domain's master key). */
    private static CloudHandler load(String container) {
        // Each device gets a fresh id, passed both to the factory and to the Id property.
        Id id = Id.createId();
        CmOpenStackStorageDeviceImpl device =
            (CmOpenStackStorageDeviceImpl) ObjectFactory.getInstance(OS, "CmOpenStackStorageDevice", null, id);
        device.getProperties().putValue("Id", id);
        device.getProperties().putValue(PropertyNames.OpenStackAuthenticationURL, ObjectStorageServer.authUrl());
        device.getProperties().putValue(PropertyNames.DeviceConnectionURL, "127.0.0.1");
        device.getProperties().putValue(PropertyNames.OpenStackContainerName, container);
        device.getProperties().putValue(PropertyNames.DeviceUserName, "tester");
        device.getProperties().putValue(PropertyNames.HttpsCertValidationEnabled, Boolean.TRUE);
        // Leaving DevicePassword null means these tests need no engine started to provide a master
        // key.
        device.getProperties().putValue("DevicePassword", (byte[]) null);
        CloudHandler handler = new CloudHandler();
        handler.load(device);
        return handler;
    }

    /**
     * Fills n bytes from a Random seeded with n, so equal sizes give equal bytes and a mismatch
     * can be reproduced.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    @Test
    public void contentIsStoredReadBackValidatedAndDeleted() throws Exception {
        CloudHandler handler = load("areaA");
        // initializeStorage is called before any content is stored in the container.
        handler.initializeStorage(1);
        Id contentId = Id.createId();
        byte[] data = bytes(300000);

        // 300000 bytes are stored with no segment size set. Element 0 of the result is the stored
        // length, and element 1 is FALSE here.
        Object[] created = handler.createContent(new ByteArrayInputStream(data), contentId, 4096L, false);
        assertEquals(Long.valueOf(data.length), created[0]);
        assertEquals(Boolean.FALSE, created[1]);
        try (InputStream in = handler.openContent(contentId, 4096L, (long) data.length, null)) {
            assertArrayEquals(data, in.readAllBytes());
        }
        // validateContent reports in element 0: 0 when the expected length 300000 matches, -2 when
        // asked for 300001, and -1 below once the content is deleted.
        assertEquals(0, handler.validateContent(contentId, 4096L, (long) data.length, null)[0]);
        assertEquals(-2, handler.validateContent(contentId, 4096L, data.length + 1L, null)[0]);

        // The first delete returns true and a repeat for the same id returns false, so a second
        // delete is reported rather than thrown.
        assertTrue(handler.deleteContent(contentId, 4096L, 0, null));
        assertFalse(handler.deleteContent(contentId, 4096L, 0, null));
        assertEquals(-1, handler.validateContent(contentId, 4096L, (long) data.length, null)[0]);
    }

    @Test
    public void largeContentIsStoredInSegmentsAndReadAcrossThem() throws Exception {
        // A segment size of 1048576 splits 2600000 bytes into 1048576 + 1048576 + 502848, which is
        // three segments.
        ConfigValueLookup.setValue("OpenStack.Segment.Size", "1048576");
        CloudHandler handler = load("areaB");
        handler.initializeStorage(1);
        Id contentId = Id.createId();
        byte[] data = bytes(2600000);

        assertEquals(Long.valueOf(data.length), handler.createContent(new ByteArrayInputStream(data), contentId, 1L, false)[0]);
        // three segments and the manifest, beside the device object
        assertEquals(5, new File(root, "AUTH_tester/areaB").list().length);
        // Reading back crosses both segment boundaries and must still match every byte.
        try (InputStream in = handler.openContent(contentId, 1L, (long) data.length, null)) {
            assertArrayEquals(data, in.readAllBytes());
        }
        assertEquals(0, handler.validateContent(contentId, 1L, (long) data.length, null)[0]);
        assertTrue(handler.deleteContent(contentId, 1L, 0, null));
        // Delete removes the segments as well as the manifest, leaving only the device object.
        assertEquals(1, new File(root, "AUTH_tester/areaB").list().length);
    }

    @Test
    public void aRefusedKeyFailsTheConnectivityTestOnlyWhenAccessIsRequired() {
        CloudHandler handler = load("areaC");
        // With the server key set, testConnectivity(false) answers false, while
        // testConnectivity(true) throws the OpenStack authentication code.
        System.setProperty("host.objectstorage.key", "secret");
        assertFalse(handler.testConnectivity(false));
        EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> handler.testConnectivity(true));
        assertSame(ExceptionCode.CONTENT_ASA_OPENSTACK_AUTHN_FAILED, e.getExceptionCode());
        // Once the key is cleared, the same handler passes, so the earlier failure is not held by
        // the handler.
        System.clearProperty("host.objectstorage.key");
        assertTrue(handler.testConnectivity(true));
    }
}
