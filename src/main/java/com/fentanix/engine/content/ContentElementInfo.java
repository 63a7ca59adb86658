package com.fentanix.engine.content;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.transport.ContentElementInfoData;
import com.fentanix.apiimpl.util.BlockedCompression;
import com.fentanix.engine.retrieve.BufferDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The storage description of one content element: its sequence number, the upload
 * that holds its bytes, its size and signature, and how the bytes are stored
 * (single instanced, encrypted, compressed).
 * <p>
 * A content size of -1 marks a content reference, -2 a federated content transfer
 * whose size is unknown until the content is retrieved.
 */
public class ContentElementInfo
{
    /** Content size of a content reference, which holds no content. */
    private static final long SIZE_REFERENCE = -1L;

    /** Content size of a federated content transfer. */
    private static final long SIZE_FEDERATED = -2L;

    /** Key of the serialized element info in a content transfer's internal members. */
    public static final String INTERNAL_CEI = "internal-cei";

    /** Flags of the serial form. */
    private static final int HAS_UPLOAD_ID = 0x01;
    private static final int HAS_SIGNATURE = 0x02;
    private static final int SINGLE_INSTANCED = 0x04;
    private static final int ENCRYPTED = 0x08;
    private static final int COMPRESSED = 0x10;

    private Id uploadId;
    private DatabaseType uploadIdDBType;
    private int elementSeqNo;
    private long contentSize;
    private byte[] signature;
    private boolean singleInstanced;
    private int keyIndex;
    private byte[] nonce;
    private long compressedSize;
    private String retrievalName;

    /**
     * Element that is neither single instanced, encrypted nor compressed.
     */
    public ContentElementInfo(Id uploadId, int elementSeqNo, long contentSize, byte[] signature)
    {
        this(uploadId, elementSeqNo, contentSize, signature, false, 0, null, 0L);
    }

    /**
     * @param uploadId the upload holding the bytes, null for a legacy element
     * @param elementSeqNo the element sequence number
     * @param contentSize the size of the content, -1 for a reference, -2 for a federated transfer
     * @param signature the content signature, may be null
     * @param singleInstanced whether the content is shared by all elements of the same signature;
     *        only possible when a signature is known
     * @param keyIndex the index of the data encryption key
     * @param nonce the encryption nonce, null for content stored in the clear
     * @param compressedSize the size stored on disk, 0 for content stored uncompressed
     */
    public ContentElementInfo(Id uploadId, int elementSeqNo, long contentSize, byte[] signature,
                              boolean singleInstanced, int keyIndex, byte[] nonce, long compressedSize)
    {
        this.uploadId = uploadId;
        this.elementSeqNo = elementSeqNo;
        this.contentSize = contentSize;
        this.signature = signature;
        this.singleInstanced = singleInstanced && signature != null;
        this.keyIndex = keyIndex;
        this.nonce = nonce;
        this.compressedSize = compressedSize;
    }

    /**
     * Reads one element of the serialized content info, as written by serializeToStream.
     */
    public ContentElementInfo(DataInputStream in) throws IOException
    {
        int flags = in.readUnsignedByte();
        this.elementSeqNo = in.readInt();
        this.contentSize = in.readLong();
        if ((flags & HAS_UPLOAD_ID) != 0)
        {
            byte[] idBytes = new byte[16];
            in.readFully(idBytes);
            this.uploadId = new Id(idBytes);
        }
        if ((flags & HAS_SIGNATURE) != 0)
        {
            this.signature = new byte[in.readUnsignedShort()];
            in.readFully(this.signature);
        }
        this.singleInstanced = (flags & SINGLE_INSTANCED) != 0;
        if ((flags & ENCRYPTED) != 0)
        {
            this.keyIndex = in.readInt();
            this.nonce = new byte[in.readUnsignedShort()];
            in.readFully(this.nonce);
        }
        if ((flags & COMPRESSED) != 0)
        {
            this.compressedSize = in.readLong();
        }
    }

    /**
     * Reads one element of the older parallel-array content info: the element
     * sequence number (int) and the content size (double), little-endian. Such
     * elements have no upload id and are stored in the clear.
     */
    public ContentElementInfo(BufferDecoder bd)
    {
        this.elementSeqNo = bd.getInt();
        this.contentSize = (long) Double.longBitsToDouble(bd.getLong());
    }

    /**
     * Writes the element in the form read by the DataInputStream constructor.
     */
    public void serializeToStream(DataOutputStream out) throws IOException
    {
        int flags = 0;
        if (uploadId != null)
            flags |= HAS_UPLOAD_ID;
        if (signature != null)
            flags |= HAS_SIGNATURE;
        if (singleInstanced)
            flags |= SINGLE_INSTANCED;
        if (nonce != null)
            flags |= ENCRYPTED;
        if (compressedSize > 0)
            flags |= COMPRESSED;

        out.writeByte(flags);
        out.writeInt(elementSeqNo);
        out.writeLong(contentSize);
        if (uploadId != null)
            out.write(uploadId.getBytes());
        if (signature != null)
        {
            out.writeShort(signature.length);
            out.write(signature);
        }
        if (nonce != null)
        {
            out.writeInt(keyIndex);
            out.writeShort(nonce.length);
            out.write(nonce);
        }
        if (compressedSize > 0)
            out.writeLong(compressedSize);
    }

