/*
 * Builds ClassDescription and PropertyDescription objects from metadata cache entries. It serves
 * two callers: a metadata search over one or more object stores, and another retriever asking for
 * a class description by id or name. getSearchMetadata resolves the search scope to a single-store
 * or merged cache and checks connect access, then calls the private getObject once per requested
 * or searchable class. The protected getObject override sets up a single-store scope and delegates
 * to that same method. getObject fills each selected ClassDescription property from the class info
 * through the cdPropertyMap switch; property lists recurse into getPropertyDescription, which
 * fills PropertyDescription objects through pdPropertyMap. The instance fields (cacheBase,
 * scopeBase, objStoreIdentities, metaCi and both filters) are shared state that must be set before
 * getObject runs, and getPropertyDescription temporarily replaces metaCi, the selection list and
 * the selected reference, then restores them.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.PropertyDescriptionList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.meta.PropertyDescription;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ClassDescriptionImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.core.SubSetImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.meta.SearchScopeIdentity;
import com.fentanix.apiimpl.meta.SearchableClassDescription;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.property.PropertySetPaging;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;
import com.fentanix.apiimpl.query.MergedScope;
import com.fentanix.apiimpl.query.ObjectStoreScope;
import com.fentanix.apiimpl.query.SearchScope;
import com.fentanix.apiimpl.transport.MetadataSearchRequest;
import com.fentanix.apiimpl.transport.MetadataSearchResponse;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ConstantValueList;
import com.fentanix.engine.metadatacache.LocaleString;
import com.fentanix.engine.metadatacache.MetadataCacheBase;
import com.fentanix.engine.metadatacache.MetadataMergedScopeCache;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.SDCacheEntry;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 *  This class will be used for  retrieving objects from both
 * (Repository) ObjectStore and (Domain) GCD
 */
public class ClassDescriptionRetriever extends IndependentClassRetriever 
{
   /**
    * Used only for detail traces, each guarded by isDetailTraceEnabled so the message strings are
    * built only when tracing is on.
    */
   private static final Logger     logger = Logger.getLogger( ClassDescriptionRetriever.class, SubSystem.Engine);
   /**
    * Receives the elapsed milliseconds of each completed private getObject call under the key
    * ClassDescriptionRetriever::getObject.
    */
   private static Perflog          perfLogger = Perflog.Instance();

   /**
    * Decides which ClassDescription properties go into the selection list. getSearchMetadata sets
    * it to the same filter object as loadFilter, and the protected getObject override replaces
    * both on every call.
    */
   private PropertyFilter selectionFilter = null;
   /**
    * Drives dependent recursion counts, page sizes, the selection lists of PropertyDescription
    * objects built in setupPropertyObject, and the final load; getObjectValuedProperty falls back
    * to selectionFilter when it is null.
    */
   private PropertyFilter loadFilter = null;
   /**
    * Class info of the object currently being filled. It is the ClassDescription meta class while
    * a class description is built, is switched to a PropertyDescription subtype by
    * setupPropertyObject, and is restored by getPropertyDescription. getCDInstance reads it, so it
    * must be set before that call.
    */
   private ClassInfo metaCi = null;//need meta CI later
   /**
    * Every class lookup goes through this cache: a MetadataMergedScopeCache for a merged search,
    * otherwise a single ObjectStoreCache. Its type also switches the recursion rules in
    * evaluateDependent and getPropertyDescription.
    */
   private MetadataCacheBase cacheBase = null;
   /**
    * Holds either an ObjectStoreScope or a MergedScope. getCDInstance and setScopedReference cast
    * to MergedScope whenever it is not an ObjectStoreScope, so any other scope type fails there
    * with a ClassCastException.
    */
   private SearchScope scopeBase = null;
   /**
    * Store identities of the scope. Single-store paths read only element 0, and a null object id
    * in that element makes setScopedReference build global references.
    */
   private GlobalIdentity[] objStoreIdentities = null;

   /**
    * Handles metadata searches and return ClassDescriptions
    * @param mdsReq
    * @return
    */
   public final static MetadataSearchResponse getSearchMetadata(MetadataSearchRequest mdsReq)
   {
      // The call context supplies the connection handed to the retriever and, in the single-store
      // case below, the DB context.
      ServerCallContext callContext = CallState.getCallContext();
      Connection connection = callContext.getConnection();

      SearchScope searchScope = mdsReq.getSearchScope(); 
      GlobalIdentity[] objStoreIdentities; 
      MetadataCacheBase cacheBase;

      //Get the Caches
      if (searchScope instanceof MergedScope)
      {
         // A merged scope needs an object store id for every component; the ids are collected in
         // component order and, together with the merge mode, select the merged cache.
         MergedScope msb = (MergedScope)searchScope;
         SearchScope[] ssAry = msb.getComponentScope();
         Id[] osids = new Id[ssAry.length];
         objStoreIdentities = new GlobalIdentity[ssAry.length];
         for (int i=0;i<ssAry.length;i++)
         {
            // Only object store components are supported inside a merged scope. Any other
            // component type fails the whole request with RETRIEVE_NOT_IMPLEMENTED before a cache
            // is fetched.
            if (ssAry[i] instanceof ObjectStoreScope == false)
               throw new EngineRuntimeException(ExceptionCode.RETRIEVE_NOT_IMPLEMENTED);
            GlobalIdentity gi = ((ObjectStoreScope)ssAry[i]).getObjectStore();
            // An identity given only by name is resolved to an id through the GCD helper. The id
            // is written back into the identity so the access check and later identity building
            // can read getObjectId.
            if (gi.getObjectId() != null)
               osids[i] = gi.getObjectId();
            else
            {
               osids[i] = GCDHelper.getObjectStoreId(gi.getName());
               gi.setObjectId(osids[i]);
            }
            objStoreIdentities[i] = gi;
         }
         MergeMode mm = msb.getMergeMode();
         cacheBase = MetadataMergedScopeCache.getMergedScopeCache(osids, mm);
      }
      else
      {
         // Any scope that is not a MergedScope is cast to ObjectStoreScope, so another scope type
         // fails here with a ClassCastException.
         ObjectStoreScope osb = (ObjectStoreScope)searchScope;
         objStoreIdentities = new GlobalIdentity[1];
         objStoreIdentities[0] = osb.getObjectStore();
         // A named store is looked up by name and its missing id is filled in. A store given only
         // by id is looked up by id and its identity is left unchanged.
         if (osb.getObjectStore().getName() != null)
         {
            cacheBase = ObjectStoreCache.getObjectStoreCache(osb.getObjectStore().getName());
            if (objStoreIdentities[0].getObjectId() == null)
               objStoreIdentities[0].setObjectId(GCDHelper.getObjectStoreId(osb.getObjectStore().getName()));
         }
         else
            cacheBase = ObjectStoreCache.getObjectStoreCache(osb.getObjectStore().getObjectId());
      }

      // Every store in the scope must grant connect access. A single denial rejects the whole
      // search with E_ACCESS_DENIED, even when the other stores would allow it.
      if ((objStoreIdentities != null) && (objStoreIdentities.length > 0))
      {
         for (int lp = 0; lp < objStoreIdentities.length; lp++)
         {
            GlobalIdentity os = objStoreIdentities[lp];
            if (!SecurityServer.hasConnectAccess(os.getObjectId()))
            {
               throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED);
            }
         }
      }

      ObjectStoreCache osc = null;
      DBContext dbContext = null;
      PropertyFilter pf = mdsReq.getPropertyFilter();
      
      // With more than one store the results span stores, so a missing filter is widened to all
      // property types and the names in excludedSearchProperties are excluded. dbContext stays
      // null here, which the ChoiceList case of getPropertyDescription checks.
      if(objStoreIdentities.length > 1)
      {
	      // If no filter has been specified, include all property types.
	      if( pf == null){
	         // The created filter includes every property type, so the exclusions below are the
	         // only properties left out.
	         pf = new PropertyFilter();
	         pf.addIncludeType(0, null, null, FilteredPropertyType.ANY, null);
	      }
	      // When the request supplied a filter, the exclusions are added to the filter object it
	      // returned.
	      for (int i = 0; i < excludedSearchProperties.length; i++)
	      {
	         pf.addExcludeProperty(excludedSearchProperties[i]);
	      }
	      osc = ObjectStoreCache.getStaticObjectStoreCache();
      } 
      else if(objStoreIdentities.length == 1) 
      {
    	  // With exactly one store, that store's own cache and a DB context for it are used, so
    	  // security descriptors and choice lists are read through that context. A merged scope
    	  // with no components matches neither branch and leaves both osc and dbContext null.
    	  osc = ObjectStoreCache.getObjectStoreCache(objStoreIdentities[0].getObjectIdentity());
    	  dbContext = callContext.getDBContext(objStoreIdentities[0].getObjectId());
      }
      
      ArrayList classDescs = new ArrayList();
      
      // Names supplied by the request are used as given; otherwise every searchable class id in
      // the cache is used.
      Object[] classNames = getFilteredClassnames(mdsReq.getClassNames(), cacheBase);

