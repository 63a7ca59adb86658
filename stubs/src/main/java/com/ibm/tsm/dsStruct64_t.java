/*
 * Stand-in for the TSM (Tivoli Storage Manager) client API structure of the same name. Part of
 * the small working replacement of the archive server in this package: the objects are kept in
 * the folder named by the system property com.ibm.tsm.stub.dir (default
 * ${java.io.tmpdir}/tsm-stub), see TsmJavaApi.
 */
package com.ibm.tsm;

/**
 * A 64-bit value in two 32-bit halves.
 */
public class dsStruct64_t {
    public long hi;
    public long lo;

    static dsStruct64_t of(long value) {
        dsStruct64_t v = new dsStruct64_t();
        v.hi = value >>> 32;
        v.lo = value & 0xFFFFFFFFL;
        return v;
    }

    public String toString() {
        return "hi=" + hi + " lo=" + lo;
    }
}
