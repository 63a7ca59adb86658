/*
 * Round-trips server-to-server requests and responses through Java serialization and checks what
 * comes out. Content attached to a create request must arrive byte for byte. A BlockingPipe filled
 * by a writer thread must come back readable as an InputStream. CommHandler must answer a batch
 * with one response per request, in order.
 */
package com.fentanix.engine.comm;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.transport.comm.CommBatchRequest;
import com.fentanix.apiimpl.transport.comm.CommBatchResponse;
import com.fentanix.apiimpl.transport.comm.CommRequest;
import com.fentanix.apiimpl.transport.comm.CommResponse;
import com.fentanix.apiimpl.transport.comm.StorageDeviceContentOpRequest;
import com.fentanix.apiimpl.transport.comm.StorageDeviceContentOpResponse;
import com.fentanix.apiimpl.transport.comm.StorageDeviceOpResponse;
import com.fentanix.apiimpl.transport.comm.StorageDeviceOpSuccess;
import com.fentanix.apiimpl.transport.comm.StorageDeviceRequest;
import com.fentanix.apiimpl.util.BlockingPipe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * Server-to-server requests travel as serialized objects (ServiceSessionNst writes them, the
 * receiving server reads them): content to create travels with its request, retrieved content
 * comes back as a stream, and the receiving server's CommHandler answers each kind of request.
 */
public class CommRequestWireTest {

    static {
        // Set in a static initializer, so the names exist before the tests touch any engine class.
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    /**
     * Writes the object to bytes and reads it back as the receiving side would; both streams are
     * closed before returning.
     */
    private static Object travel(Serializable o) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(o);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return in.readObject();
        }
    }

    @Test
    public void createdContentTravelsWithTheRequestAndRetrievedContentComesBack() throws Exception {
        // 200000 bytes from a seeded Random, far more than one 8192-byte chunk, so the content
        // spans many writes.
        byte[] data = new byte[200000];
        new Random(7).nextBytes(data);
        Id device = Id.createId();
        StorageDeviceContentOpRequest create = new StorageDeviceContentOpRequest(Id.createId(), new Id[] { device },
            Id.createId(), 12L, null, new ByteArrayInputStream(data), Boolean.FALSE,
            StorageDeviceContentOpRequest.Operation.CREATE_CONTENT);
        CommBatchRequest arrived = (CommBatchRequest) travel(new CommBatchRequest(new CommRequest[] { create }));
        StorageDeviceContentOpRequest received = (StorageDeviceContentOpRequest) arrived.getBatch()[0];
        // The content stream arrives inside the request and holds all 200000 bytes.
        assertArrayEquals(data, received.getContent().readAllBytes());
        assertEquals(Boolean.FALSE, received.getAsyncReplication());

        // the retrieving server hands back a pipe that a writer thread fills from the device
        BlockingPipe pipe = new BlockingPipe(4, 10000, 10000);
        // The writer fills the pipe in 8192-byte chunks and flags the last one: 24 full chunks
        // reach 196608, and the 25th chunk of 3392 bytes has off + 8192 >= 200000.
        new Thread(() -> {
            for (int off = 0; off < data.length; off += 8192)
                pipe.write(data, off, Math.min(8192, data.length - off), off + 8192 >= data.length);
        }).start();
        StorageDeviceContentOpResponse response = new StorageDeviceContentOpResponse("0");
        response.addResponse(new StorageDeviceOpSuccess(device, null, pipe));
        // Serializing the response must carry the pipe's bytes, which the receiver then reads as
        // an InputStream.
        CommBatchResponse back = (CommBatchResponse) travel(new CommBatchResponse(new CommResponse[] { response }));
        StorageDeviceOpResponse op = ((StorageDeviceContentOpResponse) back.getCommBatchResponse()[0]).getResponse(device);
        assertArrayEquals(data, ((InputStream) ((StorageDeviceOpSuccess) op).getReturnVal()).readAllBytes());
    }

    @Test
    public void aStorageDeviceRequestIsAnsweredWithASuccessForEachDevice() {
        Id[] devices = { Id.createId(), Id.createId() };
        // The second argument is null; the two requests get two responses in the same order.
        CommBatchResponse batch = new CommHandler().commRequest(new CommBatchRequest(new CommRequest[] {
            new StorageDeviceRequest("7", devices), new CommRequest() }), null);
        StorageDeviceContentOpResponse answer = (StorageDeviceContentOpResponse) batch.getCommBatchResponse()[0];
        // The answer keeps the correlation id of its request.
        assertEquals("7", answer.getCorrelationId());
        List<StorageDeviceOpResponse> each = answer.getResponses();
        assertEquals(2, answer.getNumSuccessfulResponses());
        // Per-device successes follow the order of the device ids in the request.
        assertEquals(devices[1], each.get(1).getStorageDeviceId());
        // a bare request is a probe: it gets a bare response
        assertSame(CommResponse.class, batch.getCommBatchResponse()[1].getClass());
    }
}
