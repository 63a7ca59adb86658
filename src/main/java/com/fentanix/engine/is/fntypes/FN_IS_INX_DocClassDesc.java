package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The class implements the FN_IS_INX_DocClassDesc Data Structure
 * Contains specifications describing the qualities of a particular Document Class
 */
public class FN_IS_INX_DocClassDesc implements FN_IS_Serializable
{
	// Private attributes as specified in FN_IS_INX_DocClassDesc
	private FN_IS_String					m_docClassName			= null;  // Name of the Document Class name, specified as a zero-terminated string
	private FN_IS_Cardinal					m_docClassId			= null;  // ID of the Document Class.
	private FN_IS_String					m_description			= null;  // Zero-terminated string describing Document Class
	private FN_IS_String					m_form					= null;  // Name of the form associated with the Document Class. null if none
	private FN_IS_String					m_workFloQueue			= null;  // Name of the Document Class for workflow queue. null if none
	private FN_IS_String					m_workFloSys			= null;  // Name of the Document Class for workflow system
	private FN_IS_LongCardinal				m_FamilyId				= null;  // Document Class family ID
	private FN_IS_Cardinal					m_clusterSpace			= null;
	private FN_IS_Cardinal					m_clusterIndex			= null;
	private FN_IS_SEC_AccessRestrictions	m_security				= null;  // Security restrictions on Document Class record
	private FN_IS_Cardinal					m_retentDisp			= null;  // Specifies the action to be taken when the document's base date is modified(UNSIGNED_CHAR)
	private FN_IS_Cardinal					m_retentBase			= null;  // Indicates what is the base date to be used when calculating the retention of a document.(UNSIGNED_CHAR) 
	private FN_IS_LongCardinal				m_retentOffset			= null;  // Offset in days for the retention period of a document.
	private FN_IS_Boolean					m_tabOutFlag			= null;  // Specifies whether procedures tabout automatically
	private FN_IS_LongCardinal				m_pagesPerDoc			= null;  // Maximum number of pages allowed for a document of this class
	private FN_IS_Boolean					m_verifyImages			= null;  // Specifies whether to verify images or not
	private FN_IS_Boolean					m_verifyIndexes			= null;  // Specifies whether to verify annotations or not
	private FN_IS_Boolean					m_incomplete			= null;  // Indicates whether this is an incomplete DC description
	private FN_IS_Boolean					m_batchTotal			= null;  // Specifies if the document class uses batch totals.
	private FN_IS_Vector					m_indexes				= null;  // Vector containing indexes/protection field descriptions.
	private FN_IS_LongCardinal				m_batchSize				= null;  // Document Class attribute used in conjunction with batchTotal
	private FN_IS_String					m_familyName			= null;
	private FN_IS_Boolean					m_noCatalogFlag			= null;
	private FN_IS_LongInteger				m_migrateDelay			= null;
	private FN_IS_Cardinal					m_CE_OS_ID				= null;
	private FN_IS_LongCardinal				m_noOfGUIDs				= null;
	private FN_IS_String					m_dmaName				= null;	  // Name of the Document Class for DMA name

	//A document class is stored with only one GUID in current implementation
	private FN_IS_String					m_dmaGUID[]				= new FN_IS_String[10];	  //Store Guids for Doc Class

	/**
	 * Overrides serialize method in FN_IS_Serializable.
	 * This implementation is not used and throws an FN_IS_RPCException.
	 * 
	 * @see FN_IS_Serializable#serialize(DataOutputStream, String)
	 * @param	 dos					a reference to a DataOutputStream object which will
	 *									be written to by this class.
	 * @param	 charSetEncoding		Character Set Encoding
	 */
	public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
	{
		// Writing is not supported, so this structure can only be read from a stream. Every call
		// throws and writes nothing.
		FN_IS_RPCException rpce = new FN_IS_RPCException("serialize() doesn't work and must not be called");		
		throw rpce;
	}

