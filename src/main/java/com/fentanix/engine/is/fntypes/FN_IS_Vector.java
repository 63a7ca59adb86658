/*
 * Keeps an ordered list of elements that must all share one runtime class, recorded from the first
 * element, and reads and writes the list as a count followed by each element's own serialized
 * form. Elements are written by casting them to FN_IS_Serializable, so they must implement it.
 * Reading needs the element class name, because the plain deSerialize overload always fails; the
 * named overload creates each element by reflection. getLength sums per-element lengths by
 * dispatching on the recorded class name, and returns 0 for classes it does not list.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class FN_IS_Vector implements FN_IS_Serializable
{
    /**
    * @element-type Object
    */
    private Vector m_Data = null;

    /**
     * Scratch total rebuilt by every getLength call; it carries no meaning between calls.
     */
    private int m_nDataLength = 0;

    /**
     * Fully qualified class name that every element must match. It stays null until the first
     * element arrives through add or deSerialize, or until serialize_body or getLength takes it
     * from the first element.
     */
    private String m_ElementType = null;
    /**
     * Used only as a prefix in log context strings.
     */
    private String m_className = "FN_IS_Vector";


    /**
    * Constructor
    */
    public FN_IS_Vector()
    {
        // The list starts empty but never null, so size, the loops and getVector can read it
        // directly.
        m_Data = new Vector();
    }

    /**
    * Adds any object to FN_IS_Vector. The object must be of the same class
    * as the first element added.
    */
    public void add(Object element) throws FN_IS_RPCException
    {
        // A null element throws NullPointerException here, so add can never store a null.
        Class     elementClass    = element.getClass();
        String    className       = elementClass.getName();


        // The first element fixes the type, and matching is by exact class name, so a subclass of
        // the recorded class is rejected too. Example: after an FN_IS_String has been added,
        // adding an FN_IS_Cardinal throws IS_SSI_5011 and leaves the list unchanged.
        if (m_ElementType == null)
            m_ElementType = className;

        if (className.equals(m_ElementType))
        {
            m_Data.addElement(element);
        }
        else {
            FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5011",null));
            FN_IS_RPC_Logging.writeLog("IS_SSI_5011", rpcEx, m_className+":add()");
            throw rpcEx;
        }
    }

    /**
    * Add element to specified location of FN_IS_Vector.
    */
    public void add(int index, Object element) throws FN_IS_RPCException
    {
        Class     elementClass    = element.getClass();
        String    className       = elementClass.getName();

        if (m_ElementType == null)
            m_ElementType = className;

        // Only negative indexes are rejected here; an index equal to size appends, and a larger
        // one is left to Vector.add, which throws ArrayIndexOutOfBoundsException.
        if (index < 0)
        {
            FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5013",null));
            FN_IS_RPC_Logging.writeLog("IS_SSI_5013", rpcEx, m_className+":elementAt()");
            throw rpcEx;
        }

        if (className.equals(m_ElementType))
        {
            // Inserts at index and shifts the element there, and all later ones, one place to the
            // right.
            m_Data.add(index,element);
        }
        else {
            FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5011",null));
            FN_IS_RPC_Logging.writeLog("IS_SSI_5011", rpcEx, m_className+":add()");
            throw rpcEx;
        }
    }

    /**
    * Serializes data to client.
    */
    public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
    {
        // Writes the element count as an FN_IS_Cardinal and then the elements; the overload below
        // writes an FN_IS_LongCardinal count instead, or no count at all.
        FN_IS_Cardinal elements = new FN_IS_Cardinal(m_Data.size());

        elements.serialize(dos, charSetEncoding);
        serialize_body(dos, charSetEncoding);
    }

    /**
    * Serializes data to client.
    * if flag is true include the length, otherwise do not
    */
    public void serialize(DataOutputStream dos, boolean doSerializeLength, String charSetEncoding) throws FN_IS_RPCException
    {
        // When doSerializeLength is false the stream carries no element count, only the elements
        // back to back.
        if (doSerializeLength)
        {
            FN_IS_LongCardinal elements = new FN_IS_LongCardinal(m_Data.size());

            elements.serialize(dos, charSetEncoding);
        }

        serialize_body(dos, charSetEncoding);

    }

    /**
    * Serializes data to client.
    */
    private void serialize_body(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
    {
        FN_IS_Cardinal elements = new FN_IS_Cardinal(m_Data.size());

        // Fills in the element type from the first element when the list was filled without add,
        // for example through the Vector returned by getVector.
        if ((elements.getCardinal() > 0) && (m_ElementType == null))
        {
            m_ElementType = m_Data.get(0).getClass().getName();
        }


        for (int i = 0; i < elements.getCardinal(); i++) {

            // Each element is cast to FN_IS_Serializable, so an element that does not implement it
            // throws ClassCastException; elements are written in list order with no separators.
            FN_IS_Serializable serializedObject = (FN_IS_Serializable) m_Data.elementAt(i);

            serializedObject.serialize(dos, charSetEncoding);
        }
    }

    /**
     * deSerialize method should never get called.  can not determine type
     */
    public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
    {
        // Always fails with IS_SSI_7001, logging it first: without a class name there is no way to
        // know what to construct for each element.
        FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_7001",null,"deSerialize()"),"IS_SSI_7001");
        FN_IS_RPC_Logging.writeLog("IS_SSI_7001", rpcEx,m_className+"deSerialize()");
        throw rpcEx;
    }
    /**
     * Reads an element count, then that many elements of the named class.
     */
    public void deSerialize(DataInputStream dis, String name, String charSetEncoding) throws FN_IS_RPCException
    {
        FN_IS_Serializable   serializable    = null;
        Object               object          = null;

        // A null name reads nothing and leaves the list unchanged.
        if (name != null)
        {
            try
            {
                // The element count is read first, then the class is loaded by its fully qualified
                // name.
                int elements = FN_IS_RPC_Util.readCardinal(dis);

                Class cls = Class.forName(name);

                // Replaces any recorded element type with the given name. Elements already in the
                // list are kept, and the new ones are appended after them.
                m_ElementType = name;

                for (int count = 0; count < elements; count++)
                {
                    // newInstance needs an accessible no-argument constructor; each new element
                    // then fills itself from the stream in turn, so the elements must be read in
                    // the order they were written.
                    object = cls.newInstance();
                    serializable = (FN_IS_Serializable)object;
                    serializable.deSerialize(dis, charSetEncoding);

                    m_Data.addElement(object);
                }
            }
            catch (Exception exception)
            {
                // Any failure, from an unknown class to a failed cast or read, becomes IS_SSI_5012
                // and is not logged; elements read before the failure stay in the list.
                throw new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5012",null));
            }
        }
    }

    /**
    * Returns FN_IS_Vector
    */
    public Vector getVector()
    {
        // Returns the live internal Vector, so changes made through it skip the type check in add.
        return m_Data;
    }

    /**
    * Returns the summed serialized length of the elements.
    */
    public int getLength(String charSetEncoding)
    {
        // Reset first so that repeated calls do not add to an earlier total.
        m_nDataLength = 0;

       // Takes the type from the first element when none has been recorded; an empty list with no
       // recorded type returns 0.
       if (m_ElementType == null && m_Data.size() > 0)
           m_ElementType = m_Data.get(0).getClass().getName();

       if(m_ElementType != null)
       {

           // Each branch casts every element to the recorded class and adds its getLength, passing
           // charSetEncoding through unchanged. The list holds one class, so one name test covers
           // all elements, and a class not named in any branch contributes 0.
           if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_DOC_IndexValue")) {
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_DOC_IndexValue i_DocIndexValue = (FN_IS_DOC_IndexValue)m_Data.elementAt(i);
                   m_nDataLength += i_DocIndexValue.getLength(charSetEncoding);
               }
           }
           else if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_INX_FolderDesc")) {
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_INX_FolderDesc i_InxFolderDesc = (FN_IS_INX_FolderDesc)m_Data.elementAt(i);
                   m_nDataLength += i_InxFolderDesc.getLength(charSetEncoding);
               }
           }
           else if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_INX_DocClassDesc")) {
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_INX_DocClassDesc i_InxDocClassDesc = (FN_IS_INX_DocClassDesc)m_Data.elementAt(i);
                   m_nDataLength += i_InxDocClassDesc.getLength(charSetEncoding);
               }
           }
           else if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_INX_IndexDesc")) {
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_INX_IndexDesc i_InxIndexDesc = (FN_IS_INX_IndexDesc)m_Data.elementAt(i);
                   m_nDataLength += i_InxIndexDesc.getLength(charSetEncoding);
               }
           }
           else if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_INX_KeyDesc")) {
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_INX_KeyDesc i_InxKeyDesc = (FN_IS_INX_KeyDesc)m_Data.elementAt(i);
                   m_nDataLength += i_InxKeyDesc.getLength(charSetEncoding);
               }
           }
           else if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_INX_Menu")) {
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_INX_Menu i_InxMenu = (FN_IS_INX_Menu)m_Data.elementAt(i);
                   m_nDataLength += i_InxMenu.getLength(charSetEncoding);
               }
           }
           else if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_INX_DocClassIndexDesc")) {
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_INX_DocClassIndexDesc i_InxDocClassIndexDesc = (FN_IS_INX_DocClassIndexDesc)m_Data.elementAt(i);
                   m_nDataLength += i_InxDocClassIndexDesc.getLength(charSetEncoding);
               }
           }
           else if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_INX_DocIndexRec")) {
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_INX_DocIndexRec i_InxDocIndexRec = (FN_IS_INX_DocIndexRec)m_Data.elementAt(i);
                   // FN_IS_INX_DocIndexRec reports its length as an FN_IS_Cardinal, so the int
                   // value is taken from it with getCardinal.
                   m_nDataLength += i_InxDocIndexRec.getLength(charSetEncoding).getCardinal();
               }
           }
           else if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_Cardinal")) {
               // For example, three elements whose getLength each returns 4 give a total of 12.
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_Cardinal i_InxCardinal = (FN_IS_Cardinal)m_Data.elementAt(i);
                   m_nDataLength += i_InxCardinal.getLength(charSetEncoding);
               }
           }
           else if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_LongCardinal")) {
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_LongCardinal i_InxLongCardinal = (FN_IS_LongCardinal)m_Data.elementAt(i);
                   m_nDataLength += i_InxLongCardinal.getLength(charSetEncoding);
               }
           }
           else if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_String")) {
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_String i_InxString = (FN_IS_String)m_Data.elementAt(i);
                   m_nDataLength += i_InxString.getLength(charSetEncoding);
               }
           }
           else if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_INX_FolderPosition")) {
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_INX_FolderPosition i_InxFolderPosition = (FN_IS_INX_FolderPosition)m_Data.elementAt(i);
                   m_nDataLength += i_InxFolderPosition.getLength(charSetEncoding);
               }
           }
           else if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_INX_KeyCondition")) {
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_INX_KeyCondition i_InxKeyCondition = (FN_IS_INX_KeyCondition)m_Data.elementAt(i);
                   m_nDataLength += i_InxKeyCondition.getLength(charSetEncoding);
               }
           }
           else if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_INX_Filter")) {
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_INX_Filter i_InxFilter = (FN_IS_INX_Filter)m_Data.elementAt(i);
                   m_nDataLength += i_InxFilter.getLength(charSetEncoding);
               }
           }
           else if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_INX_FilterOp")) {
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_INX_FilterOp i_InxFilterOp = (FN_IS_INX_FilterOp)m_Data.elementAt(i);
                   m_nDataLength += i_InxFilterOp.getLength(charSetEncoding);
               }
           }
           else if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_INX_IndexValue")) {
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_INX_IndexValue i_InxIndexValue = (FN_IS_INX_IndexValue)m_Data.elementAt(i);
                   m_nDataLength += i_InxIndexValue.getLength(charSetEncoding);
               }
           }
           else if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_INX_IndexChoice")) {
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_INX_IndexChoice i_InxIndexChoice = (FN_IS_INX_IndexChoice)m_Data.elementAt(i);
                   m_nDataLength += i_InxIndexChoice.getLength(charSetEncoding);
               }
           }
           else if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_INX_MenuItem")) {
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_INX_MenuItem i_InxMenuItem = (FN_IS_INX_MenuItem)m_Data.elementAt(i);
                   m_nDataLength += i_InxMenuItem.getLength(charSetEncoding);
               }
           }
           else if (m_ElementType.equals("com.fentanix.engine.is.fntypes.FN_IS_LongCardinal")) {
               for (int i = 0; i< m_Data.size(); i++)
               {
                   FN_IS_LongCardinal i_InxFolderId = (FN_IS_LongCardinal)m_Data.elementAt(i);
                   m_nDataLength += i_InxFolderId.getLength(charSetEncoding);
               }
           }

       }
        return m_nDataLength;
    }

    /**
    * Returns the size of this vector
    */
    public int size() {
        return m_Data.size();
    }

    /**
    * Returns the object from the vector at Specified location.
    */
    public Object elementAt(int index) throws FN_IS_RPCException
    {
         // Only the upper bound is checked here; a negative index reaches Vector.elementAt, which
         // throws ArrayIndexOutOfBoundsException rather than FN_IS_RPCException.
         if (index >= m_Data.size())
         {
            FN_IS_RPCException rpcEx = new FN_IS_RPCException(FN_IS_RPC_LocaleException.findMessage("IS_SSI_5013",null));
            FN_IS_RPC_Logging.writeLog("IS_SSI_5013", rpcEx, m_className+":elementAt()");
            throw rpcEx;
         }

        return m_Data.elementAt(index);
    }

     public String toString()
    {
        String message = "";

        // Concatenates each element's toString with no separator, so an empty list gives an empty
        // string.
        for (int count = 0; count < getVector().size(); count++)
        {
            message	+= (getVector().elementAt(count)).toString() ;
        }

        return message;
    }
}
