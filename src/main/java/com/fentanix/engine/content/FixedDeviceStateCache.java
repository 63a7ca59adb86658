package com.fentanix.engine.content;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Meter;

import java.util.HashMap;

/**
 * This class maintains a cache of the healthy state of devices. Devices are
 * marked not-healthy through the setUnhealthyState method, and further use of
 * those devices is refused for a holding period so we do not continue to
 * use devices that are possibly faulty.
 * 
 * This class is a singleton to give all callers a common place to consult
 * about the health of devices they are using.
 * Since there is only one of these classes, methods are synchronized.
 */
public class FixedDeviceStateCache
{
  // logger
  private static Logger logger = Logger.getLogger(FixedDeviceStateCache.class,
      SubSystem.ContentStorage);
  
  /**
   * In seconds; static and shared by every caller. The value 300 gives the 5 minute default hold.
   */
  private static long holdDuration = 300;
  
  /**
   * HashMap of FixedDeviceStateItem objects keyed by device Id.
   */
  private static HashMap cache = new HashMap();
  
  /**
   * Created at class load. All state lives in static fields guarded by this single instance's
   * lock.
   */
  private static FixedDeviceStateCache globalFixedDeviceStateCache = new FixedDeviceStateCache();
  
  /**
   * Used by static code to get an instance of this singleton class.
   * @return a reference to the singleton cache.
   */
  public static FixedDeviceStateCache getGlobalInstance() 
  {
      return globalFixedDeviceStateCache;
  }

  /**
   * Set the amount of seconds that are used to compute how long a device
   * will be held after an I/O failure.
   * 
   * @param holdSeconds - the number of seconds the hold should take effect
   */
  public synchronized void setHoldDuration(long holdSeconds)
  {
      // Affects only holds started after the change; existing expiration times are not recomputed.
      holdDuration = holdSeconds;
  }
  
  /**
   * Determine whether the device represented by the argument device Id is
   * currently healthy or not. A 'not healthy' reply for the device
   * turns into a 'healthy' reply for the next inquiry after the hold expires,
   * and the hold is then renewed.
   * 
   * By default calls are refused for 5 minutes to a device that failed an operation.
   *  
   * @param deviceId id of device to check 
   * @return whether the device should be used (return false only if device has recently
   * failed an operation)
   */
  public synchronized boolean isHealthy(Id deviceId)
  {
      boolean rsvpHealthy = true;
      Object o = cache.get(deviceId);
      // The first inquiry registers the device as healthy. setHealthyState and setUnhealthyState
      // ignore devices not yet registered here.
      if (o == null) {
          FixedDeviceStateItem itm = new FixedDeviceStateItem();
          cache.put(deviceId, itm);
      }
      else {
          FixedDeviceStateItem itm = (FixedDeviceStateItem) o;
          if (itm.healthy == false) {
              // After the hold expires, one caller gets true and the hold restarts, so at most one
              // probe per hold period reaches a failed device. The healthy flag stays false until
              // setHealthyState.
              if (itm.holdExpirationTime < System.currentTimeMillis()) {
                  // A holdDuration of 300 adds 300000 ms.
                  itm.holdExpirationTime = System.currentTimeMillis() + (holdDuration * 1000);
              }
              else {
                  rsvpHealthy = false;
              }
          }
      }
      
      return rsvpHealthy;
  }

  /**
   * This method will update the FixedDeviceStateCache with a new
   * healthy state for the given device.
   * 
   * @param deviceId the ID to advise has changed state
   * @param serverCategory the Metric Server category for PCH meters to update
   * @param applicationId the group name for the meter
   */
  public synchronized void setHealthyState(Id deviceId, String serverCategory, String applicationId)
  {
      if (logger.isDetailTraceEnabled()) {
          logger.traceDetail("setHealthyState fixed-device: " + deviceId);
      }
      Object o = cache.get(deviceId);
      if (o != null)
      {
          FixedDeviceStateItem itm = (FixedDeviceStateItem) o;
          itm.healthy = true;
          // Clears any hold so the next isHealthy returns true.
          itm.holdExpirationTime = 0;
          if (PCH.isRunning)
          {
            // The meter value 1 means healthy and 0 means unhealthy.
            Meter health = itm.getHealthMeter(serverCategory, applicationId);
            if (health != null)
              health.setValue(1);
          }
      }
  }

  /**
   * This method will update the FixedDeviceStateCache with a new unhealthy
   * state for the given device.
   * 
   * @param deviceId the ID agent characterizes as unhealthy
   * @param serverCategory the Metric Server category for PCH meters to update
   * @param applicationId the group name for the meter
   */
  public synchronized void setUnhealthyState(Id deviceId, String serverCategory, String applicationId)
  {
      if (logger.isDetailTraceEnabled()) {
          logger.traceDetail("setUnhealthyState fixed-device: " + deviceId);
      }
      Object o = cache.get(deviceId);
      if (o != null)
      {
          FixedDeviceStateItem itm = (FixedDeviceStateItem) o;
          itm.healthy = false;
          // Example: a holdDuration of 300 blocks the device for 300000 ms from now.
          itm.holdExpirationTime = System.currentTimeMillis() + (holdDuration * 1000);
          if (PCH.isRunning)
          {
            Meter health = itm.getHealthMeter(serverCategory, applicationId);
            if (health != null)
              health.setValue(0);
          }
      }
  }

  /**
   * Class FixedDeviceStateItem maintains the state information of one device:
   * its health, the hold expiration time and its health meter.
   */
  private class FixedDeviceStateItem
  {
      /** boolean contains the healthy state of the device. */
      public boolean healthy;
      
      /** contains the hold information if there are content failures. */
      public long holdExpirationTime;
      
      /** meter for device healthy state */
      public Meter healthMeter;

      /**
       * Constructor for an item in the state cache.
       */
      public FixedDeviceStateItem()
      {
          this.healthy = true;
          this.holdExpirationTime = 0;
          this.healthMeter = null;
      }
      
      Meter getHealthMeter(String serverCategory, String applicationId)
      {
        if (healthMeter == null)
        {
          // A null lookup is not cached, so it is retried on the next call.
          healthMeter = PCH.lookupMeterByServerCategory(serverCategory, applicationId, "Device Health"); 
        }
        return healthMeter;
      }
  }

}
