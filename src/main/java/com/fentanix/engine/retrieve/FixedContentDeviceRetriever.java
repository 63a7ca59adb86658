/*
 * Retrieves fixed content device configuration objects from the Global Configuration Data store
 * and turns their attributes into engine properties. The static table tells the base retriever
 * which GCD attribute stores each symbolic property and what Java type its value becomes.
 * SiteSettings and ImageServicesClassDescriptions are handled differently: convertToProperty
 * builds them as dependent collections through separate retrievers. When getInternalValues is set,
 * loadGCDObject copies binary password and shared-secret attributes into instance fields, and
 * getObject later passes them to the FixedContentDeviceImpl, so those fields carry data between
 * the two calls on one instance. A static method loads every device in the GCD, and another method
 * resolves a device id from a parent object's attribute.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.FixedContentDeviceImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDHelper.GCDProperty;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 
 *  Fixed Content Device objects are retrieved via the Global Configuration Data (GCD) 
 *  component of the Content Engine. The map in this class links each symbolic property
 *  name to its GCD attribute and the type its value is converted to.
 */
public class FixedContentDeviceRetriever extends BaseGCDRetriever {

	/**
	 * Shared by all instances and filled once by the static block below when the class loads. Each
	 * entry pairs the GCD attribute that stores a property with the Java type its value is
	 * converted to; for example, "TSMPort" reads TSM_PORT as an Integer. HashMap lookups are
	 * case-sensitive, so a symbolic name must match its key exactly.
	 */
	public final static Map symbolsToGCDProperties = new HashMap();
	static {
		// The first entries are the general audit and identity properties. Only the two Date-typed
		// ones hold timestamps, and "Id" is read as an Id rather than a String.
		symbolsToGCDProperties.put("Creator", new GCDProperty(GCDAttributeId.CREATED_BY, String.class));
		symbolsToGCDProperties.put("DateCreated", new GCDProperty(GCDAttributeId.TIME_CREATED, Date.class));
		symbolsToGCDProperties.put("DateLastModified", new GCDProperty(GCDAttributeId.TIME_MODIFIED, Date.class));
		symbolsToGCDProperties.put("LastModifier", new GCDProperty(GCDAttributeId.MODIFIED_BY, String.class));
		symbolsToGCDProperties.put("DescriptiveText", new GCDProperty(GCDAttributeId.DESCRIPTION, String.class));
		symbolsToGCDProperties.put("DisplayName", new GCDProperty(GCDAttributeId.DISPLAY_NAME, String.class));
		symbolsToGCDProperties.put("Id", new GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));

		// From here on the entries are device-specific settings. All device kinds share this one
		// table, and the blank-line grouping is for reading only and has no effect on lookup.
		symbolsToGCDProperties.put("VendorName", new GCDProperty(GCDAttributeId.PROV_VENDOR_NAME, String.class));
		symbolsToGCDProperties.put("ConfigurationParameters", new GCDProperty(GCDAttributeId.PROV_CONFIGURATION_PARAMETERS, String.class));
		symbolsToGCDProperties.put("ImplementationClass", new GCDProperty(GCDAttributeId.PROV_IMPLEMENTATION_CLASS, String.class));
        symbolsToGCDProperties.put("FcpPoolIdleTimeoutSeconds", new GCDProperty(GCDAttributeId.FCP_POOL_IDLE_TIMEOUT_SECONDS, Integer.class));
        symbolsToGCDProperties.put("FcpPoolPreferredSize", new GCDProperty(GCDAttributeId.FCP_POOL_PREFERRED_SIZE, Integer.class));
        symbolsToGCDProperties.put("FcpPoolMaxInUse", new GCDProperty(GCDAttributeId.FCP_POOL_MAX_IN_USE, Integer.class));
        symbolsToGCDProperties.put("FcpPoolMaxWaitSeconds", new GCDProperty(GCDAttributeId.FCP_POOL_MAX_WAIT_SECONDS, Integer.class));  
        // SiteSettings has neither an attribute nor a type. Its value is never read from a GCD
        // attribute; convertToProperty builds it as a dependent collection and catches this name
        // before the base class sees it.
        symbolsToGCDProperties.put("SiteSettings", new GCDProperty( null, null ));
		
