/*
 * Keeps sweep object counts (examined, failed, processed, deferred) in one overall counter set and
 * in one set per policy id. Each count holds two values: a running total and a value for the
 * current interval. Every increment adds to both values. getSQLUpdateText and
 * getSQLUpdateTextByPolicy turn only the current values into comma-separated column increment
 * expressions. reset then zeroes only the current values, so totals keep growing. Calling reset
 * before building the text would drop that interval's increments from the update. Per-policy sets
 * are created lazily on the first increment for a policy.
 */
package com.fentanix.engine.sweep;

import com.fentanix.api.util.Id;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sweep counters.
 */
public class SweepCounters
{
    /**
     * Overall counters, updated only by the overloads that take no policy id and read by the
     * no-argument text and trace methods.
     */
    private SweepCounter cmSweepCounters = null;
    /**
     * Maps each policy Id to its SweepCounter. As a TreeMap without a comparator it needs
     * comparable keys, and it is iterated in key order. That order is used by
     * getPolicyParticipants and by the paging in getSQLUpdateTextByPolicy.
     */
    private TreeMap      countersByPolicy = null;

    public SweepCounters()
    {
        cmSweepCounters = new SweepCounter();
        countersByPolicy = new TreeMap();
    }

    public void incExaminedCount(long val)
    {
        this.cmSweepCounters.incExaminedCount(val);
    }

    /**
     * Updates only the policy's counters, not the overall set, so a caller wanting both must call
     * both overloads.
     */
    public void incExaminedCount(long val, Id policyId)
    {
        SweepCounter c = getCountersByPolicyId(policyId);
        c.incExaminedCount(val);
    }

    public void incFailedCount(long val)
    {
        this.cmSweepCounters.incFailedCount(val);
    }

    public void incFailedCount(long val, Id policyId)
    {
        SweepCounter c = getCountersByPolicyId(policyId);
        c.incFailedCount(val);
    }

    public void incProcessedCount(long val)
    {
        this.cmSweepCounters.incProcessedCount(val);
    }

    public void incProcessedCount(long val, Id policyId)
    {
        SweepCounter c = getCountersByPolicyId(policyId);
        c.incProcessedCount(val);
    }

    /**
     * Deferred counts exist only on the overall set; no policy overload exists, so per-policy
     * deferred values stay zero.
     */
    public void incDeferredCount(long val)
    {
        this.cmSweepCounters.incDeferredCount(val);
    }

    public String getSQLUpdateText(boolean includeCurrentCounters)
    {
        return getSQLUpdateText(this.cmSweepCounters, includeCurrentCounters);
    }

    /**
     * Generates counter increment update text.
     * Returns null if no incremental changes to counter values.
     * @param includeCurrentCounters - True to also increment the current_* columns.
     */
    private String getSQLUpdateText(SweepCounter counters, boolean includeCurrentCounters)
    {
        // return if there is nothing updated for the current update interval
        if( ( counters.examinedCount[1] <= 0 && counters.failedCount[1] <= 0 && counters.processedCount[1] <= 0 && counters.deferredCount[1] <= 0 ) )
        {
            // Any current value that is zero or negative counts as no change; null tells the
            // caller there is nothing to write for this interval.
            return null;
        }

        // leading holds the separator for the next column: empty until one column has been
        // written, then a comma. For example, examined 5 and processed 2 with
        // includeCurrentCounters false give "objects_examined = objects_examined +
        // 5,objects_processed = objects_processed + 2".
        String leading = "";
        StringBuilder text = new StringBuilder(256);

        if( counters.examinedCount[1] > 0 )
        {
            text.append("objects_examined = objects_examined + " + counters.examinedCount[1]);
            leading = ",";
            if( includeCurrentCounters )
            {
                text.append(",current_objects_examined = current_objects_examined + " + counters.examinedCount[1]);
            }
        }

        if( counters.failedCount[1] > 0 )
        {
            text.append(leading + "objects_failed = objects_failed + " + counters.failedCount[1]);
            leading = ",";
            if( includeCurrentCounters )
            {
                text.append(",current_objects_failed = current_objects_failed + " + counters.failedCount[1]);
            }
        }

        if( counters.processedCount[1] > 0 )
        {
            text.append(leading + "objects_processed = objects_processed + " + counters.processedCount[1]);
            leading = ",";
            if( includeCurrentCounters )
            {
                text.append(",current_objects_processed = current_objects_processed + " + counters.processedCount[1]);
            }
        }

        // Deferred is the last column, so leading is not updated afterwards.
        if( counters.deferredCount[1] > 0 )
        {
            // coalesce treats a NULL deferred column as 0, so the addition still gives a number;
            // the other columns are added to directly.
            text.append(leading + "objects_deferred = coalesce(objects_deferred,0) + " + counters.deferredCount[1]);

            if( includeCurrentCounters )
            {
                text.append(",current_objects_deferred = coalesce(current_objects_deferred,0) + " + counters.deferredCount[1]);
            }
        }

        return( text.toString() );
    }
    
