package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Pairs an index name with its value. The stream form is the name followed by the value, and
 * serialize and deSerialize keep that order.
 */
public class FN_IS_DOC_IndexValue implements FN_IS_Serializable
{
    private FN_IS_String         m_indexName = null;
    private FN_IS_INX_IndexChoice m_value = null;
    private int length = 0;
    
    /**
     * The default FN_IS_DOC_IndexValue constructor.
     */
    public FN_IS_DOC_IndexValue()
    {
        // This space left intentionally blank.
    } // end default constructor
    
    /**
     * The FN_IS_DOC_IndexValue constructor.
     * 
     * @param indexName Index name to be stored in instance.
     * @param value Index value to be stored in instance.
     */
    public FN_IS_DOC_IndexValue( FN_IS_String indexName, FN_IS_INX_IndexChoice value )
    {
        
        m_indexName = indexName;
        m_value = value;
        
    } // end FN_IS_DOC_IndexValue() constructor
    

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

    	// A null name or value is replaced by a default instance that stays in the field, so
    	// serialize leaves both members non-null.
    	if ( m_indexName == null )
        {
    		m_indexName = new FN_IS_String();
        } 

    	m_indexName.serialize( dos, 
                                  charSetEncoding );

    	if( m_value == null )
    		m_value = new FN_IS_INX_IndexChoice();

    	m_value.serialize(dos, charSetEncoding);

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
    	if ( m_indexName == null )
    	{
    		m_indexName = new FN_IS_String();
        } 
    	
        m_indexName.deSerialize( dis, 
                                  charSetEncoding );
        
        if( m_value == null )
    		m_value = new FN_IS_INX_IndexChoice();
        
        m_value.deSerialize( dis, charSetEncoding );
        
    } // end of deSerialize()
    


    /**
     * setIndexName 
     * 
     * @param indexName
     * The name of the index
     */
    public void setIndexName( FN_IS_String indexName )
    {
        m_indexName = indexName;
        
    } // end setIndexName


    /**
     * setIndexValue
     * 
     * @param value The IndexValue object.
     */
    public void setIndexValue( FN_IS_INX_IndexChoice value )
    {
        m_value = value;
        
    } // end setIndexValue()
    

    /**
     * getIndexName
     * 
     * @return The index name.
     */
    public FN_IS_String getIndexName()
    {
        return m_indexName;
    }


    /**
     * getIndexValue
     * 
     * @return The index value.
     */
    public FN_IS_INX_IndexChoice getIndexValue()
    {
        return m_value;
    }
    
    /**
     * get length
     *             
     * @return int - The length of serialized data.
     */
    public int getLength( String charSetEncoding )
    {
        // Only the value's own length is taken from the members; the name's length never enters
        // the sum.
        int length = 0;
        // Without both members the result is just the fixed 22. For example, a value reporting 10
        // gives 32, and a missing name or value gives 22.
        if( m_indexName!=null && m_value!=null )
        {
        	length = m_value.getLength(charSetEncoding);
        }
        // fixed size added on top of the value's length
        length+=22;
        return length;
    } // end getLength

    /**
     * toString 
     * 
     * @see com.fentanix.engine.is.fntypes.FN_IS_Serializable#toString()
     */
    @Override
	public String toString()
    {
        String message = new String( "" );

        // The result is empty unless both members are set. The value's own toString is nested
        // under the name.
        if ( m_indexName    != null &&
             m_value          != null )
        {
            message = message + ( "\n" + "    FN_IS_DOC_IndexValue  \n" +
                                  "      m_indexName           " + m_indexName.getString() + "\n" +
                                  "      m_value               " + "\n" +
                                  m_value.toString() + "\n" +
                                  "      FN_IS_DOC_IndexValue  \n" );

        } // end all members != null
        
        return message;

    } // end toString()

} // end class FN_IS_DOC_IndexValue
