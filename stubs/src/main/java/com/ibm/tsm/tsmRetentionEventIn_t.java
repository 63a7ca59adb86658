/*
 * Stand-in for the TSM (Tivoli Storage Manager) client API structure of the same name. Part of
 * the small working replacement of the archive server in this package: the objects are kept in
 * the folder named by the system property com.ibm.tsm.stub.dir (default
 * ${java.io.tmpdir}/tsm-stub), see TsmJavaApi.
 */
package com.ibm.tsm;

/**
 * A retention event: 0 activates retention, 1 holds, 2 releases a hold.
 */
public class tsmRetentionEventIn_t {
    public int stVersion;
    public int tsmHandle;
    public short eventType;
    public dsmObjList_t objList;
}
