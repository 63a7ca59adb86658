package com.fentanix.engine.security;

import com.fentanix.api.util.Id;
import com.fentanix.engine.context.SecurityContext;

import java.io.Serializable;

/**
 * Wraps an AppliedMarkings object
 */
public class MarkingsDescriptor implements Serializable {

    /**
     * The delegating methods below dereference appliedMarkings, so they require it to be non-null.
     */
    private AppliedMarkings appliedMarkings = null;
    /**
     * Changing this breaks deserialization of previously serialized descriptors.
     */
    private static final long serialVersionUID = -3953796360367435819L;

    /**
     * constructor for MarkingsDescriptor
     *
     * @param appliedMarkings
     */
    public MarkingsDescriptor(AppliedMarkings appliedMarkings) {
        this.appliedMarkings = appliedMarkings;
    }

    public AppliedMarkings getAppliedMarkings() {
        return this.appliedMarkings;
    }

    /**
     * returns the number of values in this MarkingsDescriptor
     * (total number of values across all marking states)
     *
     * @return
     */
    public int valueCount() {
        return this.appliedMarkings.valueCount();
    }

    /**
     * returns the number of states in this MarkingsDescriptor
     *
     * @return
     */
    public int stateCount() {
        return this.appliedMarkings.stateCount();
    }

    /**
     * @param context
     * @return
     */
    public int getMarkingAccessDenied(SecurityContext context) {
        return this.appliedMarkings.getMarkingAccessDenied(context);
    }

    /**
     * method to return a MarkingState for the given propertyId
     *
     * @param propId
     * @return
     */
    public MarkingState findStateByProperty(Id propId) {
        return this.appliedMarkings.findStateByProperty(propId);
    }

    /**
     * this check will return true if this MarkingsDescriptor is the same object instance,
     * contains the same AppliedMarkings object instance, or its AppliedMarkings
     * reports itself the same as the other one
     *
     * @param other
     * @return
     */
    public boolean isSame(MarkingsDescriptor other) {
        // other must not be null. Two descriptors that both wrap null count as the same through
        // the identity check. If only this side wraps null, the result is false.
        if (this == other) {
            return true;
        }
        if (this.appliedMarkings == other.appliedMarkings) {
            return true;
        }
        if (this.appliedMarkings != null) {
            return this.appliedMarkings.isSame(other.appliedMarkings);
        }
        return false;
    }
}
