package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Location record for one document: a primary and a secondary surface, each with an ID, an offset
 * and a status, plus page count, original SSN, original doc ID, security and cache name. Every
 * field starts null. serialize and deSerialize replace any null with a default-constructed value
 * and keep it there, so after either call every getter returns non-null.
 */
public class FN_IS_DOC_DocLocationDesc implements FN_IS_Serializable
{
    
    /**
     * The order of these fields is the order serialize writes and deSerialize reads them. A new
     * field has to go in at the same position in both methods, or the stream layout no longer
     * lines up.
     */
    private FN_IS_LongCardinal      m_docID                  = null;
    private FN_IS_LongCardinal      m_primarySurfaceID       = null;
    private FN_IS_LongCardinal      m_primarySurfaceOffSet   = null;
    private FN_IS_Cardinal          m_primaryStatus          = null;
    private FN_IS_LongCardinal      m_secondarySurfaceID     = null;
    private FN_IS_LongCardinal      m_secondarySurfaceOffSet = null;
    private FN_IS_Cardinal          m_secondaryStatus        = null;
    private FN_IS_Cardinal          m_pages                  = null;
    private FN_IS_LongCardinal      m_originalSSN            = null;
    private FN_IS_LongCardinal      m_originaldocID          = null;
    private FN_IS_SEC_AccessRestrictions m_security          = null;
    private FN_IS_ThreePartName     m_cacheName              = null;
    
    /**
     * Constructor
     */
    public FN_IS_DOC_DocLocationDesc()
    {
        // no default args
    }
    
    /**
     * The FN_IS_DOC_DocLocationDesc constructor
     * 
     * @param docID  the ID of a document.
     * @param primarySurfaceID The primary surface ID.
     * @param primarySurfaceOffSet The primary surface offset.
     * @param primaryStatus The primary status.
     * @param secondarySurfaceID The secondary surface ID.
     * @param secondarySurfaceOffSet The secondary surface offset.
     * @param secondaryStatus The secondary status.
     * @param pages  The number of pages in the library document.
     * @param originalSSN  The SSN.
     * @param originaldocID  The library document ID.
	 * @param  security  access for the security classes in the library
	 *         document.
     * @param cacheName The cache name.
     */
    public FN_IS_DOC_DocLocationDesc( FN_IS_LongCardinal docID,
               FN_IS_LongCardinal primarySurfaceID,
               FN_IS_LongCardinal primarySurfaceOffSet,
               FN_IS_Cardinal primaryStatus,
               FN_IS_LongCardinal secondarySurfaceID,
               FN_IS_LongCardinal secondarySurfaceOffSet,
               FN_IS_Cardinal secondaryStatus,
               FN_IS_Cardinal pages,
               FN_IS_LongCardinal originalSSN,
               FN_IS_LongCardinal originaldocID,
			   FN_IS_SEC_AccessRestrictions security,
               FN_IS_ThreePartName cacheName)
    {
        // References are stored as given, nulls included. Nulls are filled in only later, by
        // serialize or deSerialize.
        m_docID                  = docID;
        m_primarySurfaceID       = primarySurfaceID;
        m_primarySurfaceOffSet   = primarySurfaceOffSet;
        m_primaryStatus          = primaryStatus;
        m_secondarySurfaceID     = secondarySurfaceID;
        m_secondarySurfaceOffSet = secondarySurfaceOffSet;
        m_secondaryStatus        = secondaryStatus;
        m_pages                  = pages;
        m_originalSSN            = originalSSN;
        m_originaldocID          = originaldocID;
        m_security				 = security;
        m_cacheName              = cacheName;
    }
    
  
  
