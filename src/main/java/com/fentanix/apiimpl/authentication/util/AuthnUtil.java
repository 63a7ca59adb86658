package com.fentanix.apiimpl.authentication.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**	Logging for the authentication modules. These run inside the
	application server's security layer, so they log through
	java.util.logging rather than through the engine's loggers. In
	system-out mode (set by a login module's debug option) the messages
	are printed to System.out instead.
*/
public class AuthnUtil
{
	/**	Logger all authentication messages go to.
	*/
	private static final Logger logger =
		Logger.getLogger( "com.fentanix.apiimpl.authentication" );

	/**	True once setSysOutMode has been called.
	*/
	private static volatile boolean isSysOut;

	private AuthnUtil()
	{
	}

	/**	Print every later message to System.out instead of logging it.
	*/
	public static void setSysOutMode()
	{
		isSysOut = true;
	}

	/**	Log an informational message.
	*/
	public static void log( String msg )
	{
		if( isSysOut ) System.out.println( msg );
		else logger.log( Level.INFO, msg );
	}

	/**	Log an error message.
	*/
	public static void error( String msg )
	{
		if( isSysOut ) System.out.println( "ERROR: " + msg );
		else logger.log( Level.SEVERE, msg );
	}
}
