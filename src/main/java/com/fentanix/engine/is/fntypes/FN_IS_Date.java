package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Holds one calendar date three ways: a Date, a "yyyy-MM-dd" string and a day count. Each setDate
 * overload sets all three, and only the day count goes on the wire, as a 4-byte int.
 */
public class FN_IS_Date implements FN_IS_Serializable {

	// members
	private Date	m_Date = null;		//	inner date representation
	private String	m_StringDate = null;// String representation of the date on GMT time
	private long	m_numOfDays = 0;
	/**
	 * Shared GMT zone for the calendars below, so the noon shift and the field check do not depend
	 * on the JVM default zone.
	 */
	private static final TimeZone	m_GMTtz = TimeZone.getTimeZone("GMT");

	
	/**
	 * creates an empty FN_IS_Date object. 
	 */
	public FN_IS_Date(){
	}

	/**
	 * creates a FN_IS_Date object with a given Date object.
	 * @param date
	 * @throws FN_IS_RPCException 
	 */
	public FN_IS_Date(Date date) throws FN_IS_RPCException{
		setDate(date);
	}
	
	/**
	 * creates a FN_IS_Date object with a given string in the format of yyyy-mm-dd
	 * @param date
	 * @throws FN_IS_RPCException
	 */
	public FN_IS_Date(String date) throws FN_IS_RPCException{
		setDate(date);
	}
	
	/**
	 * creates a FN_IS_Date object with a given long value of number of days
	 * @param date
	 * @throws FN_IS_RPCException
	 */
	public FN_IS_Date(long date) throws FN_IS_RPCException{
		setDate(date);
	}
	
	/**
	 * serializes FNDate into a given DataOutputStream object.
	 * A missing date is written as -2000000000.
	 * @param dos
	 * @throws FN_IS_RPCException
	 */
	@Override
	public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException{
        try{
        	// serialize
        	int days=0;
    		if(m_Date!=null){
    			// compute number of days
    			
    			days = (int) FN_IS_RPC_Util.getFNDays(m_Date);
    			// Day counts beyond plus or minus 2932600 are refused with IS_SSI_5311 before any
    			// byte is written.
    			if (days > 2932600||
    					days < -2932600){
    				throw new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5311", null),"IS_SSI_5311");
    			}
    		}
    		else{
    			days = -2000000000;
    		}
			dos.writeInt(days);
		}
		catch (IOException exc){
			FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5006",exc));
			FN_IS_RPC_Logging.writeLog(" ",rpcEx);
			throw rpcEx;
		}
	}
	
	
	/**
	 * deserilize the stream into the FNDate variable : 
	 * compute the FNDate from the integer representation of the
	 * number of days. and calculate a representation of the string Date
	 * 
	 * @param dis
	 * @throws FN_IS_RPCException
	 */
	@Override
	public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException{
		// readInt sign-extends into the long, so negative day counts come back unchanged.
		try{
			// read the raw no. of days back from the stream from IS
			long days = dis.readInt();
			// fetch it to the object
			setDate(days);
		}
		catch(IOException exc){
			FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5007",exc));
			FN_IS_RPC_Logging.writeLog(" ",rpcEx);
			throw rpcEx;
		}
	}
	
	/**
	 * returns a FN_IS_Date as a Date object.
	 * @return
	 */
	public Date getDate(){
		return m_Date;
	}
	
	/**
	 * returns a string representation in the format of "yyyy-mm-dd"
	 * @return
	 */
	public String getStringDate(){
		return m_StringDate;
	}
	
	/**
	 * returns a long value of number of days.
	 * @return
	 */
	public long getDays(){
		return m_numOfDays;
	}
	
	/**
	 * sets the FN_IS_Date object with a given Date object.
	 * @param date
	 * @throws FN_IS_RPCException 
	 */
	public void setDate(Date date) throws FN_IS_RPCException{
		m_Date = date;
			// The string is rebuilt from this day count, not from the fields of the given Date.
			m_numOfDays = FN_IS_RPC_Util.getFNDays(date);
		String dateGMT = " ";
		try {
			dateGMT = FN_IS_RPC_Util.getFNDate(m_numOfDays);
		} catch (ParseException prs_exc) {
			FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5343",prs_exc));
			FN_IS_RPC_Logging.writeLog(" ",rpcEx);
			throw rpcEx;
		}
		// getFNDate yields "MM/dd/yyyy ..." text; characters 6-9, 0-1 and 3-4 are reordered into
		// "yyyy-MM-dd".
		m_StringDate = dateGMT.substring(6, 10)+"-"+dateGMT.substring(0, 2)+"-"+dateGMT.substring(3, 5);
	}
	
