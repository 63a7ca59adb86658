package com.fentanix.engine.content.fcprovider.tsm;

import com.fentanix.apiimpl.constants.ToInstance;

import java.util.HashMap;
import java.util.Map;

public class TsmMountWaiterStatus {
    // HashMap for caching instances of TsmMountWaiterStatus
    private static Map instances = new HashMap();

    // integer value of this object.
    private int value;
    private String strValue;

    // necessary to override equals since we are supporting a getInstance method.
    @Override
    public boolean equals(Object other) {
    // Equality and hash code both rest on the int value, matching the instances obtained through
    // getInstanceFromInt.
    if (this == other) return true;
        if (!(other instanceof TsmMountWaiterStatus)) return false;
        return ((TsmMountWaiterStatus) other).value == this.value;
    }

    // necessary to override hashCode since we are supporting a getInstance method.
    @Override
    public int hashCode() {
        return (this.value);
    }

    // Get instance for specified integer value.
    public static TsmMountWaiterStatus getInstanceFromInt(int value) {
        return (TsmMountWaiterStatus) ToInstance.toInstance(instances, value);
    }

    public int intValue() {
        return this.value;
    }


    private TsmMountWaiterStatus(int value, String strVal) {
        this.value = value;
        this.strValue = strVal;
        // A second constant with the same value would replace the first in the lookup map.
        instances.put(value, this);
    }


    public static final TsmMountWaiterStatus OK = new TsmMountWaiterStatus(0,"OK");
    public static final TsmMountWaiterStatus UNKNOWN = new TsmMountWaiterStatus(1,"UNKNOWN");
    public static final TsmMountWaiterStatus TIMEDOUT = new TsmMountWaiterStatus(2,"TIMEDOUT");
    public static final TsmMountWaiterStatus FAILED = new TsmMountWaiterStatus(3,"FAILED");



    @Override
    public String toString() {
        return "TsmMountWaiterStatus: " + strValue + "[" + value + "]";
    }

}
