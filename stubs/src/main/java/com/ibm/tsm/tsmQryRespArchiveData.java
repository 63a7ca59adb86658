/*
 * Stand-in for the TSM (Tivoli Storage Manager) client API structure of the same name. Part of
 * the small working replacement of the archive server in this package: the objects are kept in
 * the folder named by the system property com.ibm.tsm.stub.dir (default
 * ${java.io.tmpdir}/tsm-stub), see TsmJavaApi.
 */
package com.ibm.tsm;

/**
 * One row of an archive query.
 */
public class tsmQryRespArchiveData {
    public int stVersion;
    tsmObjName objName;
    public dsStruct64_t objId = new dsStruct64_t();
    public dsmDate insDate = new dsmDate();
    public dsmDate expDate = new dsmDate();
    /** 1 not held, 2 held. */
    public byte objHeld;
    /** 1 retention started, 2 pending an activate event. */
    public byte retentionInitiated;
    public dsStruct64_t sizeEstimate = new dsStruct64_t();
    String descr;
    String mcName;

    public String toString() {
        return objName + ", objId: " + objId + ", descr: " + descr + ", mc: " + mcName + ", size: " + sizeEstimate
                + ", insDate: " + insDate + ", expDate: " + expDate + ", objHeld: " + objHeld
                + ", retentionInitiated: " + retentionInitiated;
    }
}
