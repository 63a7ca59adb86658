package com.fentanix.pch;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Averaging meters (content upload/download rates, conversions executed) report the average of
 * the last full interval: the mean of its values (SMA) or their sum per minute (ROP); an interval
 * without values, or more than one passing, reports 0. Durations stopped with an event count it.
 */
public class AveragingMeterTest {

  private static void waitIntervals(double n) throws InterruptedException {
    Thread.sleep((long) (n * 1000));
  }

  @Test
  public void meanOfEachFullIntervalThenZeroWhenIdle() throws Exception {
    AveragingMeter rate = new AveragingMeter("Server Upload Rate", AveragingMeter.MeterType.SMA, 1);
    assertEquals("Server Upload Rate (SMA): 0.0", rate.toString());
    rate.recordValue(2);
    rate.recordValue(4);
    waitIntervals(1.5);
    assertEquals("Server Upload Rate (SMA): 3.0", rate.toString());
    rate.recordValue(10);
    waitIntervals(1.0);
    assertEquals("Server Upload Rate (SMA): 10.0", rate.toString());
    waitIntervals(1.0);
    assertEquals("Server Upload Rate (SMA): 0.0", rate.toString());
  }

  @Test
  public void rateOfProgressIsTheIntervalSumPerMinute() throws Exception {
    AveragingMeter done = new AveragingMeter("Conversions Executed", AveragingMeter.MeterType.ROP, 1);
    done.recordValue(1);
    done.recordValue(2);
    waitIntervals(1.5);
    assertEquals("Conversions Executed (ROP): 180.0/min", done.toString());
  }

  @Test
  public void durationStoppedWithTheEventCountsOneOccurrence() {
    Event getContent = new Event("GetContent");
    Duration d = getContent.lookupDuration("GetContent Duration");
    d.start();
    d.stop(true);
    d.start();
    d.stop();
    assertEquals("GetContent: 1", getContent.toString());
    assertTrue(d.toString().startsWith("GetContent Duration: count=2 "), d.toString());
    assertEquals(0, new Duration("never started", getContent).stop(true));
    assertEquals("GetContent: 1", getContent.toString());
  }
}
