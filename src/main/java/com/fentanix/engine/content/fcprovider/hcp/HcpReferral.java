package com.fentanix.engine.content.fcprovider.hcp;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.content.fcprovider.ReferralData;
import com.fentanix.engine.util.LittleEndianUtil;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Map;

/**
 * Encapsulate the referral binary blob into methods to extract attributes
 * and inspect binary blob with the FileNet engine.  
 */
public class HcpReferral implements ReferralData
{
	private static final Logger logger = Logger.getLogger(HcpReferral.class, SubSystem.FixedContentProvider);
	private static final String clsnm = "HcpReferral.";
	
	//referral provider id and version
	private static final int FN_HCP_REF_PROVIDER_ID = 0x00070000;
	private static final int FN_HCP_REF_VERSION = FN_HCP_REF_PROVIDER_ID + 1;
	
	//referral types
	private static final short FN_HCP_REF_TYPE_A = 0x0001;
	private static final short FN_HCP_REF_TYPE_FEDERATED = 0x1000; //federated 
	
	//referral fields
	private int        	version = -1;
	private int 		checksum = 0; 
	private short      	type = -1; 
	private short      	flags = -1; 
	private Id         	contentId = null; 
	private Id         	deviceId = null; 
	// 4 pad	for long
	private int[] 		contentElements = null;
	private long 		retentionPeriod = -999;
	private short[] 	fileLocation = null;
	
	/** header size in bytes */
	private static final int REF_HDR_NUM_BYTES = 88;
	private static final int REF_ITM_NUM_BYTES = 4;
	/** array size for file location */
	protected static final int REF_FILE_LOCATION_ARRAY_SIZE = 8; 
	
	/**
	 * Construct a new referral/object
	 *
	 * @param contentId 
	 * @param deviceId
	 * @param ceSeqNumbers
	 * @param retentionPeriod
	 * @param fileLocation
	 */
	public HcpReferral(Id contentId, Id deviceId, int[] ceSeqNumbers, long retentionPeriod, short[] fileLocation)
	{
		//version, type, flags, contentId, deviceId, ceSeqNumbers, retentionPeriod, fileLocation
		createReferral(FN_HCP_REF_VERSION, FN_HCP_REF_TYPE_A, (short) 0, contentId, deviceId, 
						ceSeqNumbers, retentionPeriod, fileLocation);
	}//endHcpRef
	
