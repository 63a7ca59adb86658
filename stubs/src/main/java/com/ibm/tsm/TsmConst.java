/*
 * Stand-in for the TSM (Tivoli Storage Manager) client API structure of the same name. Part of
 * the small working replacement of the archive server in this package: the objects are kept in
 * the folder named by the system property com.ibm.tsm.stub.dir (default
 * ${java.io.tmpdir}/tsm-stub), see TsmJavaApi.
 */
package com.ibm.tsm;

/**
 * Constants of the client API; the callers use none by name.
 */
public interface TsmConst {
}
