package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * FN_IS_INX_MenuItem
 *
 * Represents the FN_INX_menu_item_t data type in FileNet.
 *
 */
public class FN_IS_INX_MenuItem implements FN_IS_Serializable
{
    /**
     * Defines the value associated with this menu item.
    */
    private FN_IS_Cardinal m_value = null;
    /**
     * Defines the displayed name of the menu item.
    */
    private FN_IS_String m_itemName = null;

    /**
     * Both members start null. serialize fills in defaults.
     */
    public FN_IS_INX_MenuItem() {
    }

    /**
     * The given objects are stored as they are. Either one may be null.
     */
    public FN_IS_INX_MenuItem(FN_IS_Cardinal p_value, FN_IS_String p_itemName) {
        m_value = p_value;
        m_itemName = p_itemName;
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
        // The value is written before the item name, the same order deSerialize reads. An unset
        // member is written as a default-constructed object and kept in the field.
        if (m_value == null) 
            m_value = new FN_IS_Cardinal();
        m_value.serialize(dos, p_characterSet);
        
        if (m_itemName == null)
            m_itemName = new FN_IS_String();
        m_itemName.serialize(dos, p_characterSet);
    }

     /**
     * Method -- deSerialize
     *
     * This method provides deSerialization of a menu item.
      *  
     * @param dis
     *      DataInputStream object to perform deSerialization on.
     * 
     * @param p_characterSet
     *      FileNet character set used in string operations.
     *
     */
   public void deSerialize(DataInputStream dis,  String p_characterSet)
            throws FN_IS_RPCException
    {
        // This reads in the same order serialize writes. Members that already exist are reused and
        // overwritten in place.
        if (m_value == null) 
            m_value = new FN_IS_Cardinal();
        m_value.deSerialize(dis, p_characterSet);
        
        if (m_itemName == null)
            m_itemName = new FN_IS_String();
        m_itemName.deSerialize(dis, p_characterSet);
    }

    /**
     * Accessor method for menu item value.
     *
     * @return The value associated with the menu item.
     */
     public FN_IS_Cardinal getValue() {
        return m_value;
     }

    /**
     * Accessor method for menu item name.
     *
     * @return The displayed name of the menu item.
     */
     public FN_IS_String getItemName() {
        return m_itemName;
     }

    /**
     * Modifier method for menu item value.
     *
     * @param p_value the value associated with the menu item.
     */
     public void setValue(FN_IS_Cardinal p_value) {
        m_value = p_value;
     }

    /**
     * Modifier method for menu item name.
     *
     * @param p_itemName the name of the menu item.
     */
     public void setItemName(FN_IS_String p_itemName) {
        m_itemName = p_itemName;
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
        
        int length = 0;

        // Returns 0 when either member is unset, although serialize would still write defaults for
        // them.
        if ( (m_value != null ) &&
            (m_itemName != null ) )
       {
          length = m_value.getLength(p_characterSet) + m_itemName.getLength(p_characterSet);
       }
        return length;
    }

    /**
     * Method -- toString
     *
     * This method formats the menu item into a string.
     *
     * @return String of data
     **/
    public String toString() 
    {
        String message = "\n";

       if ( (m_value != null ) &&
            (m_itemName != null ) )
        {
            message = message + "      FN_IS_INX_MenuItem     \n" +
                "      m_value                 " + m_value.getCardinal()  + "\n" +
                "      m_itemName              " + m_itemName.getString() + "\n" +
                "      FN_IS_INX_MenuItem     \n";
        }

        return message;     
    } 
}
