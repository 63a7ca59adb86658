package com.fentanix.engine.content.fcprovider.centera;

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
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * A Centera referral holds the id of a content object, the id of the Centera
 * clip it refers to and the sequence numbers of the content elements it
 * contains. For type C referrals it also holds the original creation time of
 * the content. It can convert itself to a little-endian byte array and
 * validates the checksum of a stored byte array.
 * <p>
 * <b>Notes:</b> The checksum field of the blob is zeroed before the checksum is
 * calculated over the whole blob.
 */
public class CenteraReferral implements ReferralData
{
    // ===========================================================================
    // Constants
    // ===========================================================================

    /** The logger. */
    private static final Logger logger = Logger.getLogger(CenteraReferral.class, SubSystem.FixedContentProvider);

    /** FileNet's Centera referral vendor id */
    private static final int FN_CENTERA_REF_PROVIDER_ID = 0x00010000;

    /** FileNet's Centera referral version number */
    private static final int FN_CENTERA_REF_VERSION_NO = 0x00010001;

    /** FileNet's Centera referral clipId length */
    private static final int FN_CENTERA_REF_CLIPID_LENGTH = 72;

    // The following constants define allowable "mode" settings for Centera
    // referral.
    private static final short FN_CENTERA_REF_TYPE_A = 0x0001;
    /**
     * Mode values are not in letter order: the reference type is 2 and type B is 3, so the range
     * check in createReferral (1 to 4) accepts all four.
     */
    private static final short FN_CENTERA_REF_TYPE_B = 0x0003;
    private static final short FN_CENTERA_REF_TYPE_C = 0x0004;
    private static final short FN_CENTERA_REF_TYPE_REFERENCE = 0x0002;

    /** The number of bytes reserved for the referral header */
    private static final int REF_HDR_NUM_BYTES = 180;

    /** The number of bytes used to write an integer value */
    private static final int REF_ITM_NUM_BYTES = 4;
    
    /** The parameters names in the Centera referral URL */
    public static final String REF_URL_CLIPID = "ClipID";
    /**
     * Query parameter names written into a referral URL; when parsing, the constructor looks them
     * up in lower case ("clipid", "tag").
     */
    public static final String REF_URL_TAGINDEX = "tag";

    /** Upper limit on the number of content elements in a referral. */
    public static final int FN_CENTERA_REF_MAX_ITEMS = 999999;

    // ===========================================================================
    // Instance Fields
    // ===========================================================================

    /** The referral version number */
    private int version = -1;

    /** The checksum over the serialized referral */
    private int checksum = 0;

    /** The referral mode stored as a 16-bit numeric value */
    private short mode = -1;

    /** Referral flags */
    private short flags = -1;

    /** The id of the content */
    private Id contentId = null;

    /** The Centera clip ID which maps to this referral. */
    private String clipId = null;

    /** The Integer sequence numbers of each content element. The positions in
     * the LinkedList represent the tag ids used to identify each element in the
     * Centera clip. */
    private LinkedList contentElements = null;

    /** Original creation time of the content; only stored for type C
     * referrals */
    private long originalCreationTime = 0;

    /** A byte array representation of the referral, kept from the blob
     * constructor or created lazily by getReferralBlob */
    private byte[] referralBlob = null;

    /** Additional attributes; never set by this class */
    private Map additionalAttrs = null;

    // ===========================================================================
    // Constructors
    // ===========================================================================

