// Stand-in for the full-text engine client library's search result.
package com.verity.search;

import java.util.Vector;

/**
 * The outcome of one search: the documents of the requested window, the number found in all, a
 * warning and the collections not searched.
 */
public class Result {

    /** Number of documents that match, in all. */
    public int docsFound;

    private final Vector<Document> documents;
    private final String warningMessage;
    private final AuthenticationFailures failedCollections;

    Result(int docsFound, Vector<Document> documents, String warningMessage, AuthenticationFailures failedCollections) {
        this.docsFound = docsFound;
        this.documents = documents;
        this.warningMessage = warningMessage;
        this.failedCollections = failedCollections;
    }

    public Vector<Document> documents() {
        return documents;
    }

    /** Returns a warning, or null. */
    public String getWarningMessage() {
        return warningMessage;
    }

    public AuthenticationFailures failedCollections() {
        return failedCollections;
    }
}
