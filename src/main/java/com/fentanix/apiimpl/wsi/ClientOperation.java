package com.fentanix.apiimpl.wsi;

/**
 * Holds the credential the service sessions of each thread send with their requests.
 */
public final class ClientOperation {

    private static final ThreadLocal<WSICredential> credential = new ThreadLocal<WSICredential>();

    private ClientOperation() {
    }

    /** Sets the credential of the current thread; null clears it. */
    public static void setThreadCredential(WSICredential cred) {
        if (cred == null)
            credential.remove();
        else
            credential.set(cred);
    }

    /** @return the credential of the current thread, or null */
    public static WSICredential getThreadCredential() {
        return credential.get();
    }
}
