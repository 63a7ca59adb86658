package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * FN_IS_INX_KeyCompare
 *
 * Represents the FN_INX_key_compare_t
 *
 * This class is used by FN_IS_INX_KeyCondition.
 */
public class FN_IS_INX_KeyCompare implements FN_IS_Serializable
{
    /**
     * The key operator.
    */
    private FN_IS_Cardinal m_keyOp = null;
    /**
     * A vector of index values in this key compare.
    */
    private FN_IS_Vector m_Indexes = null;

    /**
     * Method -- serialize
     *
     * This method writes the key operator followed by the vector of
     * indexes.
     *
     * @param dos
     *      DataOutputStream object to perform serialization on.
     * 
     * @param p_characterSet
     *      FileNet character set used in string operations.
     *
     */
    public void serialize(DataOutputStream dos, String p_characterSet)
            throws FN_IS_RPCException
    {
        // The operator is written first, then the index vector. An unset member is replaced with
        // an empty default, and the default is kept in the field.
        if (m_keyOp == null) 
            m_keyOp = new FN_IS_Cardinal();
        m_keyOp.serialize(dos, p_characterSet);
        
        if (m_Indexes == null)
            m_Indexes = new FN_IS_Vector();
        m_Indexes.serialize(dos, p_characterSet);
    }

     /**
     * Method -- deSerialize
     *
     * This method does not support deSerialization; it logs and throws an
     * FN_IS_RPCException.
     *
     * @param dis
     *     The data input stream to deserialize data from.
     *
     * @param p_characterSet
     *      FileNet character set used in string operations.
     *
     */
    public void deSerialize(DataInputStream dis, String p_characterSet)
            throws FN_IS_RPCException
    {
        // This type is only ever written. deSerialize always logs and throws IS_SSI_7001.
        FN_IS_RPCException rpcEx = new FN_IS_RPCException(
            FN_IS_RPC_LocaleException.findMessage("IS_SSI_7001", null,
                                                    "deSerialize()"), "IS_SSI_7001");
        FN_IS_RPC_Logging.writeLog("", rpcEx);
        throw rpcEx;
    }

    /**
     * Modifier method for key operator.
     *
     * @param p_keyOp the key operator
     */
    public void setKeyOp(FN_IS_Cardinal p_keyOp) {
        m_keyOp = p_keyOp;
    }

    /**
     * Modifier method for vector of indexes.
     *
     * @param p_indexes the vector of indexes
     */
    public void setIndexes(FN_IS_Vector p_indexes) {
        m_Indexes = p_indexes;
    }

     /**
     * Method -- getLength
     *
     * This method returns the length of the object in bytes.
     *
     * @return length in bytes
     *
     */
    public int getLength(String p_characterSet) {
        
        // Returns 0 when either member is unset, although serialize would still write default
        // values for them. The two results only agree once both members are set.
        int length = 0;

        if ( (m_keyOp != null ) &&
            (m_Indexes != null ) )
       {
          length = m_keyOp.getLength(p_characterSet) + 
                  m_Indexes.getLength(p_characterSet);
       }
        return length;
    }

    /**
     * Method -- toString
     *
     * This method formats the key compare into a string.
     *
     * @return String of data
     **/
    public  String toString(){

        String message = "\n";

        if ( (m_keyOp != null) && 
                (m_Indexes != null) )
        {
            message = message + "      FN_IS_INX_KeyCompare     \n" +
                        "      m_keyOp                 " + m_keyOp.getCardinal()  + "\n" +
                        "      m_Indexes               " + m_Indexes.toString() + "\n" +
                        "      FN_IS_INX_KeyCompare     \n";
        }

        return message;
    }
}
