/*
 * Carries a network address in both directions of the RPC layer: a long cardinal network number,
 * three cardinal host words and a cardinal port, written by serialize and read by deSerialize in
 * that order. The host can be held as raw words or as a dotted string. getAddress builds the
 * string from the words on first use and caches it. Missing fields are filled with new cardinals
 * before writing, so serialize always emits all five values.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FN_IS_NCH_NetworkAddress implements FN_IS_Serializable {
	private FN_IS_LongCardinal 	m_Network  		= null;
	private FN_IS_Cardinal 		m_Host[]  		= null;
	private String 				m_HostString 	= null;
	private FN_IS_Cardinal 		m_Port 			= null;
	
	public FN_IS_NCH_NetworkAddress() {}
	
	public FN_IS_NCH_NetworkAddress(FN_IS_LongCardinal network, FN_IS_Cardinal ipAddress[], String ipAddressString, FN_IS_Cardinal port) {
		m_Network = network;
		m_Host = ipAddress;
		m_HostString = ipAddressString;
		m_Port  = port;
	}

	public void serialize(DataOutputStream pDataOutputStream, String encodingType) throws FN_IS_RPCException {
		
		if(m_Network == null ) { m_Network = new FN_IS_LongCardinal(); } m_Network.serialize(pDataOutputStream, encodingType); 
		if( m_Host == null ) 
		{ 
			// With no host words supplied, three new cardinals are written so the layout keeps its
			// fixed width.
			m_Host = new FN_IS_Cardinal[3]; 
			
		    for(int i=0; i<3; i++)
		    	m_Host[i] = new FN_IS_Cardinal();
		} 
		
	    // Only the host words go on the wire. A string set through setAddress(String) is never
	    // written, so a caller sending an address must supply the words. Exactly three elements
	    // are written, so a shorter array throws an index error.
	    for(int i=0; i<3; i++)
	          m_Host[i].serialize( pDataOutputStream, encodingType);
	    
		if( m_Port == null) { m_Port = new FN_IS_Cardinal(); } m_Port.serialize(pDataOutputStream, encodingType);
		
	}
	
	public void deSerialize(DataInputStream pDataInputStream, String encodingType) throws FN_IS_RPCException {
		
		if(m_Network == null ) { m_Network = new FN_IS_LongCardinal() ;} m_Network.deSerialize(pDataInputStream, encodingType);
		if(m_Host == null ) 
		{
		   m_Host = new FN_IS_Cardinal[3]; 
		   for(int i=0; i<3; i++)
		    	m_Host[i] = new FN_IS_Cardinal();
		} 
		// Existing host word objects are refilled in place, so an array passed in through the
		// constructor or setAddress is overwritten by the values read.
		for(int i=0; i<3; i++) 
			m_Host[i].deSerialize(pDataInputStream, encodingType);
		if(m_Port == null) {m_Port = new FN_IS_Cardinal() ;} m_Port.deSerialize(pDataInputStream, encodingType);
		
	}
	
	public String getAddress() {
		
		// Words 1 and 2 each hold two octets, high byte first, and word 0 is not used. For
		// example, 0xC0A8 and 0x0101 give 192, 168, 1 and 1, which makes 192.168.1.1. This needs
		// m_Host to hold at least three elements whenever no string has been set.
		if( m_HostString == null )
		{
			int[] ip = new int[4];
			int part1 = m_Host[1].getCardinal();
			int part2 = m_Host[2].getCardinal();
			ip[0] = (part1 >> 8) & 0xFF;
	   		ip[1] = (part1 & 0xFF);
	   		ip[2] = (part2 >> 8) & 0xFF;
	   		ip[3] = (part2 & 0xFF);
	   		
			String ipAddress = ip[0] + "." + ip[1] + "." +ip[2] + "." + ip[3];
			// The string is cached, so later changes to m_Host through setAddress(array) or
			// deSerialize do not update it.
			m_HostString = ipAddress;
		}
		return m_HostString;
	}
	
	public int getPort() {
		int port = m_Port.getCardinal();
		return port;
	}
	
	public void setNetwork(FN_IS_LongCardinal network) { m_Network = network; }
	
	/**
	 * Replaces the cached string used by getAddress and toString. The host words sent by serialize
	 * are left unchanged.
	 */
	public void setAddress(String ipAddress) { m_HostString = new String(ipAddress); } 
	 
	public void setAddress(FN_IS_Cardinal ipAddressArr[]) { m_Host = ipAddressArr; } 
	
	public void setPort(int port) { m_Port = new FN_IS_Cardinal(port); }
	
	public String toString()
    {
        String debugStr = "\n";
        if ( ( getAddress() == null ) ||
             ( m_Port == null ) )
        {
            return debugStr;
        }
        
        debugStr += "       FN_IS_NCH_NetworkAddress            \n";
        debugStr += "       m_HostString              " + getAddress() + "\n";
        debugStr += "       m_Port                    " + m_Port.getCardinal() + "\n";
        debugStr += "       FN_IS_NCH_NetworkAddress            ";
        return debugStr;
    }
    
}
