/*
 * Parses a transformation options XML string into a PublishXMLNode tree and reads the PDF security
 * passwords from it. getInstance runs a SAX parse with PublishXMLUtil.XMLHandler and keeps the
 * resulting root. The getters then look up PDFSecurity and the password element under that root.
 */
package com.fentanix.engine.publish;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class TransformationOptionsConverter {

	private static final Logger logger = Logger.getLogger(TransformationOptionsConverter.class, SubSystem.Publish);
	
	public static final String XML_ELE_PDFOPTIONS = "PDFOptions";
	public static final String XML_ELE_PDFSECURITY = "PDFSecurity";
	public static final String XML_ELE_MASTERPASSWORD = "MasterPassword";
	public static final String XML_ELE_USERPASSWORD = "UserPassword";
			
	
	protected PublishXMLNode rootNode;
	
	public String getMasterPassword() {
		String value = null;

		// If there is no PDFSecurity child, getNode passes the null along and the method returns
		// null. PDFSecurity is looked up among the root's direct children only, and the root
		// element's own name is not checked.
		PublishXMLNode secNode = PublishXMLUtil.getNode(rootNode, XML_ELE_PDFSECURITY);
		PublishXMLNode pwNode = PublishXMLUtil.getNode(secNode, XML_ELE_MASTERPASSWORD);

		if (pwNode != null) {
			value = pwNode.getValue();
		}

		return value;
	}

	public String getUserPassword() {
		String value = null;

		PublishXMLNode secNode = PublishXMLUtil.getNode(rootNode, XML_ELE_PDFSECURITY);
		PublishXMLNode pwNode = PublishXMLUtil.getNode(secNode, XML_ELE_USERPASSWORD);

		if (pwNode != null) {
			value = pwNode.getValue();
		}

		return value;
	}
	
	/**
	 * Any failure, including malformed XML or a null string, is logged and rethrown as
	 * EngineRuntimeException, so callers never receive a half-built instance.
	 */
	public static TransformationOptionsConverter getInstance(String transformOpsStr) {
		TransformationOptionsConverter transOps;
		try
    	{
    		transOps = new TransformationOptionsConverter();
    		// Create the Parser from JAXP
    		SAXParserFactory factory = SAXParserFactory.newInstance();
    		// Resolve no external entities or DTDs
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    		SAXParser parser = factory.newSAXParser();
    		PublishXMLUtil.XMLHandler handle = new PublishXMLUtil.XMLHandler();
    		parser.parse(new InputSource(new StringReader(transformOpsStr)), handle);
    		transOps.rootNode = handle.getRootNode();
    		return transOps;
    	}
    	catch(Exception e)
    	{
    		logger.error(" Error: Failed to parse transformation options string. Exception: " + e.getMessage());
    		throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
    	}
	}
	
	/**
	 * Private so that instances come only from getInstance, which sets rootNode.
	 */
	private TransformationOptionsConverter() {}
	
	public PublishXMLNode getRootNode() {
		return rootNode;
	}
}
