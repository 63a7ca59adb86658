package com.fentanix.apiimpl.constants;

import java.io.Serializable;

/**
 * How a list value sent with a change is applied: as updates to the stored list, or as a
 * replacement of all its items.
 */
public final class ListMode implements Serializable {

    private final int value;

    private ListMode(int value) {
        this.value = value;
    }

    public static final ListMode UPDATE = new ListMode(0);
    public static final ListMode REPLACE = new ListMode(1);

    public int getValue() {
        return value;
    }

    public String toString() {
        return ToString.toString(this);
    }

    /** Keeps a deserialized mode identical to its constant, since callers compare with ==. */
    private Object readResolve() {
        return value == 0 ? UPDATE : REPLACE;
    }
}
