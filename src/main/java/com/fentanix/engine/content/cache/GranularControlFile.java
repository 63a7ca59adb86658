/*
 * Holds the per-area state of a granular content cache, plus the base control-file fields, and
 * persists it through the base class's field read, write and checksum helpers. The nine custom
 * fields are read, written and checksummed in one fixed order: owned, periodNumber,
 * periodCompleted, pruneLRUListAvail, pruneLRUListSnapshotTime, phaseOneClearCompleted,
 * clearCycleNumber, sweepElements, sweepSize. Each setter assigns its value and then calls
 * modified(). copy, loadCustomFields and commonInit assign fields directly without calling
 * modified(). A loaded file is accepted only if its version equals VERSION exactly.
 */
package com.fentanix.engine.content.cache;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.IOException;

/**
 * Granular content cache control file class.  Contains volatile values 
 * changing while cache file transitions between states.
 */
final class GranularControlFile extends ControlFile
{
	private final static Logger logger = Logger.getLogger(GranularControlFile.class, SubSystem.ContentCache);

	//--------------------------------------------------
	static final short VERSION = 100;
		
	//--------------------------------------------------
	private boolean owned;
	/**
	 * Declared in the same order the fields are serialized and checksummed, which makes it easy to
	 * check the three lists against each other.
	 */
	private long periodNumber;
	private boolean periodCompleted;
	private boolean pruneLRUListAvail;
	private long pruneLRUListSnapshotTime;
	private boolean phaseOneClearCompleted;
	private int clearCycleNumber;
	private long sweepElements;
	private long sweepSize;
	
	//--------------------------------------------------
	GranularControlFile()
	{
		super();
		
		// Java already zeroes these fields, so this only states the defaults explicitly;
		// resetFields reuses the same routine.
		commonInit();
	}

	//--------------------------------------------------
	//----------------- Utility Methods ----------------
	//--------------------------------------------------
	
	//--------------------------------------------------
	void copy(GranularControlFile that)
	{ 
		// Copies the base-class part first, then the custom fields one by one; a field added to
		// this class must also be added here or copies will keep its old value.
		super.copyControlFile(that);
		
		owned = that.owned;
		periodNumber = that.periodNumber;
		periodCompleted = that.periodCompleted;
		pruneLRUListAvail = that.pruneLRUListAvail;
		pruneLRUListSnapshotTime = that.pruneLRUListSnapshotTime;
		phaseOneClearCompleted = that.phaseOneClearCompleted;
		clearCycleNumber = that.clearCycleNumber;
		sweepElements = that.sweepElements;
		sweepSize = that.sweepSize;
	}
	
	//--------------------------------------------------
	//---------------- Control Methods -----------------
	//--------------------------------------------------
	
	//--------------------------------------------------
	//
	// owned
	//
	
	//--------------------------------------------------
	void setOwned(boolean owned)
	{
		this.owned = owned;
		// Every setter ends with this call; a new field's setter should do the same so its change
		// is recorded the same way.
		modified();
	}
	
	//--------------------------------------------------
	boolean isOwned()
	{
		return owned;
	}

	//--------------------------------------------------
	//
	// periodNumber
	//

	//--------------------------------------------------
	void setPeriodNumber(long periodNumber)
	{
		this.periodNumber = periodNumber;
		modified();
	}
	
	//--------------------------------------------------
	long getPeriodNumber()
	{
		return periodNumber;
	}

	//--------------------------------------------------
	//
	// periodCompleted
	//
	
	//--------------------------------------------------
	void setPeriodCompleted(boolean periodCompleted)
	{
		this.periodCompleted = periodCompleted;
		modified();
	}
	
	//--------------------------------------------------
	boolean isPeriodCompleted()
	{
		return periodCompleted;
	}

	//--------------------------------------------------
	//
	// pruneLRUListAvailable
	//

	//--------------------------------------------------
	void setPruneLRUListAvailable(boolean pruneLRUListAvail)
	{
		this.pruneLRUListAvail = pruneLRUListAvail;
		modified();
	}
	
	//--------------------------------------------------
	boolean isPruneLRUListAvailable()
	{
		return pruneLRUListAvail;
	}

	//--------------------------------------------------
	//
	// pruneLRUListSnapshotTime
	//

	//--------------------------------------------------
	void setPruneLRUListSnapshotTime(long time)
	{
		pruneLRUListSnapshotTime = time;
		modified();
	}
	
	//--------------------------------------------------
	long getPruneLRUListSnapshotTime()
	{
		return pruneLRUListSnapshotTime;
	}

	//--------------------------------------------------
	//
	// phaseOneClearCompleted
	//
	
	//--------------------------------------------------
	void setPhaseOneClearCompleted(boolean completed)
	{
		phaseOneClearCompleted = completed;
		modified();
	}
	
	//--------------------------------------------------
	boolean isPhaseOneClearCompleted()
	{
		return phaseOneClearCompleted;
	}

	//--------------------------------------------------
	//
	// clearCycleNumber
	//
	
	//--------------------------------------------------
	void setClearCycleNumber(int clearCycleNumber)
	{
		this.clearCycleNumber = clearCycleNumber;
		modified();
	}
	
