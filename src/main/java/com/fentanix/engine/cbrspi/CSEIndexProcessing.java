package com.fentanix.engine.cbrspi;

import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;

import java.io.InputStream;

/**
 * Indexing into one collection of a content search engine, as provided by the
 * engine's plug-in. Objects are indexed in batches: beginBatch, the index calls,
 * endBatch.
 */
public interface CSEIndexProcessing {

    /**
     * How the content stream of an object is to be interpreted.
     */
    enum CSEContentType { PLAINTEXT, XML, CONSTRUCTOR, UNKNOWN }

    /**
     * Starts a batch of the given number of objects; outcomes are reported to the status.
     */
    void beginBatch(int batchSize, CSEIndexBatchStatus status);

    /**
     * Ends the batch, committing it unless it failed.
     */
    void endBatch(boolean hasFailed);

    /**
     * Adds an object to the index.
     */
    void indexObjectCreate(Id objectId, Id objectStoreId, String objectStoreName, String symbolicClassName,
                           InputStream content, CSEContentType contentType, int contentSize,
                           Property[] properties, String primaryLanguage, String[] languages,
                           int dataChunkSize, String encoding);

    /**
     * Replaces an object in the index.
     */
    void indexObjectUpdate(Id objectId, Id objectStoreId, String objectStoreName, String symbolicClassName,
                           InputStream content, CSEContentType contentType, int contentSize,
                           Property[] properties, String primaryLanguage, String[] languages,
                           int dataChunkSize, String encoding);

    /**
     * Removes an object from the index.
     */
    void indexObjectDelete(Id objectId, Id objectStoreId, String objectStoreName, String symbolicClassName);

    /**
     * Sets the length of the static summary stored per object, 0 for none.
     */
    void setSummaryLength(int length);

    /**
     * Sets whether hits can be highlighted (dynamic summaries).
     */
    void setHighlightingSupported(boolean supported);

    /**
     * Sets how many leading characters of an object are kept for highlighting.
     */
    void setNumOfCharactersForHighlighting(int count);
}
