/*
 * Loads a text search server definition from the GCD and turns it into an engine object whose
 * status and language list reflect the live server. loadGCDObject reads the stored record and
 * keeps its name, host, port, encrypted credential and SSL flags in instance fields. getObject
 * then uses those fields to open a CSEConnection, probe whether the server is up, and either
 * overwrite an ENABLED status or fetch SupportedLanguages through getSupportedLanguages. The
 * static GCDProperties map ties each public property name to its GCD attribute and value type. The
 * remaining overrides resolve a server Id from a parent object and accept an affinity group as a
 * parent.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.TextSearchServerStatus;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.collection.StringListImpl;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.CmTextSearchServerImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.spi.CSEManager;
import com.fentanix.engine.cbrspi.CSEAdmin;
import com.fentanix.engine.cbrspi.CSEConnection;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * @exclude from jdocs
 */
public class CmTextSearchServerRetriever extends BaseGCDRetriever
{
	
	/* =============================================================================
	 * Data
	 * ============================================================================= */
	
	public static final Map GCDProperties = new HashMap();
	// Name of the Text Search Server to get server status for future check.
	String serverName = null;
	// Server host
	String host = null;
	// Server port
	Integer port = null;
	/**
	 * These flags, like the fields above, are overwritten by each loadGCDObject call and passed
	 * unchanged into every CSEConnection this retriever builds, so they describe the last object
	 * loaded; a missing attribute leaves each flag false.
	 */
	boolean isSSLEnabled = false;
	boolean validateServerCertificate= false;
	boolean validateCertificateHost = false;
	// Text Search credential
	byte[] cryptTextSearchServerCred = null;
	
	private static Logger logger = Logger.getLogger(CmTextSearchServerRetriever.class, SubSystem.Engine);

    
    /* =============================================================================
     * Static initialization
     * ============================================================================= */
 
