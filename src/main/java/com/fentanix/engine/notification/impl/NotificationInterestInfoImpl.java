/*
 * Holds one notification interest read from an object's properties at construction: the user, the
 * target object Id, the notification method code and the locale. Method codes 0 to 3 stand for no
 * email, immediate email, daily summary and weekly summary, and only code 1 counts as immediate.
 * toString uses the user's short name, which is captured at construction.
 */
package com.fentanix.engine.notification.impl;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.engine.notification.NotificationInterestInfo;

public class NotificationInterestInfoImpl implements NotificationInterestInfo {
	private User user;
	private Id targetObjectId;
	private Integer method; 
	private String locale, name;
	
	private NotificationInterestInfoImpl() {}

	public NotificationInterestInfoImpl( IndependentObject io) {
		this.user = (User) io.getProperties().getObjectValue("ClbUser");
		// Reads the short name at once, so a null ClbUser makes the constructor throw
		// NullPointerException.
		this.name = user.get_ShortName();
		this.targetObjectId = io.getProperties().getIdValue("ClbInterestTargetObjectId");
		this.method = io.getProperties().getInteger32Value("ClbNotificationMethod");
		this.locale = io.getProperties().getStringValue("ClbLocale");
	}

	public Id getTargetObjectId() {
		return this.targetObjectId;
	}

	public User getUser() {
		return this.user;
	}

	public String getLocale() {
		return this.locale;
	}

	public Integer getMethod () {
		return this.method;
	}

	public boolean isImmediateEmailMethod() {
		// A null method gives false rather than failing on the unboxing.
		return this.method != null && this.method.intValue() == 1;
	}

	public String toString() {
		String str = "NotificationInterestInfo: source object id = "+this.targetObjectId+", method = "+
				getMethodString()+", user = "+this.name;

		return str;
	}

	private String getMethodString() {
		// Both a null method and codes outside 0 to 3 show as "N.A"; for example, 7 gives "N.A".
		String str = "N.A";
		if ( method != null) {
			switch (method.intValue()) {
			case 0:
				str = "no email";
				break;
			case 1:
				str = "immediate email";
				break;
			case 2:
				str = "daily email summary";
				break;
			case 3:
				str = "weekly email summary";
				break;
			}
		}

		return str;
	}

}
