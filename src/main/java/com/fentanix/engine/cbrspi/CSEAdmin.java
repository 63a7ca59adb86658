package com.fentanix.engine.cbrspi;

import com.fentanix.api.util.Id;

import java.util.ArrayList;

/**
 * Administration of a content search engine server, as provided by the
 * engine's plug-in (obtained from CSEFactory.getAdmin).
 */
public interface CSEAdmin {

    /**
     * Creates a collection (index).
     *
     * @param name the collection name
     * @param physicalPath where the collection is stored
     * @param configPath where the collection's configuration is stored
     * @param description a description of the collection
     * @return the new collection
     */
    CSECollection createCollection(String name, String physicalPath, String configPath, String description);

    /**
     * Deletes a collection and its index files.
     */
    void deleteCollection(CSECollection collection);

    /**
     * @return the names of the languages the server can index and search
     */
    ArrayList getSupportedLanguages();

    /**
     * @return whether the server is running and reachable
     */
    boolean isServerUp();

    /**
     * Stops the server.
     */
    void shutdown();

    /**
     * @return whether objects of the class are indexed through a constructor
     *         (custom document builder) rather than as plain text
     */
    boolean hasConstructor(Id objectStoreId, String objectStoreName, String symbolicClassName);
}
