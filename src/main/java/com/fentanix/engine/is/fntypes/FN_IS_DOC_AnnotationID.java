package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
   This class encapsulates the Annotation ID object.
*/

public class FN_IS_DOC_AnnotationID implements FN_IS_Serializable
{
    /**
     * Holds two LongCardinals by default. Whatever length the array has sets the count written and
     * read.
     */
    private FN_IS_LongCardinal m_annotationid[] = null ;
    
    /**
        Default Constructor.
    */
    public FN_IS_DOC_AnnotationID()
    {
    }

    /**
    Explicit Constructor of the FN_IS_DOC_AnnotationID class
    @param annotationid will hold the pointer to memory allocated
        earlier for storing the AnnotationID(FN_IS_LongCardinal * 2)
    
    */
    public FN_IS_DOC_AnnotationID(FN_IS_LongCardinal annotationid[] )
    {
        // Keeps the array reference, and its length decides how many values go on the stream.
        m_annotationid = annotationid;
    }

    /**
        @params dos Output Data Stream
        @params charSetEncoding - Character set encoding
        Calling this method ends up writing all the object attributes onto the Data Stream
    */
    public void serialize(DataOutputStream dos,String charSetEncoding) throws FN_IS_RPCException
    {
        // A null array is sent as two zero LongCardinals, and those defaults stay set afterwards.
        if (m_annotationid == null)
        {
            m_annotationid = new FN_IS_LongCardinal[2];
            for( int count = 0; count<m_annotationid.length; count++)
            {
                m_annotationid[count] =  new FN_IS_LongCardinal(0L);
            }
        }
        for( int count = 0; count<m_annotationid.length; count++)
            m_annotationid[count].serialize(dos,charSetEncoding);

        return;
    }
    
    /**
        @param dis Input DataStream
        @param charSetEncoding - CharSetEncoding
        Calling this method reads all the object attributes from the DataStream.
    */
    public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
    {   
        if (m_annotationid == null)
        {
            m_annotationid = new FN_IS_LongCardinal[2];
        }
        // Every element is replaced by a fresh object before reading, so the LongCardinals held
        // earlier are not overwritten. The array itself is reused, and its length sets how many
        // values are read.
        for( int count = 0; count<m_annotationid.length; count++)
            m_annotationid[count] =  new FN_IS_LongCardinal(0L); 
        for( int count = 0; count<m_annotationid.length; count++)
            m_annotationid[count].deSerialize(dis,charSetEncoding);
    }

    public FN_IS_LongCardinal[] getAnnotationID()
    {
        return m_annotationid;
    }

    public void setAnnotationID(FN_IS_LongCardinal annotationid[])
    {
        m_annotationid = annotationid;
    }

    public int getLength(String charSetEncoding)
    {
        int length = 0;
        // A null array counts as the two zero LongCardinals that serialize writes.
        if( m_annotationid != null )
        {
            for( int count = 0; count<m_annotationid.length; count++)
            {
                length+= m_annotationid[count].getLength(charSetEncoding);
            }
        }
        else
        {
            length = 2 * new FN_IS_LongCardinal(0L).getLength(charSetEncoding);
        }
        return length;
    }

    public String toString()
    {
        // A null array yields a single space, not an empty string.
        String message = " ";
        if( m_annotationid != null)
        {
            message = "\nFN_IS_DOC_AnnotationID:\n";
            for( int count = 0; count < m_annotationid.length; count++)
            {
                message += "m_annotationid["+count+"]="+m_annotationid[count] + "\n";
            }
        }
        return( message );
    }

    /**
    * compares two annotation ids for equvalence
    * @param obj the object containing the annotation id to comapre against this one.
    * @return true if equivalent
    */
    public boolean isEquivalent( Object obj)
    {
        if( obj == null)
            return false;
        if( obj instanceof FN_IS_DOC_AnnotationID )
        {
            FN_IS_DOC_AnnotationID objAnnotationID = (FN_IS_DOC_AnnotationID) obj;
            FN_IS_LongCardinal[] annotationid =objAnnotationID.getAnnotationID();
            // Only the first two entries are compared, so both IDs must hold arrays of at least
            // two elements. A null entry on either side makes them unequal.
            if ( annotationid[0] == null || m_annotationid[0] == null || 
		                        annotationid[1] == null || m_annotationid[1] == null)
                return false;
            if (   ( annotationid[0].isEquivalent(m_annotationid[0])) && 
                        (annotationid[1].isEquivalent(m_annotationid[1]) ) )
                        return true;
            else
                return false;
        }
        else
        {
            return false;
        }
    }
}
