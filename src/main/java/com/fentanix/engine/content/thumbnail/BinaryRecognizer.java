package com.fentanix.engine.content.thumbnail;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.engine.cbr.br.FileSignatureMatcher;
import com.fentanix.engine.cbr.br.MagicNumber;
import com.fentanix.engine.cbr.br.PatternFinder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/** This class provides a set of binary recognizer functions
 * required to correctly recognize text/html from a given Input 
 * stream.
 */

public class BinaryRecognizer {

    // Hard-coded MIME types
    private static final String DOCTYPE_HTML = "text/html";

    /**
     * Holds at most textBufferSize bytes, read once in the constructor. reset() rewinds it to the
     * start so later calls see the same bytes.
     */
    private ByteArrayInputStream input = null;
    private byte[] buf = null;

    private int dataSize = 0;
    
    private BinaryRecognizerConfig brConfig = null;
    
    /**
     * Constructor
     * @param is : Input stream from which the mime type is to be determined  
     * @param config : BinaryRecognizerConfig
     * @throws IOException
     */
    public BinaryRecognizer(InputStream is, BinaryRecognizerConfig config) throws IOException {
        // Must be set before getBytes, which reads the buffer size from it.
        brConfig = config;
        byte[] data = getBytes(is);
        dataSize = data.length;
        input = new ByteArrayInputStream(data);
    }
    
    /**
     * Return the number of bytes upto text buffer size which will be used to determine the mime type 
     * @return Integer value indicating length. 
     */
    public int getDataSize() {
        return this.dataSize;
    }

    /**
     * Perform mime type determination
     * @return a result object providing the results of the determination, possibly null --
     *   if the brConfig is not set, return null 
     * @throws IOException
     */
    public ThumbnailMimeTypeResult determineMimeType() throws IOException {

        if (brConfig == null) {
            return null;
        }
        
        ThumbnailMimeTypeResult result = new ThumbnailMimeTypeResult();
         
        // this determines if signature file has been read in or not
        if(brConfig.getSignatures() == null) {
            // Null signatures mean the recognizer config was never loaded.
            throw new EngineRuntimeException(ExceptionCode.E_RESOURCE_LOADING_ERROR,
            		new Object[]{"binary_recognizer_config.xml"});
        }
        
        result.setComments(new StringBuffer());
        
        int bufferSize = brConfig.getTextBufferSize();
        // The input is always reset at the end, so a repeat call again sees the full sampled data.
        int bufLength = Math.min(bufferSize, input.available());
        buf = new byte[bufLength];
        
        // Empty input yields a result with only a comment and no MIME type.
        if (bufLength == 0) {
            
            result.getComments().append("strict encoding UTF-8 found");
            input.reset();
            return result;
        }
        
        PushbackInputStream pis = new PushbackInputStream(input, bufLength);
        
        int pos = 0;
        int remain = bufLength;
        int len;
        
        // The read may return fewer bytes than asked, so it loops until the buffer is full or the
        // stream ends.
        while (remain > 0 && (len=pis.read(buf, pos, remain)) > 0) {
            pos += len;
            remain -= len;
        }
        
        if (pos > 0) {
            // Magic numbers are checked before the HTML pattern, so a signature match wins.
            MagicNumber match = FileSignatureMatcher.match(buf, brConfig.getSignaturesTrie());
            if(match != null) {
                result.getComments().append("Magic number found " + match.getName());
                String mime = match.getMimeType();
                result.setRecognizedMimeType(mime);
                result.setProcessedAsMimeType(mime);
                input.reset();
                return result;
            }
            
            boolean isHTML = PatternFinder.match(buf, "<html");
            if(isHTML) {
                result.getComments().append("Determined as HTML file");
                // HTML sets only the recognized type, not the processed-as type.
                result.setRecognizedMimeType(DOCTYPE_HTML);
                input.reset();
                return result;
            }
        }
        // No match yields a result with empty comments and no MIME type.
        input.reset();
        return result;
    }

    private byte[] getBytes(InputStream is) throws IOException {
        
        try {
            // Reads at most textBufferSize bytes, until the buffer is full or the stream ends. The
            // caller's stream is always closed afterwards, even on failure.
            int bufLength = brConfig.getTextBufferSize();
            byte[] bytes = new byte[bufLength];
            int offset = 0;
            int numRead = 0;
            while (offset < bytes.length
                   && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }
            
            // The stream ended before the buffer was full; keep only the bytes read.
            if (offset < bytes.length) {
                byte[] read = new byte[offset];
                System.arraycopy(bytes, 0, read, 0, offset);
                bytes = read;
            }
            
            return bytes;
        } finally {
            if (is != null) {
                is.close();
            }
        }
        
    }
}