    /**
     * Constructs a Centera referral from a previously serialized referral blob.
     * The checksum and version of the referral blob are validated.
     * 
     * @param blob
     *            a previously serialize CenteraReferral
     */
    CenteraReferral(byte[] blob)
    {
        // Copy the input blob because we munge the checksum to validate the
        // checksum on the referral blob that was stored
        byte[] copyOfBlob = new byte[blob.length];
        System.arraycopy(blob, 0, copyOfBlob, 0, blob.length);

        // Fields are read in the order getBytes writes them: version and checksum (4 bytes each),
        // mode and flags (2 bytes each), content id, the clip id in a fixed 72-byte field, the
        // element count, one int per element, and for type C an 8-byte creation time.
        ByteArrayInputStream in = new ByteArrayInputStream(copyOfBlob);

        this.version = LittleEndianUtil.readInt(in);
        this.checksum = LittleEndianUtil.readInt(in);
        this.mode = LittleEndianUtil.readShort(in);
        this.flags = LittleEndianUtil.readShort(in);
        this.contentId = LittleEndianUtil.readId(in);
        this.clipId = LittleEndianUtil.readFixedString(in, FN_CENTERA_REF_CLIPID_LENGTH);
        if (this.clipId != null)
        {
            // Trimmed to strip any padding or whitespace around the clip id in the fixed-length
            // field.
            this.clipId = this.clipId.trim();

        }
        int count = LittleEndianUtil.readInt(in);

        contentElements = new LinkedList();

        // count comes from the blob; each element takes 4 bytes, and its position in the list
        // becomes its tag index.
        for (int idx = 0; idx < count; idx++)
        {
            Integer ceSeqNum = new Integer(LittleEndianUtil.readInt(in));

            // A duplicate would make getTagIndex always return the first of the two tags, so the
            // blob is rejected instead.
            if (contentElements.contains(ceSeqNum))
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_DUPLICATE_SEQ_NUM, new Object[]
                { ceSeqNum });

            contentElements.add(ceSeqNum);
        }

        // Only type C blobs carry the trailing 8-byte creation time; for other modes it stays 0.
        if (this.mode == FN_CENTERA_REF_TYPE_C)
        {
            this.originalCreationTime = LittleEndianUtil.readLong(in);
        }

        // Validate the checksum

        // Clear out the checksum from the input copy of blob before
        // re-computing the checksum
        copyOfBlob[7] = 0;
        copyOfBlob[6] = 0;
        copyOfBlob[5] = 0;
        copyOfBlob[4] = 0;

        // Bytes 4 to 7 hold the checksum because it follows the 4-byte version; zeroing them
        // reproduces the bytes that createReferral summed while the field was 0.
        int actual = FCPUtil.computeChecksum(copyOfBlob);

