/*
 * Stand-in for the TSM (Tivoli Storage Manager) client API structure of the same name. Part of
 * the small working replacement of the archive server in this package: the objects are kept in
 * the folder named by the system property com.ibm.tsm.stub.dir (default
 * ${java.io.tmpdir}/tsm-stub), see TsmJavaApi.
 */
package com.ibm.tsm;

/**
 * One row of a management class query with its archive copy group.
 */
public class tsmQryRespMCDetailData {
    public int stVersion;
    public String mcName;
    public String mcDesc;
    public ArchDetail archDet = new ArchDetail();

    /**
     * The archive copy group of a class.
     */
    public static class ArchDetail {
        public String cgName;
        /** 0 retention starts at creation, 1 at an activate event. */
        public int retainInit;
        /** Days kept after an activate event at the least. */
        public long retainMin;
        /** Days kept after retention starts. */
        public int retainVers;
    }
}
