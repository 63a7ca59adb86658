/*
 * Holds a fixed-content document's referral data and converts it to and from a little-endian
 * binary blob. The data covers the content id, migration id, retention time, content-element
 * sequence numbers and a property map. createReferral copies the caller's values and stamps a
 * checksum that getBytes computes while the checksum field is zero. The blob constructor reads a
 * common header and then either parses the generic layout or hands the blob to
 * ImageServicesReferral or IICEReferral for two other provider codes. The raw blob is kept and
 * handed out only as copies, and getBytes builds it on first use when absent.
 */
package com.fentanix.engine.content.fcprovider.generic;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.content.fcprovider.ReferralData;
import com.fentanix.engine.content.fcprovider.iice.IICEReferral;
import com.fentanix.engine.content.fcprovider.is.ImageServicesReferral;
import com.fentanix.engine.util.LittleEndianUtil;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GenericReferral implements ReferralData
{
    private static final Logger logger = Logger.getLogger(GenericReferral.class, SubSystem.FixedContentProvider);

    /**
     * Upper 16 bits of a generic version value: FN_GENERIC_REF_VERSION 0x80001 masked with
     * 0xffff0000 gives 0x80000, so the low half carries the format revision.
     */
    private static final int FN_GENERIC_REF_PROVIDER_ID = 0x80000; // provider id

    // version of Generic referral
    private static final int FN_GENERIC_REF_VERSION = 0x80001;
    private static final short FN_GENERIC_REF_TYPE_A = 1;

    /**
     * Initial capacity of the output buffer in getBytes for the fixed fields.
     * ByteArrayOutputStream grows as needed, so this value affects sizing only, not the encoding.
     */
    private static final int REF_HDR_NUM_BYTES = 56; // number of bytes for referral fields

    // classes that may appear in the serialized referral property map
    private static final ObjectInputFilter PROPERTIES_FILTER =
        ObjectInputFilter.Config.createFilter("java.**;com.fentanix.**;!*");

    /**
     * The -1 and null defaults are replaced by createReferral or by blob parsing. A retentionTime
     * of 0 means no retention date, since getRetentionDate returns null for values of zero or
     * less.
     */
    private int version = -1;
	private int checksum = 0;
	private short type = -1;
	private short flags = -1;
	private Id contentId = null;
	private Id migrationId = null;
    private long retentionTime = 0;  // UTC time value for document retention date
    private int numberOfElements = -1;
	private int[] elementSeqNos = null;
	private Map<String, Object> properties = null;
    /**
     * Stays null for a newly created referral until getReferralBlob builds it. After blob parsing
     * it is the caller's own array, assigned directly.
     */
    private byte[] referralBlob = null;
    /**
     * Only the Image Services and ICI branches of blob parsing set this, so generic referrals keep
     * false.
     */
    private boolean federatedContent = false; // content is federated

    final static private String clsnm = "GenericReferral";

    /**
     * Constructor for GenericReferral object
     * @param contentId - the reference id of the document
     * @param migrationId - the migration id of the document
     * @param retentionDate - the retention date of the document
     * @param ceSeqNumbers - sequence number of the content-elements
     * @param props - the referral properties
     */
    public GenericReferral(Id contentId,
    		               Id migrationId, Date retentionDate,
    		               int[] ceSeqNumbers,
    		               Map<String, Object> props)
    {
    	// Every referral built here gets the generic version, type A and zero flags.
    	createReferral(FN_GENERIC_REF_VERSION, FN_GENERIC_REF_TYPE_A, (short)0, contentId, migrationId, retentionDate, ceSeqNumbers, props);
    }
    
    private void createReferral(int version, short type, short flags,
    		Id contentId, Id migrationId, Date retentionDate,
    		int[] ceSeqNumbers,
    		Map<String, Object> props)
    {
    	// set member variables
    	this.version = version;
        this.type = type;
    	this.flags = flags;
    	this.contentId = contentId;
    	this.migrationId = migrationId;
    	// A null date is stored as 0, which getRetentionDate turns back into null.
    	this.retentionTime = (retentionDate == null) ? 0 : retentionDate.getTime();
        // Copying the map and the sequence numbers keeps later changes to the caller's objects out
        // of this referral. A null map or array fails here with NullPointerException.
        this.properties = new HashMap<>(props);

        this.elementSeqNos = new int[ceSeqNumbers.length];
        for (int i = 0; i < ceSeqNumbers.length; i++)
            this.elementSeqNos[i] = ceSeqNumbers[i];
    	this.numberOfElements = elementSeqNos.length;

        // compute checksum
        this.checksum = 0;
        // getBytes writes the current checksum field, so it must be zeroed first. The checksum is
        // then taken over the full encoding with that field at 0, matching the blob constructor,
        // which zeroes bytes 4 to 7 before recomputing.
        this.checksum = FCPUtil.computeChecksum(getBytes());
        
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("GenericReferral.createReferral, referral=" + toString());
    }

    /**
     * Constructor for GenericReferral object from Capture source strings.
     * Federated content is not supported, so this always throws.
     * @param ceDocId - the reference id of the document
     * @param ceSeqNumbers - sequence number of the content-elements
     * @param referralUrls - url strings for each ceSeqNumbers
     */
    public GenericReferral(Id ceDocId, int[] ceSeqNumbers, String[] referralUrls)
    {
    	if (logger.isDetailTraceEnabled())
    		logger.traceDetail("construct GenericReferral from Capture Source Strings: " + ceDocId);
    	
    	// Always throws once the trace is written, so no instance is ever built from capture
    	// strings.
    	throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,
                                         "The Generic FCP does not support federated content");
    }

    /**
     * Constructor to reconstruct from the referral data blob
     * @param referralBlob - byte array of referral binary data
     */
    public GenericReferral(byte[] referralBlob)
    {
    	boolean lg = logger.isDetailTraceEnabled();

        if (lg)
            logger.traceDetail("construct GenericReferral from referralBlob - length: " + referralBlob.length);

        //check checksum
        byte[] data = new byte[referralBlob.length];
        // Parsing works on a copy so that zeroing the checksum bytes later leaves the caller's
        // array untouched, since that array is stored as referralBlob.
        System.arraycopy(referralBlob, 0, data, 0, referralBlob.length);

        ByteArrayInputStream in = new ByteArrayInputStream(data);

        // These five header fields are read the same way for every provider, because their layout
        // decides how the rest is parsed.
        version = LittleEndianUtil.readInt(in);
        checksum = LittleEndianUtil.readInt(in);
        type = LittleEndianUtil.readShort(in);
        flags = LittleEndianUtil.readShort(in);
        contentId = LittleEndianUtil.readId(in);

        if (lg)
            logger.traceDetail("referral header, version=" + version + ", checksum=" + checksum +
                    ", type=" + type + ", flags=" + flags + ", contentId=" + contentId);

        // parse the referralBlob based on provider
        int provider = (version & 0xffff0000);
        // For example, version 0x80001 masks to 0x80000 and falls through to generic parsing. Any
        // other upper half goes to the delegation branches below or to the error at the end.
        if (provider != FN_GENERIC_REF_PROVIDER_ID)
        {
            // non-generic referral
            if (lg)
                logger.traceDetail("the referralBlob is not generic, provider=" + provider);

            // For this provider code, ImageServicesReferral reparses the whole original blob. No
            // checksum check is made here, and the type, flags and content id already read from
            // the header are kept. Fields the foreign format lacks become no migration id and no
            // retention.
            if (provider == 0x20000)
            {
                // ref it as an Image Services referral
                ImageServicesReferral isReferral = new ImageServicesReferral(referralBlob);
                if (lg)
                    logger.traceDetail("ISReferral: " + isReferral.toString());

                migrationId = null;
                retentionTime = 0;
                elementSeqNos = isReferral.getSeqNumbers();
                numberOfElements = elementSeqNos.length;
                federatedContent = isReferral.isFederatedContent();

                // add FNIS properties to Generic referral's property map
                properties = new HashMap<>();
                properties.put("ImageServices$DOCNUM", isReferral.getDocNum());

                // create a sequence number to page number mapping
                HashMap<Integer,Integer> seqToPage = new HashMap<>();
                for (int i = 0; i < numberOfElements; i++)
                {
                	seqToPage.put(elementSeqNos[i], isReferral.getPageNum(elementSeqNos[i]));
                }
                // Keys are Integer sequence numbers and values are Integer page numbers, one entry
                // per element reported by the Image Services referral.
                properties.put("ImageServices$SEQNO.PAGE.MAP", seqToPage);

                // Keeping the original blob means getReferralBlob returns the foreign-format
                // bytes, not a generic encoding, for this referral.
                this.referralBlob = referralBlob;
                if (lg)
                    logger.traceDetail("constructed Generic referral from IS referral: " + toString());
                return;
            }

            // ref it as an ICI referral
            if (provider == 0x50000) 
            {
                // Same mapping as the Image Services branch, except that federatedContent is
                // always true and the repository item id is stored instead of a document number.
                IICEReferral iciReferral = new IICEReferral(referralBlob);
                if (lg)
                    logger.traceDetail("IICEReferral: " + iciReferral.toString());

                migrationId = null;
                retentionTime = 0;
                elementSeqNos = iciReferral.getSeqNumbers();
                numberOfElements = elementSeqNos.length;
                federatedContent = true;

                // add ICI properties to Generic referral's property map
                properties = new HashMap<>();
                properties.put("ICI$REPO.ITEM.ID", iciReferral.getIICERepoItemId());

                // create a sequence number to page number mapping
                HashMap<Integer,Integer> seqToPage = new HashMap<>();
                for (int i = 0; i < numberOfElements; i++)
                {
                	seqToPage.put(elementSeqNos[i], iciReferral.getPageNum(elementSeqNos[i]));
                }
                properties.put("ICI$SEQNO.PAGE.MAP", seqToPage);
                this.referralBlob = referralBlob;
                if (lg)
                    logger.traceDetail("constructed Generic referral from ICI referral, RepoItemId=" + properties.get("ICI$REPO.ITEM.ID") + " : " + toString());
                return;
            }

            // Any other provider code ends parsing with E_UNEXPECTED after logging the header
            // values.
            String error = "Referral is not generic, provider=" + provider +
                ", documentid=" + contentId + ", version=" + version + ", type=" + type + ", flags=" + flags;
            logger.error(error);
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, error);
        }
        
        // Generic layout after the header: migration id, retention time, element count, one int
        // per sequence number, then a length-prefixed serialized property map.
        migrationId = LittleEndianUtil.readId(in);
        retentionTime = LittleEndianUtil.readLong(in);
        numberOfElements = LittleEndianUtil.readInt(in);

        // A negative count read from a damaged blob makes this allocation throw
        // NegativeArraySizeException.
        elementSeqNos = new int[numberOfElements];
        for (int i = 0; i < numberOfElements; i++)
            elementSeqNos[i] = LittleEndianUtil.readInt(in);

        int sLength = LittleEndianUtil.readInt(in);
        byte[] serialized = new byte[sLength];
        try
        {
            in.read(serialized);
        }
        catch (IOException e)
        {
            logger.error("Failed reading referral serialized data, provider=" + provider + ", documentid=" + contentId + ", version=" + version + ", type=" + type + ", flags=" + flags, e);
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, e);
        }

        // the checksum field is zero when the checksum is computed
        data[4] = 0;
        data[5] = 0;
        data[6] = 0;
        data[7] = 0;

        // Bytes 4 to 7 hold the checksum, right after the 4-byte version. With them zeroed, the
        // checksum over the whole copy must equal the stored value, as createReferral computed it.
        int actual = FCPUtil.computeChecksum(data);

        // The exception carries the stored checksum first and the recomputed one second.
        if (actual != checksum)
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_CHECKSUM, new Object[] {Integer.valueOf(checksum), Integer.valueOf(actual)});

        ByteArrayInputStream bi = new ByteArrayInputStream(serialized);
        try {
            ObjectInputStream oin = new ObjectInputStream(bi);
            // The filter is set before readObject so it applies to every class in the stream. It
            // admits classes in java and com.fentanix packages and their subpackages and rejects
            // all others. A rejection surfaces as an IOException, which is caught below.
            oin.setObjectInputFilter(PROPERTIES_FILTER);
            properties = (Map<String,Object>) oin.readObject();
            oin.close();
        }
        catch (IOException e) {
            logger.error("Failed reading referral, provider=" + provider + ", documentid=" + contentId + ", version=" + version + ", type=" + type + ", flags=" + flags, e);
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, e);
        } catch (ClassNotFoundException e) {
            logger.error("Failed reading referral, provider=" + provider + ", documentid=" + contentId + ", version=" + version + ", type=" + type + ", flags=" + flags, e);
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, e);
        }

        // The exact version is only checked after the checksum and properties are read. So a blob
        // with the generic provider but another revision, such as 0x80002, is fully parsed and
        // then rejected.
        if (version != FN_GENERIC_REF_VERSION)
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_REF_VERSION, new Object[] {Integer.toString(FN_GENERIC_REF_VERSION, 16), Integer.toString(version, 16)});

        // keep the original referral bytes
        this.referralBlob = referralBlob;
        if (lg)
            logger.traceDetail("constructed Generic referral: " + toString());
    }

    /**
     * Returns the referral format of the reference as a buffered byte array.
     *
     * @return  The referral blob byte array
     */
    byte[] getBytes()
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("GenericReferral getBytes: " + toString());
        
        // The property map is serialized first so that its length is known for the length prefix
        // written ahead of it.
        ByteArrayOutputStream ba = new ByteArrayOutputStream();

        try {
            ObjectOutputStream s = new ObjectOutputStream(ba);
            s.writeObject(properties);
            s.flush();
            s.close();
        }
        catch (IOException e) {
        	throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, e);
        }

        byte[] serialized = ba.toByteArray();

        int outBufferSize = REF_HDR_NUM_BYTES;
        // Sizing example: with 3 elements and 200 serialized bytes, the buffer starts at 56 + 12 +
        // 200 = 268 bytes.
        outBufferSize += (4 * numberOfElements); // 4 bytes per int (elementSeqNo) 
        outBufferSize += serialized.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream(outBufferSize);

        // The write order must match the reads in the blob constructor exactly. Any change here
        // must be made there as well, or parsing and checksum comparison break.
        LittleEndianUtil.writeInt(out, version);
        // During createReferral this writes 0, which is the state the checksum is computed over.
        LittleEndianUtil.writeInt(out, checksum);
        LittleEndianUtil.writeShort(out, type);
        LittleEndianUtil.writeShort(out, flags);
        LittleEndianUtil.writeId(out, contentId);
        LittleEndianUtil.writeId(out, migrationId);
        LittleEndianUtil.writeLong(out, retentionTime);

        LittleEndianUtil.writeInt(out, numberOfElements);
        // write out the sequence number(s) of the content-elements
        for (int i = 0; i < numberOfElements; i++)
            LittleEndianUtil.writeInt(out, elementSeqNos[i]);

        LittleEndianUtil.writeInt(out, serialized.length);

        try
        {
            out.write(serialized);
            out.flush();
            out.close();
        }
        catch (IOException e)
        {
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, e);
        }

        if (logger.isDetailTraceEnabled())
            logger.traceDetail("GenericReferral getBytes() size: " + out.size());
        
        return out.toByteArray();
    }

    /**
     * @see com.fentanix.engine.content.fcprovider.ReferralData#getContentId()
     */
    public Id getContentId()
    {
        return this.contentId;
    }

    /**
     * @see com.fentanix.engine.content.fcprovider.ReferralData#getSeqNumbers()
     */
    public int[] getSeqNumbers()
    {
        // Returns a copy so that callers cannot alter the stored sequence numbers.
        int[] seqNos = new int[elementSeqNos.length];
        System.arraycopy(elementSeqNos, 0, seqNos, 0, elementSeqNos.length);
        return seqNos;
    }

    public int getContentElementCount()
    {
        return this.numberOfElements;
    }

    public byte[] getReferralBlob()
    {
        // For a created referral, the encoding is built and cached on the first call. Later
        // changes to the map returned by getProperties are not reflected in the cached blob or its
        // checksum.
        if (this.referralBlob == null)
            this.referralBlob = getBytes();

        // A copy is returned so that the cached blob, or the caller-supplied one, cannot be
        // modified through the result.
        byte[] b = new byte[this.referralBlob.length];
        System.arraycopy(this.referralBlob, 0, b, 0, this.referralBlob.length);
        return b;
    }

    public String getReferralURL(int seqNum)
    {
        if (logger.isDetailTraceEnabled())
            logger.traceDetail("getReferralURL [" + seqNum + "] " + toString());
        
        // Always throws, whatever the sequence number and whatever federatedContent reports.
        throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED,
                                         "The Generic FCP does not supported federated content");
    }
    
    public boolean isFederatedContent()
    {
    	return federatedContent;
    }

    protected Id getMigrationId() {
        return migrationId;
    }

    protected Date getRetentionDate() {
        // Zero is the stored form of no retention date, so it maps back to null here.
        if (retentionTime <= 0)
            return null;
        return new Date(retentionTime);
    }

    /**
     * @return the referral properties
     */
    public Map<String,Object> getProperties() {
        // Returns the live map, not a copy, so changes made through it affect later getBytes
        // output.
        return properties;
    }

    /**
     * @return always null
     */
    public Map getAdditionalAttrs()
    {
        return null;
    }
    
    public String toString() {
        StringBuffer str = new StringBuffer();

        str.append("version(hex)=");
        str.append(Integer.toHexString(version));
        str.append("; ");
        str.append("checksum(hex)="); str.append(Integer.toHexString(checksum)); str.append("; ");
        str.append("type=");str.append(Short.toString(type)); str.append("; ");
        str.append("flags=");str.append(Short.toString( flags)); str.append("; ");
        str.append("contentId=");str.append(contentId); str.append("; ");
        str.append("migrationId="); str.append(migrationId); str.append("; ");
        // A zero retention time prints as the epoch date rather than as an absent date.
        str.append("retentionDate="); str.append(new Date(retentionTime).toGMTString()); str.append("; ");

        str.append("numberOfElements=");str.append(Integer.toString(numberOfElements)); str.append("; ");
        for (int i = 0; i < numberOfElements; i++) {
            str.append("elementSeqno="); str.append(Integer.toString(elementSeqNos[i])); str.append("; ");
        }

        // Every constructor that completes leaves properties non-null, so size and iteration here
        // assume a map is present.
        str.append(properties.size() + " properties");
        Set<String> keys = properties.keySet();
        Iterator<String> it = keys.iterator();
        while(it.hasNext()){
          String k = it.next();
          Object v = properties.get(k);
          str.append(";"+ "key=" + k + ", value=" + v);
        }

        return str.toString();
    }


}