    /**
     * serialize
     * 
     * @see com.fentanix.engine.is.fntypes.FN_IS_Serializable#serialize(DataOutputStream,
     *      String)
     */
    public void serialize( DataOutputStream dos,
                           String charSetEncoding ) throws FN_IS_RPCException
    {
        
        // A null member is written as a freshly constructed default, and that default stays in the
        // field. So serialize changes this object: a getter that returned null before the call
        // returns the default after it.
        if( m_docID == null )
            m_docID = new FN_IS_LongCardinal();
        
        // Write FN_IS_LongCardinal
        m_docID.serialize( dos, charSetEncoding );
        
        if( m_primarySurfaceID == null )
            m_primarySurfaceID = new FN_IS_LongCardinal();
        
        // Write FN_IS_LongCardinal
        m_primarySurfaceID.serialize( dos, charSetEncoding );
        
        if( m_primarySurfaceOffSet == null )
            m_primarySurfaceOffSet = new FN_IS_LongCardinal();
        // Write FN_IS_LongCardinal
        m_primarySurfaceOffSet.serialize( dos, charSetEncoding );
        
        if( m_primaryStatus == null )
            m_primaryStatus = new FN_IS_Cardinal();
        // Write FN_IS_Cardinal
        m_primaryStatus.serialize( dos, charSetEncoding );
        
        if( m_secondarySurfaceID == null )
            m_secondarySurfaceID = new FN_IS_LongCardinal();
        
        // Write FN_IS_LongCardinal
        m_secondarySurfaceID.serialize( dos, charSetEncoding );
        
        if( m_secondarySurfaceOffSet == null )
            m_secondarySurfaceOffSet = new FN_IS_LongCardinal();
        
        // Write FN_IS_LongCardinal
        m_secondarySurfaceOffSet.serialize( dos, charSetEncoding );
        
        if( m_secondaryStatus == null )
            m_secondaryStatus = new FN_IS_Cardinal();
        // Write FN_IS_Cardinal
        m_secondaryStatus.serialize( dos, charSetEncoding );
        
        if( m_pages == null )
            m_pages = new FN_IS_Cardinal();
        // Write FN_IS_Cardinal
        m_pages.serialize( dos, charSetEncoding );
        
        if( m_originalSSN == null )
            m_originalSSN = new FN_IS_LongCardinal();
        // Write FN_IS_LongCardinal
        m_originalSSN.serialize( dos, charSetEncoding );
        
        if( m_originaldocID == null )
            m_originaldocID = new FN_IS_LongCardinal();
        // Write FN_IS_LongCardinal
        m_originaldocID.serialize( dos, charSetEncoding );
        
        // Security and cache name are composite types and come after the ten scalar fields in the
        // stream. Their bytes begin only once all the scalar fields are written.
        if( m_security == null )
        	m_security = new FN_IS_SEC_AccessRestrictions();
        
        // Write FN_IS_SEC_AccessRestrictions
        m_security.serialize( dos, charSetEncoding );
        
        if( m_cacheName == null )
            m_cacheName = new FN_IS_ThreePartName();
        
        // Write FN_IS_ThreePartName
        m_cacheName.serialize( dos, charSetEncoding );
        
        
    } // end serialize()
    
