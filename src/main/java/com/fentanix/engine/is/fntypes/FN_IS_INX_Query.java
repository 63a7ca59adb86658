package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * This class contains criteria to select indexed records in a table.<BR>
 */
public class FN_IS_INX_Query implements FN_IS_Serializable
{
    /**
     * Each field stays null until set. serialize() writes the fields in the order they are
     * declared here, and a null field is sent as a default-constructed value.
     */
    private FN_IS_Boolean       m_continue  = null;
    private FN_IS_Cardinal      m_maxRec    = null;
    private FN_IS_Cardinal		m_direction	= null;
    private FN_IS_LongCardinal  m_currentRec = null;
    private FN_IS_Cardinal		m_docClosedFilter	= null;
    private FN_IS_Vector		m_folderOrig = null;
    private FN_IS_Vector		m_folderPosition = null;
    private FN_IS_Cardinal		m_folderClosedFilter = null;
    private FN_IS_Vector		m_keyCondition = null;

    private FN_IS_Vector		m_filter = null;

    /**
     * Constructor
	 */
	public FN_IS_INX_Query()
	{
	}

    /**
     * Constructor with parameters
     *
     * @param  doContinue           If True, continue from the last match
     * @param  maxRec               The maximum records desired
     * @param  direction            Indicates the direction desired
     * @param  currentRec           The current record in the resulting match
     * @param  docClosedFilter      The filter for the document
     * @param  folderOrig           The original folder
     * @param  folderPosition       The position in the folder
     * @param  folderClosedFilter   The filter for the folder
     * @param  keyCondition         The search condition to use in the index
     * @param  filter               The filter for the documents
     */
	public FN_IS_INX_Query(FN_IS_Boolean			doContinue,
                           FN_IS_Cardinal			maxRec,
                           FN_IS_Cardinal			direction,
                           FN_IS_LongCardinal		currentRec,
                           FN_IS_Cardinal			docClosedFilter,
                           FN_IS_Vector			folderOrig,
                           FN_IS_Vector			folderPosition,
                           FN_IS_Cardinal			folderClosedFilter,
	                       FN_IS_Vector			keyCondition,
	                       FN_IS_Vector			filter)
	{
		// The argument objects are stored by reference, and any of them may be null. A later
		// change made through the caller's reference still shows up in what serialize() writes.
		m_continue              = doContinue;
		m_maxRec                = maxRec;
		m_direction             = direction;
		m_currentRec            = currentRec;
		m_docClosedFilter       = docClosedFilter;
		m_folderOrig            = folderOrig;
		m_folderPosition        = folderPosition;
		m_folderClosedFilter    = folderClosedFilter;
        m_keyCondition          = keyCondition;
		m_filter                = filter;
	}
	
    /**
     * Serialize into a stream for sending
     *
     * @param   dos             Output stream for serializing
     * @param   charSetEncoding CharSet encoding (Java)
     *
     * @throws FN_IS_RPCException
     *
     */
    public void serialize( DataOutputStream	dos,
                           String			charSetEncoding)	throws	FN_IS_RPCException
    {
		// The write order is the wire layout the receiver parses, so reordering or inserting a
		// step shifts every later field. A null member is replaced by a default object and kept in
		// the field, so serialize() changes this object. After it runs, getLength() and toString()
		// report full content.
		if (m_continue == null)
        {
			// The default is stored in the field rather than used just for this write, so later
			// calls see the same object.
			m_continue = new FN_IS_Boolean();
		}
		m_continue.serialize(dos, charSetEncoding);

		if (m_maxRec == null)
        {
			m_maxRec = new FN_IS_Cardinal();
		}
		m_maxRec.serialize(dos, charSetEncoding);

		if (m_direction == null)
        {
			m_direction = new FN_IS_Cardinal();
		}
		m_direction.serialize(dos, charSetEncoding);

		if (m_currentRec == null)
        {
			m_currentRec = new FN_IS_LongCardinal();
		}
		// m_currentRec is the only LongCardinal member, and it adds 4 bytes to the stream.
		m_currentRec.serialize(dos, charSetEncoding);

		if (m_docClosedFilter == null)
        {
			m_docClosedFilter = new FN_IS_Cardinal();
		}
		m_docClosedFilter.serialize(dos, charSetEncoding);

		if (m_folderOrig == null)
        {
			m_folderOrig = new FN_IS_Vector();
		}
		m_folderOrig.serialize(dos, charSetEncoding);

		if (m_folderPosition == null)
        {
			m_folderPosition = new FN_IS_Vector();
		}
		m_folderPosition.serialize(dos, charSetEncoding);

		if (m_folderClosedFilter == null)
        {
			m_folderClosedFilter = new FN_IS_Cardinal();
		}
		m_folderClosedFilter.serialize(dos, charSetEncoding);

		if (m_keyCondition == null)
        {
			m_keyCondition = new FN_IS_Vector();
		}
        // The key condition and filter are written last. Any new field placed before them moves
        // their offsets for the receiver.
        m_keyCondition.serialize(dos, charSetEncoding);

		if (m_filter == null)
        {
			m_filter = new FN_IS_Vector();
		}
        m_filter.serialize(dos, charSetEncoding);
    }


    /**
     * Deserializing is not supported; always throws
     *
     * @param   dis             Input stream
     * @param   charSetEncoding CharSet encoding (Java)
     *
     * @throws FN_IS_RPCException always
     */
    public void deSerialize( DataInputStream    dis,
                             String             charSetEncoding)   throws  FN_IS_RPCException
    {
 		// throw exception as this is default operation
		FN_IS_RPCException rpcEx = new FN_IS_RPCException (FN_IS_RPC_LocaleException.findMessage("IS_SSI_7001",
																									null,
																									"serialize()"),
																									"IS_SSI_7001");
		// This query type is only sent. Reading one logs and then always throws, so it must not
		// appear in a reply being parsed.
		FN_IS_RPC_Logging.writeLog("", rpcEx);
		throw rpcEx;
    }


