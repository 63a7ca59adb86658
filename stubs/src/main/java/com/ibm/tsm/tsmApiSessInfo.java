/*
 * Stand-in for the TSM (Tivoli Storage Manager) client API structure of the same name. Part of
 * the small working replacement of the archive server in this package: the objects are kept in
 * the folder named by the system property com.ibm.tsm.stub.dir (default
 * ${java.io.tmpdir}/tsm-stub), see TsmJavaApi.
 */
package com.ibm.tsm;

/**
 * Session information; maxObjPerTxn 0 means the server sets no limit on objects per transaction.
 */
public class tsmApiSessInfo {
    public short maxObjPerTxn;
    String node;
    String owner;
    String storeDir;

    public String toString() {
        return "node=" + node + ", owner=" + owner + ", maxObjPerTxn=" + maxObjPerTxn + ", store=" + storeDir;
    }
}
