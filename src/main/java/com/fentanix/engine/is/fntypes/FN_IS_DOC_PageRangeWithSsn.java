package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The FN_IS_DOC_PageRangeWithSsn is a FileNet Image Services type which is
 * used by FileNet Image Services API calls. Data received from the
 * FN_IS_RPC Server is captured in instances of this class.
 * 
 */
public class FN_IS_DOC_PageRangeWithSsn implements FN_IS_Serializable
{
    /**
     * The same page-range data as FN_IS_DOC_PageRange, with an SSN added. The default constructor
     * leaves all four fields null.
     */
    private FN_IS_LongCardinal     m_SSN           = null;
    private FN_IS_LongCardinal     m_docID         = null;
    private FN_IS_Cardinal         m_firstPage         = null;
    private FN_IS_Cardinal         m_lastPage          = null;
    
    /**
     * The default FN_IS_DOC_PageRangeWithSsn constructor.
     */
    public FN_IS_DOC_PageRangeWithSsn()
    {
        // This space left intentionally blank.
    } // end default constructor
    
    /**
     * The FN_IS_DOC_PageRangeWithSsn constructor.
     * 
     * @param SSN SSN of folder document to be stored in instance.
     * @param docId docId of folder document to be stored in instance.
     * @param firstPage First page to be stored in instance.
     * @param lastPage Last page to be stored in instance.
     */
    public FN_IS_DOC_PageRangeWithSsn( FN_IS_LongCardinal SSN, FN_IS_LongCardinal docId, FN_IS_Cardinal firstPage,
                               FN_IS_Cardinal lastPage )
    {
        // References are stored as given, with no null check and no check that first page is not
        // after last page.
        m_SSN = SSN;
        m_docID   = docId;
        m_firstPage   = firstPage;
        m_lastPage    = lastPage;
        
    } // end FN_IS_DOC_PageRangeWithSsn() constructor
    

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

    	// Nothing is defaulted here. Every field must be non-null before this call, or a
    	// NullPointerException is thrown, possibly after earlier fields have already gone into the
    	// stream.
        m_SSN.serialize( dos,
                                  charSetEncoding );
    	m_docID.serialize( dos,
                                  charSetEncoding );

    	m_firstPage.serialize( dos, 
                                charSetEncoding );
        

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

        // Nothing is created here either. On an instance from the default constructor, the first
        // read throws NullPointerException, so all four fields must first be set through the
        // four-argument constructor or the setters.
        m_SSN.deSerialize( dis, 
                           charSetEncoding );
        m_docID.deSerialize( dis, 
                             charSetEncoding );                      


    	m_firstPage.deSerialize( dis, 
                                charSetEncoding );
        

    	m_lastPage.deSerialize( dis,
                               charSetEncoding );
        
    } // end of deSerialize()
    

    /**
     * setSSN
     * 
     * @param SSN The library document SSN.
     */
    public void setSSN( FN_IS_LongCardinal SSN )
    {
        // Setters take null as well. A null left in any field makes the next serialize or
        // deSerialize throw.
        m_SSN = SSN;
        
    }

    /**
     * setDocID
     * 
     * @param docID The library document ID.
     */
    public void setDocID( FN_IS_LongCardinal docID )
    {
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
     * getSSN
     * 
     * @return The library document SSN.
     */
    public FN_IS_LongCardinal getSSN()
    {
        // Getters return the held instance itself, so a change made through it reaches this object
        // and the next serialize.
        return m_SSN;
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

        // The result is empty unless all four members are set.
        if ( m_SSN      != null &&
             m_docID    != null &&
             m_firstPage   != null &&
             m_lastPage    != null )
        {
            message = message + ( "\n" + "    FN_IS_DOC_PageRange   \n" +
                                  "      m_SSN                 " + m_SSN.getLongCardinal() + "\n" +
                                  "      m_docID               " + m_docID.getLongCardinal() + "\n" +
                                  "      m_firstPage           " + m_firstPage.getCardinal() + "\n" +
                                  "      m_lastPage            " + m_lastPage.getCardinal() + "\n" +
                                  "      FN_IS_DOC_PageRange   \n" );

        } // end all members != null
        
        return message;

    } // end toString()

} // end class FN_IS_DOC_PageRangeWithSsn
