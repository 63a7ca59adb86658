/*
 * Reads publish template content from a ContentTransfer stream into a PublishXMLNode tree and
 * exposes the instructions it holds. getInstance parses the stream with PublishXMLUtil.XMLHandler,
 * closes the stream and keeps the root node; every getter then descends from that root by fixed
 * element names. Publish settings are read under newinstructions, through its applyproperties and
 * applysecurity subtrees. Republish settings are read from republishinstructions.
 * getRepublishEventActionId links the two sections by falling back to the publish event action
 * when the republish section gives neither an id nor a name.
 */
package com.fentanix.engine.publish;

import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PTContentConverter {
    private static final Logger logger = Logger.getLogger(
            PTContentConverter.class, SubSystem.Publish);
    /**
     * Assigned once in getInstance and not changed afterwards; all lookups start here.
     */
    protected PublishXMLNode rootNode;

    public String getContentVersion() {
        // The version is read directly under the root, not inside either instructions section.
        return PublishXMLUtil.getValue(rootNode, "version");
    }

    public boolean getIsSourceDependent() {
        PublishXMLNode node 
            = PublishXMLUtil.getNode(rootNode,"newinstructions");
        String val = PublishXMLUtil.getValue(node,"issourcedependent");
        // The comparison ignores case, so TRUE or True also count as source dependent, and any
        // other text gives false.
        boolean isDependent = val.equalsIgnoreCase("true");
        return isDependent;
    }

    public String getPublishEventActionId() {   
        String result = null;
        PublishXMLNode node 
            = PublishXMLUtil.getNode(rootNode,"newinstructions");
        PublishXMLNode idNode = PublishXMLUtil.getNode(node, "eventactionid");
        if (idNode != null) {
            result = idNode.getValue();
        }
        return result;
    }
    
    public String getPublishEventActionName() {   
        String result = null;
        PublishXMLNode node 
            = PublishXMLUtil.getNode(rootNode,"newinstructions");
        PublishXMLNode nameNode 
            = PublishXMLUtil.getNode(node, "eventactionname");
        if (nameNode != null) {
            result = nameNode.getValue();
        }
        return result;
    }
    
    
    public String getPublishOutputFolderId() {   
        String result = null;
        PublishXMLNode node 
            = PublishXMLUtil.getNode(rootNode,"newinstructions");
        PublishXMLNode idNode = PublishXMLUtil.getNode(node, "outputfolderid");
        if (idNode != null) {
            result = idNode.getValue();
        }
        return result;
    }
    
    public String getPublishOutputFolderName() {   
        String result = null;
        PublishXMLNode node 
            = PublishXMLUtil.getNode(rootNode,"newinstructions");
        PublishXMLNode nameNode 
            = PublishXMLUtil.getNode(node, "outputfoldername");
        if (nameNode != null) {
            result = nameNode.getValue();
        }
        return result;
    }
    
    
    public boolean isApplyPropertiesFromSource() {
    	boolean result = false;
    	// Run down the tree to find 'from'.
    	PublishXMLNode niNode 
    			= PublishXMLUtil.getNode(rootNode,"newinstructions");
    	PublishXMLNode apNode 
    			= PublishXMLUtil.getNode(niNode,"applyproperties");
    	PublishXMLNode fromNode 
    			= PublishXMLUtil.getNode(apNode,"from");

    	// A missing from element means properties are not taken from the source.
    	if (fromNode == null) {
    		return false;
    	}
    	String val = fromNode.getValue();
    	// Only the value source, in any letter case, gives true; any other value gives false.
    	result = val.equalsIgnoreCase("source");
    	return result;
    }
        
    public String getPublishClassDescriptionId() {   
        String result = null;
        // Run down the tree to find 'id'.
        PublishXMLNode niNode 
                = PublishXMLUtil.getNode(rootNode,"newinstructions");
        PublishXMLNode apNode 
                = PublishXMLUtil.getNode(niNode,"applyproperties");
        
        PublishXMLNode idNode 
                = PublishXMLUtil.getNode(apNode, "classdescriptionid");
        if (idNode != null) {
            result = idNode.getValue();
        }
        
        return result;
    }
    
	
    
	public String getPublishClassDescriptionName() {
		String result = null;
		// Run down the tree to find 'name'.
		PublishXMLNode niNode 
			= PublishXMLUtil.getNode(rootNode,"newinstructions");
		PublishXMLNode apNode 
			= PublishXMLUtil.getNode(niNode,"applyproperties");
		
		PublishXMLNode nameNode 
			= PublishXMLUtil.getNode(apNode, "classdescriptionname");
		if (nameNode != null) {
			result = nameNode.getValue();
		}
		
		return result;
	}
    
	
	
	
	
	public List getProperties() {
		PublishXMLNode niNode 
				= PublishXMLUtil.getNode(rootNode,"newinstructions");
		PublishXMLNode apNode 
				= PublishXMLUtil.getNode(niNode,"applyproperties");
		PublishXMLNode propsNode 
				= PublishXMLUtil.getNode(apNode, "properties");
		return PublishXMLUtil.getNodeList(propsNode,"property");
	}
	
	/**
	 * Returns the properties container itself rather than its property children, for callers that
	 * need the whole subtree; getProperties walks the same path and lists the children.
	 */
	public PublishXMLNode getPropertiesNode() {
		PublishXMLNode niNode 
				= PublishXMLUtil.getNode(rootNode,"newinstructions");
		PublishXMLNode apNode 
				= PublishXMLUtil.getNode(niNode,"applyproperties");
		PublishXMLNode propsNode 
				= PublishXMLUtil.getNode(apNode, "properties");
		return propsNode;
	}
	
	/**
	 * Returns the raw from value under applysecurity, with no interpretation such as the source
	 * check in isApplyPropertiesFromSource.
	 */
	public String getPublishApplySecurityFrom() {
		String result = null;
		// Run down the tree to find 'from'.
		PublishXMLNode niNode 
			= PublishXMLUtil.getNode(rootNode,"newinstructions");
		PublishXMLNode apNode 
			= PublishXMLUtil.getNode(niNode,"applysecurity");
		PublishXMLNode fromNode 
			= PublishXMLUtil.getNode(apNode,"from");
		if (fromNode != null) {
			result = fromNode.getValue();
		}
		return result;
	}

	
	/**
	 * Unlike ApplyDefConverter.getPublishSecurityPolicyId, this returns the raw string, without
	 * converting it to an Id or treating an empty value as absent.
	 */
	public String getPublishSecurityPolicyId() {
	    String result = null;
	    // Run down the tree to find 'id'.
	    PublishXMLNode niNode 
	            = PublishXMLUtil.getNode(rootNode,"newinstructions");
	    PublishXMLNode apNode 
	            = PublishXMLUtil.getNode(niNode,"applysecurity");

	    PublishXMLNode idNode 
	            = PublishXMLUtil.getNode(apNode, "securitypolicyid");
	    if (idNode != null) {
	        result = idNode.getValue();
	    }

	    return result;
	}

	
	
	
	public List getPermissions() {
		PublishXMLNode niNode 
			= PublishXMLUtil.getNode(rootNode,"newinstructions");
		PublishXMLNode apNode 
			= PublishXMLUtil.getNode(niNode,"applysecurity");
		PublishXMLNode permsNode 
			= PublishXMLUtil.getNode(apNode, "permissions");
		return PublishXMLUtil.getNodeList(permsNode,"permission");
	}
	
	public PublishXMLNode getPermissionsNode() {
		PublishXMLNode niNode 
			= PublishXMLUtil.getNode(rootNode,"newinstructions");
		PublishXMLNode apNode 
			= PublishXMLUtil.getNode(niNode,"applysecurity");
		PublishXMLNode permsNode 
			= PublishXMLUtil.getNode(apNode, "permissions");
		return permsNode;
	}
	
	/**
	 * Each republish getter reads one child value under republishinstructions; the two predicates
	 * below build on getRepublishApplyPropertiesFrom.
	 */
	public String getVersionableRepublishType() {
		PublishXMLNode node 
				= PublishXMLUtil.getNode(rootNode, "republishinstructions");
		return PublishXMLUtil.getValue(node, "versionablerepublishtype");
	}
	
	public String getNonversionableRepublishType() {	
		PublishXMLNode node 
				= PublishXMLUtil.getNode(rootNode, "republishinstructions");
		return PublishXMLUtil.getValue(node, "nonversionablerepublishtype");
	}
	
	public String getRepublishApplyPropertiesFrom() {
		PublishXMLNode node 
				= PublishXMLUtil.getNode(rootNode, "republishinstructions");
		return PublishXMLUtil.getValue(node, "applypropertiesfrom");
	}
	
	public boolean isRepublishPropertiesFromDestination() {
		String result = getRepublishApplyPropertiesFrom();
		// The null check keeps a missing applypropertiesfrom from throwing, and the comparison
		// ignores case, so Destination also matches.
		return (result != null) 
				&& result.equalsIgnoreCase("destination");
	}
	
	public boolean isRepublishPropertiesFromPublish() {
		String result = getRepublishApplyPropertiesFrom();
		// Same pattern for sameaspublish; one string can match at most one of the two predicates.
		return (result != null) 
			&& result.equalsIgnoreCase("sameaspublish");
	}
	
	
	public String getRepublishApplySecurityFrom() {		
		PublishXMLNode node 
				= PublishXMLUtil.getNode(rootNode, "republishinstructions");
		return PublishXMLUtil.getValue(node, "applysecurityfrom");
	}
    
    public String getRepublishEventActionId() {   
        String idStr = null;
        PublishXMLNode node 
                = PublishXMLUtil.getNode(rootNode,"republishinstructions");
        PublishXMLNode idNode = PublishXMLUtil.getNode(node, "eventactionid");
        PublishXMLNode nameNode 
                = PublishXMLUtil.getNode(node, "eventactionname");
        
        // Neither given for republish: use the publish event action.
        if(idNode == null & nameNode == null){
            idStr = getPublishEventActionId();
        }
        else{
            // When either republish element is present, the republish section's own eventactionid
            // value is returned and the publish section is not consulted.
            idStr = PublishXMLUtil.getValue(node, "eventactionid");
        }        
        return idStr;
    }

	
	public static PTContentConverter getInstance(ContentTransfer ct) {
		try {
			PTContentConverter converter = new PTContentConverter();
			SAXParserFactory saxFactory = SAXParserFactory.newInstance();
			// Do not resolve external entities.
			saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = saxFactory.newSAXParser();
			PublishXMLUtil.XMLHandler handler 
				= new PublishXMLUtil.XMLHandler();
			
			// The stream opened here is closed in the finally below whether parsing succeeds or
			// throws.
			InputStream stream = ct.accessContentStream();
			try {
				parser.parse(new InputSource(stream), handler);
			} finally {
				stream.close();
			}
			// Read only after parse has consumed the whole stream.
			converter.rootNode = handler.getRootNode();
			// The guard keeps the string concatenation from running when detail tracing is off.
			if (logger.isDetailTraceEnabled()) {
			    logger.traceDetail(" Completed building ptc tree with rootNode: "
			                + converter.rootNode.getName());
			}			
			return converter;
		} catch (Exception e) {
		    // Any failure, whether from stream access or parsing, is logged and rethrown wrapped
		    // as an EngineRuntimeException with E_UNEXPECTED_EXCEPTION.
		    logger.error(" Error: Failed to parse publish template content.");
			throw new EngineRuntimeException(e, 
					ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}
	}

	public PublishXMLNode getRootNode() {
		return rootNode;
	}

    // PRIVATE - Use getInstance().
    private PTContentConverter() {
        // Make sure no-one uses the default constructor.
    }
}
