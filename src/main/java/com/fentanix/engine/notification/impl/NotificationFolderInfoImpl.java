/*
 * Holds the details of one folder event, read at construction from the Clb-prefixed properties of
 * a data object and paired with the given event type. No setters exist, and the private
 * no-argument constructor means every instance is filled from a data object. The getters return
 * the stored references, except the event time, which is cloned so callers cannot change the
 * stored Date; if ClbEventDateTime was null, that clone throws NullPointerException. userHasAccess
 * returns false for every principal.
 */
package com.fentanix.engine.notification.impl;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.engine.notification.NotificationFolderInfo;

import java.util.Date;

public class NotificationFolderInfoImpl implements NotificationFolderInfo {

	private String objectName, targetName, objectClass;

	private Id objectId, targetId, teamspaceId;

	private Date eventDateTime;

	private User actor;

	private Integer eventType;

	private NotificationFolderInfoImpl() {
	}

	public NotificationFolderInfoImpl(IndependentObject data, Integer eventType) {
		this.eventType = eventType;
		this.eventDateTime = data.getProperties().getDateTimeValue("ClbEventDateTime");
		this.objectId = data.getProperties().getIdValue("ClbObjectId");
		this.objectName = data.getProperties().getStringValue("ClbObjectName");
		this.teamspaceId = data.getProperties().getIdValue("ClbTeamspace");
		this.targetId = data.getProperties().getIdValue("ClbTargetId");
		this.targetName = data.getProperties().getStringValue("ClbTargetName");
		// The cast fails with ClassCastException if ClbActor holds an object that is not a User.
		this.actor = (User) data.getProperties().getObjectValue("ClbActor");
		this.objectClass = data.getProperties().getStringValue("ClbObjectClass");
	}
	public String getObjectClass() {
		return this.objectClass;
	}

	public Id getTeamspaceId() {
		return this.teamspaceId;
	}

	public Date getEventDateTime() {
		return (Date) this.eventDateTime.clone();
	}

	public User getActor() {
		return this.actor;
	}

	public Integer getEventType() {
		return this.eventType;
	}

	public Id getObjectId() {
		return this.objectId;
	}

	public String getObjectName() {
		return this.objectName;
	}

	public Id getTargetId() {
		return this.targetId;
	}

	public String getTargetName() {
		return this.targetName;
	}
	public boolean userHasAccess(String principal) {
		return false;
	}

}
