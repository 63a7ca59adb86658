package com.fentanix.engine.content.fcprovider.cmod;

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
 * Reference to content held in OnDemand, convertible between a referral URL and a little-endian
 * binary blob. URL form: x-FileNetFCS:?[params]DOCID=<application group id>:<OnDemand doc id>.
 * Blob form: version, checksum, type, flags, content Id, cmod flags, group id, segment count, the
 * two string lengths, then docid and viewer, each followed by a 2-byte zero terminator. getBytes
 * and the byte[] constructor must keep this field order in step.
 */
public class CMODReferral implements ReferralData
{
    // declare the trace/logging variable
    private static final Logger logger = Logger.getLogger(CMODReferral.class, SubSystem.FixedContentProvider);

    // lookup values for the cmodReferralBlob structure
    private static final int FN_IBMCMOD_REF_PROVIDER_ID = 0x60000;    // Provider ID for CMOD/IBMRefM
    /**
     * The blob constructor rejects any other version.
     */
    private static final int FN_IBMCMOD_REF_VERSION = 0x60001;        // Version for CMOD/IBMRefM

    // CMOD flags
    private static final short FN_CMOD_REF_TYPE_FEDERATED = 0x1000;   // cmod

    // cmod ref flags
    private static final int FN_CMOD_FLAGS_STREAM_OVER_SEGMENTS = 1;  // Content requested via segmented streaming

    // reference header field lengths
    private static final int REF_HDR_NUM_BYTES = 48;                  // doesn't count fixed length strings

    // unwind the URL to get at the CMOD specific attributes
    private static final String REF_URL_DOCID = "DOCID";
    /**
     * "DOCID=" is 6 characters and the prefix "x-FileNetFCS:?" is 14, so a DOCID directly after
     * the prefix is found at index 14.
     */
    private static final String REF_URL_DOCID_EQ = REF_URL_DOCID + "=";
    private static final int REF_URL_DOCID_EQ_LEN = REF_URL_DOCID_EQ.length();
    private static final int REF_PREFIX_LEN = "x-FileNetFCS:?".length();
    private static final String REF_URL_APGRPID = "APPGROUPID";       // optional
    private static final String REF_URL_VIEWER = "VIEWER";            // optional

    private int version = -1;
    private int checksum = 0;
    private short type = -1;
    private short flags = -1;

    // the source content object Id
    private Id contentId = null;

    // CMOD fields

    // application group id
    // identifies a collection of documents stored in OnDemand that have
    // similar reference data requirements like archival time and access
    // permissions
    private int apGroupId = -1;

    // the OnDemand Document ID associated with an object stored in the
    // CMOD archives
    private String odDocid = null;

    // optional specification of the viewer requested by the client
    // when the content is externalized to a data stream
    private String odViewer = null;

    // CMOD calculated fields
    private int segCount = -1;

    // the flag indicating whether or not the content should be streamed
    // as reconstructed segments or as a single stream
    private boolean streamOverSegments = false;

    private byte[] referralBlob = null;

