// Stand-in for the full-text engine client library's report of a document that a collection could
// not index or delete: it carries the document key, the error code and the message.
package com.verity.coll;

/**
 * One document of a batch that failed. Error codes: -25 no document with the key is in the
 * collection, -26 the file to index was not found, -151 the file is not text and was skipped, -140
 * the PDF could not be read, -142 the PDF is encrypted.
 */
public class VInvalidDocumentKeyException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String invalidKey;
    private final int errorCode;

    VInvalidDocumentKeyException(String invalidKey, int errorCode, String message) {
        super(message);
        this.invalidKey = invalidKey;
        this.errorCode = errorCode;
    }

    public String getInvalidKey() {
        return invalidKey;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
