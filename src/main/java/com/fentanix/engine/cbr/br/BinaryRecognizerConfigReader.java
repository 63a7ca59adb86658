/*
 * Parses the binary recognizer XML configuration with a StAX pull parser and pushes its values
 * into a BinaryRecognizerConfig. All parsing happens inside the constructor, which closes the
 * parser and the stream before returning, whether or not parsing succeeded. The top-level loop
 * hands each signature element to getSignature, which collects its child texts and registers a new
 * MagicNumber through the config. Both loops share the done flag, so reaching the end of the
 * document inside a signature also stops the outer loop.
 */
package com.fentanix.engine.cbr.br;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class BinaryRecognizerConfigReader
{
	/**
	 * Element names are matched by local name, so namespace prefixes are ignored.
	 */
	final static String NODE_BINARY_RECOGNIZER = "binaryRecognizer";
	final static String NODE_ENCODING_DETECTION_CONFIDENCE = "encodingDetectionConfidence";
	final static String NODE_TEXT_BUFFER_SIZE = "textBufferSize";
	final static String NODE_SIGNATURE = "signature";
	final static String NODE_NAME = "name";
	
	final static String NODE_MIME_TYPE = "mimeType";
	final static String NODE_MAGIC_NUMBER = "magic_number";
	
	final static String NODE_START_POSITION = "start_position";


	/**
	 * Set when the closing binaryRecognizer tag or the end of the document is reached; both
	 * parsing loops check it.
	 */
	boolean done = false;
	InputStream inputStream;
	XMLInputFactory factory;
	XMLStreamReader parser;
	BinaryRecognizerConfig brc;
	
    /**
     * The reader is single-use: its parser is already closed when the constructor returns.
     */
    public BinaryRecognizerConfigReader(InputStream is, BinaryRecognizerConfig brc) throws XMLStreamException, IOException
    {
    	factory = XMLInputFactory.newInstance();
    	// do not resolve external entities in the configuration file
    	factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    	inputStream = is;
    	this.brc = brc;
    	try
    	{
    		parser = factory.createXMLStreamReader(is);
    		init();
    	}
    	finally
    	{
    		// If the parser could not be created, only the raw stream needs closing.
    		if (parser != null)
    			close();
    		else
    			is.close();
    	}
    }
    
    public void close() throws XMLStreamException, IOException
    {
        parser.close();
        inputStream.close();
    }

	private void init() throws XMLStreamException
	{
		int event;

		while (!done)
		{
			// Elements other than the known ones are skipped by consuming their events.
			event = parser.next();

			if (event == XMLStreamConstants.END_DOCUMENT)
			{
				done = true;
				break;
			}
			if (event == XMLStreamConstants.START_ELEMENT)
			{
				if (parser.getLocalName().equals(NODE_ENCODING_DETECTION_CONFIDENCE))
				{
					// The value must be the event right after the start tag; an empty element
					// leaves the setting untouched. The text goes to the config as a string.
					event = parser.next();
					if (event == XMLStreamConstants.CHARACTERS)
					{
						brc.setEncodingDetectionConfidence(parser.getText());
					}
					continue;
				}
				if (parser.getLocalName().equals(NODE_TEXT_BUFFER_SIZE))
				{
					event = parser.next();
					if (event == XMLStreamConstants.CHARACTERS)
					{
						brc.setTextBufferSize(parser.getText());
					}
					continue;
				}
				if (parser.getLocalName().equals(NODE_SIGNATURE))
				{
					// getSignature runs only when character data, such as whitespace before the
					// first child, follows the opening tag.
					event = parser.next();
					if (event == XMLStreamConstants.CHARACTERS)
					{
						getSignature();
					}
					continue;
				}
			}
			else
				if (event == XMLStreamConstants.END_ELEMENT)
				{
					// Closing the root element stops parsing even if more content follows.
					if (parser.getLocalName().equals(NODE_BINARY_RECOGNIZER))
					{
						done = true;
						break;
					}
					continue;
				}
		}
	}
	
	
	private void getSignature() throws XMLStreamException
	{
		int event;

		// Children that are absent stay as empty strings when passed to the MagicNumber.
		String name = "";
		String mimeType = "";
		String magicNumber = "";
		String startPosition = "";
		
		while (!done)
		{
			event = parser.next();

			if (event == XMLStreamConstants.END_DOCUMENT)
			{
				done = true;
				break;
			}
			if (event == XMLStreamConstants.START_ELEMENT)
			{
				if (parser.getLocalName().equals(NODE_NAME))
				{
					event = parser.next();
					if (event == XMLStreamConstants.CHARACTERS)
						name = parser.getText();
					continue;
				}
				if (parser.getLocalName().equals(NODE_MIME_TYPE))
				{
					event = parser.next();
					if (event == XMLStreamConstants.CHARACTERS)
						mimeType = parser.getText();
					continue;
				}
				if (parser.getLocalName().equals(NODE_MAGIC_NUMBER))
				{
					event = parser.next();
					if (event == XMLStreamConstants.CHARACTERS)
						magicNumber = parser.getText();
					continue;
				}
				if (parser.getLocalName().equals(NODE_START_POSITION))
				{
					event = parser.next();
					if (event == XMLStreamConstants.CHARACTERS)
						startPosition = parser.getText();
					continue;
				}
			}
			else
				if (event == XMLStreamConstants.END_ELEMENT)
				{
					if (parser.getLocalName().equals(NODE_SIGNATURE))
					{
						// The entry is created only at the closing tag, once every child value has
						// been read, and its fields are filled in afterwards.
						MagicNumber mn = brc.buildFileSignature();
						mn.setName(name);
						mn.setMimeType(mimeType);
						mn.setSignature(magicNumber);
						mn.setStart(startPosition);
						
						break;
					}
					continue;
				}
		}
	}
	
}