	/**
	 * Overrides deSerialize method in FN_IS_Serializable.
	 * This implementation reads the DataInputStream attributes
	 * and creates member variables for each reachable attribute.
	 * 
	 * @see FN_IS_Serializable#deSerialize(DataInputStream, String)
	 * @param  dis					a reference to a DataInputStream object which will
	 *									be read from by this class.
	 * @param charSetEncoding	Character Set Encoding
	 */
	public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
	{
		// Receives the low 16 bits of the CE OS ID read further down.
		int ceOsId;

		// Fields are read in wire order, and that order differs from the declaration order: the CE
		// OS ID and the index vector come after m_migrateDelay. Each field object is reused if it
		// is already set and created only when null, so a repeat call or a setter-supplied object
		// is overwritten in place.
		if (m_docClassName == null)
		{
			m_docClassName = new FN_IS_String();
		}
		m_docClassName.deSerialize(dis, charSetEncoding);
		

		if (m_docClassId == null)
		{
			m_docClassId = new FN_IS_Cardinal();
		}
		m_docClassId.deSerialize(dis, charSetEncoding);
		

		if (m_description == null)
		{
			m_description = new FN_IS_String();
		}
		m_description.deSerialize(dis, charSetEncoding);
		

		if (m_form == null)
		{
			m_form = new FN_IS_String();
		}
		m_form.deSerialize(dis, charSetEncoding);
		

		if (m_workFloQueue == null)
		{
			m_workFloQueue = new FN_IS_String();
		}
		m_workFloQueue.deSerialize(dis, charSetEncoding);
		

		if (m_workFloSys == null)
		{
			m_workFloSys = new FN_IS_String();
		}
		m_workFloSys.deSerialize(dis, charSetEncoding);
		

		if (m_FamilyId == null)
		{
			m_FamilyId = new FN_IS_LongCardinal();
		}
		m_FamilyId.deSerialize(dis, charSetEncoding);
		

		if (m_clusterSpace == null)
		{
			m_clusterSpace = new FN_IS_Cardinal();
		}
		m_clusterSpace.deSerialize(dis, charSetEncoding);
		

		if (m_clusterIndex == null)
		{
			m_clusterIndex = new FN_IS_Cardinal();
		}
		m_clusterIndex.deSerialize(dis, charSetEncoding);
		

		if (m_security == null)
		{
			m_security = new FN_IS_SEC_AccessRestrictions();
		}
		m_security.deSerialize(dis, charSetEncoding);
		

		if (m_retentDisp == null)
		{
			m_retentDisp = new FN_IS_Cardinal();
		}
		m_retentDisp.deSerialize(dis, charSetEncoding);
		

		if (m_retentBase == null)
		{
			m_retentBase = new FN_IS_Cardinal();
		}
		m_retentBase.deSerialize(dis, charSetEncoding);
		

		if (m_retentOffset == null)
		{
			m_retentOffset = new FN_IS_LongCardinal();
		}
		m_retentOffset.deSerialize(dis, charSetEncoding);
		

		if (m_tabOutFlag == null)
		{
			m_tabOutFlag = new FN_IS_Boolean();
		}
		m_tabOutFlag.deSerialize(dis, charSetEncoding);
		

		if (m_pagesPerDoc == null)
		{
			m_pagesPerDoc = new FN_IS_LongCardinal();
		}
		m_pagesPerDoc.deSerialize(dis, charSetEncoding);
		

		if (m_verifyImages == null)
		{
			m_verifyImages = new FN_IS_Boolean();
		}
		m_verifyImages.deSerialize(dis, charSetEncoding);
		

		if (m_verifyIndexes == null)
		{
			m_verifyIndexes = new FN_IS_Boolean();
		}
		m_verifyIndexes.deSerialize(dis, charSetEncoding);
		

		if (m_incomplete == null)
		{
			m_incomplete = new FN_IS_Boolean();
		}
		m_incomplete.deSerialize(dis, charSetEncoding);
		

		if (m_batchTotal == null)
		{
			m_batchTotal = new FN_IS_Boolean();
		}
		m_batchTotal.deSerialize(dis, charSetEncoding);
		
		if (m_batchSize == null)
		{
			m_batchSize = new FN_IS_LongCardinal();
		}
		m_batchSize.deSerialize(dis, charSetEncoding);
		

		if (m_familyName == null)
		{
			m_familyName = new FN_IS_String();
		}
		m_familyName.deSerialize(dis, charSetEncoding);
		

		if (m_noCatalogFlag == null)
		{
			m_noCatalogFlag = new FN_IS_Boolean();
		}
		m_noCatalogFlag.deSerialize(dis, charSetEncoding);
		

		if (m_migrateDelay == null)
		{
			m_migrateDelay = new FN_IS_LongInteger();
		}
		m_migrateDelay.deSerialize(dis, charSetEncoding);
		

		// Read the CE OS ID into a temp and store as an unsigned int 
		FN_IS_LongCardinal temp = new FN_IS_LongCardinal();
		// On the wire the CE OS ID is a LongCardinal, so the full long must be consumed to keep
		// the stream aligned, even though only part of it is kept.
		temp.deSerialize(dis, charSetEncoding);
		// Store only the low order word into m_CE_OS_ID, high order word ignored
		ceOsId = (int) ((temp.getLongCardinal()) & 0x0000ffffL);
		// Unlike the other fields, m_CE_OS_ID is replaced by a new object on every call. For
		// example, a raw value 0x0001002A becomes 0x002A = 42.
		m_CE_OS_ID = new FN_IS_Cardinal(ceOsId);  

		if (m_indexes == null)
		{
			m_indexes = new FN_IS_Vector();
		}
		// Each vector element is built as the class named by this string, so renaming or moving
		// FN_IS_INX_DocClassIndexDesc breaks this read.
		m_indexes.deSerialize(dis, "com.fentanix.engine.is.fntypes.FN_IS_INX_DocClassIndexDesc", charSetEncoding);
		
		if (m_noOfGUIDs == null)
		{
			m_noOfGUIDs = new FN_IS_LongCardinal();	
		}
		// The GUID count is read before the DMA name, while the GUIDs themselves follow the name.
		// The reads must stay in this order.
		m_noOfGUIDs.deSerialize (dis, charSetEncoding);
		
		if (m_dmaName == null )
		{
			m_dmaName = new FN_IS_String();	
		}
		m_dmaName.deSerialize (dis, charSetEncoding);
		
		// The count is checked before any slot is touched. A value above the array size (10)
		// throws here instead of failing inside the loops. Fields already read in this call keep
		// their new values when this throws.
		long noOfGUIDs = m_noOfGUIDs.getLongCardinal();
		if (noOfGUIDs < 0 || noOfGUIDs > m_dmaGUID.length)
		{
			throw new FN_IS_RPCException("Invalid number of GUIDs: " + noOfGUIDs);
		}
		
		// Each call puts a fresh FN_IS_String in every slot in use. Slots at or beyond the count
		// keep whatever they held before. With a count of 0 no GUID is read, and on a new object
		// m_dmaGUID[0] stays null.
		for ( long i = 0; i <  m_noOfGUIDs.getLongCardinal(); i++)
		{
			m_dmaGUID[(int)i] = new FN_IS_String ();
		}
		// GUIDs are read only after all the slots they go into exist, one after another in stream
		// order.
		int k = 0;
		while ( k <  m_noOfGUIDs.getLongCardinal())
		{
			m_dmaGUID[k++].deSerialize (dis, charSetEncoding);
		}
		
	}

