/*
 * Runs one connectivity pass over a list of replicas, testing each replica and access type on its
 * own ConnectivityWorkerTx task and waiting for it through a one-permit semaphore. The Tx
 * constructor takes the permit and its execute releases it when finished, so a successful
 * tryAcquire means the test is done and its outcome can be read. A test that outlasts the timeout
 * is recorded in hungWorkersTx, a map supplied by the caller and keyed by replica id plus access
 * type, and a later pass polls it instead of starting a second test for that key. Outcomes feed
 * the optional pch counters, and isEnding reports when execute has finished.
 */
package com.fentanix.engine.content.replication;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ExtConnector;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConnectivityWorker extends WorkerBackgroundTask
{
  private static final Logger logger = Logger.getLogger(ConnectivityWorker.class, SubSystem.ContentStorage);
  private static final String clsnm = "ConnectivityWorker.";

  /**
   * Passed as the default to the Advanced.TestReplica.TimeoutSeconds lookup at the start of each
   * run, which replaces it.
   */
  private long replicaTimeoutSeconds = 30; // tuneable - how long to wait for ConnectivityWorkerTx to complete
  private List<ReplicaItem> replicaItems = null; // what to test
  /**
   * Supplied by the caller so it outlives this task; an entry is removed only when a later pass
   * finds its task finished.
   */
  private HashMap<String, HungConnectivityWorkerTx> hungWorkersTx = null; // ConnectivityWorkerTx tasks not yet completed
  private Event pchReplicasTested = null; // the number of replicas tested
  private Event pchReplicasFailedDirect = null; // the number of replicas that failed the direct connectivity test
  private Event pchReplicasFailedRemote = null; // the the number of replicas that failed the remote connectivity test
  private Event pchReplicasTimedout = null; // the number of replicas that timed out
  private Duration pchConnectivityWorkers = null; // the number of instances of ConnectivityWorker tasks that have been run
  private AtomicBoolean isTaskEnding;

  public ConnectivityWorker(List<ReplicaItem> replicaItems, 
      HashMap<String, HungConnectivityWorkerTx> hungWorkersTx,
      Event pchReplicasTested, 
      Event pchReplicasFailedDirect, 
      Event pchReplicasFailedRemote,
      Duration pchConnectivityWorkers,
      Event pchReplicasTimedout)
  {
    isTaskEnding = new AtomicBoolean(false);
    this.replicaItems = replicaItems;
    this.hungWorkersTx = hungWorkersTx;
    this.pchReplicasTested = pchReplicasTested;
    this.pchReplicasFailedDirect = pchReplicasFailedDirect;
    this.pchReplicasFailedRemote = pchReplicasFailedRemote;
    this.pchReplicasTimedout = pchReplicasTimedout;
    this.pchConnectivityWorkers = pchConnectivityWorkers;
  }

  @Override
  protected String getName(Id id, String name)
  {
    return "ConnectivityWorker: " + name + " - " + id;
  }

  @Override
  protected Logger getLogger()
  {
    return logger;
  }

  @Override
  protected void execute(Id id, String name)
  {
    // The duration wraps the whole pass, and it is stopped and isTaskEnding set in finally even
    // when _execute throws or returns early.
    try{
      if (pchConnectivityWorkers != null)
        pchConnectivityWorkers.start();
      _execute(id, name);
    } finally {
      if (pchConnectivityWorkers != null)
        pchConnectivityWorkers.stop(true);
      isTaskEnding.set(true);
    }
  }

  protected void _execute(Id id, String name)
  {
    boolean lg = logger.isDetailTraceEnabled();
    if (lg) logger.traceDetail(clsnm + "execute");

    // The cache is found by this task's id; without it no replica is tested and the pass ends at
    // once.
    ConnectorCache c = ConnectorCache.getCache(getTaskId());
    if (c == null)
    {
      // if we can't find the cache, we can't do anything!
      return;
    }

    // get max time to wait for ConnectivityWorkerTx task to complete
    replicaTimeoutSeconds = ConfigValueLookup.getValueAsLong("Advanced.TestReplica.TimeoutSeconds", replicaTimeoutSeconds);
    // The label lets the inner branches skip one item with continue or abandon the rest of the
    // pass with break.
    ptr: for (int i = 0; i < replicaItems.size(); i++)
    {
      ReplicaItem item = replicaItems.get(i);

      if (lg)
        logger.traceDetail("test replica: " + item.replicaId + ", accessType=" + item.accessType);

      // The id's string gets the access type appended, so one replica tested under two access
      // types is tracked as two separate entries.
      String key = item.replicaId.toString() + item.accessType;
      HungConnectivityWorkerTx workerTx = hungWorkersTx.get(key);
      if (workerTx != null)
      {
        // worker is hung
        if (lg)
          logger.traceDetail("ConnectivityWorkerTx task exists for replica key: " + key);

        // Non-blocking check: the permit is free only after the earlier Tx task released it in its
        // finally block.
        boolean status = workerTx.getSemaphore().tryAcquire();
        if (status)
        {
          // continue with the normal flow!
          // remove the tracked hung item
          hungWorkersTx.remove(key);
          // The outcome is read only after the permit is held, because the Tx task sets it before
          // releasing.
          Boolean v = workerTx.getWorker().getConnectivityOutcome();
          handleWorkerOutcome(item, v, lg);
        }
        else
        {
          // worker is still hung, carry on ...
          if (lg)
            logger.traceDetail("worker is still active, will try again later");
          // The earlier test is still running, so no new test is started for this key on this
          // pass.
          continue ptr;
        }
      }
      else
      {
        ExtConnector connector = c.getConnectorById(item.replicaId);
        // A replica missing from the cache is skipped silently; with skipIfReachable a replica
        // already marked reachable is not retested, a check the hung-task branch does not make.
        if (connector != null)
        {
          // check if we should skip the test
          if (item.skipIfReachable && connector.replicaReachable())
          {
            if (lg)
              logger.traceDetail("skip test of reachable replica " + connector.getConnectorId());
            continue ptr;
          }

          // The Tx constructor takes this single permit at once, so the wait below cannot succeed
          // until the task has ended.
          Semaphore semaphore = new Semaphore(1);
          ConnectivityWorkerTx wTx = new ConnectivityWorkerTx(item, semaphore);
          if (TaskManager.runTask(wTx, getTaskId(), "ConnectivityWorkerTx" + key, this))
          {
            if (lg)
              logger.traceDetail("started ConnectivityWorkerTx task");

            try
            {
              if (lg)
                logger.traceDetail("about to wait " + replicaTimeoutSeconds + 
                    " seconds for ConnectivityWorkerTx, replica key=" + key);

              // Blocks up to replicaTimeoutSeconds; with 30, a test still running after 30 seconds
              // yields false, and the replica is marked unreachable while its task is left to
              // finish.
              long startTm = System.currentTimeMillis();
              // worker is running now, wait up to some seconds for the worker to complete
              boolean status = semaphore.tryAcquire(replicaTimeoutSeconds, TimeUnit.SECONDS);
              if (lg)
                logger.traceDetail("tryAcquire returned after " + 
                    (System.currentTimeMillis() - startTm) + " milliseconds, status=" + status);

              if (status)
              {
                // worker completed within timeout
                // need to handle success or not reachable
                Boolean v = wTx.getConnectivityOutcome();
                handleWorkerOutcome(item, v, lg);
              }
              else
              {
                // didn't get connectivity result as yet, wait for task to be collected.
                connector.setReplicaUnreachable(item.accessType);
                if (lg)
                  logger.traceDetail("replica " + connector.toString() + 
                      " is not reachable due to timeout, accessType=" + item.accessType);

                if (pchReplicasTimedout != null)
                  pchReplicasTimedout.recordEvent();

                // Tracking the task by key lets a later pass collect its result instead of
                // launching a duplicate test.
                HungConnectivityWorkerTx hungW = 
                    new HungConnectivityWorkerTx(item.replicaId, item.accessType, semaphore, wTx);
                hungWorkersTx.put(key, hungW);
                if (lg)
                  logger.traceDetail("tracking HungConnectivityWorkerTx: " + key);
              }

            }
            catch (InterruptedException e)
            {
              logger.error(clsnm + "unexpected InterruptedException waiting for " + 
                  "ConnectivityWorkerTx task, replica key=" + key, e);
              // The task is tracked as hung, the interrupt flag is restored for the caller, and
              // the remaining items stay untested on this pass.
              hungWorkersTx.put(key, 
                  new HungConnectivityWorkerTx(item.replicaId, item.accessType, semaphore, wTx));
              Thread.currentThread().interrupt();
              break ptr;
            }
          }
          else
          {
            // failed to run task
            logger.error(clsnm + "failed to start ConnectivityWorkerTx task");
          }
        }
      }
    }
    if (lg)
    {
      logger.traceDetail(clsnm + "execute is terminating");
    }

  }

  /**
   * False while the pass runs and true once execute has returned through its finally block.
   */
  public boolean isEnding()
  {
    return isTaskEnding.get();
  }

  /**
   * Counts the replica as tested and, for a false outcome, as a failure. A null outcome, left when
   * the Tx task returned before testing because the cache or connector was missing, is only logged
   * and counted nowhere.
   */
  private void handleWorkerOutcome(ReplicaItem item, Boolean outcome, boolean lg)
  {
    if (outcome == null)
    {
      logger.error(clsnm + "after waiting for worker ConnectivityOutcome is null, this is an unexpected state, " + 
          "replicaId=" + item.replicaId + ", accessType=" + item.accessType);
      return;
    }

    // worker already completed
    if (pchReplicasTested != null)
      pchReplicasTested.recordEvent();

    // A reachable result only counts as tested, since the Tx task has already marked the connector
    // reachable.
    if (outcome.equals(Boolean.TRUE))
    {
      if (lg) {
        logger.traceDetail(clsnm + "workerTx reported replica " + item.replicaId +
            " is now reachable by the CPE instance, accessType=" + item.accessType);
      }

    }
    else if (outcome.equals(Boolean.FALSE))
    {
      if (lg)
        logger.traceDetail(clsnm + "workerTx reported replica " + item.replicaId +
            " is not reachable, accessType=" + item.accessType);

      // Any access type other than 10 is counted as a remote failure.
      if (item.accessType == 10) // direct access type
      {
        if (pchReplicasFailedDirect != null)
          pchReplicasFailedDirect.recordEvent();
      }
      else
      {
        if (pchReplicasFailedRemote != null)
          pchReplicasFailedRemote.recordEvent();
      }
    }
  }

  /**
   * ConnectivityWorker reads these fields directly, as an outer class may reach its nested class's
   * private members; the getters serve ConnectivityWorkerTx.
   */
  protected static class ReplicaItem
  {
    private Id replicaId = null;
    private int accessType = 0;
    private boolean skipIfReachable = false;

    public ReplicaItem(Id replicaId, int accessType, boolean skipIfReachable)
    {
      this.replicaId = replicaId;
      this.accessType = accessType;
      this.skipIfReachable = skipIfReachable;
    }

    protected Id getReplicaId()
    {
      return replicaId;
    }

    protected int getAccessType()
    {
      return accessType;
    }
  }

  /**
   * Keeps the semaphore and task of a test that outlasted its wait, so a later pass can poll the
   * permit and then read the outcome.
   */
  protected static class HungConnectivityWorkerTx
  {
    private Id replicaId = null;
    private int accessType = 0;
    private ConnectivityWorkerTx workerTx = null;
    private Semaphore semaphore = null;

    public HungConnectivityWorkerTx(Id replicaId, int accessType, 
        Semaphore semaphore, ConnectivityWorkerTx workerTx)
    {
      this.replicaId = replicaId;
      this.accessType = accessType;
      this.semaphore = semaphore;
      this.workerTx = workerTx;
    }

    protected Semaphore getSemaphore()
    {
      return semaphore;
    }

    protected ConnectivityWorkerTx getWorker()
    {
      return workerTx;
    }
  }
}
