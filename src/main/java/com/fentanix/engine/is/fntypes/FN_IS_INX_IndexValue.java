package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * FN_IS_INX_IndexValue
 *
 * Represents the FN_INX_index_value_t
 *
 */
public  class  FN_IS_INX_IndexValue implements FN_IS_Serializable
{
    /**
     * A cardinal that defines the unique ID of the index 
     * referred to in this item.
    */
    private FN_IS_Cardinal m_indexId = null; 
    /**
     * A choice of structures that contains the value of the index. 
     * The actual structure depends on the type of the index.
    */
    private FN_IS_INX_IndexChoice m_value = null; 

    /**
     * Both members start null. serialize fills them with defaults.
     */
    public FN_IS_INX_IndexValue() {
    }

    /**
     * The given objects are stored as they are. Either one may be null.
     */
    public FN_IS_INX_IndexValue(FN_IS_Cardinal p_indexId, FN_IS_INX_IndexChoice p_value) {
        m_indexId = p_indexId;
        m_value = p_value;
    }

    /**
     * Method -- serialize
     *
     * This method converts the object into Network Byte Order as it writes 
     * each of its class members.  To ensure the correct byte order, call 
     * this method only when you want to write the object's data as a group 
     * to a stream.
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
        // The id is written first because the reader uses it to choose how to read the value. An
        // unset id is written as a default-constructed cardinal and kept in the field.
        if (m_indexId == null)
            m_indexId = new FN_IS_Cardinal();
        m_indexId.serialize(dos, p_characterSet);

        // With no value set, an empty choice with value type 65 is written. That default stays in
        // m_value afterwards.
        if (m_value == null) {
            m_value = new FN_IS_INX_IndexChoice();
            FN_IS_Cardinal default_value_type = new FN_IS_Cardinal(65);
            m_value.setValueType(default_value_type);
        }
        // index id 12 is written with the explicit type argument
        if (m_indexId.getCardinal() != 12) 
            m_value.serialize(dos, p_characterSet);
        else
            m_value.serialize(dos, 12, 
                                    p_characterSet);
    }

     /**
     * Method -- deSerialize
     *
     * This method provides deSerialization of the FN_INX_index_value_t.
     *
     * The index id is read first; the value is then read according to it.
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
        // This mirrors serialize. The id is read first, and whether it equals 12 selects which
        // deSerialize overload reads the value. An existing choice object is reused.
        if (m_indexId == null)
            m_indexId = new FN_IS_Cardinal();
        m_indexId.deSerialize(dis, p_characterSet);

        if (m_value == null) 
            m_value = new FN_IS_INX_IndexChoice();
        if (m_indexId.getCardinal() != 12) 
            m_value.deSerialize(dis, p_characterSet);
        else
            m_value.deSerialize(dis, 12, 
                                    p_characterSet);
    }

    /**
     * Accessor method for index id.
     *
     * @return The unique ID of the index referred to in this item.
     */
     public FN_IS_Cardinal getIndexId() 
     {
        return m_indexId;
     }

    /**
     * Accessor method for index value.
     *
     * @return The value of the index referred to in this item.
     */
     public FN_IS_INX_IndexChoice getValue() {
        return m_value;
     }

    /**
     * Modifier method for index id.
     *
     * @param p_indexId the unique ID of the index referred to in this item.
     */
     public void setIndexId(FN_IS_Cardinal p_indexId) {
        m_indexId = p_indexId;
     }

    /**
     * Modifier method for index value.
     *
     * @param p_value the value of the index referred to in this item.
     */
     public void setValue(FN_IS_INX_IndexChoice p_value) {
        m_value = p_value;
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
        
        // The length is the id plus the value, whatever the id is. It is 0 when either member is
        // unset.
        int length = 0;

        if ( (m_indexId != null ) &&
            (m_value != null ) )
       {
           if (m_indexId.getCardinal() == 12) 
                    length = m_indexId.getLength(p_characterSet) + m_value.getLength(p_characterSet);
           else
                    length = m_indexId.getLength(p_characterSet) + m_value.getLength(p_characterSet); 
       }
        return length;
    }

    /**
     * Method -- toString
     *
     * This method formats the index value into a string.
     *
     * @return String of data
     **/
    public String toString() 
    {
        String message = "\n";

       if ((m_indexId != null ) &&
            (m_value != null ) )
       {
          message = message + "      FN_IS_INX_IndexValue     \n" +
                "      m_indexId               " + m_indexId.getCardinal() + "\n" +
                "      m_value                 " + m_value.toString() + "\n" +
                "      FN_IS_INX_IndexValue     \n";
       }

        return message;     
    } 
}
