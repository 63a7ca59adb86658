package com.fentanix.engine.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

// Description:
// This class wraps a java.text.DateFormat object and provides synchronized
// access to the format() and parse() methods for use in a multi-threaded
// environment.

public class ThreadSafeDateFormat
{
	DateFormat df = null;
	
	public ThreadSafeDateFormat()
	{
		// "kk" counts hours 1-24, so midnight prints as 24.
		df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss:SSS");
	}

    public ThreadSafeDateFormat(String formatString)
    {
        df = new SimpleDateFormat(formatString);
    }
   
	/**
	 * SimpleDateFormat keeps mutable state, so both methods lock this instance and run one call at
	 * a time.
	 */
	public synchronized String format(Date date)
	{
		return df.format(date);
	}

    public synchronized Date parse(String text) throws ParseException
    {
        return df.parse(text);
    }
}
