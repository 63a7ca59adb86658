package com.fentanix.engine.is.fntypes;

import com.fentanix.engine.is.rpc.FN_IS_RPCException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_LocaleException;
import com.fentanix.engine.is.rpc.util.FN_IS_RPC_Logging;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * This class holds attribute information about the server as read from the NCH<BR>
 * <BR>
 * FN_IS_NCH_AttributesDesc<BR>
 */
public class FN_IS_NCH_AttributesDesc implements FN_IS_Serializable
{
    /**
     * Every member is null until deSerialize() runs. m_Level is the only Cardinal; all the others
     * are LongCardinal.
     */
    private FN_IS_Cardinal     m_Level                  = null;
    private FN_IS_LongCardinal m_ObjectChksumLevel      = null;
    private FN_IS_LongCardinal m_DefaultSystemCharSet   = null;
    private FN_IS_LongCardinal m_FormerSystemCharSet    = null;
    private FN_IS_LongCardinal m_MajorHighNumber        = null;
    private FN_IS_LongCardinal m_MinorLowNumber         = null;
    private FN_IS_LongCardinal m_MinorNumber            = null;
    private FN_IS_LongCardinal m_CycleNumber            = null;
    private FN_IS_LongCardinal m_VendorId               = null;
	private String				m_className					= "FN_IS_NCH_AttributesDesc";

    /**
     * Serializing is not supported; always throws
     *
     * @param   dos             Output stream for serializing
     * @param   charSetEncoding CharSet encoding (Java)
     *
     * @throws FN_IS_RPCException always
     *
     */
    public void serialize( DataOutputStream	dos,
                           String			charSetEncoding)	throws	FN_IS_RPCException
    {
		// throw exception as this is default operation
		FN_IS_RPCException rpcEx = new FN_IS_RPCException (FN_IS_RPC_LocaleException.findMessage("IS_SSI_7001",
																									null,
																									"serialize()"),
																									"IS_SSI_7001");
		// This attribute block is only received, so writing one logs and always throws.
		FN_IS_RPC_Logging.writeLog("IS_SSI_7001", rpcEx, (m_className + ":serialize()"));
		throw rpcEx;
	}


    /**
     * Deserialize from a received stream
     *
     * @param   dis             Input stream to read from
     * @param   charSetEncoding CharSet encoding (Java)
     *
     * @throws FN_IS_RPCException
     */
    public void deSerialize( DataInputStream	dis,
                             String				charSetEncoding)	throws	FN_IS_RPCException
    {
		// The read order is the layout of the received block. Moving, adding or dropping a step
		// misreads every field after it. Objects left from an earlier call are reused and
		// overwritten.
		if (m_Level == null)
        {
			m_Level = new FN_IS_Cardinal();
		}
		m_Level.deSerialize(dis, charSetEncoding);

		if (m_ObjectChksumLevel == null)
        {
			m_ObjectChksumLevel = new FN_IS_LongCardinal();
		}
		m_ObjectChksumLevel.deSerialize(dis, charSetEncoding);

		if (m_DefaultSystemCharSet == null)
        {
			m_DefaultSystemCharSet = new FN_IS_LongCardinal();
		}
		m_DefaultSystemCharSet.deSerialize(dis, charSetEncoding);

		if (m_FormerSystemCharSet == null)
        {
			m_FormerSystemCharSet = new FN_IS_LongCardinal();
		}
        m_FormerSystemCharSet.deSerialize(dis, charSetEncoding);

		if (m_MajorHighNumber == null)
        {
			m_MajorHighNumber = new FN_IS_LongCardinal();
		}
        m_MajorHighNumber.deSerialize(dis, charSetEncoding);

		if (m_MinorLowNumber == null)
        {
			m_MinorLowNumber = new FN_IS_LongCardinal();
		}
        m_MinorLowNumber.deSerialize(dis, charSetEncoding);

		if (m_MinorNumber == null)
        {
			m_MinorNumber = new FN_IS_LongCardinal();
		}
        m_MinorNumber.deSerialize(dis, charSetEncoding);

		if (m_CycleNumber == null)
        {
			m_CycleNumber = new FN_IS_LongCardinal();
		}
        m_CycleNumber.deSerialize(dis, charSetEncoding);

		if (m_VendorId == null)
        {
			m_VendorId = new FN_IS_LongCardinal();
		}
        m_VendorId.deSerialize(dis, charSetEncoding);
    }