        symbolsToGCDProperties.put("PoolAddress", new GCDProperty(GCDAttributeId.POOL_ADDRESS, String.class)); 
        symbolsToGCDProperties.put("ConcurrentReaders", new GCDProperty(GCDAttributeId.PROV_MAX_READERS, Integer.class));
        symbolsToGCDProperties.put("MaxReaderSemaphoreWaitTime", new GCDProperty(GCDAttributeId.PROV_CENTERA_MAX_READER_WAIT_TIME, Integer.class));
        symbolsToGCDProperties.put("DefaultRetentionPassThrough", new GCDProperty(GCDAttributeId.PROV_DEFAULT_RETENTION_PASSTHRU, Boolean.class));
        symbolsToGCDProperties.put("NeverDeleteClipsOrContent", new GCDProperty(GCDAttributeId.PROV_NEVER_DELETE_CLIPS_CONTENT, Boolean.class));
        symbolsToGCDProperties.put("BlobWriteCollisionsAvoidanceFlag", new GCDProperty(GCDAttributeId.PROV_BLOBWRITE_COLLISION_AVOIDANCE, Integer.class));
        symbolsToGCDProperties.put("BlobReadAheadSize", new GCDProperty(GCDAttributeId.PROV_READ_AHEAD_SIZE, Integer.class));
        symbolsToGCDProperties.put("EmbeddedDataThreshold", new GCDProperty(GCDAttributeId.PROV_EMBEDDED_DATA_THRESHOLD, Integer.class));
        symbolsToGCDProperties.put("AuditedDeletePrefix", new GCDProperty(GCDAttributeId.PROV_AUDITED_DELETE_PREFIX, String.class));
      
        symbolsToGCDProperties.put("FPPoolBufferSize", new GCDProperty(GCDAttributeId.PROV_CENTERA_POOL_BUFFER_SIZE, Integer.class));
        symbolsToGCDProperties.put("FPPoolTimeout", new GCDProperty(GCDAttributeId.PROV_CENTERA_POOL_TIMEOUT, Integer.class));
        symbolsToGCDProperties.put("FPPoolEnableMulticlusterFailover", new GCDProperty(GCDAttributeId.PROV_CENTERA_POOL_ENABLE_MULTICLUSTER_FAILOVER, Boolean.class));
        symbolsToGCDProperties.put("FPPoolDefaultCollisionAvoidance", new GCDProperty(GCDAttributeId.PROV_CENTERA_POOL_DEFAULT_COLLISION_AVOIDANCE, Boolean.class));
        symbolsToGCDProperties.put("FPPoolPrefetchSize", new GCDProperty(GCDAttributeId.PROV_CENTERA_POOL_PREFETCH_SIZE, Integer.class));
        symbolsToGCDProperties.put("FPPoolMaxConnections", new GCDProperty(GCDAttributeId.PROV_CENTERA_POOL_MAXCONNECTIONS, Integer.class));
        symbolsToGCDProperties.put("FPPoolRetryCount", new GCDProperty(GCDAttributeId.PROV_CENTERA_POOL_RETRYCOUNT, Integer.class));
        symbolsToGCDProperties.put("FPPoolRetrySleep", new GCDProperty(GCDAttributeId.PROV_CENTERA_POOL_RETRYSLEEP, Integer.class));
        symbolsToGCDProperties.put("FPPoolClusterNonAvailTime", new GCDProperty(GCDAttributeId.PROV_CENTERA_POOL_CLUSTER_NON_AVAIL_TIME, Integer.class));
        symbolsToGCDProperties.put("FPOpenStrategy", new GCDProperty(GCDAttributeId.PROV_CENTERA_POOL_OPENSTRATEGY, Integer.class));
        symbolsToGCDProperties.put("FPPoolMulticlusterReadStrategy", new GCDProperty(GCDAttributeId.PROV_CENTERA_POOL_MULTICLUSTER_READ_STRATEGY, Integer.class));
        symbolsToGCDProperties.put("FPPoolMulticlusterWriteStrategy", new GCDProperty(GCDAttributeId.PROV_CENTERA_POOL_MULTICLUSTER_WRITE_STRATEGY, Integer.class));
        symbolsToGCDProperties.put("FPPoolMulticlusterDeleteStrategy", new GCDProperty(GCDAttributeId.PROV_CENTERA_POOL_MULTICLUSTER_DELETE_STRATEGY, Integer.class));
        symbolsToGCDProperties.put("FPPoolMulticlusterQueryStrategy", new GCDProperty(GCDAttributeId.PROV_CENTERA_POOL_MULTICLUSTER_QUERY_STRATEGY, Integer.class));
        symbolsToGCDProperties.put("FPPoolMulticlusterExistsStrategy", new GCDProperty(GCDAttributeId.PROV_CENTERA_POOL_MULTICLUSTER_EXISTS_STRATEGY, Integer.class));
        symbolsToGCDProperties.put("FPLogEnabled", new GCDProperty(GCDAttributeId.PROV_CENTERA_LOG_ENABLED, Boolean.class));
        symbolsToGCDProperties.put("FPLogConfigFile", new GCDProperty(GCDAttributeId.PROV_CENTERA_LOG_CONFIG_FILE, String.class));
        
