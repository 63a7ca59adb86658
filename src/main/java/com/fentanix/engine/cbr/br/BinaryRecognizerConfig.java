package com.fentanix.engine.cbr.br;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The binary recognizer configuration (binary_recognizer_config.xml) of the
 * text indexing binary recognizer: the number of bytes examined, the confidence
 * required of a detected encoding, and the known file signatures. It is loaded
 * once with loadConfiguration and then read through the static getters.
 */
public class BinaryRecognizerConfig
{
	/** Bytes examined when none is configured. */
	private static final int DEFAULT_TEXT_BUFFER_SIZE = 8192;

	/** Encoding detection confidence (0-100) required when none is configured. */
	private static final int DEFAULT_ENCODING_DETECTION_CONFIDENCE = 50;

	/** The configuration in use; null until loaded. */
	private static volatile BinaryRecognizerConfig current = null;

	private int textBufferSize = DEFAULT_TEXT_BUFFER_SIZE;
	private int encodingDetectionConfidence = DEFAULT_ENCODING_DETECTION_CONFIDENCE;
	private List<MagicNumber> signatures = new ArrayList<MagicNumber>();
	private Trie signaturesTrie = new Trie();

	/**
	 * Reads the configuration and makes it the one in use. The stream is closed.
	 *
	 * @param is the configuration XML
	 */
	public static void loadConfiguration(InputStream is)
	{
		BinaryRecognizerConfig config = new BinaryRecognizerConfig();
		try
		{
			new BinaryRecognizerConfigReader(is, config);
		}
		catch (Exception e)
		{
			throw new EngineRuntimeException(e, ExceptionCode.E_RESOURCE_LOADING_ERROR,
					new Object[] { "binary_recognizer_config.xml" });
		}
		config.buildTrie();
		current = config;
	}

	/**
	 * Indexes the signatures read; FileSignatureMatcher matches those at a later offset than the
	 * start of the content at their offset.
	 */
	private void buildTrie()
	{
		for (MagicNumber mn : signatures)
		{
			if (mn.getSignature() != null && mn.getSignature().length > 0)
				signaturesTrie.add(mn);
		}
	}

	/**
	 * @return the signatures, or null if no configuration has been loaded
	 */
	public static List<MagicNumber> getSignatures()
	{
		BinaryRecognizerConfig config = current;
		return (config == null) ? null : config.signatures;
	}

	/**
	 * @return the signatures indexed by their bytes, or null if no configuration has been loaded
	 */
	public static Trie getSignaturesTrie()
	{
		BinaryRecognizerConfig config = current;
		return (config == null) ? null : config.signaturesTrie;
	}

	/**
	 * @return the number of leading bytes examined
	 */
	public static int getTextBufferSize()
	{
		BinaryRecognizerConfig config = current;
		return (config == null) ? DEFAULT_TEXT_BUFFER_SIZE : config.textBufferSize;
	}

	/**
	 * @return the confidence (0-100) a detected encoding must reach
	 */
	public static int getEncodingDetectionConfidence()
	{
		BinaryRecognizerConfig config = current;
		return (config == null) ? DEFAULT_ENCODING_DETECTION_CONFIDENCE : config.encodingDetectionConfidence;
	}

	/**
	 * Adds a new, empty signature, which the reader then fills in.
	 */
	public MagicNumber buildFileSignature()
	{
		MagicNumber mn = new MagicNumber();
		signatures.add(mn);
		return mn;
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
