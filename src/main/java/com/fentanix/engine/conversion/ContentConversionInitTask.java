/*
 * Background task that deletes content conversion temp files the first time it is initialized, and
 * reports a configurable wait interval from each unit of work.
 */
package com.fentanix.engine.conversion;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.tasks.ScheduledBackgroundTask;
import com.fentanix.engine.util.Logger;

/**
 * A task to perform any initialization required for the CE content conversion subsystem.
 * 
 */
public class ContentConversionInitTask extends ScheduledBackgroundTask
{
   protected static final Logger logger = Logger.getLogger(ContentConversionInitTask.class, SubSystem.ContentConversion);
   
   // Default wait in seconds = 4 Hrs
   private static final int defaultWaitIntInSecs = ConfigValueLookup.getValueAsInt("com.fentanix.conversion.InitTaskWaitIntInSecs", 4*60*60);

   /**
    * Held per instance, so every new task instance deletes the temp files once more on its first
    * initialize call.
    */
   private boolean initialized = false;

   @Override
   protected String getName(Id taskId, String objectStoreName)
   {
      return "ContentConversionInitTask: " + objectStoreName;
   }

   @Override
   protected Logger getLogger()
   {
      return logger;
   }

   @Override
   public boolean initialize(Id taskId, GCDObject config)
   {
      if (!initialized)
      {
         ContentConversion.deleteTmpFiles();
         initialized=true;
      }
      // Once the block has run this is true, so every call returns true.
      return initialized;
   }

   /**
    * Multiplying by 1000L widens to long before the product, so a large configured second count
    * cannot overflow int; the default gives 14,400,000 ms.
    */
   @Override
   public long unitOfWork(Id taskId, GCDObject subsystemConfig)
   {
      // wait time in milliseconds (default 14400sec = 240 minutes = 4 Hrs).
      return defaultWaitIntInSecs * 1000L;
   }
}