	/**
	 * Sets the name of the RECORD.
	 * 
	 * @param docClassName							Name of the RECORD.
	 */
	public void setDocClassName(FN_IS_String docClassName)
	{
		// The reference is stored without a copy. Since deSerialize reuses non-null fields, a
		// later read writes into the caller's object. The same holds for every setter below.
		m_docClassName = docClassName;
	}

	/**
	 * Sets the Document Class's id.
	 * 
	 * @param docId								Document Class's id.
	 */
	public void setDocId(FN_IS_Cardinal docId)
	{
		m_docClassId = docId;
	}

	/**
	 * Sets the description of the Document Class.
	 * 
	 * @param description						Description of the Document Class.
	 */
	public void setDescription(FN_IS_String description)
	{
		m_description = description;
	}

	/**
	 * Sets the name of the Form associated with the Document Class.
	 * 
	 * @param form								Name of the form associated with the Document Class.
	 */
	public void setForm(FN_IS_String form)
	{
		m_form = form;
	}

	/**
	 * Sets the name of the Document Class for workflow queue.
	 * 
	 * @param workFloQueue
	 */
	public void setWorkFloQueue(FN_IS_String workFloQueue)
	{
		m_workFloQueue = workFloQueue;
	}

	/**
	 * Sets the name of the Document Class for workflow system
	 * 
	 * @param workFloSys						Name of the Document Class for workflow system.
	 */
	public void setWorkFloSys(FN_IS_String workFloSys)
	{
		m_workFloSys = workFloSys;
	}

	/**
	 * Sets the Document Class's family ID.
	 * 
	 * @param FamilyId							Document Class's family ID.
	 */
	public void setFamilyId(FN_IS_LongCardinal FamilyId)
	{
		m_FamilyId = FamilyId;
	}

