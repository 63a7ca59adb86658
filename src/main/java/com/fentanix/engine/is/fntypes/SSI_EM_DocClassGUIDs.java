/*
 * Carries a document class name with its default domain GUID and default object store GUID, all
 * three held as FN_IS_String rather than FN_IS_GUID. It writes or reads them as three consecutive
 * strings in that order. Instances start with all fields null and are filled either through the
 * setters or by deSerialize.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SSI_EM_DocClassGUIDs implements FN_IS_Serializable
{
   private FN_IS_String    m_dclName              = null;
   private FN_IS_String    m_defaultDomainGUID    = null;
   private FN_IS_String    m_defaultObjStoreGUID = null;

   public SSI_EM_DocClassGUIDs()
   {
      super();
   }

//*****************************************************************************
//Public methods
//*****************************************************************************

   public String getDocClassName()
   {
      // Throws NullPointerException until the name has been set or read by deSerialize. The two
      // GUID getters below behave the same way for their fields.
      return(this.m_dclName.getString());
   }
   public void setDocClassName(FN_IS_String a_dclName)
   {
      this.m_dclName = a_dclName;
   }

   public String getDefDomainGUID()
   {
      return(this.m_defaultDomainGUID.getString());
   }
   public void setDefDomainGUID(FN_IS_String a_defaultDomainGUID)
   {
      this.m_defaultDomainGUID = a_defaultDomainGUID;
   }

   public String getDefObjStoreGUID()
   {
      return(this.m_defaultObjStoreGUID.getString());
   }
   public void setDefObjStoreGUID(FN_IS_String a_defaultObjStoreGUID)
   {
      this.m_defaultObjStoreGUID = a_defaultObjStoreGUID;
   }

   public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
   {
      // Unset fields are written as empty strings, so the three-part layout stays fixed. The empty
      // object is kept in the field afterwards.
      if (m_dclName == null)
         m_dclName = new FN_IS_String();
      m_dclName.serialize(dos, charSetEncoding);

      if (m_defaultDomainGUID == null)
         m_defaultDomainGUID = new FN_IS_String();
      m_defaultDomainGUID.serialize(dos, charSetEncoding);

      if (m_defaultObjStoreGUID == null)
         m_defaultObjStoreGUID = new FN_IS_String();
      m_defaultObjStoreGUID.serialize(dos, charSetEncoding);
   }

   public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
   {
      // Reads in the same order serialize writes. An existing field object is reused and
      // deSerialize is called on it; only a null field gets a new one.
      if (m_dclName == null)
         m_dclName = new FN_IS_String();
      m_dclName.deSerialize(dis, charSetEncoding);

      if (m_defaultDomainGUID == null)
         m_defaultDomainGUID = new FN_IS_String();
      m_defaultDomainGUID.deSerialize(dis, charSetEncoding);

      if (m_defaultObjStoreGUID == null)
         m_defaultObjStoreGUID = new FN_IS_String();
      m_defaultObjStoreGUID.deSerialize(dis, charSetEncoding);
   }


   public String toString()
   {
      String message = null;

      // Only the name is checked for null. Without a name the one-line placeholder is returned;
      // otherwise the result has a header line and one labelled line per field.
      if (m_dclName == null)
         message = new String("NULL Doc Class");
      else
         message =
              new String("\n      SSI_EM_DocClassGUIDs    \n" +
                         "      m_dclName               " + m_dclName.getString() + "\n" +
                         "      m_defaultDomainGUID     " + m_defaultDomainGUID.getString() + "\n" +
                         "      m_defaultObjStoreGUID   " + m_defaultObjStoreGUID.getString());

      return (message);
   }
}
