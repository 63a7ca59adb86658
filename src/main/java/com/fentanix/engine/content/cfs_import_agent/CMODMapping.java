package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.admin.CMODApplicationGroup;
import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.admin.ReplicableClassDefinition;
import com.fentanix.api.collection.ClassDescriptionSet;
import com.fentanix.api.collection.ExternalClassAliasList;
import com.fentanix.api.collection.ExternalPropertyAliasList;
import com.fentanix.api.collection.ExternalRepositorySet;
import com.fentanix.api.collection.PropertyDefinitionList;
import com.fentanix.api.constants.ReplicationDirection;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.replication.CMODRepository;
import com.fentanix.api.replication.ExternalClassAlias;
import com.fentanix.api.replication.ExternalPropertyAlias;
import com.fentanix.api.replication.ExternalRepository;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Maps CMOD application group IDs for the fixed content device to an object store, a document
 * class and CMOD field names, caching each group on first lookup. The apGroupToObjectStore monitor
 * guards both maps and the cached repository fields.
 */
public class CMODMapping extends BaseMapping {
	// obtain a logger reference
	private static Logger logger = Logger.getLogger(
				CMODMapping.class, SubSystem.CFSImportAgent);
	
	// maps CMOD Application Group ID to object store name and child mapping
	private HashMap apGroupToObjectStore = new HashMap();
	// maps object store name and class to application group Id 
	private HashMap objectStoreToApGroup = new HashMap();

	// holds the CMOD Replication object for the FCD
	private CMODRepository repository = null;
	// boolean flag to prevent repeated fetches
	private boolean noRepositoryObject = false;


