/*
 * Sniffs a sample of a stream to decide its MIME type, whether it is text or binary, and its
 * character encoding. The constructor copies at most the configured text buffer size of bytes into
 * memory and closes the source, so every later check sees only that prefix. Both detection methods
 * read the sample through the shared in-memory stream and rewind it before returning on most
 * paths, so they can be called again on the same instance. The static configuration must be loaded
 * through init before either method runs, or they throw a resource loading error.
 */
package com.fentanix.engine.cbr.br;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

/**
 *
 * Binary recognition utility.
 * Initialize with BinaryRecognizer.init(config) before use.
 *
 */
public class BinaryRecognizer
{


    /**
     * This is the number of bytes the HTML similarity algorithms will try to
     * match when testing for HTML.
     */
    protected final static int htmlMatchSize = ConfigValueLookup.getValueAsInt("com.fentanix.cbr.htmlMatchSize", 256);
    /**
     * Encoding names passed to Charset.forName and written into results.
     */
    private static final String UTF_8 = "UTF-8";
    private static final String BIG5 = "Big5";
    /**
     * Used in place of Big5 only while validating a detected encoding; the reported encoding stays
     * Big5.
     */
    private static final String BIG5_HKSCS = "Big5-HKSCS";


    /**
     * Decoders tried in order before any ICU detection; the first one that decodes the sample
     * without error fixes the encoding. It holds only UTF-8 here.
     */
    private static final String[] STRICT_ENCODINGS_LIST = { UTF_8 };

    /**
     * Hint handed to the ICU detector; null means no hint.
     */
    private String declaredEncoding = null;
    /**
     * Holds the sampled bytes; its mark stays at the start, so reset() rewinds it for the next
     * detection call.
     */
    private ByteArrayInputStream input=null;
    /**
     * Replaced by each detection call with the bytes that call examined.
     */
    private byte[] buf=null;
    /**
     * Number of bytes kept, never more than the configured text buffer size.
     */
    private int dataSize=0;

    /**
     * Must run before any detection call, because it fills the static configuration that both
     * methods read.
     */
    public static void init(InputStream config)
    {
        BinaryRecognizerConfig.loadConfiguration(config);
    }

    /**
     * Reads and closes the given stream right away, so the caller cannot use it afterwards.
     */
    public BinaryRecognizer(InputStream is, String declaredEncoding) throws IOException
    {
        byte[] data = getBytes(is);
        dataSize = data.length;
        input = new ByteArrayInputStream(data);
        this.declaredEncoding = declaredEncoding;
    }

    public int getDataSize()
    {
        return dataSize;
    }

    /**
     *
     * Only attempts to recognize the mime type.
     */
    public MimeTypeResult determineMimeType() throws IOException
    {
        MimeTypeResult result = new MimeTypeResult();

        // Null signatures means init never ran successfully.
        if (BinaryRecognizerConfig.getSignatures() == null)
            throw new EngineRuntimeException(ExceptionCode.E_RESOURCE_LOADING_ERROR, new Object[]
                { "binary_recognizer_config.xml" });


        result.setComments(new StringBuffer());

        int bufferSize = BinaryRecognizerConfig.getTextBufferSize();
        // Because the stream is in memory, available() gives the exact count of unread bytes.
        int bufLength = Math.min(bufferSize, input.available());


        buf = new byte[bufLength];

        // An empty sample leaves the mime type unset; only the comment is recorded.
        if (bufLength == 0)
        {
            result.getComments().append("strict encoding " + UTF_8 + " found");
            input.reset();
            return result;
        }

        PushbackInputStream pis = new PushbackInputStream(input, bufLength);

        int pos = 0, remain = bufLength, len;

        // read may return fewer bytes than asked, so the loop runs until the buffer is full or the
        // stream ends.
        while ((remain > 0) && ((len = pis.read(buf, pos, remain)) > 0))
        {
            pos += len;
            remain -= len;
        }

        if (pos > 0)
        {

            // Signatures are checked before HTML, so a file starting with a known magic number is
            // reported as that type even if it contains an html tag.
            MagicNumber match = FileSignatureMatcher.match(buf, BinaryRecognizerConfig.getSignaturesTrie());
            if (match != null)
            {
                result.getComments().append("Magic number found " + match.getName());
                result.setRecognizedMimeType(match.getMimeType());
                input.reset();
                return result;
            }

            // Looks for the tag only within the first htmlMatchSize bytes.
            boolean isHTML = PatternFinder.match(buf, "<html", htmlMatchSize);

            if (isHTML)
            {
                result.getComments().append("Determined as HTML file");
                result.setRecognizedMimeType("text/html");
                input.reset();
                return result;
            }

        }
        // Neither check matched, so the result carries no mime type.
        input.reset();

        return result;
   }

/**
 *
 *
 * Determine known content
 *
 * @param useICUCharSetDetection whether to fall back to ICU charset detection
 *
 */