    /**
     * deSerialize
     * 
     * @see com.fentanix.engine.is.fntypes.FN_IS_Serializable#deSerialize(DataInputStream,
     *      String)
     */
    public void deSerialize( DataInputStream dis,
                             String charSetEncoding ) throws FN_IS_RPCException
    {
        
        // Reads in the same sequence that serialize writes. A member already held, including one
        // passed to the constructor, is the instance that gets read into; only a null member gets
        // a new instance first. If a read throws partway, the fields before it have already been
        // read into and the fields after it are left as they were.
        if( m_docID == null )
            m_docID = new FN_IS_LongCardinal();
        
        // Read FN_IS_LongCardinal
        m_docID.deSerialize( dis, charSetEncoding );
        
        if( m_primarySurfaceID == null )
            m_primarySurfaceID = new FN_IS_LongCardinal();
        
        // Read FN_IS_LongCardinal
        m_primarySurfaceID.deSerialize( dis, charSetEncoding );
        
        if( m_primarySurfaceOffSet == null )
            m_primarySurfaceOffSet = new FN_IS_LongCardinal();
        // Read FN_IS_LongCardinal
        m_primarySurfaceOffSet.deSerialize( dis, charSetEncoding );
        
        if( m_primaryStatus == null )
            m_primaryStatus = new FN_IS_Cardinal();
        // Read FN_IS_Cardinal
        m_primaryStatus.deSerialize( dis, charSetEncoding );
        
        if( m_secondarySurfaceID == null )
            m_secondarySurfaceID = new FN_IS_LongCardinal();
        
        // Read FN_IS_LongCardinal
        m_secondarySurfaceID.deSerialize( dis, charSetEncoding );
        
        if( m_secondarySurfaceOffSet == null )
            m_secondarySurfaceOffSet = new FN_IS_LongCardinal();
        
        // Read FN_IS_LongCardinal
        m_secondarySurfaceOffSet.deSerialize( dis, charSetEncoding );
        
        if( m_secondaryStatus == null )
            m_secondaryStatus = new FN_IS_Cardinal();
        // Read FN_IS_Cardinal
        m_secondaryStatus.deSerialize( dis, charSetEncoding );
        
        if( m_pages == null )
            m_pages = new FN_IS_Cardinal();
        // Read FN_IS_Cardinal
        m_pages.deSerialize( dis, charSetEncoding );
        
        if( m_originalSSN == null )
            m_originalSSN = new FN_IS_LongCardinal();
        // Read FN_IS_LongCardinal
        m_originalSSN.deSerialize( dis, charSetEncoding );
        
        if( m_originaldocID == null )
            m_originaldocID = new FN_IS_LongCardinal();
        // Read FN_IS_LongCardinal
        m_originaldocID.deSerialize( dis, charSetEncoding );
        
        if( m_security == null )
        	m_security = new FN_IS_SEC_AccessRestrictions();
        
        // Read FN_IS_SEC_AccessRestrictions
        m_security.deSerialize( dis, charSetEncoding );
        
        if( m_cacheName == null )
            m_cacheName = new FN_IS_ThreePartName();
        
        // Read FN_IS_ThreePartName
        m_cacheName.deSerialize( dis, charSetEncoding );
        
    } // end deSerialize()
    
    
    /**
     * getter for m_docID
     * 
     * @return  the FN_IS_LongCardinal instance that stores m_docID.
     */
    public FN_IS_LongCardinal getDocID()
    {
        // Each getter returns the held instance itself, not a copy. A change made through it shows
        // up in this record and in the next serialize.
        return m_docID;
    }
    
    /**
     * getter for m_primarySurfaceID
     * 
     * @return  the FN_IS_LongCardinal instance that stores
     * m_primarySurfaceID.
     */
    public FN_IS_LongCardinal getprimarySurfaceID()
    {
        return m_primarySurfaceID;
    }
    
    /**
     * getter for m_primarySurfaceOffSet
     * 
     * @return  the FN_IS_LongCardinal instance that stores m_primarySurfaceOffSet.
     */
    public FN_IS_LongCardinal getPrimarySurfaceOffSet()
    {
        return m_primarySurfaceOffSet;
    }
    
    /**
     * getter for m_primaryStatus
     * 
     * @return  the FN_IS_Cardinal instance that stores m_primaryStatus.
     */
    public FN_IS_Cardinal getPrimaryStatus()
    {
        return m_primaryStatus;
    }
    
    /**
     * getter for m_secondarySurfaceID
     * 
     * @return  the FN_IS_LongCardinal instance that stores m_secondarySurfaceID.
     */
    public FN_IS_LongCardinal getSecondarySurfaceID()
    {
        return m_secondarySurfaceID;
    }
    
    /**
     * getter for m_secondarySurfaceOffSet
     * 
     * @return  the FN_IS_LongCardinal instance that stores
     * m_secondarySurfaceOffSet.
     */
    public FN_IS_LongCardinal getSecondarySurfaceOffSet()
    {
        return m_secondarySurfaceOffSet;
    }
    
