package com.fentanix.engine.content.fcprovider;

import java.util.Date;

/**
 * This class holds the data used to transport retention period and date
 * parameters.
 */
public class RetentionPeriodData {
	/** The number of seconds from today that document will be retained. */
	private long retentionPeriod;
	/** The date that the document will no longer be retained. */
	private Date retentionDate;
	/**
	 * The number of seconds from today that document will be retained,
	 * adjusted to the maximum allowed by the device.
	 */
	private long adjustedRetentionPeriod;
	/** The time duration of the pending delete hold. */
	private long deletePendingSeconds;
	
	/** 
	 * Default constructor for RetentionPeriodData that creates an object
	 * with default values.
	 */
	public RetentionPeriodData() {
	}

	/** 
	 * Constructor for RetentionPeriodData that creates an object containing
	 * the value of the retention period.
	 * 
	 * @param retentionPeriod
	 * 		The number of seconds from today that document will be retained.
	 */
	public RetentionPeriodData(long retentionPeriod) {
		// Only the period is set here; the date stays null, and the adjusted period and delete
		// pending seconds stay 0.
		this.retentionPeriod = retentionPeriod;
	}

	/**
	 * Constructor for RetentionPeriodData that creates an object
	 * containing the values of the retention period and delete pending
	 * seconds parameter for the Fixed Content Advanced Device.
	 * 
	 * @param retentionPeriod
	 * 		The number of seconds from today that document will be retained.
	 * @param deletePendingSeconds
	 * 		The number of seconds the delete pending hold is to be set for.
	 */
	public RetentionPeriodData(long retentionPeriod, long deletePendingSeconds) {
		this.retentionPeriod = retentionPeriod;
		// The adjusted period stays 0 until setAdjustedRetentionPeriod is called.
		this.deletePendingSeconds = deletePendingSeconds;
	}

	/** 
	 * Gets the value of the retention period.
	 * 
	 * @return
	 * 		The retention period value.
	 */
	public long getRetentionPeriod() { 
		return retentionPeriod; 
	}
	
	/** 
	 * Sets the retention period value.
	 * 
	 * @param retentionPeriod
	 * 		The retention period value to set.
	 */
	public void setRetentionPeriod(long retentionPeriod) { 
		this.retentionPeriod = retentionPeriod; 
	}
	
	/** 
	 * Gets the retention date.
	 * 
	 * @return
	 * 		The retention date.
	 */
	public Date getRetentionDate() { 
		// Returns a copy, so a caller changing the returned Date cannot change the stored date; a
		// null date is returned as null.
		return (null == retentionDate) ? null : new Date(retentionDate.getTime()); 
	}
	
	/** 
	 * Sets the retention date.
	 * 
	 * @param retentionDate
	 * 		The retention date to set.
	 */
	public void setRetentionDate(Date retentionDate) { 
		// Stores a copy, so later changes to the caller's Date do not reach this object; passing
		// null clears the date.
		if(null != retentionDate) {
			this.retentionDate = new Date(retentionDate.getTime());	
		}
		else {
			this.retentionDate = null;
		}
	}

	/** 
	 * Gets the adjusted retention period.
	 * 
	 * @return
	 * 		The adjusted retention period.
	 */
	public long getAdjustedRetentionPeriod() { 
		return adjustedRetentionPeriod; 
	}

	/** 
	 * Sets the value of the adjusted retention period.
	 * 
	 * @param retentionPeriod
	 * 		The retention period value to set.
	 */
	public void setAdjustedRetentionPeriod(long retentionPeriod) { 
		// Despite the parameter name, only the adjusted period changes; the plain retention period
		// is left as it was.
		this.adjustedRetentionPeriod = retentionPeriod; 
	}
	
	/** 
	 * Gets the delete pending seconds value.
	 * 
	 * @return
	 * 		The delete pending seconds value.
	 */
	public long getDeletePendingSeconds() { 
		return deletePendingSeconds; 
	}

	/** 
	 * Sets the value of the delete pending seconds.
	 * 
	 * @param deletePendingSeconds
	 * 		The value of the delete pending seconds to set.
	 */
	public void setDeletePendingSeconds(long deletePendingSeconds) { 
		this.deletePendingSeconds = deletePendingSeconds; 
	}
}
