package com.fentanix.engine.comm;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.ContentRequest;
import com.fentanix.apiimpl.transport.ContentResponse;
import com.fentanix.apiimpl.transport.GetContentRequest;
import com.fentanix.apiimpl.transport.PutContentRequest;
import com.fentanix.engine.EngineWorld;

import host.Host;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.h2.tools.Server;
import org.junit.jupiter.api.Test;

/**
 * A content operation answered by a second server: a second engine process (virtual server vs2 in
 * site Site2, on the same domain and databases) serves the server communication URL and an object
 * storage; content of an area whose device belongs to Site2 is written and read through it. Local
 * fallback is off, so what the first server reads comes from the second.
 */
public class TwoServersTest {

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void contentOfADeviceOfAnotherSiteIsWrittenAndReadThroughThatSitesServer() throws Exception {
        // both processes reach the databases through H2's TCP server
        Server h2 = Server.createTcpServer("-tcpPort", String.valueOf(freePort()), "-ifNotExists").start();
        String url = "jdbc:h2:tcp://127.0.0.1:" + h2.getPort() + "/${host.dir}/db/{db};MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;"
            + "DB_CLOSE_DELAY=-1;WRITE_DELAY=0;LOCK_TIMEOUT=30000;NON_KEYWORDS=OFFSET";
        System.setProperty("host.databaseUrl", url);
        System.setProperty("ServerComm.EnableLocalSiteFallback", "false");
        EngineWorld w = EngineWorld.get();

        File dir2 = Files.createTempDirectory("server2").toFile();
        // this JVM's class path, with the test class loader's entries when it has its own
        String classPath = System.getProperty("java.class.path");
        if (TwoServersTest.class.getClassLoader() instanceof URLClassLoader)
            for (URL u : ((URLClassLoader) TwoServersTest.class.getClassLoader()).getURLs())
                classPath += File.pathSeparator + new File(u.toURI());
        int commPort = freePort();
        int storagePort = freePort();
        Process server2 = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", classPath,
            "-Dhost.dir=" + dir2, "-Dcom.fentanix.gcd.BootstrapConfigFile=" + new File(w.dir, "BootstrapConfig.properties"),
            "-Dhost.databaseUrl=" + url.replace("${host.dir}", w.dir.getPath()),
            "-Dhost.jaasConfig=host/directory-jaas.config", "-Dhost.directory.port=" + Integer.getInteger("host.directory.port"),
            "-Dhost.services=host.objectstorage.ObjectStorageServer,host.comm.CommServer",
            "-Dhost.comm.port=" + commPort, "-Dhost.objectstorage.port=" + storagePort, "-Dhost.objectstorage.key=engine-key",
            "-Dcom.fentanix.gcd.VirtualServerName=vs2", "-Dcom.fentanix.gcd.ServerInstanceName=s2",
            "-Dcom.fentanix.gcd.SiteName=Site2", "-Dcom.fentanix.engine.CacheUpdateInterval=5", "host.Launcher")
            .directory(dir2).redirectErrorStream(true).redirectOutput(new File(dir2, "out.txt")).start();
        try {
            PropertyFilter filter = new PropertyFilter();
            filter.addIncludeProperty(1, null, null, "Name Site", null);
            EngineObjectImpl vs2 = null;
            for (long end = System.currentTimeMillis() + 90000; vs2 == null && System.currentTimeMillis() < end; ) {
                try {
                    vs2 = EngineWorld.fetch(w.admin, new GlobalIdentity("VirtualServer", "vs2"), filter);
                } catch (Exception e) {
                    Thread.sleep(1000);
                }
            }
            assertNotNull(vs2, "the second server's virtual server");
            Id site2 = ((EngineObjectImpl) vs2.getProperties().getObjectValue("Site")).getObjectId();

            // its server communication URL (checked by the engine with a request to it)
            EngineObjectImpl update = ObjectFactory.getInstance(new GlobalIdentity("VirtualServer", "vs2"), null, null);
            update.getProperties().putValue("ServerCommunicationURL", "http://127.0.0.1:" + commPort + "/wsi/FNCEWS40MTOM");
            EngineWorld.save(w.admin, update);

            // an OpenStack device of Site2 on the second server's object storage, an area using it
            EngineObjectImpl device = w.newObject("CmOpenStackStorageDevice");
            device.getProperties().putValue("DisplayName", "Site2 object storage");
            device.getProperties().putObjectValue("Site", new GlobalIdentity("Site", site2));
            device.getProperties().putValue("OpenStackAuthenticationURL", "http://127.0.0.1:" + storagePort + "/auth/v1.0");
            device.getProperties().putValue("DeviceConnectionURL", "127.0.0.1");
            device.getProperties().putValue("OpenStackContainerName", "site2");
            device.getProperties().putValue("DeviceUserName", "engine");
            device.getProperties().putValue("DevicePassword", "engine-key".getBytes(StandardCharsets.UTF_8));
            device.getProperties().putValue("HttpsCertValidationEnabled", Boolean.TRUE);
            EngineWorld.save(w.admin, device);
            EngineObjectImpl connection = ObjectFactory.getDependentInstance(null, "CmStorageDeviceConnection", null, null, null, null);
            connection.getProperties().putObjectValue("StorageDevice", w.object("CmOpenStackStorageDevice", device.getObjectId()));
            connection.getProperties().putValue("ReplicaSynchronizationType", Integer.valueOf(0));
            SubListImpl connections = new SubListImpl(EngineObjectImpl.class);
            connections.add(connection);
            EngineObjectImpl area = w.newObject("CmAdvancedStorageArea");
            area.getProperties().putValue("DisplayName", "Site2 area");
            area.getProperties().putObjectValue("CmStorageDeviceConnections", connections);
            for (String name : new String[] { "CmSynchronousReplicasRequired", "CmSynchronousReplicasDesired" })
                area.getProperties().putValue(name, Integer.valueOf(1));
            area.getProperties().putValue("DeleteMethod", Integer.valueOf(0));
            area.getProperties().putValue("CmOpenTimeLimit", Integer.valueOf(30));
            area.getProperties().putValue("CmContentIdBatchSize", Integer.valueOf(100));
            area.getProperties().putValue("CmContentIdBatchTTL", Integer.valueOf(300));
            EngineWorld.save(w.admin, area);

            // a document with content there: CREATE_CONTENT to the second server
            byte[] text = "Minutes of the Site2 board meeting.\n".getBytes(StandardCharsets.UTF_8);
            EngineObjectImpl doc = w.newObject("Document");
            doc.getProperties().putObjectValue("StorageArea", w.object("CmAdvancedStorageArea", area.getObjectId()));
            PutContentRequest put = new PutContentRequest(doc.getObjectReference(), true, area.getObjectId(),
                null, "minutes.txt", text, true, null, null);
            String cookie = Host.call(w.admin, c -> c.getRequestBroker().putContent(new ClientCallContext(),
                new PutContentRequest[] { put }))[0].getContinueFrom();
            EngineObjectImpl element = ObjectFactory.getDependentInstance(null, "ContentTransfer", null, null, null, null);
            element.getProperties().putValue("ContentType", "text/plain");
            element.getProperties().putValue("Content", cookie);
            SubListImpl elements = new SubListImpl(EngineObjectImpl.class);
            elements.add(element);
            doc.getProperties().putObjectValue("ContentElements", elements);
            doc.addPendingAction(new Checkin(null, null));
            EngineWorld.save(w.admin, doc);
            File container = new File(dir2, "objectstorage/AUTH_engine/site2");
            assertTrue(Arrays.stream(container.listFiles()).anyMatch(f -> f.length() == text.length));

            // read back through the second server (once it knows the new area)
            ContentRequest get = new ContentRequest(doc.getObjectReference(), null, Integer.valueOf(0),
                Long.valueOf(0), null, null, null, null);
            ContentResponse response = null;
            for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(1000)) {
                response = Host.call(w.admin, c -> c.getRequestBroker().getContent(new ClientCallContext(),
                    new GetContentRequest(new ContentRequest[] { get }, false, false))).getBatch()[0];
                if (response.getException() == null)
                    break;
            }
            assertNull(response.getException());
            byte[] got = new byte[response.getClientInputStream().available()];
            response.getClientInputStream().read(got, 0, got.length);
            assertArrayEquals(text, got);
        } finally {
            server2.destroy();
            server2.waitFor();
        }
    }
}
