package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The FN_IS_DOC_PageRange is a FileNet Image Services type which is
 * used by FileNet Image Services API calls. Data received from the
 * FN_IS_RPC Server is captured in instances of this class.
 * 
 */
public class FN_IS_DOC_PageRange implements FN_IS_Serializable
{
    /**
     * Fields go into the stream as doc ID, first page, last page, and serialize and deSerialize
     * both use that order.
     */
    private FN_IS_LongCardinal     m_docID         = null;
    private FN_IS_Cardinal         m_firstPage         = null;
    private FN_IS_Cardinal         m_lastPage          = null;
    
    /**
     * The default FN_IS_DOC_PageRange constructor.
     */
    public FN_IS_DOC_PageRange()
    {
        // This space left intentionally blank.
    } // end default constructor
    
    /**
     * The FN_IS_DOC_PageRange constructor.
     * 
     * @param docId docId of folder document to be stored in instance.
     * @param firstPage First page to be stored in instance.
     * @param lastPage Last page to be stored in instance.
     */
    public FN_IS_DOC_PageRange( FN_IS_LongCardinal docId, FN_IS_Cardinal firstPage,
                               FN_IS_Cardinal lastPage )
    {
       
        // References are stored as given. Nothing here checks that first page is not after last
        // page, or that any argument is non-null.
        m_docID   = docId;
        m_firstPage   = firstPage;
        m_lastPage    = lastPage;
        
    } // end FN_IS_DOC_PageRange() constructor
    

    /**
     * serialize 
     * 
     * @see com.fentanix.engine.is.fntypes.FN_IS_Serializable#serialize(DataOutputStream,
     *      String)
     */
    @Override
	public void serialize( DataOutputStream dos, 
                           String charSetEncoding ) throws FN_IS_RPCException
    {

    	// A null member is written as a default instance that is stored back, so serialize leaves
    	// all three fields non-null.
    	if ( m_docID == null )
        {
    		m_docID = new FN_IS_LongCardinal();
        } 

    	m_docID.serialize( dos, 
                                  charSetEncoding );
        
    	if ( m_firstPage == null )
        {
    		m_firstPage = new FN_IS_Cardinal();
        } 

    	m_firstPage.serialize( dos, 
                                charSetEncoding );
        
    	if ( m_lastPage == null )
        {
    		m_lastPage = new FN_IS_Cardinal();
        } 

    	m_lastPage.serialize( dos, 
                               charSetEncoding );
        

    } // end of serialize()
    

    /**
     * deSerialize 
     * 
     * @see com.fentanix.engine.is.fntypes.FN_IS_Serializable#deSerialize(DataInputStream,
     *      String)
     */
    @Override
	public void deSerialize( DataInputStream dis, 
                             String charSetEncoding ) throws FN_IS_RPCException
    {

    	// An existing member is the instance read into; only a null one gets a new instance first.
    	// A default-constructed range can therefore be filled directly from the stream.
    	if ( m_docID == null )
        {
    		m_docID = new FN_IS_LongCardinal();
        } 

    	m_docID.deSerialize( dis, 
                                  charSetEncoding );
        
    	if ( m_firstPage == null )
        {
    		m_firstPage = new FN_IS_Cardinal();
        } 

    	m_firstPage.deSerialize( dis, 
                                charSetEncoding );
        
    	if ( m_lastPage == null )
        {
    		m_lastPage = new FN_IS_Cardinal();
        } 

    	m_lastPage.deSerialize( dis,
                               charSetEncoding );
        
    } // end of deSerialize()
    

    /**
     * setDocID
     * 
     * @param docID The library document ID.
     */
    public void setDocID( FN_IS_LongCardinal docID )
    {
        // Setters take null as well. A null field is filled with a default on the next serialize
        // or deSerialize.
        m_docID = docID;
        
    }
    

    /**
     * setFirstPage
     * 
     * @param firstPage
     * The first page in the range of pages processed.
     */
    public void setFirstPage( FN_IS_Cardinal firstPage )
    {
        m_firstPage = firstPage;
        
    } // end setFirstPage()
    

    /**
     * setLastPage
     * 
     * @param lastPage
     * The last page in the range of pages processed.
     */
    public void setLastPage( FN_IS_Cardinal lastPage )
    {
        m_lastPage = lastPage;
    }
    

    /**
     * getDocID
     * 
     * @return The library document ID.
     */
    public FN_IS_LongCardinal getDocID()
    {
        return m_docID;
    } 
    

    /**
     * getFirstPage
     * 
     * @return The first page in the range of pages processed.
     */
    public FN_IS_Cardinal getFirstPage()
    {
        return m_firstPage;
    }
    

    /**
     * getLastPage
     * 
     * @return The last page in the range of pages processed.
     */
    public FN_IS_Cardinal getLastPage()
    {
        return m_lastPage;
    }
    

    /**
     * toString 
     * 
     * @see com.fentanix.engine.is.fntypes.FN_IS_Serializable#toString()
     */
    @Override
	public String toString()
    {
        String message = new String( "" );

        // The result is empty unless all three members are set.
        if ( m_docID    != null &&
             m_firstPage   != null &&
             m_lastPage    != null )
        {
            message = message + ( "\n" + "    FN_IS_DOC_PageRange   \n" +
                                  "      m_docID               " + m_docID.getLongCardinal() + "\n" +
                                  "      m_firstPage           " + m_firstPage.getCardinal() + "\n" +
                                  "      m_lastPage            " + m_lastPage.getCardinal() + "\n" +
                                  "      FN_IS_DOC_PageRange   \n" );

        } // end all members != null
        
        return message;

    } // end toString()

} // end class FN_IS_DOC_PageRange
