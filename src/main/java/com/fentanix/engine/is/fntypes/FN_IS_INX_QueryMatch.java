package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * This class contains output information for the result of the fetch:<BR>
 * a folder number and the data record found.<BR>
 */
public class FN_IS_INX_QueryMatch implements FN_IS_Serializable
{
    // m_folderId           unsigned long (FN_IS_LongCardinal)
    private FN_IS_LongCardinal      m_folderId  = null;
    // m_dir                FN_IS_INX_DocIndexRec
    private FN_IS_INX_DocIndexRec   m_dir       = null;

 //constructor
    public FN_IS_INX_QueryMatch()
    {
    }

    /**
     * Serializing is not supported; always throws
     *
     * @param   dos             Output stream for serializing
     * @param   charSetEncoding CharSet encoding (Java)
     *
     * @throws FN_IS_RPCException always
     */
    public void serialize( DataOutputStream    dos,
                           String              charSetEncoding) throws  FN_IS_RPCException
    {
      // throw exception as this is default operation

      FN_IS_RPCException rpcEx = new FN_IS_RPCException (FN_IS_RPC_LocaleException.findMessage("IS_SSI_7001",
                                                                                               null,
                                                                                               "serialize()"),
                                                                                               "IS_SSI_7001");
      // This type is only received, so serialize() logs and always throws.
      FN_IS_RPC_Logging.writeLog("", rpcEx);
      throw rpcEx;
     }


    /**
     * Deserialize from a received stream
     *
     * @param   dis             Input stream to read from
     * @param   charSetEncoding CharSet encoding (Java)
     *
     * @throws FN_IS_RPCException
     */
    public void deSerialize( DataInputStream    dis,
                             String             charSetEncoding)   throws  FN_IS_RPCException
    {
        // The folder id is read before the index record because that is the wire order. An object
        // left from an earlier call is reused and overwritten in place, so a reference obtained
        // from a getter before this call sees the new values.
        if(m_folderId != null)
        {
           m_folderId.deSerialize(dis, charSetEncoding);
        }
        else
        {
          m_folderId = new FN_IS_LongCardinal();
          m_folderId.deSerialize(dis, charSetEncoding);
        }

        if(m_dir != null)
        {
           m_dir.deSerialize(dis, charSetEncoding);
        }
        else
        {
          m_dir = new FN_IS_INX_DocIndexRec();
          m_dir.deSerialize(dis, charSetEncoding);
        }
    }

    /**
     * getFolderId
     *
     * @return Folder id
     */
    public FN_IS_LongCardinal getFolderId()
    {
		// This returns null until deSerialize() has run.
		return m_folderId;
    }


    /**
     * getDir()
     *
     * @return Output result for the find
     */
    public FN_IS_INX_DocIndexRec getDir()
    {
		return m_dir;
    }


    /**
     * getLength
     *
     * @param  charSetEncoding  CharSet encoding (Java)
     *
     * @return The number of bytes in the serialized form, or 0 if a member is unset
     */
    public int getLength(String charSetEncoding)
    {
      int length = 0;
      // This returns 0 until both members are read. The record's size comes from getByteLength(),
      // not getLength(). The folder id always adds 4.
      if(m_dir != null && m_folderId != null)
      {
        length = m_folderId.getLength(charSetEncoding) +
                 m_dir.getByteLength(charSetEncoding);
      }

      return length;
    }

	//toString
	public String toString()
	{
		String message = "\n";

    // Before deSerialize() has run, the result is only a newline.
    if(m_dir != null && m_folderId != null)
    {
			message = message +
			          "\n      FN_IS_INX_QueryMatch  \n" +
                "      m_folderId              " + m_folderId.toString() + "\n" +
			          "      m_dir                   " + m_dir.toString() + "\n" +
			          "      FN_IS_INX_QueryMatch     \n";
    }

		return message;
	}
}