	//--------------------------------------------------
	int getClearCycleNumber()
	{
		return clearCycleNumber;
	}

	//--------------------------------------------------
	//
	// sweepElements
	//
	
	//--------------------------------------------------
	void setSweepElements(long sweepElements)
	{
		this.sweepElements = sweepElements;
		modified();
	}
	
	//--------------------------------------------------
	long getSweepElements()
	{
		return sweepElements;
	}

	//--------------------------------------------------
	//
	// sweepSize
	//

	//--------------------------------------------------
	void setSweepSize(long sweepSize)
	{
		this.sweepSize = sweepSize;
		modified();
	}
	
	//--------------------------------------------------
	long getSweepSize()
	{
		return sweepSize;
	}
	
	//--------------------------------------------------
	//----------------- Control Values -----------------
	//--------------------------------------------------
	
	//--------------------------------------------------
	protected Logger getLogger()
	{
		return logger;
	}

	//--------------------------------------------------
	protected void loadCustomFields()
	throws IOException 
	{
		// Read order must match saveCustomFields exactly, since fields are read by position, not
		// by name. Swapping two lines would silently load, for example, periodNumber into
		// pruneLRUListSnapshotTime.
		owned = super.readFieldBoolean();
		periodNumber = super.readFieldLong();
		periodCompleted = super.readFieldBoolean();
		pruneLRUListAvail = super.readFieldBoolean();
		pruneLRUListSnapshotTime = super.readFieldLong();
		phaseOneClearCompleted = super.readFieldBoolean();
		clearCycleNumber = super.readFieldInt();
		sweepElements = super.readFieldLong();
		sweepSize = super.readFieldLong();
	}

	//--------------------------------------------------
	protected boolean validateLoadedVersion(int ver)
	{
		// Exact match only, so a file written with any other version, higher or lower, fails
		// validation; no conversion between layouts is attempted.
		return ver == GranularControlFile.VERSION;
	}

	//--------------------------------------------------
	protected short getCurrentVersion()
	{
		return GranularControlFile.VERSION;
	}

	//--------------------------------------------------
	protected boolean validateLoadedCustomFields()
	{
		// No range or consistency checks are applied to the custom values after loading; whatever
		// was read is kept.
		return true;
	}

	//--------------------------------------------------
	protected void saveCustomFields()
	throws IOException 
	{
		// The guard avoids building this long string when detail tracing is off. The timestamp
		// comes from the base class.
		if (GranularControlFile.logger.isDetailTraceEnabled()) GranularControlFile.logger.traceDetail("Saving granular control file: timestamp="+getTimestamp()+"; owned="+owned+"; periodNumber="+periodNumber+"; periodCompleted="+periodCompleted+"; pruneLRUListAvail="+pruneLRUListAvail+"; pruneLRUListSnapshotTime="+pruneLRUListSnapshotTime+"; phaseOneClearCompleted="+phaseOneClearCompleted+"; clearCycleNumber="+clearCycleNumber+"; sweepElements="+sweepElements+"; sweepSize="+sweepSize);
		// Same order as loadCustomFields and accumulateCustomChecksumFields; a field written here
		// but not checksummed, or checksummed in a different position, would give a checksum that
		// no longer matches the stored data.
		super.writeFieldBoolean(owned);
		super.writeFieldLong(periodNumber);
		super.writeFieldBoolean(periodCompleted);
		super.writeFieldBoolean(pruneLRUListAvail);
		super.writeFieldLong(pruneLRUListSnapshotTime);
		super.writeFieldBoolean(phaseOneClearCompleted);
		super.writeFieldInt(clearCycleNumber);
		super.writeFieldLong(sweepElements);
		super.writeFieldLong(sweepSize);
	}

	//--------------------------------------------------
	protected void accumulateCustomChecksumFields()
	{
		// Covers every custom field, so a change to any of them changes the checksum.
		super.accumChecksumBoolean(owned);
		super.accumChecksumLong(periodNumber);
		super.accumChecksumBoolean(periodCompleted);
		super.accumChecksumBoolean(pruneLRUListAvail);
		super.accumChecksumLong(pruneLRUListSnapshotTime);
		super.accumChecksumBoolean(phaseOneClearCompleted);
		super.accumChecksumInt(clearCycleNumber);
		super.accumChecksumLong(sweepElements);
		super.accumChecksumLong(sweepSize);
	}

	//--------------------------------------------------
	protected void resetFields()
	{
		// Resets base fields first, then restores the custom defaults, so a reset object looks
		// like a newly constructed one.
		super.resetFields();
		
		commonInit();
	}
	
	//--------------------------------------------------
	private void commonInit()
	{
		owned = false;
		periodNumber = 0;
		periodCompleted = false;
		pruneLRUListAvail = false;
		pruneLRUListSnapshotTime = 0;
		phaseOneClearCompleted = false;
		clearCycleNumber = 0;
		sweepElements = 0;
		sweepSize = 0;
	}

	//--------------------------------------------------
	protected void prepareSave()
	{
		// Delegates unchanged; no custom fields need preparing before a save.
		super.prepareSave();
	}

}
