/*
 * Holds a list of index values preceded by a byte-length cardinal, and writes and reads them in
 * that order. On reading, the entries are built as FN_IS_DOC_IndexValue. serialize refuses lists
 * longer than 255 entries with a logged IS_SSI_5315 exception. The length is written as stored and
 * is never derived from the list.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FN_IS_DOC_DocIndexRec implements FN_IS_Serializable
{
  private FN_IS_Cardinal  m_bytelength = null;
  private FN_IS_Vector    m_indexes    = null;  
  
  public FN_IS_DOC_DocIndexRec()
  {
  }
  
  public FN_IS_DOC_DocIndexRec(FN_IS_Cardinal length, FN_IS_Vector indexes)
  {
    m_bytelength  = length;
    m_indexes     = indexes;
  }

  public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
  {
    // The length is written before the size check, so an oversized list still leaves the length
    // cardinal in the stream when the exception is thrown.
    if(m_bytelength==null)
      m_bytelength= new FN_IS_Cardinal();
    m_bytelength.serialize(dos,charSetEncoding);
    if(m_indexes==null)
      m_indexes= new FN_IS_Vector();
    // at most 255 index values may be sent
    if(m_indexes.getVector().size() > 255)
    {
    	// For example, 255 entries pass and 256 fail here, and in that case the list itself is not
    	// written.
    	FN_IS_RPCException rpcEx = new FN_IS_RPCException(
      FN_IS_RPC_LocaleException.findMessage("IS_SSI_5315",null),"IS_SSI_5315");
      FN_IS_RPC_Logging.writeLog(" " , rpcEx);
      throw rpcEx; 
    }
    m_indexes.serialize(dos,charSetEncoding);
  }
  
  public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
  {
    if(m_bytelength==null)
      m_bytelength= new FN_IS_Cardinal();
    m_bytelength.deSerialize(dis,charSetEncoding);
    if(m_indexes==null)
      m_indexes= new FN_IS_Vector();
    // No 255-entry limit is checked when reading. Whatever count the stream carries is accepted.
    m_indexes.deSerialize(dis,"com.fentanix.engine.is.fntypes.FN_IS_DOC_IndexValue",charSetEncoding);
  }
  
  public void setByteLength(FN_IS_Cardinal length)
  {
    m_bytelength = length;
  }
  
  public void setIndexes(FN_IS_Vector indexes)
  {
    m_indexes = indexes;
  }  
  
  public FN_IS_Cardinal getByteLength()
  {
    return(this.m_bytelength);
  }
  
  public FN_IS_Vector getIndexes()
  {
    return(this.m_indexes);
  }
  
  public String toString()
  {
  	String message = "";
  	// Both parts must be set or the result is empty. Each entry prints through its own toString on
  	// its own line.
  	if (m_indexes != null && m_bytelength != null)

	{	 	          
		message = message + 
		'\n' +"      " + "FN_IS_DOC_DocIndexRec  "  + 
		'\n' +"      " + "m_bytelength            "  + m_bytelength.getCardinal() + 
		'\n' ;
		for(int count = 0; count < (m_indexes.getVector()).size() ; count++)
		{
		 	message = message +
			((FN_IS_Serializable)(m_indexes.getVector()).elementAt(count)).toString() + '\n';			
		}       
		message = message +
		"      " + "FN_IS_DOC_DocIndexRec       " + '\n' ;	
	}
  	return (message);
  }
  

	
}
