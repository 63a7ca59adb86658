package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.Create;
import com.fentanix.api.action.MoveContent;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.admin.CMODFixedContentDevice;
import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.admin.FixedStorageArea;
import com.fentanix.api.admin.IICEFixedContentDevice;
import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.admin.StoragePolicy;
import com.fentanix.api.collection.BooleanList;
import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.collection.DateTimeList;
import com.fentanix.api.collection.Float64List;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.Integer32List;
import com.fentanix.api.collection.StorageAreaSet;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.AutoClassify;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.CheckinType;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.ReservationType;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentReference;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.replication.ExternalRepository;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.DynamicReferentialContainmentRelationshipImpl;
import com.fentanix.apiimpl.core.FolderImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SessionLocator;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.FixedContentArea;
import com.fentanix.engine.content.MoveContentHandler;
import com.fentanix.engine.content.StorageAreaCache;
import com.fentanix.engine.content.StoragePolicyCache;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerSession;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.replication.provider.ReplicationUtil;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
* A wrapper class for federation. Factors out the P8 API calls for getting/creating documents.
*/
public class CFSDocumentFederator
{
	private static Logger logger = Logger.getLogger(CFSDocumentFederator.class,SubSystem.CFSImportAgent);
	
	// Special case property names for comparison
	private static final String dateLastModifiedName = 
		"DateLastModified".toLowerCase();
	
	// CFS Identity attributes
	private Id srcFcdId = null;

	private String targetOSName = null;	// The name of the Object Store that is the target of the federation operation

	private String pchGroupName = null;
	
	private String captureSourcePrefix = null;
	
	private boolean forceFederatedUpdates = false;
	
	/**
	* Whether the document being updated already exists in P8
	*/
	private boolean existingDocument = false;
	
	/**
	* Whether or not fixed content has been uploaded to a storage area
	*/
	private boolean contentUploaded = false;
	
	private ObjectStore theObjectStore = null;	// if set, this ObjectStore should be used for federation operations
	
	private DocumentImpl theDoc = null;	// the document being worked with

	private String defaultContainmentName = null;

	/**
	 * pre loaded bool for log level
	 */
	private boolean isLog = false;
	
	/**
	 * The document specification object
	 * This contains the document property metadata, versioning and content information.
	 */
	private CFSDocVersionSpecifier docSpecifier = null;

	/**
	 * The version series URN
	 * This is the global identifier of a document *without* a version scope
	 * Used as the external identity when the document is saved with an external repository mapping
	 */
	private String versionSeriesUrn = null;

	/**
	 * The name of the class of the target Object Store to load/create the document with
	 */
	private String targetClassName = null;

	/**
	 * The ID of the storage area into which the document content is to be moved
	 */
	private Id storageAreaId = null;

	/**
	 * The ID of the storage area actually in force for the document
	 */
	private String actualDestinationStorageAreaId = null;

	/**
	* The ID of the folder to file-into
	*/
	private Id targetFolder = null;

	/**
	 * Returns true if the update of a federated document was skipped because date last modified comparison indicated that the 
	 * hosted document was more recently updated than the federated document
	 */
	private boolean propUpdateSkippedOnDate = false;
	
	/**
	 * The date parser for comparison
	 * The cached object is initialized with a hard coded format; other formats get their own parser
	 */
	final private static String defaultDateFormat = "MM/dd/yy HH:mm:ss";
	
	/**
	 * Only the default format uses this shared parser; any other format gets its own
	 * SimpleDateFormat.
	 */
	private DateFormat dateParser = new SimpleDateFormat(defaultDateFormat);
	
	private BaseMapping externalMapping = null;
	
	/**
	 * Indicates whether or not the request to create/update the object includes move content as a downstream requirement
	 */
	private boolean requestIncludesMoveContent = false;

	/**
	 * These are the return codes of moveContent.
	 */
	public static final int moveContentSuccess = 0;
	public static final int moveContentSkip = 1;
	public static final int moveContentInvalidStorageArea = -1;

	/**
	* Primary Constructor
	* @param fcdId				The Id of the FCD to be soft copied
	* @param objectStore 		The name of the target Object Store for the operation
	* @param pchGroupName		The PCH counter group name
	* @param captureSourcePrefix The string to prepend to each document or version series Id
	* @param forceFederatedUpdates Whether to do updates regardless of date last modified comparison
	* @param className			The name of the object class to use when creating the object
	* @param storageAreaId		The Id of the storage area to move content into.  This
	*                           may be null if the class default storage is to be used
	*			
	*/
	public CFSDocumentFederator(
		Id fcdId,
		String objectStore, 
		String pchGroupName, 
		String captureSourcePrefix, 
		boolean forceFederatedUpdates, 
		String className, 
		Id storageAreaId, 
		Id folderId,
		String versionSeriesUrn, 
		CFSDocVersionSpecifier ds,
		BaseMapping externalMapping,
		boolean requestIncludesMoveContent)
	{
		this.srcFcdId = fcdId;
		this.targetOSName = objectStore;
		this.pchGroupName = pchGroupName;
		this.captureSourcePrefix = captureSourcePrefix;
		this.forceFederatedUpdates = forceFederatedUpdates;
		this.targetClassName = className;
		this.storageAreaId = storageAreaId;
		this.targetFolder = folderId;
		this.docSpecifier = ds;
		this.versionSeriesUrn = versionSeriesUrn;
		this.externalMapping = externalMapping;
		this.requestIncludesMoveContent = requestIncludesMoveContent;
		isLog = logger.isDetailTraceEnabled();
	}
	
	/**
	* Verifies that the object store exists
	*/
	public boolean validateObjectStore(String name){
		String osName = null;
		if (name == null) {
			osName = targetOSName;
		}else {
			osName = name;
		}
		if(isLog) logger.traceDetail("validateObjectStore: "+osName);
		ObjectStore os = null;
		os = getObjectStoreByName(osName);
		if (os == null) {
			logger.warn("getObjectStoreByName unexpectedly returned a null Object Store pointer: "+osName);
			return false;
		}
		if(isLog) logger.traceDetail("validated Object Store by name ("+osName+") : "+os.get_Id().toString());
		return true;			
	}

	/**
	 * Retrieves an object store object from the GCD
	 * 
	 * @param osName
	 * @return the object store, or null if it could not be loaded
	 */
    private static ObjectStore getObjectStoreByName(String osName) {
        ObjectStore os = null;
        try {
            // ZERO_ID is used as the domain Id when no domain exists yet.
            Id domainId = Id.ZERO_ID;
            if (GCD.domainExists())
                domainId = GCDHelper.getDomain().getId();
            DomainImpl dom = (DomainImpl)ObjectFactory.getInstance(CallState.getCallContext().getConnection(), "Domain", null,domainId, null);
            os = Factory.ObjectStore.fetchInstance(dom, osName, null);
            if (os == null) {
                logger.warn("Factory.ObjectSTore.fetchInstance unexpectedly returned a null Object Store pointer: "+osName);
            }
        } catch (Throwable t) {
            logger.error("ObjectStore ("+osName+") failed to load: "+t.getLocalizedMessage(), t);
        }
        return os;
    }