    public ContentTypeResult detemineContent(boolean useICUCharSetDetection) throws IOException
    {
        ContentTypeResult result = new ContentTypeResult();

        if (BinaryRecognizerConfig.getSignatures() == null)
            throw new EngineRuntimeException(ExceptionCode.E_RESOURCE_LOADING_ERROR, new Object[]
                { "binary_recognizer_config.xml" });

        result.setComments(new StringBuffer());

        // Minimum ICU confidence needed before a detected encoding is accepted.
        int encodingDetectionConfidence = BinaryRecognizerConfig.getEncodingDetectionConfidence();
        int bufferSize = BinaryRecognizerConfig.getTextBufferSize();
        int bufLength = Math.min(bufferSize, input.available());

        buf = new byte[bufLength];
        // Empty content counts as UTF-8 text.
        if (bufLength == 0)
        {
            result.setEncoding(UTF_8);
            result.getComments().append("strict encoding " + UTF_8 + " found");
            result.setBinary(false);
            input.reset();
            return result;
        }

        PushbackInputStream pis = new PushbackInputStream(input, bufLength);

        int pos = 0, remain = bufLength, len;

        while ((remain > 0) && ((len = pis.read(buf, pos, remain)) > 0))
        {
            pos += len;
            remain -= len;
        }

        if (pos > 0)
        {

            // A signature match is the only path here that sets strictBinary.
            MagicNumber match = FileSignatureMatcher.match(buf, BinaryRecognizerConfig.getSignaturesTrie());
            if (match != null)
            {
                result.getComments().append("Magic number found " + match.getName());
                result.setBinary(true);
                result.setStrictBinary(true);
                result.setRecognizedMimeType(match.getMimeType());
                input.reset();
                return result;
            }

            // Called without the htmlMatchSize limit that determineMimeType passes.
            boolean isHTML = PatternFinder.match(buf, "<html");

            if (isHTML)
            {
                result.getComments().append("Determined as HTML file");
                result.setBinary(true);
                result.setRecognizedMimeType("text/html");
                input.reset();
                return result;
            }

            // Try some strict decoders;
            for(int j=0;j<STRICT_ENCODINGS_LIST.length;j++)
            {
                try
                {
                    // newDecoder reports malformed and unmappable input instead of replacing it,
                    // so invalid bytes show up as an error result. One char per byte of output is
                    // enough, since UTF-8 never yields more chars than bytes.
                    CharsetDecoder dec = Charset.forName(STRICT_ENCODINGS_LIST[j]).newDecoder();
                    // A full buffer may be a cut-off prefix, so an incomplete trailing character is allowed there.
                    CoderResult cr = dec.decode(ByteBuffer.wrap(buf), CharBuffer.allocate(buf.length), bufLength < bufferSize);
                    // throwException turns the error into a CharacterCodingException, so the catch
                    // below marks the content binary.
                    if (cr.isError())
                        cr.throwException();
                    if (!STRICT_ENCODINGS_LIST[j].equals(UTF_8))
                    {
                        result.setBinary(false);
                        break;
                    }
                    else
                    {
                        result.setEncoding(STRICT_ENCODINGS_LIST[j]);
                        result.getComments().append("strict encoding " + UTF_8 + " found");
                        result.setBinary(false);
                        input.reset();
                        return result;
                    }
                }
                catch (Exception e)
                {
                    // Binary stays true unless ICU detection later validates an encoding.
                    result.setBinary(true);
                }
            }


           if (useICUCharSetDetection)
           {
                CharsetDetector detector = new CharsetDetector();
                // Only the pos bytes actually read are given to the detector.
                detector.setText(new ByteArrayInputStream(buf, 0, pos));
                if (declaredEncoding!=null)
                    detector.setDeclaredEncoding(declaredEncoding);
                CharsetMatch c_match = detector.detect();


                PushbackInputStream tempBuf = null;
                if (c_match != null)
                {
                    if (c_match.getConfidence() >= encodingDetectionConfidence)
                    {
                        result.getComments().append(
                                "encoding [" + c_match.getName() + "(" + c_match.getConfidence() + ")] auto detected with score more then "
                                        + encodingDetectionConfidence);

                        // Below the threshold no encoding is set, and the content is then reported
                        // as binary further down.
                        result.setEncoding(c_match.getName());
                    }
                    else
                    {
                        result.getComments().append(
                                "encoding [" + c_match.getName() + "(" + c_match.getConfidence() + ")] auto detected with score less then "
                                        + encodingDetectionConfidence);
                    }
                }

                if (result.getEncoding()!=null)
                {
                    try
                    {
                        String c_encoding = result.getEncoding();
                        if(result.getEncoding().equals(BIG5))
                        {
                            //set charset to BIG5-HKSCS since it gives superset of all Chinese characters that BIG5 can
                            c_encoding = BIG5_HKSCS;
                        }
                        // Rewinds and re-reads every stored byte, so the full sample is validated
                        // and not just what the detector saw.
                        input.reset();
                        tempBuf = new PushbackInputStream(input,input.available()) ;
                        buf = new byte[input.available()];
                        int len1 = 0;
                        pos = 0; remain = input.available();
                        while ((remain > 0) && ((len1 = tempBuf.read(buf, pos, remain)) > 0))
                        {
                            pos += len1;
                            remain -= len1;
                        }

                        CharsetDecoder dec = Charset.forName(c_encoding).newDecoder();
                        // The one-shot decode throws on malformed input, which lands in the catch;
                        // the decoded text itself is discarded.
                        dec.decode(ByteBuffer.wrap(buf)).toString();
                        result.setBinary(false);
                        // Success clears the binary flag that the failed strict decode set; the
                        // finally block still rewinds the input.
                        return result;
                    }
                    catch (Exception e)
                    {
                        result.getComments()
                                .append(
                                        "\n decode validation for [" + c_match.getName() + "(" + c_match.getConfidence() + ")] failed with Exception["
                                                + e.getMessage() + "]");
                        // On failure the detected encoding stays in the result, but binary remains
                        // true.
                        return result;
                    }
                    finally
                    {
                        input.reset();
                    }
                }
                else
                {
                    result.setBinary(true);
                    input.reset();
                    return result;
                }
           }
            // Reached when ICU detection is off: binary is true from the failed strict decode and
            // no encoding is set.
            input.reset();
            return result;
        }
        // Reached only when no bytes could be read; the result carries only its empty comment
        // buffer.
        return result;
    }

    /**
     * Copies the smaller of the text buffer size and is.available() bytes and always closes the
     * stream; a stream that ends before that many bytes throws IOException. With a buffer size of
     * 4096 and a stream reporting 10000 available, 4096 bytes are kept.
     */
    private byte[] getBytes(InputStream is) throws IOException
    {
        try
        {
            int bufLength = Math.min(BinaryRecognizerConfig.getTextBufferSize(), is.available());

            byte[] bytes = new byte[bufLength];

            int offset = 0;
            int numRead = 0;
            // read returns -1 at end of stream, which ends the loop early and leaves offset short.
            while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0)
            {
                offset += numRead;
            }

            // Ensure all the bytes have been read in
            if (offset < bytes.length)
            {
                throw new IOException("Could not completely read input stream ");
            }

            return bytes;
        }
        finally
        {
            if (is != null)
                is.close();
        }
    }

}