      if(null != classNames)
      {
	      // Holds the ids of descriptions already added, because two request entries, such as a
	      // symbolic name and an id, can resolve to the same class.
	      HashSet ids = new HashSet();
	      // One retriever is configured once and reused for every class. The scope, cache and
	      // identities set here are what getCDInstance and setScopedReference read, and both
	      // filters refer to the same object.
	      ClassDescriptionRetriever cdr = new ClassDescriptionRetriever();
	      cdr.scopeBase = searchScope;
	      cdr.cacheBase = cacheBase;
	      cdr.loadFilter = pf;
	      cdr.selectionFilter = pf;
	      cdr.objStoreIdentities = objStoreIdentities;
	
	      // These are set directly on the retriever rather than through a constructor
	      cdr.connection = connection;
	      cdr.dbContext = dbContext;
	      cdr.objStoreCache = osc;
	      // The required class is the ClassDescription meta class taken from the static cache, not
	      // from the search cache.
	      cdr.requiredClass = ObjectStoreCache.getStaticObjectStoreCache().getClassInfo(Constants.Class_ClassDescription);
	      for (int i=0;i<classNames.length;i++)
	      {
	         // Access was already checked for every store above, so false skips the per-class
	         // check. toString works for both the String names and the Id values that
	         // getFilteredClassnames can return. A null result means the class is missing or lies
	         // outside the request's scope.
	         ClassDescriptionImpl cd = (ClassDescriptionImpl)cdr.getObject(0, classNames[i].toString(), null, null, false);
	         if (cd != null)
	         {
	            Id classDesId = null;
	            // The id used for deduplication is read from the identity type the description
	            // carries: repository identity, global identity, or search scope identity for a
	            // merged search.
	            ObjectReference oa = cd.getObjectReference();
	            if (oa instanceof RepositoryIdentity)
	               classDesId = ((RepositoryIdentity)oa).getObjectId();
	            else if (oa instanceof GlobalIdentity)
	               classDesId = ((GlobalIdentity)oa).getObjectId();
	            else
	               classDesId = ((SearchScopeIdentity)oa).getObjectId();
	     
	            // Skip class descriptions that were already added
	            if (ids.add(classDesId))
	            {
	               // HashSet.add returns false for an id already present, so a second entry for
	               // the same class adds nothing. The first description found wins, and the result
	               // order follows the order of the names.
	               classDescs.add(cd);
	            }
	            // Clears the per-object state before the next name is processed; it runs only
	            // after a non-null result.
	            cdr.reset();	            
	         }// end: if (cd != null) 
	      }// end: for (int...
      }
      
      //Create the SubSet to return to the client.
      SubSetImpl ssi = new SubSetImpl(ClassDescription.class, classDescs);
      // All descriptions go back as one unpaged subset, with the epoch id of the cache that
      // answered the search.
      MetadataSearchResponse mds = new MetadataSearchResponse();
      
      mds.setClassDescriptionSet(ssi);
      
      // set the epoch_id string before we return
      mds.setMetadataEpochId(cacheBase.getEpochId().toString());
      
