package com.fentanix.apiimpl.constants;

import java.io.Serializable;

/**
 * What a search returns: independent objects or repository rows.
 */
public final class SearchMode implements Serializable {

    private final int value;

    private SearchMode(int value) {
        this.value = value;
    }

    public static final SearchMode OBJECTS = new SearchMode(0);
    public static final SearchMode ROWS = new SearchMode(1);

    public int getValue() {
        return value;
    }

    public String toString() {
        return ToString.toString(this);
    }

    /** Keeps a deserialized mode identical to its constant, since callers compare with ==. */
    private Object readResolve() {
        return value == 0 ? OBJECTS : ROWS;
    }
}