        symbolsToGCDProperties.put("RootDirectoryPath", new GCDProperty(GCDAttributeId.ROOT_DIRECTORY_PATH, String.class)); 
        symbolsToGCDProperties.put("DirectoryStructure", new GCDProperty(GCDAttributeId.PROV_NA_DIRECTORY_STRUCTURE, Integer.class));

        symbolsToGCDProperties.put("DefaultRetentionDays", new GCDProperty(GCDAttributeId.PROV_DEFAULT_RETENTION_DAYS, Integer.class)); 
        symbolsToGCDProperties.put("MinimumRetentionDays", new GCDProperty(GCDAttributeId.PROV_MINIMUM_RETENTION_DAYS, Integer.class)); 
        symbolsToGCDProperties.put("MaximumRetentionDays", new GCDProperty(GCDAttributeId.PROV_MAXIMUM_RETENTION_DAYS, Integer.class));

        symbolsToGCDProperties.put("SnapLockUserName", new GCDProperty(GCDAttributeId.PROV_SNAPLOCK_USERNAME, String.class));
        // Password-like entries are typed byte[] rather than String. The same attributes are also
        // copied in binary form into instance fields by loadGCDObject.
        symbolsToGCDProperties.put("SnapLockPassword", new GCDProperty(GCDAttributeId.PROV_SNAPLOCK_PASSWORD, byte[].class));
        symbolsToGCDProperties.put("DeviceAddress", new GCDProperty(GCDAttributeId.PROV_SNAPLOCK_DEVICE_ADDRESS, String.class)); 
        symbolsToGCDProperties.put("DeviceRootDirectory", new GCDProperty(GCDAttributeId.PROV_SNAPLOCK_DEVICE_ROOT_DIRECTORY, String.class));

        symbolsToGCDProperties.put("ISUserName", new GCDProperty(GCDAttributeId.PROV_IS_USER_NAME, String.class));
        symbolsToGCDProperties.put("ISPassword", new GCDProperty(GCDAttributeId.PROV_IS_PASSWORD, byte[].class));
        symbolsToGCDProperties.put("ISDomainName", new GCDProperty(GCDAttributeId.PROV_IS_DOMAIN_NAME, String.class)); 
        symbolsToGCDProperties.put("ISOrganization", new GCDProperty(GCDAttributeId.PROV_IS_ORGANIZATION, String.class));
        symbolsToGCDProperties.put("TimeOutSeconds", new GCDProperty(GCDAttributeId.PROV_IS_TIMEOUT_SECONDS, Integer.class));
        symbolsToGCDProperties.put("DefaultISDocumentClass", new GCDProperty(GCDAttributeId.PROV_DEFAULT_DOC_CLASS, String.class));

        symbolsToGCDProperties.put("CSMCache", new GCDProperty(GCDAttributeId.CSM_CACHE, String.class)); 
        symbolsToGCDProperties.put("FederationJNDIDataSource", new GCDProperty(GCDAttributeId.FEDERATION_JNDI_DATA_SOURCE, String.class));
        symbolsToGCDProperties.put("CFSPassword", new GCDProperty(GCDAttributeId.CFS_PASSWORD, byte[].class));
        symbolsToGCDProperties.put("CFSUserName", new GCDProperty(GCDAttributeId.CFS_USER_NAME, String.class));
        symbolsToGCDProperties.put("SourceRepositoryName", new GCDProperty(GCDAttributeId.SOURCE_REPOSITORY_NAME, String.class));  
        symbolsToGCDProperties.put("FederationJNDIXADataSource", new GCDProperty(GCDAttributeId.FEDERATION_JNDI_XA_DATA_SOURCE, String.class));
        symbolsToGCDProperties.put("FederationUpdateHasPriority", new GCDProperty(GCDAttributeId.FEDERATION_UPDATE_HAS_PRIORITY, Boolean.class));
        symbolsToGCDProperties.put("IICEConfigurationServerURL", new GCDProperty(GCDAttributeId.IICE_CONFIGURATION_SERVER_URL, String.class)); 

