package com.fentanix.engine.content.fcprovider.tsm;

import com.fentanix.pch.Duration;

/**
 * Arbitrary duration timer (for tracking the time spent performing an
 * arbitrary block of code).
 * <p>
 */
public class TsmPCHDuration
{

   /** internal PCH duration */
   private Duration pchdr = null;

   /** internal PCH event name */
   private String eventName = null;

   /** internal PCH event track threads flag */
   private boolean trackThreads;

   /**
    * Construct instance of the PCH duration timer.
    * <p>
    * 
    * @param pchdr
    *           PCH duration
    * @param eventName
    *           event name
    * @param trackThreads
    *           track threads flag
    */
   public TsmPCHDuration(Duration pchdr, String eventName, boolean trackThreads)
   {
      // Both constructors start the timer at once, so the measured span begins at construction.
      construct(pchdr, eventName, trackThreads);
   }

   /**
    * Construct instance of the PCH event. Will default to true for thread
    * tracking.
    * <p>
    * 
    * @param pchdr
    *           PCH duration
    * @param eventName
    *           event name
    */
   public TsmPCHDuration(Duration pchdr, String eventName)
   {
      construct(pchdr, eventName, true);
   }

   /**
    * Stop the PCH timer and return the elapsed time.
    * <p>
    * 
    * @return elapsed time.
    */
   public long stop()
   {
      // Always passes true to Duration.stop. The trackThreads value given to the constructor is
      // only returned by getTrackThreads.
      return pchdr.stop(true);
   }

   /**
    * get pch event name.
    * <p>
    * 
    * @return pch event name
    */
   public String getEventName()
   {
      return eventName;
   }

   /**
    * get pch thread track flag
    * <p>
    * 
    * @return pch thread track flag
    */
   public boolean getTrackThreads()
   {
      return trackThreads;
   }

   /**
    * construct timer object.
    * <p>
    */
   private void construct(Duration pchdr, String eventName,
                           boolean trackThreads)
   {
      // pchdr must not be null, because start() is called on it right away.
      this.pchdr = pchdr;
      this.eventName = eventName;
      this.trackThreads = trackThreads;

      // start the timer

      this.pchdr.start();
   }
}