	public void setClusterSpace(FN_IS_Cardinal clusterSpace)
	{
		m_clusterSpace = clusterSpace;
	}

	public void setClusterIndex(FN_IS_Cardinal clusterIndex)
	{
		m_clusterIndex = clusterIndex;
	}

	/**
	 * Sets the Security restrictions on the Document Class record.
	 * 
	 * @param security							Document Class's security definitions.
	 */
	public void setSecurity(FN_IS_SEC_AccessRestrictions security)
	{
		m_security = security;
	}

	/**
	 * Sets the action to be taken when the document's base date is modified.
	 * 
	 * @param retentDisp						Action to be taken when the document's base date is modified.
	 */
	public void setRetentDisp(FN_IS_Cardinal retentDisp)
	{
		m_retentDisp = retentDisp;
	}

	/**
	 * Sets What base date is used in calculating the retention
	 * of a document.
	 * 
	 * @param retentBase						What base date is used in calculating the retention of a document.
	 */
	public void setRetentBase(FN_IS_Cardinal retentBase)
	{
		m_retentBase = retentBase;
	}

	/**
	 * Sets Offset in days for the retention period of a document.
	 * 
	 * @param retentOffset						Offset in days for the retention period of a document.	
	 */
	public void setRetentOffset(FN_IS_LongCardinal retentOffset)
	{
		m_retentOffset = retentOffset;
	}

	/**
	 * Sets Flag indicating whether procedures tabout automatically.
	 * 
	 * @param tabOutFlag						procedures tabout automatically.
	 */
	public void setTabOutFlag(FN_IS_Boolean tabOutFlag)
	{
		m_tabOutFlag = tabOutFlag;
	}

	/**
	 * Sets the maximum number of pages allowed for a document of this class.
	 * 
	 * @param pagesPerDoc						Maximum number of pages allowed for a document of this class.
	 */
	public void setPagesPerDoc(FN_IS_LongCardinal pagesPerDoc)
	{
		m_pagesPerDoc = pagesPerDoc;
	}

	/**
	 * Sets the flag specifying whether to verify images or not.
	 * 
	 * @param verifyImages						specify whether to verify images or not.
	 */
	public void setVerifyImages(FN_IS_Boolean verifyImages)
	{
		m_verifyImages = verifyImages;
	}

	/**
	 * Sets the flag specifying whether to verify annotations or not.
	 * 
	 * @param verifyIndexes						specify whether to verify annotations or not.
	 */
	public void setVerifyIndexes(FN_IS_Boolean verifyIndexes)
	{
		m_verifyIndexes = verifyIndexes;
	}

	/**
	 * Sets the flag indicating whether this is an incomplete DC description.
	 * 
	 * @param incomplete						flag indicating whether this is an incomplete DC description.
	 */
	public void setIncomplete(FN_IS_Boolean incomplete)
	{
		m_incomplete = incomplete;
	}

	/**
	 * Sets the flag specifying if the document class uses batch totals.
	 * 
	 * @param batchTotal						flag specifying if the document class uses batch totals.
	 */
	public void setBatchTotal(FN_IS_Boolean batchTotal)
	{
		m_batchTotal = batchTotal;
	}

	/**
	 * Sets vector containing indexes/protection field descriptions.
	 * The vector is a series of FN_IS_INX_DocClassIndexDesc structures.
	 * 
	 * @param indexes							vector containing indexes/protection field descriptions.
	 */
	public void setIndexes(FN_IS_Vector indexes)
	{
		m_indexes = indexes;
	}

	/**
	 * Sets the Document Class attribute used in conjunction with batchTotal.
	 * 
	 * @param batchSize							Document Class attribute used in conjunction with batchTotal.
	 */
	public void setBatchSize(FN_IS_LongCardinal batchSize)
	{
		m_batchSize = batchSize;
	}
	public void setFamilyName(FN_IS_String familyName)
	{
		m_familyName = familyName;
	}

	public void setCatalogFlag(FN_IS_Boolean catalogFlag)
	{
		m_noCatalogFlag = catalogFlag;
	}

	public void setMigrateDelay(FN_IS_LongInteger migrateDelay)
	{
		m_migrateDelay = migrateDelay;
	}