	/**
	 * sets the FN_IS_Date object to a given String object.
	 * The date is taken in the GMT timezone and its time is set to 12:00:00
	 * before the number of days is computed.
	 * @param date
	 * @throws FN_IS_RPCException
	 */
	public void setDate(String date) throws FN_IS_RPCException{
		// The text is stored before it is checked; if parsing or the check throws, m_StringDate
		// holds the rejected text while m_Date and m_numOfDays keep their old values.
		m_StringDate = date;
		try{
			// create a date formatting that reads the time zone from the string
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd z");
			// get date from the textual date string in GMT timezone at midnight
			Date dateAtMidnight =df.parse(date + " GMT");
			// set to hour 12:00
			GregorianCalendar gcal = new GregorianCalendar(m_GMTtz);
			gcal.setTime(dateAtMidnight);
			// Moves the instant from midnight to 12:00 GMT, so it sits mid-day rather than on a
			// day boundary.
			gcal.add(Calendar.HOUR,12);
            // verify the year, month and day of month is as the original year,  
            //  month and day of month that we received. if not than the string was not
            //  correct and an error should be thrown: 
            int bYear = 0;
            int bMonth = 0;
            int bDayOfMonth = 0;
                try{
                    // Fixed positions expect a two-digit month and day; a one-digit month shifts
                    // the fields and ends in NumberFormatException, reported as IS_SSI_5343.
                    bYear = new Integer(m_StringDate.substring(0, 4));
                    bMonth = new Integer(m_StringDate.substring(5, 7));
                    bDayOfMonth = new Integer(m_StringDate.substring(8, 10));
                }
                catch(NumberFormatException numEx){
                	FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5343"));
                	throw rpcEx;
                }
            int aYear = gcal.get(Calendar.YEAR);
            int aMonth = gcal.get(Calendar.MONTH)+1;
            int aDayOfMonth =gcal.get(Calendar.DAY_OF_MONTH);
            // The parser is lenient, so day 30 of month 02 rolls into the next month; comparing
            // the fields back against the text turns that into IS_SSI_5343.
            if (bYear != aYear || bMonth != aMonth || bDayOfMonth!= aDayOfMonth){
            	FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5343"));
            	throw rpcEx;
            }				
			m_Date = gcal.getTime();
		}catch (ParseException prs_exc) {
			FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5343",prs_exc));
			FN_IS_RPC_Logging.writeLog(" ",rpcEx);
			throw rpcEx;
		}
		// compute the no. of days				
		m_numOfDays = FN_IS_RPC_Util.getFNDays(m_Date);
	}

	/**
	 * sets the FN_IS_Date object to a given long value of number of days.
	 * The resulting date is in the GMT timezone with its time set to 12:00:00.
	 * @param date
	 * @throws FN_IS_RPCException
	 */
	public void setDate(long date) throws FN_IS_RPCException{
			// Set before parsing; a ParseException leaves this new count next to the old m_Date
			// and m_StringDate.
			m_numOfDays = date;
			try{
				// date formatting matching the string returned by FN_IS_RPC_Util.getFNDate
				SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy z");
				// get date from the textual date string at midnight
				Date dateAtMidnight =df.parse(FN_IS_RPC_Util.getFNDate(date));
				// set to hour 12:00
				GregorianCalendar gcal = new GregorianCalendar(m_GMTtz);
				gcal.setTime(dateAtMidnight);
				gcal.add(Calendar.HOUR,12);
				m_Date = gcal.getTime();
				
				
				// created a string from the date wanted
				String dateGMT = FN_IS_RPC_Util.getFNDate(date);
				m_StringDate = dateGMT.substring(6, 10)+"-"+dateGMT.substring(0, 2)+"-"+dateGMT.substring(3, 5);
		} catch (ParseException prs_exc) {
			FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5343",prs_exc));
			FN_IS_RPC_Logging.writeLog(" ",rpcEx);
			throw rpcEx;
		}
		
	}
	
	/**
	 * returns the length in bytes the the FN_IS_Date object will occupy in the stream.
	 * @return
	 */
	public int getLength(String charSetEncoding){
		return 4;
	}
	
	/**
	 * returns a string representation of the Date object.
	 */
	@Override
	public String toString(){
		// After the no-argument constructor m_Date is null and this throws NullPointerException;
		// getMilliSecs behaves the same.
		return m_Date.toString();
	}
	
	/**
	 * returns the number of milli-seconds represented by the date.
	 * @return
	 */
	public String getMilliSecs(){
		long dateMilliSec;
		dateMilliSec = m_Date.getTime();
		return String.valueOf(dateMilliSec);
	}
	
	/**
	 * gets a date from the IS (in UTC by default) and converts it to a local Date object (YYYY-MM-DD)
	 * @param utcDate
	 * @return local Date
	 * @throws FN_IS_RPCException
	 */
	public static FN_IS_Date getDateInLocalTimezone(FN_IS_Date utcDate) throws FN_IS_RPCException{
		// get local TZ
		java.util.GregorianCalendar cal = new GregorianCalendar(TimeZone.getDefault());
		// The instant's fields are read in the JVM default zone, then rebuilt through
		// setDate(String), so the result is again 12:00 GMT, now on the local calendar day.
		cal.setTime(utcDate.getDate());
		// format the local year, month and day
		String localDateStr = String.format("%tY-%tm-%td", cal, cal, cal);
		FN_IS_Date localDate = new FN_IS_Date(localDateStr);
		return localDate; 
	}
	
	/**
	 * compare the dates. If utc > local or vice-versa return a constant that signifies it.
	 * @param utcDate
	 * @param localDate
	 * @return 56 for equal dates, 
	 * 					  55 for utc > local,
	 *                    57 for local > utc.   
	 */
	public static int getDateType(FN_IS_Date utcDate, FN_IS_Date localDate){
		long utcDays = utcDate.getDays();
		long localDays = localDate.getDays();
		if (localDays == utcDays){
			return 56;
		} else if (localDays > utcDays){
			return 57;
		} else {
			return 55;
		}
	}
	
}
