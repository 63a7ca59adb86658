/*
 * Holds one notification event read from a repository query row. The constructor copies the
 * event's type, time, actor, object, version and target properties into fields once, and the
 * getters hand them back unchanged. toString builds its text on the first call and caches it.
 * duplicate and equals compare items only by the row's Id, so two rows for the same stored item
 * count as one even if their other fields differ.
 */
package com.fentanix.engine.notification.impl;

import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.engine.notification.NotificationItemInfo;

import java.util.ArrayList;
import java.util.Date;

public class NotificationItemInfoImpl implements NotificationItemInfo
{
  private Date dateCreated;
  private String objectName;
  private Id versionSeriesId;
  private Id objectId;
  private Id targetId;
  private String targetName;
  private Integer minorVersion;
  private Integer majorVersion;
  private User actor;
  private Integer eventType;
  private String toString;
  private Id itemId;
  private String objectClass;

  /**
   * The constructor is private, so instances can only be built from a RepositoryRow.
   */
  private NotificationItemInfoImpl()
  {
  }

  /**
   * Each field is read from the row by property name and may be null. The summary email code tests
   * getTargetName and getMajorVersion for null before it reads the target and version values.
   */
  public NotificationItemInfoImpl(RepositoryRow data)
  {
    this.itemId = data.getProperties().getIdValue("Id");

    this.eventType = data.getProperties().getInteger32Value("ClbEventType");
    this.dateCreated = data.getProperties().getDateTimeValue("ClbEventDateTime");

    this.objectId = data.getProperties().getIdValue("ClbObjectId");
    this.objectName = data.getProperties().getStringValue("ClbObjectName");
    this.objectClass = data.getProperties().getStringValue("ClbObjectClass");
    this.versionSeriesId = data.getProperties().getIdValue("ClbVersionSeriesId");
    this.minorVersion = data.getProperties().getInteger32Value("ClbDocumentMinorVersion");
    this.majorVersion = data.getProperties().getInteger32Value("ClbDocumentMajorVersion");

    this.targetId = data.getProperties().getIdValue("ClbTargetId");
    this.targetName = data.getProperties().getStringValue("ClbTargetName");
    // The actor property is read as a generic object and cast to User.
    this.actor = ((User)data.getProperties().getObjectValue("ClbActor"));
  }

  public User getActor() {
    return this.actor;
  }

  public String getObjectClass()
  {
    return this.objectClass;
  }

  public Date getEventDateTime() {
    return this.dateCreated;
  }

  public Integer getEventType() {
    return this.eventType;
  }

  public Integer getMajorVersion() {
    return this.majorVersion;
  }

  public Integer getMinorVersion() {
    return this.minorVersion;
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

  public Id getVersionSeriesId() {
    return this.versionSeriesId;
  }

  /**
   * The text is computed once and kept in the toString field; no field changes after construction,
   * so the cached text stays accurate. A missing target id or target name prints as N.A., while
   * any other null field prints as null.
   */
  public String toString() {
    if (this.toString == null) {
      String tName = null;
      String tId = null;

      if (this.targetId == null)
        tId = "N.A.";
      else {
        tId = this.targetId.toString();
      }
      if (this.targetName == null)
        tName = "N.A.";
      else {
        tName = this.targetName;
      }
      this.toString = ("NotificationItemInfo: actor = " + this.actor + ", " + "eventType = " + this.eventType + ", " + "objectName = " + this.objectName + ", " + "targetName = " + tName + ", " + "objectId = " + this.objectId + ", " + "targetId = " + tId);
    }

    return this.toString;
  }

  /**
   * Linear scan that returns true as soon as an element has the same item Id. For example, in a
   * list of three where the second element shares this Id, it stops after two comparisons. An
   * empty list returns false.
   */
  public boolean duplicate(ArrayList<NotificationItemInfo> list) {
    int size = list.size();

    for (int ix = 0; ix < size; ix++) {
      NotificationItemInfo item = list.get(ix);
      if (equals(item)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Casts item to NotificationItemInfoImpl, so the argument must be that concrete type. The other
   * item's Id must be non-null, because equals is called on it.
   */
  public boolean equals(NotificationItemInfo item)
  {
    NotificationItemInfoImpl itemImpl = (NotificationItemInfoImpl)item;

    return itemImpl.get_itemId().equals(this.itemId);
  }

  public Id get_itemId()
  {
    return this.itemId;
  }
}
