/*
 * Holds a user's notification subscription settings read from a stored object: the record Id, the
 * user, whether daily and weekly sweeps are required, and the dates of the last daily and weekly
 * sweeps. The email address is not read at construction; getEmail fetches it from the user on the
 * first call and keeps it.
 */
package com.fentanix.engine.notification.impl;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.engine.notification.NotificationUserInfo;

import java.util.Date;

public class NotificationUserInfoImpl implements NotificationUserInfo
{
  private Id id;
  private User user;
  private boolean isDailySweepRequired = false;
  private boolean isWeeklySweepRequired = false;
  private Date lastDailySweepDate;
  private Date lastWeeklySweepDate;
  private String toString;
  private String email;
  /**
   * Names the single property that getEmail asks the user object to fetch.
   */
  private String[] emailProperty = new String[] { "Email" };

  private NotificationUserInfoImpl()
  {
  }

  /**
   * Both sweep flags keep their default of false when the stored Boolean is null. Both sweep dates
   * stay null when absent.
   */
  public NotificationUserInfoImpl(IndependentObject data)
  {
    this.id = data.getProperties().getIdValue("Id");

    this.user = ((User)data.getProperties().getObjectValue("ClbUser"));

    Boolean dailyRequired = data.getProperties().getBooleanValue("ClbDailySweepRequired");
    if (dailyRequired != null) {
      this.isDailySweepRequired = dailyRequired.booleanValue();
    }

    Boolean weeklyRequired = data.getProperties().getBooleanValue("ClbWeeklySweepRequired");
    if (weeklyRequired != null) {
      this.isWeeklySweepRequired = weeklyRequired.booleanValue();
    }

    this.lastDailySweepDate = data.getProperties().getDateTimeValue("ClbLastDailySweep");
    this.lastWeeklySweepDate = data.getProperties().getDateTimeValue("ClbLastWeeklySweep");
  }

  public Id getId() {
    return this.id;
  }

  public Date getLastDailySweepDate() {
    return this.lastDailySweepDate;
  }

  public Date getLastWeeklySweepDate() {
    return this.lastWeeklySweepDate;
  }

  public User getUser() {
    return this.user;
  }

  /**
   * Refreshes the user, fetches its Email property and caches the result. Any throwable is
   * swallowed and leaves email null, so this call returns null and the next call tries again. The
   * summary persister treats null as having no address and sends no email.
   */
  public String getEmail() {
    if (this.email == null) {
      try {
        this.user.refresh();
        this.user.fetchProperties(this.emailProperty);
        this.email = this.user.get_Email();
      }
      catch (Throwable localThrowable)
      {
      }
    }

    return this.email;
  }

  public boolean isDailySweepRequired() {
    return this.isDailySweepRequired;
  }

  public boolean isWeeklySweepRequired() {
    return this.isWeeklySweepRequired;
  }

  /**
   * Built once and cached. It reflects the fields as set at construction, which never change
   * afterwards.
   */
  public String toString() {
    if (this.toString == null) {
      this.toString = ("NotificationUSerInfo: user = " + this.user + ", " + "isDailySweepRequired = " + this.isDailySweepRequired + ", " + "isWeeklySweepRequired = " + this.isWeeklySweepRequired + ", " + "lastDailySweepDate = " + this.lastDailySweepDate + ", " + "lastWeeklySweepDate = " + this.lastWeeklySweepDate);
    }

    return this.toString;
  }
}
