package com.fentanix.engine.util;

/**
 * DirectoryServerHost is struct containing host name, port and priority.
 */
public class DirectoryServerHost
{
	public String	host;
	public String	port;
	/**
	 * Taken from the SRV record. Lower values sort first in getDomainController. The port is kept
	 * as text.
	 */
	public int	  priority;
}
