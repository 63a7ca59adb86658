/*
 * Stand-in for the content-addressed store client library's exception. Part of the small working
 * replacement in this package (see FPPool for the store folder and its setting).
 */
package com.filepool.fplibrary;

/**
 * A failed library call, with its error code. The codes the stand-in raises:
 * -10018 the attribute is not on the clip, -10021 the clip is not in the store,
 * -10022 the blob is not in the store, -10023 the store could not be read or written,
 * -10024 the handle was closed, -10025 a parameter or option is missing or not valid,
 * -10026 the capability is not offered, -10027 the retention of the clip forbids the delete,
 * -10028 the cluster does not allow the operation.
 */
public class FPLibraryException extends Exception {
    private static final long serialVersionUID = 1L;

    static final int ATTR_NOT_FOUND = -10018;
    static final int CLIP_NOT_FOUND = -10021;
    static final int BLOB_NOT_FOUND = -10022;
    static final int STORE_FAILED = -10023;
    static final int HANDLE_CLOSED = -10024;
    static final int BAD_PARAMETER = -10025;
    static final int NO_CAPABILITY = -10026;
    static final int RETENTION_NOT_EXPIRED = -10027;
    static final int NOT_ALLOWED = -10028;

    private final int errorCode;

    FPLibraryException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    FPLibraryException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return getMessage();
    }
}
