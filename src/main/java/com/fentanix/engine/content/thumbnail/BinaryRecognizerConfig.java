package com.fentanix.engine.content.thumbnail;

import com.fentanix.engine.cbr.br.MagicNumber;
import com.fentanix.engine.cbr.br.Trie;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

/**
 * The binary recognizer configuration (binary_recognizer_config.xml) used by
 * thumbnail generation: the number of bytes examined, the confidence required of
 * a detected encoding, and the known file signatures.
 */
public class BinaryRecognizerConfig
{
    /** Bytes examined when none is configured. */
    private static final int DEFAULT_TEXT_BUFFER_SIZE = 8192;

    /** Encoding detection confidence (0-100) required when none is configured. */
    private static final int DEFAULT_ENCODING_DETECTION_CONFIDENCE = 50;

    private InputStream inputStream;
    private int textBufferSize = DEFAULT_TEXT_BUFFER_SIZE;
    private int encodingDetectionConfidence = DEFAULT_ENCODING_DETECTION_CONFIDENCE;
    /** Null until the configuration has been loaded. */
    private List<MagicNumber> signatures = null;
    private Trie signaturesTrie = null;
    private List<MagicNumber> loading = null;

    /**
     * @param is the configuration XML, read by loadConfiguration
     */
    public BinaryRecognizerConfig(InputStream is)
    {
        this.inputStream = is;
    }

    /**
     * Reads the configuration; the stream is closed.
     */
    public void loadConfiguration() throws XMLStreamException, IOException
    {
        loading = new ArrayList<MagicNumber>();
        new BinaryRecognizerConfigReader(inputStream, this).parseConfig();

        // FileSignatureMatcher matches signatures at a later offset than 0 at their offset
        Trie trie = new Trie();
        for (MagicNumber mn : loading)
        {
            if (mn.getSignature() != null && mn.getSignature().length > 0)
                trie.add(mn);
        }
        signatures = loading;
        signaturesTrie = trie;
        loading = null;
    }

    /**
     * Adds a new, empty signature, which the reader then fills in.
     */
    public MagicNumber buildFileSignature()
    {
        MagicNumber mn = new MagicNumber();
        loading.add(mn);
        return mn;
    }

    /**
     * @return the signatures, or null if the configuration has not been loaded
     */
    public List<MagicNumber> getSignatures()
    {
        return signatures;
    }

    /**
     * @return the signatures indexed by their bytes, or null if the configuration has not been loaded
     */
    public Trie getSignaturesTrie()
    {
        return signaturesTrie;
    }

    public int getTextBufferSize()
    {
        return textBufferSize;
    }

    public void setTextBufferSize(String value)
    {
        textBufferSize = Integer.parseInt(value.trim());
    }

    public void setEncodingDetectionConfidence(String value)
    {
        encodingDetectionConfidence = Integer.parseInt(value.trim());
    }
}
