/*
 * Deploys the engine through Host into an empty temporary folder and waits for the root task to
 * finish. Then, as the system user, it takes the domain lock inside a transaction that is rolled
 * back, and queries a domain table through the same data source. The steps run in that order, and
 * Host.undeploy in the finally block runs whichever step fails.
 */
package com.fentanix.engine.init;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.tasks.RootTask;

import host.Host;

import java.io.File;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The engine starts as the application server deploys its connector (here the host stand-in):
 * with no domain yet the start completes and the root task runs; the domain's first write creates
 * its tables in the database.
 */
public class ServerStartTest {

  @TempDir
  File dir;

  @Test
  public void startsWithoutADomainAndTheFirstWriteCreatesTheDomainTables() throws Exception {
    System.setProperty("host.dir", dir.getPath());
    System.setProperty("host.services", ""); // the start needs none of the host's services
    System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jboss.as.naming.InitialContextFactory");
    try {
      Host.deploy();
      assertNotNull(Host.startupContext().get("Start Time"));
      RootTask root = DomainContext.getCurrent().getRootTask();
      // Polls at most 50 times, 100 ms apart (about five seconds), for a nonzero finish time; the
      // assertion below fails if the time is still 0.
      for (int i = 0; i < 50 && root.getExecutionFinishTime() == 0; i++)
        Thread.sleep(100);
      assertTrue(root.getExecutionFinishTime() > 0);

      // The lock is taken inside a user transaction that is rolled back in every case; the test
      // checks only the value lockGCD returns.
      Object previousEpoch = CallState.doAsSystem(new PrivilegedExceptionAction() {
        public Object run() throws Exception {
          assertFalse(GCD.domainExists());
          UserTransaction ut = (UserTransaction) new InitialContext().lookup("java:comp/UserTransaction");
          ut.begin();
          try {
            return GCD.lockGCD();
          } finally {
            ut.rollback();
          }
        }
      });
      // With no domain yet, the epoch returned by the lock is 0.
      assertEquals(0, previousEpoch);
      try (Connection c = ((DataSource) new InitialContext().lookup("java:/jdbc/GCD")).getConnection()) {
        // The query throws if FNGCD_ADDON is missing, so it passes only if the table is still
        // there after the rollback.
        c.createStatement().executeQuery("SELECT COUNT(*) FROM FNGCD_ADDON").close();
      }
    } finally {
      Host.undeploy();
    }
  }
}