	/**
	 * Sets only the count. It neither resizes nor fills m_dmaGUID, and deSerialize reads the count
	 * from the stream into this same object.
	 */
	public void setNoOfGUID(FN_IS_LongCardinal noOfGUID)
	{
		m_noOfGUIDs = noOfGUID;
	}

	public void setDmaName(FN_IS_String dmaName)
	{
		m_dmaName = dmaName;
	}

	/**
	 * Only slot 0 is written. The GUID count is left unchanged.
	 */
	public void setDmaGUID(FN_IS_String dmaGUID)
	{
		m_dmaGUID[0] = dmaGUID;
	}

	/**
	 * Gets the name of the RECORD.
	 * 
	 * @return Name of the RECORD
	 */
	public FN_IS_String getDocClassName()
	{
		return m_docClassName;
	}

	/**
	 * Gets the Document Class's id
	 * 
	 * @return Document Class's id
	 */
	public FN_IS_Cardinal getDocClassId()
	{
		return m_docClassId;
	}

	/**
	 * Gets the description of the Document Class
	 * 
	 * @return description of the Document Class
	 */
	public FN_IS_String getDescription()
	{
		return m_description;
	}

	/**
	 * Gets the name of the Form associated with the Document Class
	 * 
	 * @return Form
	 */
	public FN_IS_String getForm()
	{
		return m_form;
	}

	/**
	 * Gets the name of the Document Class for workflow queue
	 * 
	 * @return workFloQueue
	 */
	public FN_IS_String getWorkFloQueue()
	{
		return m_workFloQueue;
	}

	/**
	 * Gets the name of the Document Class for workflow system
	 * 
	 * @return workFloSys
	 */
	public FN_IS_String getWorkFloSys()
	{
		return m_workFloSys;
	}

	/**
	 * Gets the Document Class's family ID
	 * 
	 * @return FamilyId
	 */
	public FN_IS_LongCardinal getFamilyId()
	{
		return m_FamilyId;
	}

	public FN_IS_Cardinal getClusterSpace()
	{
		return m_clusterSpace;
	}

	public FN_IS_Cardinal getClusterIndex()
	{
		return m_clusterIndex;
	}

	/**
	 * Gets the Document Class's security related information
	 * 
	 * @return security
	 */
	public FN_IS_SEC_AccessRestrictions getSecurity()
	{
		return m_security;
	}

	/**
	 * Gets the action to be taken when the document's base date is modified
	 * 
	 * @return retentDisp
	 */
	public FN_IS_Cardinal getRetentDisp()
	{
		return m_retentDisp;
	}

	/**
	 * What base date is used in calculating the retention of a document
	 * 
	 * @return retentBase
	 */
	public FN_IS_Cardinal getRetentBase()
	{
		return m_retentBase;
	}

	/**
	 * Offset in days for the retention period of a document
	 * 
	 * @return retentOffset
	 */
	public FN_IS_LongCardinal getRetentOffset()
	{
		return m_retentOffset;
	}

	/**
	 * Indication of whether procedures tabout automatically
	 * 
	 * @return tabOutFlag
	 */
	public FN_IS_Boolean getTabOutFlag()
	{
		return m_tabOutFlag;
	}

	/**
	 * Maximum number of pages allowed for a document of this class
	 * 
	 * @return pagesPerDoc
	 */
	public FN_IS_LongCardinal getPagesPerDoc()
	{
		return m_pagesPerDoc;
	}

	/**
	 * Specifies whether to verify images or not
	 * 
	 * @return verifyImages
	 */
	public FN_IS_Boolean getVerifyImages()
	{
		return m_verifyImages;
	}

	/**
	 * Specifies whether to verify annotations or not
	 * 
	 * @return verifyIndexes
	 */
	public FN_IS_Boolean getVerifyIndexes()
	{
		return m_verifyIndexes;
	}

	/**
	 * Flag indicating whether this is an incomplete DC description
	 * 
	 * @return incomplete
	 */
	public FN_IS_Boolean getIncomplete()
	{
		return m_incomplete;
	}

	/**
	 * Flag specifying if the document class uses batch totals
	 * 
	 * @return batchTotal
	 */
	public FN_IS_Boolean getBatchTotal()
	{
		return m_batchTotal;
	}

	/**
	 * Vector containing indexes/protection field descriptions
	 * The vector is a series of FN_IS_INX_DocClassIndexDesc structures.
	 * 
	 * @return indexes
	 */
	public FN_IS_Vector getIndexes()
	{
		return m_indexes;
	}