	@Override
	protected synchronized boolean refreshNeeded(Id gcdEpochId) {

		// has the GCD object changed?
		if (!this.gcdEpochId.equals(gcdEpochId)) {
			// Remember the new epoch so the next call reports no change unless it moves again; the
			// object store epochs are not checked on this pass.
			this.gcdEpochId = gcdEpochId;
			logger.traceDetail(
					"the GCD/mapping epoch id has changed, CMODMapping refresh needed");
			return true;
		}
		
		// check the epoch IDs of each object store mapped
		synchronized(apGroupToObjectStore) {
		Iterator enIt = apGroupToObjectStore.values().iterator();
		while(enIt.hasNext()) {
			// obtain the mapping
			ApGroupMapping agm = (ApGroupMapping)enIt.next();
			// compare the Epoch Id of the object store
			ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(agm.getObjectStoreId());
			// An object store with no cache entry does not count as a change.
			// testObjectStoreEpochId stores the new epoch, so one change triggers true only once.
			if ((osc != null) && !agm.testObjectStoreEpochId(osc.getEpochId())) {
				logger.traceDetail(
						"the Object Store epochId has changed for OS: " +
						agm.getObjectStoreName() + " CMODMapping refresh needed");
				return true;
			}
		}
		}

		// no refresh needed
		return false;
	}

	
	/**
	 * does this mapping support CMOD application group mapping?
	 * 
	 * @return true if a CMOD external repository exists for the device
	 */
	@Override
	protected boolean isMappingSupported() {

		// can only implement this for CMOD
		if (getExternalRepositoryInstance() == null) {
			return false;
		}
		return true;
	}

	
	/**
	 * lookup the name for the Object Store based on the name for the 
	 * CMOD Application Group Id
	 * 
	 * @param apGroupIdName identifies the CMOD Application Group Id
	 *		(this is a string representation of the integer value)
	 *
	 * @return the Object Store name for the Application Group (null if no
	 *		CMOD external repository exists)
	 */
	@Override
	protected String lookupObjectStoreName(String apGroupIdName) {

        // path mapping can only be implemented for CMOD storage
		if (getExternalRepositoryInstance() == null) {
			return null;
		}
		
		// validate the Application Group ID and obtain integer ID
		Integer apGroupId = validateApGroupId(apGroupIdName);
		
		// check for the Application Group Id in the mapping
		String osName = null;
		synchronized(apGroupToObjectStore) {
			ApGroupMapping agm = (ApGroupMapping)apGroupToObjectStore.get(apGroupId);
			if (agm != null) {
				osName = agm.getObjectStoreName();
			}
		}
		if (osName != null) {
			// name mapped
			return osName;
		}

		// lookup the CMOD Application Group and build a mapping
		ApGroupMapping agm = mapApplicationGroup(apGroupId);
		if (agm == null) {
			// the Application Group ID isn't mapped
			throw new EngineRuntimeException(
					ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null,
					ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
					new Object[] {
					"CMOD application group (" + apGroupIdName + ") isn't mapped to an object store"
					});
		}
		
		osName = agm.getObjectStoreName();
		synchronized(apGroupToObjectStore) {
			apGroupToObjectStore.put(apGroupId, agm);
			// The reverse key is "objectStoreName:className". A group with no matching class alias
			// has a null class name, and lookupClassName then throws for it.
			objectStoreToApGroup.put(
					agm.getObjectStoreName() + ":" + agm.getClassName(), 
					apGroupId);
		}

		if (logger.isDetailTraceEnabled()) { 
			logger.traceDetail(
					"lookupObjectStoreName, apGroupId: " + apGroupIdName + " = " + osName);
		}
		
		// Object Store name found
		return osName;
	}
	
	
	/**
	 * lookup the document class name based on the name for 
	 * CMOD Application Group Id
	 * 
	 * @param objectStoreName identifies the Object Store (used for tracing)
	 *		
	 * @param apGroupIdName identifies the CMOD Application Group Id
	 *		(this is a string representation of the integer value)
	 *
	 * @return the class name associated with the Application Group Id
	 *		(null if no CMOD external repository exists)
	 */
	@Override
	protected String lookupClassName(String objectStoreName, String apGroupIdName) {
		
        // path mapping can only be implemented for CMOD storage
		if (getExternalRepositoryInstance() == null) {
			return null;
		}

		// validate the Application Group ID and obtain integer ID
		Integer apGroupId = validateApGroupId(apGroupIdName);

		// check for the Application Group Id in the mapping
		String className = null;
		// Only finds groups already cached by lookupObjectStoreName; otherwise the call below
		// throws.
		synchronized(apGroupToObjectStore) {
			ApGroupMapping agm = (ApGroupMapping)apGroupToObjectStore.get(apGroupId);
			if (agm != null) {
				className = agm.getClassName();
			}
		}
		if (className != null) {
			// class name found
			if (logger.isDetailTraceEnabled()) { 
				logger.traceDetail(
					objectStoreName + " lookupClassName, apGroupId: " + apGroupIdName + " = " + className);
			}
			return className;
		}

		// the Application Group ID isn't mapped
		throw new EngineRuntimeException(
				ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null,
				ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
				new Object[] {
				"CMOD application group (" + apGroupIdName + ") isn't mapped to a document class"
				});
	}


	/**
	 * lookup the CMOD field name mapped to a property of the class
	 * 
	 * @param objectStoreName identifies the Object Store for the property
	 *
	 * @param className identifies the class name for the property
	 *
	 * @param propertyName identifies the property name
	 *
	 * @return the CMOD field name for the property (null if unmapped)
	 */
	@Override
	protected String lookupPropertyName(String objectStoreName, String className, String propertyName) {

        // path mapping can only be implemented for CMOD storage
		if (getExternalRepositoryInstance() == null) {
			return null;
		}

		// check for the objectStoreName and class name in the mapping
		String fieldName = null;
		synchronized(apGroupToObjectStore) {
			// Uses the same "objectStoreName:className" key built in lookupObjectStoreName.
			Integer apGroupId = (Integer)objectStoreToApGroup.get(
					objectStoreName + ":" + className);
			if (apGroupId != null) {
				ApGroupMapping agm = (ApGroupMapping)apGroupToObjectStore.get(apGroupId);
				if (agm != null) {
					// Keys are lower-cased property symbolic names, so propertyName must be lower
					// case to match; returns null when unmapped.
					fieldName = agm.getPropertyName(propertyName);
					if (logger.isDetailTraceEnabled()) {
						logger.traceDetail(
							objectStoreName + " : " + className + 
							" lookupPropertyName: " + 
							propertyName + " = " + fieldName);
					}
				}
			}
		}
		
		// note: the propertyName may be unmapped
		return fieldName;
	}


