package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
   This class encapsulates description objects.
*/

public class FN_IS_CSM_ObjectDesc implements FN_IS_Serializable
{
    private FN_IS_LongCardinal m_SSN = null;

    private FN_IS_LongCardinal m_docId = null;

    private FN_IS_Cardinal m_pageNumber = null;

    /**
        Default Constructor.
    */
    public FN_IS_CSM_ObjectDesc()
    {
    }
    
    /**
        @param ssn 
        @param docId
        @param pageNumber
        Param Constructor
    */
    public FN_IS_CSM_ObjectDesc(FN_IS_LongCardinal ssn,
                                FN_IS_LongCardinal docId,
                                FN_IS_Cardinal  pageNumber)
    {
        // Keeps the given references. Null ones become zero-valued defaults on the first serialize
        // or deSerialize.
        m_SSN = ssn;
        m_docId = docId;
        m_pageNumber = pageNumber;
    }
    
    /**
        @param dos Data Stream Output
        @param charSetEncoding CharSetEncoding
        This method is used to serialize the object
    */
    public void serialize(DataOutputStream dos,String charSetEncoding) throws FN_IS_RPCException
    {
        // Wire order is SSN, docId, pageNumber, and deSerialize must read in the same order. Null
        // fields are filled with defaults that remain set afterwards.
        if(m_SSN == null)
        {
            m_SSN = new FN_IS_LongCardinal();
        }
        m_SSN.serialize(dos,charSetEncoding);
        if(m_docId == null)
        {
            m_docId = new FN_IS_LongCardinal();
        }
        m_docId.serialize(dos,charSetEncoding);
        if(m_pageNumber == null)
        {
            m_pageNumber = new FN_IS_Cardinal();
        }
        m_pageNumber.serialize(dos,charSetEncoding);
    }

    /**
        @param dis Data Stream Input
        @param charSetEncoding CharSetEncoding
        This method is used to deserialize the object
    */
    public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
    {   
        // Reuses existing field objects, so objects handed to the constructor or setters are
        // overwritten with the read values.
        if(m_SSN ==null)
        {
            m_SSN = new FN_IS_LongCardinal();
        }
        m_SSN.deSerialize(dis,charSetEncoding);
        if(m_docId == null)
        {
            m_docId = new FN_IS_LongCardinal();
        }
        m_docId.deSerialize(dis,charSetEncoding);
        if(m_pageNumber == null)
        {
            m_pageNumber = new FN_IS_Cardinal();
        }
        m_pageNumber.deSerialize(dis,charSetEncoding);
    }

    /**
        @param SSN 
        Sets the SSN for the Object Descriptor.
    */
    public void setSSN(FN_IS_LongCardinal SSN)
    {
        m_SSN = SSN;
    }
 
    /**
        @param docId 
        Sets the DocId.
    */
    public void setDocId(FN_IS_LongCardinal docId)
    {
        m_docId = docId;
    }
    
    /**
        @param pageNum 
        Sets the PageNumber.
    */
    public void setPageNumber(FN_IS_Cardinal pageNum)
    {
        m_pageNumber = pageNum;
    }

    /**
        returns the SSN for the Object Descriptor.
    */
    public FN_IS_LongCardinal getSSN()
    {
        return m_SSN;
    }

    /**
        returns the Document Id.
    */
    public FN_IS_LongCardinal getDocId()
    {
        return m_docId;
    }

    /**
        returns Page Number.
    */
    public FN_IS_Cardinal getPageNumber()
    {
        return m_pageNumber;
    }

    /**
        returns the length of the object.
    */
    public int getLength(String charSetEncoding)
    {
        // Sum of the three field lengths. All three must be non-null, as they are after serialize
        // or deSerialize.
        int length=0;
        length+=m_docId.getLength(charSetEncoding);
        length+=m_pageNumber.getLength(charSetEncoding);
        length+=m_SSN.getLength(charSetEncoding);
        return length;
    }

    /**
        Overridden toString()
    */
    public String toString()
    {
        String message="";
        // Returns an empty string unless all three fields are set.
        if((m_SSN == null)||
           (m_docId == null)||
           (m_pageNumber == null))
        {
            return message;
        }

        message+="\n    FN_IS_CSM_ObjectDesc  \n";
        message+="      m_SSN                 " + m_SSN.getLongCardinal() + "\n";
        message+="      m_docId               " + m_docId.getLongCardinal() + "\n";
        message+="      m_pageNumber          " + m_pageNumber.getCardinal() + "\n";
        message+="      FN_IS_CSM_ObjectDesc  \n";
        return message;
    }

}