        symbolsToGCDProperties.put("CMODServerName", new GCDProperty(GCDAttributeId.CMOD_SERVER_NAME, String.class));
        symbolsToGCDProperties.put("CMODUserName", new GCDProperty(GCDAttributeId.CMOD_USER_NAME, String.class));
        symbolsToGCDProperties.put("CMODPassword", new GCDProperty(GCDAttributeId.CMOD_PASSWORD, byte[].class));
        symbolsToGCDProperties.put("CMODLanguage", new GCDProperty(GCDAttributeId.CMOD_LANGUAGE, String.class)); 
        symbolsToGCDProperties.put("CMODTraceLevel", new GCDProperty(GCDAttributeId.CMOD_TRACE_LEVEL, Integer.class));
        symbolsToGCDProperties.put("CMODPort", new GCDProperty(GCDAttributeId.CMOD_PORT_NUMBER, Integer.class));

        symbolsToGCDProperties.put("TSMConfigurationFilesShare", new GCDProperty(GCDAttributeId.TSM_CONFIGURATION_FILES_SHARE, String.class));
        symbolsToGCDProperties.put("TSMServerAddress", new GCDProperty(GCDAttributeId.TSM_SERVER_ADDRESS, String.class));
        symbolsToGCDProperties.put("TSMPort", new GCDProperty(GCDAttributeId.TSM_PORT, Integer.class));
        symbolsToGCDProperties.put("TSMArchiveProtectionFlag", new GCDProperty(GCDAttributeId.TSM_ARCHIVE_PROTECTION_FLAG, Boolean.class)); 
        symbolsToGCDProperties.put("TSMCompressionFlag", new GCDProperty(GCDAttributeId.TSM_COMPRESSION_FLAG, Boolean.class));
        symbolsToGCDProperties.put("TSMNodeName", new GCDProperty(GCDAttributeId.TSM_NODE_NAME, String.class));
        symbolsToGCDProperties.put("TSMPassword", new GCDProperty(GCDAttributeId.TSM_PASSWORD, byte[].class));
        symbolsToGCDProperties.put("TSMOwnerName", new GCDProperty(GCDAttributeId.TSM_OWNER_NAME, String.class));
        symbolsToGCDProperties.put("TSMFilespaceName", new GCDProperty(GCDAttributeId.TSM_FILESPACE_NAME, String.class));
        symbolsToGCDProperties.put("TSMApplicationType", new GCDProperty(GCDAttributeId.TSM_APPLICATION_TYPE, String.class));
        symbolsToGCDProperties.put("TSMOptions", new GCDProperty(GCDAttributeId.TSM_OPTIONS, String.class));
        symbolsToGCDProperties.put("TSMDSMIDirectory", new GCDProperty(GCDAttributeId.TSM_DSMI_DIRECTORY, String.class));
        symbolsToGCDProperties.put("TSMWriteBufferSize", new GCDProperty(GCDAttributeId.TSM_WRITE_BUFFER_SIZE, Integer.class));  
        symbolsToGCDProperties.put("TSMMountWaitDuration", new GCDProperty(GCDAttributeId.TSM_MOUNT_WAIT_DURATION, Integer.class));
        symbolsToGCDProperties.put("TSMConcurrentTapeReaders", new GCDProperty(GCDAttributeId.TSM_CONCURRENT_TAPE_READERS, Integer.class));
      