	/**
	 * returns the CMOD External Repository instance
	 * 
	 * @return the External Repository instance (null if none is CMOD for the device)
	 */
	@Override
	protected ExternalRepository getExternalRepositoryInstance() {

		// return the previous lookup result
		synchronized(apGroupToObjectStore) {
			// Both a found repository and the absence of one are cached; nothing in this class
			// clears noRepositoryObject, so a missing repository is never looked up again.
			if (repository != null)
				return repository;
			if (noRepositoryObject) {
				return null;
			}
		}
		
		CMODRepository od = null;
		
		// obtain the external repositories for the domain
		Id domainId = localDomain.getObjectId();
		// Fetched outside the lock, so concurrent first calls may each query the domain; all store
		// the same result.
		Domain domain = (Domain)localDomain.fetchObject(
				"Domain", domainId, null);
		ExternalRepositorySet ex = domain.get_ExternalRepositories();
		// look for the CMOD external repository
		Iterator it = ex.iterator();
		while(it.hasNext()) {
			// check for CMOD type
			ExternalRepository rep = (ExternalRepository)it.next();
			if (!(rep instanceof CMODRepository)) {
				continue;
			}
			// check the matching FCDID to make sure the correct path is used
			od = (CMODRepository)rep;
			// Only the CMOD repository attached to this device counts; the first match wins.
			if (od.get_FixedContentDevice().get_Id().compareTo(fcdObjectId) == 0) {
				break;
			}
			// Reset so a non-matching CMOD repository is not returned when the loop ends.
			od = null;
		}

		// don't keep checking
		synchronized(apGroupToObjectStore) {
			repository = od;
			if (repository == null) {
				noRepositoryObject = true;
			}
		}
		
		if (logger.isDetailTraceEnabled()) {
			if (od == null) {
				logger.traceDetail("getExternalRepositoryInstance - returning null");
			} else {
				logger.traceDetail("getExternalRepositoryInstance: " + 
						od.get_DisplayName());
			}
		}
		// null if no CMOD external repository exists for the device
		return od;
	}