    static
    {
 		// Each entry maps a property name to the GCD attribute that stores it and the Java type
 		// its value is read as; getGCDPropertyMap hands out this one shared map.
 		GCDProperties.put("DisplayName", new GCDHelper.GCDProperty(GCDAttributeId.DISPLAY_NAME, String.class));
		GCDProperties.put("DescriptiveText", new GCDHelper.GCDProperty(GCDAttributeId.DESCRIPTION, String.class));
  	
		GCDProperties.put("Id", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
		GCDProperties.put("Creator", new GCDHelper.GCDProperty(GCDAttributeId.CREATOR, String.class));
		GCDProperties.put("DateCreated", new GCDHelper.GCDProperty(GCDAttributeId.DATE_CREATED, Date.class));
	
	    GCDProperties.put("DateLastModified", new GCDHelper.GCDProperty(GCDAttributeId.DATE_LAST_MODIFIED,Date.class));
	    GCDProperties.put("LastModifier", new GCDHelper.GCDProperty(GCDAttributeId.LAST_MODIFIER, String.class));

	    // Text Search Server properties
	    GCDProperties.put("TextSearchServerHost", new GCDHelper.GCDProperty(GCDAttributeId.TEXT_SEARCH_SERVER_HOST, String.class));
	    GCDProperties.put("TextSearchServerPort", new GCDHelper.GCDProperty(GCDAttributeId.TEXT_SEARCH_SERVER_PORT, Integer.class));
	    // The credential is kept as raw bytes exactly as stored and is only decrypted at the point
	    // where a connection is opened.
	    GCDProperties.put("TextSearchCredential", new GCDHelper.GCDProperty(GCDAttributeId.TEXT_SEARCH_CREDENTIAL, byte[].class));
	    GCDProperties.put("TextSearchServerMode", new GCDHelper.GCDProperty(GCDAttributeId.TEXT_SEARCH_SERVER_MODE, Integer.class));
	    GCDProperties.put("TextSearchServerStatus", new GCDHelper.GCDProperty(GCDAttributeId.TEXT_SEARCH_SERVER_STATUS, Integer.class));
	    GCDProperties.put("TextSearchServerShutdownOnDisable", new GCDHelper.GCDProperty(GCDAttributeId.TEXT_SEARCH_SERVER_SHUTDOWN_ON_DISABLE, Boolean.class));
	    GCDProperties.put("IsSSLEnabled", new GCDHelper.GCDProperty(GCDAttributeId.IS_SSL_ENABLED, Boolean.class));
	    GCDProperties.put("ValidateServerCertificate", new GCDHelper.GCDProperty(GCDAttributeId.VALIDATE_SERVER_CERTIFICATE, Boolean.class));
	    GCDProperties.put("ValidateCertificateHost", new GCDHelper.GCDProperty(GCDAttributeId.VALIDATE_CERTIFICATE_HOST, Boolean.class));
	    // Site and AffinityGroup are registered with a null type, unlike the other entries here.
	    GCDProperties.put("Site", new GCDHelper.GCDProperty(GCDAttributeId.SITE, null));
	    GCDProperties.put("AffinityGroup", new GCDHelper.GCDProperty(GCDAttributeId.AFFINITY_GROUP, null));
	    GCDProperties.put("MaximumConcurrentIndexingBatches", new GCDHelper.GCDProperty(GCDAttributeId.MAX_CONCURRENT_INDEXING_BATCHES, Integer.class));
    }
    
    /* =============================================================================
     * Operations
     * ============================================================================= */
    
    @Override
	public Map getGCDPropertyMap()
    {
    	return GCDProperties;
    }
    
    @Override
	public GCDObjectType getObjectType()
    {
        return GCDObjectType.TEXT_SEARCH_SERVER;
    }

    /**
     * SupportedLanguages is not stored: getObject asks the server for it.
     */
    @Override
    protected void preEngineObjectLoad()
    {
        // Every selected property is scanned, since SupportedLanguages may sit at any position;
        // only entries with that exact name get PROCESSED_PROPERTY, and the others keep their
        // column status.
        for (int i = 0; i < this.selectionList.size(); i++)
        {
            SelectedProperty sp = this.getSelectedProperty(i);
            if ("SupportedLanguages".equals(sp.getPropName()))
                sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
        }
    }

    @Override
    protected GCDObject loadGCDObject(Id objectId, String objectNameOrPath, ClassInfo parentClass, PropertyInfo pi)
    {
        // A zero Id yields null before the base lookup is tried, so no field is updated and each
        // keeps the value from any earlier load.
        if(Id.ZERO_ID.equals(objectId))
            return null;

        // The base record is read first, and each field below is refreshed from it so that
        // getObject and getSupportedLanguages connect to this server. Value index 0 is read for
        // every attribute; a missing port falls back to -1 and missing booleans fall back to
        // false.
        GCDObject gcdobj = super.loadGCDObject(objectId, objectNameOrPath, parentClass, pi);
        serverName = gcdobj.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
        host = gcdobj.getStringValue(GCDAttributeId.TEXT_SEARCH_SERVER_HOST, 0);
        port = gcdobj.getIntegerValue(GCDAttributeId.TEXT_SEARCH_SERVER_PORT, 0, -1);
        cryptTextSearchServerCred = gcdobj.getBinaryValue(GCDAttributeId.TEXT_SEARCH_CREDENTIAL, 0);
        isSSLEnabled = gcdobj.getBooleanValue(GCDAttributeId.IS_SSL_ENABLED,0, false) ;
        validateServerCertificate = gcdobj.getBooleanValue(GCDAttributeId.VALIDATE_SERVER_CERTIFICATE,0, false) ;
        validateCertificateHost = gcdobj.getBooleanValue(GCDAttributeId.VALIDATE_CERTIFICATE_HOST,0, false) ;  
        return gcdobj;
    }

    @Override
    protected EngineObjectImpl getObject(int recLevel, Id objectId, String objectNameOrPath, ClassInfo parentClass, PropertyInfo pi, PropertyFilter selectFilter, PropertyFilter loadFilter)
    {
        // The object is built through the base class, then two properties are adjusted in place
        // with live data from the server.
        CmTextSearchServerImpl svrImpl =
            (CmTextSearchServerImpl)super.getObject(recLevel, objectId, objectNameOrPath, parentClass, pi, selectFilter, loadFilter);
        // The encrypted credential is copied onto the object only when internal values are
        // requested, taken from the field set by the last loadGCDObject.
        if(getInternalValues)
            svrImpl.setInternalTextSearchCredential(cryptTextSearchServerCred);

        // If this server's status is enabled, find out if it's really available
        // and re-set the status if not.
        if(svrImpl.getProperties().isPropertyPresent("TextSearchServerStatus"))
        {
            // Only a stored status of ENABLED triggers the probe; any other status is left as
            // stored.
            TextSearchServerStatus status = svrImpl.get_TextSearchServerStatus();
            if(TextSearchServerStatus.ENABLED.equals(status))
            {
                if(logger.isDetailTraceEnabled()) {logger.traceDetail("CmTextSearchServerRetriever: getting "+serverName+" server status.");}
                boolean unavailable = false;
                try
                {
                    // Decryption, connection building and the isServerUp check share one try
                    // block, so a failure in any of them, like a negative answer, marks the server
                    // unavailable instead of failing the retrieval.
                    String cred = DomainContext.getMaster().masterDecryptDecodeString(cryptTextSearchServerCred); 
                    CSEConnection conn = new CSEConnection(host, port, cred, isSSLEnabled, validateServerCertificate, validateCertificateHost);
                    CSEAdmin admin = CSEManager.getAdmin(conn);
                    if(!admin.isServerUp())
                    {
                        unavailable = true;
                    }
                }
                catch(Exception e)
                {
                    unavailable = true;
                }
                
                if(unavailable)
                {
                    if(logger.isDetailTraceEnabled()) {logger.traceDetail("CmTextSearchServerRetriever: "+serverName+" server is unavailable.");}
                    PropertiesImpl props = svrImpl.getProperties();
                    // The value 2 replaces the stored status, and the property is then reset to
                    // not dirty, the same pattern used for every value this method writes.
                    props.putValue("TextSearchServerStatus", 2);
                    PropertyImpl prop = (PropertyImpl)props.get("TextSearchServerStatus");
                    prop.setDirty(false);
                }
                else
                {
                    if(logger.isDetailTraceEnabled()) {logger.traceDetail("CmTextSearchServerRetriever: "+serverName+" server is available.");}
                }
                
            }
        }

        // If the server is not disabled or unavailable, then get the supported languages from Content Search Engine.
        if(svrImpl.getProperties().isPropertyPresent("SupportedLanguages"))
        {
		    // SupportedLanguages is decided from the status as it stands after the probe above.
		    // DISABLED or UNAVAILABLE gives null without contacting the server; any other value
		    // asks the server for the list.
		    if (svrImpl.getProperties().isPropertyPresent("TextSearchServerStatus"))
		    {
		            TextSearchServerStatus status = svrImpl.get_TextSearchServerStatus();
		            if (TextSearchServerStatus.DISABLED.equals(status) || TextSearchServerStatus.UNAVAILABLE.equals(status))
		            {
		                    PropertiesImpl props = svrImpl.getProperties();
		                    props.putValue("SupportedLanguages", (StringList)null);
		                    PropertyImpl prop = (PropertyImpl)props.get("SupportedLanguages");
		                    prop.setDirty(false);
		            }
		            else
		            {
		                    // This call is outside any try block, so a decryption or connection
		                    // failure here propagates out of getObject.
		                    StringListImpl list = this.getSupportedLanguages();
		                    PropertiesImpl props = svrImpl.getProperties();
		                    props.putValue("SupportedLanguages", list);
		                    PropertyImpl prop = (PropertyImpl)props.get("SupportedLanguages");
		                    prop.setDirty(false);
		            }
		    }
		    else
		    {
			    // With no status loaded, the server is probed here instead. If it is up, the list
			    // is fetched. If isServerUp returns false, the property is left as it was. Any
			    // exception, including one from getSupportedLanguages, sets it to null.
			    try
			    {
			        String cred = DomainContext.getMaster().masterDecryptDecodeString(cryptTextSearchServerCred); 
			        CSEConnection conn = new CSEConnection(host, port, cred, isSSLEnabled, validateServerCertificate, validateCertificateHost);
			        CSEAdmin admin = CSEManager.getAdmin(conn);
			        if(admin.isServerUp())
			        {
			            StringListImpl list = this.getSupportedLanguages();
			            PropertiesImpl props = svrImpl.getProperties();
			            props.putValue("SupportedLanguages", list);
			            PropertyImpl prop = (PropertyImpl)props.get("SupportedLanguages");
			            prop.setDirty(false);
			        }		            
			    }
			    catch(Exception e)
			    {
			        PropertiesImpl props = svrImpl.getProperties();
			        props.putValue("SupportedLanguages", (StringList)null);
			        PropertyImpl prop = (PropertyImpl)props.get("SupportedLanguages");
			        prop.setDirty(false);
			    }
			}
        }

        return svrImpl;
    }

    /**
     * Opens a fresh connection from the fields set by loadGCDObject and asks the server for its
     * languages; a null answer gives an empty list. Blank entries and the exact strings unknown
     * and generic are dropped, and the comparison is case-sensitive, so for example [en, " ",
     * unknown, Generic] gives [en, Generic].
     */
    private StringListImpl getSupportedLanguages()
    {
        String cred = DomainContext.getMaster().masterDecryptDecodeString(cryptTextSearchServerCred); 
        CSEConnection conn = new CSEConnection(host, port, cred, isSSLEnabled, validateServerCertificate, validateCertificateHost);
        CSEAdmin admin = CSEManager.getAdmin(conn);
    	StringListImpl list = new StringListImpl(null);
        ArrayList languages = admin.getSupportedLanguages();
        if(languages != null)
        {
            for (int i = 0; i < languages.size(); i++)
            {
                // Each element is cast to String, so a non-String element throws
                // ClassCastException.
                String language = (String)languages.get(i);
                if(!language.trim().equals("") && !language.equals("unknown") && !language.equals("generic"))
                {
                    list.add(language);
                }
            }
        }
        return list;
    }

    @Override
    protected Id getIdFromParentReference(Id objectId, ClassInfo parentClass, PropertyInfo pi)
    {
        // Get the text search server ID from the GCD of the parent object.
        Id tsSvrId = null;
        // Looks up the parent's GCD record and returns the first Id value of its
        // TEXT_SEARCH_SERVER attribute; a missing parent or attribute gives null.
        GCDObject parentObj = GCDHelper.getObject(objectId);
        if(parentObj != null)
        {
            // Get the Text Search Server property from that.
            GCDAttribute attr = parentObj.getAttribute(GCDAttributeId.TEXT_SEARCH_SERVER);
            if(attr != null)
                tsSvrId = attr.getIdValue(0);
        }
        return tsSvrId;
    }

    /**
     * Only a parent named exactly Domain is accepted, with a case-sensitive comparison; any other
     * name throws E_INVALID_OBJECT_TYPE carrying objType.
     */
    protected void validateParentObject(Id objType, String parentName)
    {
        // We expect this fetch to occur on a Domain search only.
        if(!parentName.equals("Domain"))
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE, objType);
    }
    
