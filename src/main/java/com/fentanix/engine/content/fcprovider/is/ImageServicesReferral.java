package com.fentanix.engine.content.fcprovider.is;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents and manipulates a Filenet Image Services referral
 * 
 * This class permits the management of a FileNet Image Services referral to content. Data members
 * of this referral is contained within this class and may be accessed via public member functions.
 * Also referral contents may be changed and stored via APIs.
 * 
 *
 */
public class ImageServicesReferral implements ReferralData
{
    private static final Logger logger = 
        Logger.getLogger(ImageServicesReferral.class, SubSystem.FixedContentProvider);

    private static final int FN_FILENETIM_REF_PROVIDER_ID = 0x00020000;

    /**
     * The accepted referral version, 0x00020001. A parsed blob with any other version is rejected.
     */
    private static final int FN_FILENETIM_REF_VERSION_NO = FN_FILENETIM_REF_PROVIDER_ID + 1;

    private static final int FN_FILENETIM_REF_MAX_ITEMS = 999999;

    // mode 1 referral type
    final static short FN_FILENETIM_REF_TYPE_A = 0x0001;

    /**
     * The valid mode range runs from FN_FILENETIM_REF_TYPE_A (1) to mode 3, as enforced in
     * createReferral.
     */
    private static final short FN_FILENETIM_REF_TYPE_MODE_2 = 0x0002;
    private static final short FN_FILENETIM_REF_TYPE_MODE_3 = 0x0003;

    /**
     * Fixed header: version 4, checksum 4, mode 2, flags 2, contentId, docNum 4 and item count 4.
     * This sizes the output buffer only; for 3 elements the initial capacity is 36 + 3*8 = 60
     * bytes.
     */
    private static final int REF_HDR_NUM_BYTES = 36;
    /**
     * Each item is a 4-byte sequence number followed by a 4-byte page number.
     */
    private static final int REF_ITM_NUM_BYTES=8;

    // Parameters common among referral modes 
    private static final String REF_URL_DOCID = "docid";
    private static final String REF_URL_MODE = "mode";
    // Parameters specific to mode 3
    private static final String REF_URL_PAGE = "pagenum";

    /**
     * -1 marks fields not yet parsed or created. The no-argument test constructor leaves them at
     * these values.
     */
    private int version = -1;
    private int checksum = 0;
    private short mode = -1;
    private short flags = -1;
    private Id contentId = null;
    private long docNum = -1;
    // Note key order is important. 
    // see LinkedHashMap API comments for how key order is stored.
    // If key order is not defined, then page numbers cannot be computed.
    private LinkedHashMap contentElements = null; // key=ceSeqNum, value=pageNum
    // raw referral blob if referral was parsed from binary
    private byte[] referralBlob = null;

    /**
     * Extended provider attributes for this referral
     *
     */
    private Map additionalAttrs = null;
    
    // Miscellaneous attributes
    private boolean isReferralFromUrls = false;

