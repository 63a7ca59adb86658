/*
 * Stand-in for the archive server web client's hit properties. Part of a plain stand-in of the client
 * that lets the callers run (see ODServer): no archive server is reached; the documents are read
 * from the folder named by the system property com.ibm.edms.od.stub.dir.
 */
package com.ibm.edms.od;

/**
 * Properties of a hit: its length in bytes, all segments together.
 */
public class ODHitProperties {
    private final long length;

    ODHitProperties(long length) {
        this.length = length;
    }

    public long getLength() {
        return length;
    }
}
