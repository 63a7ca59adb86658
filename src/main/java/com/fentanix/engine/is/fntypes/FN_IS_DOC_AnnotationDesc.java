package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.ssi.SSI_Handle;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
   This class encapsulates the annotation description object.
*/
public class FN_IS_DOC_AnnotationDesc implements FN_IS_Serializable
{

    private FN_IS_LongCardinal m_DocId = null ;
    
    private FN_IS_Cardinal m_PageNumber = null ;

    private FN_IS_DOC_AnnotationID m_AnnotationID = null;

    private FN_IS_Time m_Created =null;

    private FN_IS_Time m_Modified = null ;
    
    private FN_IS_SEC_AccessRestrictions m_Security = null ;
   
    private FN_IS_String m_Annotation = null ;

    //Handle of the data item
    private SSI_Handle m_handle = null;

    /**
        Default Constructor.
    */
    public FN_IS_DOC_AnnotationDesc()
    {
    }    

    /**
        @param docid
        @param pagenumber 
        @param annotationid
        @param created
	    @param modified
	    @param security
	    @param annotation
        Param Constructor.
    */
    public FN_IS_DOC_AnnotationDesc(    FN_IS_LongCardinal docid,
                                        FN_IS_Cardinal pagenumber,
                                        FN_IS_DOC_AnnotationID annotationid,
                                        FN_IS_Time created,
                                        FN_IS_Time modified,
                                        FN_IS_SEC_AccessRestrictions security,
                                        FN_IS_String  annotation)
    {   
        // Keeps the given references. Null ones become defaults on the first serialize or
        // deSerialize. The handle is not set here.
        m_DocId = docid;
        m_PageNumber = pagenumber;
        m_AnnotationID = annotationid;
        m_Created = created;
        m_Modified = modified;
        m_Security = security;
        m_Annotation = annotation;
    }
    
    /**
        @params dos Output Data Stream
        @params charSetEncoding - Character set encoding
        Calling this method ends up writing all the object attributes onto the Data Stream
    */
    public void serialize(DataOutputStream dos,String charSetEncoding) throws FN_IS_RPCException
    {   
        int len = 0;

        // Wire order is docId, page number, annotation ID, created, modified, security, then
        // annotation text. The deSerialize overload must read in this same order. Nulls are
        // replaced by defaults that stay in the fields afterwards.
        if(m_DocId == null)
        {
            m_DocId = new FN_IS_LongCardinal();
        }
        m_DocId.serialize(dos,charSetEncoding);
        if(m_PageNumber == null)
        {   
            m_PageNumber = new FN_IS_Cardinal();
        }
        m_PageNumber.serialize(dos,charSetEncoding);
        if(m_AnnotationID == null)
        {   
            m_AnnotationID = new FN_IS_DOC_AnnotationID();
        }
        m_AnnotationID.serialize(dos,charSetEncoding);
        if(m_Created == null)
        {
            m_Created = new FN_IS_Time();
        }
        m_Created.serialize(dos,charSetEncoding);
        if(m_Modified == null)
        {
            m_Modified = new FN_IS_Time();
        }
        m_Modified.serialize(dos,charSetEncoding);
        if(m_Security == null)
        {
            m_Security = new FN_IS_SEC_AccessRestrictions();
        }
        m_Security.serialize(dos,charSetEncoding);
        if(m_Annotation == null)
        {   
            m_Annotation = new FN_IS_String();
        }
        // The annotation's own length for this charset is passed to its serialize. The reading
        // side takes the text length from a 2-byte Cardinal read just before the text.
        len=m_Annotation.getLength(charSetEncoding);
        m_Annotation.serialize(dos,len,charSetEncoding);
    }
    
    /**
        @param dis Input DataStream
        @param charSetEncoding - CharSetEncoding
        Calling this method reads all the object attributes from the DataStream.
    */
    public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
    {
        // Passes a null handle, so any handle set earlier is cleared.
        deSerialize(dis, null, charSetEncoding);
    }

    /**
    *
    * @param dis data stream to read from
    * @param h handle to associate with the data
    * @param charSetEncoding character set
    * @exception FN_IS_RPCException
        Calling this method reads all the object attributes from the DataStream.
    */
    public void deSerialize( DataInputStream dis, SSI_Handle h, String charSetEncoding) throws FN_IS_RPCException
    {   
        FN_IS_Cardinal length = new FN_IS_Cardinal();
        // The handle is stored before any reading, so it stays set even if a read below throws.
        m_handle = h;
        if(m_DocId == null)
        {
            m_DocId = new FN_IS_LongCardinal();
        }
        m_DocId.deSerialize(dis,charSetEncoding);
        if(m_PageNumber == null)
        {   
            m_PageNumber = new FN_IS_Cardinal();
        }
        m_PageNumber.deSerialize(dis,charSetEncoding);
        if(m_AnnotationID == null)
        {   
            m_AnnotationID = new FN_IS_DOC_AnnotationID();
        }
        m_AnnotationID.deSerialize(dis,charSetEncoding);
        if(m_Created == null)
        {
            m_Created = new FN_IS_Time();
        }
        m_Created.deSerialize(dis,charSetEncoding);
        if(m_Modified == null)
        {
            m_Modified = new FN_IS_Time();
        }
        m_Modified.deSerialize(dis,charSetEncoding);
        if(m_Security == null)
        {
            m_Security = new FN_IS_SEC_AccessRestrictions();
        }
        m_Security.deSerialize(dis,charSetEncoding);
        if(m_Annotation == null)
        {   
            m_Annotation = new FN_IS_String();
        }
        // A 2-byte unsigned Cardinal count, 0..65535, precedes the annotation text and is passed
        // as the text length to read.
        length.deSerialize(dis,charSetEncoding);
        m_Annotation.deSerialize(dis,length.getCardinal(),charSetEncoding);
    }
    
