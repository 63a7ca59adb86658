package com.fentanix.engine.tasks;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;

import host.Host;

import java.io.File;
import java.time.Duration;

import javax.naming.Context;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's stop shuts the scheduled executor down; it returns whatever the delay queue holds.
 * A scheduled task runs again no sooner than 55 ms after its work, whatever delay the work asks.
 */
public class ScheduledPoolExecutorTest {

  @Test
  public void shutdownWithNothingQueuedReturns() {
    ScheduledPoolExecutor executor = new ScheduledPoolExecutor(1, 2, 30);
    assertTimeoutPreemptively(Duration.ofSeconds(10), executor::shutdown);
  }

  @TempDir
  File dir;

  @Test
  public void aShortDelayIsRaisedToTheMinimum() throws Exception {
    System.setProperty("host.dir", dir.getPath());
    System.setProperty("host.services", "");
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.as.naming.InitialContextFactory");
    Host.deploy();
    try {
      final long[] workEnd = new long[1];
      ScheduledBackgroundTask task = new ScheduledBackgroundTask() {
        public long unitOfWork(Id taskId, GCDObject config) {
          release(); // one run: a stopped task is not rescheduled
          workEnd[0] = System.currentTimeMillis();
          return 5;
        }
        protected Logger getLogger() {
          return Logger.getLogger(ScheduledPoolExecutorTest.class, SubSystem.Engine);
        }
        protected String getName(Id id, String name) {
          return name;
        }
      };
      task.doneInitialRandom = true;
      task.configure(Id.ZERO_ID, "short delay", null);
      task.execute(Id.ZERO_ID, "short delay");
      assertTrue(task.nextRuntime - workEnd[0] >= 55, "next run " + (task.nextRuntime - workEnd[0]) + " ms after the work");
    } finally {
      Host.undeploy();
    }
  }

  /** A DDState update that fails ends its local transaction: the task can begin the next one. */
  @Test
  public void aFailedDDStateUpdateEndsItsTransaction() throws Exception {
    System.setProperty("host.dir", dir.getPath());
    System.setProperty("host.services", "");
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.as.naming.InitialContextFactory");
    Host.deploy();
    try {
      ScheduledObjectStoreTask task = new ScheduledObjectStoreTask() {
        public long unitOfWork(Id taskId, GCDObject config) {
          return 0;
        }
        protected Logger getLogger() {
          return Logger.getLogger(ScheduledPoolExecutorTest.class, SubSystem.Engine);
        }
        protected String getName(Id id, String name) {
          return name;
        }
      };
      task.configure(Id.ZERO_ID, "DDState update", null);
      CallState.doAsSystem(() -> {
        // the domain's database has no DDState table, so the update fails
        task.fixDDSTATE(task.getLogger(), Id.ZERO_ID, new String[] { "index_area_epoch" });
        task.beginLocalTransaction(Id.ZERO_ID);
        task.rollbackLocalTransaction();
        return null;
      });
    } finally {
      Host.undeploy();
    }
  }
}
