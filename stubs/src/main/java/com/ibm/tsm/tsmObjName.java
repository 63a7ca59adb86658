/*
 * Stand-in for the TSM (Tivoli Storage Manager) client API structure of the same name. Part of
 * the small working replacement of the archive server in this package: the objects are kept in
 * the folder named by the system property com.ibm.tsm.stub.dir (default
 * ${java.io.tmpdir}/tsm-stub), see TsmJavaApi.
 */
package com.ibm.tsm;

/**
 * The name of an object: filespace, high-level and low-level name.
 */
public class tsmObjName {
    public String fs;
    public String hl;
    public String ll;
    public int objType;
    public char dirDelimiter;

    public String toString() {
        return "fs=" + fs + " hl=" + hl + " ll=" + ll;
    }
}
