// Stand-in for the full-text engine client library's outcome of one collection batch: the keys
// inserted, updated and deleted, the documents that failed and diagnostic messages.
package com.verity.coll.collevent;

import com.verity.coll.VInvalidDocumentKeyException;

/**
 * The outcome of one batch.
 */
public class VCollectionIndexingStatus {

    private final String[] insertedDocs;
    private final String[] updatedDocs;
    private final String[] deletedDocs;
    private final VInvalidDocumentKeyException[] exceptions;
    private final String[] diagMsgs;

    public VCollectionIndexingStatus(String[] insertedDocs, String[] updatedDocs, String[] deletedDocs,
            VInvalidDocumentKeyException[] exceptions, String[] diagMsgs) {
        this.insertedDocs = insertedDocs;
        this.updatedDocs = updatedDocs;
        this.deletedDocs = deletedDocs;
        this.exceptions = exceptions;
        this.diagMsgs = diagMsgs;
    }

    public String[] getInsertedDocs() {
        return insertedDocs;
    }

    public String[] getUpdatedDocs() {
        return updatedDocs;
    }

    public String[] getDeletedDocs() {
        return deletedDocs;
    }

    public VInvalidDocumentKeyException[] getExceptions() {
        return exceptions;
    }

    public String[] getDiagMsgs() {
        return diagMsgs;
    }
}