    /**
     * Determines if any counter updates at policy level.
     */
    public boolean anyPolicyBasedCounters()
    {
        Iterator it = this.countersByPolicy.entrySet().iterator();
        while( it.hasNext() )
        {
            Map.Entry entry = (Map.Entry) it.next();
            SweepCounter c = (SweepCounter) entry.getValue();
            // Deferred is not checked here because policy counters never receive deferred
            // increments.
            if( c.examinedCount[1] > 0 || c.failedCount[1] > 0 || c.processedCount[1] > 0 )
            {
                return( true );
            }
        }
        return( false );
    }

    /**
     * Generates increment update text for selected policy.
     * @param args - Null on the first call, the previous result for subsequent calls.
     * @return - array containing [0]-policyId, [1]-counters, [2]-more elements, [3] Iterator.
     */
    public Object[] getSQLUpdateTextByPolicy(Object[] args)
    {
        // Walks the policies one per call, keeping the iterator in slot 3 of the returned array.
        // With two policies: call with null and get the first; pass that result back and get the
        // second with slot 2 false; a third call returns null. Slot 1 is null when that policy had
        // no current increments. Slot 2 is an autoboxed Boolean.
        Iterator it = null;
        if(args == null)
        {
            it = this.countersByPolicy.entrySet().iterator();
        }
        else
        {
            it = (Iterator) args[3];
        }
        // An empty map gives null on the very first call.
        if( !it.hasNext() )
        {
            return null;
        }
        Map.Entry   entry = (Map.Entry) it.next();
        SweepCounter c    = (SweepCounter) entry.getValue();
        Object[] result   = new Object[4];
        result[0] = (Id) entry.getKey();
        result[1] = getSQLUpdateText(c, true);
        result[2] = it.hasNext();
        result[3] = it;
        return( result );
    }
    
    /**
     * Resets no-total (current) values for policy & cm.
     */
    public void reset()
    {
        // Only index 1 is cleared; totals in index 0 are kept for trace output.
        this.cmSweepCounters.examinedCount[1]  = 0;
        this.cmSweepCounters.failedCount[1]    = 0;
        this.cmSweepCounters.processedCount[1] = 0;
        this.cmSweepCounters.deferredCount[1]    = 0;
        Iterator it = this.countersByPolicy.entrySet().iterator();
        while( it.hasNext() )
        {
            Map.Entry entry    = (Map.Entry) it.next();
            SweepCounter c = (SweepCounter) entry.getValue();
            // Policy deferred values are not cleared because they are never incremented.
            c.examinedCount[1] = 0;
            c.failedCount[1]   = 0;
            c.processedCount[1] = 0;
        }
    }
    
