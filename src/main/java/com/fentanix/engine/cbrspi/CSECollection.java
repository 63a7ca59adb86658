package com.fentanix.engine.cbrspi;

import com.fentanix.api.util.Id;

/**
 * A collection (index) of a content search engine, as provided by the engine's
 * plug-in.
 */
public interface CSECollection {

    /**
     * @return the collection id
     */
    Id getId();

    /**
     * @return where the collection is stored
     */
    String getPhysicalPath();

    /**
     * @return the number of objects indexed in the collection
     */
    long getNumberOfObjects();

    /**
     * @return the size of the committed index, in bytes
     */
    long getCommittedSize();

    /**
     * @return the largest extracted document the collection indexes for the content type, in bytes
     */
    int getMaxExtractedDocumentSize(CSEIndexProcessing.CSEContentType contentType);

    /**
     * @return whether the collection is open for writing by this server
     */
    boolean isOpenForWriting();

    /**
     * Gives up this server's writer of the collection.
     */
    void releaseIndexer();

    /**
     * Gives up this server's searcher of the collection.
     */
    void releaseSearcher();

    /**
     * Releases the collection.
     */
    void close();
}
