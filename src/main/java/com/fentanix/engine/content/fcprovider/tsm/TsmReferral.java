package com.fentanix.engine.content.fcprovider.tsm;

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
 * A TSM referral, held as a little-endian binary blob whose checksum covers the whole blob with
 * the checksum field counted as zeros. Non-federated referrals end with the filespace name, and
 * federated ones add per element high and low level names.
 */
public class TsmReferral implements ReferralData {
	private static final Logger logger =
		Logger.getLogger(TsmReferral.class, SubSystem.FixedContentProvider);


	private static final int FN_IBMTSM_REF_PROVIDER_ID = 0x00030000;
	/**
	 * Blobs carrying any other version are rejected by the blob constructor.
	 */
	private static final int FN_IBMTSM_REF_VERSION_NO = 0x00030001;

	protected static final short FN_IBMTSM_REF_TYPE_A	=	0x0001;
    protected static final short FN_IBMTSM_REF_TYPE_4x	=	0x0002;
    protected static final short FN_IBMTSM_REF_TYPE_FEDERATED	=  0x1000;
    
    // Content element capture from TSM file spaces has another format.  More on this below.
    private static final String FN_IBMTSM_LOWLEVEL_NAME="lowlevel=";
    private static final String FN_IBMTSM_HIGHLEVEL_NAME="highlevel=";
    private static final String FN_IBMTSM_FILESPACE_NAME="filespace=";
    private static final String FN_IBMTSM_RETENTION_NAME="retention="; 
    
    // Per content element high level and low level names, set only for federated referrals
    private String[] highlevelNames;
    private String[] lowlevelNames;

	/**
	 * Size of the fixed header of the binary referral:
	 * version, checksum (4 each), type, flags (2 each), contentId, storeId, deviceId (16 each),
	 * alignment (4), retentionPeriod (8), element count (4), alignment (4).
	 */
	private static final int REF_HDR_NUM_BYTES = 80;
	/**
	 * Each content element sequence number follows the header as one 4-byte int, in the order
	 * given.
	 */
	private static final int REF_ITM_NUM_BYTES = 4;

	private int version = -1;
	private int checksum = 0;
	private short type = -1;
	private short flags = -1;
	private Id contentId = null;
	private Id deviceId = null;
	private Id storeId = null;
	private int[] contentElements = null;
	private String filespaceName = null;
	private long retentionPeriod = -1;

	/**
	 * Constructor given capture location values.  The constructed TSM referral
	 * must remain internal to this package.
	 */
	TsmReferral( Id contentId, Id deviceId, Id storeId, int[] ceSequenceNos,
						String filespaceName, long retentionPeriod ) {

		// Non-federated referrals are always built as type 4x with no flags.
		this.createReferral( FN_IBMTSM_REF_VERSION_NO, FN_IBMTSM_REF_TYPE_4x, (short)0x0000 ,
							 contentId, deviceId, storeId, ceSequenceNos,
							 filespaceName, retentionPeriod );
	}

	
	/*
	 * Constructor given capture source strings of a federated referral.
	 * Each capture source string is expected to look like:
	 * 		retention=<minutes> filespace=<name> highlevel=<name> lowlevel=<name>
	 */
	TsmReferral(Id contentId, int[] ceSequenceNos , String[] referralUrls) {
	    
	    if ( logger.isDetailTraceEnabled() ) {
	        logger.traceDetail( "construct TSMReferral from Capture Source Strings: " + contentId );
	    }
	    
	    // Each sequence number pairs with the capture string at the same index, so the counts must
	    // match.
	    if (ceSequenceNos.length != referralUrls.length) {
	        logger.error("the seqnum count(" + ceSequenceNos.length + ") differs from the url count (" + referralUrls.length + ")");
	        throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_REFERRALURL_LENGTH,
	                new Object[] { Integer.valueOf(referralUrls.length), Integer.valueOf(ceSequenceNos.length) });
	    }
	    