	// maps a CMOD particular application group ID to the target object store
	// and document class name
	private ApGroupMapping mapApplicationGroup(int apGroupId) {
		
		boolean islog = logger.isDetailTraceEnabled();
		ApGroupMapping agm = null;
		
		// fetch the CMOD Application Group for the replication object
		String objectIdent = fcdObjectId.toString() + apGroupId;
		if (islog) {
			logger.traceDetail("mapApplicationGroup: " + objectIdent);
		}
		IndependentObject grpobj = localDomain.fetchObject(
				"CMODApplicationGroup", objectIdent, null);
		
		if (grpobj != null) {
			
			CMODApplicationGroup group = (CMODApplicationGroup)grpobj;
			// obtain the CMOD Object Store for the Application Group
			ObjectStore os = group.get_TargetObjectStore();
			// No target object store leaves agm null, and the caller then throws.
			if (os != null) {
				String osName = os.get_SymbolicName();
		
				// obtain the Epoch Id for the Object Store
				Id osEpochId = ObjectStoreCache.getObjectStoreCache(
						os.get_Id()).getEpochId();

				// add the Application Group to the mapping
				agm = new ApGroupMapping(
						apGroupId, osName, os.get_Id(), osEpochId);
			
				// loop through all class definitions in the object store looking
				// for an External Class Alias which is same replication obj attached
				// to this FCD and the same particular application group ID
				boolean foundClassName = false;
				ClassDescriptionSet cds = os.get_ClassDescriptions();
				Iterator cdsIt = cds.iterator();
				while(cdsIt.hasNext()) {
					// obtain the ClassDefinition instance for each class 
					// definition in the object store
					ClassDescription descr = (ClassDescription)cdsIt.next();
					String symName = descr.get_SymbolicName();
					ClassDefinition cd = null;
					// Classes whose definitions can't be fetched are skipped, not reported.
					try {
						cd = Factory.ClassDefinition.fetchInstance(os, symName, null);
					}
					catch(Exception e) {
						// skip classes which can't be fetched
						continue;
					}

					if (cd instanceof ReplicableClassDefinition) {
						if (islog) {
							logger.traceDetail(
									"ClassDefinition: " + cd.get_SymbolicName() + 
								" instanceof ReplicableClassDefinition");
						}
						// Reads the cached repository field, so getExternalRepositoryInstance must
						// have returned non-null first, as every public lookup checks.
						ReplicableClassDefinition rcd = (ReplicableClassDefinition)cd;
						ExternalClassAliasList ecal = rcd.get_ExternalAliases();
						Iterator ecalIt = ecal.iterator();
						while(ecalIt.hasNext()) {
							ExternalClassAlias eca = (ExternalClassAlias)ecalIt.next();
							// check that this external class is INBOUND or BIDIRECTIONAL
							if ((eca.get_AliasDirection() != ReplicationDirection.INBOUND) &&
								(eca.get_AliasDirection() != ReplicationDirection.BOTH)) {
								// must be importing
								continue;
							}
							// check that the external class is for this external repository
							if (!eca.get_ExternalRepository().get_Id().equals(repository.get_Id())) {
								// must be the correct external repository
								continue;
							}
						
							// check for particular application group ID in the Class Identity
							Integer agid = validateApGroupId(eca.get_ClassIdentity());
							// A non-numeric class identity on a matching alias throws
							// E_BAD_PARAMETER out of the whole lookup.
							if (agid.intValue() != apGroupId ) {
								// external class alias is different application group
								continue;
							}
							
							// FOUND: the specific CMOD Application Group ID for this
							// ClassDefinition to the document class
							agm.setClassName(cd.get_SymbolicName());
							// The first qualifying alias sets the class name.
							foundClassName = true;
							if (islog) {
								logger.traceDetail("ExternalClassAlias: " + cd.get_SymbolicName());
							}
							// don't check the rest of the class aliases
							break;
						}
					}

					// if previously found class name, check all the property
					// alias mapping for the class
					if (foundClassName) {
						// add each of the CMOD property names mapped to FN property names
						PropertyDefinitionList pdl = cd.get_PropertyDefinitions();
						// Only the matched class's properties are scanned, keeping inbound or
						// bidirectional aliases for this repository.
						Iterator pdlIt = pdl.iterator();
						while(pdlIt.hasNext()) {
							PropertyDefinition pd = (PropertyDefinition)pdlIt.next();
							if (islog) {
								logger.traceDetail("PropertyDefinition: " + pd.get_SymbolicName());
							}
							ExternalPropertyAliasList epal = pd.get_ExternalAliases();
							Iterator epalIt = epal.iterator();
							while(epalIt.hasNext()) {
								ExternalPropertyAlias epa = (ExternalPropertyAlias)epalIt.next();
								// check that this external property is INBOUND or BIDIRECTIONAL
								if ((epa.get_AliasDirection() != ReplicationDirection.INBOUND) &&
									(epa.get_AliasDirection() != ReplicationDirection.BOTH)) {
									// must be importing
									continue;
								}
								// check that the external property is for this external repository
								if (!epa.get_ExternalRepository().get_Id().equals(repository.get_Id())) {
									// must be the correct external repository
									continue;
								}
							
								// ADD: the CMOD specific field name to the property name
								String fieldName = epa.get_PropertyIdentity();
								// canonicalize the property name
								agm.addFieldMapping(fieldName, pd.get_SymbolicName().toLowerCase());
								if (islog) {
									logger.traceDetail(
											"addFieldMapping fieldName: " + 
											fieldName + " = " + 
											pd.get_SymbolicName().toLowerCase());
								}
							}
						}
						// don't check the rest of the class definitions
						break;
					}
				}
			}
		}
		
		if (logger.isDetailTraceEnabled()) {
			if (agm == null) {
				logger.traceDetail("mapApplicationGroup returning null");
			}
			else {
				logger.traceDetail("mapApplicationGroup " + agm.toString());
			}
		}
		
		// Null if the group object isn't returned or has no target object store; a non-null
		// mapping may still lack a class name.
		return agm;
	}


