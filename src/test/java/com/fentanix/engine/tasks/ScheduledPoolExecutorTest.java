package com.fentanix.engine.tasks;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * The server's stop shuts the scheduled executor down; it returns whatever the delay queue holds.
 */
public class ScheduledPoolExecutorTest {

  @Test
  public void shutdownWithNothingQueuedReturns() {
    ScheduledPoolExecutor executor = new ScheduledPoolExecutor(1, 2, 30);
    assertTimeoutPreemptively(Duration.ofSeconds(10), executor::shutdown);
  }
}
