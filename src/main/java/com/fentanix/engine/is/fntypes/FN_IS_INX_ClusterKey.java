package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * INX_ClusterKey structure
 * 
 */
public class FN_IS_INX_ClusterKey implements FN_IS_Serializable
{
	/**
	 * Wire layout is this one cardinal followed by exactly three cluster id cardinals.
	 */
	private FN_IS_Cardinal		m_clusterSpace = null;
	private FN_IS_Cardinal[]    m_clusterId  = null;


	/**
	 * default constructor
	 */
	public FN_IS_INX_ClusterKey() {
	}
	

	/**
	 * constructor
	 * 
	 * @param clusterSpace
	 *			FN_IS_Cardinal cluster space
	 * @param clusterId
	 *			FN_IS_Cardinal array of cluster id
	 */
	public FN_IS_INX_ClusterKey(FN_IS_Cardinal clusterSpace, FN_IS_Cardinal[] clusterId) {
		m_clusterSpace = clusterSpace;
		m_clusterId = clusterId;
	}


	/**
	 * serialize - serializes the INX_ClusterKey structure
	 * 
	 * @param serI
	 *			DataOutputStream
	 * @param charSetEncoding
	 *			char set
	 * @throws FN_IS_RPCException
	 */
	@Override
 	public void serialize(DataOutputStream serI, String charSetEncoding) throws FN_IS_RPCException {
		if (m_clusterSpace == null) {
			// The default created here is kept on this object after serialization.
			m_clusterSpace = new FN_IS_Cardinal();
		}
		m_clusterSpace.serialize(serI, charSetEncoding);

		/* If the clusterId is null, create an empty one (contains 3 entries) */
		if (m_clusterId == null) {
			m_clusterId = new FN_IS_Cardinal[3];
			for (int count = 0; count < m_clusterId.length; count++) {
				m_clusterId[count] = new FN_IS_Cardinal(0);
			}
		}
		//Check clusterID length
		if ((m_clusterId == null) || (m_clusterId.length != 3)) {
			FN_IS_RPCException rpcEx = new FN_IS_RPCException(
					FN_IS_RPC_LocaleException.findMessage("IS_SSI_5113", null, "serialize()"), "IS_SSI_5113");
			FN_IS_RPC_Logging.writeLog("", rpcEx);	
			throw rpcEx;
		}
		for (int count = 0; count < m_clusterId.length; count++) {
			m_clusterId[count].serialize(serI, charSetEncoding);
		}
	}


	/**
	 * deSerialize - deserializes a stream into an INX_ClusterKey object.
	 *
	 * @param deSerI
	 *			DataInputStream
	 * @param charSetEncoding
	 *			char set
	 * @throws FN_IS_RPCException
	 */	
	@Override
	public void deSerialize(DataInputStream deSerI, String charSetEncoding) throws FN_IS_RPCException {
		// Existing cardinal objects are filled in place, so objects supplied by a caller are
		// overwritten.
		if (m_clusterSpace == null) {
			m_clusterSpace = new FN_IS_Cardinal();
		}
		m_clusterSpace.deSerialize(deSerI, charSetEncoding);

		/* If the clusterId is null, create an empty one (contains 3 entries) */
		if (m_clusterId == null) {
			m_clusterId = new FN_IS_Cardinal[3];
			for (int count = 0; count < m_clusterId.length; count++) {
				m_clusterId[count] = new FN_IS_Cardinal(0);
			}
		}
		//Check clusterID length
		if ((m_clusterId == null) || (m_clusterId.length != 3)) {
			FN_IS_RPCException rpcEx = new FN_IS_RPCException(
					FN_IS_RPC_LocaleException.findMessage("IS_SSI_5113", null, "deSerialize()"), "IS_SSI_5113");
			FN_IS_RPC_Logging.writeLog("", rpcEx);	
			throw rpcEx;
		}
		for (int count = 0; count < m_clusterId.length; count++) {
			// A null element in a caller-supplied array throws NullPointerException here.
			m_clusterId[count].deSerialize(deSerI, charSetEncoding);
		}
	}


	/**
	 * setClusterSpace - set the cluster space
	 * 
	 * @param clusterSpace
	 *			cluster space
	 */
	public void setClusterSpace(FN_IS_Cardinal clusterSpace) {
		m_clusterSpace = clusterSpace;
	}


	/**
	 * setClusterId - set the cluster ID
	 * 
	 * @param clusterId
	 *			cluster id
	 */
	public void setClusterId(FN_IS_Cardinal[] clusterId) {
		m_clusterId = clusterId;
	}


	/**
	 * getLength - get length of object
	 * 
	 * @param charSetEncoding
	 *			char set
	 * @return
     *         byte length of cluster key
     */
	public int getLength(String charSetEncoding) {
		int length = 0;
		
		// Reports 0 unless both fields are set.
		if (m_clusterSpace != null && m_clusterId != null) {
			length = m_clusterSpace.getLength(charSetEncoding);
			for (int count = 0; count < m_clusterId.length; count++) {
				length += m_clusterId[count].getLength(charSetEncoding);
			}
		}
		return length;
	}

	
	/**
	 * toString - for use in debug statement.
	 * 
	 * @return 
     *         String of INX_ClusterKey object
     */
	@Override
	public String toString() {
		String message = " ";
		
		if (m_clusterSpace != null && m_clusterId != null) {
			message = "\n" +
			  		  "      FN_IS_INX_ClusterKey :\n";
			// The cluster space is printed through getCardinal, while the ids use their own
			// toString.
			message += "             m_clusterSpace          " + m_clusterSpace.getCardinal() + "\n";
			for (int count = 0; count < m_clusterId.length; count++) {
				message += "            m_clusterId[" + count + "]" +
							   "        " + m_clusterId[count] + "\n";
			}
			message += "      FN_IS_INX_ClusterKey :";
		}
		return message;
	}

}
