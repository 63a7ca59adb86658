package com.fentanix.engine.content.replication;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ExtConnector;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;

import java.util.concurrent.Semaphore;

/**
 * Runs one connectivity test for one replica item and records the result on the connector.
 * Completion is signalled by releasing the semaphore passed in.
 */
public class ConnectivityWorkerTx extends WorkerBackgroundTask
{
  private static final Logger logger = Logger.getLogger(ConnectivityWorker.class, SubSystem.ContentStorage);
  private static final String clsnm = "ConnectivityWorkerTx.";

  private ConnectivityWorker.ReplicaItem item = null;
  private Semaphore semaphore = null;

  // This is the output of the test, this 
  // is not set until semaphore is acquired.
  private Boolean connectivityOutcome = null;

  public ConnectivityWorkerTx(ConnectivityWorker.ReplicaItem replicaItem, 
      Semaphore semaphore)
  {
    this.item = replicaItem;
    this.semaphore = semaphore;
    // The permit is taken here, before the task is scheduled, so the waiting ConnectivityWorker
    // cannot acquire it until the test finishes. The semaphore must have one free permit, or
    // construction blocks.
    this.semaphore.acquireUninterruptibly();
  }

  @Override
  protected String getName(Id id, String name)
  {
    return "ConnectivityWorkerTx: " + name + " - " + id;
  }

  @Override
  protected Logger getLogger()
  {
    return logger;
  }

  @Override
  protected void execute(Id id, String name)
  {
    try
    {
      _execute(id, name);
    }
    finally
    {
      // Released in finally so the waiter is freed on early return or exception too. In those
      // cases connectivityOutcome is still null.
      semaphore.release();
    }
  }

  protected void _execute(Id id, String name)
  {
    boolean lg = logger.isDetailTraceEnabled();
    if (lg) logger.traceDetail(clsnm + "execute");

    ConnectorCache c = ConnectorCache.getCache(getTaskId());
    if (c == null)
    {
      // if we can't find the cache, we can't do anything!
      return;
    }

    ExtConnector connector = c.getConnectorById(item.getReplicaId());
    if (connector == null)
    {
      // replica is not in the cache
      if (lg)
        logger.traceDetail("replica: " + item.getReplicaId() + 
            " not found in the ConnectorCache, ignored");

      return;
    }

    // Note: We're not using this replica to affect any further replications
    // including such things as readhead replication.  This is a test
    // singular to see if we can connect or not.
    Redirector redirector = new Redirector(Id.ZERO_ID);
    if (redirector.testConnectivity(connector, item.getAccessType()))
    {
      connectivityOutcome = Boolean.TRUE;
      connector.setReplicaReachable(item.getAccessType());
      if (lg)
        logger.traceDetail(clsnm + "replica " + connector.toString() + " is now reachable by the CPE instance, " + 
            "accessType=" + item.getAccessType());
    }
    else
    {
      connectivityOutcome = Boolean.FALSE;
      connector.setReplicaUnreachable(item.getAccessType());
      if (lg)
        logger.traceDetail(clsnm + "replica " + connector.toString() + " is not reachable, " + 
            "accessType=" + item.getAccessType());
    }
  }

  /**
   * Read only after acquiring the semaphore. Null when the test did not run.
   */
  protected Boolean getConnectivityOutcome()
  {
    return connectivityOutcome;
  }
}