        symbolsToGCDProperties.put("HcpNamespaceUrl", new GCDProperty(GCDAttributeId.HCP_NAMESPACE_URL, String.class));
        symbolsToGCDProperties.put("HcpUser", new GCDProperty(GCDAttributeId.HCP_USER, String.class));
        symbolsToGCDProperties.put("HcpPassword", new GCDProperty(GCDAttributeId.HCP_PASSWORD, byte[].class));
        symbolsToGCDProperties.put("HcpMaxConnections", new GCDProperty(GCDAttributeId.HCP_MAX_CONNECTIONS, Integer.class));
        symbolsToGCDProperties.put("HcpDirectoryPath", new GCDProperty(GCDAttributeId.HCP_DIRECTORY_PATH, String.class));
         
        // DevicePassword, and AtmosSharedSecret further down, are the remaining byte[] entries
        // that loadGCDObject also copies into instance fields.
        symbolsToGCDProperties.put("DevicePassword", new GCDProperty(GCDAttributeId.DEVICE_PASSWORD, byte[].class));
        symbolsToGCDProperties.put("HttpMaxConnections", new GCDProperty(GCDAttributeId.HTTP_MAX_CONNECTIONS, Integer.class));
        symbolsToGCDProperties.put("HttpsCertValidationEnabled", new GCDProperty(GCDAttributeId.HTTPS_CERT_VALIDATION_ENABLED, Boolean.class));
        symbolsToGCDProperties.put("RetrievalTimeout", new GCDProperty(GCDAttributeId.RETRIEVAL_TIMEOUT, Integer.class));

        symbolsToGCDProperties.put("AtmosUrl", new GCDProperty(GCDAttributeId.ATMOS_URL, String.class));
        symbolsToGCDProperties.put("AtmosSubtenant", new GCDProperty(GCDAttributeId.ATMOS_SUBTENANT, String.class));
        symbolsToGCDProperties.put("AtmosUid", new GCDProperty(GCDAttributeId.ATMOS_UID, String.class));
        symbolsToGCDProperties.put("AtmosSharedSecret", new GCDProperty(GCDAttributeId.ATMOS_SHARED_SECRET, byte[].class));
       
