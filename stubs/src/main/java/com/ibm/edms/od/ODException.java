/*
 * Stand-in for the archive server web client's exception. Part of a plain stand-in of the client
 * that lets the callers run (see ODServer): no archive server is reached; the documents are read
 * from the folder named by the system property com.ibm.edms.od.stub.dir.
 */
package com.ibm.edms.od;

/**
 * A failed call, with its error id: 2088 the session is not logged on (log on again), 2101 the
 * server was not initialized, 2102 no such application group, 2103 no such document, 2104 the
 * archive folder could not be read or written, 2105 a parameter is missing or not valid.
 */
public class ODException extends Exception {
    private static final long serialVersionUID = 1L;

    static final int NOT_LOGGED_ON = 2088;
    static final int NOT_INITIALIZED = 2101;
    static final int NO_GROUP = 2102;
    static final int NO_DOCUMENT = 2103;
    static final int IO_FAILED = 2104;
    static final int BAD_PARAMETER = 2105;

    private final int errorId;

    ODException(int errorId, String message) {
        super(message);
        this.errorId = errorId;
    }

    public int getErrorId() {
        return errorId;
    }
}