	/**
	 * Validates the storage area denoted by the supplied storage area id for the target object store
	 * as a destination for move content
	 * @param targetSAID The storage area to validate
	 * @param targetOS The target object store name to look for the storage area within to validate it
	 * @return boolean true if the storage area is valid for move content, false otherwise
	 */
	protected static boolean validateTargetStorageAreaForMoveContent(Id targetSAID, String targetOS) {
		boolean isValid = false;
		try {
			if (null == targetOS) {
				logger.warn( "Could not validate the target storage area for move content because the object store was null");
				return isValid;
			}
			if(null == targetSAID) {
				logger.warn("Could not validate the target storage area for move content because the storage area ID was null");
			}
			else {
				// If the store cannot be loaded, the null dereference that follows is caught below
				// and the result is false.
				ObjectStore os = getObjectStoreByName(targetOS);
				
				StorageArea sa = null;
				StorageAreaCache saCache = StorageAreaCache.getStorageAreaCacheForObjectStore(os.get_Id());
				sa = saCache.getStorageArea(targetSAID);
				if (null == sa) {
					logger.warn("Could not validate the target storage area for move content because no storage area exists for Id: "+targetSAID+" in "+targetOS);
				}
				else {
					// Only an OPEN area qualifies. A fixed area is further rejected when its
					// device is an IICE or CMOD device; any other area is valid.
					if( !ResourceStatus.OPEN.equals(sa.get_ResourceStatus())) {
						logger.warn("Could not validate the target storage area for move content because the current status is not open");
					}
					else {
						//check if storage area is an IICE or CMOD FA
						if(sa instanceof FixedStorageArea){
							FixedStorageArea fsa = (FixedStorageArea)sa;
							//get backer FCD
							Id fcdId = fsa.get_FixedContentDevice().get_Id();
							Id domainId = Id.ZERO_ID;
							if (GCD.domainExists())
								domainId = GCDHelper.getDomain().getId();
							DomainImpl dom = (DomainImpl)ObjectFactory.getInstance(CallState.getCallContext().getConnection(), "Domain", null, domainId, null);
							FixedContentDevice fcd = Factory.FixedContentDevice.fetchInstance(dom, fcdId, null);
							if(fcd == null){
								logger.warn("Factory.FixedContentDevice.fetchInstance unexpectedly returned a null pointer for: "+fcdId );
							}
							if(fcd instanceof IICEFixedContentDevice || fcd instanceof CMODFixedContentDevice){
								logger.warn("The target storage area, Id = " + targetSAID.toString() + " is a Fixed Storage Area that is associated with an IICEFixedContentDevice or a CMODFixedContentDevice and is therefore not valid for move content");
							}else{
								isValid = true;							
							}
						}
						else {
							isValid = true;
						}						
					}
				}
			}
		}
		catch(EngineRuntimeException erte) {
			logger.logError(erte);
		}
		catch(Throwable t) {
			logger.error("validateTargetStorageAreaForMoveContent() raised an unexpected exception",t);
		}
		return isValid;
	}			

	/**
	 * Validates the supplied storage policy and if valid, returns an Id of the backing storage area 
	 * for that storage policy for move content operations.  The backing storage area must be
	 * valid for move content
	 * @return The Id of the backing Storage Area upon success or null on failure
	 */
	protected static Id validateTargetStoragePolicyForMoveContent(Id targetSPID, String targetOS) {
		Id said = null;
		try {
			if (targetOS == null) {
				logger.warn( "Could not validate the target storage policy for move content because the object store was null");
				return said;
			}
			if(null == targetSPID) {
				logger.warn("Could not validate the target storage policy for move content because the storage policy ID was null");
			}
			else  {
				ObjectStore os = getObjectStoreByName(targetOS);
				StoragePolicy sp = null;
				StoragePolicyCache spCache = StoragePolicyCache.getStoragePolicyCacheForObjectStore(os.get_Id());
				if( null == spCache.getStoragePolicy(targetSPID)) {
					logger.warn("Could not validate the target storage policy for move content because no storage policy exists for Id: "+targetSPID+" in "+targetOS);
				}
				
				// The policy's backing area must itself pass the storage area checks. Otherwise
				// null is returned.
				StorageAreaImpl sa = ContentStorage.getStorageAreaFromPolicyIdNoException(os.get_Id(), targetSPID);
				if( true == validateTargetStorageAreaForMoveContent(sa.get_Id(), targetOS)) said= sa.get_Id();
			}
		}
		catch(EngineRuntimeException erte) {
			logger.logError(erte);
		}
		catch(Throwable t) {
			logger.error("validateTargetStoragePolicyForMoveContent() raised an unexpected exception",t);
		}
		return said;
	}		
	
	
	/**
	* Creates a new document object to be initialized/saved before check-in
	*
	* @param objectId	The source object Id (i.e. the Document UUID or Version Series UUID)
	* @param versionSeriesId If not null, this is the Id of the Version Series to create the document in
	*/	
	public void create(
		Id objectId,
		Id versionSeriesId)
	{
		ObjectStore os = getObjectStore(targetOSName);
		if(isLog){
			logger.traceDetail("creating an instance of "+targetClassName);
		}
		theDoc = (DocumentImpl) EngineObjectFactory.createInstance(targetClassName, (ObjectStoreImpl)os, objectId, null);

		//Set the version series ID on the create pending action if one was supplied
		if (null != versionSeriesId){
			// The version series Id goes on the Create action as a string, so the new document
			// joins that series instead of starting its own.
			PendingAction pa = theDoc.getPendingAction(Create.class);
			pa.putValue("versionSeriesId", versionSeriesId.toString());
		}
		
		// The object Id string is kept as the last-resort containment name when filing.
		defaultContainmentName = objectId.toString();
	}
	
	/**
	 * Loads a document as writable given a target doc Id
	 * 
	 * @param objectId The Id of the document to load
	 * @param cachedObjs A lookup table for retaining objects across federation operations;
	 *			if non-null, this will be searched first before doing a load
	 * @return True if document was loaded, false if it did not exist (the owner object will be set to the loaded doc)
	 */
	public boolean load(
		Id objectId,
		CFSRecentObjects cachedObjs)
	{
		boolean loaded = false;
		String className = "Document";
		if(isLog){
		logger.traceDetail("loading docid: "+objectId.toString()+" using class: "+className);
		}
		
		if (cachedObjs != null) {
			theDoc = cachedObjs.getDoc(objectId);
			if (theDoc != null) {
				if(isLog){
					logger.traceDetail("obtained document via recent objects cache: "+objectId.toString());
					
				}
				if (PCH.isRunning) {
					Event evt = PCH.lookupEventByServerCategory("CFS Import Agent", pchGroupName, "Document objects retrieved from cache");
					// On a cache hit the document is neither refreshed nor fetched with the
					// move-content filter. Its state is whatever it was when it was cached.
					evt.recordEvent(1);
				}
				existingDocument = true;
				return true;	// we already have it, assume that it hasn't changed
			}
		}
		
		Duration elp = null;
		if (PCH.isRunning) {
			elp = PCH.lookupDurationByServerCategory("CFS Import Agent", pchGroupName, "Federated Documents Loaded", "Duration");
			elp.start();
		}
		ObjectStore os = getObjectStore(targetOSName);
		// If moving content, also fetch the storage area and its fixed content device reference
		try {	
			theDoc = (DocumentImpl) EngineObjectFactory.getInstance(className, objectId, (ObjectStoreImpl)os);	
			if (requestIncludesMoveContent) {
				PropertyFilter pf = new PropertyFilter();
				pf.setMaxRecursion(1);
				// The first argument is the recursion depth. StorageArea is fetched two levels
				// deep and FixedContentDevice one level, so that moveContent can read the area and
				// its device Id from the loaded document without another round trip.
				pf.addIncludeProperty(2, null, null, "StorageArea", null);
				pf.addIncludeProperty(1, null, null, "FixedContentDevice", null);
				pf.addIncludeType(0, null, null, FilteredPropertyType.ANY, null);
				theDoc.refresh(pf);
			}
			else {
				theDoc.refresh();
			}
			loaded = true;
		}
		catch (EngineRuntimeException ere) {
			// Only "not found" is turned into a false return; every other engine error is rethrown
			// to the caller.
			if (ere.getExceptionCode() != com.fentanix.api.exception.ExceptionCode.E_OBJECT_NOT_FOUND) {
				throw ere;
			}
			loaded = false;
		}
		
		if (loaded) {
			existingDocument = true;
			// Add the object to the cache
			if (cachedObjs != null) {
				cachedObjs.addDoc(theDoc);
				if(isLog){
					logger.traceDetail("document added to recent objects cache: "+objectId.toString());
	}
			}
		}
		
		if (PCH.isRunning) {
			if (loaded) {
				if (elp != null) {
					elp.stop(true);
				}
			}
			else {
				Event evt = PCH.lookupEventByServerCategory("CFS Import Agent", pchGroupName, "Federated Documents Not Loaded");
				evt.recordEvent(1);
			}
		}
		
		return loaded;
	}

	/**
	* Returns whether the document is the current version
	*/
	public boolean isCurrentVersion() {
		Boolean bv = theDoc.get_IsCurrentVersion();
		return bv.booleanValue();
	}

	/**
	* If the document has an outstanding reservation, this method will return the Id of the reservation
	*/
	public Id getReservationId(){
		if (theDoc.get_IsReserved()){
			DocumentImpl resv = (DocumentImpl) theDoc.get_Reservation();
			if (resv != null) {
				return resv.get_Id();
			}
		} 
		return null;
	}

