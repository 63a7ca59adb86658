/*
 * Reads one system's security and logon settings from an RPC input stream into eighteen typed wire
 * holders, in a fixed order, and exposes each holder through a getter. Writing is refused:
 * serialize only throws. Fields stay null until deSerialize runs, so getters return null before
 * then. getLength and toString produce a result only once every field is set; otherwise they
 * return 0 and the empty string. The lengths they add up come from each holder's own getLength.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Holds one system's security and logon settings as wire values. Instances start empty and are
 * filled by deSerialize. The getters return the held objects themselves, not copies.
 */
public class FN_IS_SEC_SystemDesc implements FN_IS_Serializable
{
	/**
	 * If deSerialize throws partway on a fresh object, the fields read so far are set and the rest
	 * stay null, so getLength gives 0 and toString gives the empty string. On an object read
	 * before, the unread fields keep the previous call's holders.
	 */
	private FN_IS_Cardinal m_systemId = null;
	private FN_IS_LongCardinal m_ssn = null;
	private FN_IS_Boolean m_deviceSecurity = null;
	private FN_IS_Boolean m_noFunDefOk = null;
	private FN_IS_LongCardinal m_updateTime = null;
	/**
	 * A nested composite that reads its own content from the same stream and reports its own
	 * length and text.
	 */
	private FN_IS_SEC_TimeRangeType m_logonTimes = null;
	private FN_IS_Cardinal m_maxSessions = null;
	private FN_IS_Boolean m_pwdSpecialChar = null;
	/**
	 * The only field held as FN_IS_Integer; the other numeric fields are FN_IS_Cardinal or
	 * FN_IS_LongCardinal.
	 */
	private FN_IS_Integer m_pwdMinLen = null;
	private FN_IS_Cardinal m_pwdRenewalDays = null;
	private FN_IS_Cardinal m_pwdGracePeriod = null;
	private FN_IS_Cardinal m_pwdAttempts = null;
	private FN_IS_Cardinal m_pwdFailureMins = null;
	private FN_IS_Boolean m_logSuccessLogon = null;
	private FN_IS_Boolean m_logFailedLogon = null;
	private FN_IS_Boolean m_logDbUpdates = null;
	/**
	 * Read through FN_IS_String.deSerialize(dis, enc): a cardinal length, that many bytes, then a
	 * pad byte when the length is odd. No raw bytes are kept, so its getLength is the decoded char
	 * count rounded up to even.
	 */
	private FN_IS_String m_language = null;
	private FN_IS_Boolean m_allowOverride = null;

	/**
	 * Leaves every field null, so the object is unusable for getLength and toString until
	 * deSerialize has run once.
	 */
	public FN_IS_SEC_SystemDesc() {
	}

	/**
	 * This type is never written from this side. serialize always throws an RPC exception carrying
	 * the message key IS_SSI_7001, and nothing is written to dos.
	 */
	public void serialize(DataOutputStream dos, String charSetEncoding)
	  throws FN_IS_RPCException
	{
	  // The key is used twice: once to look up a localized message with "serialize()" as context,
	  // and again as the exception's own key.
	  String message = "IS_SSI_7001";
	  FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage(message, null, "serialize()"), message);

