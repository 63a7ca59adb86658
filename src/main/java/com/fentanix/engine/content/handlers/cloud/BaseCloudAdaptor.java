package com.fentanix.engine.content.handlers.cloud;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.util.Id;

import java.io.InputStream;

/**
 * Base of the adaptors that store content in a cloud object store. An adaptor
 * is loaded with its storage device and then stores, reads, validates and
 * deletes content objects named by content id.
 */
public abstract class BaseCloudAdaptor
{
    /**
     * Reads the device configuration and prepares the connection to the store.
     */
    public abstract void load(IndependentObject storageDevice, String pchName, String objectStoreName);

    /**
     * Tests access to the store; fails if the store cannot be reached.
     */
    public abstract void testConnectivity();

    /**
     * Prepares the store for a new device, in the given phase.
     */
    public abstract void initializeStorage(int phase);

    /**
     * Stores the content.
     *
     * @return the number of bytes stored (Long) and whether the content existed already (Boolean)
     */
    public abstract Object[] createContent(InputStream inputStream, Id contentId, long hashSequence, boolean asyncReplication);

    /**
     * @return a stream over the stored content
     */
    public abstract InputStream openContentStream(Id contentId, long hashSequence, long contentSize, String identity);

    /**
     * Reads the bytes of the content in range[0]..range[1] (inclusive) into the
     * buffer, from its start. A read may return fewer bytes than asked, for
     * example at a segment boundary.
     *
     * @return the number of bytes read, or -1 when no more data is available
     */
    public abstract int readContent(Id contentId, long hashSequence, String identity,
                                    byte[] buffer, long[] range, long segmentSize);

    /**
     * @return whether the content existed and was deleted
     */
    public abstract boolean deleteContent(Id contentId, long hashSequence, int deleteMethod, String identity);

    /**
     * Removes content whose creation is being backed out.
     *
     * @return whether any part of the content was found
     */
    public abstract boolean backoutContent(Id contentId, long hashSequence, int deleteMethod);

    /**
     * @return the validation results for the stored content
     */
    public abstract Object[] validateContent(Id contentId, long hashSequence, long size, String identity);

    /**
     * Releases the adaptor's connections to the store.
     */
    public abstract void disconnect();
}