	/** 
	* Deletes a document that is in the checked-out state.
	* Returns true if the doc was deleted, false otherwise
	*/
	public boolean deleteCheckedoutDoc()
	{
		if (logger.isDetailTraceEnabled()){
		logger.traceDetail("deleteCheckedoutDoc, id=" + theDoc.get_Id()+", isReservation="+theDoc.isReservation()); }
		if (theDoc.isReservation()){
			Id id = theDoc.get_Id();
			theDoc.delete();
			// The save commits the delete. Only a reservation is ever deleted here; for any other
			// document, false is returned and nothing is sent.
			theDoc.save(RefreshMode.REFRESH);
			if (logger.isDetailTraceEnabled()){
			logger.traceDetail("deleteCheckedoutDoc, deleted document in the reservation state: "+id); }
			
			return true;
		} 
		return false;
	}
	
	/**
	* Returns the id of the document
	*/
	public Id get_Id(){
		return theDoc.get_Id();
	}
	
	/**
	* Checks out the document
	*<pre>
	* Note: If the "checkoutUsingReservationProperties" argument is false, then the Creator, DateCreated and
	*       ContentRetentionDate values of the request (if present) are passed along with the checkout.
	*
	* Note: If the "cachedObjs" argument is non-null, then the reservation document will be added to the cache.
	*
	* @param reservationId	The id to use for the reservation
	* @param checkoutUsingReservationProperties Whether or not to use the current checkout state properties or the difference file properties
	* @param cachedObjs A lookup table for retaining objects across federation operations;
	*</pre>
	*/
	public void checkout(Id reservationId, boolean checkoutUsingReservationProperties, CFSRecentObjects cachedObjs)
	{
		Duration elp = null;
		if (PCH.isRunning) {
			elp = PCH.lookupDurationByServerCategory("CFS Import Agent", pchGroupName, "Federated Documents Checked-out", "Duration");
			elp.start();
		}
		
		DocumentImpl d = theDoc;
		Properties ckProps = null;	// set user-defined properties to copy to the reservation
		// When reservation properties are used, only StorageArea is passed with the checkout.
		// Otherwise Creator, DateCreated and ContentRetentionDate come from the request, each only
		// when present.
		if (!checkoutUsingReservationProperties) {
			// Copy Creator, DateCreated and ContentRetentionDate from the request into the checkout properties
			HashMap propMap = docSpecifier.getPropertyMap();
			CFSPropertySpecifier creator = (CFSPropertySpecifier)propMap.get("Creator".toLowerCase());
			CFSPropertySpecifier dateCreated = (CFSPropertySpecifier)propMap.get("DateCreated".toLowerCase());
			CFSPropertySpecifier retentionDate = (CFSPropertySpecifier)propMap.get("ContentRetentionDate".toLowerCase());
			if (creator != null || dateCreated != null || retentionDate != null) {
				// Get the ClassInfo object for the document class (falling back to the target class)
				String className = d.getObjectReference().getClassIdentity();
				// An empty class identity falls back to the configured target class, as in the
				// other class lookups here.
				if ((className == null) || (className.length() == 0)) {
					className = targetClassName;
				}
				ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(targetOSName);
				ClassInfo classInfo = osc.getClassInfo(className);
			
				ckProps = new PropertiesImpl();
				if (creator != null) {
					PropertyInfo pInfo = classInfo.getPropertyInfo("Creator");
					populateScalarProperty(ckProps, pInfo, creator);
				}
				if (dateCreated != null) {
					PropertyInfo pInfo = classInfo.getPropertyInfo("DateCreated");
					populateScalarProperty(ckProps, pInfo, dateCreated);
				}
				if (retentionDate != null) {
					PropertyInfo pInfo = classInfo.getPropertyInfo("ContentRetentionDate");
					populateScalarProperty(ckProps, pInfo, retentionDate);
				}
			}
		}
		PropertyFilter pf = null;		
		// If moving content, also fetch the storage area and its fixed content device reference
		if (requestIncludesMoveContent) {
			pf = new PropertyFilter();
			pf.setMaxRecursion(1);
			pf.addIncludeProperty(2, null, null, "StorageArea", null);
			pf.addIncludeProperty(1, null, null, "FixedContentDevice", null);
			pf.addIncludeType(0, null, null, FilteredPropertyType.ANY, null);
		}
		
		//Set backing storage area for checkout
		FixedStorageArea fsa = getStorageAreaByFcdId(getObjectStore(targetOSName).get_Id() , srcFcdId);
		//add the properties if they are null
		if(null == ckProps){
			ckProps = new PropertiesImpl();
		}
		ckProps.putObjectValue("StorageArea", fsa);
					
		Checkout pa = new Checkout(	reservationId.toString(),
									ReservationType.EXCLUSIVE, 
									null,
									ckProps);
		d.addPendingAction(pa);
		d.save(RefreshMode.REFRESH, pf); 
		// Set the owner to the reservation and add it to the cache
		theDoc = (DocumentImpl) d.get_Reservation();

		if (PCH.isRunning) {
			if (elp != null) {
				elp.stop(true);
			}
		}
		
		if (cachedObjs != null) {
			cachedObjs.addDoc(theDoc);
			if(isLog){
				logger.traceDetail("reservation added to recent objects cache: "+theDoc.get_Id().toString());
	
			}
		}
	}
	
	/**
	 * Returns true if the document is a private reservation
	 */
	public boolean isReservation(){
		return theDoc.isReservation();
	}
	