      return mds;

   }
   
   /**
    * Returns the requested class names, or the IDs of all searchable classes in the cache
    * when no names were requested.
    * 
    * @param filteredClassNames
    *           The user requested class names, or null
    * @param osc
    *           The cache being used
    * @return The requested names, or the IDs of all searchable classes in the cache
    */
   private static Object[] getFilteredClassnames(String[] filteredClassNames, MetadataCacheBase osc)
   {
	  // A non-null request array is returned unchanged even when it is empty, so an empty list of
	  // names yields no descriptions rather than all classes.
	  if(null != filteredClassNames)
	  {
		  return filteredClassNames;
	  }
	  
	  Object[] classNames = null;
	  {
		      // Because of the HashSet, the order of the returned ids is unspecified. Only classes
		      // whose cache entry exists and is searchable are kept, and an empty cache yields an
		      // empty array, not null.
		      HashSet hset = new HashSet();
		      Id[] classIds = osc.getAllClassIds();
		      for (int j=0;j<classIds.length;j++)
		      {
		    	 ClassInfo ci = osc.getClassInfo(classIds[j]);
		         if (ci != null)
		         {
		           if (ci.isSearchable())
		               hset.add(classIds[j]);
		         }
		      }
		      classNames = hset.toArray();
	  }
      return classNames;
   }   
   
   /**
    * we override this method providing user with ClassDescription
    */
   protected EngineObjectImpl getObject(
         int recurseLevel, 
         Id objectId, 
         String objectNameOrPath, 
         ClassInfo parentClass,
         PropertyInfo pi, 
         PropertyFilter selectionFilter,
         PropertyFilter loadFilter )
   {
      // Entry point for another retriever asking for a class description: the retriever is pointed
      // at the object store cache it was created with and treated as a single-store scope.
      recursionLevel = recurseLevel;
      this.selectionFilter = selectionFilter;
      this.loadFilter = loadFilter;
      // The store cache becomes the lookup cache, replacing any merged cache set earlier.
      cacheBase = getObjStoreCache();
      Id objStoreId = null;
      // When the cache's store id equals ObjectStoreCache.zeroId, a null id is used instead. The
      // private getObject then accepts only domain classes, and setScopedReference builds
      // GlobalIdentity references.
      if (getObjStoreCache().getObjectStoreId().equals(ObjectStoreCache.zeroId) == false)
         objStoreId = getObjStoreCache().getObjectStoreId();
         
      GlobalIdentity gi = new GlobalIdentity("ObjectStore", objStoreId);
      scopeBase = new ObjectStoreScope(gi);
      objStoreIdentities = new GlobalIdentity[1];
      objStoreIdentities[0] = gi;

      // An id takes precedence over a name. The private getObject accepts either form because
      // cache lookups take a string.
      String objectIdStr = objectNameOrPath;
      if (objectId != null)
      {
         objectIdStr = objectId.toString();
      }

      // Passes true, so this path performs its own access check, unlike getSearchMetadata.
      return getObject(recurseLevel, objectIdStr, parentClass, pi, true);
   }

   /**
    * Builds the ClassDescription for the given class. Callers that have already
    * checked access pass false for performAccessCheck.
    * 
    * @param recurseLevel     the current recursion level
    * @param objectId         the id or name of the class being described
    * @param parentClass      class info of the parent object, or null
    * @param pi               the parent property being evaluated, or null
    * @param performAccessCheck if true then an access check will be performed.
    *
    * @return the ClassDescription, or null if the class is not found or is out of scope
    */
   private EngineObjectImpl getObject(
         int recurseLevel,     // the recursion level
         String objectId,
         ClassInfo parentClass,
         PropertyInfo pi,
         boolean performAccessCheck)
   {
  	    // Start time for the performance entry written at the end; early returns skip that entry.
  	    long t1 = System.currentTimeMillis();

		// With neither a class id nor a parent class there is nothing to describe. When only
		// objectId is null, valuesCi remains the non-null parent class.
		if(objectId == null && parentClass == null)
			return null;

		recursionLevel = recurseLevel;
		ClassInfo valuesCi = parentClass;
		Id objStoreId = null;
		
		// The first store of the cache decides the scope. A null id after this block means a
		// domain-level request, and a cache with no stores also leaves it null.
		if (cacheBase.getNumStores() > 0)
		{
		   objStoreId = cacheBase.getStore(0).getObjectStoreId();
		   if (objStoreId.equals(ObjectStoreCache.zeroId))
		   	   objStoreId = null;
		}
		// we need to get the class info of the class descr being retrieved

		// get the class id of the class being retrieved
		if (objectId != null)
		{
			// A missing class yields null rather than an exception.
			valuesCi = cacheBase.getClassInfoNoError(objectId);
	
			// If no class found then the id passed in can be one of the
			// superclass's of this class.
			// We need to use the appropriate cd's Superclass prop def'n
			if(parentClass != null && pi != null)
			{
				// if they are asking for superclass
				// if valuesCi is null then use the parentClass superclass
				// otherwise use the valuesCi's superclass
				if(pi.getPrimaryId().equals(Constants.Prop_SuperclassDescription))
				{
					// Example: asking for SuperclassDescription with an id the cache does not know
					// uses the superclass of the parent class; with a known id, the superclass of
					// that class is used instead.
					if(valuesCi == null)
					{
						valuesCi = cacheBase.getClassInfoNoError(parentClass.getSuperClassId());
					}
					else
					{
						valuesCi = cacheBase.getClassInfoNoError(valuesCi.getSuperClassId());
					}
				}
				// just use the parents class descr.
				else if(pi.getPrimaryId().equals(Constants.Prop_ClassDescription))
				{
					// For the ClassDescription property, an unknown id falls back to the parent
					// class itself, while a known id is replaced by this cache's ClassDescription
					// meta class.
					if(valuesCi == null)
					{
						valuesCi = parentClass;
					}
					else
					{
							// use the ClassDescription class info of this cache
							valuesCi = cacheBase.getClassInfoNoError(Constants.Class_ClassDescription);
					}	
				}
			}
			else
			{
				// these values must be null here if
				// they are not then when we call prop retrievers
				// we will execute some code on these params
				// and will get incorrect results
				pi = null;
			}

			// An unresolved class is reported to the cache through determineBadClassRetry and
			// yields null rather than an exception, so callers must handle null.
			if(valuesCi == null)
			{
				cacheBase.determineBadClassRetry(objectId, false);

				if (logger.isDetailTraceEnabled())
					logger.traceDetail("ClassInfo not found for objectId "+objectId+", returning null");
				return null;
			}

			// A domain request returns only domain classes and a store request returns only
			// repository classes; a mismatch yields null, not an error. Example: a domain-only
			// class requested through an object store cache returns null.
			if(objStoreId == null && !valuesCi.isDomainObject())
			{
             if (logger.isDetailTraceEnabled())
                logger.traceDetail("Request scope (domain) does not match class scope (repository) for CD '"+valuesCi.getSymbolicClassName()+"', returning null");
				return null;
			}
			if(objStoreId != null && !valuesCi.isRepositoryObject())
			{
             if (logger.isDetailTraceEnabled())
               logger.traceDetail("Request scope (objStore) does not match class scope (non-repository) for CD '"+valuesCi.getSymbolicClassName()+"', returning null");
				return null;
			}
		}

		// Repository classes need connect access to the store. Other classes need domain read
		// access, but only while the domain is available; otherwise no check is made.
		if (performAccessCheck) 
		{
		   // Execute an access check. If class scoped repository then an ObjectStore connect check must be performed.
		   // If class scoped domain then a domain read check must be performed.
		   if (valuesCi.isRepositoryObject())
		   {
		      if (!SecurityServer.hasConnectAccess(objStoreId))
		      {
		         throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED);
		      }
		   }
		   else if (GCD.isDomainAvailable() && !SecurityServer.hasDomainReadAccess())
		   {
		      throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED);
		   }
		}

		// this is the ClassDescription class info (a meta class info)
		// we do not use the current class info because the
		// properties of this class info is independent of the properties
		// of the current clsss info and must be composed from the cache
		metaCi = ObjectStoreCache.getStaticObjectStoreCache().getClassInfo( Constants.Class_ClassDescription );
		
		 // Based on the selection filter, add selection for requested properties
        selectionList = new ArrayList(metaCi.getNumProperties());
        // The selection comes from the ClassDescription meta class, filtered by selectionFilter.
        // metaCi must be set before getCDInstance, which reads it, and the selection list before
        // the loop below, which walks it.
        getFilteredPropertyList( selectionFilter, metaCi, true, selectionList, null, recursionLevel );

		// Create a class description object for the object being created
		ClassDescriptionImpl cd = (ClassDescriptionImpl) getCDInstance(valuesCi);

		// The reference of the object now being built; getPropertyDescription saves and restores
		// it around each nested property description.
		selectedObjectReference = cd.getObjectReference();

		// determine if the object has already been created
		// if so return that object rather than a new
		// one.
		EngineObjectImpl eo = handleDuplicateObject( selectedObjectReference, cd, loadFilter );
		// When handleDuplicateObject returns an existing object for this reference, that object is
		// returned and nothing below runs, so neither a retrieval record nor a performance entry
		// is written.
		if (eo != null)
		{
		   return (ClassDescriptionImpl)eo;
		}
		
		// Scratch holders reused across cases; each case that needs a security descriptor loads it
		// again into sdce.
		LocaleString ls = null;
	    SDCacheEntry sdce = null;

		// set fetched values from retriever functions that are not
		// included in the selctionlist, i.e., its values are pulled directly from
		// the cache as opposed to being loaded from the database
		for (int i=0; i < numSelectedProperties(); i++)
		{
		    SelectedProperty sp = getSelectedProperty(i);
		    Id pid = sp.propertyInfo.getPrimaryId();
		    
		    /**
		    * The Name property maps to the meta class's name property,
		    * or to DisplayName when it has none.
		    */
		    if( pid.equals(Constants.Prop_Name) )
		    {
		        if(metaCi.getIndexOfNameProperty() != -1 )
		        {
		            pid = metaCi.getPropertyInfo( metaCi.getIndexOfNameProperty() ).getPrimaryId();    
		        }
		        else
		        {
		            pid = Constants.Prop_DisplayName;
		        }
		    }
		    
		    // Properties whose id is in cdPropertyMap are filled here from the class info and
		    // marked processed; any other selected property is left for
		    // loadObjectFromSelectionList. Because pid may have been replaced above, a selected
		    // Name takes whichever case the replaced id selects, for example cdDisplayName when
		    // the meta class has no name property.
		    Integer switchValue = (Integer) cdPropertyMap.get( pid );
		    if (null != switchValue) {
		        sp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
		        switch (switchValue.intValue()) { //foreach
		            case cdAllowsInstances:
		                sp.setValue(valuesCi.isUserCreatable());
		                break;
		            case cdClassDescription:
		                // Points at the ClassDescription meta class. setObjectValuedProperty
		                // decides, by recursion depth, whether this becomes a full object or only
		                // a reference.
		                setObjectValuedProperty(sp, metaCi.getClassId(), Constants.Class_ClassDescription.toString());
		                // The ClassDescription class's own description does not nest another ClassDescription.
		                if(null != objectId && objectId.equalsIgnoreCase(Constants.Class_ClassDescription.toString()))
		                {
		                    // Applies when the described class is ClassDescription itself, matched
		                    // case-insensitively on its id string. A fully fetched nested
		                    // description is dropped, while a scoped reference is kept because
		                    // terminateNestedClassDescription clears only ClassDescription
		                    // objects.
		                    terminateNestedClassDescription(sp);
		                }
		                break;
		            case cdDefaultInstancePermissions:
		                // Permissions are built only when evaluateDependent allows another
		                // dependent level; otherwise an unevaluated placeholder is stored for
		                // later fetching.
		                if(evaluateDependent(recursionLevel, sp, loadFilter))
		                {
		                	// The default instance security descriptor is read through the DB
		                	// context. When it cannot be loaded, the property is set to null
		                	// rather than raising an error.
		                	sdce = SecurityServer.loadSecDescNoException(dbContext, valuesCi.getDefaultInstanceSecurityId());
		                	if(sdce != null)
		                	{
		                		// PermissionRetriever builds the list with this retriever as
		                		// parent, at the same recursion level and with the same load
		                		// filter.
		                		PermissionRetriever pr = new PermissionRetriever(this, sp, sdce.getSecurityDescriptor(), loadFilter, recursionLevel);
		                		AccessPermissionList apl = pr.getAccessPermissionList(true, null);
		 		                sp.setValue(apl);
		                	}
		                	else
		                		sp.setValue(null);
		                }
		                else
		                {
		                    setUnevaluatedObject(sp);                    
		                }
		                break;
		            case cdDescriptiveText:
		                // DescriptiveText is never left null: missing text, or a LocaleString with
		                // null text, becomes the empty string.
		                ls = valuesCi.getEffectiveDescriptiveText();
		                if(ls != null)
		                {
		                    sp.setValue(ls.text);
		                }
		                if(sp.getValue() == null)
		                	sp.setValue("");
		                break;
		            case cdDisplayName:
		                // Unlike DescriptiveText, DisplayName has no fallback and stays unset when
		                // the class has no effective display name.
		                ls = valuesCi.getEffectiveDisplayName();
		                if(ls != null)
		                {
		                    sp.setValue(ls.text);
		                }
		                break;
		            case cdHasIncludeSubclasses:
		                sp.setValue(valuesCi.isSupportsSubclasses());
		                break;
		            case cdHasProperSubclassProperties:
		                sp.setValue(valuesCi.isSupportsDescendantProps());
		                break;
		            case cdId:
		                sp.setValue(valuesCi.getClassId());
		                break;
		            case cdIds:
		                // Alias ids are copied in class-info order into a new list on every call.
		                IdList ids = Factory.IdList.createList();
		                for (int j=0;j<valuesCi.getNumAliasIds();j++)
		                   ids.add(j, valuesCi.getAliasId(j));
		                sp.setValue(ids);
		                break;
		            case cdImmediateSubclassDescriptions:
		                // Subclasses are enumerated only while the recursion level is below the
		                // count the filter allows for this property; at or above it, an
		                // unevaluated placeholder is stored. Example: with a count of 1, a
		                // top-level description at level 0 gets a subset built at level 1, and
		                // each subclass there gets a placeholder.
		                if(recursionLevel >= getRecursionCount(loadFilter, sp.filterElement))
		                {                   
		                    // Create an evaluate later object.
		                    setUnevaluatedObject(sp);
		                }
		                else
		                {
		                    // Paged with the filter's page size for this property; the load filter
		                    // serves as both selection and load filter for the subclasses.
		                    SubSetImpl ssi = (SubSetImpl) getObjectEnumeration(recursionLevel+1, valuesCi.getClassId(), null, valuesCi, sp.propertyInfo, getPageSize(loadFilter, sp.filterElement), null, loadFilter);
		                    sp.setValue(ssi);
		                }
		                break;
		            case cdIsCBREnabled:
		                sp.setValue(valuesCi.isCBREnabled());
		                break;
		            case cdIsHidden:
		                sp.setValue(valuesCi.isHiddenClass());
		                break;
		            case cdIsPersistent:
		                sp.setValue(valuesCi.isPersistentClass());
		                break;
		            case cdIsSecurable:                   
		                // A class counts as securable exactly when it has a Permissions property.
		                sp.setValue(valuesCi.getPropertyInfoNoError(Constants.Prop_Permissions) != null);
		                break;
		            case cdName:
		                // Name prefers the effective display name and falls back to the symbolic
		                // class name when there is none.
		                ls = valuesCi.getEffectiveDisplayName();
		                if(ls != null)
		                {
		                    sp.setValue(ls.text);
		                }
		                else
		                {
		                    sp.setValue(valuesCi.getSymbolicClassName());
		                }
		                break;
		            case cdNamePropertyIndex:
		                // An index of -1 means the class has no name property and is reported as
		                // null.
		                if(valuesCi.getIndexOfNameProperty() != -1)
		                {
		                    sp.setValue(valuesCi.getIndexOfNameProperty());
		                }
		                else
		                {
		                    sp.setValue(null);
		                }
		                break;
		            case cdPermissionDescriptions:
		                if(evaluateDependent(recursionLevel, sp, loadFilter))
		                {
		                	// Permission descriptions are built from the class's symbolic name,
		                	// with this retriever as parent.
		                	PermissionDescriptionRetriever pdr = new PermissionDescriptionRetriever(this, sp, valuesCi.getSymbolicClassName(), loadFilter, recursionLevel);
		                	sp.setValue(pdr.getPermissionDescriptionList());
		                }
		                else
		                {
		                    setUnevaluatedObject(sp);                    
		                    break;
		                }
		                break;
		            case cdProperSubclassPropertyDescriptions:
		                // Only properties the class exposes to subclasses are described, one per
		                // ordinal. A null description is skipped, so list positions can differ
		                // from ordinals.
		                if(evaluateDependent(recursionLevel, sp, loadFilter))
		                {
		                    SubListImpl impl = new SubListImpl(PropertyDescription.class);
		                    for(int j = 0; j<valuesCi.getNumSubClassProperties(); j++)
		                    {
		                        PropertyDescription pd = getPropertyDescription(sp.filterElement, valuesCi, cd, "ProperSubclassPropertyDescriptions", j);
		                        if(pd != null)
		                            ((PropertyDescriptionList) impl).add(pd);
		                    }
		                    sp.setValue(impl);
		                }
		                else
		                {
		                    setUnevaluatedObject(sp);                    
		                    break;
		                }
		                break;
		            case cdPropertyDescriptions:
		                // Every property of the class is described in ordinal order through
		                // getPropertyDescription, which advances the dependent recursion level for
		                // each one.
		                if(evaluateDependent(recursionLevel, sp, loadFilter))
		                {
		                    SubListImpl impl = new SubListImpl(PropertyDescription.class);
		                    for(int j = 0; j<valuesCi.getNumProperties(); j++)
		                    {
		                        PropertyDescription pd = getPropertyDescription(sp.filterElement, valuesCi, cd, "PropertyDescriptions", j);
		                        if(pd != null)
		                            ((PropertyDescriptionList) impl).add(pd);
		                    }
		                    sp.setValue(impl);
		                }
		                else
		                {
		                    setUnevaluatedObject(sp);                    
		                    break;
		                }
		                break;
		            case cdSuperclassDescription:
		                // A class with no superclass id gets no value, because
		                // setObjectValuedProperty does nothing for a null id.
		                setObjectValuedProperty(sp, valuesCi.getSuperClassId(), Constants.Class_ClassDescription.toString());
		                    break;
		            case cdSuperclassPropertyCount:
		                // Example: a superclass with 12 properties gives 12. No superclass id, or
		                // a superclass missing from the cache, gives 0.
		                ClassInfo superCi = null;
		                int superClassPropCount = 0;
		                if(valuesCi.getSuperClassId() != null)
		                {
		                    superCi = cacheBase.getClassInfo(valuesCi.getSuperClassId());
		                    if (superCi != null)
		                    {
		                    	superClassPropCount = superCi.getNumProperties();
		                    }
		                }
		                sp.setValue(superClassPropCount);
		                break;
		            case cdSymbolicName:
		                sp.setValue(valuesCi.getSymbolicClassName());
		                break;
		            case cdDefaultInstanceOwner:
		                String owner = null;
		                {
		        			// The owner is loaded without the evaluateDependent check used for
		        			// permissions, and is null when no security descriptor is found.
		        			sdce = SecurityServer.loadSecDescNoException(dbContext, valuesCi.getDefaultInstanceSecurityId());
		                    if(sdce != null)
		                    {
		                        owner = sdce.getSecurityDescriptor().getOwnerName();
		                    }
		                }
		                sp.setValue(owner);
		                break;
                case cdDefaultRetention:                    
	                // Retention period and its units are copied directly from the class info.
	                sp.setValue(valuesCi.getDefaultRetentionPeriod());
	                break;
               case cdRetentionPeriodUnits:
	                sp.setValue(valuesCi.getRetentionUnits());
	                break;
		        } //switch
		    }// !=null
		}

		// The base class loads the properties the switch left unprocessed, using loadFilter. It
		// runs last, so the processed properties are already marked.
		loadObjectFromSelectionList(cd, this.loadFilter, null);
        // Counts one retrieval against the cache used, then logs the time elapsed since entry.
        recordObjectRetrieval("ClassDescription", cacheBase);

		perfLogger.countIn("ClassDescriptionRetriever::getObject", (System.currentTimeMillis() - t1),true);

		return cd;
}


    /**
     * Returns 0 for every object. Access is enforced when descriptions are fetched, in
     * getSearchMetadata, the private getObject and getObjectEnumeration, not per object here.
     */
    protected int setAccess(EngineObjectImpl engObj)
    {
        // Access is checked when the class description is retrieved, not per object here.
        return 0;
    }
	
	// Enumerates class descriptions, paging by index into the list of class ids.
	public IndependentObjectSet getObjectEnumeration(
	      int recurseLevel, 
         Id parentObjectId, 
         String parentObjectNameOrPath,
         ClassInfo parentClassInfo, 
         PropertyInfo parentPropInfo,
         int numberToReturnPerPage, 
         String continuationHandle,
         PropertyFilter selFilter)
	{
	   // Every call is recorded, including continuation calls for later pages.
	   recordObjectEnumerationRetrieval(continuationHandle);

		Id[] classIds = null;
		int startIdx = 0;
		// For ImmediateSubclassDescriptions the ids are the direct subclasses of the parent class,
		// in class-info order; any other property enumerates every class id in the cache.
		if(parentPropInfo.getPrimaryId().equals(Constants.Prop_ImmediateSubclassDescriptions))
		{
			ClassInfo ci = getObjStoreCache().getClassInfo(parentObjectId);
			classIds = new Id[ci.getNumSubClasses()];
		   for (int i=0;i<ci.getNumSubClasses();i++)
			  classIds[i] = ci.getSubClassId(i);
		}
		else
		{	
			 classIds = getObjStoreCache().getAllClassIds();
		}
		
		// A store without connect access gets an empty set instead of an error.
		if (!SecurityServer.hasConnectAccess(getObjStoreCache().getObjectStoreId()))
		{
			return new SubSetImpl(ClassDescription.class, new ArrayList());
		}

		// The continuation handle is the decimal index in classIds where the previous page
		// stopped. Text that is not an integer is rejected with RETRIEVE_BAD_CONTINUATION_STRING.
		if(continuationHandle != null)
		{
			try
			{
			   startIdx = Integer.parseInt(continuationHandle);
			}
			catch (NumberFormatException nfe)
			{
			   throw new EngineRuntimeException( ExceptionCode.RETRIEVE_BAD_CONTINUATION_STRING, continuationHandle );
			}
		}
		// A separate retriever for the required class of the parent property does the per-class
		// work, so this retriever's own fields stay untouched; the cast expects that class to be
		// served by ClassDescriptionRetriever.
		ClassDescriptionRetriever cdr = (ClassDescriptionRetriever) getInstance((dbContext != null) ? dbContext.getObjectStoreId() : null, parentPropInfo.getRequiredClass() );
		ArrayList objSet = new ArrayList();
		int idx = startIdx;
		int numCDs = 0;
		// A page size of 0 means no limit. Ids that yield null, because the class is missing or
		// out of scope, are skipped but still advance idx, so a page can examine more ids than it
		// returns.
		while ((numberToReturnPerPage == 0 || numCDs < numberToReturnPerPage) && idx < classIds.length)
		{
		   // Uses the protected getObject, which sets up a single-store scope and runs its own
		   // access check; the same filter serves for both selection and loading.
		   EngineObjectImpl eo = cdr.getObject(recurseLevel, classIds[idx], null, parentClassInfo, parentPropInfo, selFilter, selFilter);
		   if (eo != null)
		   {
		      objSet.add(eo);	
		      numCDs++;
		   }
		   idx++;
         // Per-object state is cleared after every id, including ids that returned null.
         cdr.reset();
		}
      SubSetImpl theSet = new SubSetImpl(ClassDescription.class, objSet);

		// Paging is set up only when the page is full and ids remain. Example: 10 ids, page size
		// 4, no nulls: the first call returns ids 0-3 with continuation "4", and the third call
		// starts at 8, returns 2 and sets no paging. A page that fills exactly on the last id also
		// gets no paging.
		if (numberToReturnPerPage > 0 && numCDs == numberToReturnPerPage && idx < classIds.length)
		{
			// We need to set up for paging
			Id storeId = getObjStoreCache().getObjectStoreId();
			// Reference to the parent object, from which the unevaluated value fetches the next
			// page.
			ObjectReferenceBase parent = RetrieverClassBase.createEngineObjectIdentity(storeId, parentClassInfo, parentObjectId, dbContext);

			// Unless the parent is the ObjectStore object, the parent is itself a class
			// description, so its reference gets the ClassDescription class identity.
			if (false == parentClassInfo.getSymbolicClassName().equals("ObjectStore"))
			{
				parent.setClassIdentity("ClassDescription");
			}

			// The continuation records idx, the first id not yet examined; the page size and
			// filter are carried over so later pages match this one.
			String name = parentPropInfo.getSymbolicPropertyName();
			PropertySetPaging paging = new PropertySetPaging();
			paging.setConnection( getConnection() );
			paging.setContinuation(Integer.toString(idx));
			paging.setUnevaluatedValue(new UnevaluatedPropertyValue(parent, name));
			paging.setPropertyFilter(selFilter);
			paging.setPageSize(numberToReturnPerPage);
			theSet.setPaging(paging);
		}
			
		return theSet;

	}

	/**
	 * 
	 * @param cdfe
	 * @param valuesCi
	 * @param parentObject
	 * @param parentPropertyName
	 * @param ordinal
	 * @return	PropertyDescription
	 */	
	private PropertyDescription getPropertyDescription(
	    FilterElement cdfe, 
	    ClassInfo valuesCi, /*the ci that contains the property for wich the CD is being returned*/
	    EngineObjectImpl parentObject, 
	    String parentPropertyName, 
	    int ordinal)
	{
	    // The parent description's reference, selection list, meta class and recursion level are
	    // saved here, because setupPropertyObject and the recursion step overwrite them. Both
	    // return paths restore them, so the caller's loop over its own selection list continues
	    // correctly.
	    ObjectReferenceBase parentIdentity = getSelectedObjectReference();
	    ArrayList parentSelectionList = selectionList;
	    ClassInfo parentCi = metaCi;
	    int curLevel = recursionLevel;
	    
	    PropertyInfo valuesPi = null;
	    // The parent property name chooses the source list: ProperSubclassPropertyDescriptions
	    // reads the class's subclass properties by ordinal, and any other name reads its ordinary
	    // properties.
	    if (parentPropertyName.equals("ProperSubclassPropertyDescriptions"))
	    {
	       valuesPi = valuesCi.getSubClassProperty(ordinal);
	    }
	    else
	    {
	       valuesPi = valuesCi.getPropertyInfo(ordinal);
	    }
	    // The recursion level is advanced for the dependent object before setup, since
	    // setupPropertyObject builds the selection list at that level.
	    recursionLevel = getDependentRecursionLevel(recursionLevel, loadFilter, cdfe);
	    // The PropertyDescription subtype follows the property's data type, and the new object is
	    // a dependent of parentObject at this ordinal.
	    PropertyDescription pd = (PropertyDescription)setupPropertyObject(getPropertyDescriptionClassInfo(valuesPi.getDataType()), parentObject, parentPropertyName, ordinal);

	    //Past the recursion limit on an object store cache,
	    //return the property description without filling its values.
	    if(recursionLevel > getRecursionCount(loadFilter, cdfe) && cacheBase instanceof ObjectStoreCache) 
	    {
	    	// Past the recursion count, and only with a single-store cache, the description is
	    	// returned unfilled with all saved state restored; a merged cache always fills it.
	    	selectedObjectReference = parentIdentity;
	    	selectionList = parentSelectionList;
	    	metaCi = parentCi;
	    	recursionLevel = curLevel;
	    	
			return pd;
		}
		  
		LocaleString ls = null;

		for (int i=0; i < numSelectedProperties(); i++)
		{
			SelectedProperty sp = getSelectedProperty(i);
        
            // Properties found in pdPropertyMap are filled from the property info and marked
            // processed, and the rest are left for the load at the end. Several cases leave the
            // value unset when there is nothing to report.
            Integer switchValue = (Integer) pdPropertyMap.get( sp.propertyInfo.getPrimaryId() );
            if (null != switchValue) {
                sp.setColumnStatus( SelectedProperty.PROCESSED_PROPERTY );
                switch (switchValue.intValue()) {
                    case pdCardinality:
                        sp.setValue(valuesPi.getCardinality().getValue());
                        break;
                    case pdChoiceList:
                    	// ChoiceList is filled only when a DB context exists, which multi-store
                    	// searches do not set. The choice list id then becomes a reference or a
                    	// full object, depending on recursion depth.
                    	if(dbContext != null )
                        {                
                            setObjectValuedProperty(sp, valuesPi.getIdCvl(), Constants.Class_ChoiceList.toString());
                        }
                        break;
                    case pdDataType:
                        sp.setValue(valuesPi.getDataType());
                        break;
                    case pdPropertyDefaultBinary:
                    // All typed default-value properties share one case; the property info's
                    // default is stored whatever the description subtype.
                    case pdPropertyDefaultBoolean:
                    case pdPropertyDefaultDateTime:
                    case pdPropertyDefaultFloat64:
                    case pdPropertyDefaultId:
                    case pdPropertyDefaultInteger32:
                    case pdPropertyDefaultString:
                        sp.setValue(valuesPi.getDefaultValue());
                        break;
                    case pdDisplayName:
                        ls = valuesPi.getEffectiveDisplayName();
                        // DisplayName always ends up with text: a missing LocaleString, or one
                        // with null text, falls back to the symbolic property name.
                        if(ls != null && ls.text == null)
                        {
                        	sp.setValue(valuesPi.getSymbolicPropertyName());
                        }
                        else if(ls!=null)
                        {
                            sp.setValue(ls.text);
                        }
                        else
                        {
                        	sp.setValue(valuesPi.getSymbolicPropertyName());
                        }
                        break;
                    case pdIds:
		                IdList ids = Factory.IdList.createList();
		                // Alias ids are copied into a new list in property-info order.
		                for (int j=0;j<valuesPi.getNumAliasIds();j++)
		                   ids.add(j, valuesPi.getAliasId(j));
		                sp.setValue(ids);
                        break;
                    case pdIsHidden:
                        sp.setValue(valuesPi.isHidden());
                        break;
                    case pdIsOrderable:
                        sp.setValue(valuesPi.isOrderable());
                        break;
                    case pdIsReadOnly:
                        // A settable system property is always reported read-only, whatever its
                        // own read-only flag says.
                        if(valuesPi.isSettableSystemProperty())
                        {
                            sp.setValue(Boolean.TRUE);                        
                        }
                        else
                        {
                            sp.setValue(valuesPi.isReadOnly());                        
                        }
                        break;
                    case pdIsSearchable:
                        sp.setValue(valuesPi.isQueryable());
                        break;
                    case pdIsSelectable:
                        // Every described property is reported as selectable.
                        sp.setValue(Boolean.TRUE);
                        break;
                    case pdIsSystemGenerated:
                        // Settable system properties are likewise always reported as system
                        // generated.
                        if(valuesPi.isSettableSystemProperty())
                        {
                            sp.setValue(Boolean.TRUE);                        
                        }
                        else
                        {
                            sp.setValue(valuesPi.isSystemGenerated());                        
                        }
                        break;
                    case pdIsSystemOwned:
                        sp.setValue(valuesPi.isSystemOwnedProperty());
                        break;
                    case pdIsValueRequired:                     
                        sp.setValue(valuesPi.isValueRequired());
                        break;
                    case pdRequiresUniqueElements:
                        boolean bRequiresUniqueElements = false;
                        // Unique elements are required only for a writable LIST property declared
                        // as a set; single-valued or read-only properties report false.
                        if (valuesPi.getCardinality().equals(Cardinality.LIST) && !valuesPi.isReadOnly())
                        {
                            bRequiresUniqueElements = valuesPi.isListIsSet();
                        }
                        sp.setValue(bRequiresUniqueElements);
                        break;
                    case pdSettability:
                        // Settable system properties report a fixed settability of 3; all others
                        // report their own settability.
                        if(valuesPi.isSettableSystemProperty())
                        {
                            sp.setValue(3);                        
                        }
                        else
                        {
                            sp.setValue(valuesPi.getSettability());                        
                        }
                        break;
                    case pdSymbolicName:
                        sp.setValue(valuesPi.getSymbolicPropertyName());
                        break;
                    case pdMaximumLengthBinary:
                    case pdMaximumLengthString:
                        // The maximum length is copied as an int when present and left unset when
                        // the property has none.
                        Number num = valuesPi.getMaximumLength();
                        if (num != null)
                        {
                            sp.setValue(valuesPi.getMaximumLength().intValue());
                        }
                        break;
                    case pdPropertyMaximumDateTime:
                    case pdPropertyMaximumFloat64:
                    case pdPropertyMaximumInteger32:
                        sp.setValue(valuesPi.getMaximumValue());
                        break;
                    case pdPropertyMinimumDateTime:
                    case pdPropertyMinimumFloat64:
                        sp.setValue(valuesPi.getMinimumValue());
                        break;
                    case pdPropertyMinimumInteger32:
                        // Example: the MaximumLengthString property with no minimum reports a
                        // minimum of 0, while any other property with no minimum reports null.
                        if((valuesPi.getMinimumValue() == null) &&  valuesPi.getPrimaryId().equals(Constants.Prop_MaximumLengthString))
                            sp.setValue(0);
                        else
                            sp.setValue(valuesPi.getMinimumValue());
                        break;
                    case pdPropertySelectionsBinary:
                    case pdPropertySelectionsBoolean:
                    case pdPropertySelectionsDateTime:
                    case pdPropertySelectionsFloat64:
                    case pdPropertySelectionsId:
                    case pdPropertySelectionsInteger32:
                    case pdPropertySelectionsObject:
                    case pdPropertySelectionsString:
                        // Selections copy the choice list's values, in iteration order, into a new
                        // list typed by the property's data type; without a choice list the value
                        // stays unset.
                        ConstantValueList cvl = valuesPi.getCvl();
                        if (cvl != null)
                        {
                            Collection collection = getSelectionsList(valuesPi.getDataType());
                            Iterator iter = cvl.iterator();
                            while(iter.hasNext())
                            {
                                collection.add(iter.next());
                            }
                            sp.setValue(collection);
                        }
                        break;
                    case pdClassDescription:
                        // metaCi here is the PropertyDescription subtype set by
                        // setupPropertyObject, so ClassDescription refers to that subtype, not to
                        // the class being described.
                        setObjectValuedProperty(sp, metaCi.getClassId(), Constants.Class_ClassDescription.toString());
                        break;
                    case pdId:
                        sp.setValue(valuesPi.getPrimaryId());
                        break;
                    case pdDescriptiveText:
                        // As with classes, missing descriptive text becomes the empty string.
                        ls = valuesPi.getEffectiveDescriptiveText();
                        if(ls != null)
                        {
                            sp.setValue(ls.text);
                        }
                        if(sp.getValue() == null)
                        	sp.setValue("");
                        break;                    
                    case pdPersistenceType:
                        sp.setValue(valuesPi.persistenceType());
                        break;
                    case pdName:
                        // If there is a value for display name we return that
                        // Otherwise we return symbolic name. 
                        if(valuesPi.getEffectiveDisplayName() != null)
                        {
                            // Unlike DisplayName, a display name whose text is null is stored here
                            // as null rather than replaced by the symbolic name.
                            sp.setValue(valuesPi.getEffectiveDisplayName().text);
                        }
                        else
                        {
                            sp.setValue(valuesPi.getSymbolicPropertyName());
                        }
                        break;
                    case pdIsCBREnabled:
                        sp.setValue(valuesPi.isCBREnabled());
                        break;
                    case pdUsesLongColumn:
                        sp.setValue(valuesPi.isLongColumn());
                        break;
                    case pdPrivilegedSettability:
                        sp.setValue(valuesPi.getPrivilegedSettability());
                        break;
                    case pdAuditAs:
                        // AuditAs, like MarkingSet below, is object-valued: a null id leaves it
                        // unset, and otherwise recursion depth decides between a reference and a
                        // full object.
                        setObjectValuedProperty(sp, valuesPi.getAuditAsId(), Constants.Class_PropertyTemplate.toString());
                        break;
                    case pdIsDateOnly:
                        sp.setValue(valuesPi.isDateOnly());
                        break;
                    case pdIsReadProtected:
                        sp.setValue(valuesPi.isEncrypted());
                        break;
                    case pdCopyToReservation:
                        sp.setValue(valuesPi.isCopyToReservation());
                        break;
                    case pdReflectivePropertyId:
                        sp.setValue(valuesPi.getReflectiveProp());
                        break;
                    case pdModificationAccessRequired:
                        sp.setValue(valuesPi.getModificationAccess());
                        break;
                    case pdTargetAccessRequired:
                        sp.setValue(valuesPi.getRequiredAccess());
                        break;
                    case pdAllowsForeignObject:
                        sp.setValue(valuesPi.isAllowsForeignObject());
                        break;
                    case pdMarkingSet:
                        setObjectValuedProperty(sp, valuesPi.getMarkingSetId(), Constants.Class_MarkingSet.toString());
                        break;
                    case pdDeletionAction:
                        sp.setValue(valuesPi.getDeletionAction());
                        break;
                    case pdCbrPropagationType:
                        sp.setValue(valuesPi.getCbrPropagationType());
                        break;
                    case pdRequiredClass:
                        // RequiredClass is resolved to a ClassDescription.
                        // QueryOperatorDescription is not looked up and, like a class missing from
                        // the cache, gives null; a property with no required class leaves the
                        // value unset.
                        if(valuesPi.getRequiredClass() != null)
                        {                        
                            Id requiredClassId = null;
                            if(!valuesPi.getRequiredClass().equals("QueryOperatorDescription"))
                            {
                               ClassInfo requiredClassInfo = cacheBase.getClassInfoNoError(valuesPi.getRequiredClass());
                               if (requiredClassInfo != null)
                               {
                                  requiredClassId = requiredClassInfo.getClassId();
                               }
                               else if (logger.isDetailTraceEnabled()) {
                                  logger.traceDetail( 
                                    "ClassInfo for requiredClass property of '"+valuesCi.getSymbolicClassName()+"."+valuesPi.getSymbolicPropertyName()+
                                    "' not found.  ClassId="+valuesPi.getRequiredClass() );
                               }
                            }
                        
                            if(requiredClassId != null)
                            {         
                                // RequiredClass always returns a ClassDescription.
                                setObjectValuedProperty(sp, requiredClassId, Constants.Class_ClassDescription.toString());                                    
                            }
                            else 
                            {
                                sp.setValue(null);
                            }
                        }
                        break;
                    case pdSecurityProxyType:
                        // Map the property's security propagation to a security proxy type.
                        int iSecPropagation = valuesPi.getSecurityPropagation();
                        
                        // Only propagation values 8 and 2 produce a nonzero proxy type; every
                        // other value reports 0.
                        if(iSecPropagation == 8)
                        {
                            sp.setValue(1);
                        }
                        else if(iSecPropagation == 2)
                        {
                            sp.setValue(2);
                        }
                        else
                        {
                            sp.setValue(0);
                        }
                        break;
                    case pdPropertyDefaultObject:
                        // The default object's id is read from its reference, and the property's
                        // required class names its type. With no default, the id is null and no
                        // value is set.
                        ObjectReferenceBase or = (ObjectReferenceBase)valuesPi.getDefaultValue();                        
                        setObjectValuedProperty(sp, (or != null ? getObjectId(or) : null ), valuesPi.getRequiredClass());
                        break;
                }
            }
		}

		// The recursion level is restored before the load, but the selection list and selected
		// reference still belong to the PropertyDescription, so the load fills this description.
		// Only afterwards are the parent's values put back; doing it earlier would load the
		// parent's selection into the wrong object.
		recursionLevel = curLevel;
       loadObjectFromSelectionList((EngineObjectImpl)pd, this.loadFilter, null);        
       selectedObjectReference = parentIdentity;
       selectionList = parentSelectionList;
       metaCi = parentCi;

       recordObjectRetrieval("PropertyDescription", cacheBase);
		return pd;
	}
	
	// gives the class info associated with the data type for this property description
	private ClassInfo getPropertyDescriptionClassInfo(int dataType)
	{
	    // Maps each of the eight supported data types to its PropertyDescription subclass; any
	    // other type throws E_UNEXPECTED_EXCEPTION with the bad data type as context.
	    Id classId = null;
        switch (dataType)
        {
            case TypeID.BINARY_AS_INT:
                classId = Constants.Class_PropertyDescriptionBinary;                
                break;
            case TypeID.BOOLEAN_AS_INT:
                classId = Constants.Class_PropertyDescriptionBoolean;                
                break;
            case TypeID.DATE_AS_INT:
                classId = Constants.Class_PropertyDescriptionDateTime;                
                break;
            case TypeID.DOUBLE_AS_INT:
                classId = Constants.Class_PropertyDescriptionFloat64;                
                break;
            case TypeID.GUID_AS_INT:
                classId = Constants.Class_PropertyDescriptionId;                
                break;
            case TypeID.LONG_AS_INT:
                classId = Constants.Class_PropertyDescriptionInteger32;                
                break;
            case TypeID.OBJECT_AS_INT:
                classId = Constants.Class_PropertyDescriptionObject;                
                break;
            case TypeID.STRING_AS_INT:
                classId = Constants.Class_PropertyDescriptionString;                
                break;
            default:
            	throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED_EXCEPTION, null, ExceptionContext.E_BAD_DATA_TYPE, new Object[] { Integer.valueOf(dataType) });
        }    
        // The subclass info is taken from the static cache, not from the search cache.
        return ObjectStoreCache.getStaticObjectStoreCache().getClassInfo( classId );
	}
	
	private Collection getSelectionsList(int dataType)
	{
	    // Returns a new empty list matching the data type, so each description gets its own
	    // collection. Object values go into a SubListImpl of EngineObject, and an unknown type
	    // throws as in getPropertyDescriptionClassInfo.
	    Collection collection = null;
        Object o;
        switch (dataType)
        {
            case TypeID.BINARY_AS_INT:
                o = Factory.BinaryList.createList();
                break;
            case TypeID.BOOLEAN_AS_INT:
                o = Factory.BooleanList.createList();
                break;
            case TypeID.DATE_AS_INT:
                o = Factory.DateTimeList.createList();
                break;
            case TypeID.DOUBLE_AS_INT:
                o = Factory.Float64List.createList();
                break;
            case TypeID.GUID_AS_INT:
                o = Factory.IdList.createList();
                break;
            case TypeID.LONG_AS_INT:
                o = Factory.Integer32List.createList();
                break;
            case TypeID.OBJECT_AS_INT:
                o = new SubListImpl(EngineObject.class);
                break;
            case TypeID.STRING_AS_INT:
                o = Factory.StringList.createList();
                break;
            default:
            	throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED_EXCEPTION, null, ExceptionContext.E_BAD_DATA_TYPE, new Object[] { Integer.valueOf(dataType) });
        }    
        return (Collection)o;	    
	}
	
	private EngineObjectImpl getObjectValuedProperty(SelectedProperty sp, Id objectId, String classNameOrId)
	{
		// Fetches the referenced object in full, with duplicate checking and one recursion level
		// deeper, through the retriever registered for its class. Returns null when no class is
		// given or no retriever exists.
		EngineObjectImpl obj = null;
		  if (classNameOrId != null)
		  {
		     String className = classNameOrId;
		     // A class given as an id string is turned into its symbolic name through the current
		     // cache before the retriever is chosen.
		     if (Id.isId(classNameOrId)) // resolve a class id to its symbolic name
		     {
               ClassInfo classInfo = cacheBase.getClassInfo(classNameOrId);
		         className = classInfo.getSymbolicClassName();
		      }
		      IndependentClassRetriever icr = getInstance( (dbContext != null) ? dbContext.getObjectStoreId() : null, className);
		      if (icr != null)
		      {	  
		    	  // The load filter drives the nested fetch, falling back to the selection filter
		    	  // when no load filter is set.
		    	  obj = icr.getObjectWithDupCheck( (recursionLevel+1), objectId, (loadFilter == null) ? selectionFilter : loadFilter);
		      }
		  }
		  return obj;
		
	}
	
    private void setObjectValuedProperty(SelectedProperty sp, Id objectId, String classNameOrId)
    {
    	// Nothing is set when either the target id or its class is missing, so the property keeps
    	// whatever value it already had.
    	if ((objectId != null) && (classNameOrId != null))
    	{
    		String className = classNameOrId;
            if (Id.isId(classNameOrId)) // resolve a class id to its symbolic name
            {
               // Uses the current cache, which also holds user-defined classes.
               ClassInfo classInfo = cacheBase.getClassInfo(classNameOrId);
               className = classInfo.getSymbolicClassName();
            }

    	      // At or past the recursion count for this property only a scoped reference is
    	      // stored; below it the object is fetched. Example: with a count of 1, properties of
    	      // a top-level description (level 0) get full objects, while descriptions fetched at
    	      // level 1 get references.
    	      if(recursionLevel >= getRecursionCount(loadFilter, sp.filterElement))
              {
    	    	 setScopedReference( sp, className, objectId);
              }
              else
              {
            	  sp.setValue(getObjectValuedProperty(sp, objectId,className));
              }
    	}
    }
    
    private EngineObjectImpl setupPropertyObject(
        ClassInfo classInfo, 
        EngineObjectImpl parentObject,
        String parentPropertyName, 
        int ordinal)
    {
       // Switches the retriever's current meta class and selection list to the dependent object.
       metaCi = classInfo;
       // The dependent's selection list is built from loadFilter, not selectionFilter, at the
       // current recursion level.
       selectionList = new ArrayList(metaCi.getNumProperties());
        getFilteredPropertyList(loadFilter, metaCi, true, selectionList, null, recursionLevel);
        // The dependent instance is bound to its parent object, parent property name and ordinal.
        EngineObjectImpl eo = EngineObjectFactory.getDependentInstance(metaCi.getSymbolicClassName(),
                                                                       parentObject, parentPropertyName,
                                                                       Integer.valueOf(ordinal));
        // Callers must save metaCi, selectionList and selectedObjectReference beforehand, since
        // all three now point at the new dependent.
        selectedObjectReference = eo.getObjectReference();
        return eo;
    }
    
   private ClassDescription getCDInstance( ClassInfo valuesCi )
   {
      ClassDescription cd = null;
      // For a store scope, the description gets an identity built from the first store's id, the
      // meta class in metaCi and the described class's id. For a merged scope, it is a searchable
      // description spanning every store, with the scope's merge mode.
      Id objectId = valuesCi.getClassId();
      Object instance;
      if (scopeBase instanceof ObjectStoreScope)
      {
      	Id osId = null;
      	if (objStoreIdentities[0] != null) 
      	{
            // A null first identity leaves the store id null.
            osId = Id.asIdOrNull(objStoreIdentities[0].getObjectStoreIdentity());
      	}
         ObjectReferenceBase ref = RetrieverClassBase.createEngineObjectIdentity(osId, this.metaCi, objectId, getDbContext());
    	 instance = EngineObjectFactory.getInstance( ref );
      }
      else
      {
    	  // Takes the connection from the call context rather than from the retriever's connection
    	  // field.
    	  instance = SearchableClassDescription.getSearchableClassDescriptionInstance( CallState.getCallContext().getConnection(), objectId, objStoreIdentities, ((MergedScope)scopeBase).getMergeMode());
      }
      return (ClassDescription)instance;
   }
    
   private void setScopedReference( SelectedProperty sp, String className, Id objectId)
   {
      // Stores a reference without fetching the target; the identity type is chosen from the scope
      // and the target's class.
      ObjectReferenceBase ref = null;
      Object o;
      if (scopeBase instanceof ObjectStoreScope)
      {
    	  // A store scope with no store id is a domain request, so every reference it produces is
    	  // global.
    	  if(objStoreIdentities[0].getObjectId() == null)
    	  {
    		  o = new GlobalIdentity(className, objectId);
    	  }
    	  else
    	  {
    	      ClassInfo clInfo = null;
    	      // For a ClassDescription reference the id is the described class, so that class's
    	      // own info decides; other targets use their class's info. Example: a domain-only
    	      // class referenced from a store request gets a GlobalIdentity, while a repository
    	      // class gets a RepositoryIdentity bound to the first store.
    	      if (className.equals("ClassDescription"))
    	      {
    	          clInfo = cacheBase.getClassInfoNoError(objectId);
    	      }
    	      else
    	      {
    	          clInfo = cacheBase.getClassInfoNoError(className);
    	      }
              // Unknown classes, and classes that are both domain and repository objects, get
              // repository identities.
              if (clInfo != null && clInfo.isDomainObject() && !clInfo.isRepositoryObject())
              {
                  o = new GlobalIdentity(className, objectId);
              }
              else
              {
            	  o = new RepositoryIdentity(className, objStoreIdentities[0], objectId); 
              }
    	  }
      }
      else
      {
    	  // In a merged search, the reference carries every store identity and the merge mode.
    	  o = new SearchScopeIdentity(className, objectId,objStoreIdentities,((MergedScope)scopeBase).getMergeMode());
      }
      sp.setValue(o);
   }
   
   private void terminateNestedClassDescription( SelectedProperty sp )
   {
       // Clears the value only when it holds a ClassDescription object; references and unset
       // values are left as they are.
       if (sp.getValue() instanceof ClassDescription)
       {
           sp.setValue(null);
       }
   }
   
   protected boolean evaluateDependent(int curLevel, SelectedProperty sp, PropertyFilter propertyFilter)
   {
	   // In a merged search, dependent values are always evaluated, so permissions and property
	   // description lists are built at any depth; otherwise the base class decides.
	   if (cacheBase instanceof MetadataMergedScopeCache)
		   return true;
	   else
		   return super.evaluateDependent(curLevel, sp, propertyFilter);
   }

   
   
   //------------------------------------------------------------
   // Static Property work maps
   //------------------------------------------------------------
   private static HashMap cdPropertyMap = new HashMap();
   
   /**
    * Switch codes for ClassDescription properties. They only need to be distinct because they
    * serve as case labels (a duplicate would not compile), so the gap at 16 has no effect.
    */
   private static final int
                cdAllowsInstances                     = 0,
                cdClassDescription                    = 1,
                cdDefaultInstancePermissions          = 2,
                cdDescriptiveText                     = 3,
                cdDisplayName                         = 4,
                cdHasIncludeSubclasses                = 5,
                cdHasProperSubclassProperties         = 6,
                cdId                                  = 7,
                cdIds                                 = 8,
                cdImmediateSubclassDescriptions       = 9,
                cdIsCBREnabled                        = 10,
                cdIsHidden                            = 11,
                cdIsPersistent                        = 12,
                cdIsSecurable                         = 13,
                cdName                                = 14,
                cdNamePropertyIndex                   = 15,                
                cdPermissionDescriptions              = 17,
                cdProperSubclassPropertyDescriptions  = 18,
                cdPropertyDescriptions                = 19,
                cdSuperclassDescription               = 20,
                cdSuperclassPropertyCount             = 21,
                cdSymbolicName                        = 22,
                cdDefaultInstanceOwner                = 23,
                cdDefaultRetention                    = 24,
                cdRetentionPeriodUnits               = 25; 
   
   // Maps ClassDescription property ids to the values populated from the cache.
   static
   {
       // Each int is autoboxed to an Integer for the map and unboxed again for the switch in
       // getObject. A property missing here is never handled by the switch and falls to the
       // base-class load.
       cdPropertyMap.put( Constants.Prop_AllowsInstances, cdAllowsInstances);
       cdPropertyMap.put( Constants.Prop_ClassDescription, cdClassDescription );
       cdPropertyMap.put( Constants.Prop_DefaultInstanceOwner, cdDefaultInstanceOwner);
       cdPropertyMap.put( Constants.Prop_DefaultInstancePermissions, cdDefaultInstancePermissions);
       cdPropertyMap.put( Constants.Prop_DescriptiveText, cdDescriptiveText);
       cdPropertyMap.put( Constants.Prop_DisplayName, cdDisplayName);
       cdPropertyMap.put( Constants.Prop_HasIncludeSubclasses, cdHasIncludeSubclasses);
       cdPropertyMap.put( Constants.Prop_HasProperSubclassProperties, cdHasProperSubclassProperties);
       cdPropertyMap.put( Constants.Prop_Id, cdId);
       cdPropertyMap.put( Constants.Prop_Ids, cdIds);
       cdPropertyMap.put( Constants.Prop_ImmediateSubclassDescriptions, cdImmediateSubclassDescriptions);      
       cdPropertyMap.put( Constants.Prop_IsHidden, cdIsHidden );
       cdPropertyMap.put( Constants.Prop_IsPersistent, cdIsPersistent );              
       cdPropertyMap.put( Constants.Prop_IsSecurable, cdIsSecurable );
       cdPropertyMap.put( Constants.Prop_Name, cdName);
       cdPropertyMap.put( Constants.Prop_NamePropertyIndex, cdNamePropertyIndex);
       cdPropertyMap.put( Constants.Prop_PermissionDescriptions, cdPermissionDescriptions );       
       cdPropertyMap.put( Constants.Prop_ProperSubclassPropertyDescriptions, cdProperSubclassPropertyDescriptions );
       cdPropertyMap.put( Constants.Prop_PropertyDescriptions, cdPropertyDescriptions );
       cdPropertyMap.put( Constants.Prop_SuperclassDescription, cdSuperclassDescription );
       cdPropertyMap.put( Constants.Prop_SuperclassPropertyCount, cdSuperclassPropertyCount);
       cdPropertyMap.put( Constants.Prop_SymbolicName, cdSymbolicName );
       cdPropertyMap.put(Constants.Prop_IsCBREnabled, cdIsCBREnabled);
       cdPropertyMap.put( Constants.Prop_DefaultRetentionPeriod, cdDefaultRetention );
       cdPropertyMap.put( Constants.Prop_RetentionPeriodUnits, cdRetentionPeriodUnits );
       
   }
   
   /**
    * Switch codes for PropertyDescription properties, distinct within this group only; 16 and 51
    * are unused. One property id can map to different codes in the two maps, since each map is
    * read by its own method.
    */
   private static final int pdCardinality = 0,
                        pdChoiceList = 1,
                        pdDataType = 2,
                        pdDescriptiveText = 3,
                        pdDisplayName = 4,
                        pdId = 5,
                        pdIds = 6,
                        pdIsHidden = 7,
                        pdIsOrderable = 8,
                        pdPersistenceType = 9,            
                        pdIsReadOnly = 10,
                        pdIsSearchable = 11,            
                        pdIsSelectable = 12,            
                        pdIsSystemGenerated = 13,
                        pdIsSystemOwned = 14,            
                        pdIsValueRequired = 15,
                        pdRequiresUniqueElements = 17,
                        pdSettability = 18,
                        pdSymbolicName = 19,            
                        pdMaximumLengthBinary = 20,
                        pdPropertyDefaultBinary = 21,            
                        pdPropertySelectionsBinary = 22,
                        pdPropertyDefaultBoolean = 23,
                        pdPropertySelectionsBoolean = 24,
                        pdPropertyDefaultDateTime = 25,
                        pdPropertyMaximumDateTime = 26,            
                        pdPropertyMinimumDateTime = 27,
                        pdPropertySelectionsDateTime = 28,
                        pdPropertyDefaultFloat64 = 29,
                        pdPropertyMaximumFloat64 = 30,            
                        pdPropertyMinimumFloat64 = 31,
                        pdPropertySelectionsFloat64 = 32,
                        pdPropertyDefaultId = 33,
                        pdPropertySelectionsId = 34,
                        pdPropertyDefaultInteger32 = 35,            
                        pdPropertyMaximumInteger32 = 36,            
                        pdPropertyMinimumInteger32 = 37,
                        pdPropertySelectionsInteger32 = 38,
                        pdAllowsForeignObject = 39,                        
                        pdDeletionAction = 40,
                        pdPropertyDefaultObject = 41,                         
                        pdPropertySelectionsObject = 42,
                        pdReflectivePropertyId = 43,
                        pdRequiredClass = 44,
                        pdSecurityProxyType = 45,
                        pdMarkingSet = 46,
                        pdMaximumLengthString = 47,
                        pdPropertyDefaultString = 48,
                        pdPropertySelectionsString = 49,
                        pdClassDescription = 50,
                        pdName = 52,
                        pdIsCBREnabled = 53,
                        pdUsesLongColumn = 54,
                        pdPrivilegedSettability = 55,
                        pdAuditAs = 56,
                        pdCopyToReservation = 57,
                        pdModificationAccessRequired = 58,
						pdTargetAccessRequired = 59,
						pdIsDateOnly = 60,
						pdIsReadProtected = 61,
						pdCbrPropagationType = 62;						

   /**
    * Filled once by the static block below and only read afterwards, by getPropertyDescription;
    * being static, it is shared by every retriever instance.
    */
   private static HashMap pdPropertyMap;
   static
   {
       pdPropertyMap = new HashMap();
       // Several entries lead to a shared case; for example, all eight selection properties reach
       // the one case that copies the choice list.
       pdPropertyMap.put( Constants.Prop_Cardinality, pdCardinality );
       pdPropertyMap.put( Constants.Prop_ChoiceList, pdChoiceList );
       pdPropertyMap.put(Constants.Prop_ClassDescription, pdClassDescription );
       pdPropertyMap.put( Constants.Prop_DataType, pdDataType );
       pdPropertyMap.put( Constants.Prop_DescriptiveText, pdDescriptiveText );
       pdPropertyMap.put( Constants.Prop_DisplayName, pdDisplayName );
       pdPropertyMap.put( Constants.Prop_Id, pdId );
       pdPropertyMap.put( Constants.Prop_Ids, pdIds );
       pdPropertyMap.put( Constants.Prop_IsHidden, pdIsHidden );
       pdPropertyMap.put( Constants.Prop_IsOrderable, pdIsOrderable );
       pdPropertyMap.put( Constants.Prop_PersistenceType, pdPersistenceType );
       pdPropertyMap.put( Constants.Prop_IsReadOnly, pdIsReadOnly );
       pdPropertyMap.put( Constants.Prop_IsSearchable, pdIsSearchable );
       pdPropertyMap.put( Constants.Prop_IsSelectable, pdIsSelectable );
       pdPropertyMap.put( Constants.Prop_IsSystemGenerated, pdIsSystemGenerated );
       pdPropertyMap.put( Constants.Prop_IsSystemOwned, pdIsSystemOwned );
       pdPropertyMap.put( Constants.Prop_IsValueRequired, pdIsValueRequired );
       pdPropertyMap.put( Constants.Prop_RequiresUniqueElements, pdRequiresUniqueElements );
       pdPropertyMap.put( Constants.Prop_Settability, pdSettability );
       pdPropertyMap.put( Constants.Prop_SymbolicName, pdSymbolicName );
       pdPropertyMap.put( Constants.Prop_MaximumLengthBinary, pdMaximumLengthBinary );
       pdPropertyMap.put( Constants.Prop_Name, pdName);
       pdPropertyMap.put( Constants.Prop_PropertyDefaultBinary, pdPropertyDefaultBinary );
       pdPropertyMap.put( Constants.Prop_PropertySelectionBinary, pdPropertySelectionsBinary );
       pdPropertyMap.put( Constants.Prop_PropertyDefaultBoolean, pdPropertyDefaultBoolean );
       pdPropertyMap.put( Constants.Prop_PropertySelectionsBoolean, pdPropertySelectionsBoolean );
       pdPropertyMap.put( Constants.Prop_PropertyDefaultDateTime, pdPropertyDefaultDateTime );
       pdPropertyMap.put( Constants.Prop_PropertyMaximumDateTime, pdPropertyMaximumDateTime );
       pdPropertyMap.put( Constants.Prop_PropertyMinimumDateTime, pdPropertyMinimumDateTime );
       pdPropertyMap.put( Constants.Prop_PropertySelectionsDateTime, pdPropertySelectionsDateTime );
       pdPropertyMap.put( Constants.Prop_PropertyDefaultFloat64, pdPropertyDefaultFloat64 );
       pdPropertyMap.put( Constants.Prop_PropertyMaximumFloat64, pdPropertyMaximumFloat64 );
       pdPropertyMap.put( Constants.Prop_PropertyMinimumFloat64, pdPropertyMinimumFloat64 );
       pdPropertyMap.put( Constants.Prop_PropertySelectionsFloat64, pdPropertySelectionsFloat64 );
       pdPropertyMap.put( Constants.Prop_PropertyDefaultId, pdPropertyDefaultId );
       pdPropertyMap.put( Constants.Prop_PropertySelectionsId, pdPropertySelectionsId );
       pdPropertyMap.put( Constants.Prop_PropertyDefaultInteger32, pdPropertyDefaultInteger32 );
       pdPropertyMap.put( Constants.Prop_PropertyMaximumInteger32, pdPropertyMaximumInteger32 );
       pdPropertyMap.put( Constants.Prop_PropertyMinimumInteger32, pdPropertyMinimumInteger32 );
       pdPropertyMap.put( Constants.Prop_PropertySelectionsInteger32, pdPropertySelectionsInteger32 );
       pdPropertyMap.put( Constants.Prop_AllowsForeignObject, pdAllowsForeignObject );
       pdPropertyMap.put( Constants.Prop_DeletionAction, pdDeletionAction );
       pdPropertyMap.put( Constants.Prop_PropertyDefaultObject, pdPropertyDefaultObject);
       pdPropertyMap.put( Constants.Prop_PropertySelectionsObject, pdPropertySelectionsObject);
       pdPropertyMap.put( Constants.Prop_ReflectivePropertyId, pdReflectivePropertyId);
       pdPropertyMap.put( Constants.Prop_RequiredClass, pdRequiredClass);
       pdPropertyMap.put( Constants.Prop_SecurityProxyType, pdSecurityProxyType);
       pdPropertyMap.put( Constants.Prop_MarkingSet, pdMarkingSet);
       pdPropertyMap.put( Constants.Prop_MaximumLengthString, pdMaximumLengthString );
       pdPropertyMap.put( Constants.Prop_PropertyDefaultString, pdPropertyDefaultString );
       pdPropertyMap.put( Constants.Prop_PropertySelectionsString, pdPropertySelectionsString );
       pdPropertyMap.put(Constants.Prop_IsCBREnabled, pdIsCBREnabled);
       pdPropertyMap.put( Constants.Prop_UsesLongColumn, pdUsesLongColumn);
       pdPropertyMap.put( Constants.Prop_PrivilegedSettability, pdPrivilegedSettability);
       pdPropertyMap.put( Constants.Prop_AuditAs, pdAuditAs);
	   pdPropertyMap.put( Constants.Prop_CopyToReservation, pdCopyToReservation);		
	   pdPropertyMap.put( Constants.Prop_ModificationAccessRequired, pdModificationAccessRequired );
	   pdPropertyMap.put( Constants.Prop_TargetAccessRequired, pdTargetAccessRequired );
	   pdPropertyMap.put( Constants.Prop_IsDateOnly, pdIsDateOnly );
	   pdPropertyMap.put( Constants.Prop_IsReadProtected, pdIsReadProtected );
       pdPropertyMap.put( Constants.Prop_CBRPropagationType, pdCbrPropagationType );
      
   }
   
   // Properties excluded from metadata searches over more than one object store
   static String[] excludedSearchProperties = 
   {
      "SuperclassDescription",
      "SuperclassPropertyCount",
      "ImmediateSubclassDescriptions",
      "NamePropertyIndex", 
      "AllowsInstances",
      "PermissionDescriptions",
      "DefaultInstancePermissions",      
      "ChoiceList",
      "IsSystemGenerated", 
      "IsReadOnly", 
      "IsHidden", 
      "PropertyDefaultObject",
      "PropertySelectionsObject",
      "RequiredClass",
      "ReflectivePropertyId"
   };
}
