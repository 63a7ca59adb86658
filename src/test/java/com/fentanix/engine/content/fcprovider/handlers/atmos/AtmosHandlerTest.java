/*
 * Runs the generic provider against the Atmos REST server from host.atmos. The device's shared
 * secret is Base64-encoded and then encrypted with the master key of the engine that
 * EngineWorld.get() starts. Each test does its provider work inside CallState.doAsSystem in the
 * order adminConnect, connect, createMultipart, then open, read and close through the referral,
 * and finally delete. One test checks that two elements become two object files in the atmos
 * folder under the engine directory and that delete removes both. The other stores one element
 * with 1 passed after the element indexes and deletes it after a wait.
 */
package com.fentanix.engine.content.fcprovider.handlers.atmos;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CmAtmosFixedContentDeviceImpl;
import com.fentanix.engine.EngineWorld;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.content.fcprovider.generic.GenericFCP;
import com.fentanix.engine.util.Encryption;

import host.atmos.AtmosServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The generic provider with the Atmos handler stores the elements of a document as objects of the
 * REST stand-in (host.atmos), keeps them in its referral, reads each back through the referral
 * and deletes them. The engine runs (EngineWorld) for the domain's master key, which decrypts the
 * device's shared secret.
 */
public class AtmosHandlerTest {

    /**
     * Reads up to n bytes in a single read call and keeps only what was read. Math.max turns a
     * negative count into an empty string instead of an exception from the String constructor.
     */
    private static String read(GenericFCP fcp, int n) {
        byte[] b = new byte[n];
        return new String(b, 0, Math.max(fcp.read(b), 0));
    }

    @Test
    public void storesReadsAndDeletesTheElementsOfADocument(@TempDir Path dir) throws Exception {
        // The engine started here supplies the master key that Encryption.masterEncrypt uses, and
        // its dir holds the server's object files that the helper counts.
        EngineWorld world = EngineWorld.get();
        CmAtmosFixedContentDeviceImpl fcd = new CmAtmosFixedContentDeviceImpl();
        fcd.getProperties().putValue("Id", Id.createId());
        fcd.getProperties().putValue("DisplayName", "subtenant");
        fcd.getProperties().putValue("AtmosUrl", AtmosServer.url());
        fcd.getProperties().putValue("AtmosSubtenant", "tenant");
        fcd.getProperties().putValue("AtmosUid", "engine");
        // The secret is Base64-encoded first and then master-encrypted, the form this device
        // property holds.
        fcd.getProperties().putValue("AtmosSharedSecret", Encryption.masterEncrypt(Base64.getEncoder().encode("secret".getBytes())));
        // The lambda returns null because doAsSystem takes a body that returns a value.
        CallState.doAsSystem(() -> { storeReadAndDelete(fcd, dir, new File(world.dir, "atmos")); return null; });
    }

    @Test
    public void storesAnElementUnderARetentionPeriod(@TempDir Path dir) throws Exception {
        EngineWorld.get();
        CmAtmosFixedContentDeviceImpl fcd = new CmAtmosFixedContentDeviceImpl();
        fcd.getProperties().putValue("Id", Id.createId());
        fcd.getProperties().putValue("DisplayName", "subtenant");
        fcd.getProperties().putValue("AtmosUrl", AtmosServer.url());
        fcd.getProperties().putValue("AtmosSubtenant", "tenant");
        fcd.getProperties().putValue("AtmosUid", "engine");
        fcd.getProperties().putValue("AtmosSharedSecret", Encryption.masterEncrypt(Base64.getEncoder().encode("secret".getBytes())));
        CallState.doAsSystem(() -> {
            GenericFCP fcp = new GenericFCP();
            // adminConnect with the device comes before connect, the same order the helper below
            // uses.
            fcp.adminConnect(fcd, Id.createId());
            fcp.connect();
            Path element = Files.write(dir.resolve("e0"), "kept a second".getBytes());
            // Passing 1 after the element indexes, where the other test passes 0, is what stores
            // this element under a retention period.
            byte[] referral = fcp.createMultipart(new File[] { element.toFile() }, "doc",
                Id.createId(), new int[] { 0 }, 1, Id.createId(), null);
            assertTrue(fcp.exists(referral));
            Thread.sleep(2000); // the retention passes, so the object can go
            fcp.delete(0, null, referral, 0);
            return null;
        });
    }

    /**
     * Shared body of the first test. objects is the folder where the server keeps one file per
     * stored object, and names that start with a dot are left out of both counts.
     */
    private static void storeReadAndDelete(CmAtmosFixedContentDeviceImpl fcd, Path dir, File objects) throws Exception {
        GenericFCP fcp = new GenericFCP();
        fcp.adminConnect(fcd, Id.createId());
        fcp.connect();

        Path first = Files.write(dir.resolve("e0"), "first element".getBytes());
        Path second = Files.write(dir.resolve("e1"), "the second one".getBytes());
        // Element indexes 0 and 1 pair with the two files. The returned referral is the only
        // handle the later calls need to reach either object.
        byte[] referral = fcp.createMultipart(new File[] { first.toFile(), second.toFile() }, "doc",
            Id.createId(), new int[] { 0, 1 }, 0, Id.createId(), null);
        assertEquals(2, objects.list((d, name) -> !name.startsWith(".")).length);
        assertTrue(fcp.exists(referral));
        // open returns the element's length, 14 for "the second one". The element index picks
        // which object of the referral is read, so reading index 1 before 0 works.
        assertEquals(14, fcp.open(referral, 1, null));
        assertEquals("the second one", read(fcp, 100));
        fcp.close();
        assertEquals(13, fcp.open(referral, 0, null));
        assertEquals("first element", read(fcp, 100));
        fcp.close();

        // After one delete, exists on the same referral is false and no object file remains, so
        // the delete removed both elements.
        fcp.delete(0, null, referral, 0);
        assertFalse(fcp.exists(referral));
        assertEquals(0, objects.list((d, name) -> !name.startsWith(".")).length);
    }
}
