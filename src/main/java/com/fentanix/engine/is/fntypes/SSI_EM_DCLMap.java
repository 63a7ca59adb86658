/*
 * Pairs a domain and an object store, each given by name and GUID, with a list of integer document
 * class IDs. It writes or reads that mapping as five consecutive parts: domain name, domain GUID,
 * store name, store GUID, then the ID vector. The constructor wraps the plain strings and ints in
 * the FN_IS wire types. serialize and deSerialize visit the fields in the same order, so a written
 * map reads back field for field.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SSI_EM_DCLMap implements FN_IS_Serializable
{
  private FN_IS_String        m_CEdomainName       = null;
  private FN_IS_GUID          m_CEdomainGUID       = null;
  private FN_IS_String        m_CEobjectStoreName  = null;
  private FN_IS_GUID          m_CEobjectStoreGUID  = null;
  private FN_IS_Vector        m_ISDCL              = null;

  /**
   * Any FN_IS_RPCException raised while wrapping the values is logged under IS_SSI_8405 and
   * rethrown as SSI_Exception, so callers only see SSI_Exception.
   */
  public SSI_EM_DCLMap( String CEdomainName, 
                        String CEdomainGUID,
                        String CEobjectStoreName, 
                        String CEobjectStoreGUID,
                        int[]  ISdocClassIDs ) throws SSI_Exception
  {
    super();

    try
    {
      m_CEdomainName      = new FN_IS_String(CEdomainName);
      m_CEdomainGUID      = new FN_IS_GUID(CEdomainGUID);
      m_CEobjectStoreName = new FN_IS_String(CEobjectStoreName);
      m_CEobjectStoreGUID = new FN_IS_GUID(CEobjectStoreGUID);

      m_ISDCL  = new FN_IS_Vector ();
    }
    catch (FN_IS_RPCException rpce)
    {
      SSI_Exception ex = new SSI_Exception("SSI_EM_DCLMap add doc classes failure");
      FN_IS_RPC_Logging.writeLog ("IS_SSI_8405",
                                  ex,
                                  "SSI_EM_DCLMap add doc classes failure");
      throw ex;
    }

    // A null ISdocClassIDs fails here with NullPointerException, and an empty array leaves the
    // vector empty. Each ID becomes one FN_IS_Cardinal kept in array order; for example, {7, 12}
    // gives a two-element vector holding 7 then 12.
    int dCLcount = ISdocClassIDs.length;
    int counter  = 0;
    while ( counter < dCLcount )
    {
      try
      {
        m_ISDCL.add (new FN_IS_Cardinal(ISdocClassIDs[counter]));
      }
      catch (FN_IS_RPCException rpce)
      {
        SSI_Exception ex = new SSI_Exception("SSI_EM_DCLMap add doc classes failure");
        FN_IS_RPC_Logging.writeLog ("IS_SSI_8405",
                                    ex,
                                    "SSI_EM_DCLMap add doc classes failure");
        throw ex;
      }
      counter++;
    }
  }

//*****************************************************************************
//  Public methods
//*****************************************************************************

  public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
  {
    // Null fields are replaced by empty defaults, so each of the five parts is still written and
    // the positions a reader expects stay aligned. The default then stays in the field.
    if (m_CEdomainName == null)
      m_CEdomainName = new FN_IS_String();
    m_CEdomainName.serialize(dos, charSetEncoding);

    if (m_CEdomainGUID == null)
      m_CEdomainGUID = new FN_IS_GUID();
    m_CEdomainGUID.serialize(dos, charSetEncoding);

    if (m_CEobjectStoreName == null)
      m_CEobjectStoreName = new FN_IS_String();
    m_CEobjectStoreName.serialize(dos, charSetEncoding);

    if (m_CEobjectStoreGUID == null)
      m_CEobjectStoreGUID = new FN_IS_GUID();
    m_CEobjectStoreGUID.serialize(dos, charSetEncoding);

    if (m_ISDCL == null)
      m_ISDCL = new FN_IS_Vector();
    // The vector is written after the four identity fields, which matches the position deSerialize
    // reads it from.
    m_ISDCL.serialize(dos, true, charSetEncoding);
  }

  public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
  {
    if (m_CEdomainName == null)
      m_CEdomainName = new FN_IS_String();
    m_CEdomainName.deSerialize(dis, charSetEncoding);

    if (m_CEdomainGUID == null)
      m_CEdomainGUID = new FN_IS_GUID();
    m_CEdomainGUID.deSerialize(dis, charSetEncoding);

    if (m_CEobjectStoreName == null)
      m_CEobjectStoreName = new FN_IS_String();
    m_CEobjectStoreName.deSerialize(dis, charSetEncoding);

    if (m_CEobjectStoreGUID == null)
      m_CEobjectStoreGUID = new FN_IS_GUID();
    m_CEobjectStoreGUID.deSerialize(dis, charSetEncoding);

    if (m_ISDCL == null)
      m_ISDCL = new FN_IS_Vector();
    // The class name passed here tells the vector which type to rebuild each element as, matching
    // the FN_IS_Cardinal entries the constructor adds.
    m_ISDCL.deSerialize(dis, "com.fentanix.engine.is.fntypes.FN_IS_Cardinal", charSetEncoding);
  }
}
