/*
 * Holds a fixed record of object attributes: two long cardinals, three times, an
 * access-restriction block and eight client cardinals. serialize and deSerialize move the record
 * to and from a data stream, both using the same field order. Both methods first replace any null
 * field with a default instance, so after either call every field is non-null. That is what
 * getlength and toString rely on. The fields can also be set through the constructor or the
 * setters, and all of these share the same field references.
 */
package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
   Class to encapsulate CSM Object attributes.
*/
public class FN_IS_CSM_ObjectAttr implements FN_IS_Serializable
{
    private FN_IS_LongCardinal m_MaxLength = null;

    private FN_IS_LongCardinal m_CurrentLength = null;

    private FN_IS_Time m_Created = null;

    private FN_IS_Time m_LastRead = null;

    private FN_IS_Time m_Duration = null;

    private FN_IS_SEC_AccessRestrictions m_Security = null;

    /**
     * Client attribute cardinals; only the first attributesLength entries go on the stream.
     */
    private FN_IS_Cardinal m_ClientAttributes[] = null;

    /**
     * Count of client cardinals that serialize, deSerialize and getlength each loop over. A
     * supplied array therefore needs at least this many non-null entries.
     */
    private final static int attributesLength=8;    

    /**
        Default Constructor.
    */
    public FN_IS_CSM_ObjectAttr()
    {
    }
    
    /**
     * Stores the given references unchanged; any of them may be null and is filled with a default
     * on the first serialize or deSerialize.
     */
    public FN_IS_CSM_ObjectAttr(FN_IS_LongCardinal maxLength,
                                FN_IS_LongCardinal currentLength,
                                FN_IS_Time created,
                                FN_IS_Time lastRead,
                                FN_IS_Time duration,
                                FN_IS_SEC_AccessRestrictions security,
                                FN_IS_Cardinal clientAttributes[])
    {
        m_MaxLength         = maxLength;
        m_CurrentLength     = currentLength;
        m_Created           = created;
        m_LastRead          = lastRead;
        m_Duration          = duration;
        m_Security          = security;
        m_ClientAttributes  = clientAttributes;
    }

    /**
        @params dos Output Data Stream
        @params charSetEncoding - Character set encoding
        Calling this method ends up writing all the object attributes onto the Data Stream
    */
    public void serialize(DataOutputStream dos, String charSetEncoding) throws FN_IS_RPCException
    {
        // Fields are written in a fixed order that deSerialize reads back in the same sequence, so
        // changing the order here or there breaks the wire format. A null field gets a fresh
        // default instance, which stays in the field afterwards.
        if(m_MaxLength == null)
        {
            m_MaxLength = new FN_IS_LongCardinal();
        }
        m_MaxLength.serialize(dos,charSetEncoding);
        if(m_CurrentLength == null)
        {
            m_CurrentLength = new FN_IS_LongCardinal();
        }
        m_CurrentLength.serialize(dos,charSetEncoding);
        if(m_Created == null)
        {
            m_Created = new FN_IS_Time();
        }
        m_Created.serialize(dos,charSetEncoding);
        if(m_LastRead == null)
        {
            m_LastRead = new FN_IS_Time();
        }
        m_LastRead.serialize(dos,charSetEncoding);
        if(m_Duration == null)
        {
            m_Duration = new FN_IS_Time();
        }
        m_Duration.serialize(dos,charSetEncoding);
        if(m_Security == null)
        {
            m_Security = new FN_IS_SEC_AccessRestrictions();
        }
        m_Security.serialize(dos,charSetEncoding);
        // With no client attributes set, eight zero-valued cardinals are created and kept, so the
        // record keeps its fixed size on the stream.
        if(m_ClientAttributes == null)
        {   
            //nothing has been passed
            m_ClientAttributes = new FN_IS_Cardinal[attributesLength];
            for(int i=0;i<attributesLength;i++)
            {
                m_ClientAttributes[i] = new FN_IS_Cardinal(0);
            }
        }

        // Writes the first eight entries only. Entries beyond eight are ignored, and a shorter
        // array throws ArrayIndexOutOfBoundsException partway through the stream.
        for(int i=0;i<attributesLength;i++)
        {
            m_ClientAttributes[i].serialize(dos,charSetEncoding);
        }
    }
    
