package com.fentanix.apiimpl.core;

import java.io.Serializable;

/**
 * One change to a stored list of dependent objects. The action is 0 insert (at the new index),
 * 1 move (from the original index to the new one), 2 delete (at the original index) or 3 update
 * (in place); an index that does not apply is -1.
 */
public class ListUpdate implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int action;
    private EngineObjectImpl object;
    private final int origIndex;
    private final int newIndex;

    public ListUpdate(int action, EngineObjectImpl object, int origIndex, int newIndex) {
        this.action = action;
        this.object = object;
        this.origIndex = origIndex;
        this.newIndex = newIndex;
    }

    public int getAction() {
        return action;
    }

    public EngineObjectImpl getObject() {
        return object;
    }

    public void setObject(EngineObjectImpl object) {
        this.object = object;
    }

    public int getOrigIndex() {
        return origIndex;
    }

    public int getNewIndex() {
        return newIndex;
    }

    public String toString() {
        return "ListUpdate[action=" + action + ", orig=" + origIndex + ", new=" + newIndex + "]";
    }
}
