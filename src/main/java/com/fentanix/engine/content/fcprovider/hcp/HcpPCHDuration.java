package com.fentanix.engine.content.fcprovider.hcp;

import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Meter;

/**
 * PCH Counter management for HCP FCD
 */
public class HcpPCHDuration {

	/** PCH Duration counter. */
	private Duration pchdr = null;
	/** PCH custom group name. */	
	private String pchGroupName = null;	
	/** If true track the number of threads. */	
	private boolean trackThreads = false;	
	/** Thread meter name. */	
	private String threadMeterName = null;
	/** Track counter state. */	
	private boolean counterStopped = false;	 
	
	/**
	 * Constructor.
	 * @param pch 			PCH Duration counter
	 * @param groupName		Custom group name
	 * @param durationName 	Name of counter
	 * @param pchMeterName	Name of the thread meter
	 * @param trackThreads  If true track the threads
	 */	
	public HcpPCHDuration(Duration pch, String groupName, String durationName, String pchMeterName, boolean trackThreads){
		// Construction starts the timer and, when tracking, raises the thread meter. Create the
		// instance right before the work to be timed.
		construct(pch, groupName, durationName, pchMeterName, trackThreads);
	}	
	
	/**
	 * Stop the counter.
	 * @return Value of the counter. 0 if the counter was already stopped.
	 */
	public long stop(){		
		// stop is idempotent. A second call returns 0 and does not lower the thread meter again,
		// so callers may stop both in the body and in a finally block.
		if (counterStopped)
			return 0;
		
		counterStopped = true;		
				
		// trackThreads is fixed at construction, so this decrement always pairs with the increment
		// made there.
		if (trackThreads)
			threadMeter(-1);
		
		return pchdr.stop(true);
	}	

	/**
	 * Initialize the performance counter.
	 * @param pch			PCH Duration counter.
	 * @param groupName		Custom group name.
	 * @param durationName	Name of counter.
	 * @param pchMeterName	Name of the thread meter.
	 * @param trackThreads  If true, increment the threaded connection counter.
	 */
	private void construct(Duration pch, String groupName, String durationName, String pchMeterName, boolean trackThreads){
		pchdr = pch;
		pchGroupName = groupName;
		threadMeterName = pchMeterName;
		this.trackThreads = trackThreads;
		
		pchdr.start();
		
		if (this.trackThreads)
			threadMeter(1);		
	}

	/**
	 * Update a meter.
	 * @param val	Value to add to the meter.
	 */
	private void threadMeter(int val){
		// The meter is looked up by category, group and meter name on every change. Increment and
		// decrement use the same names, so they land on one meter.
		Meter pchMeter = PCH.lookupMeterByServerCategory("Hitachi Content Platform FCD", pchGroupName, threadMeterName);      	
		pchMeter.incrementValue(val);		
	}
	
	/**
	 * Static PCH helper methods.
	 */
	
	/**
	 * Create a counter.
	 * @param pchEnabled	If false, return null.
	 * @param groupName		Custom group name
	 * @param durationName	Name of counter
	 * @return				PCH counter.
	 */		
	static protected HcpPCHDuration newFileInstance(boolean pchEnabled, boolean trackThreads, String groupName, String durationName){
		final String pchCountenerName = "Duration";
		final String pchMeterName = "Threads - File";
		// Returns null when PCH is not running or is disabled. Callers must check for null before
		// calling stop.
		if (PCH.isRunning && pchEnabled){					
			Duration pchdr = 
				PCH.lookupDurationByServerCategory("Hitachi Content Platform FCD", groupName, durationName, pchCountenerName);		
			
				return new HcpPCHDuration(pchdr, groupName, durationName, pchMeterName, trackThreads); 
		}
		
		return null;		
	}		

	/**
	 * Create a counter.
	 * @param pchEnabled	If false, return null.
	 * @param groupName		Custom group name
	 * @param durationName	Name of counter
	 * @return				PCH counter.
	 */		
	static protected HcpPCHDuration newHTTPInstance(boolean pchEnabled, boolean trackThreads, String groupName, String durationName){
		final String pchCountenerName = "Duration";
		final String pchMeterName = "Threads - HTTP";
		// Same as newFileInstance except for the thread meter name, so file, HTTP and stream
		// threads are counted separately.
		if (PCH.isRunning && pchEnabled){					
			Duration pchdr = 
				PCH.lookupDurationByServerCategory("Hitachi Content Platform FCD", groupName, durationName, pchCountenerName);		
			
				return new HcpPCHDuration(pchdr, groupName, durationName, pchMeterName, trackThreads); 
		}
		
		return null;		
	}	
	
	/**
	 * Create a counter.
	 * @param pchEnabled	If false, return null.
	 * @param groupName		Custom group name
	 * @param durationName	Name of counter
	 * @return				PCH counter.
	 */		
	static protected HcpPCHDuration newStreamInstance(boolean pchEnabled, boolean trackThreads, String groupName, String durationName){
		final String pchCountenerName = "Duration";
		final String pchMeterName = "Threads - Stream";
		if (PCH.isRunning && pchEnabled){					
			Duration pchdr = 
				PCH.lookupDurationByServerCategory("Hitachi Content Platform FCD", groupName, durationName, pchCountenerName);		
			
				return new HcpPCHDuration(pchdr, groupName, durationName, pchMeterName, trackThreads); 
		}
		
		return null;		
	}		
}
