package com.fentanix.engine.is.rpc;

import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;
import com.fentanix.engine.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;

/**
 * Socket connection object for the NCR calls.
 * 
 */
public class FN_IS_CorConnection implements Serializable
{
	// Trap logger
	private static final Logger logger = Logger.getLogger(FN_IS_CorConnection.class, SubSystem.SSI);
   
	// Config properties for the socket connection
	private static final int INPUT_TIMEOUT = 500000; /* 500 seconds */
	/**
	 * Linger is enabled, so close() may block while unsent data drains, for up to LINGER_TIMEOUT.
	 */
	private static final boolean LINGER_ENABLED = true;
	private static final int LINGER_TIMEOUT = 50000;
	private static final boolean KEEP_ALIVE = true;
	private static final boolean TCP_NO_DELAY = true;
	
	// Connection info
	private String m_RemoteServer = null;
	private int m_RemotePort = 0;
	
	// Conn Mode
	private int m_iConnMode = 1;
	
	
	/**
	 * Transient, so a deserialized instance has no socket until open() runs again. m_localPort is
	 * serialized and keeps its last value.
	 */
	private transient Socket m_Socket = null;
	private int m_localPort = 0;

	// Constructor
	public FN_IS_CorConnection()
	{		
	}
	
	// Constructor
	FN_IS_CorConnection(String remoteServerAddress, int portNumber)
	{
		// Save the connection properties
		this.m_RemoteServer = remoteServerAddress;
		this.m_RemotePort = portNumber;		
	}
	
	// Set the Mode of the Conn
	void setConnMode(int mode)
	{
		m_iConnMode = mode;
	}
	
	// Get Conn Mode
	int getConnMode()
	{
		return m_iConnMode;
	}
	
	// Set the remote server address
	public void setAddress(String remoteServerAddress)
	{
		this.m_RemoteServer = remoteServerAddress;
	}
	
	// Set port number
	void setPort(int portNumber)
	{
		this.m_RemotePort = portNumber;
	}
	
	// Get port number
	int getPort()
	{
		return this.m_RemotePort;
	}
	
	// Get server address
	public String getAddress()
	{
		return this.m_RemoteServer;
	}