	  throw rpcEx;
	}

	public void deSerialize(DataInputStream dis, String charSetEncoding)
	  throws FN_IS_RPCException
	{
	  // All eighteen values are read from the stream in field order, ending with the language
	  // string, then the override flag. No field has a setter.
	  this.m_systemId = new FN_IS_Cardinal();
	  // Each holder consumes its bytes in turn, so this order must match the sender's exactly.
	  // Swapping two reads would shift every later field onto the wrong bytes.
	  this.m_systemId.deSerialize(dis, charSetEncoding);
	  // The first sixteen fields get new holders on every call. A holder fetched through a getter
	  // before a second deSerialize keeps the old value, because the field now points at a new
	  // object.
	  this.m_ssn = new FN_IS_LongCardinal();
	  this.m_ssn.deSerialize(dis, charSetEncoding);
	  this.m_deviceSecurity = new FN_IS_Boolean();
	  this.m_deviceSecurity.deSerialize(dis, charSetEncoding);
	  this.m_noFunDefOk = new FN_IS_Boolean();
	  this.m_noFunDefOk.deSerialize(dis, charSetEncoding);
	  this.m_updateTime = new FN_IS_LongCardinal();
	  this.m_updateTime.deSerialize(dis, charSetEncoding);
	  this.m_logonTimes = new FN_IS_SEC_TimeRangeType();
	  // Sits between updateTime and maxSessions on the wire, and its whole nested content is
	  // consumed before maxSessions is read.
	  this.m_logonTimes.deSerialize(dis, charSetEncoding);
	  this.m_maxSessions = new FN_IS_Cardinal();
	  this.m_maxSessions.deSerialize(dis, charSetEncoding);
	  this.m_pwdSpecialChar = new FN_IS_Boolean();
	  this.m_pwdSpecialChar.deSerialize(dis, charSetEncoding);
	  this.m_pwdMinLen = new FN_IS_Integer();
	  this.m_pwdMinLen.deSerialize(dis, charSetEncoding);
	  this.m_pwdRenewalDays = new FN_IS_Cardinal();
	  this.m_pwdRenewalDays.deSerialize(dis, charSetEncoding);
	  this.m_pwdGracePeriod = new FN_IS_Cardinal();
	  this.m_pwdGracePeriod.deSerialize(dis, charSetEncoding);
	  this.m_pwdAttempts = new FN_IS_Cardinal();
	  this.m_pwdAttempts.deSerialize(dis, charSetEncoding);
	  this.m_pwdFailureMins = new FN_IS_Cardinal();
	  this.m_pwdFailureMins.deSerialize(dis, charSetEncoding);
	  this.m_logSuccessLogon = new FN_IS_Boolean();
	  this.m_logSuccessLogon.deSerialize(dis, charSetEncoding);
	  this.m_logFailedLogon = new FN_IS_Boolean();
	  this.m_logFailedLogon.deSerialize(dis, charSetEncoding);
	  this.m_logDbUpdates = new FN_IS_Boolean();
	  this.m_logDbUpdates.deSerialize(dis, charSetEncoding);
	  // Null only on the first call for this instance.
	  if (this.m_language == null) {
	    this.m_language = new FN_IS_String();
	  }
	  // An existing FN_IS_String is reused, so a later call overwrites its text in place rather
	  // than replacing the object.
	  this.m_language.deSerialize(dis, charSetEncoding);

	  // Like the language string, this holder is reused after the first call. A reference taken
	  // from isAllowOverride earlier sees the flag from the latest read.
	  if (this.m_allowOverride == null)
	    this.m_allowOverride = new FN_IS_Boolean();
	  this.m_allowOverride.deSerialize(dis, charSetEncoding);
	}

	public FN_IS_Cardinal getSystemId()
	{
	  // Returns null before deSerialize, and the same live holder after it.
	  return this.m_systemId;
	}

	public FN_IS_LongCardinal getSsn() {
	  return this.m_ssn;
	}

	public FN_IS_Boolean getDeviceSecurity() {
	  return this.m_deviceSecurity;
	}

	public FN_IS_Boolean getNoFunDefOk() {
	  return this.m_noFunDefOk;
	}

	public FN_IS_LongCardinal getUpdateTime() {
	  return this.m_updateTime;
	}

	public FN_IS_SEC_TimeRangeType getLogonTimes() {
	  return this.m_logonTimes;
	}

	public FN_IS_Cardinal getMaxSessions() {
	  return this.m_maxSessions;
	}

	public FN_IS_Boolean getPwdSpecialChar() {
	  return this.m_pwdSpecialChar;
	}

	public FN_IS_Integer getPwdMinLen() {
	  return this.m_pwdMinLen;
	}

	public FN_IS_Cardinal getPwdRenewalDays() {
	  return this.m_pwdRenewalDays;
	}

	public FN_IS_Cardinal getPwdGracePeriod() {
	  return this.m_pwdGracePeriod;
	}

	public FN_IS_Cardinal getPwdAttempts() {
	  return this.m_pwdAttempts;
	}

	public FN_IS_Cardinal getPwdFailureMins() {
	  return this.m_pwdFailureMins;
	}

	public FN_IS_Boolean getLogSuccessLogon() {
	  return this.m_logSuccessLogon;
	}

	public FN_IS_Boolean getLogFailedLogon() {
	  return this.m_logFailedLogon;
	}

	public FN_IS_Boolean getLogDbUpdates() {
	  return this.m_logDbUpdates;
	}

	public FN_IS_String getLanguage() {
	  return this.m_language;
	}

	/**
	 * Returns the wire holder, not a primitive. Callers need getBoolean on the result, which is
	 * also null before deSerialize.
	 */
	public FN_IS_Boolean isAllowOverride() {
	  return this.m_allowOverride;
	}

	public int getLength(String charSetEncoding)
	{
	  int length = 0;

	  // The length is all or nothing. If any one of the eighteen fields is null the result is 0,
	  // not a partial sum. Each part adds its own getLength with the same character set.
	  if ((this.m_systemId != null) && (this.m_ssn != null) && (this.m_deviceSecurity != null) && (this.m_noFunDefOk != null) && (this.m_updateTime != null) && (this.m_logonTimes != null) && (this.m_maxSessions != null) && (this.m_pwdSpecialChar != null) && (this.m_pwdMinLen != null) && (this.m_pwdRenewalDays != null) && (this.m_pwdGracePeriod != null) && (this.m_pwdAttempts != null) && (this.m_pwdFailureMins != null) && (this.m_logSuccessLogon != null) && (this.m_logFailedLogon != null) && (this.m_logDbUpdates != null) && (this.m_language != null) && (this.m_allowOverride != null))
	  {
	    // The total is the plain sum of the parts. With language "ENG", for example, that field
	    // adds 4 (3 chars rounded up to even), while "DE" would add 2.
	    length += this.m_systemId.getLength(charSetEncoding);
	    length += this.m_ssn.getLength(charSetEncoding);
	    length += this.m_deviceSecurity.getLength(charSetEncoding);
	    length += this.m_noFunDefOk.getLength(charSetEncoding);
	    // Written as an explicit addition, but it has the same effect as the += lines around it.
	    length = length + this.m_updateTime.getLength(charSetEncoding);
	    length += this.m_logonTimes.getLength(charSetEncoding);
	    length += this.m_maxSessions.getLength(charSetEncoding);
	    length += this.m_pwdSpecialChar.getLength(charSetEncoding);
	    length += this.m_pwdMinLen.getLength(charSetEncoding);
	    length += this.m_pwdRenewalDays.getLength(charSetEncoding);
	    length += this.m_pwdGracePeriod.getLength(charSetEncoding);
	    length += this.m_pwdAttempts.getLength(charSetEncoding);
	    length += this.m_pwdFailureMins.getLength(charSetEncoding);
	    length += this.m_logSuccessLogon.getLength(charSetEncoding);
	    length += this.m_logFailedLogon.getLength(charSetEncoding);
	    length += this.m_logDbUpdates.getLength(charSetEncoding);
	    // After deSerialize the language holder has no raw bytes, so this is its rounded char
	    // count.
	    length += this.m_language.getLength(charSetEncoding);
	    length += this.m_allowOverride.getLength(charSetEncoding);
	  }
	  // 0 before deSerialize or after a read that failed partway on a fresh object.
	  return length;
	}

	public String toString()
	{
	  String message = "";

	  // This uses the same all-or-nothing guard as getLength. If any field is null the result is
	  // the empty string, so an object filled only by deSerialize prints nothing.
	  if ((this.m_systemId != null) && (this.m_ssn != null) && (this.m_deviceSecurity != null) && (this.m_noFunDefOk != null) && (this.m_updateTime != null) && (this.m_logonTimes != null) && (this.m_maxSessions != null) && (this.m_pwdSpecialChar != null) && (this.m_pwdMinLen != null) && (this.m_pwdRenewalDays != null) && (this.m_pwdGracePeriod != null) && (this.m_pwdAttempts != null) && (this.m_pwdFailureMins != null) && (this.m_logSuccessLogon != null) && (this.m_logFailedLogon != null) && (this.m_logDbUpdates != null) && (this.m_language != null) && (this.m_allowOverride != null))
	  {
	    // The dump starts with a newline and a header, and each value line is indented six spaces
	    // with its label padded to a fixed column.
	    message = message + "\n      FN_IS_SEC_SystemDesc :\n";
	    message = message + "      m_systemId              " + this.m_systemId.getCardinal() + "\n";
	    message = message + "      m_ssn                   " + this.m_ssn.getLongCardinal() + "\n";
	    message = message + "      m_deviceSecurity        " + this.m_deviceSecurity.getBoolean() + "\n";
	    message = message + "      m_noFunDefOk            " + this.m_noFunDefOk.getBoolean() + "\n";
	    message = message + "      m_updateTime            " + this.m_updateTime.getLongCardinal() + "\n";
	    // The nested time range supplies its own leading newline and header lines, so it goes on
	    // the lines after its label.
	    message = message + "      m_logonTimes            \n" + this.m_logonTimes.toString() + "\n";
	    // Each line after the nested time range keeps the same label-padding layout as the lines
	    // before it.
	    message = message + "      m_maxSessions           " + this.m_maxSessions.getCardinal() + "\n";
	    message = message + "      m_pwdSpecialChar        " + this.m_pwdSpecialChar.getBoolean() + "\n";
	    // The minimum password length prints through getInteger, unlike the cardinal fields around
	    // it.
	    message = message + "      m_pwdMinLen             " + this.m_pwdMinLen.getInteger() + "\n";
	    message = message + "      m_pwdRenewalDays        " + this.m_pwdRenewalDays.getCardinal() + "\n";
	    message = message + "      m_pwdGracePeriod        " + this.m_pwdGracePeriod.getCardinal() + "\n";
	    message = message + "      m_pwdAttempts           " + this.m_pwdAttempts.getCardinal() + "\n";
	    message = message + "      m_pwdFailureMins        " + this.m_pwdFailureMins.getCardinal() + "\n";
	    message = message + "      m_logSuccessLogon       " + this.m_logSuccessLogon.getBoolean() + "\n";
	    message = message + "      m_logFailedLogon        " + this.m_logFailedLogon.getBoolean() + "\n";
	    message = message + "      m_logDbUpdates          " + this.m_logDbUpdates.getBoolean() + "\n";
	    // getString turns a null text into the empty string, so this line never prints "null".
	    message = message + "      m_language              " + this.m_language.getString() + "\n";
	    message = message + "      m_allowOverride         " + this.m_allowOverride.getBoolean() + "\n";
	    // The closing header has no trailing newline, so whatever the caller appends continues on
	    // the same line.
	    message = message + "      FN_IS_SEC_SystemDesc :";
	  }
	  // Either the full dump or the empty string; there is no partial output.
	  return message;
	}
}
