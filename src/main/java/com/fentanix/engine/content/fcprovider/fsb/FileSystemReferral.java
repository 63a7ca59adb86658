/*
 * Models a referral record that points to stored content, and converts it to and from a
 * little-endian binary blob protected by a checksum. A record is built in one of three ways: from
 * Ids and sequence numbers, from referral URLs whose relpath parameters become relative paths (the
 * federated type), or by parsing an existing blob. The parse reads fields in the same order
 * getBytes writes them. The constructors that build a record set the checksum last, over bytes
 * written while the checksum field is still zero, and the parsing constructor zeroes those bytes
 * again to check it. getReferralURL then turns a sequence number into a file path, either through
 * the stored relative path or through the hashed directory layout.
 */
package com.fentanix.engine.content.fcprovider.fsb;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.DirStruct;
import com.fentanix.engine.content.fcprovider.FCPUtil;
import com.fentanix.engine.content.fcprovider.ReferralData;
import com.fentanix.engine.util.LittleEndianUtil;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class FileSystemReferral implements ReferralData {

    private static final Logger logger = Logger.getLogger(
            FileSystemReferral.class, SubSystem.FixedContentProvider);

    private static final int FN_NETAPP_REF_PROVIDER_ID = 0x00040000;
    private static final int FN_NETAPP_REF_VERSION_NO  = 0x00040001;
    
    static final short FN_NETAPP_REF_TYPE_A = 1;
    static final short FN_NETAPP_REF_TYPE_FEDERATED = 0x1000; // used for federated content
    /**
     * Default type of the non-federated constructor; the second constructor accepts only this
     * type.
     */
    static final short FN_NETAPP_REF_TYPE_B = 2;
    private static final short FN_NETAPP_REF_FLAGS = 0;
    
    /**
     * Used only to size the output buffer's initial capacity; the stream grows if more bytes are
     * written.
     */
    private static final int REF_HDR_NUM_BYTES = 64;
    private static final int REF_ITM_NUM_BYTES = 4;
    
    /**
     * Name of the referral URL parameter that carries a federated content's relative path.
     */
    private static final String REF_URL_RELPATH = "relpath";
    
    private String rootDirectory = null;
    private DirStruct dirStructure = null;
    private int version = -1;
    private int checksum = 0;
    private short type = -1;
    private short flags = -1;
    private Id contentId = null;
    private Id deviceId = null;
    private long retentionPeriod = -1;
    /**
     * Sequence numbers, one per stored element; for federated records the entry at index i pairs
     * with the path at index i in federatedPaths.
     */
    private int[] ceSeqNumbers = null;
    private List federatedPaths = null;
    /**
     * The federated paths joined with a trailing '|' after each one; this string, not the list, is
     * what is serialized and compared.
     */
    private String federatedPathString = null;
    private Map additionalAttrs = null;
    /**
     * Cached serialized form, filled by the blob constructor or on first call to getReferralBlob.
     */
    private byte[] referralBlob = null;
    
    // ctor for CE referrals
    FileSystemReferral(
        String rootDirectory, DirStruct dirStructure, 
        Id contentId, Id deviceId, long retentionPeriod, int[] ceSeqNumbers) {
        
        this(rootDirectory, dirStructure, FN_NETAPP_REF_VERSION_NO, 
            FN_NETAPP_REF_TYPE_B, FN_NETAPP_REF_FLAGS, contentId, deviceId, retentionPeriod, ceSeqNumbers);
    }
    
    FileSystemReferral(
        String rootDirectory, DirStruct dirStructure, int version, short type, short flags,
        Id contentId, Id deviceId, long retentionPeriod, int[] ceSeqNumbers) {

        FCPUtil.validateParam(rootDirectory, "rootDirectory");
        FCPUtil.validateParam(dirStructure, "dirStructure");
        FCPUtil.validateParamInt(version, "version", FN_NETAPP_REF_VERSION_NO);
        FCPUtil.validateParamShort(type, "type", FN_NETAPP_REF_TYPE_B);
        FCPUtil.validateParam(contentId, "contentId");
        FCPUtil.validateParam(deviceId, "deviceId");
        FCPUtil.validateParam(ceSeqNumbers, "ceSeqNumbers", 1 , -1);
        
        // Throws on the first repeated number, so each sequence number maps to at most one
        // element.
        checkForDupSeqNums(ceSeqNumbers);

        this.rootDirectory = rootDirectory;
        this.dirStructure = dirStructure;
        this.version = version;
        this.type = type;
        this.flags = flags;
        this.contentId = contentId;
        this.deviceId  = deviceId;
        this.retentionPeriod = retentionPeriod;
        this.ceSeqNumbers = ceSeqNumbers;
        
        // must set this part last
        this.checksum = 0;
        // getBytes writes the checksum field into the bytes it hashes, so it must still be zero
        // here and every other field must already be set; the parsing constructor zeroes the same
        // four bytes to get a matching value.
        this.checksum = FCPUtil.computeChecksum(getBytes());
    }

    // ctor for federated new content referrals
    FileSystemReferral(
        String rootDirectory, DirStruct dirStructure, 
        Id contentId, int[] ceSeqNumbers, String[] referralUrls) {
        
        FCPUtil.validateParam(rootDirectory, "rootDirectory");
        FCPUtil.validateParam(dirStructure, "dirStructure");
        FCPUtil.validateParam(contentId, "contentId");
        FCPUtil.validateParam(ceSeqNumbers, "ceSeqNumbers", 1 , -1);
        FCPUtil.validateParam(referralUrls, "referralUrls", 1 , -1);

        // Each sequence number needs exactly one URL, because the path at index i is later looked
        // up through the sequence number at index i.
        if (ceSeqNumbers.length != referralUrls.length) {
            throw new EngineRuntimeException(
                ExceptionCode.CONTENT_FCP_FSB_REFERRAL_NUM_SEQ_MISMATCH, 
                new Object[]{ceSeqNumbers.length, referralUrls.length});
        }
        
        this.rootDirectory = rootDirectory;
        this.dirStructure = dirStructure;
        this.version = FN_NETAPP_REF_VERSION_NO;
        this.type = FN_NETAPP_REF_TYPE_FEDERATED;
        this.flags = FN_NETAPP_REF_FLAGS;
        this.contentId = contentId;
        // A fresh Id fills the device field, since federated content is located by its relative
        // path rather than by device.
        this.deviceId  = Id.createId();
        this.retentionPeriod = -101; // to indicate federated content
        this.ceSeqNumbers = ceSeqNumbers;
        this.federatedPaths = new ArrayList(ceSeqNumbers.length);
        
        StringBuffer buf = new StringBuffer();
        
        for (int i=0; i < referralUrls.length; i++) {
            Map map = FCPUtil.getReferralURLParams(referralUrls[i]);
            String relpath = (String)map.get(REF_URL_RELPATH);
            if (relpath == null) {
                throw new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL, new Object[]{referralUrls[i]},
                    ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{REF_URL_RELPATH});
            }
            // '|' is the separator in federatedPathString, so a path containing it would split
            // into extra paths on parse and fail the count check.
            if (relpath.length() == 0 || relpath.indexOf('|') >= 0) {
                throw new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_INVALID_REFERRAL_URL, new Object[]{referralUrls[i]});
            }
            
            // For relpaths "a/b" and "c" this builds "a/b|c|".
            buf.append(relpath).append("|");
            this.federatedPaths.add(relpath);
        }
        
        this.federatedPathString = buf.toString();
        
        // must set this part last
        this.checksum = 0;
        // Same ordering rule as in the constructor above: checksum stays zero while the bytes are
        // produced.
        this.checksum = FCPUtil.computeChecksum(getBytes());
    }
    
    
    // ctor from existing referral blob
    FileSystemReferral(String rootDirectory, DirStruct dirStructure, byte[] referralBlob) {
        FCPUtil.validateParam(rootDirectory, "rootDirectory");
        FCPUtil.validateParam(dirStructure, "dirStructure");
        FCPUtil.validateParam(referralBlob, "referralBlob");
        this.rootDirectory = rootDirectory;
        this.dirStructure = dirStructure;
        
        // get a copy of the referralBlob
        byte[] data = new byte[referralBlob.length];
        // The copy is what gets its checksum bytes zeroed below, so the caller's array is left
        // unchanged.
        System.arraycopy(referralBlob, 0, data, 0, referralBlob.length);
        
        ByteArrayInputStream in = null;
        int alignment = 0;
        in = new ByteArrayInputStream(data);
        // Fields are read in exactly the order getBytes writes them; changing one side without the
        // other breaks parsing of every stored blob.
        version = LittleEndianUtil.readInt(in);
        checksum = LittleEndianUtil.readInt(in);
        type = LittleEndianUtil.readShort(in);
        flags = LittleEndianUtil.readShort(in);
        contentId = LittleEndianUtil.readId(in);
        deviceId  = LittleEndianUtil.readId(in);
        alignment = LittleEndianUtil.readInt(in); // alignment
        retentionPeriod = LittleEndianUtil.readLong(in);
        // The count sizes the sequence number array and, for federated records, is the number of
        // paths expected.
        int count = LittleEndianUtil.readInt(in);
        ceSeqNumbers = new int[count];
        
        alignment = LittleEndianUtil.readInt(in); // alignment
        for (int idx=0; idx < count; idx++) {
            ceSeqNumbers[idx] = LittleEndianUtil.readInt(in);
        }
        
        if (type == FN_NETAPP_REF_TYPE_FEDERATED) {
            this.federatedPaths = new ArrayList(count);
            federatedPathString = LittleEndianUtil.readBSTR(in);
            if (federatedPathString != null) {
                // StringTokenizer skips empty tokens, so the trailing '|' adds no extra entry:
                // "a/b|c|" yields two paths.
                StringTokenizer st = new StringTokenizer(federatedPathString, "|");
                while (st.hasMoreTokens()) {
                    federatedPaths.add(st.nextToken());
                }
            }
            
            // A blob whose path count differs from its sequence number count is rejected, keeping
            // the index pairing used by getFederatedPath.
            if (this.federatedPaths.size() != count) {
                throw new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_FSB_REFERRAL_NUM_SEQ_MISMATCH, 
                    new Object[]{count, federatedPaths.size()});
            }
        }
        
        // zero the stored checksum bytes before recomputing it
        data[7] = 0;
        data[6] = 0;
        data[5] = 0;
        data[4] = 0;
        // The checksum sits in bytes 4 to 7, right after the four-byte version, so with them
        // zeroed the buffer matches what was hashed when the record was built.
        int actual = FCPUtil.computeChecksum(data);
        if (actual != this.checksum) {
            throw new EngineRuntimeException(
                ExceptionCode.CONTENT_FCP_MISMATCHED_CHECKSUM, 
                new Object[]{Integer.toString(this.checksum,16),Integer.toString(actual,16)});
        }
        
        
        // Checked after the checksum, so a corrupted blob reports a checksum mismatch rather than
        // a version mismatch.
        if (this.version != FN_NETAPP_REF_VERSION_NO) {
            throw new EngineRuntimeException(
                ExceptionCode.CONTENT_FCP_MISMATCHED_REF_VERSION, 
                new Object[]{Integer.toString(FN_NETAPP_REF_VERSION_NO,16),Integer.toString(this.version,16)});
            
        }
        
        // Kept so getReferralBlob returns the parsed bytes rather than reserializing them.
        this.referralBlob = referralBlob;
    }
    
    /**
     * Serializes the fields in the fixed little-endian order the parsing constructor expects,
     * appending the joined path string only for federated records.
     */
    byte[] getBytes() {
        FCPUtil.validateParam(ceSeqNumbers, "ceSeqNumbers", 1 , -1);

        ByteArrayOutputStream out = null;
        int alignment = 0;
        if (type == FN_NETAPP_REF_TYPE_FEDERATED) {
            FCPUtil.validateParam(federatedPathString, "federatedPathString", 1);
            // Capacity estimate of two bytes per character of the path string, plus one extra
            // four-byte item in the size below.
            int bstringlen = federatedPathString.length()*2;
            out = new ByteArrayOutputStream(
                REF_HDR_NUM_BYTES + (REF_ITM_NUM_BYTES * ceSeqNumbers.length) + 
                REF_ITM_NUM_BYTES + bstringlen);
        }
        else {
            out = new ByteArrayOutputStream(REF_HDR_NUM_BYTES + (REF_ITM_NUM_BYTES * ceSeqNumbers.length));
        }
        
        LittleEndianUtil.writeInt(out, version);
        LittleEndianUtil.writeInt(out, checksum);
        LittleEndianUtil.writeShort(out, type);
        LittleEndianUtil.writeShort(out, flags);
        LittleEndianUtil.writeId(out, contentId);
        LittleEndianUtil.writeId(out, deviceId);
        LittleEndianUtil.writeInt(out, alignment); // alignment
        LittleEndianUtil.writeLong(out, retentionPeriod);
        LittleEndianUtil.writeInt(out, ceSeqNumbers.length);
        // A second alignment word follows the count, before the sequence numbers themselves.
        LittleEndianUtil.writeInt(out, alignment); // alignment
        for (int idx=0; idx < ceSeqNumbers.length; idx++) {
            LittleEndianUtil.writeInt(out, ceSeqNumbers[idx]);
        }
        
        if (type == FN_NETAPP_REF_TYPE_FEDERATED) {
            LittleEndianUtil.writeBSTR(out, federatedPathString);
        }
        
        return out.toByteArray();
    }
    
    public Id getContentId() {
        return this.contentId;
    }
    
    public int[] getSeqNumbers() {
        // Returns a copy, so callers cannot change the stored numbers or the checksum they were
        // hashed into.
        return ceSeqNumbers.clone();
    }
    
    short getReferralType() {
        return this.type;
    }
    
    Id getDeviceId() {
        return this.deviceId;
    }
    
    long getRetentionPeriod() {
        return this.retentionPeriod;
    }
    
    /**
     * Finds the index of seqNum among the sequence numbers and returns the path at that same
     * index; only federated records fill federatedPaths.
     */
    String getFederatedPath(int seqNum) {
        FCPUtil.validateParam(ceSeqNumbers, "ceSeqNumbers", 1 , -1);
        int idx = 0;
        
        // A seqNum of zero or less skips the search and returns the first path; for numbers {3,
        // 7}, seqNum 7 gives index 1 and the second path.
        if (seqNum > 0) {
            // find index with matching seq number
            boolean found = false;
            for (int i=0; i < ceSeqNumbers.length; i++) {
                if (ceSeqNumbers[i] == seqNum) {
                    idx = i;
                    found = true;
                    break;
                }
            }
            
            if (!found) {
                throw new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_CE_DOES_NOT_EXIST, 
                    new Object[]{seqNum});
            }
        }
        return (String)federatedPaths.get(idx);
    }
    
    public byte[] getReferralBlob() {
        // Built lazily and then reused; a copy is returned so the cached bytes cannot be altered
        // by callers.
        if (this.referralBlob == null) {
            this.referralBlob = getBytes();
        }
        return this.referralBlob.clone();
    }
    
    /**
     * Rejects a seqNum not in the record, then builds the file path and prefixes it with a fixed
     * scheme and a path= parameter.
     */
    public String getReferralURL(int seqNum) {
        FCPUtil.validateParam(ceSeqNumbers, "ceSeqNumbers", 1 , -1);
        boolean found = false;
        for (int i=0; i < ceSeqNumbers.length; i++) {
            if (ceSeqNumbers[i] == seqNum) {
                found = true;
                break;
            }
        }
        
        if (!found) {
            throw new EngineRuntimeException(
                ExceptionCode.CONTENT_FCP_CE_DOES_NOT_EXIST, 
                new Object[]{seqNum});
        }
        
        FCPUtil.validateParam(rootDirectory, "rootDirectory");
        String filename = null;
        // Federated records resolve to root plus relative path, with ".." segments rejected;
        // others resolve through the hashed directory built from contentId, with deviceId and
        // seqNum in the file name.
        if (getReferralType() == FN_NETAPP_REF_TYPE_FEDERATED) {
            filename = FSBUtil.getFullyQualifiedFilename(
                rootDirectory, getFederatedPath(seqNum));
        }
        else {
            FCPUtil.validateParam(dirStructure, "dirStructure");
            FCPUtil.validateParam(contentId, "contentId");
            FCPUtil.validateParam(deviceId, "deviceId");
            
            filename = FSBUtil.getFullyQualifiedFilename(
                rootDirectory, dirStructure, contentId, deviceId, seqNum);
        }

        String referralUrl = "x-FileNetFCS:?path="+filename;
        logger.traceDetail("referralUrl: " + referralUrl);
        
        return referralUrl;
    }
    
    public boolean isFederatedContent() {
        if (getReferralType() == FN_NETAPP_REF_TYPE_FEDERATED) {
            return true;
        }
        return false;
    }
    
    public Map getAdditionalAttrs() {
        return this.additionalAttrs;
    }
    
    int getChecksum() {
        return this.checksum;
    }

    short getFlags() {
        return this.flags;
    }

    short getType() {
        return this.type;
    }
    
    int getVersion() {
        return this.version;
    }
    
    String getFederatedPathString() {
        return this.federatedPathString;
    }

    @Override
    public String toString() {
        StringBuffer str = new StringBuffer();
        
        str.append("version(hex)=").append(Integer.toHexString(version)).append("; ");
        str.append("checksum(hex)=").append(Integer.toHexString(checksum)).append("; ");
        str.append("type=").append(Short.toString(type)).append("; ");
        str.append("flags=").append(Short.toString(flags)).append("; ");
        str.append("contentId=").append(this.contentId).append("; ");
        str.append("deviceId=").append(this.deviceId).append("; ");
        str.append("retentionPeriod=").append(Long.toString(retentionPeriod)).append("; ");
        
        if (ceSeqNumbers != null) {
            str.append("numSeqNumber=").append(ceSeqNumbers.length).append("; ");
            for (int i=0; i < ceSeqNumbers.length; i++) {
                str.append("  seq["+i+"]=").append(Integer.toString(ceSeqNumbers[i])).append("; ");
                if (type == FN_NETAPP_REF_TYPE_FEDERATED) {
                    str.append("federatedPath=").append((String)federatedPaths
                        .get(i))
                        .append("; ");
                }
            }
        }
        
        return str.toString();
    }
    

    /**
     * Version and checksum are not compared, so two records differing only in those fields are
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FileSystemReferral fsr = (FileSystemReferral) obj;
        
        if (type != fsr.getType()) {
            return false;
        }
        if (flags != fsr.getFlags()) {
            return false;
        }
        if (retentionPeriod != fsr.getRetentionPeriod()) {
            return false;
        }
        if (!FCPUtil.objectsEqual(rootDirectory, fsr.getRootDirectory())) {
            return false;
        }
        if (!FCPUtil.objectsEqual(dirStructure, fsr.getDirStructure())) {
            return false;
        }
        if (!FCPUtil.objectsEqual(contentId, fsr.getContentId())) {
            return false;
        }
        if (!FCPUtil.objectsEqual(deviceId, fsr.getDeviceId())) {
            return false;
        }
        if (!FCPUtil.objectsEqual(federatedPathString, fsr.getFederatedPathString())) {
            return false;
        }
        // getSeqNumbers returns a copy, so this compares contents, not array identity.
        if (!FCPUtil.intArraysEqual(ceSeqNumbers, fsr.getSeqNumbers())) {
            return false;
        }
        if (!FCPUtil.objectsEqual(additionalAttrs, fsr.getAdditionalAttrs())) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Built only from fields that equals compares, so equal records give equal hashes.
        int retentionHash = 0;
        // Periods above Integer.MAX_VALUE are reduced by modulo before the cast: 2147483649 gives
        // 2; smaller values, including negatives such as -101, are cast directly.
        if (this.retentionPeriod > (Integer.MAX_VALUE)) {
            retentionHash = (int)(this.retentionPeriod % (Integer.MAX_VALUE));
        }
        else {
            retentionHash = (int)this.retentionPeriod;
        }
        
        // Uses only the array length and map size rather than their contents, which stays
        // consistent with equals because equal records share both.
        int hash = this.type + 
            this.flags + 
            retentionHash +
            (rootDirectory != null ? rootDirectory.hashCode() : 0) +
            (dirStructure != null ? dirStructure.hashCode() : 0) +
            (contentId != null ? contentId.hashCode() : 0) +
            (deviceId != null ? deviceId.hashCode() : 0) +
            (federatedPathString != null ? federatedPathString.hashCode() : 0) +
            (ceSeqNumbers == null ? 0 : ceSeqNumbers.length) +
            (additionalAttrs == null ? 0: additionalAttrs.size());
            
        return hash;
    }

    /**
     * Collects numbers into a list and throws on the first already present: {1, 2, 1} fails on the
     * second 1.
     */
    private void checkForDupSeqNums(int[] seqNums) {
        List aList = new ArrayList();
        for (int i = 0; i < seqNums.length; i++) {
            Integer aInt = Integer.valueOf(seqNums[i]);
            if (aList.contains(aInt)) {
                throw new EngineRuntimeException(
                    ExceptionCode.CONTENT_FCP_CE_DUPLICATE_SEQ_NUM, new Object[] {aInt});
            }
            aList.add(aInt);
        }
    }
    
    private FileSystemReferral() {
        
    }
    
    /**
     * Returns an instance with no validation, its fields left at their declared defaults and
     * nulls.
     */
    FileSystemReferral createTestReferral() {
        return new FileSystemReferral();
    }
    
    DirStruct getDirStructure() {
        return dirStructure;
    }
    
    String getRootDirectory() {
        return rootDirectory;
    }
}