	/**
	 * Document Class attribute used in conjunction with batchTotal
	 * 
	 * @return batchSize
	 */
	public FN_IS_LongCardinal getBatchSize()
	{
		return m_batchSize;
	}
	public FN_IS_String getFamilyName()
	{
		return m_familyName;
	}

	public FN_IS_Boolean getCatalogFlag()
	{
		return m_noCatalogFlag;
	}

	public FN_IS_LongInteger getMigrateDelay()
	{
		return m_migrateDelay;
	}

	/**
	 * There is no setter. This is set only by deSerialize and holds at most 16 bits, so it ranges
	 * from 0 to 65535.
	 */
	public FN_IS_Cardinal getCeOsId()
	{
		return m_CE_OS_ID;
	}

	public FN_IS_LongCardinal getNoOfGUID()
	{
		return m_noOfGUIDs;
	}

	public FN_IS_String getDmaName()
	{
		return m_dmaName;
	}

	/**
	 * Returns only the first GUID. On a new object this is null when the stream carried a count of
	 * 0.
	 */
	public FN_IS_String getDmaGUID()
	{
		return m_dmaGUID[0];
	}

	/**
	 * Returns length of this object
	 * 
	 * @param	charSetEncoding	 a reference to a String object toi be used while serialization
	 * 
	 * @return the total length of the object, in bytes
	 */
	public int getLength(String charSetEncoding)
	{
		int length = 0;

		// The result is 0 unless every listed field is set, for example before deSerialize, or
		// when no GUID has been read into slot 0. Of the GUID array, only slot 0 is checked; the
		// filled slots up to the GUID count are summed.
		if(m_docClassName != null &&
				m_docClassId != null &&
				m_description != null && 
				m_form != null && 
				m_workFloQueue != null && 
				m_workFloSys != null &&
				m_FamilyId != null && 
				m_clusterSpace != null &&
				m_clusterIndex != null && 
				m_security != null &&
				m_retentDisp != null &&
				m_retentBase != null &&
				m_retentOffset != null && 
				m_tabOutFlag != null &&
				m_pagesPerDoc != null && 
				m_verifyImages != null && 
				m_verifyIndexes != null &&
				m_incomplete != null &&
				m_batchTotal != null &&
				m_indexes != null &&
				m_batchSize != null && 
				m_familyName != null &&
				m_noCatalogFlag != null &&
				m_migrateDelay != null &&
				m_noOfGUIDs != null &&
				m_dmaName != null &&
				m_dmaGUID[0] != null)
		{ 
			length = m_docClassName.getLength(charSetEncoding) +
				m_docClassId.getLength(charSetEncoding) +
				m_description.getLength(charSetEncoding) +
				m_form.getLength(charSetEncoding) +
				m_workFloQueue.getLength(charSetEncoding) +
				m_workFloSys.getLength(charSetEncoding) +
				m_FamilyId.getLength(charSetEncoding) +
				m_clusterSpace.getLength(charSetEncoding) +
				m_clusterIndex.getLength(charSetEncoding) +
				m_security.getLength(charSetEncoding) +
				m_retentDisp.getLength(charSetEncoding) +
				m_retentBase.getLength(charSetEncoding) +
				m_retentOffset.getLength(charSetEncoding) +
				m_tabOutFlag.getLength(charSetEncoding) +
				m_pagesPerDoc.getLength(charSetEncoding) +
				m_verifyImages.getLength(charSetEncoding) +
				m_verifyIndexes.getLength(charSetEncoding) +
				m_incomplete.getLength(charSetEncoding) +
				m_batchTotal.getLength(charSetEncoding) +
				m_indexes.getLength(charSetEncoding) +
				m_batchSize.getLength(charSetEncoding) +
				m_familyName.getLength(charSetEncoding) +
				m_noCatalogFlag.getLength(charSetEncoding) +
				m_migrateDelay.getLength(charSetEncoding) +
				m_noOfGUIDs.getLength(charSetEncoding) +
				m_dmaName.getLength(charSetEncoding) +
				m_dmaGUID[0].getLength(charSetEncoding) +
				new FN_IS_LongCardinal().getLength(charSetEncoding);
			for (int i = 1; i < m_noOfGUIDs.getLongCardinal() && i < m_dmaGUID.length && m_dmaGUID[i] != null; i++)
			{
				length += m_dmaGUID[i].getLength(charSetEncoding);
			}
		}

		return length;
	}

