/*
 * Formats a Date search-function argument as a String using a caller-supplied pattern, where Year,
 * Month and Day in any case stand for fixed patterns. validate checks the declared argument types
 * and reports a String result, and evaluate does the conversion, returning null for a null date.
 */
package com.fentanix.engine.retrieve.searchfunctions;

import com.fentanix.api.admin.CmSearchFunctionDefinition;
import com.fentanix.api.engine.SearchFunctionHandler;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class FormatDate implements SearchFunctionHandler
{  
	/**
	 * The function name is returned to the engine and reused in the validation error message.
	 */
	private static final String functionName = "CmRpt::FormatDate";
	
	public String getFunctionName()
	{
		return functionName;
	}
	
	public boolean requiresTransaction()
	{
		return false;
	}
	
	/**
	 * Accepts exactly a Date followed by a String; != compares Class identity, so a subclass such
	 * as java.sql.Timestamp is rejected.
	 */
	public Class validate(
					CmSearchFunctionDefinition sfDef, 
					Class[] parameterTypes)
	{
		if (parameterTypes == null ||
			parameterTypes.length != 2 ||
			parameterTypes[0] != Date.class ||
			parameterTypes[1] != String.class)
		{
			throw new EngineRuntimeException(
				ExceptionCode.E_CONSTRAINT_VIOLATED
				,null,
				ExceptionContext.RETRIEVE_CF_BAD_PARAMETER,
				new Object[] { functionName, 2, "java.util.Date and String" });
		}

		return String.class;
	}
	
	public Object evaluate(
					CmSearchFunctionDefinition sfDef, 
					Object[] parameters)
	{		
		if (parameters[0] == null)
			return null;
		Date dateProp = (Date)parameters[0];
		String retString = null;
		String format = null;
		format = (String)parameters[1];
		// Passing the date through a Calendar gives a Date for the same instant; formatting uses
		// the default locale, so Month on a March date gives that locale's full month name.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateProp);
		Date date = calendar.getTime();
		// Map the keywords Year/Month/Day to date patterns; anything else is used as a pattern itself
		if (format.equalsIgnoreCase("Year"))
			format = "yyyy";
		else if (format.equalsIgnoreCase("Month"))
			format = "MMMM";
		else if (format.equalsIgnoreCase("Day"))
			format = "dd";
		
		// A pattern SimpleDateFormat cannot parse throws IllegalArgumentException; a null format
		// already fails at the keyword check above.
		SimpleDateFormat fmt = new SimpleDateFormat(format);
		retString = fmt.format(date);

		return retString;		
	}

}
