/*
 * Checks how SweepCounters turns counts into SQL SET fragments, compared as exact strings, so
 * column order, separators and the coalesce form of the deferred columns are all pinned down. The
 * flag passed to getSQLUpdateText adds the current_ columns, and reset clears the current counts
 * while the totals keep adding up. Per-policy counts are kept apart from the sweep row's text and
 * are read one policy per call through a three-element array that is passed back in.
 */
package com.fentanix.engine.sweep;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.util.Id;

import org.junit.jupiter.api.Test;

/**
 * A sweep batch's counts become the SET text of the sweep row's counter update, and per policy
 * the SET text of each policy row's update.
 */
public class SweepCountersTest {

    @Test
    public void countsBecomeCounterUpdateText() {
        SweepCounters c = new SweepCounters();
        c.incExaminedCount(5);
        c.incProcessedCount(4);
        c.incDeferredCount(2);
        // With false only the total columns appear, and failed, never incremented here,
        // contributes no term.
        assertEquals("objects_examined = objects_examined + 5"
                + ",objects_processed = objects_processed + 4"
                + ",objects_deferred = coalesce(objects_deferred,0) + 2", c.getSQLUpdateText(false));
        c.incFailedCount(1);
        // With true each total column is followed by its current_ twin, in the order examined,
        // failed, processed, deferred.
        assertEquals("objects_examined = objects_examined + 5,current_objects_examined = current_objects_examined + 5"
                + ",objects_failed = objects_failed + 1,current_objects_failed = current_objects_failed + 1"
                + ",objects_processed = objects_processed + 4,current_objects_processed = current_objects_processed + 4"
                + ",objects_deferred = coalesce(objects_deferred,0) + 2"
                + ",current_objects_deferred = coalesce(current_objects_deferred,0) + 2", c.getSQLUpdateText(true));
    }

    @Test
    public void resetClearsOnlyTheCurrentCounts() {
        SweepCounters c = new SweepCounters();
        // No counts at all gives null rather than an empty fragment.
        assertNull(c.getSQLUpdateText(true));
        c.incFailedCount(3);
        assertEquals("objects_failed = objects_failed + 3", c.getSQLUpdateText(false));
        c.reset();
        assertNull(c.getSQLUpdateText(true));
        c.incFailedCount(2);
        // Worked: 3 failed, reset, then 2 more gives total 5 and current 2, while the other
        // counters show 0/0.
        assertEquals("total/current examined(0/0), failed(5/2), processed(0/0), deferred(0/0)", c.toTraceString(true));
    }

    @Test
    public void policyCountersAreWalkedOnePolicyAtATime() {
        Id a = new Id("{00000000-0000-0000-0000-00000000000A}");
        Id b = new Id("{00000000-0000-0000-0000-00000000000B}");
        SweepCounters c = new SweepCounters();
        assertFalse(c.anyPolicyBasedCounters());
        assertNull(c.getPolicyParticipants());
        c.incProcessedCount(7, b);
        // A zero count still enrolls policy a, and the participants come back as a, b although b
        // was counted first.
        c.incExaminedCount(0, a);
        assertTrue(c.anyPolicyBasedCounters());
        assertArrayEquals(new Id[] { a, b }, c.getPolicyParticipants());
        assertNull(c.getSQLUpdateText(false), "policy counts stay out of the sweep row's text");

        // Passing null starts the walk and each returned array is passed back to advance; the text
        // is null for a, whose count was zero, and the walk ends with null after b.
        Object[] r = c.getSQLUpdateTextByPolicy(null);
        assertEquals(a, r[0]);
        assertNull(r[1]);
        assertEquals(Boolean.TRUE, r[2]);
        r = c.getSQLUpdateTextByPolicy(r);
        assertEquals(b, r[0]);
        assertEquals("objects_processed = objects_processed + 7,current_objects_processed = current_objects_processed + 7", r[1]);
        assertEquals(Boolean.FALSE, r[2]);
        assertNull(c.getSQLUpdateTextByPolicy(r));

        // Reset drops the policy counters as well.
        c.reset();
        assertFalse(c.anyPolicyBasedCounters());
    }
}
