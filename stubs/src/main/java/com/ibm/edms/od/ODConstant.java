/*
 * Stand-in for the archive server web client's constants. Part of a plain stand-in of the client
 * that lets the callers run (see ODServer): no archive server is reached; the documents are read
 * from the folder named by the system property com.ibm.edms.od.stub.dir.
 */
package com.ibm.edms.od;

/**
 * Viewer names. The stand-in keeps documents in their native form and returns that form for
 * every viewer.
 */
public class ODConstant {
    public static final String NATIVE = "NATIVE";
    public static final String ASCII = "ASCII";
}
