package com.fentanix.engine.collaboration.activitystream;

import java.util.Date;

/**
 * Interface for Folder specific information
 */
public interface FolderInfo {
    /**
     * Id of the folder
     * @return id of the folder
     */
	public String getId();
	
	/**
	 * Name of the folder
	 * @return Name of the folder
	 */
	public String getName();
	
	/**
     * Returns the date that the folder was created
     * @return Date created
     */
    public Date getDateCreated();
}