    /**
     * Create a new Image Services referral from the given referral binary blob
     * 
     * 
     * @param referralBlob Image Services referral blob contents
     */
    public ImageServicesReferral(byte[] referralBlob){ 
        // Note: in the following attributes extracted from referral blob binary, 
        // a deepcopy is necessary for reference types 
        // to ensure that a change to the original buffer cannot affect this object

        // make a deepcopy
        byte[] data = new byte[referralBlob.length];
        // Parsing and the checksum check run on this copy, because bytes 4 to 7 are zeroed below.
        // Zeroing the caller's array would destroy its stored checksum.
        System.arraycopy(referralBlob, 0, data, 0, referralBlob.length);
        
        // parse data
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        version = LittleEndianUtil.readInt(in);
        checksum = LittleEndianUtil.readInt(in);
        mode = LittleEndianUtil.readShort(in);
        flags = LittleEndianUtil.readShort(in);
        contentId = LittleEndianUtil.readId(in);
        // Read as unsigned into a long, so document numbers above 0x7FFFFFFF stay positive.
        docNum = LittleEndianUtil.readUnsignedInt(in);
        final int count = LittleEndianUtil.readInt(in);
        contentElements = new LinkedHashMap();
        for(int idx=0; idx<count; idx++){
            Integer ceSeqNum = LittleEndianUtil.readInt(in);
            Integer imPageNum = LittleEndianUtil.readInt(in);
            // A repeated sequence number in the blob is rejected before the checksum is checked.
            if(contentElements.containsKey(ceSeqNum)){
                // don't just overwrite key mapping; throw exception
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_DUPLICATE_SEQ_NUM, new Object[]{ceSeqNum});
            }
            contentElements.put(ceSeqNum, imPageNum);
        }
        // wipe out copy of checksum field
        data[7] = 0; data[6] = 0; data[5] = 0; data[4] = 0;
        // validate checksum
        int actual = FCPUtil.computeChecksum(data);
        // The checksum is checked before the version, so a version mismatch is reported only for a
        // blob whose checksum matches.
        if(actual!=checksum) {
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_CHECKSUM, new Object[]{Integer.valueOf(checksum), Integer.valueOf(actual)});
        }
        // validate version ID
        if(version!=FN_FILENETIM_REF_VERSION_NO){
            // Versions are reported in hex, e.g. an expected value of "20001".
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_REF_VERSION, new Object[]{Integer.toString(FN_FILENETIM_REF_VERSION_NO,16),Integer.toString(version,16)});
        }
        // save the reference to the caller's data
        this.referralBlob = referralBlob;

        // DEBUG ONLY TRACE: for fetching raw referral
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Referral: \n" + this.toString());
        }
    }

    /**
     * Create a new Image Services referral for mode 3 from the given referral url information
     * 
     * 
     * @param contentId the content ID for which a referral is to be created
     * @param seqNumbers sequence numbers corresponding to the content elements 
     * 		in contentId. 
     * @param referralUrls the given fcs referral urls in Mode 3
     * 	eg) x-FileNetFCS:?docid=xxxxxxxx&pagenum=y
     */
    ImageServicesReferral(Id contentId, int[] seqNumbers, String[] referralUrls){

        // This flag must be set before createReferral runs, because createReferral calls getBytes
        // to compute the checksum, and getBytes skips the page-sequence check only when the flag
        // is already true. URL page numbers can be any integer, so without it a valid URL set such
        // as pages 5 and 7 would throw.
        isReferralFromUrls = true;
        
        // verify seqNumbers is the same length as referralUrls
        if(seqNumbers.length != referralUrls.length){
            // The URL array and the sequence numbers must pair one to one, by index.
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_REFERRALURL_LENGTH, new Object[]{Integer.valueOf(referralUrls.length), Integer.valueOf(seqNumbers.length)});
        }
        
        // Parse referral to get parameters: docnum,pagenum,seqnum,mode    
        LinkedHashMap ceMap = new LinkedHashMap(seqNumbers.length);
        // These locals shadow the fields of the same name. The fields are set only by
        // createReferral.
        long docNum = 0;
        short mode = FN_FILENETIM_REF_TYPE_MODE_3;

        for(int i=0; i<seqNumbers.length; i++){

            // Expect FCS referral to be of the form:
            //   x-FileNetFCS:?docid=xxxxxxxx&pagenum=y
            // Parse URL for docnum and pagenum
            Map map = FCPUtil.getReferralURLParams(referralUrls[i]);

            // docid
            String docid = (String) map.get(REF_URL_DOCID);
            long ceDocNum = 0;
            if(docid==null){
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL, new Object[]{referralUrls[i]}, ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{REF_URL_DOCID});
            } else {
                try {
                    // Any long is accepted here. The 0 to 0xFFFFFFFF range is enforced later by
                    // createReferral, so an out-of-range docid fails only after all URLs are
                    // parsed.
                    ceDocNum = Long.parseLong(docid);
                }
                catch (NumberFormatException e){
                    throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL, new Object[]{referralUrls[i]}, ExceptionContext.CONTENT_FCP_INVALID_PARAMETER_VALUE, new Object[]{REF_URL_DOCID,docid});
                }
            }
            // The first URL fixes the document number, and every later URL must carry the same
            // docid.
            if(i == 0){
                docNum = ceDocNum;
            } else {
                // docnums for each contentelement in this referral must be the same
                if(docNum != ceDocNum){
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_MISMATCHED_REFERRALURL_PARAM, new Object[]{REF_URL_DOCID});
                }
            }

            // pagenum
            String pagenum = (String) map.get(REF_URL_PAGE);
            if(pagenum==null){
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL, new Object[]{referralUrls[i]}, ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{REF_URL_PAGE});
            } 
            // The sequence number for URL i comes from seqNumbers[i].
            Integer ceSeqNum = Integer.valueOf(seqNumbers[i]); // same as contentElements[i]
            Integer pageNum = null;
            try {
                // The page number is not range-checked, so 0 or negative values are stored as
                // given.
                pageNum = Integer.valueOf(pagenum);
            }
            catch (NumberFormatException e){
                throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL, new Object[]{referralUrls[i]}, ExceptionContext.CONTENT_FCP_INVALID_PARAMETER_VALUE, new Object[]{REF_URL_PAGE,pagenum});
            }
            if(ceMap.containsKey(ceSeqNum)){
                // don't just overwrite key mapping; throw exception
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_DUPLICATE_SEQ_NUM, new Object[]{ceSeqNum});
            }
            ceMap.put(ceSeqNum, pageNum);

            // mode
            String modestr = null;
            try {
                modestr = (String) map.get(REF_URL_MODE);
                if(modestr!=null){
                    // The mode is overwritten by every URL that carries one, so the last URL with
                    // a mode parameter wins. If no URL has one, the mode stays at mode 3.
                    mode = Short.parseShort(modestr);
                }
            }
            catch (NumberFormatException e){
                throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL, new Object[]{referralUrls[i]}, ExceptionContext.CONTENT_FCP_INVALID_PARAMETER_VALUE, new Object[]{REF_URL_MODE,modestr});
            }

        }
        // Call main method that initializes internal structures,
        // specifying to use the given contentElements map structure.
        createReferral(FN_FILENETIM_REF_VERSION_NO, mode, (short)0, contentId, docNum, seqNumbers, null, ceMap);
    }

    /**
     * Constructor to create a new Image Services referral.
     * 
     * 
     * @param contentId the {@link Id} to associate with the new content referral.
     * @param imDocNum the Image Services document number.
     * @param seqNumbers the list of sequence numbers corresponding to the content elements
     *          associated with the contentId ID. Sequence numbers must be in the same order
     *          in FileNet Content Manager repository.
     * @param seqNumbersOfEmpty A list of the same sequence numbers that are also empty.
     *          I.e., if seqNumbers == [1,2,3] and seqNumbersOfEmpty == [2], then
     *          content element 2 is empty.
     */
    ImageServicesReferral(Id contentId, long imDocNum, int[] seqNumbers, List seqNumbersOfEmpty){
        // Mode 1 with flags 0. Page numbers are computed from seqNumbers and seqNumbersOfEmpty,
        // since no map is passed.
        createReferral(FN_FILENETIM_REF_VERSION_NO, FN_FILENETIM_REF_TYPE_A, (short)0, contentId, imDocNum, seqNumbers, seqNumbersOfEmpty, null);
    }

    /**
     * Initializes the internal structures of a new Image Services referral.
     * 
     * NOTE: this method is used only internally by the constructors and
     * allows the contentElements map to be overridden.
     * 
     * @param version the referral version
     * @param mode the FIXED_CONTENT_REF_MODE referral type
     * @param flags the flags FIXED_CONTENT_REF_FLAG
     * @param contentId the {@link Id} to associate with the new content referral.
     * @param imDocNum the Image Services document number.
     * @param seqNumbers the list of sequence numbers corresponding to the content elements
     *          associated with the contentId ID. Sequence numbers must be in the same order
     *          in FileNet Content Manager repository.
     * @param seqNumbersOfEmpty A list of the same sequence numbers that are also empty.
     *          I.e., if seqNumbers == [1,2,3] and seqNumbersOfEmpty == [2], then
     *          content element 2 is empty.
     * @param contentMap A content element map of sequence numbers TO/from image
     *   page numbers.  If provided, it overrides seqNumbers and seqNumbersOfEmpty.
     */
    private void createReferral(int version, 
            short mode, 
            short flags,
            Id contentId, 
            long imDocNum, 
            int[] seqNumbers, 
            List seqNumbersOfEmpty,
            LinkedHashMap contentMap){

        // Validate parameter: imDocNum
        FCPUtil.validateParamLong(imDocNum, "docNum", 0L, 0xFFFFFFFFL);
        // Validate parameter: type 
        FCPUtil.validateParamInt(mode, "mode", FN_FILENETIM_REF_TYPE_A , FN_FILENETIM_REF_TYPE_MODE_3 );
        // Verify parameter: contentId
        FCPUtil.validateParam(contentId, "contentId");
        // Verify parameter: seqNumbers
        FCPUtil.validateParam(seqNumbers, "ceSeqNumbers", 1, FN_FILENETIM_REF_MAX_ITEMS);

        // initialize attributes
        this.version = version;
        this.mode = mode;
        this.flags = flags;
        this.contentId = contentId;
        this.docNum = imDocNum;

        // Initialize content map.
        // Initialize and populate which content elements belong to this referral.
        // List in content element oder so that page numbers can be computed on the fly.
        if(contentMap!=null){
            // contentMap is provided:
            this.contentElements = contentMap;
        } else {
            // contentMap is not provided, so contentElements must be initialized here;
            // initialize the ordered list of referral content elements
            this.contentElements = new LinkedHashMap(seqNumbers.length);
            int curPage = 1;
            for(int i=0; i<seqNumbers.length; i++) {
                Integer ceSeqNum = Integer.valueOf(seqNumbers[i]); // same as contentElements[i]
                // If an entry is empty, use page 0 to represent field ImageNumber = 0
                Integer pageNum = null;
                if(seqNumbersOfEmpty!=null && true==seqNumbersOfEmpty.contains(ceSeqNum)){
                    pageNum = Integer.valueOf(0);
                } else {
                    // Empty elements get page 0 and do not consume a page. For example, seqNumbers
                    // [1,2,3] with seqNumbersOfEmpty [2] gives pages 1, 0 and 2.
                    pageNum = Integer.valueOf(curPage++);
                }
                if(contentElements.containsKey(ceSeqNum)){
                    // don't just overwrite key mapping; throw exception
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_DUPLICATE_SEQ_NUM, new Object[]{ceSeqNum});
                }
                contentElements.put(ceSeqNum, pageNum);
            }
        }

        // Compute checksum with the checksum field cleared.
        this.checksum = 0;
        // getBytes writes the current checksum field into bytes 4 to 7, so the field is zeroed
        // first. That makes the checksummed bytes match the blob constructor and setMode, which
        // zero the same four bytes before computing.
        int ichecksum = FCPUtil.computeChecksum(getBytes());
        this.checksum = ichecksum;

        // DEBUG ONLY TRACE: for fetching raw referral
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Referral: \n" + this.toString());
        }

    }

    /**
     * Return the page number associated with the given ceSequenceNumber.
     * The returned page number <b>may be zero</b>, which indicates the ContentElement
     * is empty (size==0).
     * 
     * @param ceSequenceNumber the sequence number of the content element
     * 	belonging to this referral.
     * 
     * If sequence number is < 0, then the first page number in the order of the
     * referral is returned.
     * 
     * @return page number in image services document associated with the provided
     * content element sequence number
     * 
     * @throws EngineRuntimeException if contentElements is still null, or if parameter is
     * less than zero and 'contentElements' contains no mappings
     */
    public int getPageNum(int ceSequenceNumber) {
        // This throws when contentElements is null, as in a test referral.
        FCPUtil.validateParam(contentElements, "contentElements");

        int pnum = -1;
        // A negative sequence number selects the first entry in insertion order. With an empty map
        // it logs a warning and then throws below.
        if( ceSequenceNumber < 0 ){
            // return default page number; use the first one listed for the document
            // caller must ensure the proper sequence number and document is provided
            Iterator iter = contentElements.entrySet().iterator();
            if(iter.hasNext()){
                Map.Entry entry = (Map.Entry) iter.next();
                Integer pageNum = (Integer) entry.getValue();
                pnum = pageNum.intValue();
            } else {
                // no content elements in referral
                logger.warn("No image services content elements in current referral: " + this.toString());
            }
        } else {
            Integer pageNum = (Integer) contentElements.get(ceSequenceNumber);
            // note if sequence number is not valid, then a null will be returned.
            if(pageNum!=null){
                pnum = pageNum.intValue();
            }
        }
        // -1 marks "not found". A stored page of -1, which a URL can supply, is indistinguishable
        // from a missing sequence number and also throws.
        if(pnum == -1){
            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_CE_DOES_NOT_EXIST, new Object[]{Integer.valueOf(ceSequenceNumber)});
        }
        return pnum;
    }

    /**
     * Returns the document number to correspond with this referral
     * 
     * 
     * @return the document number
     */
    public long getDocNum(){
        return this.docNum;
    }

    /**
     * Returns the referral as bytes in Little Endian byte order.
     * 
     * 
     * @return the referral in bytes
     */
    byte[] getBytes(){

        // verify required class attributes
        FCPUtil.validateParam(contentId, "contentId");
        FCPUtil.validateParam(contentElements, "contentElements");

        // Initialize in order to properly hold extra 4 byte value for content element item count
        ByteArrayOutputStream out = new ByteArrayOutputStream(REF_HDR_NUM_BYTES + (REF_ITM_NUM_BYTES*contentElements.size()));
        // Write referral data to bytestream
        LittleEndianUtil.writeInt(out, version);
        // The checksum occupies bytes 4 to 7, directly after the 4-byte version. This is the range
        // zeroed before any checksum is computed.
        LittleEndianUtil.writeInt(out, checksum);
        LittleEndianUtil.writeShort(out, mode);
        LittleEndianUtil.writeShort(out, flags);
        LittleEndianUtil.writeId(out, contentId);
        LittleEndianUtil.writeUnsignedInt(out, docNum);
        // write content element item count
        LittleEndianUtil.writeInt(out, contentElements.size());
        // perform some verification on content elements map
        int pnum=1;
        // LinkedHashMap iterates in insertion order, so entries are written in the order the
        // sequence numbers were added.
        Iterator iter = contentElements.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry entry = (Map.Entry) iter.next();
            Integer ceSeqNum = (Integer) entry.getKey();
            Integer pageNum = (Integer) entry.getValue();
            // don't check mismatch when referral was initialized from urls.
            if(!isReferralFromUrls){
                // page num must be zero, or a nonzero sequential number with no dups 
                if(pageNum.intValue()!=pnum && pageNum.intValue()!=0){
                    // Nonzero page numbers must run 1, 2, 3 and so on in map order, and zeros
                    // (empty elements) may appear anywhere. For example, pages 1,0,2 pass, while
                    // pages 1,3 throw with expected page 2.
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_IS_MISMATCHED_PAGE_NUM, new Object[]{Integer.valueOf(pnum), pageNum, ceSeqNum});
                }
                if(pageNum.intValue()!=0) pnum++;  // increment expected page num for non-zero page
            }
            LittleEndianUtil.writeInt(out, ceSeqNum);
            LittleEndianUtil.writeInt(out, pageNum);
        }
        // Convert to bytes
        return out.toByteArray();
    }

    // package protected getters
    int getVersion(){
        return version;
    }
    int getChecksum(){
        return checksum;
    }
    public short getMode(){
        return mode;
    }
    short getFlags(){
        return flags;
    }

    // public methods from here ///////////////////////////////////////

    /**
     * Return the set of sequence numbers of the content elements
     * stored in this referral.
     * 
     * @return content element sequence numbers corresponding to this referral
     */
    @Override
    public int[] getSeqNumbers(){

        // verify required class attributes
        FCPUtil.validateParam(contentElements, "contentElements");

        int seqNumbers[] = new int[contentElements.size()];
        Iterator iter = contentElements.entrySet().iterator();
        int i=0;
        while(iter.hasNext()){
            Map.Entry entry = (Map.Entry) iter.next();
            Integer ceSeqNum = (Integer) entry.getKey();
            Integer pageNum = (Integer) entry.getValue();
            // sequence number map is stored as contiguous successive numeric list of page numbers
            // maintain this link up through this function call
            if(pageNum.intValue()!=(i+1)){
                // This is stricter than getBytes: pages must be exactly 1..n with no zeros. A
                // referral with an empty element (page 0), or a URL-built one with other
                // numbering, throws here. For example, pages 1,0,2 fail at the second entry with
                // expected 2 and found 0.
                throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_IS_MISMATCHED_PAGE_NUM, new Object[]{Integer.valueOf(i+1), pageNum, ceSeqNum});
            }
            seqNumbers[i++] = ceSeqNum.intValue();
        }
        return seqNumbers;
    }

    /**
     * Return the content ID associated with this referral.
     * 
     * @return the content ID
     */
    @Override
    public Id getContentId(){

        // verify required class attributes
        FCPUtil.validateParam(contentId, "contentId");

        return this.contentId;
    }


    /**
     * @return a copy of the raw referral blob bytes for this referral
     */
    @Override
    public byte[] getReferralBlob(){
        // if referral wasn't parsed wholesale from original referral binary, 
        // then recompute the binary blob.
        if(this.referralBlob==null) this.referralBlob = getBytes();
        // A clone is returned, so callers cannot alter the cached blob.
        if(this.referralBlob!=null) return this.referralBlob.clone();
        else return null;
    }

    /**
     * Returns the referral URL of this referral.
     * 
     * @param ceSequenceNumber the passed sequence number of the content element
     * 	belonging to this referral.
     * @return the referral URL
     */
    @Override
    public String getReferralURL(int ceSequenceNumber){

        // Construct FCS referral URL of the form:
        //   x-FileNetFCS:?docid=xxxxxxxx&pagenum=y&mode=z

        StringBuffer referralUrl = new StringBuffer();
        // For example, docNum 1234, page 2 and mode 3 give
        // "x-FileNetFCS:?docid=1234&pagenum=2&mode=3". The mode is always appended, even though
        // mode 3 input URLs may omit it.
        referralUrl.append("x-FileNetFCS:");
        referralUrl.append("?");
        referralUrl.append(REF_URL_DOCID);referralUrl.append("=");referralUrl.append(getDocNum());
        referralUrl.append("&");
        // This throws if the sequence number is not in this referral.
        referralUrl.append(REF_URL_PAGE);referralUrl.append("=");referralUrl.append(getPageNum(ceSequenceNumber));
        referralUrl.append("&");
        referralUrl.append(REF_URL_MODE);referralUrl.append("=");referralUrl.append(getMode());
        logger.traceDetail("referralUrl: " + referralUrl);

        return referralUrl.toString();
    }

    /**
     * Returns false when this is a mode 1 referral, and true otherwise.
     * 
     * @return false when this is mode 1 referral (no page number 
     *          included in the referral); and true otherwise.
     */
    @Override
    public boolean isFederatedContent(){
        // mode 1 referral
        if(getMode() == ImageServicesReferral.FN_FILENETIM_REF_TYPE_A) return false;
        // mode 2 and 3 referrals
        else return true;
    }

    /**
     * Returns this referral's additional provider attributes as a Map.
     *  
     * @return this referral's additional provider attributes
     */
    @Override
    public Map getAdditionalAttrs() {
        return additionalAttrs;
    }

    /**
     * Update the FN_FILENETIM_REF_MODE property of an Image Services referral.
     * This change requires a recalculation of the checksum value.
     * 
     * 
     * @param newMode the new referral mode
     * @return true instance value changed, or false no change.
     */
    public boolean setMode(short newMode) {
        // Mode is part of the checksummed bytes, so changing it requires a new checksum. An
        // unchanged mode returns false and leaves the checksum as is.
        boolean changed = (mode!=newMode);
        if(changed){
            // update the mode 
            mode = newMode;
            // recompute the checksum
            byte[] data = getBytes(); 
            // wipe out checksum portion
            data[7] = 0; data[6] = 0; data[5] = 0; data[4] = 0;
            // recompute checksum and update state
            int newChecksum = FCPUtil.computeChecksum(data);
            checksum = newChecksum;
            // drop the cached blob so it is rebuilt with the new mode and checksum
            referralBlob = null;
        }
        return changed;
    }

    /**
     * Dump referral to readable coherent string
     * 
     * 
     * @return the referral
     */
    @Override
    public String toString(){
        StringBuffer str = new StringBuffer();
        str.append("version(hex)="); str.append(Integer.toHexString(version));   str.append("; ");
        str.append("checksum(hex)="); str.append(Integer.toHexString(checksum));   str.append("; ");
        str.append("mode="); str.append(Short.toString(mode));    str.append("; ");
        str.append("flags="); str.append(Short.toString(flags));   str.append("; ");
        str.append("contentId="); str.append(contentId);    str.append("; ");
        str.append("docNum="); str.append(Long.toString(docNum)); str.append("; ");
        // A null map is printed as text so that tracing works on partially built referrals.
        if(contentElements!=null){
            str.append("numContentElements="); str.append(Integer.toString(contentElements.size())); str.append("; ");
            Iterator iter = contentElements.entrySet().iterator();
            while(iter.hasNext()){
                Map.Entry entry = (Map.Entry) iter.next();
                Integer ceSeqNum = (Integer) entry.getKey();
                Integer pageNum = (Integer) entry.getValue();
                str.append("seqNum[" + ceSeqNum + "]=page[" + pageNum + "]");str.append("; ");
            }
        } else {
            str.append("contentElements=null");
        }
        return str.toString();
    }

    // UnitTest helper methods ///////////////////////////////////////

    private ImageServicesReferral(){
        // void constructor intends only for unit testing
    }

    /**
     * This returns a new empty referral, independent of this instance. Its contentElements is
     * null, so getBytes and getPageNum throw on it.
     */
    ImageServicesReferral createTestReferral(){
        return new ImageServicesReferral();
    }

    void setTestDocNum(long testDocNum){
        this.docNum = testDocNum;
    }

    void setTestDocMode(short testMode){
        this.mode = testMode;
    }


}
