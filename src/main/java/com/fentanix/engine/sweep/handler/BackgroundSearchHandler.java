package com.fentanix.engine.sweep.handler;

import com.fentanix.api.action.Create;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.UpdatingBatch;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.core.CmBackgroundSearchImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.security.PrivilegedExceptionAction;
import java.util.Random;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class BackgroundSearchHandler extends SweepHandlerBase
{
    private static Logger logger = Logger.getLogger(BackgroundSearchHandler.class, SubSystem.SweepFramework);

    // For testing - can be set to a regular expression to match background search names against.  For matching
    // searches a random result object gets a marker property under this name.
    private static final String RANDOM_EXCEPTION_PATTERN_PROP_NAME = "com.fentanix.engine.backgroundSearch.randomExceptionPattern";
    private static final String randomExceptionPattern = ConfigValueLookup.getValue(RANDOM_EXCEPTION_PATTERN_PROP_NAME, null);

    // FALSE will create and use a PCH container for each distinct class of background search.
    // TRUE will create and use a single PCH container for all background searches
    private static final boolean pchRollup = ConfigValueLookup.getValueAsBoolean("SweepFramework.RollupBackgroundSearchCounters", false);

    // PCH objects
    protected Duration pchResultsPersistence = null;
    protected Duration pchResultsProcessed = null;
    protected Event pchResultsCreated = null;
    protected Event pchResultsUpdated = null;

    // =====================================================================
    @Override
    public void initialize(int epochId, String key, EngineObjectImpl policy, ObjectStoreCache osc)
    {
        super.initialize(epochId, key, policy, osc);
    }

    // =====================================================================
    @Override
    public String[] getQueryPropertyNames(EngineObject policy)
    {
        return null;
    }

    // ===========================================================================
    /**
     * method to process a list of background search result objects. Each result
     * object will be set with its own error result for that object.
     * 
     * @param policy
     *            background search for which we process the candidate objects
     * @param candidateObjects
     *            the list of candidate objects to be processed (modeled as
     *            objects per backgroundSearch)
     * @return an array of results for the input list of candidates
     */
    @Override
    public SweepHandlerResult[] processObjects(EngineObject policy, IndependentlyPersistableObject candidateObjects[])
    {
        CmBackgroundSearchImpl bs = (CmBackgroundSearchImpl) policy;

        if (logger.isDetailTraceEnabled())
            logger.traceDetail("BackgroundSearchHandler.processObjects, background search instance ='" + bs.get_DisplayName() + "', id=" + bs.getObjectId() + ", candidate count=" + candidateObjects.length);

        // Lazy-initialize pch containers and stats
        if (pchResultsPersistence == null)
        {
            // Get the PCH container and stats
            ObjectStoreCache osc = this.getObjectStoreCache();
            // Counters are grouped per background search class, e.g. class "X" gives "Background
            // Search: X", unless rollup puts every class into one shared container.
            String pchSweepName = "Background Search: " + policy.getClassName();
            String pchCountersName = pchRollup ? "Background Searches Rollup" : pchSweepName;
            String objectStoreName = osc.getObjectStoreName();
            // Runs only once per handler instance, because pchResultsPersistence is set below and
            // serves as the lazy-init sentinel; the other three fields are assumed set whenever it
            // is.
            Container c = PCH.lookupChildContainerByObjectStore(objectStoreName, "Sweep Framework", pchCountersName);

            Event e = PCH.lookupUserEventByContainer(c, "Search Results Persistence");
            pchResultsPersistence = PCH.lookupDurationByEvent(e, "Duration");

            e = PCH.lookupUserEventByContainer(c, "Search Results Processing");
            pchResultsProcessed = PCH.lookupDurationByEvent(e, "Duration");

            pchResultsCreated = PCH.lookupUserEventByContainer(c, "Search Results Created");
            pchResultsUpdated = PCH.lookupUserEventByContainer(c, "Search Results Updated");
        }

        // get the domain from the background search's connection
        Domain domain = Factory.Domain.getInstance(bs.getConnection(), null);
        // There is one result per candidate, in the same order as candidateObjects.
        SweepHandlerResult[] results = SweepHandlerResult.allocate(candidateObjects.length);
        // NO_REFRESH: the candidates are not refreshed after the batch, so callers should not rely
        // on their in-memory state reflecting the save.
        UpdatingBatch ub = UpdatingBatch.createUpdatingBatchInstance(domain, RefreshMode.NO_REFRESH);

        // If we're using the JVM setting to test random exceptions during persistence, see if this is one of
        // the background searches we should throw the exception for
        int randomExceptionIndex = -1;
        // String.matches needs the whole display name to match the pattern, not a substring.
        if (randomExceptionPattern != null && bs.get_DisplayName().matches(randomExceptionPattern))
        {
            Random r = new Random();
            // The marker index is drawn from 0..length-1 and kept only if it is at most length/2.
            // For length 10 that keeps indexes 0..5, so about 6 runs in 10 get a marker.
            randomExceptionIndex = r.nextInt(candidateObjects.length);

            // We only want to do this half of the time
            if (randomExceptionIndex > (candidateObjects.length / 2))
                randomExceptionIndex = -1;
        }

        // Batch builder loop. For each backgroundSearch candidate object we
        // build a list of objects to update the background search object
        // (backgroundSearch instance)
        this.pchResultsProcessed.start();
        try
        {
            // This loop only queues objects. Nothing is persisted until the single updateBatch
            // after the loop.
            for (int i = 0; i < candidateObjects.length; i++)
            {
                // During shutdown we want to check at least 1x per background search record
                HandlerCallContext hcc = HandlerCallContext.getInstance();
                // A shutdown throws before the batch is issued, so none of this call's candidates
                // are saved.
                if (hcc != null && hcc.isShuttingDown())
                    throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, null, ExceptionContext.E_HANDLER_SHUTDOWN, new Object[]
                        { this.getClass().getSimpleName() });

                // Since we want to test random background search persistence exception messages, set a property so
                // we can verify we get that exception every run
                if (i == randomExceptionIndex)
                    candidateObjects[i].getProperties().putValue(RANDOM_EXCEPTION_PATTERN_PROP_NAME, bs.get_DisplayName());

                // Each result defaults to 0 (updated) and becomes 1 only if the object has a
                // pending Create.
                results[i].set(SweepHandlerResult.IGNORED);
                IndependentlyPersistableObject ipo = candidateObjects[i];
                // a pending Create marks the result as created
                PendingAction pa[] = ipo.getPendingActions();
                if (pa != null)
                {
                    for (int j = 0; j < pa.length; j++)
                    {
                        if (pa[j] instanceof Create)
                        {
                            // The break ensures an object counts as created once, even with
                            // several Create actions.
                            results[i].set(SweepHandlerResult.PROCESSED);
                            this.pchResultsCreated.recordEvent();
                            break;
                        }
                    }
                }

                // results which aren't created are counted as updated
                if (results[i].get() == SweepHandlerResult.IGNORED)
                    this.pchResultsUpdated.recordEvent();

                // add this object in list of update.
                ub.add(candidateObjects[i], null);
            }

            // Issue a single updateBatch request for this set of objects
            // as the owner of the sweep job and return result to the caller
            String principal = getOwner();
            EngineRuntimeException ere = null;
            try
            {
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail("BackgroundSearchHandler.processObjects: background search instance ='" + bs.get_DisplayName() + "', id=" + bs.getObjectId() + ", issuing updateBatch as principal=" + principal);

                // The whole batch is persisted under the sweep owner's identity inside a single
                // transaction; see UpdateBatchAs.
                CallState.doAs(getValidOwnerToImpersonate(), new UpdateBatchAs(bs, ub, randomExceptionIndex));
            }
            catch (Throwable t)
            {
                // Non-engine throwables are wrapped as E_UNEXPECTED_EXCEPTION, so callers only
                // ever see EngineRuntimeException.
                if (t instanceof EngineRuntimeException)
                    ere = (EngineRuntimeException) t;
                else
                    ere = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }

            // This is thrown inside the outer try, so the processing duration is still stopped by
            // the finally below.
            if (ere != null)
                throw ere;
        }
        finally
        {
            this.pchResultsProcessed.stop(true);
        }
        return results;
    }

    // ===========================================================================
    /**
     * This class encapsulate update operation on the backgroundSearch instance
     * object for which we are processing background search result objects
     * 
     */
    class UpdateBatchAs implements PrivilegedExceptionAction<Object>
    {
        /**
         * Holds the batch to persist and the marker index. An index of -1 means no marker was set.
         */
        CmBackgroundSearchImpl bs = null;
        UpdatingBatch ub = null;
        int randomExceptionIndex = -1;

        UpdateBatchAs(CmBackgroundSearchImpl bs, UpdatingBatch ub, int randomExceptionIndex)
        {
            this.bs = bs;
            this.ub = ub;
            this.randomExceptionIndex = randomExceptionIndex;
        }

        // ==========================================================================
        @Override
        public Object run() throws Exception
        {
            // Set by any caught failure and rethrown only after the finally below has attempted
            // rollback.
            Exception failedEx = null;

            // An empty batch skips the transaction entirely and returns null.
            if (ub.hasPendingExecute())
            {
                UserTransaction transaction = null;
                boolean inTx = false;

                try
                {
                    transaction = CallState.getCallContext().getUserTransaction();

                    transaction.begin();
                    // inTx is set only after begin succeeds, so the finally never rolls back a
                    // transaction that was never started.
                    inTx = true;

                    try
                    {
                        // Warn when random persistence failures are being tested for this background search
                        if (randomExceptionIndex >= 0)
                            logger.warn("BackgroundSearchHandler.processObjects: Random exceptions (" + randomExceptionIndex + ") are being produced "
                                    + "for background search instance ='" + bs.get_DisplayName() + "' due to presence of JVM property: " + RANDOM_EXCEPTION_PATTERN_PROP_NAME);

                        // Disable security checking while the batch is persisted
                        boolean securityCheckingDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);

                        // Now go execute the updates
                        pchResultsPersistence.start();
                        // The inner finally stops the timer and restores security checking even
                        // when updateBatch throws. The restore must happen before commit or
                        // rollback.
                        try
                        {
                            ub.updateBatch();
                        }
                        finally
                        {
                            pchResultsPersistence.stop(true);

                            // Restore the previous security checking setting
                            CallState.getCallContext().setSecurityCheckingDisabled(securityCheckingDisabled);
                        }

                        if (logger.isDetailTraceEnabled())
                            logger.traceDetail("BackgroundSearchHandler.processObjects: Committing transaction for background search instance ='" + bs.get_DisplayName() + "'");

                        // Order matters: commit, then close the call context, then clear inTx. If
                        // commit throws, inTx stays true and the finally rolls back.
                        transaction.commit();
                        CallState.getCallContext().close();
                        inTx = false;
                    }
                    catch (EngineRuntimeException e)
                    {
                        // Only EngineRuntimeException is caught here. Other runtime exceptions
                        // still trigger rollback in the finally, but leave failedEx null, so no
                        // summary trace is written.
                        failedEx = e;
                    }
                }
                catch (SystemException e)
                {
                    failedEx = e;
                }
                catch (NotSupportedException e)
                {
                    failedEx = e;
                }
                catch (HeuristicMixedException e)
                {
                    failedEx = e;
                }
                catch (HeuristicRollbackException e)
                {
                    failedEx = e;
                }
                catch (RollbackException e)
                {
                    failedEx = e;
                }
                finally
                {
                    if (inTx)
                    {
                        if (logger.isSummaryTraceEnabled() && failedEx != null)
                            logger.traceSummary("BackgroundSearchHandler.processObjects: Batch failed due to the following exception. Rolling back transaction for background search instance ='" + bs.get_DisplayName()
                                    + "'. Error was: " + failedEx.getMessage());

                        try
                        {
                            // The transaction is marked rollback-only first unless it is already
                            // rolled back, and then rolled back.
                            if (transaction.getStatus() != Status.STATUS_ROLLEDBACK)
                                transaction.setRollbackOnly();

                            transaction.rollback();
                            CallState.getCallContext().close();
                        }
                        catch (Throwable t)
                        {
                            // A rollback failure is only logged, so the exception that caused the
                            // rollback is the one rethrown.
                            logger.warn("BackgroundSearchHandler.processObjects: Failure occurred during rollback of transaction for background search instance ='" + bs.get_DisplayName() + "'.", t);
                        }
                    }
                }
            }

            if (failedEx != null)
                throw failedEx;

            return null;
        }
    }
}
