package com.fentanix.engine.content;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.MoveContent;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.ContentRequest;
import com.fentanix.apiimpl.transport.ContentResponse;
import com.fentanix.apiimpl.transport.GetContentRequest;
import com.fentanix.apiimpl.transport.PutContentRequest;
import com.fentanix.engine.EngineWorld;
import com.fentanix.engine.context.CallState;

import host.Host;
import host.objectstorage.ObjectStorageServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * The content jobs through the connector as a client sends them: putContent in chunks, the cookies
 * as the content elements of a new document, getContent chunk by chunk, moveContent, an OpenStack
 * storage area on the host's object storage, and an element the document doesn't have.
 */
public class ContentJobsTest {

    private static final int CHUNK = 1024 * 1024;
    private static final byte[] TEXT = "Minutes of the board meeting.\n".getBytes(StandardCharsets.UTF_8);
    private static final byte[] LARGE = new byte[2 * CHUNK + 4321];

    static {
        new Random(7).nextBytes(LARGE);
    }

    @Test
    public void contentUploadedInChunksIsDownloadedUnchangedFromTheDatabaseAndTheFileArea() throws Exception {
        EngineWorld w = EngineWorld.get();
        for (Object[] area : new Object[][] { { w.databaseArea, "DatabaseStorageArea" }, { w.fileArea, "FileStorageArea" } }) {
            EngineObjectImpl doc = newDocument(w, (Id) area[0], (String) area[1], TEXT, LARGE);
            assertArrayEquals(TEXT, download(w, doc, 0));
            assertArrayEquals(LARGE, download(w, doc, 1));
        }
    }

    @Test
    public void movedContentIsReadFromTheNewArea() throws Exception {
        EngineWorld w = EngineWorld.get();
        EngineObjectImpl doc = newDocument(w, w.databaseArea, "DatabaseStorageArea", LARGE);
        MoveContent move = new MoveContent(w.fileArea.toString(), null);
        ChangeRequest request = new ChangeRequest(new PendingAction[] { move },
            doc.getObjectReference(), null, null, null, null);
        Host.call(w.admin, c -> { c.getRequestBroker().moveContent(new ClientCallContext(), new ChangeRequest[] { request }); return null; });
        EngineObjectImpl moved = w.object("Document", doc.getObjectId());
        moved.addPendingAction(move);
        EngineWorld.save(w.admin, moved);

        PropertyFilter filter = new PropertyFilter();
        filter.addIncludeProperty(1, null, null, "StorageArea", null);
        EngineObjectImpl fetched = EngineWorld.fetch(w.admin, doc.getObjectReference(), filter);
        assertEquals(w.fileArea, ((EngineObjectImpl) fetched.getProperties().getObjectValue("StorageArea")).getObjectId());
        assertArrayEquals(LARGE, download(w, doc, 0));
    }

    @Test
    public void contentOfAnOpenStackAreaIsStoredOnTheObjectStorageAndReadBack() throws Exception {
        EngineWorld w = EngineWorld.get();
        EngineObjectImpl device = w.newObject("CmOpenStackStorageDevice");
        device.getProperties().putValue("DisplayName", "Object storage");
        device.getProperties().putValue("OpenStackAuthenticationURL", ObjectStorageServer.authUrl());
        device.getProperties().putValue("DeviceConnectionURL", "127.0.0.1");
        device.getProperties().putValue("OpenStackContainerName", "contentjobs");
        device.getProperties().putValue("DeviceUserName", "engine");
        device.getProperties().putValue("DevicePassword", "engine-key".getBytes(StandardCharsets.UTF_8));
        device.getProperties().putValue("HttpsCertValidationEnabled", Boolean.TRUE);
        EngineWorld.save(w.admin, device);
        EngineObjectImpl connection = ObjectFactory.getDependentInstance(null, "CmStorageDeviceConnection", null, null, null, null);
        connection.getProperties().putObjectValue("StorageDevice", w.object("CmOpenStackStorageDevice", device.getObjectId()));
        connection.getProperties().putValue("ReplicaSynchronizationType", Integer.valueOf(0));
        EngineObjectImpl area = w.newObject("CmAdvancedStorageArea");
        area.getProperties().putValue("DisplayName", "Cloud area");
        area.getProperties().putObjectValue("CmStorageDeviceConnections", list(connection));
        for (String name : new String[] { "CmSynchronousReplicasRequired", "CmSynchronousReplicasDesired" })
            area.getProperties().putValue(name, Integer.valueOf(1));
        area.getProperties().putValue("DeleteMethod", Integer.valueOf(0));
        area.getProperties().putValue("CmOpenTimeLimit", Integer.valueOf(30));
        area.getProperties().putValue("CmContentIdBatchSize", Integer.valueOf(100));
        area.getProperties().putValue("CmContentIdBatchTTL", Integer.valueOf(300));
        EngineWorld.save(w.admin, area);

        EngineObjectImpl doc = newDocument(w, area.getObjectId(), "CmAdvancedStorageArea", LARGE);
        assertArrayEquals(LARGE, download(w, doc, 0));
        File container = new File(Host.setting("host.objectstorage.dir", null), "AUTH_engine/contentjobs");
        assertTrue(Arrays.stream(container.listFiles()).anyMatch(f -> f.length() == LARGE.length));
    }

