/*
 * Runs the generic provider against the Isilon REST server from host.isilon. The device's
 * connection URL names a namespace path, and its password is encrypted with the master key of the
 * engine that EngineWorld.get() starts. The provider is prepared by adminConnect and then
 * initializeDevice, with no separate connect before createMultipart stores elements and the
 * referral is read, all inside CallState.doAsSystem. One test counts files under the server's
 * folder for the namespace to show two elements added and removed beside the device file. The
 * other shows that a seek past the end of an element yields no further bytes.
 */
package com.fentanix.engine.content.fcprovider.handlers.isilon;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CmIsilonFixedContentDeviceImpl;
import com.fentanix.engine.EngineWorld;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.content.fcprovider.SeekEnum;
import com.fentanix.engine.content.fcprovider.generic.GenericFCP;
import com.fentanix.engine.util.Encryption;

import host.isilon.IsilonServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The generic provider with the Isilon handler makes its device file and folders in a directory of
 * the REST stand-in (host.isilon), stores the elements of a document there as files, keeps them in
 * its referral, reads each back through the referral and deletes them. The engine runs
 * (EngineWorld) for the domain's master key, which decrypts the device's password.
 */
public class IsilonHandlerTest {

    /**
     * Counts regular files at any depth under dir, skipping names that start with a dot. Folders
     * therefore never count, only the device file and the stored elements.
     */
    private static long count(File dir) throws Exception {
        return Files.walk(dir.toPath()).filter(p -> Files.isRegularFile(p) && !p.getFileName().toString().startsWith(".")).count();
    }

    /**
     * One read call into an n-byte buffer. Math.max turns a negative count into an empty string,
     * which is what the skip test expects past the end.
     */
    private static String read(GenericFCP fcp, int n) {
        byte[] b = new byte[n];
        return new String(b, 0, Math.max(fcp.read(b), 0));
    }

    @Test
    public void storesReadsAndDeletesTheElementsOfADocument(@TempDir Path dir) throws Exception {
        // The engine's directory holds the server's files, so objects for the /ifs/fn namespace
        // lie under isilon/ifs/fn there.
        EngineWorld world = EngineWorld.get();
        CmIsilonFixedContentDeviceImpl fcd = new CmIsilonFixedContentDeviceImpl();
        fcd.getProperties().putValue("Id", Id.createId());
        fcd.getProperties().putValue("DisplayName", "directory");
        fcd.getProperties().putValue("DeviceConnectionURL", IsilonServer.namespaceUrl("/ifs/fn"));
        fcd.getProperties().putValue("DeviceUserName", "engine");
        // Unlike the Atmos secret, the password is encrypted as raw bytes with no Base64 step.
        fcd.getProperties().putValue("DevicePassword", Encryption.masterEncrypt("secret".getBytes()));
        CallState.doAsSystem(() -> { storeReadAndDelete(fcd, dir, new File(world.dir, "isilon/ifs/fn")); return null; });
    }

    @Test
    public void aSkipAtTheEndOfAnElementReadsNothingMore(@TempDir Path dir) throws Exception {
        EngineWorld.get();
        CmIsilonFixedContentDeviceImpl fcd = new CmIsilonFixedContentDeviceImpl();
        fcd.getProperties().putValue("Id", Id.createId());
        fcd.getProperties().putValue("DisplayName", "directory");
        // A namespace path of its own, /ifs/skip, keeps this test's files apart from the /ifs/fn
        // folder that the other test counts.
        fcd.getProperties().putValue("DeviceConnectionURL", IsilonServer.namespaceUrl("/ifs/skip"));
        fcd.getProperties().putValue("DeviceUserName", "engine");
        fcd.getProperties().putValue("DevicePassword", Encryption.masterEncrypt("secret".getBytes()));
        CallState.doAsSystem(() -> {
            GenericFCP fcp = new GenericFCP();
            fcp.adminConnect(fcd, Id.createId());
            fcp.initializeDevice(Id.createId(), Id.createId());
            Path element = Files.write(dir.resolve("e0"), "first element".getBytes());
            byte[] referral = fcp.createMultipart(new File[] { element.toFile() }, "doc",
                Id.createId(), new int[] { 0 }, 0, Id.createId(), null);
            assertEquals(13, fcp.open(referral, 0, null));
            assertEquals("first element", read(fcp, 100));
            // After all 13 bytes are read, the position is at the end. Seeking 5 more from CURRENT
            // moves past it, the next read yields no bytes, and the helper returns an empty
            // string.
            fcp.seek(5, SeekEnum.CURRENT);
            assertEquals("", read(fcp, 100));
            fcp.close();
            return null;
        });
    }

    /**
     * Shared body of the first test. objects is the server folder for the namespace, which holds
     * the device file once initializeDevice has run.
     */
    private static void storeReadAndDelete(CmIsilonFixedContentDeviceImpl fcd, Path dir, File objects) throws Exception {
        GenericFCP fcp = new GenericFCP();
        fcp.adminConnect(fcd, Id.createId());
        fcp.initializeDevice(Id.createId(), Id.createId()); // connects, makes the folders

        Path first = Files.write(dir.resolve("e0"), "first element".getBytes());
        Path second = Files.write(dir.resolve("e1"), "the second one".getBytes());
        byte[] referral = fcp.createMultipart(new File[] { first.toFile(), second.toFile() }, "doc",
            Id.createId(), new int[] { 0, 1 }, 0, Id.createId(), null);
        assertEquals(3, count(objects)); // the device file and the two elements
        assertTrue(fcp.exists(referral));
        // Element index 1 is opened first, and open returns its length, 14.
        assertEquals(14, fcp.open(referral, 1, null));
        assertEquals("the second one", read(fcp, 100));
        fcp.close();
        assertEquals(13, fcp.open(referral, 0, null));
        assertEquals("first element", read(fcp, 100));
        fcp.close();

        // One delete with the referral removes both element files, leaving only the device file
        // that initializeDevice made.
        fcp.delete(0, null, referral, 0);
        assertFalse(fcp.exists(referral));
        assertEquals(1, count(objects));
    }
}
