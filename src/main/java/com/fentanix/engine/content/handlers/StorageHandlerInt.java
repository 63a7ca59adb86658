package com.fentanix.engine.content.handlers;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.util.Id;

import java.io.InputStream;

/**
 * The operations of a storage device handler built into the server (file
 * system, Hadoop). The external device connector calls them by name.
 */
public interface StorageHandlerInt {

    /**
     * Reads the device's configuration from the storage device object.
     */
    void load(IndependentObject storageDevice);

    /**
     * @return whether, or how, the device supports the capability
     */
    Integer capabilitySupported(Integer capability);

    /**
     * @return whether the device can be reached (and accessed, if accessRequired)
     */
    Boolean testConnectivity(Boolean accessRequired);

    /**
     * Prepares a new device for content, in the given phase.
     */
    void initializeStorage(Integer phase);

    /**
     * Stores the content.
     * @return the handler's results for the stored content
     */
    Object[] createContent(InputStream inputStream, Id contentId, Long hashSequence, Boolean asyncReplication);

    /**
     * @return a stream over the stored content
     */
    InputStream openContent(Id contentId, Long hashSequence, Long storedSize, String identity);

    /**
     * @return whether the content was deleted
     */
    Boolean deleteContent(Id contentId, Long hashSequence, Integer deleteMethod, String identity);

    /**
     * Removes content whose creation is being backed out.
     * @return whether the content was deleted
     */
    Boolean backoutContent(Id contentId, Long hashSequence, Integer deleteMethod);

    /**
     * @return the handler's validation results for the stored content
     */
    Object[] validateContent(Id contentId, Long hashSequence, Long size, String identity);

    /**
     * Releases the handler's connections to the device.
     */
    void disconnect();
}