	/**
	 * Returns a string including all members of the class 
	 * 
	 * @return A string including all members of the class 
	 */

	public String toString()
	{
		String message = "";

		// Returns an empty string unless every listed field is set, so an object that has not been
		// fully read prints nothing.
		if(
				m_docClassName != null &&
				m_docClassId != null &&
				m_description != null && 
				m_form != null && 
				m_workFloQueue != null && 
				m_workFloSys != null &&
				m_FamilyId != null && 
				m_clusterSpace != null &&
				m_clusterIndex != null && 
				m_security != null &&
				m_retentDisp != null &&
				m_retentBase != null &&
				m_retentOffset != null && 
				m_tabOutFlag != null &&
				m_pagesPerDoc != null && 
				m_verifyImages != null && 
				m_verifyIndexes != null &&
				m_incomplete != null &&
				m_batchTotal != null &&
				m_indexes != null &&
				m_batchSize != null && 
				m_familyName != null &&
				m_noCatalogFlag != null && 
				m_migrateDelay != null && 
				m_noOfGUIDs != null &&
				m_dmaName != null &&
				m_dmaGUID[0] != null)
		{
			message =  message + "\n" + 
			"      FN_IS_INX_DocClassDesc  \n" + 
			"      m_docClassName          " + m_docClassName.getString()   + "\n" +
			"      m_docClassId            " + m_docClassId.getCardinal() + 
			"\n" + 
			"      m_description           " + m_description.getString() + 
			"\n" + 
			"      m_form                  " + m_form.getString() + 
			"\n" + 
			"      m_workFloQueue          " + m_workFloQueue.getString() + 
			"\n" + 
			"      m_workFloSys            " + m_workFloSys.getString() + 
			"\n" + 
			"      m_FamilyId              " + m_FamilyId.getLongCardinal() + 
			"\n" + 
			"      m_clusterSpace          " + m_clusterSpace.getCardinal() + 
			"\n" + 
			"      m_clusterIndex          " + m_clusterIndex.getCardinal() + 
			"\n" + 
			"      m_security              \n" + m_security.toString() +
			"\n" +
			"      m_retentDisp            " + m_retentDisp.getCardinal() + 
			"\n" + 
			"      m_retentBase            " + m_retentBase.getCardinal() + 
			"\n" + 
			"      m_retentOffset          " + m_retentOffset.getLongCardinal() + 
			"\n" + 
			"      m_tabOutFlag            " + m_tabOutFlag.getBoolean() + 
			"\n" + 
			"      m_pagesPerDoc           " + m_pagesPerDoc.getLongCardinal() + 
			"\n" + 
			"      m_verifyImages          " + m_verifyImages.getBoolean() + 
			"\n" + 
			"      m_verifyIndexes         " + m_verifyIndexes.getBoolean() + 
			"\n" + 
			"      m_incomplete            " + m_incomplete.getBoolean() + 
			"\n" + 
			"      m_batchTotal            " + m_batchTotal.getBoolean() + 
			"\n" + 
			"      m_batchSize            " + m_batchSize.getLongCardinal() + 
			"\n" + 
			"      m_familyName             " + m_familyName.toString() + 
			"\n" + 
			"      m_noCatalogFlag         " + m_noCatalogFlag.getBoolean() + 
			"\n" + 
			"      m_migrateDelay          " + m_migrateDelay.getLongInteger() + 
			"\n" + 
			"      m_CE_OS_ID              " + (m_CE_OS_ID == null ? null : m_CE_OS_ID.getCardinal()) + 
			"\n" + 
			"      m_noOfGUIDs             " + m_noOfGUIDs.getLongCardinal() + 
			"\n" + 
			"      m_dmaName             " + m_dmaName.toString() + 
			"\n" + 
			"      m_dmaGUID             " + m_dmaGUID[0].toString() + 
			"\n";
			
			// The index descriptions are appended after the scalar fields, in vector order. Each
			// element is printed through its own toString.
			for(int count = 0; count < m_indexes.getVector().size();count++ )
			{ 
				message = message + 	((FN_IS_Serializable)m_indexes.getVector().elementAt(count)).toString() + "\n";
			}
			
			// The class name is repeated as a closing marker so that nested index output can be
			// told apart.
			message =  message + "      FN_IS_INX_DocClassDesc       \n";
		}
		
		return message;
	}
}
