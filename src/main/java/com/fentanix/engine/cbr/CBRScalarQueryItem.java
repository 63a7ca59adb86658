package com.fentanix.engine.cbr;

import com.fentanix.api.util.Id;

/**
 * Class to hold object to be searched, and the corresponding indexation id 
 */

public class CBRScalarQueryItem {
	
	/**
	 * Both ids are mutable after construction and are never checked for null. Callers can rebind
	 * an item to another object or indexation.
	 */
	private Id objectId;
	private Id indexationId;
	/**
	 * Constructor
	 * @param objectId Object id of object to be searched.
	 * @param indexationId indexation id to be assigned to this item
	 */
	public CBRScalarQueryItem(Id objectId, Id indexationId) {
		super();
		this.objectId = objectId;
		this.indexationId = indexationId;
	}
	/**
	 * @return the objectId
	 */
	public Id getObjectId() {
		return objectId;
	}
	/**
	 * @param objectId the objectId to set
	 */
	public void setObjectId(Id objectId) {
		this.objectId = objectId;
	}
	/**
	 * @return the indexationId
	 */
	public Id getIndexationId() {
		return indexationId;
	}
	/**
	 * @param indexationId the indexationId to set
	 */
	public void setIndexationId(Id indexationId) {
		this.indexationId = indexationId;
	}
}
