package com.fentanix.engine.cbrspi;

import com.fentanix.api.admin.ServerInstance;

/**
 * Entry point of a content search engine plug-in. The server loads the
 * configured implementation by class name and obtains every other plug-in
 * object from it.
 */
public interface CSEFactory {

    /**
     * @return the plug-in's start and stop control for this server instance
     */
    CSEStartStop getStartStop(ServerInstance serverInstance, CSELogger logger);

    /**
     * @return the version of the search engine software
     */
    String getVersion(CSELogger logger);

    /**
     * @return administration of the server the connection names
     */
    CSEAdmin getAdmin(CSEConnection conn, CSELogger logger);

    /**
     * @return the collection, or null if it cannot be opened
     */
    CSECollection getCollection(CSEConnection conn, String indexName, String physicalPath,
                                String configPath, CSELogger logger);

    /**
     * @return indexing into the collection; the content elements of a document
     *         are indexed under the given field name
     */
    CSEIndexProcessing getIndexProcessing(CSEConnection conn, CSECollection collection,
                                          String contentElementsFieldName, CSELogger logger);

    /**
     * @return a query on the collection
     */
    CSEQuery getQuery(CSEConnection conn, String indexName, String physicalPath,
                      String configPath, CSELogger logger);
}
