package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * FN_IS_INX_IndexDesc
 *
 * Represents the FN_INX_index_desc_t data type in FileNet.
 *
 */
public class FN_IS_INX_IndexDesc implements FN_IS_Serializable
{
    /**
     * Defines the name of the index.
    */
    private FN_IS_String m_indexName = null;
    /**
     * Defines the unique identifier of the index.
    */
    private FN_IS_Cardinal m_indexId = null;
    /**
     * Defines a description of the index.
    */
    private FN_IS_String m_description = null;
    /**
     * Defines a flag indicating whether this index is a system index.
    */
    private FN_IS_Boolean m_isSystem = null;
    /**
     * Defines the data type of the index.
    */
    private FN_IS_Cardinal m_type = null;
    /**
     * Defines whether duplicate values are allowed.
    */
    private FN_IS_Cardinal m_duplicate = null;
    /**
     * Defines whether strings should be stored in uppercase.
    */
    private FN_IS_Boolean m_upperCase = null;
    /**
     * Defines the maximum length for string values for this index.
    */
    private FN_IS_Cardinal m_maxStringLen = null;
    /**
     * Defines the name of the menu.
    */
    private FN_IS_String m_menuName = null;
    /**
     * Defines the mask of this index, stored as a string.
    */
    private FN_IS_String m_mask = null;

    /**
     * Method -- serialize
     *
     * This class does not serialize itself; this implementation logs and
     * throws an FN_IS_RPCException.
     *
     * @param dos
     *      DataOutputStream object for performing serialization.
     *
     * @param p_characterSet
     *      FileNet character set used in string operations.
     *
     */
    public void serialize(DataOutputStream dos, String p_characterSet)
            throws FN_IS_RPCException
    {
        // This type can only be read from a stream. serialize always logs and throws IS_SSI_7001,
        // so it must never be placed where a request is written.
        FN_IS_RPCException rpcEx = new FN_IS_RPCException(
                FN_IS_RPC_LocaleException.findMessage("IS_SSI_7001", null,
                        "serialize()"), "IS_SSI_7001");
            FN_IS_RPC_Logging.writeLog("", rpcEx);
            throw rpcEx;
    }

    /**
     * Method -- deSerialize
     *
     * This is an abstract method of the FN_IS_Serializable interface. 
     * Use this method to convert the raw response bytes of a FileNet FN_INX_index_desc_t 
     * field into its corresponding Java object, FN_IS_INX_IndexDesc.
         *
     * @param dis
     *      DataInputStream object for performing deSerialization.
     * @param p_characterSet
     *      FileNet character set used in string operations.
     *
     */
    public void deSerialize(DataInputStream dis, String p_characterSet)
            throws FN_IS_RPCException
    {

        // Fields are read in a fixed wire order: name, id, description, system flag, type,
        // duplicate, upper-case flag, max string length, menu name, mask. Moving any block shifts
        // every field after it. Members that already exist are reused, so a second deSerialize
        // overwrites them in place.
        if (m_indexName == null) {
            m_indexName = new FN_IS_String();
        }
        m_indexName.deSerialize(dis, p_characterSet);

        if (m_indexId == null) {
            m_indexId = new FN_IS_Cardinal();
        }
        m_indexId.deSerialize(dis, p_characterSet);

        if (m_description == null) {
            m_description = new FN_IS_String();
        }
        m_description.deSerialize(dis, p_characterSet);

        if (m_isSystem == null) {
            m_isSystem = new FN_IS_Boolean();
        }
        m_isSystem.deSerialize(dis, p_characterSet);

        if (m_type == null) {
            m_type = new FN_IS_Cardinal();
        }
        m_type.deSerialize(dis, p_characterSet);
        
        if (m_duplicate == null) {
            m_duplicate = new FN_IS_Cardinal();
        }
        m_duplicate.deSerialize(dis, p_characterSet);
        
        if (m_upperCase == null) {
            m_upperCase = new FN_IS_Boolean();
        }
        m_upperCase.deSerialize(dis, p_characterSet);

        if (m_maxStringLen == null) {
            m_maxStringLen = new FN_IS_Cardinal();
        }
        m_maxStringLen.deSerialize(dis, p_characterSet);

        if (m_menuName == null) {
            m_menuName = new FN_IS_String();
        }
        m_menuName.deSerialize(dis, p_characterSet);

        if (m_mask == null) {
            m_mask = new FN_IS_String();
        }
        m_mask.deSerialize(dis, p_characterSet);
    }

