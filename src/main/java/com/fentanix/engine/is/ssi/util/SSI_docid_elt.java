package com.fentanix.engine.is.ssi.util;

/**
 * A run of document numbers fetched ahead: num numbers starting at docid.
 */
public class SSI_docid_elt
{
    /** First number of the run */
    public long docid;

    /** How many numbers the run holds */
    public int num;
}