	    String filespace = null;
	    String retn = null;
	    lowlevelNames = new String[referralUrls.length];
	    highlevelNames = new String[referralUrls.length];
	    for (int i = 0; i < referralUrls.length; i++) {
	        if ( logger.isDetailTraceEnabled() ) {
	            logger.traceDetail("capture string " + i  + " = " + referralUrls[i]);
	        }
	        // indexOf takes the first match of each key, so keys must appear in the order
	        // retention, filespace, highlevel, lowlevel. Otherwise a substring end falls before
	        // its start and substring throws.
	        int idxOfLowLevel = referralUrls[i].indexOf(FN_IBMTSM_LOWLEVEL_NAME); 
	        int idxOfHighLevel = referralUrls[i].indexOf(FN_IBMTSM_HIGHLEVEL_NAME) ;
	        int idxOfFilespace = referralUrls[i].indexOf(FN_IBMTSM_FILESPACE_NAME);
	        int idxOfRetention = referralUrls[i].indexOf(FN_IBMTSM_RETENTION_NAME);
	        
	        // Be paranoid.
	        if (idxOfLowLevel < 0) {
	            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL,
	                    new Object[] { referralUrls[i] }, ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[] { FN_IBMTSM_LOWLEVEL_NAME } );
	        }
	        if (idxOfHighLevel < 0) {
	            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL,
	                    new Object[] { referralUrls[i] }, ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[] { FN_IBMTSM_HIGHLEVEL_NAME } );
	        } 
	        if (idxOfFilespace < 0) {
	            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL,
	                    new Object[] { referralUrls[i] }, ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[] { FN_IBMTSM_FILESPACE_NAME } );
	        }
	        if (idxOfRetention < 0) {
	            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL,
	                    new Object[] { referralUrls[i] }, ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[] { FN_IBMTSM_RETENTION_NAME } );
	        }
	        
	        // lowlevel runs to the end of the string.
	        lowlevelNames[i] =  referralUrls[i].substring( idxOfLowLevel + FN_IBMTSM_LOWLEVEL_NAME.length() );
	        
	        // Each other value ends one separator character before the key that follows it.
	        highlevelNames[i] = referralUrls[i].substring(idxOfHighLevel + FN_IBMTSM_HIGHLEVEL_NAME.length(), idxOfLowLevel - " ".length() );
	        // For "retention=60 filespace=fs1 highlevel=/a lowlevel=/b/c", filespace is "fs1",
	        // highlevel "/a", lowlevel "/b/c" and retention "60".
	        filespace = referralUrls[i].substring( idxOfFilespace + FN_IBMTSM_FILESPACE_NAME.length(), idxOfHighLevel - " ".length() );
	        retn = referralUrls[i].substring( idxOfRetention + FN_IBMTSM_RETENTION_NAME.length(), idxOfFilespace - " ".length() );

	        if (logger.isDetailTraceEnabled()) {
	            logger.traceDetail(i + ", filespace=" + filespace + ", highlevel=" + highlevelNames[i] + ", lowlevel=" + lowlevelNames[i] + ", retention minutes=" + retn);
	        }
	    }
	    
	    this.version        = FN_IBMTSM_REF_VERSION_NO;
        this.type           = FN_IBMTSM_REF_TYPE_FEDERATED;
        this.flags          = 0;
        
        this.contentId = contentId;
        // Federated referrals carry zero store and device ids; their location is the filespace and
        // names instead.
        this.deviceId = Id.ZERO_ID;
        this.storeId = Id.ZERO_ID;
        this.filespaceName = filespace;	// taken from the last capture string
        // Throws NumberFormatException if retention is not a whole number. It also throws when no
        // capture strings were given, since retn is then still null.
        this.retentionPeriod =  new Long(retn).longValue();
        
        // Preserve the order.
        this.contentElements = new int[ceSequenceNos.length];
        for (int i = 0; i < ceSequenceNos.length; i++) {
            this.contentElements[i] = ceSequenceNos[i];
        }

        // The checksum field must be zero while serializing, so the blob matches what the blob
        // constructor checks after zeroing bytes 4 to 7. The high and low level names must be set
        // before this, because getBytes writes them for federated referrals.
        this.checksum = 0;
        this.checksum = FCPUtil.computeChecksum( this.getBytes() );
	    
	}

	/**
	 * Constructor given referral blob.  The constructed TSM referral must remain
	 * internal to this package.
	 */
	TsmReferral( byte[] tsmReferralBlob ) {
		if ( logger.isDetailTraceEnabled() ) {
			logger.traceDetail( "construct referral from binary referralBlob (" + tsmReferralBlob.length + " bytes)" );
		}

		// Works on a copy so that zeroing the checksum bytes below leaves the caller's array
		// unchanged.
		byte[] tsmRefBytes = new byte[tsmReferralBlob.length];
		System.arraycopy( tsmReferralBlob, 0, tsmRefBytes, 0, tsmReferralBlob.length );

		ByteArrayInputStream bais = new ByteArrayInputStream( tsmRefBytes );

		// Fields are read in exactly the order getBytes writes them; store id comes before device
		// id.
		this.version          = LittleEndianUtil.readInt( bais );
		this.checksum         = LittleEndianUtil.readInt( bais );
		this.type             = LittleEndianUtil.readShort( bais );
		this.flags            = LittleEndianUtil.readShort( bais );
		this.contentId        = LittleEndianUtil.readId( bais );
		this.storeId          = LittleEndianUtil.readId( bais );
		this.deviceId         = LittleEndianUtil.readId( bais );
		LittleEndianUtil.readInt( bais );	// alignment, not used
		this.retentionPeriod  = LittleEndianUtil.readLong( bais );
		int ceCount           = LittleEndianUtil.readInt( bais );
		LittleEndianUtil.readInt( bais );	// alignment, not used

		// contentElement pointer points right after header
		this.contentElements = new int[ceCount];
		for (int ce = 0; ce < ceCount; ce++) {
			contentElements[ce] = LittleEndianUtil.readInt( bais );
		}

		// Non-federated referrals end with the filespace name as a fixed string filling the rest of the blob;
		// federated referrals hold the filespace and the per element high and low level names as BSTRs.
		if (! isFederatedContent() )
		{
			// read filespace as 'fixed string' (no BSTR length prefix, two bytes per char)
			int bytesLeft = tsmReferralBlob.length-REF_HDR_NUM_BYTES-(ceCount * REF_ITM_NUM_BYTES) ;
			this.filespaceName = LittleEndianUtil.readFixedString( bais, bytesLeft/2 );
		}
		else if (isFederatedContent() ) 
		{
			this.filespaceName = LittleEndianUtil.readBSTR( bais );
			 highlevelNames = new String[ceCount];
		     lowlevelNames = new String[ceCount];
		     for (int i = 0 ; i < ceCount; i++) {
		         highlevelNames[i] = LittleEndianUtil.readBSTR( bais );
		         lowlevelNames[i] = LittleEndianUtil.readBSTR( bais );
		     }
		}

		// validate the checksum
		tsmRefBytes[7] = (byte)0;
		tsmRefBytes[6] = (byte)0;
		tsmRefBytes[5] = (byte)0;
		tsmRefBytes[4] = (byte)0;
		int computedChksum = FCPUtil.computeChecksum( tsmRefBytes );

		// The checksum is checked before the version, so a damaged blob reports a checksum
		// mismatch whatever its version.
		if( computedChksum != this.checksum ) {
        	logger.error("the computed checksum (" + computedChksum + ") differs from the checksum in the referral (" + checksum + ")");
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_CHECKSUM,
                    new Object[] { Integer.valueOf(this.checksum), Integer.valueOf(computedChksum) });
		}

		if (this.version != FN_IBMTSM_REF_VERSION_NO)
        {
        	logger.error(new StringBuilder().append("the referral version (").append(this.version).append(") is wrong, expected (").append(FN_IBMTSM_REF_VERSION_NO).append(")").toString());

			throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_REF_VERSION,
				new Object[] { Integer.toString(FN_IBMTSM_REF_VERSION_NO, 16), Integer.toString(this.version, 16) });
        }
	}

	// creates a new TSMReferral based on the inputs and triggers the checksum calc
	private void createReferral(int version, short type, short flags,
			Id contentId, Id deviceId, Id storeId, int[] ceSequenceNos,
			String filespaceName, long retentionPeriod) {

		if ( logger.isDetailTraceEnabled() ) {
			logger.traceDetail( "create referral from values" );
		}

		this.version              = version;
		this.type                 = type;
		this.flags                = flags;
		this.contentId        	  = contentId;
		this.deviceId             = deviceId;
		this.storeId              = storeId;
		this.filespaceName        = filespaceName;
		this.retentionPeriod      = retentionPeriod;	//minutes

		// make a deep copy of the sequence numbers
		this.contentElements = new int[ceSequenceNos.length];
		for (int ce = 0; ce < ceSequenceNos.length; ce++) {
			contentElements[ce] = ceSequenceNos[ce];
		}
		// Names exist only for federated referrals; getHighlevelName and getLowlevelName must not
		// be called on other types.
		highlevelNames = null;
        lowlevelNames = null;

		// calc the checksum
		this.checksum = 0;	// zero out first checksum
		// Must be zeroed first, otherwise a stale checksum would be included in its own
		// computation.
		this.checksum = FCPUtil.computeChecksum( this.getBytes() );
	}

	/**
	 * Returns the referral data as a formatted string.
	 */
	@Override
    public String toString() {
		StringBuffer desc = new StringBuffer("TSM referral, version: ");
		desc.append(Integer.toString(this.version,16));
		desc.append(", checksum: " + this.checksum);
		desc.append(", type: " + this.type);
		desc.append(", flags: " + Integer.toString(this.flags,16));
		desc.append(", contentId: " + this.contentId.toString());
		desc.append(", deviceId: " + this.deviceId.toString());
		desc.append(", storeId: " + this.storeId.toString());
		desc.append(", filespace: " + this.filespaceName);
		desc.append(", retentionPeriod: " + this.retentionPeriod);
		desc.append(", elements: " + this.contentElements.length);
		desc.append(" [");
		for( int i = 0; i < this.contentElements.length; i++ ) {
			if( i > 0 ){
				desc.append("," );
				desc.append(this.contentElements[i]);
			}else{
				desc.append(this.contentElements[i]);
			}
		}
		desc.append("] ");
		// Federated referrals always have the name arrays set by their constructors, one entry per
		// content element.
		if (this.type == FN_IBMTSM_REF_TYPE_FEDERATED) {
		    for (int i = 0; i < this.highlevelNames.length; i++) {
		        desc.append( "[" );
		        desc.append( i );
		        desc.append( " hl: " );
		        desc.append ( this.highlevelNames[i] );
		        desc.append( ", ll: ");
		        desc.append ( this.lowlevelNames[i] );
		        desc.append( "] " );
		    }
		}

		return desc.toString();
	}

	/**
	 * Returns this referral in binary format.
	 */
	private byte[] getBytes() {
		if ( logger.isDetailTraceEnabled() ) {
			logger.traceDetail( "getBytes() build binary referral blob" );
		}

		// The capacity is only a size hint for the non-federated layout; BSTR prefixes for
		// federated referrals make the stream grow past it.
		ByteArrayOutputStream baos = new ByteArrayOutputStream( REF_HDR_NUM_BYTES+(this.contentElements.length * REF_ITM_NUM_BYTES )+(this.filespaceName.length() * 2) );

		// all header items up to contentElements
		int alignment = 0;
		LittleEndianUtil.writeInt( baos, this.version );
		LittleEndianUtil.writeInt( baos, this.checksum );
		LittleEndianUtil.writeShort( baos, this.type );
		LittleEndianUtil.writeShort( baos, this.flags );
		LittleEndianUtil.writeId( baos, this.contentId );
		LittleEndianUtil.writeId( baos, this.storeId );
		LittleEndianUtil.writeId( baos, this.deviceId );
		// Alignment slots are always written as zero so that the layout stays at 80 header bytes.
		LittleEndianUtil.writeInt( baos, alignment );
		LittleEndianUtil.writeLong( baos, this.retentionPeriod );
		LittleEndianUtil.writeInt( baos, this.contentElements.length );
		LittleEndianUtil.writeInt( baos, alignment);

		// write int array at end of struct
		for( int ce = 0; ce < this.contentElements.length; ce++ ) {
			LittleEndianUtil.writeInt( baos, this.contentElements[ce] );
		}

        // The fixed string must stay last, since the reader derives its length from the bytes
        // remaining after the sequence numbers.
        if (! this.isFederatedContent() ) {
		    // write filespace as 'fixed string' (no BSTR length prefix)
		    LittleEndianUtil.writeFixedString(baos, this.filespaceName, this.filespaceName.length());
        }
        else if (this.isFederatedContent()) {
            // federated referrals also carry the filespace, high level names and low level names as BSTRs
            LittleEndianUtil.writeBSTR(baos, filespaceName);
            // Names are written as high then low per element, matching the reading order in the
            // blob constructor.
            for ( int cee = 0; cee < contentElements.length; cee++ ) {
                LittleEndianUtil.writeBSTR(baos, highlevelNames[cee]);
                LittleEndianUtil.writeBSTR(baos, lowlevelNames[cee]);
            }
        }


		byte[] referralData = baos.toByteArray();
		if ( logger.isDetailTraceEnabled() ) {
			logger.traceDetail( "getBytes() returning binary referral of " + referralData.length + " bytes" );
		}

		return referralData;
	}

	/**
	 * Gets the sequence numbers in the referral.
	 */
	@Override
	public int[] getSeqNumbers() {
		// Returns a copy so callers cannot change the referral's sequence numbers.
		return this.contentElements.clone();
	}

	/**
	 * Returns the given sequence number, or the first one in the referral if it is negative.
	 */
	public int getSeqNumberFromCESequence( int ceSequence ) {
		// Non-negative values are returned unchanged, even if they are not in this referral. A
		// negative value with no elements is also returned unchanged.
		int seqNum = ceSequence;

		if( ( ceSequence < 0 ) && ( this.contentElements != null ) && (this.contentElements.length > 0 ) ) {
			seqNum = this.contentElements[0];
		}

		return seqNum;
	}

	@Override
	public Id getContentId() {
		return this.contentId;
	}

	public Id getStoreId() {
		return this.storeId;
	}

	public Id getDeviceId() {
		return this.deviceId;
	}

	public String getFilespace() {
		return this.filespaceName;
	}
	
	public String getHighlevelName(int ce) {
	    return this.highlevelNames[ce];
	}

    public String getLowlevelName(int ce) {
        return this.lowlevelNames[ce];
    }


	public long getRetentionPeriod() {
		return this.retentionPeriod;
	}

	/**
	 * Gets the referral data in binary format.
	 */
	@Override
	public byte[] getReferralBlob() {
		return this.getBytes();
	}

	/**
	 * Gets referral url; always null for TSM referrals.
	 */
	@Override
	public String getReferralURL(int ceSeqNo) {
		// TSM referrals locate content through the filespace and names, never through a URL.
		return null;
	}

	/**
	 * Returns true if this is a federated referral, false if its not.
	 */
	@Override
	public boolean isFederatedContent() {
		if (this.type == FN_IBMTSM_REF_TYPE_FEDERATED) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the referral type.
	 */
	public short getType() {
		return this.type;
	}

	@Override
	public Map getAdditionalAttrs() {
		return null;
	}
}
