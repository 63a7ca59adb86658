/*
 * Stand-in for the TSM (Tivoli Storage Manager) client API structure of the same name. Part of
 * the small working replacement of the archive server in this package: the objects are kept in
 * the folder named by the system property com.ibm.tsm.stub.dir (default
 * ${java.io.tmpdir}/tsm-stub), see TsmJavaApi.
 */
package com.ibm.tsm;

/**
 * Input of tsmInitEx: who opens the session and how object names are delimited.
 */
public class tsmInitExIn_t {
    public int stVersion;
    public tsmApiVersionEx apiVersionExP;
    public String clientNodeNameP;
    public String clientPasswordP;
    public String clientOwnerNameP;
    public String applicationTypeP;
    public String configfile;
    public String options;
    public char dirDelimiter;
    public boolean useUnicode;
}