    @Test
    public void anElementTheDocumentDoesNotHaveIsAnsweredWithTheEnginesError() throws Exception {
        EngineWorld w = EngineWorld.get();
        EngineObjectImpl doc = newDocument(w, w.fileArea, "FileStorageArea", TEXT);
        ContentResponse r = get(w, doc, 1, 0);
        assertNotNull(r.getException());
        assertSame(ExceptionCode.CONTENT_GC_CANNOT_FIND_INDEX_NUMBER, r.getException().getExceptionCode());
    }

    @Test
    public void theDatabaseAreasOwnCreationRequestIsDoneWithoutADevice() throws Exception {
        EngineWorld w = EngineWorld.get();
        DatabaseContentArea ca = (DatabaseContentArea) CallState.doAsSystem(
            () -> ContentStorage.getContentArea(w.objectStore.getObjectId(), w.databaseArea, null));
        PropertiesImpl properties = new PropertiesImpl();
        properties.putValue("DisplayName", "OS1 Database Area");
        assertTrue(ca.executeRollFwdCommand(w.databaseArea, w.objectStore.getObjectId(), CommandEnum.CREATE_FILE_STORAGE_AREA, 0,
            null, 0d, properties, new HashMap(), 1));
    }

    /** A new document in the area, created and checked in with the contents uploaded there. */
    private static EngineObjectImpl newDocument(EngineWorld w, Id area, String areaClass, byte[]... contents) throws Exception {
        EngineObjectImpl doc = w.newObject("Document");
        doc.getProperties().putValue("DocumentTitle", "Minutes");
        doc.getProperties().putObjectValue("StorageArea", w.object(areaClass, area));
        List<EngineObjectImpl> elements = new ArrayList<EngineObjectImpl>();
        for (byte[] content : contents) {
            EngineObjectImpl ct = ObjectFactory.getDependentInstance(null, "ContentTransfer", null, null, null, null);
            ct.getProperties().putValue("ContentType", "application/octet-stream");
            ct.getProperties().putValue("Content", upload(w, doc, area, content));
            elements.add(ct);
        }
        doc.getProperties().putObjectValue("ContentElements", list(elements.toArray(new EngineObjectImpl[0])));
        doc.addPendingAction(new Checkin(null, null));
        EngineWorld.save(w.admin, doc);
        return doc;
    }

    /** Uploads the content with putContent requests of at most CHUNK bytes; returns the last cookie. */
    private static String upload(EngineWorld w, EngineObjectImpl doc, Id area, byte[] content) throws Exception {
        String cookie = null;
        for (int offset = 0; offset < content.length; offset += CHUNK) {
            PutContentRequest r = new PutContentRequest(doc.getObjectReference(), true, area, null, null,
                Arrays.copyOfRange(content, offset, Math.min(content.length, offset + CHUNK)), offset + CHUNK >= content.length, cookie, null);
            cookie = Host.call(w.admin, c -> c.getRequestBroker().putContent(new ClientCallContext(), new PutContentRequest[] { r }))[0]
                .getContinueFrom();
        }
        return cookie;
    }

    /** Reads the element at the index with getContent requests, one chunk each. */
    private static byte[] download(EngineWorld w, EngineObjectImpl doc, int index) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            ContentResponse r = get(w, doc, index, out.size());
            if (r.getException() != null)
                throw r.getException();
            byte[] chunk = new byte[r.getClientInputStream().available()];
            if (chunk.length == 0)
                return out.toByteArray();
            r.getClientInputStream().read(chunk, 0, chunk.length);
            out.write(chunk);
        }
    }

    private static ContentResponse get(EngineWorld w, EngineObjectImpl doc, int index, long offset) throws Exception {
        ContentRequest r = new ContentRequest(doc.getObjectReference(), null, Integer.valueOf(index),
            Long.valueOf(offset), null, null, null, null);
        return Host.call(w.admin, c -> c.getRequestBroker().getContent(new ClientCallContext(),
            new GetContentRequest(new ContentRequest[] { r }, false, false))).getBatch()[0];
    }

    /** A list value that replaces the stored list with the items. */
    private static SubListImpl list(EngineObjectImpl... items) {
        SubListImpl list = new SubListImpl(EngineObjectImpl.class);
        List<ListUpdate> updates = new ArrayList<ListUpdate>();
        for (int i = 0; i < items.length; i++) {
            list.add(items[i]);
            updates.add(new ListUpdate(0, items[i], -1, i));
        }
        list.setListUpdates(new ListImpl.ListUpdates(updates, ListMode.REPLACE));
        return list;
    }
}