	/**
	 * Construct a new referral/object
	 *
	 * @param contentId 
	 * @param ceSeqNumbers
	 * @param referralUrls
	 */
	public HcpReferral(Id contentId, int[] ceSeqNumbers, String[] referralUrls)
	{
		boolean lg = logger.isDetailTraceEnabled();
		if (lg) logger.traceDetail(clsnm+"HcpReferral construct from capture source strings");
		
		for (int i = 1; i < referralUrls.length; i++)
		{
			if (referralUrls[0].compareTo(referralUrls[i]) != 0)
			{
				throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL, 
						new Object[] { referralUrls[i]},
						ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"not identical"});
			}
		}
		
		
		if (referralUrls[0].indexOf("x-FileNetFCS:") != 0)
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL, 
					new Object[] { referralUrls[0]},
					ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"x-FileNetFCS:"});
		}
		
		
		int idx = referralUrls[0].indexOf("deviceid=");
		if (idx < 0)
		{
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL, 
					new Object[] { referralUrls[0]},
					ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"deviceid"});
		}
		
		//9 - 38 guid
		String ids = referralUrls[0].substring(idx+9, idx+47);
		if (lg) logger.traceDetail("contentid="+ids);
		Id contentGuid = new Id(ids);
		ids = referralUrls[0].substring(idx+47, idx+85);
		if (lg) logger.traceDetail("deviceid="+ids);
		Id deviceGuid = new Id(ids);
		
		short[] location = new short[REF_FILE_LOCATION_ARRAY_SIZE];
		for (int i = 0; i < REF_FILE_LOCATION_ARRAY_SIZE; i++) {
			location[i] = 0;
		}
		
		int locationIdx = 1;
		short locationCount = 0;
		StringBuffer buf = new StringBuffer(64);
		for (int si = idx + 87 - 1; si < referralUrls[0].length(); si++)
		{
			char ch = referralUrls[0].charAt(si);
			if (ch == '.')
			{
				if (lg) logger.traceDetail("end of string, location="+buf.toString());
				location[locationIdx++] = new Short(buf.toString()).shortValue();
				locationCount++;
				buf = new StringBuffer(64);
			}
			else
			{
				buf.append(ch);
			}
		}
		location[0] = locationCount;
		
							
		createReferral(FN_HCP_REF_VERSION, (short) (FN_HCP_REF_TYPE_FEDERATED | FN_HCP_REF_TYPE_A), (short)0, contentGuid, deviceGuid, ceSeqNumbers, 
				-101L,
				location);

	}//endHcpRef public

	/**
	 * Constuct a new referral object from the persisted value
	 * 
	 * 
	 * @param referralBlob  byte array
	 */
	public HcpReferral(byte[] referralBlob)
	{
		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail(clsnm+"HcpReferral construct referral from binary referralBlob ("
					+referralBlob.length+" bytes)");
		}
		
		// unpersist the blob into the referral fields in order
		byte[] data = new byte[referralBlob.length];
		System.arraycopy(referralBlob, 0, data, 0, referralBlob.length);
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		this.version = LittleEndianUtil.readInt(in);
		this.checksum = LittleEndianUtil.readInt(in);
		this.type = LittleEndianUtil.readShort(in);
		this.flags = LittleEndianUtil.readShort(in);
		this.contentId = LittleEndianUtil.readId(in);
		this.deviceId = LittleEndianUtil.readId(in);
		LittleEndianUtil.readInt(in); // pad 
		this.retentionPeriod = LittleEndianUtil.readLong(in);
		int ceCount = LittleEndianUtil.readInt(in);
		LittleEndianUtil.readInt(in); //padding
		this.fileLocation = new short[REF_FILE_LOCATION_ARRAY_SIZE];
		for (int i = 0; i < REF_FILE_LOCATION_ARRAY_SIZE; i++)
		{
			this.fileLocation[i] = LittleEndianUtil.readShort(in);
		}
		this.contentElements = new int[ceCount];
		for (int i = 0; i < ceCount; i++)
		{
			this.contentElements[i] = LittleEndianUtil.readInt(in);
		}
		
		//validate the referral, verify the checksum
		data[7] = 0; //clear out the checksum field for run time validation
		data[6] = 0; 
		data[5] = 0; 
		data[4] = 0;
		int actual = FCPUtil.computeChecksum(data);
		if (actual != this.checksum)
		{
			logger.error(clsnm+"HcpReferral the computed checksum ("+actual
					+") differs from the checksum in the referral ("+this.checksum+")");
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_CHECKSUM, 
					new Object[]{this.checksum, actual});
		}
		if (this.version != FN_HCP_REF_VERSION)
		{
			logger.error(clsnm+"HcpReferral the referral version ("+this.version
					+") is wrong, expected ("+FN_HCP_REF_VERSION+")");
			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_REF_VERSION,
					new Object[] {Integer.toString(FN_HCP_REF_VERSION, 16), Integer.toString(version, 16)});
		}
	}//endHcpRef public
	

	//=================================================================
	//public get/set methods
	
	/**
	 * return a list of content sequence numbers
	 *
	 * @return int array with content sequence numbers
	 */
	public int[] getSeqNumbers()
	{
		return this.contentElements;
	}

	/**
	 * get the content id
	 */
	public Id getContentId()
	{
		return this.contentId;
	}
	
	/**
	 * get the device id
	 *
	 */
	public Id getDeviceId()
	{
		return this.deviceId;
	}
	
	/**
	 * return the file location, an array of 8 16-bit ints
	 * @return
	 */
	public short[] getFileLocationArray()
	{
		return this.fileLocation;
	}
	
	/**
	 * Return the referral URL for the content element
	 * 
	 * The HCP referral does not store the referral URLs, so this returns null.
	 * 
	 * @param seqNum   element sequence number
	 * @return null
	 */
	public String getReferralURL(int seqNum)
	{
		return null;
	}
	
	/**
	 * True if federated content
	 * @return
	 */
	public boolean isFederatedContent()
	{
		if ((this.type & FN_HCP_REF_TYPE_FEDERATED) != 0) return true;
		return false;
	}
	
	/**
	 * get the binary BLOB for the referral
	 *
	 * @return byte array with the referral/object attributes
	 */
	public byte[] getReferralBlob()
	{
		return getBytes();
	}
	
	/**
	 * return additional attributes from the referral
	 * 
	 * @return null, the HCP referral has no additional attributes
	 */
	public Map getAdditionalAttrs()
	{
		return null;
	}
	
	/**
	 * Return a string for diagnostic storage, print, trace
	 * 
	 * @return long string with parameter values
	 */
	public String toString()
	{
		StringBuffer d = new StringBuffer(1024);
		d.append("HCP referral, version: "+Integer.toString(this.version,16)
				+", checksum: "+this.checksum
				+", type: "+this.type
				+", flags: "+Integer.toString(this.flags, 16)
				+", contentId: "+this.contentId.toString()
				+", deviceId: "+this.deviceId.toString()
				+", retentionPeriod: "+this.retentionPeriod
				+", fileLocation: "+this.fileLocation.length+" [");
		for (int i = 0; i < this.fileLocation.length; i++)
		{
			if (i > 0) d.append(","+this.fileLocation[i]);
			else d.append(this.fileLocation[i]);
		}
		d.append("], elements: "+this.contentElements.length+" [");
		for (int i = 0; i < this.contentElements.length; i++)
		{
			if (i > 0) d.append(","+this.contentElements[i]);
			else d.append(this.contentElements[i]);
		}
		d.append("]");
		return d.toString();
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	//private methods to manage the internal referral fields
	
	/** 
	 * Create a referral byte array, with binary blob referralBytes
	 */ 
	private void createReferral(int version, short type, short flags, Id contentId, Id deviceId,
					int[] ceSeqNumbers, long retentionPeriod, short[] fileLocation)
	{
		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail(clsnm+"createReferral, version="+version
					+", type="+type+", flags="+flags
					+", contentId="+contentId+", deviceId="+deviceId
					+", ceSeqNumbers.length="+ceSeqNumbers.length
					+", retentionPeriod"+retentionPeriod
					+", fileLocation.length="+fileLocation.length);
		}
		this.version = version;
		this.type = type;
		this.flags = flags;
		this.contentId = contentId;
		this.deviceId = deviceId;
		this.retentionPeriod = retentionPeriod;
		if (fileLocation.length != REF_FILE_LOCATION_ARRAY_SIZE)
		{
			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, 
					new Object[]{"assert fileLocation.length == "+REF_FILE_LOCATION_ARRAY_SIZE, 
									"create HCP referral"});
		}
		if (ceSeqNumbers.length < 1)
		{
			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, 
					new Object[]{"assert ceSeqNumbers.length GT 0", 
									"create HCP referral"});
		}
		
		this.fileLocation = new short[fileLocation.length];
		for (int i = 0; i < fileLocation.length; i++) this.fileLocation[i] = fileLocation[i];
		
		this.contentElements = new int[ceSeqNumbers.length];
		for (int i = 0; i < ceSeqNumbers.length; i++) this.contentElements[i] = ceSeqNumbers[i];
		
		this.checksum = 0; 
		
		//now compute the checksum around the fields, then save for persistence
		this.checksum = FCPUtil.computeChecksum(getBytes());
	}
	
	/**
	 * return a byte array containing the referral data in a binary BLOB
	 * 
	 * @return
	 */
	private byte[] getBytes()
	{
		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail(clsnm+"getBytes, build binary referral blob");
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream(REF_HDR_NUM_BYTES+(REF_ITM_NUM_BYTES*this.contentElements.length));
		int alignment = 0;
		LittleEndianUtil.writeInt(out, this.version);
		LittleEndianUtil.writeInt(out, this.checksum);
		LittleEndianUtil.writeShort(out, this.type);
		LittleEndianUtil.writeShort(out, this.flags);
		LittleEndianUtil.writeId(out, this.contentId);
		LittleEndianUtil.writeId(out, this.deviceId);
		LittleEndianUtil.writeInt(out, alignment); //pad alignment
		LittleEndianUtil.writeLong(out, this.retentionPeriod);
		LittleEndianUtil.writeInt(out, this.contentElements.length);
		LittleEndianUtil.writeInt(out, alignment); //pad alignment

		//write out the array of 8 16-bit ints
		for (int i = 0; i < this.fileLocation.length; i++)
		{
			LittleEndianUtil.writeShort(out, this.fileLocation[i]);
		}
		//write out the array of 4-byte content element seq numbers
		for (int i = 0; i < this.contentElements.length; i++)
		{
			LittleEndianUtil.writeInt(out, this.contentElements[i]);
		}
		
		byte[] referralData = out.toByteArray();
		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail(clsnm+"getBytes returning binary referral of "+referralData.length+" bytes");
		}
		return referralData;
	}//endgetBytes

}//endclass
