/*
 * Accumulates indexing failure codes for one target object, identified by its target ID and class
 * ID. Codes passed to recordFailure are merged by bitwise OR into the current code, while the
 * previous code is only stored as given by setPreviousFailureCode. Equality and hashing use only
 * the two IDs, so a set or map of these objects keeps one entry per target whatever codes it
 * holds.
 */
package com.fentanix.engine.cbr;

import com.fentanix.api.constants.IndexingFailureCode;
import com.fentanix.api.util.Id;

/**
 * Indexing failure codes recorded for a target object.
 */
public class IndexingFailure
{
    private Id targetId;
    private Id targetClassId;
    private Integer currentFailureCode;
    private Integer previousFailureCode;

    /**
     * Package-private, so instances are created only from within this package; both failure codes
     * start as null.
     */
    IndexingFailure(Id targetId, Id targetClassId)
    {
        this.targetId = targetId;
        this.targetClassId = targetClassId;
    }

    public Id getTargetId()
    {
        return targetId;
    }

    public Id getTargetClassId()
    {
        return targetClassId;
    }

    public Integer getCurrentFailureCode()
    {
        return currentFailureCode;
    }

    public Integer getPreviousFailureCode()
    {
        return previousFailureCode;
    }

    public void setPreviousFailureCode(Integer pfc)
    {
        this.previousFailureCode = pfc;
    }

    public void recordFailure(IndexingFailureCode ifc)
    {
        recordFailure(ifc.getValue());
    }

    /**
     * The first call stores the codes as given; later calls OR them in, so set bits are kept, e.g.
     * 2 then 4 gives 6, and repeating a code changes nothing.
     */
    public void recordFailure(int failureCodes)
    {
        if (currentFailureCode == null)
            currentFailureCode = failureCodes;
        else
            currentFailureCode = failureCodes | currentFailureCode;
    }

    public int hashCode()
    {
        int result = 17;
        result = 37 * result +
            (null != targetId ? targetId.hashCode() : 0);
        result = 37 * result +
            (null != targetClassId ? targetClassId.hashCode() : 0);
        return result;
    }

    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (!(object instanceof IndexingFailure))
        {
            return false;
        }
        IndexingFailure base = (IndexingFailure)object;
        // Either ID may be null; two null IDs count as equal, one null and one non-null do not.
        if (targetId != null && base.targetId == null || base.targetId != null && targetId == null)
        {
            return false;
        }
        if (targetId != null && !targetId.equals(base.targetId))
        {
            return false;
        }
        if (targetClassId != null && base.targetClassId == null || base.targetClassId != null && targetClassId == null)
        {
            return false;
        }
        if (targetClassId != null && !targetClassId.equals(base.targetClassId))
        {
            return false;
        }
        else
        {
            return true;
        }
    }
}
