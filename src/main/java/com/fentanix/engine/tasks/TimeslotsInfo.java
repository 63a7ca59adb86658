package com.fentanix.engine.tasks;

import com.fentanix.api.admin.CmTimeslot;
import com.fentanix.api.collection.CmTimeslotList;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A class to hold time slot info for scheduled background tasks. Includes the ability to print out fully human readable and to compute a hash set.
 */
public class TimeslotsInfo
{
  /**
   * GCD timeslot objects
   */
  private List timeslots = null;

  /**
   * Construct a new object that contains the time slot info for the indicated domain object and configuration type. If the config type is not
   * available or does not have contents, the result is a null list.
   */
  public TimeslotsInfo(GCDObjectType configType, GCDObjectType timeslotCollectionType)
  {
    GCDObject config = ServerConfigHelper.getConfigObject(configType);
    // timeslots stays null when the config object is absent or there is not exactly one timeslot
    // collection.
    if (config == null)
    {
      return;
    }

    List tsc = config.getChildren(false, false, false, timeslotCollectionType);
    if (tsc == null || tsc.size() != 1)
    {
      return;
    }

    GCDObject tc = (GCDObject) tsc.get(0);
    timeslots = tc.getChildren();
  }

  /**
   * Create from GCD-based list of GCDObjects
   */
  public TimeslotsInfo(List timeslots)
  {
    this.timeslots = timeslots;
  }

  /**
   * Get the time slot list. Either null or GCDObject instances.
   */
  protected List getTimeslotList()
  {
    return timeslots;
  }

  private static final String DOW[] =
  {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

  /**
   * Dump the timeslot list for diagnostics.
   */
  public String dump(String newline)
  {
    if (timeslots == null)
    {
      return "Timeslots: null";
    }

    int len = timeslots .size();
    StringBuffer buf = new StringBuffer();
    buf.append("Timeslots: number ");
    buf.append(len);

    for (int i = 0; i < len; i++)
    {
      buf.append(newline);
      buf.append('[');
      buf.append(i);
      buf.append("] ");

      GCDObject ts = (GCDObject) timeslots.get(i);
      buf.append("Day of week: ");
      // -1 is the fallback for a missing weekday. Valid values 0..6 index DOW, with 0 being
      // Sunday.
      int dow = ts.getIntegerValue(GCDAttributeId.WEEKDAY, 0, -1);
      if (dow == -1)
      {
        buf.append("null");
      } else if (dow < -1 || dow > 6)
      {
        buf.append("invalid (");
        buf.append(dow);
        buf.append(')');
      } else
      {
        buf.append(DOW[dow]);
      }

      buf.append("; Start time: ");
      int start = ts.getIntegerValue(GCDAttributeId.START_MINUTES_PAST_MIDNIGHT, 0, -1);
      if (start == -1)
      {
        buf.append("null");
      } else
      {
        // Minutes past midnight as hours:minutes without zero padding, for example 545 prints
        // "9:5".
        buf.append(start / 60);
        buf.append(':');
        buf.append(start % 60);
      }

      buf.append("; Minute duration: ");
      int dur = ts.getIntegerValue(GCDAttributeId.DURATION, 0, -1);
      if (dur == -1)
      {
        buf.append("null");
      } else
      {
        buf.append(dur);
      }
    }

    return buf.toString();
  }

  /**
   * Compute a simple hash on the timeslot data
   */
  public int hashCode()
  {
    if (timeslots == null)
    {
      return 0;
    }

    int hash = 19;

    for (int i = 0; i < timeslots.size(); i++)
    {
      GCDObject ts = (GCDObject) timeslots.get(i);
      // Order does not affect this sum, while equals is order-sensitive. Equal lists still give
      // equal hashes. A missing value adds -1 times its weight. Example: one slot with weekday 1,
      // duration 60 and start 540 gives 19+123+15060+3780 = 18982.
      hash += 123 * ts.getIntegerValue(GCDAttributeId.WEEKDAY, 0, -1)
          + 251 * ts.getIntegerValue(GCDAttributeId.DURATION, 0, -1) + 7 * ts.getIntegerValue(GCDAttributeId.START_MINUTES_PAST_MIDNIGHT, 0, -1);
    }

    return hash;
  }

  /**
   * Compare this time slot info to another. They are the same if all time slot elements are identical in order. If one list is null and the other
   * is not, they are not the same, even if the non-null one is an empty list.
   */
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null || !(obj instanceof TimeslotsInfo))
    {
      return false;
    }

    TimeslotsInfo that = (TimeslotsInfo) obj;
    if (timeslots == that.timeslots)
    {
      return true;
    }
    if (timeslots == null)
    {
      return false;
    }

    int len = timeslots.size();

    if (that.timeslots == null || len != that.timeslots.size())
    {
      return false;
    }

    for (int i = 0; i < len; i++)
    {
      GCDObject tsThis = (GCDObject) timeslots.get(i);
      GCDObject tsThat = (GCDObject) that.timeslots.get(i);

      // Defaults differ per side (-1 versus -2), so a slot missing weekday or duration on both
      // sides compares unequal. Start time uses -1 on both sides, so a missing start on both sides
      // compares equal.
      if (tsThis.getIntegerValue(GCDAttributeId.WEEKDAY, 0, -1) != tsThat.getIntegerValue(GCDAttributeId.WEEKDAY, 0, -2))
        return false;

      if (tsThis.getIntegerValue(GCDAttributeId.DURATION, 0, -1) != tsThat.getIntegerValue(GCDAttributeId.DURATION, 0, -2))
        return false;

      if (tsThis.getIntegerValue(GCDAttributeId.START_MINUTES_PAST_MIDNIGHT, 0, -1) != tsThat.getIntegerValue(
          GCDAttributeId.START_MINUTES_PAST_MIDNIGHT, 0, -1))
        return false;
    }

    return true;
  }

  /**
   * Create a TimeslotsInfo's list (GCD based) from a repository object. It may be null if there are no elements.
   */
  public static List getListFromRepositoryObject(CmTimeslotList timeslotList)
  {
    // timeslotList must not be null. An empty list yields null, not an empty list, which matters
    // to equals.
    Iterator it = timeslotList.iterator();
    if (!it.hasNext())
    {
      return null;
    }

    List list = new LinkedList();

    while (it.hasNext())
    {
      CmTimeslot timeslot = (CmTimeslot) it.next();

      // Each slot becomes a detached GCDObject carrying only the three attributes read by dump,
      // hashCode and equals.
      GCDObject o = new GCDObject();
      o.addAttribute(GCDAttributeId.WEEKDAY);
      o.putIntegerValue(GCDAttributeId.WEEKDAY, timeslot.get_Weekday().getValue());

      o.addAttribute(GCDAttributeId.DURATION);
      o.putIntegerValue(GCDAttributeId.DURATION, timeslot.get_Duration());

      o.addAttribute(GCDAttributeId.START_MINUTES_PAST_MIDNIGHT);
      o.putIntegerValue(GCDAttributeId.START_MINUTES_PAST_MIDNIGHT, timeslot.get_StartMinutesPastMidnight());

      list.add(o);
    }

    return list;
  }
}