    /**
     * Set m_continue
     *
     * @param  doContinue     New value for m_continue
     */
    public void setContinue(FN_IS_Boolean doContinue)
    {
        // Passing null to any setter is allowed. The field then goes out as a default value at
        // serialize() time.
        m_continue = doContinue;
    }


    /**
     * Set m_maxRec
     *
     * @param  maxRec     New value for m_maxRec
     */
    public void setMaxRec(FN_IS_Cardinal maxRec)
    {
        m_maxRec = maxRec;
    }


    /**
     * Set m_direction
     *
     * @param  direction     New value for m_direction
     */
    public void setDirection(FN_IS_Cardinal direction)
    {
        m_direction = direction;
    }


    /**
     * Set m_currentRec
     *
     * @param  currentRec     New value for m_currentRec
     */
    public void setCurrentRec(FN_IS_LongCardinal currentRec)
    {
        m_currentRec = currentRec;
    }


    /**
     * Set m_docClosedFilter
     *
     * @param  docClosedFilter     New value for m_docClosedFilter
     */
    public void setDocClosedFilter(FN_IS_Cardinal docClosedFilter)
    {
        m_docClosedFilter = docClosedFilter;
    }


    /**
     * Set m_folderOrig
     *
     * @param  folderOrig     New value for m_folderOrig
     */
    public void setFolderOrig(FN_IS_Vector folderOrig)
    {
		m_folderOrig = folderOrig;
    }


    /**
     * Set m_folderPosition
     *
     * @param  folderPosition     New value for m_folderPosition
     */
    public void setFolderPosition(FN_IS_Vector folderPosition)
    {
		m_folderPosition = folderPosition;
    }


    /**
     * Set m_folderClosedFilter
     *
     * @param  folderClosedFilter     New value for m_folderClosedFilter
     */
    public void setFolderClosedFilter(FN_IS_Cardinal folderClosedFilter)
    {
		m_folderClosedFilter = folderClosedFilter;
    }


    /**
     * Set m_keyCondition
     *
     * @param  keyCondition     New value for m_keyCondition
     */
    public void setKeyCondition(FN_IS_Vector keyCondition)
    {
		m_keyCondition = keyCondition;
    }


    /**
     * Set m_filter
     *
     * @param  filter     New value for m_filter
     */
    public void setFilter(FN_IS_Vector filter)
    {
		m_filter = filter;
    }


    /**
     * getLength
     *
     * Return the number of bytes that will be serialized, or 0 if any member is unset
     *
     * @param charSetEncoding CharSet encoding (Java)
     */
    public int getLength(String charSetEncoding)
    {
        // This returns 0 if even one member is null, although serialize() would still write
        // defaults for those members. Sizing a buffer before serialize() runs can therefore give 0
        // for a query that is not empty.
        int length = 0;

        if( ( m_continue != null )            &&
            ( m_maxRec != null )              &&
            ( m_direction != null )           &&
            ( m_currentRec != null )          &&
            ( m_docClosedFilter != null )     &&
            ( m_folderOrig != null )          &&
            ( m_folderPosition != null )      &&
            ( m_folderClosedFilter != null )  &&
            ( m_keyCondition != null )        &&
            ( m_filter != null ) )
        {
          // This is the sum of the members' own lengths. m_currentRec always adds 4, and the
          // vectors add whatever their current contents need.
          length = m_continue.getLength(charSetEncoding)               +
                   m_maxRec.getLength(charSetEncoding)                 +
                   m_direction.getLength(charSetEncoding)              +
                   m_currentRec.getLength(charSetEncoding)             +
                   m_docClosedFilter.getLength(charSetEncoding)        +
                   m_folderOrig.getLength(charSetEncoding)             +
                   m_folderPosition.getLength(charSetEncoding)         +
                   m_folderClosedFilter.getLength(charSetEncoding)     +
                   m_keyCondition.getLength(charSetEncoding)           +
                   m_filter.getLength(charSetEncoding);
        }

        return length;
    }

	//toString
	public String toString()
	{
		// With any member unset, the result is only a newline and no field values are shown.
		String message = "\n";

        if( ( m_continue != null )            &&
            ( m_maxRec != null )              &&
            ( m_direction != null )           &&
            ( m_currentRec != null )          &&
            ( m_docClosedFilter != null )     &&
            ( m_folderOrig != null )          &&
            ( m_folderPosition != null )      &&
            ( m_folderClosedFilter != null )  &&
            ( m_keyCondition != null )        &&
            ( m_filter != null ) )
        {
			message = message +
			          "\n      FN_IS_INX_Query  \n" +
			          "      m_continue              " + m_continue.getBoolean() + "\n" +
			          "      m_maxRec                " + m_maxRec.getCardinal() + "\n" +
			          "      m_direction             " + m_direction.getCardinal() + "\n" +
			          "      m_currentRec            " + m_currentRec.getLongCardinal() + "\n" +
			          "      m_docClosedFilter       " + m_docClosedFilter.getCardinal() + "\n" +
			          "      m_folderOrig            " + m_folderOrig.toString() + "\n" +
			          "      m_folderPosition        " + m_folderPosition.toString() + "\n" +
			          "      m_folderClosedFilter    " + m_folderClosedFilter.getCardinal() + "\n" +
			          "      m_keyCondition          " + m_keyCondition.toString() + "\n" +
			          "      m_filter                " + m_filter.toString() + "\n" +
			          "      FN_IS_INX_Query     \n";
        }

		return message;
	}
}