    /**
     * getter for m_secondaryStatus
     * 
     * @return  the FN_IS_Cardinal instance that stores m_secondaryStatus.
     */
    public FN_IS_Cardinal getSecondaryStatus()
    {
        return m_secondaryStatus;
    }
    
    /**
     * getter for m_security
     * 
     * @return  the FN_IS_SEC_AccessRestrictions instance that stores m_security.
     */
    public FN_IS_SEC_AccessRestrictions getSecurity()
    {
        return m_security;
    }
    
    /**
     * getter for m_originalSSN
     * 
     * @return  the FN_IS_LongCardinal instance that stores m_originalSSN.
     */
    public FN_IS_LongCardinal getOriginalSSN()
    {
        return m_originalSSN;
    }
    
    /**
     * getter for m_originaldocID
     * 
     * @return  the FN_IS_LongCardinal instance that stores m_originaldocID.
     */
    public FN_IS_LongCardinal getOriginaldocID()
    {
        return m_originaldocID;
    }
    
    /**
     * getter for m_pages
     * 
     * @return  the FN_IS_Cardinal instance that stores m_pages.
     */
    public FN_IS_Cardinal getPages()
    {
        return m_pages;
    }
    
    /**
     * getter for m_cacheName
     * 
     * @return  the FN_IS_ThreePartName instance that stores
     * m_cacheName.
     */
    public FN_IS_ThreePartName getCacheName()
    {
        return m_cacheName;
    }
    
    /**
     * toString 
     * 
     * @see com.fentanix.engine.is.fntypes.FN_IS_Serializable#toString()
     */
    public String toString()
    {
        // The result is an empty string unless all twelve members are non-null. A record built
        // with any null argument prints nothing until serialize or deSerialize has filled it.
        String message = new String( "" );
        
        if( m_docID != null && 
            m_primarySurfaceID  != null && 
            m_primarySurfaceOffSet != null && 
            m_primaryStatus  != null && 
            m_secondarySurfaceID != null && 
            m_secondarySurfaceOffSet != null && 
            m_secondaryStatus != null && 
            m_pages != null && 
            m_originalSSN != null && 
            m_originaldocID != null && 
            m_security != null &&
            m_cacheName != null )
        {
            // Security prints as its read, write and execute-append access values, separated by
            // commas.
            message = message + ( "\n" + "    FN_IS_DOC_DocLocationDesc \n" +
                                 "      m_docID                 " + m_docID.getLongCardinal() + "\n" +
                                 "      m_primarySurfaceID      " + m_primarySurfaceID.getLongCardinal() + "\n" +
                                 "      m_primarySurfaceOffSet  " + m_primarySurfaceOffSet.getLongCardinal() + "\n" +
                                 "      m_primaryStatus         " + m_primaryStatus.getCardinal() + "\n" +
                                 "      m_secondarySurfaceID    " + m_secondarySurfaceID.getLongCardinal() + "\n" +
                                 "      m_secondarySurfaceOffSet " + m_secondarySurfaceOffSet.getLongCardinal() + "\n" +
                                 "      m_secondaryStatus        " + m_secondaryStatus.getCardinal() + "\n" +
                                 "      m_pages                  " + m_pages.getCardinal() + "\n" +
                                 "      m_originalSSN            " + m_originalSSN.getLongCardinal() + "\n" +
                                 "      m_originaldocID          " + m_originaldocID.getLongCardinal() + "\n" +
                                 "      m_security               " + m_security.getReadAccess().getLongCardinal() + " , " +
                                 m_security.getWriteAccess().getLongCardinal() + " , " +
                                 m_security.getExecuteAppendAccess().getLongCardinal() + " " + "\n" +
                                 "      m_cacheName               " + m_cacheName.getThreePartName() + "\n" +
                                 "      FN_IS_DOC_DocLocationDesc \n" ) ;

        } // end all members != null
        
        return message;
        
    } // end toString()


} // end FN_IS_DOC_DocLocationDesc
