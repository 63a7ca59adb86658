/*
 * Stand-in for the TSM (Tivoli Storage Manager) client API structure of the same name. Part of
 * the small working replacement of the archive server in this package: the objects are kept in
 * the folder named by the system property com.ibm.tsm.stub.dir (default
 * ${java.io.tmpdir}/tsm-stub), see TsmJavaApi.
 */
package com.ibm.tsm;

/**
 * An archive query: the name and owner may hold * and ? wildcards; a lower bound with year 0 and
 * an upper bound with a year below 0 leave that side open.
 */
public class tsmQryArchiveData {
    public int stVersion;
    public tsmObjName objName;
    public String owner;
    public String descr;
    public dsmDate insDateLowerBound = new dsmDate();
    public dsmDate insDateUpperBound = new dsmDate();
    public dsmDate expDateLowerBound = new dsmDate();
    public dsmDate expDateUpperBound = new dsmDate();
}
