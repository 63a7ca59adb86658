/*
 * Runs the HCP provider against the namespace served by host.hcp, with a device whose password is
 * encrypted with the master key of the engine that EngineWorld.get() starts. adminConnect alone
 * prepares the provider: right after it, the stakefile SYSTEM/FCD plus the device id exists under
 * the fn directory, and no connect call comes before createMultipart. The test then stores two
 * elements, reads each through the referral by element index, deletes them with one call, and
 * checks that no regular file is left under CONTENT.
 */
package com.fentanix.engine.content.fcprovider.hcp;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CmHitachiFixedContentDeviceImpl;
import com.fentanix.engine.EngineWorld;
import com.fentanix.engine.util.Encryption;

import host.hcp.HcpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The HCP provider makes its folders and stakefile on a namespace of the REST stand-in
 * (host.hcp), stores the elements of a document there, reads each back and deletes them. The
 * engine runs (EngineWorld) for the domain's master key, which decrypts the device's password.
 */
public class HitachiFCPTest {

    /**
     * Keeps only as many bytes as the single read returned, and none when it returns a negative
     * count.
     */
    private static String read(HitachiFCP fcp, int n) {
        byte[] b = new byte[n];
        return new String(b, 0, Math.max(fcp.read(b), 0));
    }

    @Test
    public void storesReadsAndDeletesTheElementsOfADocument(@TempDir Path dir) throws Exception {
        EngineWorld world = EngineWorld.get();
        CmHitachiFixedContentDeviceImpl fcd = new CmHitachiFixedContentDeviceImpl();
        fcd.getProperties().putValue("Id", Id.createId());
        fcd.getProperties().putValue("DisplayName", "namespace");
        fcd.getProperties().putValue("HcpNamespaceUrl", HcpServer.namespaceUrl());
        fcd.getProperties().putValue("HcpUser", "engine");
        fcd.getProperties().putValue("HcpPassword", Encryption.masterEncrypt("secret".getBytes()));
        fcd.getProperties().putValue("HcpMaxConnections", 5);
        // The directory path "fn" becomes the folder under the server's hcp directory where SYSTEM
        // and CONTENT appear.
        fcd.getProperties().putValue("HcpDirectoryPath", "fn");
        fcd.getProperties().putValue("DirectoryStructure", 94465);
        HitachiFCP fcp = new HitachiFCP();
        fcp.adminConnect(fcd, Id.createId());
        File ns = new File(world.dir, "hcp/fn");
        // The stakefile's name is built from the device id, so this check depends on the Id set
        // above.
        assertTrue(new File(ns, "SYSTEM/FCD" + fcd.get_Id()).isFile());

        Path first = Files.write(dir.resolve("e0"), "first element".getBytes());
        Path second = Files.write(dir.resolve("e1"), "the second one".getBytes());
        byte[] referral = fcp.createMultipart(new File[] { first.toFile(), second.toFile() }, "doc",
            Id.createId(), new int[] { 0, 1 }, 0, Id.createId(), null);
        assertTrue(fcp.exists(referral));
        assertEquals(14, fcp.open(referral, 1, null));
        assertEquals("the second one", read(fcp, 100));
        fcp.close();
        assertEquals(13, fcp.open(referral, 0, null));
        assertEquals("first element", read(fcp, 100));
        fcp.close();

        fcp.delete(0, null, referral, 0);
        assertFalse(fcp.exists(referral));
        // Files.walk counts regular files at any depth under CONTENT, so the deleted elements must
        // leave no file in any subfolder; folders left behind do not count.
        assertEquals(0, Files.walk(new File(ns, "CONTENT").toPath()).filter(Files::isRegularFile).count());
    }
}
