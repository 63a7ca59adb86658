package com.fentanix.engine.content.fcprovider;

import java.util.Date;

/**
 * FCPRetentionResult is the return object of FCP methods such as "createMultipart2" and
 * "alterRetentionPeriod". It holds the content referral blob and optionally a new
 * retention date.
 */

public class FCPRetentionResult 
{
	private byte[] referralBlob = null;
	private Date retentionDate = null;
	private boolean retentionDateSet = false;

    /**
     * The referralBlob must not be null, because clone on null throws NullPointerException. With
     * this constructor, isRetentionDateSet stays false.
     */
    public FCPRetentionResult(byte[] referralBlob) {
    	//Defensive Copy
    	this.referralBlob =  referralBlob.clone();
    }
    
	/**
	 * Constructor to set both referral Blob and Retention Date.
	 * @param referralBlob
	 * @param retentionDate
	 */
	public FCPRetentionResult(byte[] referralBlob, Date retentionDate) {
    	//Defensive Copy
    	this.referralBlob =  referralBlob.clone();
    	// Both arguments must be non-null. The date is copied so the caller cannot change it
    	// afterwards.
    	this.retentionDate = new Date(retentionDate.getTime());
    	retentionDateSet = true;
    }
	
	/**
	 * Get Byte content of the Referral Blob. Returns a copy 
	 * of the internal object.
	 * @return  a copy of the referralBlob
	 */
    public byte[] getReferralBlob() {
    	//Return the Defensive copy.
        return referralBlob.clone();
    }
    
    /**
     * Returns true if a Retention Date was 
     * set and false if no new retention date is present 
     * @return whether a retention date is present
     */
    public boolean isRetentionDateSet()
    {
    	return retentionDateSet;
    }
    
    /**
     * If {@link #isRetentionDateSet()} method returns true, then
     * retrieve the retention date using this method. Returns a copy 
     * of the internal object.
     * 
     * @return a copy of the retentionDate
     */
    public Date getRetentionDate() {
        //Return the Defensive copy.
        return new Date(retentionDate.getTime());
    }
	
}
