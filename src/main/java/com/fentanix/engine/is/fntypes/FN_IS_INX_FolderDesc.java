/*
 * Describes a folder: its name and id, three dates, an auto-delete period, leaf and non-leaf
 * flags, access restrictions, three retention values and a closed flag. These are moved to and
 * from a stream in one fixed order. serialize and deSerialize walk the fields in the same order
 * and first replace any null field with a default-constructed object. serialize also passes the
 * folder name to FN_IS_RPC_Util.checkFolderRestrictions before writing anything. getLength and
 * toString return content only when every field is set; otherwise they return 0 and a bare
 * newline.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FN_IS_INX_FolderDesc implements FN_IS_Serializable
{
   
    private FN_IS_String m_folderName = null;

    
	private FN_IS_LongCardinal m_folderId = null;
	
	private FN_IS_Date m_createDate = null;
	
	private FN_IS_Date m_archiveDate = null;
	
	private FN_IS_Date m_deleteDate = null;
	
	private FN_IS_Integer m_autoDelPeriod = null;
	
	private FN_IS_Boolean m_leaf = null;
	
	private FN_IS_Boolean m_nonLeaf = null;
	
	private FN_IS_SEC_AccessRestrictions m_security = null;
	
	private FN_IS_Cardinal m_retentDisp = null;
	
	private FN_IS_Cardinal m_retentBase = null;
	
	private FN_IS_LongCardinal m_retentOffset = null;
	
	private FN_IS_Boolean m_closed = null;
	
    
    public FN_IS_INX_FolderDesc() 
    {
    }

    /**
     * Every argument is stored exactly as given, nulls included; null fields are only filled with
     * defaults once serialize or deSerialize runs.
     */
    public FN_IS_INX_FolderDesc(FN_IS_String folderName, FN_IS_LongCardinal folderId, FN_IS_Date createDate, FN_IS_Date 
    			archiveDate, FN_IS_Date deleteDate, FN_IS_Integer autoDelPeriod, FN_IS_Boolean leaf,
    			FN_IS_Boolean nonLeaf, FN_IS_SEC_AccessRestrictions security, FN_IS_Cardinal retentDisp, FN_IS_Cardinal retentBase, FN_IS_LongCardinal retentOffset, FN_IS_Boolean closed)

    {
    	m_folderName = folderName;
    	m_folderId = folderId;
    	m_createDate = createDate;
    	m_archiveDate = archiveDate;
    	m_deleteDate = deleteDate;
    	m_autoDelPeriod = autoDelPeriod;
    	m_leaf = leaf;
    	m_nonLeaf = nonLeaf;
    	m_security = security;
    	m_retentDisp = retentDisp;
    	m_retentBase = retentBase;
    	m_retentOffset = retentOffset;
    	m_closed = closed;
    }

    
    public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
	{
    	// An unset name becomes a default FN_IS_String before the check, so
    	// checkFolderRestrictions runs on that default's value and the default stays on the
    	// descriptor.
    	if (m_folderName == null)
            m_folderName = new FN_IS_String();
    	String folder = m_folderName.getString();

    	// The check comes before the first write, so if it throws, nothing from this descriptor
    	// has reached the stream yet.
    	FN_IS_RPC_Util.checkFolderRestrictions(folder);
    	
    	m_folderName.serialize(dos, charSetEncoding);
    	
    	// Fields are written in declaration order, and deSerialize reads them in exactly this
    	// order. Adding, removing or moving a field means changing both methods in step, or every
    	// field after the change is read from the wrong bytes.
    	if (m_folderId == null)
            m_folderId = new FN_IS_LongCardinal();
    	m_folderId.serialize(dos, charSetEncoding);
    	
    	if (m_createDate == null)
            m_createDate = new FN_IS_Date();
    	m_createDate.serialize(dos, charSetEncoding);
    	
    	if (m_archiveDate == null)
            m_archiveDate = new FN_IS_Date();
    	m_archiveDate.serialize(dos, charSetEncoding);
    	
    	if (m_deleteDate == null)
            m_deleteDate = new FN_IS_Date();
    	m_deleteDate.serialize(dos, charSetEncoding);

    	if (m_autoDelPeriod == null)
            m_autoDelPeriod = new FN_IS_Integer();
    	m_autoDelPeriod.serialize(dos, charSetEncoding);
    	
    	if (m_leaf == null)
            m_leaf = new FN_IS_Boolean();
    	m_leaf.serialize(dos, charSetEncoding);
    	
    	if (m_nonLeaf == null)
            m_nonLeaf = new FN_IS_Boolean();
    	m_nonLeaf.serialize(dos, charSetEncoding);
    	
    	// The access restrictions are a nested serializable written inline, between the two flags
    	// and the retention values.
    	if (m_security == null)
            m_security = new FN_IS_SEC_AccessRestrictions();
    	m_security.serialize(dos, charSetEncoding);
    	
    	if (m_retentDisp == null)
            m_retentDisp = new FN_IS_Cardinal();
    	m_retentDisp.serialize(dos, charSetEncoding);
    	
    	if (m_retentBase == null)
            m_retentBase = new FN_IS_Cardinal();
    	m_retentBase.serialize(dos, charSetEncoding);
    	
    	if (m_retentOffset == null)
            m_retentOffset = new FN_IS_LongCardinal();
    	m_retentOffset.serialize(dos, charSetEncoding);
    	
    	if (m_closed == null)
            m_closed = new FN_IS_Boolean();
    	m_closed.serialize(dos, charSetEncoding);
	}



	/**
	 * Mirrors serialize field by field. Objects already set through the constructor or the setters
	 * are reused, and their contents are overwritten by what is read.
	 */
	public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
	{
		// No folder-name check is made on reading; only names being written go through
		// checkFolderRestrictions.
		if (m_folderName == null)
	        m_folderName = new FN_IS_String();
		m_folderName.deSerialize(dis, charSetEncoding);
		
		if (m_folderId == null)
	        m_folderId = new FN_IS_LongCardinal();		
		m_folderId.deSerialize(dis, charSetEncoding);
		
		if (m_createDate == null)
	        m_createDate = new FN_IS_Date();			
		m_createDate.deSerialize(dis, charSetEncoding);
		
		if (m_archiveDate == null)
	        m_archiveDate = new FN_IS_Date();			
		m_archiveDate.deSerialize(dis, charSetEncoding);
		
		if (m_deleteDate == null)
	        m_deleteDate = new FN_IS_Date();			
		m_deleteDate.deSerialize(dis, charSetEncoding);
		
		if (m_autoDelPeriod == null)
	        m_autoDelPeriod = new FN_IS_Integer();			
		m_autoDelPeriod.deSerialize(dis, charSetEncoding);
		
		if (m_leaf == null)
	        m_leaf = new FN_IS_Boolean();			
		m_leaf.deSerialize(dis, charSetEncoding);
		
		if (m_nonLeaf == null)
	        m_nonLeaf = new FN_IS_Boolean();			
		m_nonLeaf.deSerialize(dis, charSetEncoding);

		if (m_security == null)
	        m_security = new FN_IS_SEC_AccessRestrictions();			
		m_security.deSerialize(dis, charSetEncoding);
		
		if (m_retentDisp == null)
	        m_retentDisp = new FN_IS_Cardinal();			
		m_retentDisp.deSerialize(dis, charSetEncoding);
		
		if (m_retentBase == null)
	        m_retentBase = new FN_IS_Cardinal();			
		m_retentBase.deSerialize(dis, charSetEncoding);

		if (m_retentOffset == null)
	        m_retentOffset = new FN_IS_LongCardinal();			
		m_retentOffset.deSerialize(dis, charSetEncoding);
		
		if (m_closed == null)
	        m_closed = new FN_IS_Boolean();			
		m_closed.deSerialize(dis, charSetEncoding);
	}

	/**
	 * The getters return the held objects themselves, so changes made to a returned object show up
	 * in this descriptor; any of them may be null before serialize or deSerialize runs.
	 */
	public FN_IS_String getFolderName()
	{
		return m_folderName;
	}
	
	public FN_IS_LongCardinal getFolderId()
	{
		return m_folderId;
	}
	
	public FN_IS_Date getCreateDate()
	{
		return m_createDate;
	}
	
	public FN_IS_Date getArchiveDate()
	{
		return m_archiveDate;
	}
	
	public FN_IS_Date getDeleteDate()
	{
		return m_deleteDate;
	}
	
	public FN_IS_Integer getAutoDelPeriod()
	{
		return m_autoDelPeriod;
	}
	
	public FN_IS_Boolean getLeaf()
	{
		return m_leaf;
	}
	
	public FN_IS_Boolean getNonLeaf()
	{
		return m_nonLeaf;
	}
	
	public FN_IS_SEC_AccessRestrictions getSecurity()
	{
		return m_security;
	}
	
	public FN_IS_Cardinal getRetentDisp()
	{
		return m_retentDisp;
	}

	public FN_IS_Cardinal getRetentBase()
	{
		return m_retentBase;
	}
	
	public FN_IS_LongCardinal getRetentOffset()
	{
		return m_retentOffset;
	}

	public FN_IS_Boolean getClosed()
	{
		return m_closed;
	}
	

	/**
	 * The setters accept null. Until serialize or deSerialize fills it back in, a single null
	 * field makes getLength return 0 and toString print only a newline.
	 */
	public void setFolderName(FN_IS_String folderName)
	{
		m_folderName = folderName;
	}

	public void setFolderId(FN_IS_LongCardinal folderId)
	{
		m_folderId = folderId;
	}

	public void setCreateDate(FN_IS_Date createDate)
	{
		m_createDate = createDate;
	}

	public void setArchiveDate(FN_IS_Date archiveDate)
	{
		m_archiveDate = archiveDate;
	}

	public void setDeleteDate(FN_IS_Date deleteDate)
	{
		m_deleteDate = deleteDate;
	}

	public void setAutoDelPeriod(FN_IS_Integer autoDelPeriod)
	{
		m_autoDelPeriod = autoDelPeriod;
	}

	public void setLeaf(FN_IS_Boolean leaf)
	{
		m_leaf = leaf;
	}

	public void setNonLeaf(FN_IS_Boolean nonLeaf)
	{
		m_nonLeaf = nonLeaf;
	}

	public void setSecurity(FN_IS_SEC_AccessRestrictions security)
	{
		m_security = security;
	}

	public void setRetentDisp(FN_IS_Cardinal retentDisp)
	{
		m_retentDisp = retentDisp;
	}

	public void setRetentBase(FN_IS_Cardinal retentBase)
	{
		m_retentBase = retentBase;
	}

	public void setRetentOffset(FN_IS_LongCardinal retentOffset)
	{
		m_retentOffset = retentOffset;
	}

	public void setClosed(FN_IS_Boolean closed)
	{
		m_closed = closed;
	}

    /**
     * Sums the sizes of all thirteen parts for the given encoding, but returns 0 if any part is
     * unset. For example, a descriptor from the no-argument constructor reports 0 until serialize
     * or deSerialize has replaced every null.
     */
    public int getLength(String charSetEncoding)
	{
		int length = 0;
				
		// This test lists retentBase before retentDisp, while the sum and the stream order put
		// retentDisp first; the order does not matter here because every condition must hold.
		if ((m_folderName != null) && (m_folderId != null) && (m_createDate != null) && (m_archiveDate != null) && (m_deleteDate != null) && (m_autoDelPeriod != null) && (m_leaf != null) && 
		(m_nonLeaf != null) && (m_security != null) && (m_retentBase != null) && (m_retentDisp != null) && (m_retentOffset != null) && (m_closed != null))
		{
			
			length = m_folderName.getLength(charSetEncoding) + m_folderId.getLength(charSetEncoding) + m_createDate.getLength(charSetEncoding) +
					m_archiveDate.getLength(charSetEncoding) + m_deleteDate.getLength(charSetEncoding) + m_autoDelPeriod.getLength(charSetEncoding) +
					m_leaf.getLength(charSetEncoding) + m_nonLeaf.getLength(charSetEncoding) + m_security.getLength(charSetEncoding) +
					m_retentDisp.getLength(charSetEncoding) + m_retentBase.getLength(charSetEncoding) + m_retentOffset.getLength(charSetEncoding) + m_closed.getLength(charSetEncoding);
					    	        
		}
				
		return length;
	}

    public String toString()
    {
    	String message = "\n";
	
    	if ((m_folderName != null) && (m_folderId != null) && (m_createDate != null) && (m_archiveDate != null) && (m_deleteDate != null) && (m_autoDelPeriod != null) && (m_leaf != null) && 
    		(m_nonLeaf != null) && (m_security != null) && (m_retentBase != null) && (m_retentDisp != null) && (m_retentOffset != null) && (m_closed != null))
    	{
    		// The access restrictions are printed through their own toString on a separate line,
    		// while every other field prints its plain value.
    		message = message + "      FN_IS_INX_FolderDesc     \n      m_folderName            " + m_folderName.getString() + "\n" +
    		"      m_folderId              " + m_folderId.getLongCardinal() + "\n" +
    		"      m_createDate            " + m_createDate.getDate() + "\n" +
    		"      m_archiveDate           " + m_archiveDate.getDate() + "\n" +
    		"      m_deleteDate            " + m_deleteDate.getDate() + "\n" +
    		"      m_autoDelPeriod         " + m_autoDelPeriod.getInteger() + "\n" +
    		"      m_leaf                  " + m_leaf.getBoolean() + "\n" +
    		"      m_nonLeaf               " + m_nonLeaf.getBoolean() + "\n" +
    		"      m_security              " + "\n" + m_security.toString() + "\n" +
    		"      m_retentDisp            " + m_retentDisp.getCardinal() + "\n" +
    		"      m_retentBase            " + m_retentBase.getCardinal() + "\n" +
    		"      m_retentOffset          " + m_retentOffset.getLongCardinal() + "\n" +
    		"      m_closed                " + m_closed.getBoolean() + "\n" +
    		"      FN_IS_INX_FolderDesc     ";
				    	        
    	}
			
    	return message;
    }





}