    /**
     * These getters return null until deSerialize has run. They return the member objects
     * themselves, not copies.
     */
    public FN_IS_String getIndexName()
    {
        return m_indexName;
    }
    
    public FN_IS_Cardinal getIndexId()
    {
        return m_indexId;
    }

    public FN_IS_String getDescription()
    {
        return m_description;
    }
    
    public FN_IS_Boolean getSystemFlag()
    {
        return m_isSystem;
    }
    
    public FN_IS_Boolean getUpperCaseFlag()
    {
        return m_upperCase;
    }
    
    public FN_IS_Cardinal getType()
    {
        return m_type;
    }

    public FN_IS_Cardinal getDuplicate()
    {
        return m_duplicate;
    }

    public FN_IS_Cardinal getMaxStringLen()
    {
        return m_maxStringLen;
    }
    
    public FN_IS_String getMenuName()
    {
        return m_menuName;
    }
    
    public FN_IS_String getMask()
    {
        return m_mask;
    }
    
    /**
     * Method -- getLength
     *
     * This method returns the length in bytes of any variables it contains.
     *
     * @return length in bytes, or 0 if any member is not set
     *
     */
    public int getLength(String p_characterSet)
    {
        // Returns 0 instead of a partial sum when any member is unset, so a zero result can also
        // mean the descriptor was never read. String lengths depend on p_characterSet. The order
        // of the terms does not affect the sum.
        int length = 0;
    
        if ( (m_indexName != null) && (m_indexId != null) && 
             (m_description != null) && (m_isSystem != null) && 
             (m_upperCase != null) && 
             (m_type != null) && (m_duplicate != null) && 
             (m_maxStringLen != null) && (m_menuName != null) && 
             (m_mask != null) )
        {
           length = m_indexName.getLength(p_characterSet) + 
           m_indexId.getLength(p_characterSet) +
           m_description.getLength(p_characterSet) +
           m_isSystem.getLength(p_characterSet) +
           m_upperCase.getLength(p_characterSet) +
           m_type.getLength(p_characterSet) +
           m_duplicate.getLength(p_characterSet) +
           m_maxStringLen.getLength(p_characterSet) +
           m_menuName.getLength(p_characterSet) +
           m_mask.getLength(p_characterSet);
        }

        return length;
    }

    public String toString()
    {
        String message = "";
    
        // Returns an empty string, not "\n", when any member is unset. The printed order puts the
        // upper-case flag before type, which differs from the order in which the fields are read.
        if ( (m_indexName != null) && (m_indexId != null) && 
             (m_description != null) && (m_isSystem != null) && 
             (m_upperCase != null) && 
             (m_type != null) && (m_duplicate != null) && 
             (m_maxStringLen != null) && (m_menuName != null) && 
             (m_mask != null) )
        {
            message = message + "\n      FN_IS_INX_IndexDesc     " +
                    "\n      m_indexName             " +
                    m_indexName.getString() + "\n" +
                "      m_indexId               " + m_indexId.getCardinal() + "\n" +
                "      m_description           " + m_description.getString() + "\n" +
                "      m_isSystem              " + m_isSystem.getBoolean() + "\n" +
                "      m_upperCase             " + m_upperCase.getBoolean() + "\n" +
                "      m_type                  " + m_type.getCardinal() + "\n" +
                "      m_duplicate             " + m_duplicate.getCardinal() + "\n" +
                "      m_maxStringLen          " + m_maxStringLen.getCardinal() + "\n" +
                "      m_menuName              " + m_menuName.getString() + "\n" +
                "      m_mask                  " + m_mask.getString() + "\n" +
                "      FN_IS_INX_IndexDesc     \n";
        }

        return message;
    }
}
