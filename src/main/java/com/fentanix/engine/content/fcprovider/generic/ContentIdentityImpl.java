package com.fentanix.engine.content.fcprovider.generic;

import com.fentanix.api.util.Id;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is used with the generic PCH /PCP to create an identity for
 * a content element.
 * 
 */
public class ContentIdentityImpl
{
	/**
	 * Values kept beside the referral. They show up in getValue and getMap but never change the
	 * referral itself.
	 */
	GenericReferral referral = null;  
	HashMap<String, Object> internalData = new HashMap<String, Object>();

    /**
     * Constructor creates the content-referral from the blob - this
     * method must be used when the referral is embedded in the 
     * Content.Location field of the Content Element.
     *
     * @param   referralBlob parsed as a referral blob
     */
    public ContentIdentityImpl(byte[] referralBlob)
    {
    	// make a copy of the content so the PCP is free to modify the source string.
		byte[] blob = new byte[referralBlob.length];
		// The referral is built from this private copy, so later changes to the caller's array do
		// not reach it.
		System.arraycopy(referralBlob, 0, blob, 0, referralBlob.length);    	
    	
    	// create the referral from the blob
    	this.referral = new GenericReferral(blob);
    }

    /**
     * Get the object id for the content identity
     * 
     * @return
     */
    public Id getContentId()
    {
    	return this.referral.getContentId();
    }
    
    /**
     * Get the migration id for the content identity
     * 
     * @return
     */
    public Id getMigrationId()
    {
    	return this.referral.getMigrationId();
    }
    
    /**
     * Return the sequencing of the content elements
     * 
     * @return
     */
    public int[] getSeqNumbers()
    {
    	return this.referral.getSeqNumbers();
    }

    /**
     * Get the value for the specified property name, looked up first in the
     * referral properties and then in the internal values
     * @param propName
     * @return
     */
    public Object getValue(String propName)
    {
    	// Referral properties take precedence over internal values with the same name. Because
    	// containsKey is used, a key mapped to null still ends the lookup with null.
    	if (this.referral.getProperties().containsKey(propName))
    		return this.referral.getProperties().get(propName);
    	
    	if (this.internalData.containsKey(propName))
    		return this.internalData.get(propName);
    	
    	return null;
    }
    
    /**
     * Return a map containing all varibles used by the PCH/PCP for this object
     * 
     * @return
     */
    public Map<String, Object> getMap()
    {
        // Unlike getValue, internal values overwrite referral properties with the same key here.
        // The four System$ entries written afterwards overwrite both.
        Map<String, Object> map = new HashMap<String, Object>(this.referral.getProperties());

    	Set<String> keys = this.internalData.keySet();
    	Iterator<String> iterator = keys.iterator();
		for(; iterator.hasNext(); )
    	{
    		String key = iterator.next();
    		Object value = this.internalData.get(key);
    		map.put(key, value);
    	}

    	map.put(GenericCapabilities.N_ContentId, this.referral.getContentId());
    	map.put(GenericCapabilities.N_MigrationId, this.referral.getMigrationId());
    	map.put(GenericCapabilities.N_ElementSequenceNumbers, this.referral.getSeqNumbers());
    	Date retentionDate = this.referral.getRetentionDate();
    	// A referral without a retention date reports a retention time of 0. Otherwise the value
    	// is milliseconds since the epoch, as returned by Date.getTime.
    	long retentionTime = 0;
    	if(retentionDate != null)
    	{
    		retentionTime = retentionDate.getTime(); 
    	}
    	map.put(GenericCapabilities.N_RetentionTime, retentionTime);
    	return map;
    }

    /**
     * Add a internal value to the map, this method will not affect the referral
     * 
     */
    public void addInternalValue(String propName, Object value)
    {
    	this.internalData.put(propName, value);
    }

    /**
     * Remove a internal value from the map, this method will not affect the referral
     * 
     */
    public void removeInternalValue(String propName)
    {
    	this.internalData.remove(propName);
    }
    
    public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(this.referral.toString());
		
		sb.append(" <> "+this.internalData.size()+" internal properties");
    	Set<String> keys = this.internalData.keySet();
    	Iterator<String> iterator = keys.iterator();
		for(; iterator.hasNext(); )
    	{
    		String key = iterator.next();
    		Object value = this.internalData.get(key);
    		sb.append(";key="+key+", value="+value);
    	}
		
		return sb.toString();
	}
}
