package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * FN_IS_INX_Menu
 *
 * Represents the FN_INX_menu_t data type in FileNet.
 *
 */
public class FN_IS_INX_Menu implements FN_IS_Serializable
{
    /**
     * Defines the name of the menu.
    */
    private FN_IS_String m_menuName = null;
    /**
     * Array of menu items.
    */
    private FN_IS_Vector m_items = null;        // of FN_IS_INX_MenuItem

    public FN_IS_INX_Menu() {
    }

    /**
     * The given objects are stored as they are. Null is accepted, and serialize substitutes empty
     * defaults.
     */
    public FN_IS_INX_Menu(FN_IS_String p_menuName, FN_IS_Vector p_items) {
        m_menuName = p_menuName;
        m_items = p_items;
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

        // The name is written before the items. This order must match deSerialize. An unset member
        // is written as an empty default, which stays in the field afterwards.
        if (m_menuName == null) 
            m_menuName = new FN_IS_String();
        m_menuName.serialize(dos, p_characterSet);
        
        if (m_items == null)
            m_items = new FN_IS_Vector();
        m_items.serialize(dos, p_characterSet);

    }

     /**
     * Method -- deSerialize
     *
     * This method provides deSerialization of a menu.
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
        // Members that already exist are reused, so reading again overwrites them in place.
        if (m_menuName == null) 
            m_menuName = new FN_IS_String();
        m_menuName.deSerialize(dis, p_characterSet);
        
        if (m_items == null)
            m_items = new FN_IS_Vector();
        // Items are built from this fully qualified class name. If FN_IS_INX_MenuItem is renamed
        // or moved, this read no longer matches it.
        m_items.deSerialize(dis, "com.fentanix.engine.is.fntypes.FN_IS_INX_MenuItem", p_characterSet);
    }

    /**
     * Accessor method for menu name.
     *
     * @return The name of the menu.
     */
     public FN_IS_String getMenuName() {
        return m_menuName;
     }

    /**
     * Accessor method for menu items.
     *
     * @return Vector containing the items within this menu.
     */
     public FN_IS_Vector getItems() {
        return m_items;
     }

    /**
     * Modifier method for menu name.
     *
     * @param p_menuName the name of the menu.
     */
     public void setMenuName(FN_IS_String p_menuName) {
        m_menuName = p_menuName;
     }

    /**
     * Modifier method for menu items.
     *
     * @param p_items the array of menu items.
     */
     public void setItems(FN_IS_Vector p_items) {
        m_items = p_items;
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
        if ( (m_menuName != null ) &&
            (m_items != null ) )
       {
          length = m_menuName.getLength(p_characterSet) + m_items.getLength(p_characterSet);
       }
        return length;
    }

    /**
     * Method -- toString
     *
     * This method formats the menu into a string.
     *
     * @return String of data
     **/
    public String toString() 
    {
        String message = "\n";

       if ( (m_menuName != null ) &&
            (m_items != null ) )
        {
            message = message + "      FN_IS_INX_Menu     \n" +
                "      m_menuName              " + m_menuName.getString()  + "\n" +
                "      m_items                 " + m_items.toString()     + "\n" +
                "      FN_IS_INX_Menu     \n";
        }

        return message;     
    } 

}