    /**
     * Gets policy participants.
     * @return the policy ids with counters, or null if there are none
     */
    public Id[] getPolicyParticipants()
    {
        // Counts entries first so the array can be sized exactly; an empty map gives null rather
        // than an empty array.
        int count = 0;
        Iterator it = this.countersByPolicy.entrySet().iterator();
        while( it.hasNext() )
        {
            count++;
            it.next();
        }
        if( count == 0 )
        {
            return( null );
        }
        Id[] ids = new Id[count];
        it = this.countersByPolicy.entrySet().iterator();
        int i = 0;
        while( it.hasNext() )
        {
            Map.Entry    entry = (Map.Entry) it.next();
            ids[i++] = (Id) entry.getKey();
        }
        return( ids );
    }
    
    /**
     * Generates trace text for active counters.
     * @param includeCurrent
     */
    public String toTraceString(boolean includeCurrent)
    {
        return( toTraceString(cmSweepCounters, includeCurrent) );
    }
    
    /**
     * Generates trace text for active counters.
     * @param includeCurrent
     */
    public String toTraceString(Id policyId, boolean includeCurrent)
    {
        Object o = this.countersByPolicy.get(policyId);
        // An unknown policy is traced as a zeroed counter that is not stored, so tracing never
        // adds map entries. policyId must be non-null for the toString call below.
        SweepCounter c = (o != null) ? (SweepCounter) o : new SweepCounter();
        String s = "policy:" + policyId.toString() + " " + toTraceString(c, includeCurrent);
        return( s );
    }

    private String toTraceString(SweepCounter c, boolean includeCurrent)
    {
        // Without current values, only totals are shown; with them, each count prints as
        // total/current, e.g. "examined(120/7)".
        if( !includeCurrent )
        {
            String s = "total examined(" + c.examinedCount[0] + "), " +
            "failed(" + c.failedCount[0] + "), " +
            "processed(" + c.processedCount[0] + "), " +
            "deferred(" + c.deferredCount[0] + ")";
            return( s );
        }
        String s = "total/current examined(" + c.examinedCount[0] + "/" + c.examinedCount[1] + "), " +
        "failed(" + c.failedCount[0] + "/" + c.failedCount[1] + "), " +
        "processed(" + c.processedCount[0] + "/" + c.processedCount[1] + "), " +
        "deferred(" + c.deferredCount[0] + "/" + c.deferredCount[1] + ")";
        return( s );
    }
    
    /**
     * Returns the existing counter, or creates and stores a zeroed one, so the first increment for
     * a policy registers it as a participant.
     */
    private SweepCounter getCountersByPolicyId(Id policyId)
    {
        Object o = this.countersByPolicy.get(policyId);
        if( o != null )
        {
            SweepCounter c = (SweepCounter) o;
            return( c );
        }
        SweepCounter c = new SweepCounter();
        this.countersByPolicy.put(policyId, c);
        return( c );
    }

    //------------------------------- Sweep Counter Class ----------------------------

    private class SweepCounter
    {
        /**
         * Index 0 accumulates since construction; index 1 accumulates since the last reset.
         */
        public long[] examinedCount = new long[2]; // 0-totals, 1-current
        public long[] failedCount   = new long[2]; // 0-totals, 1-current
        public long[] processedCount = new long[2]; // 0-totals, 1-current
        public long[] deferredCount    = new long[2]; // 0-totals, 1-current

        public SweepCounter()
        {
            examinedCount[0] = 0;
            examinedCount[1] = 0;
            failedCount[0] = 0;
            failedCount[1] = 0;
            processedCount[0] = 0;
            processedCount[1] = 0;
            deferredCount[0] = 0;
            deferredCount[1] = 0;
        }

        /**
         * Adds to the total and the current value together, keeping the current value at or below
         * the total for non-negative increments.
         */
        public void incExaminedCount(long val)
        {
            examinedCount[0] += val;
            examinedCount[1] += val;
        }

        public void incFailedCount(long val)
        {
            failedCount[0] += val;
            failedCount[1] += val;
        }

        public void incProcessedCount(long val)
        {
            processedCount[0] += val;
            processedCount[1] += val;
        }

        public void incDeferredCount(long val)
        {
            deferredCount[0] += val;
            deferredCount[1] += val;
        }
    } //-- end of SweepCounter class

}
