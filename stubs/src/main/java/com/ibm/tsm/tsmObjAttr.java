/*
 * Stand-in for the TSM (Tivoli Storage Manager) client API structure of the same name. Part of
 * the small working replacement of the archive server in this package: the objects are kept in
 * the folder named by the system property com.ibm.tsm.stub.dir (default
 * ${java.io.tmpdir}/tsm-stub), see TsmJavaApi.
 */
package com.ibm.tsm;

/**
 * Attributes of an object being sent.
 */
public class tsmObjAttr {
    public int stVersion;
    public String owner;
    public dsStruct64_t sizeEstimate = new dsStruct64_t();
    public boolean objCompressed;
    /** The management class the object is bound to; empty or null binds it to DEFAULT. */
    public String mcNameP;
    public byte[] objInfo;
    public short objInfoLength;
}
