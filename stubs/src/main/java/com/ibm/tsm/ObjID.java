/*
 * Stand-in for the TSM (Tivoli Storage Manager) client API structure of the same name. Part of
 * the small working replacement of the archive server in this package: the objects are kept in
 * the folder named by the system property com.ibm.tsm.stub.dir (default
 * ${java.io.tmpdir}/tsm-stub), see TsmJavaApi.
 */
package com.ibm.tsm;

/**
 * The id of an archived object, in two 32-bit halves.
 */
public class ObjID {
    public long hi;
    public long lo;

    public ObjID(long hi, long lo) {
        this.hi = hi;
        this.lo = lo;
    }

    long toLong() {
        return (hi << 32) | (lo & 0xFFFFFFFFL);
    }

    public String toString() {
        return hi + "." + lo;
    }
}