    /**
        returns the Document ID.
    */
    public FN_IS_LongCardinal getDocId()
    {
        return m_DocId;
    }

    /**
        returns the Page Number.
    */
    public FN_IS_Cardinal getPageNumber()
    {
        return m_PageNumber;
    }

    /**
        returns the AnnotationID;
    */
    public FN_IS_DOC_AnnotationID getAnnotationID()
    {
        return m_AnnotationID;
    }

    /**
        returns the created time for the Annotation.
    */
    public FN_IS_Time getCreated()
    {
        return m_Created;
    }

    /**
        returns the modified time for the Annotation.
    */    
    public FN_IS_Time getModified()
    {
        return m_Modified;
    }
    
    /**
        returns the Security for the Annotation Desc.
    */
    public FN_IS_SEC_AccessRestrictions getSecurity()
    {
        return m_Security;
    }
    
    /**
        returns the actual annotation.
    */
    public FN_IS_String getAnnotation()
    {
        return m_Annotation;
    }
    
    /**
        returns the length of the object.
    */
    public int getLength(String charSetEncoding)
    {
        // Returns 0 when any field is null, so 0 also means the object is not fully populated. The
        // handle is not part of the length.
        int length=0;
        if((m_DocId==null)||
           (m_PageNumber == null) ||
           (m_AnnotationID == null) ||
           (m_Created == null) ||
           (m_Modified == null) ||
           (m_Security == null) ||
           (m_Annotation == null))
        {
            return 0;
        }
        length=  m_DocId.getLength(charSetEncoding)+
                 m_PageNumber.getLength(charSetEncoding)+
                 m_AnnotationID.getLength(charSetEncoding)+
                 m_Created.getLength(charSetEncoding)+
                 m_Modified.getLength(charSetEncoding)+
                 m_Security.getLength(charSetEncoding)+
                 m_Annotation.getLength(charSetEncoding);
        return length;
    }

    /**
     * get handle for annotation data
     * @return handle of annotation
     */
    public SSI_Handle getHandle()
    {
        return m_handle;
    }

    /**
     * The handle is not written to or read from the stream; only deSerialize and this setter
     * change it.
     */
    public void setHandle(SSI_Handle h)
    {
        m_handle = h;
    }

    public void setAnnotationID(FN_IS_DOC_AnnotationID annoID)
    {
        m_AnnotationID = annoID;
    }
    
    public void setDocId(FN_IS_LongCardinal docID)
    {
        m_DocId = docID;
    }
    
    public void setCreatedTime(FN_IS_Time createdTime)
    {
        m_Created = createdTime;
    }
    
    public void setModifiedTime(FN_IS_Time modifiedTime)
    {
        m_Modified = modifiedTime;
    }
    
    public void setPageNumber(FN_IS_Cardinal pageNumber)
    {
        m_PageNumber = pageNumber;
    }

    public void setAnnotation(FN_IS_String annoData)
    {
        m_Annotation = annoData;
    }

    public void setSecurity(FN_IS_SEC_AccessRestrictions security)
    {
        m_Security = security;
    }
    
    /**
        This is where the toString method for the object is implemented for this structure.
    */
    public String toString()
    {
        String message = "";
        // Returns an empty string unless all seven stream fields are set. The handle is only
        // reported as null or non-null.
        if(    (m_DocId==null)             ||
               (m_PageNumber == null)      ||
               (m_AnnotationID == null)    ||
               (m_Created == null)         ||
               (m_Modified == null)        ||
               (m_Security == null)        ||
               (m_Annotation == null)       )
        {
            return message;
        }
        message += "\nFN_IS_DOC_AnnotationDesc - \r\n"+
                   "m_DocId-"+ m_DocId.getLongCardinal() +
                   "\r\n"+"m_PageNumber-"+ m_PageNumber.getCardinal()+"\r\n"+
                   "m_AnnotationID-"+ m_AnnotationID.toString() +"\r\n"+
                   "m_Created-"+ m_Created.toString()+"\r\n"+
                   "m_Modified-"+ m_Modified.toString() + "\r\n"+
                   "m_Security-"+ m_Security.toString() +"\r\n"+
                   "m_Annotation-" + m_Annotation.getString();
        message+=(m_handle != null)? "m_handle-is non null\r\n":"m_handle-is null\r\n";

        return(message);
    }


}
