// Stand-in for the full-text engine client library's collection statistics, counted from the
// collection's index.
package com.verity.api.administration.support;

/**
 * Document counts of a collection.
 */
public class CollectionStatistics {

    private final long numberLiveDocuments;

    public CollectionStatistics(long numberLiveDocuments) {
        this.numberLiveDocuments = numberLiveDocuments;
    }

    /** Number of documents in the collection that are not deleted. */
    public long getNumberLiveDocuments() {
        return numberLiveDocuments;
    }
}
