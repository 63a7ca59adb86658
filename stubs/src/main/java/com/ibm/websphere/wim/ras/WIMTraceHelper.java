/*
 * Stand-in for the application server's member manager trace helper.
 */
package com.ibm.websphere.wim.ras;

import commonj.sdo.DataObject;

/**
 * Prints member manager data objects for trace messages.
 */
public class WIMTraceHelper {

    private WIMTraceHelper() {
    }

    /** The data object's type and values as text, or "null". */
    public static String printDataObject(DataObject dataObject) {
        return String.valueOf(dataObject);
    }
}