	// validates the specified CMOD application group Id name and returns the 
	// corresponding integer object value
	private Integer validateApGroupId(String apGroupIdName) {

		if (logger.isDetailTraceEnabled()) {
			logger.traceDetail("validate Application Group Id: " + apGroupIdName);
		}

		// the application group ID must convert to an integer value
		try {
			// new Integer(null) throws NumberFormatException too, so null input also ends in
			// E_BAD_PARAMETER.
			Integer i = new Integer(apGroupIdName);
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail("apGroupIdName OK [" + apGroupIdName + "] = " + i);
			}
			return i;
		}
		catch (Exception e) {
			logger.traceDetail("failed to convert Application Group Id [" + apGroupIdName +
					"] to Integer");
			
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, 
					new Object[] {"CMOD Application Group Id", apGroupIdName});
		}
	}


	// hold the mapping of a particular Application Group Id 
	private class ApGroupMapping {
		private int apGroupId = 0;
		private String objectStoreName = null;
		private Id objectStoreId = null;
		private Id objectStoreEpochId = null;
		private String className = null;
		// hash map of the lower case FN property name to the CMOD field name
		private HashMap fieldMapping = null;


		// constructor requires the Application Group Id to the object store
		protected ApGroupMapping(int apGroupId, String objectStoreName, Id objectStoreId, Id objectStoreEpochId) {
			this.apGroupId = apGroupId;
			this.objectStoreName = objectStoreName;
			this.objectStoreId = objectStoreId;
			this.objectStoreEpochId = objectStoreEpochId;
			fieldMapping = new HashMap();
		}
		
		// methods to lookup and specify required mapping elements
		protected void setClassName(String className) {
			this.className = className;
		}
		protected void addFieldMapping(String fieldName, String propertyName) {
			// Stored reversed from the argument order: the lower-case property name is the key and
			// the CMOD field name the value.
			fieldMapping.put(
					propertyName,
					fieldName);
		}

		// accessors for each of the mapped elements
		protected int getApGroupId() {
			return this.apGroupId;
		}
		protected String getObjectStoreName() {
			return this.objectStoreName;
		}
		protected Id getObjectStoreId() {
			return this.objectStoreId;
		}
		/**
		 * Has a side effect: on mismatch the new epoch is kept, so the same change is reported
		 * only once.
		 */
		protected boolean testObjectStoreEpochId(Id epochId) {
			if (this.objectStoreEpochId.equals(epochId)) {
				return true;
			}
			// remember the new epoch id
			this.objectStoreEpochId = epochId;
			return false;
		}
		protected String getClassName() {
			return this.className;
		}
		protected String getPropertyName(String name) {
			String propName = (String)fieldMapping.get(name);
			return propName;
		}
		

        @Override
        public String toString() {
            StringBuffer buf = new StringBuffer(1024);
            buf.append("<ApGroupMapping> ");
            buf.append("apGroupId: " + apGroupId);
            buf.append(", objectStoreName: " + objectStoreName);
            buf.append(", className: " + className);
            // add each of the property values
            Iterator ksIt = fieldMapping.keySet().iterator();
            while(ksIt.hasNext()) {
            	String key = (String)ksIt.next();
            	buf.append(", property " + key);
            	String val = (String)fieldMapping.get(key);
            	buf.append(", mapped to: " + val);
            }
            
            return buf.toString();
        }
	}
}
