/*
 * Stand-in for the TSM (Tivoli Storage Manager) client API structure of the same name. Part of
 * the small working replacement of the archive server in this package: the objects are kept in
 * the folder named by the system property com.ibm.tsm.stub.dir (default
 * ${java.io.tmpdir}/tsm-stub), see TsmJavaApi.
 */
package com.ibm.tsm;

/**
 * A data block handed to and filled by the send and get calls.
 */
public class DataBlk {
    public int stVersion;
    /** Bytes to send, or room in bufferPtr for a get. */
    public int bufferLen;
    public byte[] bufferPtr;
    /** Bytes a get call placed in bufferPtr. */
    public long numBytes;
}