    /**
     * getReleaseLevel
     *
     * Return the release level of the i-system as read from the NCH
     *
     * @return
     *      release level in the form of MajorHi . MinorLow . Minor . Cycle
     */
	public String getReleaseLevel()
    {
        // Before deSerialize() has run, these fields are null and this method throws
        // NullPointerException.
        long majorHi  = m_MajorHighNumber.getLongCardinal();
        long minorLow = m_MinorLowNumber.getLongCardinal();
        long minor    = m_MinorNumber.getLongCardinal();
        long cycle    = m_CycleNumber.getLongCardinal();

        String releaseLevel = majorHi + "." + minorLow + "." + minor + "." + cycle;

        return releaseLevel;
    }

    /**
     * getReleaseLevelArray
     *
     * Return the release level array of the i-system as read from the NCH
     *
     * @return
     *      release level in the form of long array[4]= [MajorHi value,MinorLow value,Minor value,Cycle value]
     */
	public long[] getReleaseLevelArray()
    {
        long majorHi  = m_MajorHighNumber.getLongCardinal();
        long minorLow = m_MinorLowNumber.getLongCardinal();
        long minor    = m_MinorNumber.getLongCardinal();
        long cycle    = m_CycleNumber.getLongCardinal();

        // The indexes follow the same order as getReleaseLevel(): 0 is major-high, 1 is minor-low,
        // 2 is minor and 3 is cycle.
        long releaseLevel[] = new long[4];
        releaseLevel[0] = majorHi;
        releaseLevel[1] = minorLow;
        releaseLevel[2] = minor;
        releaseLevel[3] = cycle;

        return releaseLevel;
    }
	
    /**
     * getCharSet
     *
     * Return the charset of the i-system as read from the NCH
     * being the default system charset from the NCH
     *
     * @return
     *      charset of the server
     */
	public long getCharSet()
    {
      // This returns the numeric code as received, not a Java charset name. It also throws
      // NullPointerException before deSerialize() has run.
      long defaultCharSet = m_DefaultSystemCharSet.getLongCardinal();
      return defaultCharSet;
    }

	//toString
	public String toString()
	{
		// With any member unset, the result is only a newline. With all members set, the result
		// does not end with a newline.
		String message = "\n";

		if((m_Level != null) &&
		   (m_ObjectChksumLevel != null) &&
		   (m_DefaultSystemCharSet != null) &&
		   (m_FormerSystemCharSet != null) &&
		   (m_MajorHighNumber != null) &&
		   (m_MinorLowNumber != null) &&
		   (m_MinorNumber != null) &&
		   (m_CycleNumber != null) &&
		   (m_VendorId != null))
    {
			message = message +
                "       FN_IS_NCH_AttributesDesc      \n" +
			          "       m_Level                 " + m_Level.getCardinal() + "\n" +
			          "       m_ObjectChksumLevel     " + m_ObjectChksumLevel.getLongCardinal() + "\n" +
			          "       m_DefaultSystemCharSet  " + m_DefaultSystemCharSet.getLongCardinal() + "\n" +
			          "       m_FormerSystemCharSet   " + m_FormerSystemCharSet.getLongCardinal() + "\n" +
			          "       m_MajorHighNumber       " + m_MajorHighNumber.getLongCardinal() + "\n" +
			          "       m_MinorLowNumber        " + m_MinorLowNumber.getLongCardinal() + "\n" +
			          "       m_MinorNumber           " + m_MinorNumber.getLongCardinal() + "\n" +
			          "       m_CycleNumber           " + m_CycleNumber.getLongCardinal() + "\n" +
			          "       m_VendorId              " + m_VendorId.getLongCardinal() + "\n" +
			          "       FN_IS_NCH_AttributesDesc      ";
    }

		return message;
	}
}