	/**
	* Updates an existing document, or creates/checks in a document and performs commonly required operations
	*<pre>
	* If checking-in a document using the previous properties, then the user-defined properties of the request are not applied.
	* The major/minor version flag is specific to the check-in operation and is ignored in other cases
	*
	* Note: If the "cachedObjs" argument is non-null, then the saved document will be added to the cache unless it is
	*	filed into a folder.
	*
	*</pre>
	* @param identicalMetaChecksums 	Whether the checksums for the metadata are identical between the update request and the existing object. When this is true, the date/time is not compared
	* @param minorVersion Whether the doc should be checked-in as a minor version
	* @param checkinUsingPreviousProperties Whether the doc should be updated with the prevailing properties (true) or the properties submitted in the update request
	* @param lockdownContent Whether or not to lock-down the ownership of content to the request (i.e. ensure the hosted document cannot be deleted)
	* @param cachedObjs A lookup table for retaining objects across federation operations
	*/
	public void saveDocument(
		boolean identicalMetaChecksums,
		boolean minorVersion,
		boolean checkinUsingPreviousProperties,
		boolean lockdownContent,
		CFSRecentObjects cachedObjs,
		BaseMapping externalMapping) {
		
		// Indicate whether the update was skipped. If this doc does not yet exist, then this is ignored
		// This flag will be set below
		propUpdateSkippedOnDate = false;
		// This is read once, before the check-in, because after the check-in the document is no
		// longer a reservation.
		boolean isReservation = theDoc.isReservation();
		
		// Get timers *before* we actually do ANY work
		Duration elpCheckin = null;
		Duration elpUpdate = null;
		Duration elpCreate = null;
		
		// The timers are started before any work and stopped only when the method returns
		// normally, so a failed save records no duration.
		if (PCH.isRunning) {
			if (existingDocument) {
				if (isReservation) {
					elpCheckin = PCH.lookupDurationByServerCategory("CFS Import Agent", pchGroupName, "Federated Documents Checked-in", "Duration");
					elpCheckin.start();
				}
				else {
					elpUpdate = PCH.lookupDurationByServerCategory("CFS Import Agent", pchGroupName, "Federated Documents Updated", "Duration");
					elpUpdate.start();
				}
			}
			else {
				elpCreate = PCH.lookupDurationByServerCategory("CFS Import Agent", pchGroupName, "Federated Documents Created", "Duration");
				elpCreate.start();
			}
		}
		
		// fileInFolder will be set if we are filing a new document into a folder in this request
		boolean fileInFolder = false;
		
		// An existing, non-reserved document only gets its user properties updated: no content, no
		// check-in and no folder filing. Every other case (a new document, or a reservation) goes
		// through the create/check-in branch below.
		if (true == existingDocument && false == isReservation) {	// Update properties for an existing document (never update a reservation version)
			Date d1 = theDoc.get_DateLastModified();	// The date last modified property is read for the hosted document
			Date d2 = getDateLastModifed(docSpecifier);	// The date last modified property is read for the federated document being processed
			// A null request date disables the date check, so the update is applied whenever the
			// checksums differ.
			if (d2 == null) {
				logger.traceDetail(dateLastModifiedName+" is null in federation request, not checking date: "+theDoc.get_Id());
			}
			
			if (false == identicalMetaChecksums) {
				// Update the user defined properties of the document only if forced, if DateLastModified is absent in the federation request or the 
				// hosted version is older than the federation
				// Note that no other system properties are updated.
				if (true == forceFederatedUpdates || (d2 == null) || d1.before(d2)) {
					updateUserProperties(theDoc, docSpecifier);
					theDoc.save(RefreshMode.NO_REFRESH);
				}
				else {
					propUpdateSkippedOnDate = true;
					if(isLog){
						logger.traceDetail("Metadata not updated because the target document has been updated more recently ("+d1.toString()+" vs "+d2.toString()+")");
					}
				}
			}
			else {
				if(isLog){logger.traceDetail("Metadata not updated because checksum was equal");}
			}
		}
		else {	// create (possibly checked out) or check-in a reservation to a hosted version
				// New documents (not reservations) are filed into the target folder
				if (false == isReservation){
					fileInFolder = true;
				}
				
				// When uploadContent has already run, the uploaded content and its storage area
				// are kept. Neither the storage area nor the content elements are replaced here.
				if ( contentUploaded == false && false == isReservation) {
					//add backing storage area for new documents
					theDoc.set_StorageArea(getStorageAreaByFcdId(getObjectStore(targetOSName).get_Id(), srcFcdId));
				}
			
				// Ensure owner is reset to null on create or checkin
				theDoc.set_Owner(null);
				
				if ( false == checkinUsingPreviousProperties ){			
					// Set the user properties as well, these are writable on create/checkin
					updateUserProperties(theDoc, docSpecifier);
				}
					
				// Create content elements referring to the federated content and assign them to the document
				if ( contentUploaded == false ){	
					ContentElementList contentList = Factory.ContentElement.createList();
					CFSContentElementSpecifier[] ces = docSpecifier.getContentElements();
					if (ces.length > 0){
						for(int i=0;i<ces.length;i++){
							// Build the capture source string which identifies the source of the content
							String captureSourceStr = null;
							// For example, with prefix "P", URN "U" and content Id "2" the capture
							// source is "PU&2". Without a content Id it is "PU". Every element of
							// one document shares the same string apart from that suffix.
							if (ces[i].getContentId() == null) {
								captureSourceStr = captureSourcePrefix + docSpecifier.getUrn();
							}
							else {
								captureSourceStr = captureSourcePrefix + docSpecifier.getUrn() +"&"+ces[i].getContentId();
							}
							
							if(isLog){
								logger.traceDetail("federated content ref = "+captureSourceStr);
							}
							
							ContentElement ce = null;
							if( !docSpecifier.getIsOffLineContent() ){
								ce = Factory.ContentTransfer.createInstance();								
								ContentTransfer contentXfer = (ContentTransfer)ce;
								ce.getProperties().putValue("Content", captureSourceStr);
								// Retrieval name
								String retrievalName = ces[i].getRetrievalName();
								if (retrievalName != null) {
									contentXfer.set_RetrievalName(retrievalName);
									if(isLog){
										logger.traceDetail("retrievalName set to: "+retrievalName);
									}
								}
							} else {
								ce = Factory.ContentReference.createInstance();
								ContentReference contentRef = (ContentReference) ce;
								String contentLocation = ces[i].getContentLocation();
								if( contentLocation != null ){
									contentRef.set_ContentLocation(contentLocation);
									if(isLog){
										logger.traceDetail("Content is off line. ContentLocation set to: "+contentLocation);
									}
								}
								else{
									//Set captureSourceStr
									contentRef.set_ContentLocation(captureSourceStr);
									if(isLog){
										logger.traceDetail("Content is off line. ContentLocation set to: "+captureSourceStr);
									}
								}
							}
							// MIME TYPE	
							String mimeType = ces[i].getMimeType();
							// An explicit null MIME type is written as an empty string on this
							// path. A missing MIME type is left unset on a ContentTransfer, but
							// defaults to application/octet-stream on a ContentReference.
							if(ces[i].getIsMimeTypeExplicitlyNull()){
								ce.set_ContentType("");
								if(isLog){
									logger.traceDetail("ContentType set explicitly to Null");
								}
							} else if (mimeType != null) {
								ce.set_ContentType(mimeType);
								if(isLog){
									logger.traceDetail("ContentType set to: "+mimeType);
								}
							}
							else {
								if (ce instanceof ContentReference){
									ce.set_ContentType("application/octet-stream");
								}
							}
							contentList.add(ce);
						}				
					}
					else {	// No content elements, so the document is created without content
						if (logger.isDetailTraceEnabled()){
							logger.traceDetail("creating document with zero content elements");
						}
					}
					theDoc.set_ContentElements(contentList);
				}
				// Check in as a minor version if requested, otherwise as a major version
				CheckinType checkinType = CheckinType.MAJOR_VERSION;
				if (minorVersion) {
					checkinType = CheckinType.MINOR_VERSION;
				}

				theDoc.checkin(AutoClassify.DO_NOT_AUTO_CLASSIFY, checkinType);

				// Lock down content to federator if the caller has requested it
				if (lockdownContent) {
					theDoc.takeFederatedOwnership();
				}

				// Add the external identity if an external repository is mapped
				ExternalRepository repo = externalMapping.getExternalRepositoryInstance();
				if (repo != null) {
					String objectIdent = (versionSeriesUrn);
					String replData = (captureSourcePrefix + docSpecifier.getUrn());
					
					// The external identity payload is the prefix plus URN encoded in the
					// configured charset, or in the JVM default charset when none is configured.
					// An unknown charset name fails the whole save.
					String charsetname = 
					 ConfigValueLookup.getValue("Content.CFS.CharsetName", Charset.defaultCharset().name());
					
					byte[] data=null;
					try {
						data = replData.getBytes(charsetname);
					}
					catch (UnsupportedEncodingException e) {
						throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED, null,
								ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
								new Object[] { "Unsupported Encoding: " + charsetname });	
					}

					ReplicationUtil.addExternalIdentity(theDoc, repo, objectIdent, data);
					if(isLog){
						logger.traceDetail("addExternalIdentity for Document: "+theDoc.toString());
					}
				}
				
				// A refresh is requested only when there is a cache, so that the cached object
				// holds the saved server state.
				RefreshMode refresh = RefreshMode.NO_REFRESH;
				if (cachedObjs != null) {
					refresh = RefreshMode.REFRESH;
				}
				theDoc.save(refresh);
				
				// Add the new doc to the cache unless we've filed it to a folder
				if (cachedObjs != null) {
					// A document filed into a folder in this call is never cached. Other new
					// documents and checked-in reservations are cached.
					if (fileInFolder && targetFolder != null) {
						if(isLog){
							logger.traceDetail("didn't add document recent objects cache due to file-in-folder: "+theDoc.get_Id().toString());
	
						}
					}
					else {
						cachedObjs.addDoc(theDoc);
						if(isLog){
							logger.traceDetail("document added to recent objects cache: "+theDoc.get_Id().toString());
						}
					}
				}
			
		}
		