    /**
     * Exactly one URL with content element sequence 0 is accepted, so the loop below runs once and
     * segCount is always 1. The checksum stays 0 until the end, where it is computed over
     * getBytes(); this matches the zeroed field the blob constructor verifies against.
     */
    public CMODReferral(Id ceDocId, int[] ceSeqNumbers, String[] referralUrls)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("construct CMODReferral from Capture Source Strings: " + ceDocId);
        }

        // clear any cached referral blob
        referralBlob = null;

        // the same number of Content Element (CE) sequence numbers
        // must be specified as referral URLs
        if (ceSeqNumbers.length != referralUrls.length)
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_REFERRALURL_LENGTH, new Object[]
            { new Integer(referralUrls.length), new Integer(ceSeqNumbers.length) });
        }

        // only a single referral URL is supported
        if (referralUrls.length != 1)
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRALURL_COUNT, new Object[]
            { new Integer(referralUrls.length), new Integer(1) });
        }

        // the Content Element (CE) sequence number must be zero
        if (ceSeqNumbers[0] != 0)
        {
            logger.error("the CMOD FCP only supports content element sequence zero, the value supplied is: "
                    + ceSeqNumbers[0]);
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_CONTENT_ELEMENT_SEQUENCE, new Object[]
            { new Integer(ceSeqNumbers[0]), new Integer(0) });
        }

        // hardcode the declared referral blob version to FN_IBMCMOD_REF_VERSION (0x00060001)
        this.version = FN_IBMCMOD_REF_VERSION;

        // the checksum is computed with this field zeroed
        this.checksum = 0;

        // the declared referral type associates the blob with the CMOD Fixed Content Provider
        this.type = FN_CMOD_REF_TYPE_FEDERATED;

        this.flags = 0;

        // reference the source content object Id
        this.contentId = ceDocId;

        // initialize the number of referrals/segments
        this.segCount = referralUrls.length;

        // this code assumes that there is a 1-1 correlation between referral URL and Content Element
        for (int i = 0; i < referralUrls.length; i++)
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("referralUrl[" + i + "] " + referralUrls[i]);
            }

            String urn = null;
            Map map = null;
            // does the string contain the DOCID attribute
            int idxOfDocid = referralUrls[i].indexOf(REF_URL_DOCID_EQ);
            // A match at index 0 counts as missing. Everything after DOCID= becomes the urn, so
            // parameters are only read when they come before DOCID. In
            // x-FileNetFCS:?VIEWER=v&DOCID=5:abc the text before index 23 goes to the parameter
            // parser.
            if (idxOfDocid > 0)
            {
                // extract the Document Id
                urn = referralUrls[i].substring(idxOfDocid + REF_URL_DOCID_EQ_LEN);

                // parameters precede the DOCID attribute when it is not directly after the prefix
                if (idxOfDocid > REF_PREFIX_LEN)
                {
                    // extract the attributes if any
                    map = FCPUtil.getReferralURLParams(referralUrls[i].substring(0, idxOfDocid), false);
                }
            }

            // validate the document identifier component
            if ((urn == null) || (urn.length() < 1))
            {
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL,
                        new Object[]
                        { referralUrls[i] }, ExceptionContext.E_MISSING_REQUIRED_PARAMETER,
                        new Object[]
                        { REF_URL_DOCID });
            }

            // there are two elements within the URL path segment, the Application Group Id and an associated
            // external document identifier, separated by a colon
            boolean delimiterFound = false;

            // find the index of the colon delimeter within the stored path segment argument
            for (int ch = 0; ch < urn.length(); ch++)
            {
                // The first colon splits, so the document id may itself contain colons: "5:ab:c"
                // gives group 5 and docid "ab:c". An empty docid after the colon is accepted.
                if (urn.charAt(ch) == ':')
                {
                    delimiterFound = true;

                    // extract the external OnDemand document identifier
                    odDocid = urn.substring(ch + 1);

                    // the Application Group Id precedes the delimiter
                    final String groupId = urn.substring(0, ch);
                    // Non-numeric or empty group text, as in ":abc", fails to parse and is
                    // reported as an invalid APPGROUPID.
                    try
                    {
                        // Application Group header identifier
                        this.apGroupId = new Integer(groupId);
                    }
                    catch (Exception e)
                    {
                        throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL,
                                new Object[]
                                { referralUrls[i] }, ExceptionContext.CONTENT_FCP_INVALID_PARAMETER_VALUE,
                                new Object[]
                                { REF_URL_APGRPID, groupId });
                    }

                    break;
                }
            }

            // was the delimiter identified in the Document Id value
            if (!delimiterFound)
            {
                logger.error("the CMOD referral is missing the delimiter between the APPGROUPID and the DOCID: "
                        + referralUrls[i]);
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL, new Object[]
                { referralUrls[i] }, ExceptionContext.CONTENT_FCP_MISSING_PARAMETER_DELIMITER, new Object[]
                { ":" });
            }

            // the extracted value should be positive
            if (this.apGroupId < 1)
            {
                // A zero or negative group, as in "0:abc", ends up here.
                logger.error("the CMOD referral APPGROUPID is less than 1: " + referralUrls[i]);
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL,
                        new Object[]
                        { referralUrls[i] }, ExceptionContext.CONTENT_FCP_INVALID_PARAMETER_VALUE,
                        new Object[]
                        { REF_URL_APGRPID, new Integer(this.apGroupId) });
            }

            // so at this point we know that the URL contains the minimal required parameters
            // it may be that there are additional parameters, like the viewer name
            // if the map is not null then we know that there are additional parameters
            // and the parameters must be unwound
            if (map != null)
            {
                odViewer = (String) map.get(REF_URL_VIEWER);
                // An empty VIEWER value is treated as absent, so the default viewer applies.
                if ((odViewer != null) && (odViewer.length() < 1))
                {
                    logger.warn("the viewer parameter is specified but is zero length - ignored");
                    // assign a null value to trigger the use of the default viewer
                    odViewer = null;
                }
            }

            // always set this value to true
            streamOverSegments = true;
        }

        // the referral has been validated, we can now calculate and set the checksum
        checksum = FCPUtil.computeChecksum(getBytes());

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("created CMOD referral: " + toString());
        }

        return;

    }

    /**
     * The input is copied because the checksum bytes are zeroed in the copy for verification. The
     * caller's array itself is kept as the cached blob.
     */
    public CMODReferral(byte[] referralBlob)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("construct CMODReferral from referralBlob - length: " + referralBlob.length);
        }

        // copy the blob so we can compute the checksum
        byte[] data = new byte[referralBlob.length];
        System.arraycopy(referralBlob, 0, data, 0, referralBlob.length);

        // create an input stream for bytes contained within the ReferralData
        ByteArrayInputStream in = new ByteArrayInputStream(data);

        // parse the header fields and set the instance fields
        this.version = LittleEndianUtil.readInt(in);
        // The checksum occupies bytes 4 to 7, right after the 4-byte version; those are the bytes
        // zeroed below.
        this.checksum = LittleEndianUtil.readInt(in);
        this.type = LittleEndianUtil.readShort(in);
        this.flags = LittleEndianUtil.readShort(in);
        this.contentId = LittleEndianUtil.readId(in);

        int cmodFlags = LittleEndianUtil.readInt(in);
        // Only the stream-over-segments bit is kept; other cmod flag bits are dropped and never
        // written back by getBytes.
        computeCMODFlags(cmodFlags);

        // read apgroup_id
        this.apGroupId = LittleEndianUtil.readInt(in);

        // read the number of segments
        this.segCount = LittleEndianUtil.readInt(in);

        // read the length fields
        final int docidLen = LittleEndianUtil.readInt(in);
        final int viewerLen = LittleEndianUtil.readInt(in);

        // read the strings, each followed by a null terminator
        this.odDocid = LittleEndianUtil.readFixedString(in, docidLen);
        // Each readShort skips the 2-byte zero terminator that follows a string.
        LittleEndianUtil.readShort(in);
        this.odViewer = LittleEndianUtil.readFixedString(in, viewerLen);
        LittleEndianUtil.readShort(in);

        // zero out the checksum field
        data[7] = 0;
        data[6] = 0;
        data[5] = 0;
        data[4] = 0;

        // compute the checksum
        int actual = FCPUtil.computeChecksum(data);

        // and test
        if (actual != checksum)
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_CHECKSUM,
                    new Object[]
                    { new Integer(checksum), new Integer(actual) });
        }

        // The version is checked only after the checksum, so a damaged blob reports the checksum
        // mismatch first.
        if (version != FN_IBMCMOD_REF_VERSION)
        {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_REF_VERSION, new Object[]
            { Integer.toString(FN_IBMCMOD_REF_VERSION, 16), Integer.toString(version, 16) });
        }

        // initialize the referral blob
        this.referralBlob = referralBlob;

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("constructed CMOD referral: " + toString());
        }

        return;

    }

    /**
     * Serializes in the order the byte[] constructor parses. odDocid must be set, and a null
     * viewer is written as an empty string of length 0. The checksum field is written as it
     * stands, so it must be 0 when computing a fresh checksum.
     */
    byte[] getBytes()
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("CMODReferral getBytes: " + toString());
        }

        // The 48 fixed bytes are version 4, checksum 4, type 2 and flags 2, plus five 4-byte ints
        // (20), leaving 16 for the Id. Strings are estimated at 2 bytes per character and
        // terminator. Example: docid "ABC" with no viewer gives 48 + 2 * ((3 + 1) + (0 + 1)) = 58.
        // This is only an initial capacity; the stream grows if needed.
        int outBufferSize = 0;

        // approximate initial buffer size calculation
        final short nullTerm = 0;

        // the viewer object is allocated to avoid having to test for a null value whenever the size is needed
        String viewer = odViewer;
        if (viewer == null)
        {
            viewer = "";
        }

        // count the number of bytes in the fixed length elements
        outBufferSize = REF_HDR_NUM_BYTES;

        // add the sum of the interesting string and trailing null terminators
        outBufferSize += 2 * ((odDocid.length() + 1) + (viewer.length() + 1));

        // allocate with just enough space
        ByteArrayOutputStream out = new ByteArrayOutputStream(outBufferSize);

        // write the version
        LittleEndianUtil.writeInt(out, version);

        // write the checksum
        LittleEndianUtil.writeInt(out, checksum);

        // write the remaining shorts
        LittleEndianUtil.writeShort(out, type);
        LittleEndianUtil.writeShort(out, flags);

        // write the source object Id
        LittleEndianUtil.writeId(out, contentId);

        // Recomputed from streamOverSegments rather than kept from a parsed blob.
        int cmodFlags = computeCMODFlags();

        LittleEndianUtil.writeInt(out, cmodFlags);

        // write apGroupId
        LittleEndianUtil.writeInt(out, apGroupId);

        // write the segment count
        LittleEndianUtil.writeInt(out, segCount);

        // write length for each fixed string
        int docidLen = odDocid.length();
        LittleEndianUtil.writeInt(out, docidLen);

        int viewerLen = viewer.length();
        LittleEndianUtil.writeInt(out, viewerLen);

        // write the fixed-length Strings with null terminators
        LittleEndianUtil.writeFixedString(out, odDocid, docidLen);
        LittleEndianUtil.writeShort(out, nullTerm);
        LittleEndianUtil.writeFixedString(out, viewer, viewerLen);
        LittleEndianUtil.writeShort(out, nullTerm);

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("CMODReferral getBytes() size: " + out.size());
        }

        // return a byte array representing the stream
        return out.toByteArray();
    }

    @Override
    public Id getContentId()
    {
        // retrieve the identifier of the source Object
        return (contentId);
    }

    public String getODDocId()
    {
        // retrieve the OnDemand document identifier
        return (odDocid);
    }

    public int getApGroupId()
    {
        // retrieve the Application Group Identifer
        return (apGroupId);
    }

    public String getViewer()
    {
        // retrieve the viewer name to be used for displaying the content
        return (odViewer);
    }

    @Override
    public int[] getSeqNumbers()
    {
        // Always the single sequence number 0, the only one the URL constructor accepts.
        int[] seqnos = new int[1];

        // initialize the CE sequence number to the default value
        seqnos[0] = 0;

        // return sequence number array
        return (seqnos);
    }

    public int getContentElementCount()
    {
        return (segCount);
    }

    protected boolean isStreamOverSegments()
    {
        return (streamOverSegments);
    }

    @Override
    public byte[] getReferralBlob()
    {
        // identifier variable to the communications data object
        byte[] refBlob;

        // Built on first request and reused afterwards. For URL-built referrals this happens after
        // the checksum is set, so the blob carries the checksum.
        if (referralBlob == null)
        {
            // create the ReferralData that was requested
            refBlob = getBytes();

            // register the new data referral
            referralBlob = refBlob;
        }
        else
            refBlob = referralBlob;

        // return the blob already or newly created
        return (refBlob);
    }

    @Override
    public String getReferralURL(int seqNum)
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("getReferralURL [" + seqNum + "] " + toString());
        }

        // seqNum is only traced. A non-empty viewer directly follows the prefix, and DOCID is
        // always the last parameter.
        StringBuffer buf = new StringBuffer(1024);
        buf.append("x-FileNetFCS:?");

        // add the viewer parameter to the URL if present
        if ((odViewer != null) && (odViewer.length() > 0))
        {
            buf.append(REF_URL_VIEWER + "=" + odViewer + "&");
        }

        buf.append(REF_URL_DOCID_EQ);

        buf.append(apGroupId + ":" + odDocid);

        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("getReferralURL: " + buf.toString());
        }

        // return the constructed value
        return (buf.toString());
    }

    @Override
    public boolean isFederatedContent()
    {
        // defines if this instance of the class defines federated content
        return (true);
    }

    /**
     * Always null: a CMOD referral carries no additional attributes.
     */
    @Override
    public Map getAdditionalAttrs()
    {
        return (null);
    }

    @Override
    public String toString()
    {
        // debugging and trace output
        StringBuffer str = new StringBuffer();

        str.append("version(hex)=");
        str.append(Integer.toHexString(version));
        str.append("; ");

        str.append("checksum(hex)=");
        str.append(Integer.toHexString(checksum));
        str.append("; ");

        str.append("type=");
        str.append(Short.toString(type));
        str.append("; ");

        str.append("flags=");
        str.append(Short.toString(flags));
        str.append("; ");

        str.append("contentId=");
        str.append(contentId);
        str.append("; ");

        str.append("segmentCount=");
        str.append(Integer.toString(segCount));
        str.append("; ");

        str.append("ApGroupId=");
        str.append(Integer.toString(apGroupId));
        str.append("; ");

        str.append("streamOverSegments=");
        str.append(Boolean.toString(streamOverSegments));
        str.append("; ");

        str.append("docid=");
        str.append(odDocid);
        str.append("; ");

        str.append("viewer=");
        str.append(odViewer);
        str.append(";");

        return (str.toString());
    }

    /**
     * Maps streamOverSegments to bit 1; computeCMODFlags(int) performs the inverse.
     */
    private int computeCMODFlags()
    {
        // initialize to none set
        int cmodFlags = 0;

        // stream over segments is a bool
        if (streamOverSegments)
            cmodFlags |= FN_CMOD_FLAGS_STREAM_OVER_SEGMENTS;

        // return the cmod flags
        return (cmodFlags);

    } // end of computeCMODFlags()

    private void computeCMODFlags(int cmodFlags)
    {

        // test for set flags
        if ((cmodFlags & FN_CMOD_FLAGS_STREAM_OVER_SEGMENTS) != 0)
            streamOverSegments = true;
        else
            streamOverSegments = false;

        return;

    } // end of computeCMODFlags()

} // end of class CMODReferral
