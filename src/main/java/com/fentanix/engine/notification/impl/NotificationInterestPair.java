/*
 * A serializable record of one interest: its Id, the Id of the object it concerns, and its type (0
 * teamspace, 1 folder, 2 document). NotificationFolderContext stores lists of these per folder.
 * The grantees and denied lists are null until their setters run, and each setter stores the list
 * it is given. getInterestTypeString looks the type up in a static table and returns null for a
 * null type or one outside 0 to 2.
 */
package com.fentanix.engine.notification.impl;

import com.fentanix.api.util.Id;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class NotificationInterestPair implements Serializable {
	/**
	 * Keeping this value fixed lets serialized instances still be read after compatible changes to
	 * the class.
	 */
	private static final long serialVersionUID = -3476822419201230126L;

	public static final Integer TEAMSPACE_INTEREST_TYPE = 0;

	public static final Integer FOLDER_INTEREST_TYPE = 1;

	public static final Integer DOCUMENT_INTEREST_TYPE = 2;

	private Id interestId = null;

	private Id objectOfInterestId = null;

	private Integer interestType = null;

	private ArrayList<String> grantees = null;

	private ArrayList<String> denied = null;

	/**
	 * Being static, this table is not serialized with instances; it is rebuilt when the class
	 * loads.
	 */
	private static HashMap<Integer, String> pairType = new HashMap<Integer, String>();

	static {
		pairType.put(NotificationInterestPair.TEAMSPACE_INTEREST_TYPE,
				"Teamspace Interest");
		pairType.put(NotificationInterestPair.FOLDER_INTEREST_TYPE,
				"Folder Interest");
		pairType.put(NotificationInterestPair.DOCUMENT_INTEREST_TYPE,
				"Document Interest");
	}

	public NotificationInterestPair(Id interestId, Id objectOfInterestId,
			Integer interestType) {
		this.interestId = interestId;
		this.objectOfInterestId = objectOfInterestId;
		this.interestType = interestType;
	}

	public Id getInterestId() {
		return this.interestId;
	}

	public Id getObjectOfInterestId() {
		return this.objectOfInterestId;
	}

	public Integer getInterestType() {
		return this.interestType;
	}

	public String getInterestTypeString() {
		return pairType.get(this.interestType);
	}

	public void setGrantees(ArrayList<String> list) {
		this.grantees = list;
	}

	public ArrayList<String> getGrantees() {
		return this.grantees;
	}

	public void setDenied(ArrayList<String> list) {
		this.denied = list;
	}

	public ArrayList<String> getDenied() {
		return this.denied;
	}
}
