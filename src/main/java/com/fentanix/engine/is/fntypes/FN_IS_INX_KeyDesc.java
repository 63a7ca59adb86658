package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * FN_IS_INX_KeyDesc
 *
 * Represents the FN_INX_key_desc_t data type in FileNet.
 *
 */
public class FN_IS_INX_KeyDesc implements FN_IS_Serializable
{
    /**
     * Defines the unique identifier of the index key.
    */
    private FN_IS_Cardinal m_KeyId = null;
    /**
     * Defines the name of the key.
    */
    private FN_IS_String m_name = null;
    /**
     * Vector of index ids (FN_IS_Cardinal) associated with the key.
    */
    private FN_IS_Vector m_indexes = null;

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
        // This type can only be read. serialize always logs and throws IS_SSI_7001.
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
     * Use this method to convert the raw response bytes of a FileNet FN_INX_key_desc_t 
     * field into its corresponding Java object, FN_IS_INX_KeyDesc.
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

        // Fields are read in wire order: key id, name, then the vector of index ids. Members that
        // already exist are reused and overwritten in place.
        if (m_KeyId == null) {
            m_KeyId = new FN_IS_Cardinal();
        }
        m_KeyId.deSerialize(dis, p_characterSet);

        if (m_name == null) {
            m_name = new FN_IS_String();
        }
        m_name.deSerialize(dis, p_characterSet);

        if (m_indexes == null) {
            m_indexes = new FN_IS_Vector();
        }
        // The vector builds its elements from this fully qualified class name. If FN_IS_Cardinal
        // is renamed or moved, this string must change with it.
        m_indexes.deSerialize(dis, "com.fentanix.engine.is.fntypes.FN_IS_Cardinal", p_characterSet);
    }

    public FN_IS_Cardinal getKeyId()
    {
        return m_KeyId;
    }
    
    public FN_IS_String getName()
    {
        return m_name;
    }
    
    /**
     * This accessor for the index-id vector has the same name as the field. It returns null until
     * deSerialize has run.
     */
    public  FN_IS_Vector m_indexes()
    {
        return m_indexes;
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
        int length = 0;
    
        // Returns 0 unless all three members are set.
        if ( (m_KeyId != null) && (m_name != null) && (m_indexes != null) )
        {
           length = m_KeyId.getLength(p_characterSet) + m_name.getLength(p_characterSet) +
               m_indexes.getLength(p_characterSet);
        }

        return length;
    }

    public String toString()
    {
        String message = "\n";
    
        if ( (m_KeyId != null) && (m_name != null) && (m_indexes != null) )
        {
            message = message + "      FN_IS_INX_KeyDesc     \n" +
                    "      m_KeyId                 " + m_KeyId.getCardinal() + "\n" +
                    "      m_name                  " + m_name.getString() + "\n" +
                    "      m_indexes               " + m_indexes.toString() + "\n" +
                    "      FN_IS_INX_KeyDesc     \n";
        }

        return message;
    }
}
