/*
 * Runs RetentionHelper.validateNewRetentionDate on pairs of old and new retention dates and
 * records, for each pair, either acceptance or the exception code of the refusal. The two
 * retention sentinels from RetentionConstants and one fixed ordinary date are the only dates used,
 * with null standing for a cleared date. Every test runs under a server call context that is
 * installed before it and removed after it. One test turns on that context's retention-reduction
 * flag to show that a cleared date is refused only while the flag is off.
 */
package com.fentanix.engine.persist;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;

import com.fentanix.api.constants.RetentionConstants;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A stored retention date may be kept or extended, never cleared or shortened. These are the
 * checks that decide without the store's clock.
 */
public class RetentionHelperTest {

    static {
        // The engine's logger names the server it runs in; a plain JVM has none.
        System.setProperty("com.fentanix.gcd.VirtualServerName", "test");
        System.setProperty("com.fentanix.gcd.ServerInstanceName", "test");
    }

    /**
     * New Date objects holding the sentinels' time values; validation gets these rather than the
     * constant objects themselves.
     */
    private static final Date PERMANENT = new Date(RetentionConstants.PERMANENT.getTime());
    private static final Date INDEFINITE = new Date(RetentionConstants.INDEFINITE.getTime());
    /**
     * An ordinary retention date that is neither sentinel, used as the stored or requested value.
     */
    private static final Date SET = new Date(1893456000000L);

    /**
     * A bare object passed as the document whose retention changes, with a fresh random id for its
     * object store.
     */
    private final EngineObjectImpl doc = new EngineObjectImpl();
    private final Id osId = Id.createId();

    @BeforeEach
    public void setUp() {
        // A fresh context for every test, because the clearing test switches retention reduction
        // on in the current context.
        CallState.setCallContext(new ServerCallContext(() -> "alice", null, null, null, false, false));
    }

    @AfterEach
    public void tearDown() {
        // Removes the thread's context so that the flag set by one test cannot carry into the
        // next.
        CallState.setCallContext(null);
    }

    /**
     * Returns null when the pair is accepted and the exception code when validation throws, so
     * each assertion reads as one pair. Only EngineRuntimeException is caught; any other failure
     * still fails the test.
     */
    private ExceptionCode refusal(Date oldDate, Date newDate) {
        try {
            RetentionHelper.validateNewRetentionDate(oldDate, newDate, osId, doc);
            return null;
        }
        catch (EngineRuntimeException e) {
            return e.getExceptionCode();
        }
    }

    @Test
    public void clearingAStoredRetentionDateIsRefusedUnlessReductionIsAllowed() {
        assertEquals(ExceptionCode.PERSIST_RETENTION_CONSTRAINT_VIOLATED, refusal(SET, null));
        // The flag is set on the context installed in setUp, and the same clearing then passes.
        CallState.getCallContext().setRetentionReductionAllowed(true);
        assertNull(refusal(SET, null));
    }

    @Test
    public void permanentAlwaysPassesAndIndefiniteOnlyOverIndefinite() {
        // PERMANENT is accepted over an ordinary date and over INDEFINITE. INDEFINITE is accepted
        // only over INDEFINITE and is refused over an ordinary date and over PERMANENT. Clearing
        // an INDEFINITE date is refused as well.
        assertNull(refusal(SET, PERMANENT));
        assertNull(refusal(INDEFINITE, PERMANENT));
        assertNull(refusal(INDEFINITE, INDEFINITE));
        assertEquals(ExceptionCode.PERSIST_RETENTION_CONSTRAINT_VIOLATED, refusal(SET, INDEFINITE));
        assertEquals(ExceptionCode.PERSIST_RETENTION_CONSTRAINT_VIOLATED, refusal(PERMANENT, INDEFINITE));
        assertEquals(ExceptionCode.PERSIST_RETENTION_CONSTRAINT_VIOLATED, refusal(INDEFINITE, null));
    }
}
