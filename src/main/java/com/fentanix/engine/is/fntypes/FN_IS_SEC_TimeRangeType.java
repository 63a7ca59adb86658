/*
 * Holds a weekly time window, given as a start and an end that each have a minute, an hour and a
 * day-of-week value. It is only read from the wire: deSerialize fills six FN_IS_LongCardinal
 * fields in a fixed order, and serialize always throws. getLength and toString return results only
 * once all six fields exist, which in practice means after deSerialize has run. Until then the
 * getters return null.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FN_IS_SEC_TimeRangeType
  implements FN_IS_Serializable
{
  /**
   * Each field stays null until deSerialize creates it, so a freshly built object has no values
   * and any getter returns null.
   */
  private FN_IS_LongCardinal m_startMin = null;
  private FN_IS_LongCardinal m_startHour = null;
  private FN_IS_LongCardinal m_startDWeek = null;
  private FN_IS_LongCardinal m_endMin = null;
  private FN_IS_LongCardinal m_endHour = null;
  private FN_IS_LongCardinal m_endDWeek = null;

  /**
   * Writing is not supported: this builds an FN_IS_RPCException for message IS_SSI_7001 and throws
   * it on every call, with nothing written to dos.
   */
  public void serialize(DataOutputStream dos, String charSetEncoding)
    throws FN_IS_RPCException
  {
    String message = "IS_SSI_7001";
    FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage(message, null, "serialize()"), message);

    throw rpcEx;
  }

  /**
   * Reads six values in this exact wire order: start minute, start hour, start day of week, end
   * minute, end hour, end day of week. Swapping any two steps would put values into the wrong
   * fields. Fields are created only when null, so a second call reuses and overwrites the same
   * objects.
   */
  public void deSerialize(DataInputStream dis, String charSetEncoding)
    throws FN_IS_RPCException
  {
    if (this.m_startMin == null) {
      this.m_startMin = new FN_IS_LongCardinal();
    }
    this.m_startMin.deSerialize(dis, charSetEncoding);

    if (this.m_startHour == null) {
      this.m_startHour = new FN_IS_LongCardinal();
    }
    this.m_startHour.deSerialize(dis, charSetEncoding);

    if (this.m_startDWeek == null) {
      this.m_startDWeek = new FN_IS_LongCardinal();
    }
    this.m_startDWeek.deSerialize(dis, charSetEncoding);

    if (this.m_endMin == null) {
      this.m_endMin = new FN_IS_LongCardinal();
    }
    this.m_endMin.deSerialize(dis, charSetEncoding);

    if (this.m_endHour == null) {
      this.m_endHour = new FN_IS_LongCardinal();
    }
    this.m_endHour.deSerialize(dis, charSetEncoding);

    if (this.m_endDWeek == null)
      this.m_endDWeek = new FN_IS_LongCardinal();
    this.m_endDWeek.deSerialize(dis, charSetEncoding);
  }

  /**
   * Returns null until deSerialize has run.
   */
  public FN_IS_LongCardinal getStartMin()
  {
    return this.m_startMin;
  }

  public FN_IS_LongCardinal getStartHour() {
    return this.m_startHour;
  }

  public FN_IS_LongCardinal getStartDWeek() {
    return this.m_startDWeek;
  }

  public FN_IS_LongCardinal getEndMin() {
    return this.m_endMin;
  }

  public FN_IS_LongCardinal getEndHour() {
    return this.m_endHour;
  }

  public FN_IS_LongCardinal getEndDWeek() {
    return this.m_endDWeek;
  }

  /**
   * Returns the sum of the six parts' lengths, but yields 0 if any part is still null rather than
   * counting only some of them.
   */
  public int getLength(String charSetEncoding)
  {
    int length = 0;
    if ((this.m_startMin != null) && (this.m_startHour != null) && (this.m_startDWeek != null) && (this.m_endDWeek != null) && (this.m_endHour != null) && (this.m_endMin != null))
    {
      length += this.m_startMin.getLength(charSetEncoding);
      length += this.m_startHour.getLength(charSetEncoding);
      length += this.m_startDWeek.getLength(charSetEncoding);
      length += this.m_endMin.getLength(charSetEncoding);
      length += this.m_endHour.getLength(charSetEncoding);
      length += this.m_endDWeek.getLength(charSetEncoding);
    }
    return length;
  }

  /**
   * Gives an empty string unless all six parts exist; otherwise one labelled line per part, from
   * start minute through end day of week.
   */
  public String toString()
  {
    String message = "";
    if ((this.m_startMin != null) && (this.m_startHour != null) && (this.m_startDWeek != null) && (this.m_endDWeek != null) && (this.m_endHour != null) && (this.m_endMin != null))
    {
      message = "\n      FN_IS_SEC_TimeRangeType :\n";
      message = message + "      m_startMin              " + this.m_startMin.getLongCardinal() + "\n";
      message = message + "      m_startHour             " + this.m_startHour.getLongCardinal() + "\n";
      message = message + "      m_startDWeek            " + this.m_startDWeek.getLongCardinal() + "\n";
      message = message + "      m_endMin                " + this.m_endMin.getLongCardinal() + "\n";
      message = message + "      m_endHour               " + this.m_endHour.getLongCardinal() + "\n";
      message = message + "      m_endDWeek              " + this.m_endDWeek.getLongCardinal() + "\n";
      message = message + "      FN_IS_SEC_TimeRangeType :\n";
    }
    return message;
  }
}
