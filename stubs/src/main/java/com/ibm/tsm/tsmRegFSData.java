/*
 * Stand-in for the TSM (Tivoli Storage Manager) client API structure of the same name. Part of
 * the small working replacement of the archive server in this package: the objects are kept in
 * the folder named by the system property com.ibm.tsm.stub.dir (default
 * ${java.io.tmpdir}/tsm-stub), see TsmJavaApi.
 */
package com.ibm.tsm;

/**
 * A filespace to register.
 */
public class tsmRegFSData {
    public int stVersion;
    public String fsName;
    public String fsType;
    public FsAttr fsAttr = new FsAttr();

    /**
     * Attributes kept with the filespace.
     */
    public static class FsAttr {
        public char driveLetter;
        public String fsInfo;
        public short fsInfoLength;
    }
}
