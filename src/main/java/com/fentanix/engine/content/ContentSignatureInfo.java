/*
 * Holds the persisted signature, sizes, compression and encryption settings of one content element
 * together with its object store id. It is filled either from a ContentElementInfo or from raw
 * values, and in the raw cases the compressed and encrypted flags are derived rather than passed
 * in. The getters return the stored arrays as held.
 */
package com.fentanix.engine.content;

import com.fentanix.api.util.Id;

/**
 * Provides server with the persisted signature, compression, and encryption
 * information
 */
public class ContentSignatureInfo {

    private Id objectStoreId = null;
    private boolean isEncrypted = false;
    private boolean isCompressed = false;
    private long contentSize = 0;
    private long compressedSize = 0;
    private int keyIndex = 0;
    private byte[] nonce = null;
    private byte[] signature = null;
    
    
    public ContentSignatureInfo(ContentElementInfo cei, Id objectStoreId) {
        this.objectStoreId = objectStoreId;
        isEncrypted = cei.isEncrypted();
        isCompressed = cei.isCompressed();
        contentSize = cei.getContentSize();
        compressedSize = cei.getCompressedSize();
        keyIndex = cei.getKeyIndex();
        nonce = cei.getNonce();
        signature = cei.getSignature();
    }
    
    /**
     * Compression is inferred from a positive compressed size and encryption from a non-null
     * nonce, while the key index is taken exactly as given.
     */
    public ContentSignatureInfo(byte[] signature, long contentSize, long compressedSize, byte[] nonce, int keyIndex, Id objectStoreId) {
        this.objectStoreId = objectStoreId;
        this.isCompressed = compressedSize > 0;
        this.contentSize = contentSize;
        this.compressedSize = compressedSize;
        this.isEncrypted = nonce != null;
        this.nonce = nonce;
        this.keyIndex = keyIndex;
        this.signature = signature;
    }
    
    /**
     * This constructor takes no key index, so the index stays 0 unless the signature carries extra
     * trailing bytes.
     */
    public ContentSignatureInfo(byte[] signature, long contentSize, long compressedSize, byte[] nonce, Id objectStoreId) {
        this.objectStoreId = objectStoreId;
        this.isCompressed = compressedSize > 0;
        this.contentSize = contentSize;
        this.compressedSize = compressedSize;
        this.isEncrypted = nonce != null;
        this.nonce = nonce;
        if (signature != null) {
            // A longer signature is split: the first 32 bytes are kept as the signature, and the
            // key index is read from the tail. The index comes out as -1 unless the array is
            // exactly 36 bytes.
            if (signature.length > 32) {
                this.signature = new byte[32];
                System.arraycopy(signature, 0, this.signature, 0, 32); // keep only the 32-byte signature
                keyIndex = this.extractKeyIndex(signature);
            }
            else {
                this.signature = signature;
            }
        }
    }

    public Id getObjectStoreId() {
        return objectStoreId;
    }

    public byte[] getSignature() {
        return signature;
    }

    public boolean getIsEncrypted() {
        return isEncrypted;
    }
    
    public boolean getIsCompressed() {
        return isCompressed;
    }

    public long getContentSize() {
        return contentSize;
    }

    public long getCompressedSize() {
        return compressedSize;
    }
    
    public int getKeyIndex() {
        return this.keyIndex;
    }
    
    public byte[] getNonce() {
        return this.nonce;
    }
    
    /**
     * Reads bytes 32 to 35 as a little-endian int, with byte 35 most significant. For example,
     * tail bytes 05 00 00 80 give 0x80000005, and the mask clears the top bit to yield 5.
     */
    private int extractKeyIndex(byte[] v) {
        if (v != null && v.length == 36) {
            int keyIndex = 0;
            int index = 35; // start at the end
            for (int i=0; i<4; i++) {
                int bd = v[index--] & 0xFF;
                keyIndex += (bd << ((4-1-i)*8));
            }
            return keyIndex & 0x7FFFFFFF;
        }
        return -1;
    }
}
