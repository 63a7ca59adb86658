// Stand-in for the full-text engine client library's listener for the outcome of collection
// batches.
package com.verity.coll.collevent;

/**
 * Told the outcome of each batch a collection processes, before the submitting call returns.
 */
public interface VCollectionStatusListener {

    void processCollectionStatus(VCollectionIndexingStatus status);
}