        symbolsToGCDProperties.put("DeviceConnectionURL", new GCDProperty(GCDAttributeId.DEVICE_CONNECTION_URL, String.class));
        symbolsToGCDProperties.put("DeviceUserName", new GCDProperty(GCDAttributeId.DEVICE_USER_NAME, String.class)); 
      }
    
	//encrypted password values which we need to store during retrieval 
	//so they can be stored in the object impl for later calls
	byte [] cryptSnapLockPwd = null; 
	/**
	 * Together with the field above, eight buffers carry binary attribute values from
	 * loadGCDObject to getObject. They stay null unless a load runs with getInternalValues true,
	 * and each such load overwrites all eight.
	 */
	byte [] cryptISpwd = null;
	byte [] cryptCFSPwd = null;
	byte [] cryptCMODPwd = null;
	byte [] cryptTSMPwd = null;
	byte [] cryptHCPPwd = null;
	/**
	 * Despite its name, this field holds the ATMOS_SHARED_SECRET attribute rather than a password
	 * attribute.
	 */
	byte [] cryptAtmosPwd = null;
	byte [] cryptDevicePwd = null;
	
	/**
	 * Gives the base retriever this class's property table. Every instance returns the same static
	 * map.
	 */
	public Map getGCDPropertyMap() {
		return symbolsToGCDProperties;
	}
	
	/**
	 * Tells the base retriever which GCD object type this class handles.
	 */
	public GCDObjectType getObjectType(){
		return GCDObjectType.FIXED_CONTENT_DEVICE;
	}
	
	/**
	 * Static, so it reads none of an instance's fields. Returns a list with one EngineObjectImpl
	 * for each fixed content device the GCD collection yields, in that collection's order; an
	 * empty collection gives an empty list.
	 */
	public static List getAllFixedContentDevices() {
        // We need to get all fixed content device objects, and for each one,
        //  call the getObject method. 
        List objs = GCD.getCollectionByType(0, GCDObjectType.FIXED_CONTENT_DEVICE);
        // Sized up front because exactly one object is added for each GCD entry.
        List allFCD = new ArrayList(objs.size());
        
        // The cache and the class info are looked up once, outside the loop, and reused for every
        // device.
        ObjectStoreCache osCache = ObjectStoreCache.getStaticObjectStoreCache();
        ClassInfo ciFixedContentDevice = osCache.getClassInfo(Constants.Class_FixedContentDevice);
        
        Iterator iter = objs.iterator();
        while (iter.hasNext()) {
            GCDObject objFCD = (GCDObject) iter.next();
            // Each device is loaded again as a full engine object through the generic by-id path,
            // using only the GCD object's id. The same nulls and false flags are passed for every
            // device.
            EngineObjectImpl eo = (EngineObjectImpl) IndependentClassRetriever.getObjectById(osCache, ciFixedContentDevice,  
                    objFCD.getId(), null, null, false, false);
            allFCD.add(eo);
        }
        return allFCD;
	}
	
	/**
	 * Catches two dependent-collection properties by symbolic name and passes every other property
	 * to the base class. For both, evaluateDependent decides whether the collection is fetched now
	 * or replaced by an unevaluated marker. Either way, the property is marked processed before a
	 * property object is built from the value selProp then holds.
	 */
	protected PropertyImpl convertToProperty(int recLevel, ObjectReferenceBase parentReference, SelectedProperty selProp, Object prop, GCDObject gcdobj, PropertyFilter filter) {

	    // SiteSettings is the entry mapped to a null attribute above, so it is handled here rather
	    // than by the base conversion.
	    if( selProp.propertyInfo.getSymbolicPropertyName().equals( "SiteSettings" )) {
	        // check if we need to do SiteSettings
	        if( evaluateDependent( this.recursionLevel, selProp, filter )) { 
	            // get SiteSettings
	            EngineCollection eoc = new SiteSettingsRetriever().getDependentList( this.getObjStoreCache(), 
	                    this.getDependentRecursionLevel(this.recursionLevel, filter, selProp.filterElement), gcdobj, filter); 
	             
	            // SiteSettingsRetriever builds this list from the current GCD object, at a
	            // recursion level derived from this retriever's level, the filter and the
	            // property's filter element.
	            selProp.setValue( eoc );
	        } else {
	            // The filter does not call for the dependents, so selProp gets the unevaluated
	            // marker instead of a fetched collection.
	            setUnevaluatedObject( selProp );
	        }
	        // Records that this property was handled here. The value read on the next line is the
	        // one set by whichever branch ran.
	        selProp.setColumnStatus( SelectedProperty.PROCESSED_PROPERTY );
	        return createPropertyWithValue( selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
	        
	    } else if( selProp.propertyInfo.getSymbolicPropertyName().equals( "ImageServicesClassDescriptions" )) {
	        // check if we need to do the IS class descriptions
	        try {

	            // The version is compared with 350. At 350 or below, the nested call count rises
	            // by one here and falls by one in the finally block, for a net change of zero. At
	            // 351 or above, neither adjustment happens.
	            if( clientVersion <= 350 ) {
	                CallState.getCallContext().getExecutionValues().changeNestedCallCount( 1 ); // older clients: raise nested call count
	            }

	            // ImageServicesClassDescriptions has no entry in the property table, so its value
	            // comes only from this branch.
	            if( evaluateDependent( this.recursionLevel, selProp, filter )) {
	                // get the IS class descriptions
	                EngineCollection eoc = new ISClassDescriptionRetriever().getDependentList( this.getObjStoreCache(), 
	                        this.getDependentRecursionLevel(this.recursionLevel, filter, selProp.filterElement), gcdobj, filter); 

	                // ISClassDescriptionRetriever builds this list using the same recursion-level
	                // rule as SiteSettings.
	                selProp.setValue( eoc );
	            } else {
	                setUnevaluatedObject( selProp );
	            }

	            selProp.setColumnStatus( SelectedProperty.PROCESSED_PROPERTY );
	            return createPropertyWithValue( selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
	        } finally {
	            // Runs even when retrieval or property creation throws, so the increment above
	            // does not carry into later calls. The condition repeats the earlier test so the
	            // decrement happens exactly when the increment did.
	            if( clientVersion <= 350 ) {
	                CallState.getCallContext().getExecutionValues().changeNestedCallCount( -1 ); // restore nested call count
	            }           

	        }
	    } 

	    // Every other symbolic name, for example "DisplayName", is converted by the base class
	    // using the property table.
	    return super.convertToProperty(recLevel, parentReference, selProp, prop, gcdobj, filter );
	}

	/**
	 * Loads the GCD object through the base class. Only when getInternalValues is true does it
	 * copy eight binary attributes from that object into the instance fields.
	 */
	protected GCDObject loadGCDObject(Id objectId,
			String objectNameOrPath, ClassInfo parentClass, PropertyInfo pi) {
		// The base load must come first because the attributes are read from the object it
		// returns.
		GCDObject gcdobj = super.loadGCDObject(objectId, objectNameOrPath, parentClass, pi);
		//before returning the obj check to see if we need to set the pwd
		if(getInternalValues == true) {
			// Each read takes value index 0 of its attribute. The field that receives each
			// attribute must match the setter that reads it in getObject.
			cryptISpwd = gcdobj.getBinaryValue(GCDAttributeId.PROV_IS_PASSWORD, 0 );	
			cryptSnapLockPwd = gcdobj.getBinaryValue(GCDAttributeId.PROV_SNAPLOCK_PASSWORD, 0);
			cryptCFSPwd = gcdobj.getBinaryValue(GCDAttributeId.CFS_PASSWORD, 0);
			cryptCMODPwd = gcdobj.getBinaryValue(GCDAttributeId.CMOD_PASSWORD, 0);
			cryptTSMPwd = gcdobj.getBinaryValue(GCDAttributeId.TSM_PASSWORD, 0);
			cryptHCPPwd = gcdobj.getBinaryValue(GCDAttributeId.HCP_PASSWORD, 0);
			cryptDevicePwd = gcdobj.getBinaryValue(GCDAttributeId.DEVICE_PASSWORD, 0);
			cryptAtmosPwd = gcdobj.getBinaryValue(GCDAttributeId.ATMOS_SHARED_SECRET, 0);
		}
		// The object is returned unchanged; copying the binary values does not alter what the
		// caller receives.
		return gcdobj;
	}

	/**
	 * Builds the device through the base class. If getInternalValues is true, it then passes the
	 * eight captured binary values to the implementation's internal setters.
	 */
	protected EngineObjectImpl getObject(int recLevel, Id objectId,
			String objectNameOrPath, ClassInfo parentClass, PropertyInfo pi,
			PropertyFilter selectFilter, PropertyFilter loadFilter) {
		
		// The cast requires the base class to produce a FixedContentDeviceImpl for this object
		// type; any other type throws ClassCastException here.
		FixedContentDeviceImpl fcdImpl = (FixedContentDeviceImpl)super.getObject(recLevel, objectId, objectNameOrPath, parentClass, pi, selectFilter, loadFilter);
		//if internal values were asked for, set the stored pwd values into the object impl
		if (getInternalValues == true) {
			// These values come from the fields filled by loadGCDObject. If no load with
			// getInternalValues set has run on this instance, the fields are still null.
			fcdImpl.setInternalISPassword(cryptISpwd);
			fcdImpl.setInternalSnapLockPassword(cryptSnapLockPwd);
			fcdImpl.setInternalCFSPassword(cryptCFSPwd);
			fcdImpl.setInternalCMODPassword(cryptCMODPwd);
			fcdImpl.setInternalTSMPassword(cryptTSMPwd);
			fcdImpl.setInternalHCPPassword(cryptHCPPwd);
			fcdImpl.setInternalDevicePassword(cryptDevicePwd);
			// The Atmos shared secret follows the same field-and-setter pattern as the passwords.
			fcdImpl.setInternalAtmosSharedSecret(cryptAtmosPwd);
		}
		
		return fcdImpl;
	}

	/**
	 * Finds the device referenced by a parent GCD object. It looks up the parent by objectId and
	 * returns the first Id value of the parent's FIXED_CONTENT_DEVICE attribute; parentClass and
	 * pi are not read.
	 */
	protected Id getIdFromParentReference(Id objectId, ClassInfo parentClass, PropertyInfo pi) {
		// Stays null, and is returned as null, when the parent is not found or has no device
		// attribute.
		Id fcdId = null;
        GCDObject parentObj = GCDHelper.getObject( objectId );
		if (parentObj != null ) {
            GCDAttribute attr = parentObj.getAttribute(GCDAttributeId.FIXED_CONTENT_DEVICE);
            // Only the attribute's first value is used.
            if(attr != null)
                fcdId = attr.getIdValue(0);
        }
		return fcdId;
	}
}
