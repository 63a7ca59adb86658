/*
 * Read-only view of one document notification built from a stored notification record. The
 * constructor copies the event time, object and version series ids, name, version numbers, target,
 * actor and object class from the record's Clb properties, and keeps the live document only for
 * access checks. The event time is handed out as a clone, so callers cannot alter the stored Date.
 */
package com.fentanix.engine.notification.impl;

import com.fentanix.api.core.Document;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.engine.collaboration.renderfeed.VerifyAccess;
import com.fentanix.engine.notification.NotificationDocumentInfo;

import java.util.Date;

public class NotificationDocumentInfoImpl implements NotificationDocumentInfo {

	private Date	eventDateTime;
	private String objectName;

	private Document doc;
	private Id vsId;
	private Id objectId;
	private Id	targetId;

	private String targetName;
	private Integer minorVersion;
	private Integer majorVersion;
	private User   actor;
	private Integer eventType;
	private String objectClass;

	/**
	 * The mask 1 + 128 = 129 is what userHasAccess passes to VerifyAccess.
	 */
	private static int DOCUMENT_REQUIRED_VIEW_RIGHTS = 1 + 128;

	private NotificationDocumentInfoImpl() {
	}

	/**
	 * The event type is passed in rather than read from the record; doc may be null, in which case
	 * access is always denied.
	 */
	public NotificationDocumentInfoImpl(Integer eventType, IndependentObject	data, Document doc) {
		this.doc = doc;
		this.eventType = eventType;
		eventDateTime			= data.getProperties().getDateTimeValue	("ClbEventDateTime");
		objectId						= data.getProperties().getIdValue 			("ClbObjectId");
		objectName				= data.getProperties().getStringValue		("ClbObjectName");
		vsId						= data.getProperties().getIdValue				("ClbVersionSeriesId");
		minorVersion		  = data.getProperties().getInteger32Value	("ClbDocumentMinorVersion");
		majorVersion		  = data.getProperties().getInteger32Value	("ClbDocumentMajorVersion");
		targetId				  = data.getProperties().getIdValue				("ClbTargetId");
		targetName			  = data.getProperties().getStringValue		("ClbTargetName");
		// ClbActor is cast to User, so a record holding another object type fails here with a
		// ClassCastException.
		actor						  = (User) data.getProperties().getObjectValue    ("ClbActor");
		objectClass 			= data.getProperties().getStringValue		("ClbObjectClass");
	}

	public Id getVersionSeriesId() {
		return vsId;
	}

	public String getObjectClass() {
		return objectClass;
	}

	public boolean userHasAccess(String principal) {
		// Without a document there is nothing to check, so access is refused.
		if (doc == null) {
			return false;
		}
		
		ObjectReference docRef = doc.getObjectReference();
		return VerifyAccess.userHasAccess(principal, docRef, DOCUMENT_REQUIRED_VIEW_RIGHTS);
	}
	
	public Date	getEventDateTime() {
		// A record without ClbEventDateTime leaves this field null, and the clone call then throws
		// a NullPointerException.
		return (Date) eventDateTime.clone() ;
	}

	public String getObjectName() {
		return objectName;
	}

	public Id getObjectId() {
		return objectId;
	}

	public User getActor() {
		return actor;
	}

	public Integer getEventType() {
		return eventType;
	}

	public Integer getMajorVersion() {
		return majorVersion;
	}

	public Integer getMinorVersion() {
		return minorVersion;
	}

	public Id getTargetId() {
		return targetId;
	}

	public String getTargetName() {
		return targetName;
	}
}
