/*
 * Parses an apply-definition XML string into a PublishXMLNode tree and answers lookups against it.
 * getInstance is the only way to get an instance. It runs a SAX parse with
 * PublishXMLUtil.XMLHandler and stores the handler's root node. Every getter then walks that root
 * by fixed child names, such as applyproperties/classdescriptionname or applysecurity/permissions.
 * The getters only read the tree and never change it.
 */
package com.fentanix.engine.publish;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class ApplyDefConverter {
    
    private static final Logger logger = Logger.getLogger(
            ApplyDefConverter.class, SubSystem.Publish);

	/**
	 * Set once by getInstance after parsing; every lookup below starts from it.
	 */
	protected PublishXMLNode rootNode;
	
	public String getPublicationName() {
	    String result = null;
	    PublishXMLNode idNode = 
	        PublishXMLUtil.getNode(rootNode, "publicationname");
	    if (idNode != null) {
	        result = idNode.getValue();
	    }
	    return result;
	}

    public String getEventActionId() {   
        String result = null;
        PublishXMLNode idNode = 
            PublishXMLUtil.getNode(rootNode, "eventactionid");
        if (idNode != null) {
            result = idNode.getValue();
        }
        return result;
    }
    
	public String getClassDescriptionName() {
		String result = null;
		PublishXMLNode apNode 
				= PublishXMLUtil.getNode(rootNode,"applyproperties");
		PublishXMLNode nameNode 
				= PublishXMLUtil.getNode(apNode, "classdescriptionname");
		if (nameNode != null) {
			result = nameNode.getValue();
		}
		return result;
	}
    
	/**
	 * Returns the property children of applyproperties/properties; getPermissions does the same
	 * for the permission children of applysecurity/permissions.
	 */
	public List getProperties() {
		PublishXMLNode apNode 
				= PublishXMLUtil.getNode(rootNode,"applyproperties");
		PublishXMLNode permsNode 
				= PublishXMLUtil.getNode(apNode, "properties");
		return PublishXMLUtil.getNodeList(permsNode,"property");
	}
	

	public Id getPublishSecurityPolicyId() {
	    String result = null;
	    PublishXMLNode apNode 
        = PublishXMLUtil.getNode(rootNode,"applysecurity");
	    PublishXMLNode idNode 
        = PublishXMLUtil.getNode(apNode, "securitypolicyid");
	    if (idNode != null) {
	        result = idNode.getValue();
	    }
		// A missing node and an empty value both give null, so an Id is built only from a
		// non-empty string; for example an empty securitypolicyid element returns null rather than
		// an Id.
		if ((result != null) && (result.length() != 0)) {
	        return new Id(result);
		}
        
        return null;
	}
	
	public List getPermissions() {
		PublishXMLNode apNode 
				= PublishXMLUtil.getNode(rootNode,"applysecurity");
		PublishXMLNode permsNode 
				= PublishXMLUtil.getNode(apNode, "permissions");
		return PublishXMLUtil.getNodeList(permsNode,"permission");
	}
	
	
	public static ApplyDefConverter getInstance(String xml) {
		try {
			ApplyDefConverter converter = new ApplyDefConverter();
			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			// Do not resolve external entities.
			saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = saxFactory.newSAXParser();
			PublishXMLUtil.XMLHandler handler 
				= new PublishXMLUtil.XMLHandler();	
			// A null xml already throws while the StringReader is built, and like any parse error
			// it leaves through the catch below as an EngineRuntimeException.
			parser.parse(new InputSource(new StringReader(xml)), handler);
			// The root is read only after parse returns, when the handler has seen the whole
			// document.
			converter.rootNode = handler.getRootNode();
			return converter;
		} catch (Exception e) {
			logger.error(" Error: Failed to parse Apply Definition string.");
			throw new EngineRuntimeException(e, 
					ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}
	}

	
	
    // PRIVATE - Use getInstance().
	private ApplyDefConverter() {
		// Make sure no-one uses the default constructor.
	}

	public PublishXMLNode getRootNode() {
		return rootNode;
	}

	
}