        // The checksum is checked before the version, so a corrupt blob is reported as a checksum
        // mismatch even if its version is also wrong.
        if (actual != this.checksum)
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_CHECKSUM, new Object[]
            { new Integer(this.checksum), new Integer(actual) });

        if (this.version != FN_CENTERA_REF_VERSION_NO)
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_REF_VERSION, new Object[]
            { Integer.toString(FN_CENTERA_REF_VERSION_NO, 16), Integer.toString(this.version, 16) });

        // Keeps the caller's array, not the copy whose checksum bytes were zeroed, so
        // getReferralBlob returns the stored bytes unchanged.
        this.referralBlob = blob;

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Referral: \n" + this.toString());
        }
    }

    /**
     * Constructor used to create a Centera reference referral.
     *
     * @param contentId the id of the content object referred to by this
     * referral
     * @param ceSeqNumbers sequence numbers for the content elements; they must
     * be unique.
     * @param referralUrls The content urls (with query parameters defining the
     * ClipId and tag number (which is the offset in ceSeqNumbers)
     */
    CenteraReferral(Id contentId, int[] ceSeqNumbers, String[] referralUrls)
    {
        // Every referral url must name the same clip, and its tag must equal
        // its offset in the array, so that content element i maps to tag i.
        if (ceSeqNumbers.length != referralUrls.length)
        {
            // One URL is needed per content element; the error reports the URL count first, then
            // the sequence number count.
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_REFERRALURL_LENGTH, new Object[]
            { new Integer(referralUrls.length), new Integer(ceSeqNumbers.length) });
        }
        String clipId = null;
        for (int i = 0; i < ceSeqNumbers.length; i++)
        {
            Map map = FCPUtil.getReferralURLParams(referralUrls[i]);
            // A URL without a clip id is rejected before it is compared with the others.
            String c_Id = (String)map.get(REF_URL_CLIPID.toLowerCase());
            // check for presence of clipId
            if (c_Id == null)
            {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL, new Object[]
                { referralUrls[i] }, ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]
                { REF_URL_CLIPID });
            }
            if (i == 0)
            {
                // The first URL fixes the clip id; every later one must match it exactly, case
                // included.
                clipId = (String)map.get(REF_URL_CLIPID.toLowerCase());
            }
            else
            // check if reference urls for the referral point to the same clip
            {
                if (!c_Id.equals(clipId))
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_REFERRALURL_PARAM, new Object[]
                    { REF_URL_CLIPID });
            }
            // Check that the tag index of each url equals its array offset.
            // This will ensure that the Content Elements are mapped to the
            // correct tag.
            String tagIndexStr = (String)map.get(REF_URL_TAGINDEX.toLowerCase());
            if (tagIndexStr == null)
            {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL, new Object[]
                { referralUrls[i] }, ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]
                { REF_URL_TAGINDEX });
            }
            try
            {
                // For example, the URL at offset 2 must carry tag=2; tag=02 also parses to 2 and
                // passes.
                int tagIndex = Integer.parseInt(tagIndexStr);
                if (tagIndex != i)
                {
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CENTERA_REFERRAL_URLS_TAGNUM_MISMATCH, new Object[]
                    { new Integer(i), new Integer(tagIndex) });
                }
            }
            catch (NumberFormatException e)
            {
                // A non-numeric tag is reported as the same mismatch, with the raw string in place
                // of the number.
                throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_CENTERA_REFERRAL_URLS_TAGNUM_MISMATCH, new Object[]
                { new Integer(i), tagIndexStr });

            }
        }

        // Reference referrals always get flags 0 and creation time 0.
        createReferral(FN_CENTERA_REF_VERSION_NO, FN_CENTERA_REF_TYPE_REFERENCE, (short)0, contentId, clipId, ceSeqNumbers, 0);
    }

    /**
     * Constructor used to create a type C referral which refers to a legacy
     * content clipId.
     *
     * @param contentId the id of the legacy content object referred to by this
     * referral
     * @param clipId The id of the legacy clip
     * @param ceSeqNumbers sequence numbers for the content elements; they must
     * be unique.
     * @param creationTime original creation time of the legacy content
     */
    CenteraReferral(Id contentId, String clipId, int[] ceSeqNumbers, long creationTime)
    {
        // Type C with flags 0; this is the only mode whose creation time is serialized.
        createReferral(FN_CENTERA_REF_VERSION_NO, FN_CENTERA_REF_TYPE_C, (short)0, contentId, clipId, ceSeqNumbers, creationTime);
    }

    // ===========================================================================
    // Methods
    // ===========================================================================

    /**
     * Gets the id of the content object that this is a referral for. The content
     * id is validated before it is returned.
     * 
     * @return Id id of the associated content object
     */
    public Id getContentId()
    {
        FCPUtil.validateParam(this.contentId, "contentId");
        return this.contentId;
    }

    /**
     * Gets the sequence numbers for the contents that this is a referral for.
     * 
     * @return int[] The sequence numbers for the contents referenced by this
     *         referral.
     */
    public int[] getSeqNumbers()
    {
        FCPUtil.validateParam(contentElements, "contentElements");
        // Returned in list order, so index i of the result is the sequence number for tag i.
        int[] seqNums = new int[contentElements.size()];
        Iterator iter = contentElements.iterator();
        int i = 0;
        while (iter.hasNext())
        {
            Integer ceSeqNum = (Integer)iter.next();
            seqNums[i++] = ceSeqNum.intValue();
        }
        return seqNums;
    }

    /**
     * Returns the referral as a byte blob, serializing it on first use if it
     * was not constructed from a blob.
     * 
     * @return Byte array containing the referral information.
     */
    public byte[] getReferralBlob()
    {
        // A referral built by createReferral is serialized here on first call; its checksum field
        // already holds the computed value, so the blob is ready to store.
        if (this.referralBlob == null)
        {
            this.referralBlob = getBytes();
        }

        return this.referralBlob;
    }

    /**
     * Builds the referral URL naming the clip and the tag of the given
     * content element.
     *
     * @param seqNum the sequence number of the content element
     * @return The referral URL for the given content element.
     */
    public String getReferralURL(int seqNum)
    {
        int tagIndex = getTagIndex(seqNum);

        StringBuffer referralUrl = new StringBuffer();

        // Example result for the second content element: x-FileNetFCS:?ClipID=<clip id>&tag=1.
        // getTagIndex throws if seqNum is not in this referral.
        referralUrl.append("x-FileNetFCS:");

        referralUrl.append("?");
        
        referralUrl.append(REF_URL_CLIPID);
        referralUrl.append("=");
        referralUrl.append(this.getClipId());
        referralUrl.append("&");

        referralUrl.append(REF_URL_TAGINDEX);
        referralUrl.append("=");
        referralUrl.append(tagIndex);

        logger.traceDetail("referralUrl: " + referralUrl);

        return referralUrl.toString();
    }

    /**
     * Tells whether a ReferralData object represents federated content.
     *
     * @return true if this is a reference referral.
     */
    public boolean isFederatedContent()
    {
        // Only the reference mode counts as federated; types A, B and C return false.
        if (this.getMode() == FN_CENTERA_REF_TYPE_REFERENCE)
        {
            // Federated Content
            return true;
        }
        else
        {
            // Not Federated Content
            return false;
        }
    }

    /**
     * Returns the additional attributes captured by this data section.
     *
     * @return a Map containing attribute name-values pairs,
     *         representing additional attributes in the data section.
     */
    public Map getAdditionalAttrs()
    {
        return this.additionalAttrs;
    }

    /**
     * Returns the original creation time of the content.
     *
     * @return a <code>long</code> representing the original creation time of
     *         the content; 0 unless set for a type C referral.
     */
    public long getOriginalCreationTime()
    {
        return this.originalCreationTime;
    }

    /**
     * Returns a string representation of this referral object
     * 
     * @return String value representing the current attribute values
     */
    public String toString()
    {
        StringBuffer str = new StringBuffer();

        str.append("version(hex)=");
        str.append(Integer.toHexString(version));
        str.append("; ");

        str.append("checksum(hex)=");
        str.append(Integer.toHexString(checksum));
        str.append("; ");

        str.append("mode=");
        str.append(Short.toString(mode));
        str.append("; ");

        str.append("flags=");
        str.append(Short.toString(flags));
        str.append("; ");

        str.append("contentId=");
        str.append(contentId);
        str.append("; ");

        str.append("clipId=");
        str.append(clipId);
        str.append("; ");

        str.append("originalCreationTime=");
        str.append(originalCreationTime);
        str.append("; ");

        // contentElements is null only for a referral made by the no-argument constructor.
        if (contentElements != null)
        {
            str.append("numContentElements=");
            str.append(contentElements.size());
            str.append("; ");

            Iterator iter = contentElements.iterator();
            int i = 0;

            while (iter.hasNext())
            {
                Integer ceSeqNum = (Integer)iter.next();
                str.append("Tag[");
                str.append(i);
                str.append("]=>ceSeqNum[");
                str.append(ceSeqNum);
                str.append("]; ");
                i++;
            }

        }
        else
        {
            str.append("contentElements=null");
        }

        return str.toString();
    }

    /**
     * Get the clip id referenced by this object.
     * 
     * @return String the clipId
     */
    String getClipId()
    {
        FCPUtil.validateParam(this.clipId, "clipId");
        return this.clipId;
    }

    /**
     * Set the clip id referenced by this object.
     * 
     * @param clipId The clipId to set.
     */
    void setClipId(String clipId)
    {
        this.clipId = clipId;
    }

    /**
     * Get the content elements associated with this object.
     * 
     * @return LinkedList the linked list of content element sequence numbers
     */
    LinkedList getContentElements()
    {
        return contentElements;
    }

    /**
     * Gets the checksum of the serialized referral.
     * 
     * @return int the checksum
     */
    int getChecksum()
    {
        return checksum;
    }

    /**
     * Gets the flags associated with this object.
     * 
     * @return short flags
     */
    short getFlags()
    {
        return flags;
    }

    /**
     * Gets the mode associated with this object, one of the
     * FN_CENTERA_REF_TYPE_.. constants.
     * 
     * @return short mode
     */
    short getMode()
    {
        return mode;
    }

    /**
     * The version number for this referral object.
     * 
     * @return int referral version
     */
    int getVersion()
    {
        return version;
    }

    /**
     * Obtain the Centera tag index for this seq number. TagIds are the row
     * position in the contentElement linked list where the sequence number is
     * found (first element is zero). A negative sequence number matches the
     * first element.
     * 
     * @param seqNum the sequence number of the content element.
     * @return int Centera tag index for this seq number.
     * @throws EngineRuntimeException if the sequence number is not found in
     *             this referral
     */
    int getTagIndex(int seqNum)
    {
        FCPUtil.validateParam(contentElements, "contentElements");

        Iterator it = contentElements.iterator();
        // i counts every entry, including skipped non-Integer ones, so tIndex stays the list
        // position used as the tag.
        int tIndex = -1; // Position in content elements, not index of iterator
        int i = -1;

        while (it.hasNext())
        {
            Object obj = it.next();
            i++;

            if (!(obj instanceof Integer))
            {
                continue;
            }

            Integer m_seqNum = (Integer)obj;

            // With a negative seqNum the first Integer entry matches, which gives tag 0 for a
            // normal list.
            if (m_seqNum != null && (m_seqNum.intValue() == seqNum || seqNum < 0))
            {
                tIndex = i;
                break;
            }
        }

        // -1 here means nothing matched, including the case of an empty list.
        if (tIndex == -1)
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_DOES_NOT_EXIST, new Object[]
            { new Integer(seqNum) });
        }

        return tIndex;
    }

    /**
     * Serializes the referral into a little-endian byte array. This is called
     * by the getReferralBlob method of this object.
     * 
     * @return Byte array containing the referral information.
     */
    byte[] getBytes()
    {
        FCPUtil.validateParam(contentId, "contentId");
        FCPUtil.validateParam(contentElements, "contentElements");
        FCPUtil.validateParam(clipId, "clipId");
        
        // create the blob
        ByteArrayOutputStream out = new ByteArrayOutputStream(REF_HDR_NUM_BYTES + REF_ITM_NUM_BYTES * contentElements.size());
        
        LittleEndianUtil.writeInt(out, version);

        // Writes whatever checksum is stored; createReferral calls this with 0 to compute the sum,
        // and getReferralBlob later writes the result.
        LittleEndianUtil.writeInt(out, checksum);

        LittleEndianUtil.writeShort(out,mode);

        LittleEndianUtil.writeShort(out,flags);

        LittleEndianUtil.writeId(out, contentId);

        LittleEndianUtil.writeFixedString(out, clipId, FN_CENTERA_REF_CLIPID_LENGTH);

        // The order written here is the tag order; reordering the list would change both the tag
        // of each element and the checksum.
        LittleEndianUtil.writeInt(out, contentElements.size());

        Iterator iter = contentElements.iterator();
        
        while (iter.hasNext())
        {
            Integer ceSeqNum = (Integer)iter.next();
            LittleEndianUtil.writeInt(out,ceSeqNum.intValue());
        }

        if (mode == FN_CENTERA_REF_TYPE_C)
        {
            LittleEndianUtil.writeLong(out, originalCreationTime);
        }

        return out.toByteArray();
    }

    /**
     * Initializes the referral with the given mode and data and computes its
     * checksum.
     * 
     * @param version the referral version.
     * @param mode of the referral. See the defined FN_CENTERA_REF_TYPE_nn
     *            constants.
     * @param flags for the referral
     * @param contentId the id of the content object referred to by this
     * referral
     * @param clipId The id of the Centera clip that this referral points to.
     * @param ceSeqNumbers sequence numbers for the content elements; they must
     * be unique.
     * @param creationTime original creation time for legacy content
     * @throws EngineRuntimeException for validation errors.
     */
    private void createReferral(int version, short mode, short flags, Id contentId, String clipId, int[] ceSeqNumbers, long creationTime)
    {
        // Accepts modes 1 to 4, which covers A, reference, B and C.
        FCPUtil.validateParamInt(mode, "mode", FN_CENTERA_REF_TYPE_A, FN_CENTERA_REF_TYPE_C);
        FCPUtil.validateParam(contentId, "contentId");
        FCPUtil.validateParam(clipId, "clipId");
        FCPUtil.validateParam(ceSeqNumbers, "ceSeqNumbers", 1, CenteraReferral.FN_CENTERA_REF_MAX_ITEMS);

        this.version = version;
        this.mode = mode;
        this.flags = flags;
        this.contentId = contentId;
        this.clipId = clipId;

        contentElements = new LinkedList();

        // Duplicates are rejected here as in the blob constructor, since getTagIndex would only
        // ever find the first.
        for (int i = 0; i < ceSeqNumbers.length; i++)
        {
            Integer ceSeqNum = new Integer(ceSeqNumbers[i]);

            if (contentElements.contains(ceSeqNum))
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_DUPLICATE_SEQ_NUM, new Object[]
                { ceSeqNum });

            contentElements.add(ceSeqNum);
        }

        // Stored for every mode, but getBytes writes it only for type C.
        this.originalCreationTime = creationTime;

        // The checksum field must be zero while the checksum is computed
        this.checksum = 0;

        // Compute the checksum for all bytes (with the 0 checksum)
        this.checksum = FCPUtil.computeChecksum(getBytes());

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("Referral: \n" + this.toString());
        }
    }

    /**
     * Overrides the <code>Object.hashCode</code> method, based on the content
     * id and clip id.
     *
     * @return the hash code value for this object.
     */
    public int hashCode()
    {
        // Uses only contentId and clipId, both of which equals also compares, so equal referrals
        // hash alike.
        if (this.contentId == null)
        {
            return -1;
        }

        if (this.clipId != null)
        {
            return (this.contentId.hashCode() + this.clipId.hashCode());
        }

        return this.contentId.hashCode();
    }

    /**
     * Overrides the <code>Object.equals</code> method.
     *
     * @param o Object
     * @return boolean
     */
    public boolean equals(Object o)
    {
        // Return true if equal (do the fast clause first)
        if (this == o)
        {
            return true;
        }

        // Return false if not an instance of CenteraReferral
        if (!(o instanceof CenteraReferral))
        {
            return false;
        }

        boolean isEqual = true;
        CenteraReferral ref = (CenteraReferral)o;

        // Compare objects
        isEqual = this.getContentId().equals(ref.getContentId());

        if (!isEqual)
        {
            return false;
        }

        isEqual = this.getClipId().equals(ref.getClipId());

        if (!isEqual)
        {
            return false;
        }

        isEqual = this.getChecksum() == ref.getChecksum();

        if (!isEqual)
        {
            return false;
        }

        isEqual = this.getFlags() == ref.getFlags();

        if (!isEqual)
        {
            return false;
        }

        isEqual = this.getMode() == ref.getMode();

        if (!isEqual)
        {
            return false;
        }

        isEqual = this.getVersion() == ref.getVersion();

        if (!isEqual)
        {
            return false;
        }

        isEqual = this.getOriginalCreationTime() == ref.getOriginalCreationTime();

        if (!isEqual)
        {
            return false;
        }

        // Compared as arrays, so the same sequence numbers in a different order are not equal; the
        // order defines the tags.
        isEqual = Arrays.equals(this.getSeqNumbers(), ref.getSeqNumbers());

        if (!isEqual)
        {
            return false;
        }

        // <CODE> getAdditionalAttrs</CODE> returns Map
        isEqual = FCPUtil.objectsEqual(this.getAdditionalAttrs(), ref.getAdditionalAttrs());

        if (!isEqual)
        {
            return false;
        }

        return isEqual;
    }

    /**
     * Creates an empty referral; used by createTestReferral.
     */
    private CenteraReferral()
    {

    }

    /**
     * Factory method for creating default CenteraReferral instance.
     * 
     * @return The default CenteraReferral.
     */
    CenteraReferral createTestReferral()
    {
        // Fields keep their defaults: version, mode and flags -1, everything else null or 0.
        return new CenteraReferral();
    }
}