    /**
        @param dis Input DataStream
        @param charSetEncoding - CharSetEncoding
        Calling this method reads all the object attributes from the DataStream.
    */
    public void deSerialize(DataInputStream dis, String charSetEncoding) throws FN_IS_RPCException
    {   
        // Values are read into the existing field objects, so objects passed to the constructor or
        // setters are overwritten in place by this call.
        if(m_MaxLength == null)
        {
            m_MaxLength = new FN_IS_LongCardinal();
        }
        m_MaxLength.deSerialize(dis,charSetEncoding);
        if(m_CurrentLength == null)
        {
            m_CurrentLength = new FN_IS_LongCardinal();
        }
        m_CurrentLength.deSerialize(dis,charSetEncoding);
        if(m_Created == null)
        {
            m_Created = new FN_IS_Time();
        }
        m_Created.deSerialize(dis,charSetEncoding);
        if(m_LastRead == null)
        {
            m_LastRead = new FN_IS_Time();
        }
        m_LastRead.deSerialize(dis,charSetEncoding);
        if(m_Duration == null)
        {
            m_Duration = new FN_IS_Time();
        }
        m_Duration.deSerialize(dis,charSetEncoding);
        if(m_Security == null)
        {
            m_Security = new FN_IS_SEC_AccessRestrictions();
        }
        m_Security.deSerialize(dis,charSetEncoding);
        // Placeholder zero cardinals are created here only so that the loop below has objects to
        // read into.
        if(m_ClientAttributes == null)
        {   
            //nothing has been passed
            m_ClientAttributes = new FN_IS_Cardinal[attributesLength];
            for(int i=0;i<attributesLength;i++)
            {
                m_ClientAttributes[i] = new FN_IS_Cardinal(0);
            }
        }
        
        // Reads exactly eight cardinals; a supplied array shorter than eight fails here after the
        // earlier fields have already been consumed from the stream.
        for(int i=0;i<attributesLength;i++)
        {
            m_ClientAttributes[i].deSerialize(dis,charSetEncoding);
        }
    }

    public void setMaxLength(FN_IS_LongCardinal maxLength)
    {
        m_MaxLength = maxLength;
    }
    public void setCurrentLength(FN_IS_LongCardinal currentLength)
    {
        m_CurrentLength = currentLength;
    }
    public void setCreatedTime(FN_IS_Time created)
    {
        m_Created = created;
    }
    public void setLastRead(FN_IS_Time lastRead)
    {
        m_LastRead = lastRead;
    }
    public void setDuration(FN_IS_Time duration)
    {
        m_Duration = duration;
    }
    public void setAccessRestrictions(FN_IS_SEC_AccessRestrictions security)
    {
        m_Security = security;
    }
    /**
     * The array is stored as given and must hold at least eight non-null cardinals before
     * serialize, deSerialize or getlength is called.
     */
    public void setClientAttributes(FN_IS_Cardinal[] clientAttributes)
    {
        m_ClientAttributes = clientAttributes;
    }
    
    
    public FN_IS_LongCardinal getMaxLength()
    {
        return m_MaxLength;
    }
    public FN_IS_LongCardinal getCurrentLength()
    {
        return m_CurrentLength;
    }
    public FN_IS_Time getCreatedTime()
    {
        return m_Created;
    }
    public FN_IS_Time getLastRead()
    {
        return m_LastRead;
    }
    public FN_IS_Time getDuration()
    {
        return m_Duration;
    }
    public FN_IS_SEC_AccessRestrictions getAccessRestrictions()
    {
        return m_Security;
    }
    public FN_IS_Cardinal[] getClientAttributes()
    {
        return m_ClientAttributes;
    }
 
    /**
        Returns the length of the data structure.
    */
    public int getlength(String charSetEncoding)
    {
        // Adds up the encoded size of each field, so every field must be non-null, as it is after
        // serialize or deSerialize. For example, the client block always adds 8 × 2 = 16 bytes,
        // because a cardinal reports a length of 2.
        int length=0;
        length+=m_MaxLength.getLength(charSetEncoding);
        length+=m_CurrentLength.getLength(charSetEncoding);
        length+=m_Created.getLength(charSetEncoding);
        length+=m_LastRead.getLength(charSetEncoding);
        length+=m_Duration.getLength(charSetEncoding);
        length+=m_Security.getLength(charSetEncoding);
        for(int i=0;i<attributesLength;i++)
        {
            length+=m_ClientAttributes[i].getLength(charSetEncoding);
        }
        return length;
    }
    
    /**
        This is where the toString method for the object is implemented for this structure.
    */
    public String toString()
    {
        String message="";
        // Returns an empty string unless all fields are set; no partial dump is produced.
        if((null==m_MaxLength)||
           (null==m_CurrentLength)||
           (null==m_Created)||
           (null==m_LastRead)||
           (null==m_Duration)||
           (null==m_Security)||
           (null==m_ClientAttributes))
        {
            return message;
        }
       
        message+="\n    FN_IS_CSM_ObjectAttr    \n";
        message+="      m_CurrentLength         " + m_CurrentLength.getLongCardinal() + "\n";
        message+="      m_Created               " + m_Created.getTime() + "\n";
        message+="      m_LastRead              " + m_LastRead.getTime() + "\n";
        message+="      m_Duration              " + m_Duration.getTime() + "\n";
        message+="      m_Security              \n" + m_Security.toString() + "\n";
        // Unlike the stream loops, this prints every entry of the array, so an array longer than
        // eight shows all of its entries.
        for( int count=0 ; count<m_ClientAttributes.length; count++ )
        {
            message+="            m_ClientAttributes[" + count + "]        " + m_ClientAttributes[count] + "\n";
        }
        message+="      attributesLength        " + attributesLength + "\n";
        message+="      FN_IS_CSM_ObjectAttr    \n";

        return message;
    }
    
}
