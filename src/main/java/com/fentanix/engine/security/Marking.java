package com.fentanix.engine.security;

import com.fentanix.api.util.Id;

/**
 * This class represents a Marking which is part of a MarkingSet
 */
public class Marking {

    /**
     * All fields are fixed at construction and there are no setters, so a Marking can be cached
     * and returned from several lookups.
     */
    private Id id;
    private String value;
    private int constraintMask;
    private SecurityDescriptor secDesc;

    /**
     * contstruct a marking object
     *
     * @param id
     * @param value
     * @param constraintMask
     * @param secDesc
     */
    protected Marking(Id id, String value, int constraintMask, SecurityDescriptor secDesc) {
        this.id = id;
        this.value = value;
        this.constraintMask = constraintMask;
        this.secDesc = secDesc; 
    }

    public Id getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    public int getConstraintMask() {
        return constraintMask;
    }

    public SecurityDescriptor getSecurityDescriptor() {
        return secDesc;
    }
}
