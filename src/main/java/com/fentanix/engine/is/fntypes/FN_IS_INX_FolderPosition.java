/*
 * Pairs a folder name with a document id and writes them name first, after passing the name
 * through checkFolderRestrictions. deSerialize reads the same two parts back in the same order
 * without that check. Before either direction, a null field is replaced by a default-constructed
 * object. getLength and toString report only when both fields are set, and toString lists the id
 * before the name even though the stream carries the name first.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FN_IS_INX_FolderPosition implements FN_IS_Serializable
{
   
    private FN_IS_String m_folderName = null;

   	private FN_IS_LongCardinal m_docId = null;
	
    public FN_IS_INX_FolderPosition() 
    {
    }

    
    public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
	{
    	if (m_folderName == null)
            m_folderName = new FN_IS_String();
    	String folder = m_folderName.getString();

    	// The check runs before anything is written, so if it throws, no part of this position
    	// reaches the stream.
    	FN_IS_RPC_Util.checkFolderRestrictions(folder);
    	
    	m_folderName.serialize(dos, charSetEncoding);
    	
    	if (m_docId == null)
            m_docId = new FN_IS_LongCardinal();
    	m_docId.serialize(dos, charSetEncoding);
    	
	}



	public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
	{
		if (m_folderName == null)
	        m_folderName = new FN_IS_String();
		// The name is read before the id to match the order serialize writes them in; swapping
		// these reads would misread both fields.
		m_folderName.deSerialize(dis, charSetEncoding);
		
		if (m_docId == null)
	        m_docId = new FN_IS_LongCardinal();		
		m_docId.deSerialize(dis, charSetEncoding);
	}

	public FN_IS_String getFolderName()
	{
		return m_folderName;
	}
	
	public FN_IS_LongCardinal getDocId()
	{
		return m_docId;
	}

	

	public void setFolderName(FN_IS_String folderName)
	{
		m_folderName = folderName;
	}

	public void setDocId(FN_IS_LongCardinal docId)
	{
		m_docId = docId;
	}


    /**
     * Returns 0 unless both fields are set; otherwise it returns the combined size of the id and
     * the name for the given encoding.
     */
    public int getLength(String charSetEncoding)
	{
		int length = 0;
				
		if ((m_docId != null) && (m_folderName != null))
		{
			
			length = m_docId.getLength(charSetEncoding) + m_folderName.getLength(charSetEncoding);
					    	        
		}
				
		return length;
	}

    public String toString()
    {
    	String message = "\n";
	
    	if ((m_docId != null) && (m_folderName != null))
    	{
    		message = message + "      FN_IS_INX_FolderPosition     \n      m_docId                 " + m_docId.getLongCardinal() + "\n" +
    		"      m_folderName            " + m_folderName.getString() + "\n" +
    		"      FN_IS_INX_FolderPosition     ";
				    	        
    	}
			
    	return message;
    }




}
