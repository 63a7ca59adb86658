/*
 * Wraps one TCP client socket to a remote host and port that are set through the constructor or
 * the setters. open() connects, logs the remote and local endpoints and applies timeout, linger,
 * keep-alive and no-delay options. Callers then take the socket's streams and finally call
 * close(). Each IOException is logged and rethrown as FN_IS_RPCException. The socket is transient,
 * so a deserialized instance keeps its address, port and mode but has no socket until open() runs
 * again.
 */
package com.fentanix.engine.is.rpc;

import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;

public class FN_IS_CorConnection implements Serializable{
	
	/**
	 * Read timeout passed to setSoTimeout in milliseconds: 5*100000 = 500000 ms, so a blocked read
	 * on the input stream gives up after 500 seconds.
	 */
	private static final int INPUT_TIMEOUT = 5*100000;
	private static final boolean LINGER_ENABLED = true;
	/**
	 * In milliseconds: 5*10000 = 50000 ms; setSoLinger takes seconds, so it is divided by 1000.
	 */
	private static final int LINGER_TIMEOUT = 5*10000;
    private static final boolean KEEP_ALIVE = true;
	private static final boolean TCP_NO_DELAY = true;

	private String m_RemoteServer =null;
	private int m_RemotePort=0;
	
	/**
	 * Stored and returned through setConnMode/getConnMode only; nothing else in this class reads
	 * it.
	 */
	private int m_iConnMode = 1;
	private transient Socket m_Socket = null; //must declare transient because Socket instances are not serializable.
	/**
	 * Filled from the connected socket in open() and used only in the close() log message; it
	 * stays 0 if open() never succeeded.
	 */
	private int m_localPort = 0;
	
	public FN_IS_CorConnection()
	{
	}
	
	FN_IS_CorConnection(String remoteServerAddress,int portNumber)
	{
		m_RemoteServer = remoteServerAddress;
		m_RemotePort=portNumber;
	}
	
	void setConnMode(int mode)
	{
		m_iConnMode= mode;
	}
	
	int getConnMode()
	{
		return m_iConnMode;
	}
	
	public void setAddress(String remoteServerAddress)
	{
		m_RemoteServer=remoteServerAddress;
	}
	
	void setPort(int portNumber)
	{
		m_RemotePort=portNumber;
	}
	
	int getPort()
	{
		return m_RemotePort;
	}
	
	public String getAddress()
	{
		return m_RemoteServer;
	}
    
	void open() throws FN_IS_RPCException
	{
		try
		{
			// log which server we are about to connect to
			Object [] aprmMessageParams = {m_RemoteServer, new Integer(m_RemotePort)};  
			
			String msg =  FN_IS_RPC_LocaleException.customMessage("IS_SSI_1101",
                    null,"open()",aprmMessageParams);
			
			FN_IS_RPC_Logging.writeLog(msg);
			
			m_Socket = new Socket(m_RemoteServer,m_RemotePort);			
			// The local port is known only after the connect, since the system picks it.
			m_localPort = m_Socket.getLocalPort();
			
			// Reuses the array from the first message, replacing slot 0, so the second message
			// gets {localPort, remotePort}, for example {53012, 8080} for a remote port of 8080.
			aprmMessageParams[0] = new Integer(m_localPort);
			msg =  FN_IS_RPC_LocaleException.customMessage("IS_SSI_1102",
                    null,"open()",aprmMessageParams);
			
			FN_IS_RPC_Logging.writeLog(msg);
			
			// set socket time out
			m_Socket.setSoTimeout(INPUT_TIMEOUT);
	            
	            // set socket linger, if it is enabled
	            if (LINGER_ENABLED) {
	                // With linger on for 50 seconds, close() can block up to that long while
	                // unsent data is flushed, instead of returning at once.
	                m_Socket.setSoLinger(true, LINGER_TIMEOUT / 1000);
	            }
	            
	            // set socket KeepAlive
	            m_Socket.setKeepAlive(KEEP_ALIVE);
	           
	            // set TCP No delay
	            m_Socket.setTcpNoDelay(TCP_NO_DELAY);
		}
		catch(IOException ioe)
		{
			
			// Rebuilt here because the array from the try block is out of scope in the catch.
			Object [] aprmMessageParams = {m_RemoteServer, new Integer(m_RemotePort)};
			
			String str_exceptionDetails =  FN_IS_RPC_LocaleException.customMessage("IS_SSI_5051",
                    ioe,"open()",aprmMessageParams);
            FN_IS_RPCException rpcEx = new FN_IS_RPCException(str_exceptionDetails);
            
            // when the connect failed, mark IMS as down
            rpcEx.setImsUnavailable(true);
            
            FN_IS_RPC_Logging.writeLog(str_exceptionDetails);
            
            throw rpcEx;
            
		}
	}
	
	void close() throws FN_IS_RPCException
	{
		try
		{
			Object [] aprmMessageParams = {new Integer(m_localPort)};
			
			String msg =  FN_IS_RPC_LocaleException.customMessage("IS_SSI_1103",
                    null,"close()",aprmMessageParams);
			
			FN_IS_RPC_Logging.writeLog(msg);
			
			// Requires that open() has created the socket; the catch handles only IOException.
			m_Socket.close();
		}
		catch(IOException ioe)
		{
			FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage(
					"IS_SSI_5052",ioe));
			FN_IS_RPC_Logging.writeLog("IS_SSI_5052",rpcEx,"close()");
			throw rpcEx;
		}
	}
	
	OutputStream getOutputStream() throws FN_IS_RPCException
	{
		try
		{
			// Valid only after a successful open(), since it reads m_Socket directly.
			return m_Socket.getOutputStream();
		}
		catch(IOException ioe)
		{
			FN_IS_RPCException rpcEx= new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage(
					"IS_SSI_5053",ioe));
			FN_IS_RPC_Logging.writeLog("IS_SSI_5053",rpcEx,"getOutputStream()");
			throw rpcEx;
		}
	}
	
	InputStream getInputStream() throws FN_IS_RPCException
	{
		try
		{
			return m_Socket.getInputStream();
		}
		catch(IOException ioe)
		{
			FN_IS_RPCException rpcEx= new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage(
					"IS_SSI_5054",ioe));
			FN_IS_RPC_Logging.writeLog("IS_SSI_5054",rpcEx,"getInputStream()");
			throw rpcEx;
		}
	}
	
	protected void setTiemout(int timeout)	{
		try	{
			// The null check lets this be called before open() without effect; a failure is only
			// logged, so the socket keeps its previous timeout, 500000 ms from open().
			if (m_Socket != null)	{
				m_Socket.setSoTimeout(timeout);
			}
		}	catch(IOException ioe)	{
			FN_IS_RPC_Logging.writeLog(
					"Error occurred while setting timeout on the socket",ioe);
		}
		
	}

}
