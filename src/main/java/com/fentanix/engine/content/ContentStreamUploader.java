/*
 * Streams one content element into a content area, layering byte counting and signing, optional
 * block compression, optional encryption and an optional cache preload over the caller's stream.
 * The constructor starts the upload and prepares the signature and cipher. doUpload then builds
 * the stream chain, copies it inbound and finishes the upload through either the cache area or the
 * content area. Sizes, signature bytes and key data captured there are handed out by either
 * collectResults form, so they are meaningful only after doUpload returns.
 */
package com.fentanix.engine.content;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.authentication.util.B64;
import com.fentanix.apiimpl.util.BlockedCompression;
import com.fentanix.apiimpl.util.ContentSignature;
import com.fentanix.apiimpl.util.DoAsideInputStream;
import com.fentanix.engine.content.cache.CacheArea;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.pch.Event;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class ContentStreamUploader {

    private BaseContentArea ca;
    private Id actualObjectId;
    private Id uploadId;
    private int seqNo;
    private String retrievalName;

    private ContentSignature signature = null;

    private int keyIndex;
    private byte[] nonce;
    private Cipher encryptor = null;
    private BlockedCompression.Compresser compresser = null;
    /**
     * This is the innermost wrapper over the caller's stream, so the size it counts and the chunks
     * it signs are the original uncompressed, unencrypted bytes.
     */
    private SizeAndSiSStream sizeAndSiS = null;

    /**
     * doUpload sets this to null when no preload stream is offered, which routes finishing to the
     * content area and leaves ccId out of the results.
     */
    private CacheArea cc;
    
    /**
     * Handed to startNewUpload, then passed on to every later content area and cache call, and
     * finally copied into the cookie map.
     */
    private Map<String, String> uploadParameters = null;
    
    private long contentSize;
    private long compressedSize = 0;

    private byte[] signatureBytes = null;

    public ContentStreamUploader(BaseContentArea ca, Id actualObjectId, int seqNo, String retrievalName, InputStream source, CacheArea cc) {
        super();
        this.ca = ca;
        this.actualObjectId = actualObjectId;
        this.seqNo = seqNo;
        this.retrievalName = retrievalName;
        this.cc = cc;
        
        uploadParameters = new HashMap<String, String>();
        // The upload starts here, and its id seeds both the signature and the encryption nonce, so
        // both depend on this call.
        uploadId = ca.startNewUpload(uploadParameters);

        if (ca.duplicateSuppressionEnabled() || ca.signatureEnabled()) {
            this.signature = new ContentSignature(this.uploadId);
        }
        this.sizeAndSiS = new SizeAndSiSStream(source, this.signature);

        if (ca.isEncryptionEnabled()) {
            this.nonce = ContentEncryption.getUploadNonce(uploadId);
            this.keyIndex = ca.getKeyIndex();
            // The cipher is built once, using the area's current key index and a nonce derived
            // from the upload id. The same key index and nonce are later passed to finishUpload
            // and into the results.
            this.encryptor = ContentEncryption.getEncryptionCipher(
                    ca.getObjectStoreId(), this.keyIndex, this.nonce, 0);
        }
    }


    public void setByteCounter(Event uploadBytes) {
        sizeAndSiS.setByteCounter(uploadBytes);
    }

    public Id getContentId() {
        return uploadId;
    }

    public void doUpload() {
        InputStream wrappedSource = null;
        if (ca.isCompressionEnabled()) {
            // The block size comes from configuration and defaults to 256 * 1024 = 262144 bytes.
            int compressionBlockSize = ContentConfigHelper.getIntValue(GCDAttributeId.COMPRESSION_BLOCK_SIZE, 256 * 1024);
            InputStream maybeCompresser;
            try {
                maybeCompresser = BlockedCompression.conditionalGetCompressingStream(this.sizeAndSiS, ca.getCompressionThreshold(), compressionBlockSize, encryptor);
                // A returned compressing stream was already given the encryptor, so no separate
                // crypto wrapper is added on this branch.
                if (maybeCompresser instanceof BlockedCompression.Compresser) { // Compressing stream; keep it to read the compression results.
                    wrappedSource = maybeCompresser;
                    compresser = (BlockedCompression.Compresser) maybeCompresser;
                }
                else if (encryptor != null) {
                    wrappedSource = ExtendedCryptoStream.getInstance(maybeCompresser, -1,
                                                                  1, ca.getObjectStoreId(), keyIndex, nonce, encryptor);
                }
                else { // Didn't encrypt, but would like updates.
                    wrappedSource = maybeCompresser;
                }
            }
            catch (IOException e) {
                throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CA_START_UPLOAD_FAILED, new Object[] { "BlockedCompressed" });
            }
        }
        else if (this.encryptor != null) {
            wrappedSource = ExtendedCryptoStream.getInstance(sizeAndSiS, -1,
                                                          1, ca.getObjectStoreId(), keyIndex, nonce, this.encryptor);
        }
        else {
            wrappedSource = sizeAndSiS;
        }
        
        if (cc != null) {
            // The preload stream wraps the whole compressed and encrypted chain, so it sees the
            // bytes as they are stored.
            InputStream preload = cc.getPreloadInputStream(ca, wrappedSource, uploadId, seqNo);
            if (preload == null) {
                cc = null;
            }
            else {
                wrappedSource = preload;
            }
        }
        
        EngineRuntimeException uploadExc = null;
        try {
            ca.copyElementToInbound(actualObjectId, uploadId, seqNo, retrievalName, wrappedSource, uploadParameters);
            // Read only after the copy has drained the stream, this is the uncompressed byte count
            // from the innermost wrapper.
            contentSize = sizeAndSiS.getSize();
            if (compresser != null) {
                compressedSize = compresser.getCompressedSize();
                ca.recordCompression(contentSize, compressedSize, compresser.getCompressionTime());
            }
            if (signature != null) {
                // Finishing the signature has to wait until every source byte has passed through
                // the counting stream.
                signature.finish();
                signatureBytes = signature.getSignature();
            }

            // Exactly one finisher runs: the cache area when a preload stream was used, and the
            // content area otherwise.
            if (cc != null) {
                cc.finishUpload(ca, wrappedSource, actualObjectId, uploadId, seqNo, retrievalName,
                                   contentSize, compressedSize, signatureBytes,
                                   keyIndex, nonce, uploadParameters);
            }
            else {
                ca.finishUpload(actualObjectId, uploadId, seqNo, retrievalName,
                                   contentSize, compressedSize, signatureBytes,
                                   keyIndex, nonce, uploadParameters);
            }
        }
        catch (EngineRuntimeException exc) {
            uploadExc = exc;
            // Recording the exception lets the finally block keep it and discard any failure
            // raised by close.
            throw uploadExc;
        }
        finally {
            // A failing close() is reported unless an EngineRuntimeException is already pending
            try {
                wrappedSource.close();
            }
            catch (Throwable t) {
                /*
                 * If we have an exception thrown by close(), but we've also got an
                 * exception thrown already by an earlier call, we will drop the
                 * close exception on the floor, saving the first one. 
                 */
                if (uploadExc == null) {
                    if (t instanceof EngineRuntimeException) {
                        uploadExc = (EngineRuntimeException) t;
                    }
                    else {
                        uploadExc = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                    }
                }
            }
            // Rethrows either the pending upload exception or the close failure. A close failure
            // is wrapped as an unexpected exception unless it is already an
            // EngineRuntimeException.
            if (uploadExc != null) {
                throw uploadExc;
            }
        }
    }

    /**
     * Records the upload's resume data in the cookie map. The compressed size is stored as a Long,
     * while the other values are strings.
     */
    public void collectResults(Map cookieMap) {
        cookieMap.put("offset", Long.toString(contentSize));
        if (compresser != null) {
            cookieMap.put("compSize", compressedSize);
        }
        if (signature != null) {
            cookieMap.put("sigCkp", signature.checkpoint());
        }
        if (nonce != null) {
            cookieMap.put("scfNonce", B64.encodeToString(nonce));
            cookieMap.put("scfIndex", Integer.toString(keyIndex));
        }
        cookieMap.put("osId", ca.getObjectStoreId().toString());
        cookieMap.put("caId", ca.getStorageAreaId().toString());
        cookieMap.put("objId", uploadId.toString());
        cookieMap.put("seqNo", Integer.toString(seqNo));
        // Null or blank retrieval names are left out. Other names are URL-encoded in UTF-8, so a
        // name such as a b becomes a+b.
        if (null != retrievalName && (retrievalName.trim().length() > 0)) {
        	String encodedRetrievalName = "";
        	try {
				encodedRetrievalName = URLEncoder.encode(retrievalName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				 throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
			}
        	cookieMap.put("name",encodedRetrievalName );
        }
        if (cc != null) {
            cookieMap.put("ccId", cc.getCacheAreaId().toString());
        }

        // These entries are added last, so any upload parameter sharing a key with an entry above
        // replaces it.
        cookieMap.putAll(uploadParameters);
    }

    /**
     * Returns the same upload results packaged as a state object for content moves.
     */
    public MoveContentHandler.MoveContentState collectResults() {
        return new MoveContentHandler.MoveContentState(uploadId, signatureBytes, contentSize, keyIndex, nonce, compressedSize, uploadParameters);
    }

    public Id getContentAreaId() {
        return ca.getStorageAreaId();
    }

    public long getContentSize() {
        return contentSize;
    }

    public Id getObjectId() {
        return actualObjectId;
    }

    public int getSeqNo() {
        return seqNo;
    }

    /**
     * A pass-through stream that counts and signs each chunk as it is read.
     */
    private static class SizeAndSiSStream extends DoAsideInputStream {
        private long size = 0;
        private ContentSignature sig;

        private Event uploadBytes = null;
        private int readCount = 0;
        private long firstReadTime;

        private SizeAndSiSStream(InputStream in, ContentSignature sig) {
            super(in);
            this.sig = sig;
        }

        public long getSize() {
            return size;
        }

        @Override
        protected void processRead(byte[] buffer, int offset, int length) {
            // Only non-null buffers are counted. Each one adds its length to the size, the
            // optional byte counter and the signature, in that order.
            if (buffer != null) {
                size += length;
                if (uploadBytes != null) {
                    uploadBytes.recordEvent(length);
                }
                if (sig != null) {
                    sig.addChunk(buffer, offset, length);
                }
            }
        }


        private void setByteCounter(Event uploadBytes) {
            this.uploadBytes = uploadBytes;
        }
    }
}
