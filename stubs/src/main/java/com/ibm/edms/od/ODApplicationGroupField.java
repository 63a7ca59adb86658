/*
 * Stand-in for the archive server web client's application group field. Part of a plain stand-in of the client
 * that lets the callers run (see ODServer): no archive server is reached; the documents are read
 * from the folder named by the system property com.ibm.edms.od.stub.dir.
 */
package com.ibm.edms.od;

/**
 * A field of an application group, with its qualifier and type codes.
 */
public class ODApplicationGroupField {
    private final String name;
    private final byte qual;
    private final byte type;

    ODApplicationGroupField(String name, byte qual, byte type) {
        this.name = name;
        this.qual = qual;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public byte getQual() {
        return qual;
    }

    public byte getType() {
        return type;
    }
}