	// Open the connection
	void open() throws FN_IS_RPCException
	{
		// Any IOException here becomes an FN_IS_RPCException. This includes an unknown host and a
		// socket option that fails after the connect.
		try
		{
			// Trap
			Object[] arguments = { m_RemoteServer, String.valueOf(m_RemotePort) };
			String customMessage = FN_IS_RPC_LocaleException.customMessage("IS_SSI_1101", null, "CorConnection.open()",arguments);
			
			FN_IS_RPC_Logging.writeLog(customMessage);
			
			// Create a socket to the remote server
			m_Socket = new Socket(m_RemoteServer, m_RemotePort);
			// Kept for the close() messages. The connect above is not bounded by INPUT_TIMEOUT,
			// which applies only to reads and is set below.
			m_localPort = m_Socket.getLocalPort();
			
			// Trap
			arguments[0] = String.valueOf(m_localPort);
			// arguments[0] now holds the local port instead of the server, so this message gets
			// the local port, then the remote port.
			customMessage = FN_IS_RPC_LocaleException.customMessage("IS_SSI_1102", null, "CorConnection.open()",arguments);	
			FN_IS_RPC_Logging.writeLog(customMessage);
			
			// Set the Timeout connection time in milliseconds
			m_Socket.setSoTimeout(INPUT_TIMEOUT);
			
			// Set the linger on the socket
			m_Socket.setSoLinger(LINGER_ENABLED, LINGER_TIMEOUT / 1000);
			
			// Set connection to remain alive
			m_Socket.setKeepAlive(KEEP_ALIVE);
			
			// Turn off the Nagles algorithm (buffering data), to send data immediately.
			m_Socket.setTcpNoDelay(TCP_NO_DELAY);
		}
		catch ( IOException ioe)
		{
			// Get the exception message
			Object[] arguments = { m_RemoteServer, String.valueOf(m_RemotePort) };
			String customException = FN_IS_RPC_LocaleException.customMessage("IS_SSI_5051", ioe,"CorConnection.open()", arguments);
			FN_IS_RPCException rpcEx = new FN_IS_RPCException(customException, null, ioe);
			// Every open failure is flagged as IMS unavailable, whatever its cause.
			rpcEx.setImsUnavailable(true);
			
			// Trap
			FN_IS_RPC_Logging.writeLog(customException);
			
			// Throw
			throw rpcEx;
		}
		
	}
	
	
	// Close the socket connection
	void close() throws FN_IS_RPCException
	{
		// Requires a prior successful open(), because m_Socket is null before that.
		try {
			// Trap
			Object[] arguments = { String.valueOf(m_localPort) };
			String customMessage = FN_IS_RPC_LocaleException.customMessage("IS_SSI_1103", null, "CorConnection.close()",arguments);	
			FN_IS_RPC_Logging.writeLog(customMessage);
			
			// Close the socket
			if ( m_Socket.isClosed() ) {
				// Closing an already closed socket has no effect, so an IOException here is only
				// traced and never thrown.
				try {
					if ( logger.isModerateTraceEnabled() ) {
						logger.traceModerate("CorConnection.close(): Ensuring socket " + m_localPort + " is closed.");
					}
					
					m_Socket.close();
				} catch (IOException ioe) {
					if ( logger.isModerateTraceEnabled() ) {
						logger.traceModerate("CorConnection.close(): Ignoring exception closing socket " + m_localPort + " that should already be closed: " + ioe.getLocalizedMessage());
					}
				}
			} else {
				// An IOException from this close goes to the outer catch and is thrown as
				// IS_SSI_5052.
				m_Socket.close();
			}

			// After releasing the connection to IMS, check to make sure it's really closed.  Try one more to close
			// it if not closed.
			if ( ! m_Socket.isClosed() ) {
				// Retried only once. A socket still open after the retry is logged as an error,
				// not thrown.
				logger.warn("CorConnection.close(): Unable to close socket " + m_localPort + ".  Attempting to close socket again ...");
				m_Socket.close();

				if ( ! m_Socket.isClosed() ) {
					logger.error("CorConnection.close(): Unable to close socket " + m_localPort + " after retry.");
				} else {
					logger.info("CorConnection.close(): Successfully closed socket " + m_localPort + " after retry");
				}
			}

		} catch ( IOException ioe)
		{

			// Get the exception message
			FN_IS_RPCException rpcEx = new FN_IS_RPCException(
					FN_IS_RPC_LocaleException.findMessage("IS_SSI_5052", ioe),
					null, ioe);
			FN_IS_RPC_Logging.writeLog("IS_SSI_5052", rpcEx,  "CorConnection.close()");
			
			// Throw the RPC Exception
			throw rpcEx;
		}
	}	
	
	
	// Get the output stream from the socket
	OutputStream getOutputStream() throws FN_IS_RPCException
	{
		try
		{
			// Requires an open, connected socket. Otherwise the IOException is thrown as
			// IS_SSI_5053.
			return m_Socket.getOutputStream();
		}  
		catch ( IOException ioe)
		{

			// Get the exception message
			FN_IS_RPCException rpcEx = new FN_IS_RPCException(
					FN_IS_RPC_LocaleException.findMessage("IS_SSI_5053", ioe), null, ioe);
			FN_IS_RPC_Logging.writeLog("IS_SSI_5053", rpcEx,"getOutputStream()");
			
			// Throw the RPC Exception
			throw rpcEx;
		}		
	}
	
	// Get the response input stream from the socket connection
	InputStream getInputStream() throws FN_IS_RPCException
	{
		try
		{
			// Reads on this stream time out after INPUT_TIMEOUT, or after the value last given to
			// setTiemout, and raise SocketTimeoutException.
			return m_Socket.getInputStream();
		}  
		catch ( IOException ioe)
		{

			// Get the exception message
			FN_IS_RPCException rpcEx = new FN_IS_RPCException(
					FN_IS_RPC_LocaleException.findMessage("IS_SSI_5054", ioe),
					null, ioe);
			
			FN_IS_RPC_Logging.writeLog("IS_SSI_5054", rpcEx,  "getInputStream()");
			
			// Throw the RPC Exception
			throw rpcEx;
		}		
	}
	
	/*
	 * SetTimeout
	 */  
    protected  void setTiemout( int timeout )
    {
        try
        {
            // Before open() this does nothing, and the next open() resets the timeout to
            // INPUT_TIMEOUT. The value is in milliseconds, and zero waits forever.
            if( this.m_Socket != null )
            {
                this.m_Socket.setSoTimeout(timeout);
            }
        }
        catch( IOException ioe )
        {
            // A failure is only logged, and the socket keeps its previous timeout.
            FN_IS_RPC_Logging.writeLog("Error occurred while setting timeout on the socket", ioe);
        }
    }
}
