package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * FN_IS_INX_KeyCondition
 *
 * Represents the FN_INX_key_condition_t
 *
 */
public class FN_IS_INX_KeyCondition implements FN_IS_Serializable {
    /**
     * The ID of the key you want.
    */
    private FN_IS_Cardinal m_keyId = null;
    /**
     * The key condition type: 1 for a single comparison, 2 for a pair of
     * comparisons.
    */
    private FN_IS_Cardinal m_keyConditionType = null;
    /**
     * An array of FN_IS_INX_KeyCompare objects that specifies the nature of the
     * key comparison. Its size must match the key condition type.
    */
    private FN_IS_INX_KeyCompare[] m_keyCond = null;

    public FN_IS_INX_KeyCondition() {
    }

    /**
     * The array is stored only when the type is 1 or 2, and only by reference, so its length is
     * not checked here. A null type or any other type leaves m_keyCond null, and serialize will
     * then throw IS_SSI_5113.
     */
    public FN_IS_INX_KeyCondition(FN_IS_Cardinal p_keyId, 
        FN_IS_Cardinal p_keyConditionType, FN_IS_INX_KeyCompare[] p_keyCond) {

        m_keyId = p_keyId;
        m_keyConditionType = p_keyConditionType;
        if (m_keyConditionType != null) {
            if (m_keyConditionType.getCardinal() == 
                                1) {
                m_keyCond = new FN_IS_INX_KeyCompare[1];
                m_keyCond = p_keyCond;
            }
            else if (m_keyConditionType.getCardinal() == 
                                2){
                m_keyCond = new FN_IS_INX_KeyCompare[2];
                m_keyCond = p_keyCond;
            }
        }
    }

    /**
     * Method -- serialize
     *
     * This method converts the object into Network Byte Order as it writes 
     * each of its class members. 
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
        // Both the type and the comparison array are required. This check runs before anything is
        // written, so a failure leaves the stream untouched.
        if ( (m_keyConditionType == null) ||
             (m_keyCond == null) ) 
        {
            FN_IS_RPCException rpcEx = new FN_IS_RPCException(
                FN_IS_RPC_LocaleException.findMessage("IS_SSI_5113", null,
                "serialize()"), "IS_SSI_5113");
                FN_IS_RPC_Logging.writeLog("", rpcEx);
                throw rpcEx;
        }
        // The array length must equal the type: type 1 needs exactly one comparison and type 2
        // exactly two. A type other than 1 or 2 passes this check with any length.
        if (((m_keyConditionType.getCardinal() == 1) &&
            (m_keyCond.length != 1)) ||
           ((m_keyConditionType.getCardinal() == 2) && 
            (m_keyCond.length != 2)))
        {
            FN_IS_RPCException rpcEx = new FN_IS_RPCException(
                FN_IS_RPC_LocaleException.findMessage("IS_SSI_5113", null,
                "serialize()"), "IS_SSI_5113");
                FN_IS_RPC_Logging.writeLog("", rpcEx);
                throw rpcEx;
        }

        // The key id goes before the union discriminator. An unset id is written as a default
        // cardinal and kept in the field.
        if (m_keyId == null) 
            m_keyId = new FN_IS_Cardinal();
        m_keyId.serialize(dos, p_characterSet);
        
        int countValue;
        // The discriminator written is the type minus one: type 1 writes 0 and type 2 writes 1,
        // then the comparisons follow in array order. For any other type only the key id is
        // written. A null element in the array causes a NullPointerException partway through the
        // write.
        if (m_keyConditionType.getCardinal() == 1) {
                // cardinal discriminator for union (single comparison = 0)
                FN_IS_RPC_Util.writeCardinal(dos, 0);

                // write required objects to the stream, calling their serialize method
                for (countValue = 0; countValue < m_keyCond.length; countValue++)
                {
                    m_keyCond[countValue].serialize(dos, p_characterSet);
                }
        }
        else if (m_keyConditionType.getCardinal() == 2) {
                // cardinal discriminator for union (pair of comparisons = 1)
                FN_IS_RPC_Util.writeCardinal(dos, 1);

                // write required objects to the stream, calling their serialize method
                for (countValue = 0; countValue < m_keyCond.length; countValue++)
                {
                    m_keyCond[countValue].serialize(dos, p_characterSet);
                }
            }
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
                        "serialize()"), "IS_SSI_7001");
            FN_IS_RPC_Logging.writeLog("", rpcEx);
            throw rpcEx;
    }

    /**
     * Modifier method for key id.
     *
     * @param p_keyId the key id
     */
    public void setKeyId(FN_IS_Cardinal p_keyId) {
        m_keyId = p_keyId;
    }

    /**
     * Modifier method for key constraint.
     *
     * @param p_keyConditionType the key constraint (single value 
     *  or between values)
     */
    public void setKeyConditionType(FN_IS_Cardinal p_keyConditionType) {
        m_keyConditionType = p_keyConditionType;
    }

    
    /**
     * Modifier method for key comparison.
     *
     * @param p_keyCond the array of the key comparison.
     */
    public void setKeyCond(FN_IS_INX_KeyCompare[] p_keyCond) {
        m_keyCond = p_keyCond;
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
        
        // The result is the key id, plus the union discriminator when the type is 1 or 2, plus
        // each comparison's length.
        // The result is 0 when the id or the array is unset, and a null element causes a
        // NullPointerException.
        int length = 0;

        if ( (m_keyId != null) &&
            (m_keyCond != null) )
       {
          length = m_keyId.getLength(p_characterSet); 
          if ( (m_keyConditionType != null) &&
               ((m_keyConditionType.getCardinal() == 1) ||
                (m_keyConditionType.getCardinal() == 2)) )
          {
              length += new FN_IS_Cardinal().getLength(p_characterSet);
          }
           for (int countValue = 0; countValue < m_keyCond.length; countValue++) 
           {
                length += m_keyCond[countValue].getLength(p_characterSet); 
           }
       }
        return length;
    }

     /**
     * Method -- toString
     *
     * This method formats the key condition array into a string.
     *
     * @return String of data
     **/
    public String toString(){

        String message = "\n";
        if ( (m_keyId != null) &&
             (m_keyCond != null) )
        {
            // When both members are set, this assignment replaces the leading "\n" rather than
            // appending to it. Each comparison is printed through its own toString.
            message = "      FN_IS_INX_KeyCondition       \n" +
                       "      m_keyId                   " + m_keyId.getCardinal()  + "\n";

            for (int count = 0; count < m_keyCond.length; count++)
            {
                message = message + "            m_keyCond[" + count + "]" +
                    "        " + m_keyCond[count]  + "\n";
            }

            message = message + "      FN_IS_INX_KeyCondition       \n";
        }
        return message;
    }
}