		// If required, then file the object into a folder
		if (fileInFolder && targetFolder != null) {
			ObjectStore os = getObjectStore(targetOSName);
			Folder f = (FolderImpl) EngineObjectFactory.getInstance("Folder", targetFolder, (ObjectStoreImpl)os);
			f.refresh();
			
			String containmentName = docSpecifier.getContainmentName();
			// The containment name falls back to the name, then document title, then document id
			if (null == containmentName) {
				if( theDoc.getProperties().isPropertyPresent("Name") && theDoc.get_Name().length() != 0 ){
					containmentName = theDoc.get_Name();
				}
				else if( theDoc.getProperties().isPropertyPresent("DocumentTitle") ){
					containmentName = theDoc.getProperties().getStringValue("DocumentTitle");
				}
				else if( theDoc.getProperties().isPropertyPresent("Id") ){
					if(isLog){logger.traceDetail("Setting the containment name to the document ID. Note: this probably means that there is no mapping for the DocumentTitle property");}
					containmentName = theDoc.get_Id().toString();
				}				
			}
			
			// strip invalid characters from the containment name
			containmentName = stripInvalidChars(containmentName);

			// set the containment name to the default value set on create if the containment name is still null or empty
			if ((null == containmentName) || (containmentName.length() == 0)) {
				if(isLog){logger.traceDetail("Setting the containment name to the default value. Note: this probably means that there is no mapping for the DocumentTitle property");}
					containmentName = defaultContainmentName;
			}
			
			DynamicReferentialContainmentRelationshipImpl drcr = (DynamicReferentialContainmentRelationshipImpl) EngineObjectFactory.createInstance("DynamicReferentialContainmentRelationship", (ObjectStoreImpl)os, null, null);
			drcr.set_ContainmentName(containmentName);
			drcr.set_Head(theDoc);
			drcr.set_Tail(f);
			PendingAction pa = drcr.getPendingAction(Create.class);						  
			// autouniquecontainmentname is set so that a name already present in the folder does
			// not fail the filing.
			pa.putValue("autouniquecontainmentname", Boolean.valueOf(true));
			drcr.save(RefreshMode.NO_REFRESH);
		}
		