    @Override
    protected GCDObjectType getParentObjectType(ClassInfo parentClassInfo, PropertyInfo parentPropInfo)
    {
        // A CmTextSearchAffinityGroup parent maps to the AFFINITY_GROUP GCD type; a null parent
        // class or any other class is resolved by the base class.
        if((parentClassInfo != null) && parentClassInfo.getClassId().equals(Constants.Class_CmTextSearchAffinityGroup))
            return GCDObjectType.AFFINITY_GROUP;

        return super.getParentObjectType(parentClassInfo, parentPropInfo);
    }

    @Override
    protected GCDAttributeId getReflectiveAttribute(ClassInfo parentClassInfo, PropertyInfo parentPropInfo)
    {
        // AFFINITY_GROUP is returned as the reflective attribute only when the parent class is
        // CmTextSearchAffinityGroup and the parent property is TextSearchServers, with both
        // present; every other combination is left to the base class.
        if((parentClassInfo != null) &&
           parentClassInfo.getClassId().equals(Constants.Class_CmTextSearchAffinityGroup) &&
           (parentPropInfo != null) &&
           parentPropInfo.getPrimaryId().equals(Constants.Prop_TextSearchServers))
            return GCDAttributeId.AFFINITY_GROUP;
        
        return super.getReflectiveAttribute(parentClassInfo, parentPropInfo);
    }

}