    /**
     * @return the serial form of this element
     */
    public byte[] toBlob()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            serializeToStream(out);
            out.close();
            return baos.toByteArray();
        }
        catch (IOException ioe)
        {
            throw new EngineRuntimeException(ioe, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    /**
     * @return the element read from its serial form
     */
    public static ContentElementInfo fromBlob(byte[] blob)
    {
        try
        {
            return new ContentElementInfo(new DataInputStream(new ByteArrayInputStream(blob)));
        }
        catch (IOException ioe)
        {
            throw new EngineRuntimeException(ioe, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    /**
     * Builds the element info of a content element. A content transfer loaded
     * from the repository carries its stored info (see setContentTransferInternals);
     * otherwise the info is built from the element's properties.
     */
    public static ContentElementInfo fromContentElement(ContentElement ce)
    {
        int seqNo = -1;
        Integer seqNoValue = ce.get_ElementSequenceNumber();
        if (seqNoValue != null)
            seqNo = seqNoValue.intValue();

        if (!(ce instanceof ContentTransfer))
            return new ContentElementInfo(null, seqNo, SIZE_REFERENCE, null);

        ContentElementInfo cei = null;
        String retrievalName = null;
        if (ce instanceof ContentTransferImpl)
        {
            ContentTransferImpl ct = (ContentTransferImpl) ce;
            Object stored = (ct.getInternalMembers() == null) ? null : ct.getInternalMembers().get(INTERNAL_CEI);
            if (stored instanceof byte[])
                cei = fromBlob((byte[]) stored);
            else if (ct.getInternalMembers() != null
                     && ct.getInternalMembers().get(ContentStorage.INTERNAL_FEDERATED) != null)
                cei = new ContentElementInfo(null, seqNo, SIZE_FEDERATED, null);
            retrievalName = ct.getInternalRetrievalName();
        }

        if (cei == null)
        {
            Properties props = ((EngineObjectImpl) ce).getProperties();
            long size = 0;
            if (props.isPropertyPresent("ContentSize"))
            {
                Double d = props.getFloat64Value("ContentSize");
                if (d != null)
                    size = d.longValue();
            }
            byte[] sig = null;
            if (props.isPropertyPresent("ContentSignature"))
                sig = props.getBinaryValue("ContentSignature");
            cei = new ContentElementInfo(null, seqNo, size, sig);
        }

        if (retrievalName == null)
            retrievalName = ((ContentTransfer) ce).get_RetrievalName();
        cei.retrievalName = retrievalName;
        return cei;
    }

    /**
     * Records this element's stored info in a content transfer, so that
     * fromContentElement can give it back and the transfer knows its sequence
     * number and size.
     */
    public void setContentTransferInternals(ContentTransferImpl ct)
    {
        ct.getInternalMembers().put(INTERNAL_CEI, toBlob());
        ct.setInternalSequenceNumber(Integer.valueOf(elementSeqNo));
        ct.setInternalContentSize(isTransfer() && !isFederated() ? Long.valueOf(contentSize) : null);
    }

    /**
     * Builds the element info sent along by another server.
     */
    public static ContentElementInfo fromCeiData(ContentElementInfoData data, int elementSeqNo)
    {
        ContentElementInfo cei = new ContentElementInfo(data.getUploadId(), elementSeqNo, data.getContentSize(),
                data.getSignature(), data.isSingleInstanced(), data.getKeyIndex(), data.getNonce(),
                data.getCompressedSize());
        cei.retrievalName = data.getRetrievalName();
        return cei;
    }

    /**
     * Copies the storage information of this element into data sent to another server.
     */
    public void populateCeiData(ContentElementInfoData data)
    {
        data.setUploadId(uploadId);
        data.setContentSize(contentSize);
        data.setSignature(signature);
        data.setSingleInstanced(singleInstanced);
        data.setKeyIndex(keyIndex);
        data.setNonce(nonce);
        data.setCompressedSize(compressedSize);
    }

    //---------------------------------------------------------------------
    // Accessors

    public int getElementSeqNo()
    {
        return elementSeqNo;
    }

    public void setElementSeqNo(int elementSeqNo)
    {
        this.elementSeqNo = elementSeqNo;
    }

    public Id getUploadId()
    {
        return uploadId;
    }

    public boolean hasUploadId()
    {
        return uploadId != null;
    }

    /**
     * @param uploadId the upload holding the bytes
     * @param dbType the type of the database that generated the id, null if not known
     */
    public void setUploadId(Id uploadId, DatabaseType dbType)
    {
        this.uploadId = uploadId;
        this.uploadIdDBType = dbType;
    }

    public DatabaseType getUploadIdDBType()
    {
        return uploadIdDBType;
    }

    public long getContentSize()
    {
        return contentSize;
    }

    public String getRetrievalName()
    {
        return retrievalName;
    }

    public byte[] getSignature()
    {
        return signature;
    }

    public boolean isSingleInstanced()
    {
        return singleInstanced;
    }

    public boolean isTransfer()
    {
        return contentSize != SIZE_REFERENCE;
    }

    public boolean isFederated()
    {
        return contentSize == SIZE_FEDERATED;
    }

    public int getKeyIndex()
    {
        return keyIndex;
    }

    public byte[] getNonce()
    {
        return nonce;
    }

    public void setNonce(byte[] nonce)
    {
        this.nonce = nonce;
    }

    public boolean isEncrypted()
    {
        return nonce != null;
    }

    public long getCompressedSize()
    {
        return compressedSize;
    }

    public void setCompressedSize(long compressedSize)
    {
        this.compressedSize = compressedSize;
    }

    public boolean isCompressed()
    {
        return compressedSize > 0;
    }

    /**
     * @return the number of bytes stored: the compressed size for compressed content
     */
    public long getSizeOnDisk()
    {
        return (compressedSize > 0) ? compressedSize : contentSize;
    }

    /**
     * Key of the reference count of single-instanced content: the signature,
     * followed for encrypted content by the key index (4 bytes, least significant
     * first), so content encrypted under different keys is never shared.
     */
    public byte[] getRefcountKey()
    {
        if (signature == null || nonce == null)
            return signature;
        byte[] key = new byte[signature.length + 4];
        System.arraycopy(signature, 0, key, 0, signature.length);
        for (int i = 0; i < 4; i++)
            key[signature.length + i] = (byte) (keyIndex >>> (8 * i));
        return key;
    }

    //---------------------------------------------------------------------
    // Storage names

    /**
     * The element_id of the element in a database storage area. Single-instanced
     * content is keyed by its reference count key, content with an upload id by
     * the upload, and elements of upgraded objects and legacy elements by the
     * object id.
     */
    public String getDatabaseElementIdentity(Id objId, boolean isUpgradedObject)
    {
        if (singleInstanced)
            return BufferDecoder.getHex(getRefcountKey());
        if (uploadId != null && !isUpgradedObject)
            return uploadId.toString().toLowerCase() + elementSeqNo;
        return objId.toString().toLowerCase() + elementSeqNo;
    }

    /**
     * The path and file name of the element in a file storage area. Content with
     * an upload id is named by the upload; single-instanced content is shared by
     * every element with the same content and so carries neither the element's
     * sequence number nor its retrieval name. Legacy elements are named by the object.
     */
    public String getPathAndFile(String rootDirPath, Id saId, Id objId, String retrievalName,
                                 int structureType, int directoriesPerLevel, int bitsPerSlice)
    {
        if (uploadId != null && singleInstanced)
            return FileStoreUtil.getPathAndFile(rootDirPath, saId, uploadId, 0, null,
                                                structureType, directoriesPerLevel, bitsPerSlice);
        if (uploadId != null)
            return FileStoreUtil.getPathAndFile(rootDirPath, saId, uploadId, elementSeqNo, retrievalName,
                                                structureType, directoriesPerLevel, bitsPerSlice);
        return getPathAndFile4x(rootDirPath, saId, objId, retrievalName, structureType, directoriesPerLevel, bitsPerSlice);
    }

    /**
     * The path and file name the element had before upload ids: named by the object.
     */
    public String getPathAndFile4x(String rootDirPath, Id saId, Id objId, String retrievalName,
                                   int structureType, int directoriesPerLevel, int bitsPerSlice)
    {
        return FileStoreUtil.getPathAndFile(rootDirPath, saId, objId, elementSeqNo, retrievalName,
                                            structureType, directoriesPerLevel, bitsPerSlice);
    }

    //---------------------------------------------------------------------
    // Decoding

    /**
     * Wraps the stored bytes of this element so the plain content is read.
     */
    public InputStream getDecryptedDecompressedStream(InputStream in, Id objectStoreId)
    {
        return getDecryptedDecompressedStream(in, objectStoreId, isEncrypted(), isCompressed(),
                                              contentSize, compressedSize, nonce, keyIndex);
    }

    /**
     * Wraps stored content bytes so the plain content is read. Compressed content
     * is encrypted after compression, so the bytes are decrypted first and then
     * decompressed.
     */
    public static InputStream getDecryptedDecompressedStream(InputStream in, Id objectStoreId,
            boolean isEncrypted, boolean isCompressed, long contentSize, long compressedSize,
            byte[] nonce, int keyIndex)
    {
        InputStream result = in;
        if (isEncrypted)
        {
            long sizeOnDisk = isCompressed ? compressedSize : contentSize;
            result = ExtendedCryptoStream.getInstance(result, sizeOnDisk, 2, objectStoreId, keyIndex, nonce, null);
        }
        if (isCompressed)
        {
            try
            {
                result = BlockedCompression.getDecompressingStream(result, contentSize);
            }
            catch (EngineRuntimeException ere)
            {
                throw ere;
            }
            catch (Exception e)
            {
                throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
        }
        return result;
    }
}