		// Stop all *active* timers as we have been a successful create/update
		if (PCH.isRunning) {
			if (existingDocument) {
				if (isReservation) {
					if (elpCheckin != null) {
						elpCheckin.stop(true);
					}
				}
				else {
					if (elpUpdate != null) {
						elpUpdate.stop(true);
					}
				}
			}
			else {
				if (elpCreate != null) {
					elpCreate.stop(true);
				}
			}
		}
	}

	/**
	 * Get and set the configured object store reference
	 */
	public ObjectStore getObjectStore(String name){
		// The first store loaded is kept for the life of this object. Once it is set, the name
		// argument is ignored.
		if(null == theObjectStore){
			String osName = null;
			if (name == null) {
				osName = targetOSName;
			}else {
				osName = name;
			}
					
			theObjectStore = getObjectStoreByName(osName);
		}
		return theObjectStore;
	}
	
	//private helpers
	/**
	 * Returns the date last modifed from a CFS version specifier
	 */
	protected static Date getDateLastModifed(CFSDocVersionSpecifier dvs){
		
		Date dateLastModified = null;
		// The key is the lower-cased name. The value is parsed as epoch milliseconds; a
		// non-numeric value fails as an invalid date format.
		CFSPropertySpecifier ps = (CFSPropertySpecifier)dvs.getPropertyMap().get(dateLastModifiedName);
		if(ps != null){
			try {
				dateLastModified = new Date((Long.valueOf(ps.getValue(0))).longValue());
			} catch (NumberFormatException e) {
				throw new EngineRuntimeException(
						e,
						com.fentanix.api.exception.ExceptionCode.E_BAD_VALUE,
						null, 
						com.fentanix.apiimpl.exception.ExceptionContext.CONTENT_CFS_METADATA_INVALID_DATE_FORMAT, 
						new Object[] { dateLastModifiedName,
								ps.getValue(0) });	
			}
		}
		return dateLastModified;
	}
	
	/**
	 * Iterates over the properties of the document class and sets each one present in the request
	 * 
	 * @param d The document for which user properties are to be updated 
	 * @param docSpecifier The document version specifier
	 */
	private void updateUserProperties(Document d, CFSDocVersionSpecifier docSpecifier){
		// Compute static flags on whether certain settability types can be updated
		// Only allow settable-only-on-create types to be set on create
		boolean ignoreSettableOnCreate = existingDocument;
		
		// Note that we will allow settable-before-checkin to be copied to a reservation.
		boolean ignoreSettableBeforeCheckin = (existingDocument && !theDoc.isReservation());

		// Given the class, get the property information; Iterate over the properties and copy them all if present
		String className = d.getObjectReference().getClassIdentity();
		
		if( (className == null) || (className.length() == 0) ){
	
			className = targetClassName;
		}
		if(isLog){logger.traceDetail ("Updating user defined properties on federated document: "+" classname: "+className);
		}
		HashMap propMap = docSpecifier.getPropertyMap();
		
		ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(targetOSName);
		ClassInfo classInfo = osc.getClassInfo(className);

		int numProps = classInfo.getNumProperties();
		
		// Loop through all properties, and skip any that we can't copy
		for (int i=0; i<numProps; i++) {
			PropertyInfo pInfo = classInfo.getPropertyInfo(i);
			String symbolicName = pInfo.getSymbolicPropertyName();
			String lcPropertyName = symbolicName.toLowerCase(); 
			// A mapped name replaces the symbolic name as the lookup key into the request. Keys
			// are compared in lower case, so "DocumentTitle" and "documenttitle" find the same
			// entry.
			String lookupName = externalMapping.lookupPropertyName(targetOSName,className, lcPropertyName);
			if (lookupName != null) {
				lcPropertyName = lookupName.toLowerCase();
				if (isLog) logger.traceDetail("translated symbolic property name: " + symbolicName + " to: " + lcPropertyName);
			}
			CFSPropertySpecifier ps = (CFSPropertySpecifier)propMap.get(lcPropertyName);
			if(ps != null){
				
				if(isLog){logger.traceDetail("CFSPropertySpecifier.getName(): "+ps.getName());
				}
				// A required property that is not copied to reservations is only logged. It is
				// still written below.
				if(pInfo.isCopyToReservation() == false)
				{
					if(pInfo.isValueRequired() == true)
					{
						logger.warn("required property [" + symbolicName + "] is defined as not copied to reservation (document class: " + className + ")"); 
					}
				
				}
				
				// Object and binary data types not allowed
				int tid = pInfo.getDataType();
				
				// Data types 7 and 1 (object and binary) and enumeration cardinality are never
				// copied from the request.
				if (tid == 7) {
					if(isLog){
						logger.traceDetail("Ignoring object property: " + ps.getName());
					}
				} 
				else if (tid == 1) { // Ignore binary properties
					if(isLog){
						logger.traceDetail("Ignoring binary property: " + ps.getName());
					}
				} else {
					// Ignore enumeration properties
					Cardinality card = pInfo.getCardinality();
					if(card == Cardinality.ENUM){
						if(isLog){
							logger.traceDetail("Ignoring object enumeration property: " + ps.getName());
						}
					}
					else{
					
						// Ignore read-only properties, and settable-only-on-create properties if this is an update
						if (pInfo.getSettability() == 3){
							// ContentRetentionDate is a special case read-only property, propagated only on create.
							boolean ignoreReadOnlyProperty = true;
							if (!existingDocument && symbolicName.compareToIgnoreCase("ContentRetentionDate") == 0){
								ignoreReadOnlyProperty = false;
							}
							if (ignoreReadOnlyProperty) {
								if(isLog){
									logger.traceDetail("ignore read-only property: " + symbolicName);
								}
								continue;
							}
							else {
								if(isLog){
									logger.traceDetail("apply special case read-only property: " + symbolicName);
								}							
							}
						}
						// Settability 2 is skipped on any existing document, and settability 1
						// only on an existing non-reservation. A reservation can therefore still
						// receive settable-before-checkin values.
						if(ignoreSettableOnCreate && pInfo.getSettability() ==  2){
							if(isLog){
								logger.traceDetail("Ignoring SETTABLE_ONLY_ON_CREATE property: " + ps.getName());
							}
						}
						else if(ignoreSettableBeforeCheckin && pInfo.getSettability() ==  1){
							if(isLog){
								logger.traceDetail("Ignoring SETTABLE_ONLY_BEFORE_CHECKIN property: " + ps.getName());
							}
						}
						else if(true == ps.isExplicitlyNull() && pInfo.getSettability() ==  0) { // set a property to null						
							// The cast only picks a putValue overload; the value stored is null.
							d.getProperties().putValue(symbolicName, (Integer) null);		
						}						
						else {
							if(card == Cardinality.LIST){
								populateListProperty(d.getProperties(),pInfo,ps);
							}
							else{
								populateScalarProperty(d.getProperties(),pInfo,ps);
							}
						}
					}
				} 
			}
		}
	}

	/**
	 * Materializes P8 list objects based on data in the specifier object.  This method processes each
	 * of the values from the specifier object and places their translated values into the appropriate 
	 * list type.  Values are translated from string to long, date, etc. depending upon the type.  
	 *
	 * <p>
	 * Lists retain the order of their values, so you can get the values out in the same order in which they were added. 
	 *
	 * @param props The property set to be populated (the set that gets saved with the object)
	 * @param pInfo The P8CE property metadata from the object store cache
	 * @param ps The CFS property specifier object representing the incoming request for one property
	 */
	private void populateListProperty(Properties props, PropertyInfo pInfo, CFSPropertySpecifier ps){
		int tid = pInfo.getDataType();
		int numVals = ps.getCount();

		Object o = null;
		
		// Loop through the values by index (null values are skipped)
		for (int j=0; j<numVals; j++) {
			// Get the indexed value
			String propValAsString = ps.getValue(j);
			
			if (propValAsString == null) {
				if(isLog){logger.traceDetail("ignoring null property: " + ps.getName());
				}
			}
			else {
				// Create an appropriately typed list object and populate it using the standard P8CE add APIs
				switch(tid) {
				case 2:
					if (o == null) o = Factory.BooleanList.createList();		
					try{((BooleanList)o).add(Boolean.valueOf(propValAsString));}
					catch(RuntimeException rte){
						throw new EngineRuntimeException(
								rte,
								com.fentanix.api.exception.ExceptionCode.E_BAD_VALUE,
								null
							);
					}
					break;
				case 3:
					if (o == null) o = Factory.DateTimeList.createList(); 
					Date dateVal = null;
					try {
						String format = ps.getFormat();
						if(format != null){
							// Only the default format string reuses the cached parser. Any other
							// format builds a new SimpleDateFormat for each value.
							if(format.compareTo(this.defaultDateFormat) == 0){//use pre-configured format object
								dateVal = dateParser.parse(propValAsString);
							} else {//create a new object for this format
								DateFormat dtParser = new SimpleDateFormat(format);
								dateVal = dtParser.parse(propValAsString);
							}
						}
						else dateVal = new Date((Long.valueOf(propValAsString)).longValue());
					} catch (NumberFormatException e) {
						throw new EngineRuntimeException(
									e,
									com.fentanix.api.exception.ExceptionCode.E_BAD_VALUE,
									null, 
									com.fentanix.apiimpl.exception.ExceptionContext.CONTENT_CFS_METADATA_INVALID_DATE_FORMAT, 
									new Object[] { ps.getName(),
											propValAsString });	
					} catch (ParseException pe) {
						throw new EngineRuntimeException(
								pe,
								com.fentanix.api.exception.ExceptionCode.E_BAD_VALUE,
								null, 
								com.fentanix.apiimpl.exception.ExceptionContext.CONTENT_CFS_METADATA_INVALID_DATE_FORMAT, 
								new Object[] { ps.getName(),
										propValAsString });
					}
					try{((DateTimeList)o).add(dateVal);}
					catch(RuntimeException rte){
						throw new EngineRuntimeException(
								rte,
								com.fentanix.api.exception.ExceptionCode.E_BAD_VALUE,
								null
							);
					}
					break;				
				case 4:
					if (o == null) o = Factory.Float64List.createList();
					// Strip the delimiters
					String processedPropValue = propValAsString.replaceAll(",","");
			
					try{((Float64List)o).add(Double.valueOf(processedPropValue));}
					catch(RuntimeException rte){
						throw new EngineRuntimeException(
								rte,
								com.fentanix.api.exception.ExceptionCode.E_BAD_VALUE,
								null
							);
					}
					break;
				case 5:
					if (o == null) o = Factory.IdList.createList();
					try{((IdList)o).add(new Id(propValAsString));}
					catch(RuntimeException rte){
						throw new EngineRuntimeException(
								rte,
								com.fentanix.api.exception.ExceptionCode.E_BAD_VALUE,
								null
							);
					}
					break;
				case 6:
					if (o == null) o = Factory.Integer32List.createList();
					// Strip the delimiters
					processedPropValue = propValAsString.replaceAll(",","");
					try{((Integer32List)o).add(Integer.valueOf(processedPropValue));}
					catch(RuntimeException rte){
						throw new EngineRuntimeException(
								rte,
								com.fentanix.api.exception.ExceptionCode.E_BAD_VALUE,
								null
							);
					}
					break;
				case 8:
					if (o == null) o = Factory.StringList.createList();
					if(ps.getUrlEncoding()){
						try {
							String decoded = URLDecoder.decode(propValAsString, "UTF-8");
							// Decoded strings are trimmed. Strings that are not URL-encoded keep
							// their surrounding whitespace.
							propValAsString = decoded.trim();
						} catch (UnsupportedEncodingException e) {
							logger.error("URLDecoder failed to decode property: "+propValAsString);
							throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CFS_METADATA_PARSE_ERROR, null);
						}
					}
					//put decoded value or original string
					try{((StringList)o).add(propValAsString);}
					catch(RuntimeException rte){
						throw new EngineRuntimeException(
								rte,
								com.fentanix.api.exception.ExceptionCode.E_BAD_VALUE,
								null
							);
					}
					break;
				default:
					if(isLog){
						logger.traceDetail("invalid datatype: " + tid);
					}
					throw new EngineRuntimeException(com.fentanix.api.exception.ExceptionCode.E_BAD_VALUE);
				}
			}
		}
		
		// Put the remote property in its place
		switch(tid) {
		case 2:
			props.putValue(pInfo.getSymbolicPropertyName(), (BooleanList)o);
			break;
		case 3:
			props.putValue(pInfo.getSymbolicPropertyName(), (DateTimeList)o); 
			break;				
		case 4:
			props.putValue(pInfo.getSymbolicPropertyName(), (Float64List)o);
			break;
		case 5:
			props.putValue(pInfo.getSymbolicPropertyName(), (IdList)o);
			break;
		case 6:
			props.putValue(pInfo.getSymbolicPropertyName(), (Integer32List)o);
			break;
		case 8:
			props.putValue(pInfo.getSymbolicPropertyName(), (StringList)o);
			break;
		default:
			if(isLog){
				logger.traceDetail("invalid datatype: " + tid);
			}
			throw new EngineRuntimeException(com.fentanix.api.exception.ExceptionCode.E_BAD_VALUE);
		}
	}
	
	/**
	 * Materialize P8 properties based on data in the specifier object.  Values are translated from string to long, date, etc. depending
	 * upon the type.
	 * 
	 * @param props The property set to be populated (the set that gets saved with the document)
	 * @param pInfo The P8CE property metadata from the object store cache
	 * @param ps The CFS property specifier object representing the incoming request for one property
	 */
	private void populateScalarProperty(Properties props, PropertyInfo pInfo, CFSPropertySpecifier ps) {
		// Copy the property using the correct datatype
		if (ps.getCount() > 1) {
		}
		// Only the first value is used for a scalar; any further values are ignored. A null first
		// value leaves the property untouched instead of clearing it.
		String propValAsString = ps.getValue(0);	// # 0 associated with the scalar, ignore other values

		if (propValAsString == null) {
			if (isLog) logger.traceDetail("ignoring null property: " + ps.getName());
			return;
		}
		
		if(isLog){
			logger.traceDetail("populateScalarProperty: " + ps.getName()+"["+propValAsString+"]");
		}
		String symbolicName = pInfo.getSymbolicPropertyName();
		int tid = pInfo.getDataType();
		switch(tid) {
		case 2:
			props.putValue(symbolicName, Boolean.valueOf(propValAsString));
			break;
		case 3:
			Date dateVal = null;
			try {
				String format = ps.getFormat();
				if(format != null){
					if(format.compareTo(this.defaultDateFormat) == 0){//use pre-configured format object
						dateVal = dateParser.parse(propValAsString);
					} else {//create a new object for this format
						DateFormat dtParser = new SimpleDateFormat(format);
						dateVal = dtParser.parse(propValAsString);
					}
				}
				else dateVal = new Date((Long.valueOf(propValAsString)).longValue());
			} catch (NumberFormatException e) {
				throw new EngineRuntimeException(
						e,
						com.fentanix.api.exception.ExceptionCode.E_BAD_VALUE,
						null, 
						com.fentanix.apiimpl.exception.ExceptionContext.CONTENT_CFS_METADATA_INVALID_DATE_FORMAT, 
						new Object[] { symbolicName,
								propValAsString });	
			} catch (ParseException pe) {
				throw new EngineRuntimeException(
						pe,
						com.fentanix.api.exception.ExceptionCode.E_BAD_VALUE,
						null, 
						com.fentanix.apiimpl.exception.ExceptionContext.CONTENT_CFS_METADATA_INVALID_DATE_FORMAT, 
						new Object[] { symbolicName,
								propValAsString });
			}
			props.putValue(symbolicName, dateVal);
			break;				
		case 4:
			// Strip the delimiters
			String processedPropValue = propValAsString.replaceAll(",","");
	
			try {
				props.putValue(symbolicName, Double.valueOf(processedPropValue));
			} catch (NumberFormatException e) {
				throw new EngineRuntimeException(
					e,
					com.fentanix.api.exception.ExceptionCode.E_BAD_VALUE,
					null
				);
			}
			break;
		case 5:
			try {
				props.putValue(symbolicName, new Id(propValAsString));
			} catch (EngineRuntimeException e) {
				throw new EngineRuntimeException(
					e,
					com.fentanix.api.exception.ExceptionCode.E_BAD_VALUE,
					null
				);
			}
			break;
		case 6:
			// Strip the delimiters
			processedPropValue = propValAsString.replaceAll(",","");
			try {
				props.putValue(symbolicName, Integer.valueOf(processedPropValue));
			} catch (NumberFormatException e) {
				throw new EngineRuntimeException(
					e,
					com.fentanix.api.exception.ExceptionCode.E_BAD_VALUE,
					null
				);
			}
			break;
		case 8:
			if(ps.getUrlEncoding()){
				try {
					String decoded = URLDecoder.decode(propValAsString, "UTF-8");
					propValAsString = decoded.trim();
				} catch (UnsupportedEncodingException e) {
					logger.error("URLDecoder failed to decode property: "+propValAsString);
					throw new EngineRuntimeException(e, ExceptionCode.CONTENT_CFS_METADATA_PARSE_ERROR, null);
				}
			}
			props.putValue(symbolicName, propValAsString);
			break;
		default:
			if(isLog){
				logger.traceDetail("invalid datatype: " + tid);
			}
			throw new EngineRuntimeException(com.fentanix.api.exception.ExceptionCode.E_BAD_VALUE);
		}
	}
	
	
	/**
	* Returns the open Storage Area in the OS whose underlying FCD matches the fcdId passed in
	*/
	private FixedStorageArea getStorageAreaByFcdId(Id osId, Id fcdId){

		FixedStorageArea fsa = null;
		StorageArea sa = null;
		
		StorageAreaCache saCache = StorageAreaCache.getStorageAreaCacheForObjectStore(osId);
		StorageAreaSet saSet = saCache.getStorageAreaSet();
		Iterator iter = saSet.iterator();
		while(iter.hasNext()){
			sa = (StorageArea)iter.next();
			if (!(sa instanceof FixedStorageArea)){
				continue;
			}
			fsa = (FixedStorageArea)sa;
			// The first fixed area found that is backed by this FCD and OPEN is chosen; closed
			// areas on the same device are passed over. If none matches, this throws
			// CONTENT_SA_NO_OPEN_STORAGE_AREA_FOR_CFS.
			if ( fcdId.equals(fsa.get_FixedContentDevice().get_Id()) &&
				 ResourceStatus.OPEN.equals(fsa.get_ResourceStatus())){
				break;
			} 
			fsa = null;
		}

		if( fsa == null ){
			throw new EngineRuntimeException(com.fentanix.api.exception.ExceptionCode.CONTENT_SA_NO_OPEN_STORAGE_AREA_FOR_CFS, new Object[]{osId,fcdId});
		}		
		return fsa;
	}	

	//////
	// Move content
	//////
	
	/**
	 * Move content from the source repository to the target repository
	 * <p> This method assumes that the document has been loaded and that the storage area of the document
	 * is backed by the FCD of the source. Also note that the saved document (e.g. check-in) must occur before the finalizeMoveContent call is called
	 * 
	 * @return int 0 is a successful move, 1 if content was not moved and -1 if content did not move due to invalid target info
	 */
	public int moveContent(){
		
		int	rc = moveContentSkip;
		if(isLog) logger.traceDetail("moveContent");
		
		Duration elp = null;
		if (PCH.isRunning) {
			elp = PCH.lookupDurationByServerCategory("CFS Import Agent", pchGroupName, "Federated Content Moved", "Duration");
			elp.start();
		}
		
		boolean alreadyMoved = false;
		Property sap = null;
		// StorageArea is fetched only when it was not loaded, for example after a cache hit.
		if (false == theDoc.getProperties().isPropertyPresent("StorageArea")) {
			sap = theDoc.fetchProperty("StorageArea", null, null);
		}
		else {
			sap = theDoc.getProperties().get("StorageArea");
		}
		StorageArea currentSA = (StorageArea) sap.getObjectValue();

		// We only operate with fixed storage areas
		if( currentSA instanceof FixedStorageArea ){
			FixedStorageArea fsa  = (FixedStorageArea) currentSA;
			Property fcdProp = null;
			if( (false != fsa.getProperties().isPropertyPresent("FixedContentDevice")) && 
				(fsa.getProperties().get("FixedContentDevice").getState() != PropertyState.NO_VALUE)) {
				fcdProp = fsa.getProperties().get("FixedContentDevice");
			}
			else {
				PropertyFilter pf = new PropertyFilter();
				pf.setMaxRecursion(1);
				pf.addIncludeProperty(1, null, null, "Id", null);	// Include the ID property of the reference
				fcdProp = fsa.fetchProperty("FixedContentDevice", pf, null);
			}
			// Compare the FCD IDs
			Id fxaFcdId = null;
			// A reference state carries the device Id without the device object, so it is read
			// through PropertyEngineObject.
			if( fcdProp.getState() == PropertyState.REFERENCE){
				PropertyEngineObject peo = (PropertyEngineObject)fcdProp;
				fxaFcdId = peo.getIdValue();
			}
			else {
				fxaFcdId = fcdProp.getIdValue(); 
			}
			
			// Content is moved only while the document's fixed area is backed by the source FCD.
			// An area backed by any other device, or a storage area that is not fixed, is treated
			// as already moved and gives moveContentSkip.
			if(srcFcdId.equals(fxaFcdId)){
				// now try to move the content.
				// If a class default storage area is not defined then we must resolve the storage area from the 
				// default storage policy if one is defined
				Id destStorageAreaId = null;
				// The destination is chosen in this order. An explicit storageAreaId is used as
				// given, with no validation here. Otherwise the class default storage area is used
				// only if it passes validation. The class default storage policy is consulted only
				// when the class has no default area at all. So a default area that fails
				// validation gives -1 rather than falling back to the policy.
				if( storageAreaId == null ){
					
					Id dfltSid = getDefaultStorageAreaIdForClass(theDoc);
					if(dfltSid != null) {
						if(true == validateTargetStorageAreaForMoveContent(dfltSid, targetOSName)){
							destStorageAreaId = dfltSid;
						}
					}
					else {
						Id dfltSpId = getDefaultStoragePolicyIdForClass(theDoc);
						if(dfltSpId != null) {
							destStorageAreaId = validateTargetStoragePolicyForMoveContent(dfltSpId,targetOSName);
						}
					}
				}else{
					destStorageAreaId = storageAreaId;
				}

				if (destStorageAreaId != null ) {
					// The content is moved here through MoveContentHandler directly, and the
					// chosen area is recorded in actualDestinationStorageAreaId. The document
					// itself is not saved yet; finalizeMoveContent commits it after the check-in.
					MoveContent mc = new MoveContent( destStorageAreaId.toString(), false );
					ChangeRequest cr = new ChangeRequest(
						new PendingAction[] { mc },
						theDoc.getObjectReference(),
						null,
						theDoc.getPropertiesImpl(),
						null,
						null);
					
					MoveContentHandler.moveContent(cr);
					actualDestinationStorageAreaId = destStorageAreaId.toString();
					rc = moveContentSuccess;
				}
				else {
					rc = moveContentInvalidStorageArea;
				}
			}
			else {
				alreadyMoved = true;
			}
		} else {
			alreadyMoved = true;
		}
		
		if (alreadyMoved) {
			rc = moveContentSkip;
			if(isLog){
				logger.traceDetail ("content cannot be moved because it is no longer in the source repository (probably because it has already been moved)");
			}
		}
		
		// Skip and -1 are both counted as "not moved"; the duration is recorded only for a
		// success.
		if (PCH.isRunning) {
			if (rc == moveContentSuccess) {
				if (elp != null) {
					elp.stop(true);
				}
			}
			else {
				Event evt = PCH.lookupEventByServerCategory("CFS Import Agent", pchGroupName, "Federated Content Not Moved");
				evt.recordEvent(1);
			}
		}
		
		return rc;
	}
	
	/**
	 * Does some additional operations that are required after a document with content is updated.
	 * <p> This method is executed after content has been moved and the document has been checked in
	 */
	public void finalizeMoveContent() {
		// This does nothing unless moveContent succeeded on this object.
		if( actualDestinationStorageAreaId != null ){	
			Duration elp = null;
			if (PCH.isRunning) {
				elp = PCH.lookupDurationByServerCategory("CFS Import Agent", pchGroupName, "Federated Content Move Finalized", "Duration");
				elp.start();
			}

			// mark Date Last Modified as dirty so that it is saved with the move
			PropertyImpl p = null;
			if (false == theDoc.getProperties().isPropertyPresent("DateLastModified")) {
				PropertyFilter pf = new PropertyFilter();
				pf.setMaxRecursion(1);
				pf.addIncludeProperty(1, null, null, "Id", null);	// Include the ID property of the reference
				p = (PropertyImpl) theDoc.fetchProperty("DateLastModified", pf, null);
			}
			else {				
				p = (PropertyImpl) theDoc.getProperties().get("DateLastModified");
			}
			p.setDirty(true);
			
			// Commit the move content change request;
			CallState.getCallContext().getExecutionValues().setBypassMoveContent(true);

			MoveContent mc = new MoveContent( actualDestinationStorageAreaId, false );
			theDoc.addPendingAction(mc);
			theDoc.save(RefreshMode.REFRESH);
			
			if (PCH.isRunning) {
				if (elp != null) {
					elp.stop(true);
				}
			}
		}
	}

	///////////////
	// Use the below operations with PutContent processing only (where the document already exists on the host)
	///////////////
	/**
	 * Uploads the content elements of the request to the document using fixed content input streams
	 * 
	 * @param fcp The FCP object used to fetch one more more streams of content from the source system
	 * @param referralBlob The referral data issued from the source system
	 */
	public void uploadContent(FixedContentProvider fcp, byte[] referralBlob) {
		if(isLog){logger.traceDetail("uploadContent");}
		ContentElementList contentList = Factory.ContentElement.createList();
		CFSContentElementSpecifier[] ces = docSpecifier.getContentElements();
		
		if (ces.length > 0){
			for(int i=0;i<ces.length;i++){
				//Create ContentTransfers whose capture source is a fixed content input stream
				ContentTransfer contentXfer = Factory.ContentTransfer.createInstance();				
				// Stream i is paired with content element i of the request, so the order of the
				// elements must match the order of the source's content.
				CFSFixedInputStream ins = new CFSFixedInputStream(fcp,i,referralBlob);
				contentXfer.setCaptureSource(ins);
				// Retrieval name
				String retrievalName = ces[i].getRetrievalName();
				if (retrievalName != null) {
					contentXfer.set_RetrievalName(retrievalName);
				}
				// MIME TYPE
				String mimeType = ces[i].getMimeType();
				if (ces[i].getIsMimeTypeExplicitlyNull()) {
					contentXfer.set_ContentType(null);
				}
				else if(mimeType != null) {
					contentXfer.set_ContentType(mimeType);
				}				
				contentList.add(contentXfer);
			}				
			
			theDoc.set_ContentElements(contentList);
	
			//Upload the content for a document
			ServerSession session = (ServerSession)SessionLocator.getSession(CallState.getCallContext().getConnection());
			ArrayList uploadHds = new ArrayList();
			// The upload runs now, before any save, so the document's content is already in place
			// when it is checked in later.
			session.getContentToUpload(theDoc, null, uploadHds);   
			session.uploadContent(uploadHds);
		}
		else if(isLog){
			logger.traceDetail("uploadContent didn't find any content elements to upload");
		}

		//Set a flag indicating that we have already uploaded content
		contentUploaded = true;

	}
	
	/**
	 * @return the propUpdateSkippedOnDate
	 */
	public boolean getPropUpdateSkippedOnDate() {		
		return propUpdateSkippedOnDate;
	}
	
	/**
	 *  Gets the default storage area Id from a class default or null if one is not defined
	 */
	private Id getDefaultStorageAreaIdForClass(Document d) {
		Id defaultStorageAreaId = null;
		String className = d.getObjectReference().getClassIdentity();
		if( (className == null) || (className.length() == 0) ){
			className = targetClassName;
		}
		ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(targetOSName);
		ClassInfo classInfo = osc.getClassInfo(className);
		
		PropertyInfo propInfo = classInfo.getPropertyInfoNoError("StorageArea");
		if (propInfo != null) {
			// The class default value is read as a repository identity, and only its object Id is
			// kept. Null means the class has no default.
			RepositoryIdentity policyRepId = (RepositoryIdentity)propInfo.getDefaultValue();
			if (policyRepId != null) {
				defaultStorageAreaId = policyRepId.getObjectId();
			}
		}
		return defaultStorageAreaId;
	}
	
	private Id getDefaultStoragePolicyIdForClass(Document d) {
		Id defaultStoragePolicyId = null;
		String className = d.getObjectReference().getClassIdentity();
		if( (className == null) || (className.length() == 0) ){
			className = targetClassName;
		}
		ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(targetOSName);
		ClassInfo classInfo = osc.getClassInfo(className);
		PropertyInfo propInfo = classInfo.getPropertyInfoNoError("StoragePolicy");
		if (propInfo != null) {
			RepositoryIdentity policyRepId = (RepositoryIdentity)propInfo.getDefaultValue();
			if (policyRepId != null) {
				defaultStoragePolicyId = policyRepId.getObjectId();
			}
		}
		return defaultStoragePolicyId;
	}	

	// Invalid path characters
	private static final String invalidPathChars = "\\/:*?\"<>|";
	/**
	 * This removes each of \ / : * ? " < > |, so "a/b:c" becomes "abc". Null or empty input gives
	 * null.
	 */
	private String stripInvalidChars(String containmentName) {
		String newContainmentName = null;
		
		StringBuffer sb = null;
		if (containmentName != null) {
			int nameLen = containmentName.length();
			if (nameLen > 0) {				
				if (hasInvalidChars(containmentName)) {
					if (isLog){
						logger.traceDetail("Removing invalid characters from the containment name");
					}
					sb = new StringBuffer(nameLen+1);
					for (int i=0; i<nameLen; i++) {
						char ch = containmentName.charAt(i);
						if (!isInvalidPathChar(ch)) {
							sb.append(ch);
						}
					}
					newContainmentName = sb.toString();
				}
				else {
					newContainmentName = containmentName;
				}
			}
		}
		return newContainmentName;
	}
	private boolean hasInvalidChars(String containmentName) {
		if (containmentName != null) {
			int nameLen = containmentName.length();
			if (nameLen > 0) {
				for (int i=0; i<nameLen; i++) {
					char ch = containmentName.charAt(i);
					if (isInvalidPathChar(ch)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * This is a linear scan of invalidPathChars for a single character.
	 */
	private boolean isInvalidPathChar(char ch) {
		for (int i=0; i<invalidPathChars.length(); i++) {
			if (invalidPathChars.charAt(i) == ch) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Fetches the referral blob for the specified objectId in the passed container
	 */
	private byte[] getReferralBlob(Id osId, Id objectId, Id saId){
		byte[] referralBlob = null;
		// This is null unless the area is a fixed content area.
		BaseContentArea bca = ContentStorage.getContentArea(osId, saId, null);
		if (bca instanceof FixedContentArea) {
			referralBlob = ((FixedContentArea)bca).getReferralFromObjId(objectId);
		}
		return referralBlob;
	}
	
}
