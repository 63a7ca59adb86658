package com.fentanix.engine.persist;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.SubscribedEventList;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.SystemAddOnId;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.events.ClassSubscription;
import com.fentanix.api.events.Subscription;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.SubscribedEventImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ExecutionValues;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.queueitem.SubscriptionCache;
import com.fentanix.engine.queueitem.SubscriptionProcessor;
import com.fentanix.engine.retrieve.AddOnInstallationRecordRetriever;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Persists subscriptions. preExecuteChange validates the filter and thumbnail constraints, drops
 * duplicate subscribed events, and queues the dependent statements plus an epoch increment.
 * postExecuteChange then consumes those results in the same order they were queued.
 */
public class SubscriptionPersister extends ReplicablePersister 
{

	private static final Logger logger = Logger.getLogger(SubscriptionPersister.class, SubSystem.Engine);

    //--------------------------------------------------------------------------
    // Object instance data
    //--------------------------------------------------------------------------

    private DependentPersister subscribedEventPersister

       = new DependentPersister(Constants.Class_SubscribedEvent);

    /**
     * Used to pass the number of dependent statements from preExecuteChange
     * to postExecuteChange.  This number is used to advance the invocation of
     * getNextResult past the dependent statements.
     */
    private int dependentStatements;

    //--------------------------------------------------------------------------
    // Instance methods
    //--------------------------------------------------------------------------

    public void reset()
    {
        // Clearing the count stops a reused persister from skipping results that belong to an
        // earlier change.
        dependentStatements = 0;

        super.reset();
    }

    /**
     * Return true if the object update should trigger a subscription epoch incr
     */
    private boolean updateSubscriptionEpoch;

    /**
     * Invoked before the insert, update or delete command is invoked.
     * Provides access to child classes to manipulate the obj (EngineObjectImpl)
     * before it is persisted to the database.
     */
    protected void preExecuteChange()
    {
        super.preExecuteChange();
        //Pre-validate checks right away.
        validateFilterProperties();
        // Duplicates are removed before the dependent statements are built, so only one
        // SubscribedEvent per event class is queued.
        removeDuplicatedSubscribedEvent();
        validateThumbnailSubscription();

        // The count is taken around the dependent call only. The difference is the number of
        // results postExecuteChange must skip; for example, 5 statements before and 8 after gives
        // 3.
        int preStatementCount = stmtList.size();

        subscribedEventPersister.preChangeDependentList(this,
                Constants.Prop_SubscribedEvents);

        dependentStatements = stmtList.size() - preStatementCount;

        // Check if subscription epoch needs to be incremented
        if ( (executeChangeOp == ExecuteChangeOperation.UPDATE)
        	|| (executeChangeOp == ExecuteChangeOperation.CREATE)
            || (executeChangeOp == ExecuteChangeOperation.DELETE) ) {
        	// The epoch increment is queued after the dependent statements. postExecuteChange
        	// reads its result only after skipping those, so this order must be kept.
        	updateSubscriptionEpoch = true;
            SubscriptionCache.incrementEpoch(stmtList);
        }
    }	

    /**
     * remove duplicated SubscribedEvent from SubscribedEvents
     */
    private void removeDuplicatedSubscribedEvent()
    {
        // When SubscribedEvents is absent from the property set, there is nothing to deduplicate.
        if (!obj.getProperties().isPropertyPresent("SubscribedEvents")) {
            return; //nothing to do.
        }

        SubscribedEventList sel = ((Subscription) obj).get_SubscribedEvents();
        HashMap<Id, Integer> mapEvents = new HashMap<Id, Integer>();
        int i = 0;
        // The index advances only when an entry is kept, because removing an entry shifts the next
        // one into position i. Events A,B,A,C become A,B,C, and the first occurrence is the one
        // kept.
        while (i < sel.size()) {
            SubscribedEventImpl se = (SubscribedEventImpl) sel.get(i);
            Id eventId = getSubscribedEventId(se);
            if(mapEvents.containsKey(eventId)) {
                sel.remove(i);
                continue;
            }
            mapEvents.put(eventId, i);
            i++;
        }

    }

    private Id getSubscribedEventId(SubscribedEventImpl se)
    {
        // Entries are compared only by EventClass id, so two entries for the same event class
        // count as duplicates whatever their other values.
        return se.getProperties().getIdValue("EventClass");
    }

    /**
     * check CMThumbnailGenerationSubscription supports Document class only
     * @throws EngineRuntimeException for exception.
     */
    private void validateThumbnailSubscription() 
    {
        // Only the exact thumbnail subscription class is checked; subclasses are not matched by
        // this equality test.
        if (!classInfo.getClassId().equals(Constants.Class_CmThumbnailGenerationSubscription)) {
            return;
        }
        
        // Deletes skip both the add-on check and the target check.
        if( executeChangeOp == ExecuteChangeOperation.DELETE ) {
        	return;
        }
        ExecutionValues ev = CallState.getCallContext().getExecutionValues();
        // While an add-on installation is in progress the installed-check is bypassed. Otherwise
        // the thumbnail add-on must already be installed in this object store.
        if (ev.getInstallingAddOnId() == null 
        		&& !AddOnInstallationRecordRetriever.isAddOnInstalled( getOSCache().getObjectStoreId(), SystemAddOnId.THUMBNAIL_EXTENSIONS )) {
            throw new EngineRuntimeException( ExceptionCode.E_CONSTRAINT_VIOLATED, null,
                ExceptionContext.E_THUMBNAIL_REQUIRES_ADDON, null);
        }

        // The target is checked only when it is dirty with a value, so updates that leave the
        // target untouched pass.
        PropertyImpl propTarget = (PropertyImpl) obj.getDirtyPropertyWithValueSet("SubscriptionTarget");
        if (propTarget == null) {
        	return;
        }

        ObjectReference orb = propTarget.getObjectReference();
        // The target's object identity is used as a class id for the metadata lookup.
        String targetClassId = orb.getObjectIdentity();
        ClassInfo tci = getOSCache().getClassInfo(targetClassId);

        // The target must be Document or a subclass of it; the error reports the target's symbolic
        // class name.
        if (!getOSCache().isKindOf(tci, Constants.Class_Document)) {
            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null,
            ExceptionContext.E_THUMBNAIL_REQUIRES_DOCCLASS, 
            new Object[] { tci.getSymbolicClassName() });
        }
    }

    /**
     * Validate FilterExpression and FilteredPropertyId properties
     * 
     * @throws EngineRuntimeException for exception.
     */
    private void validateFilterProperties()
    {
        if( executeChangeOp == ExecuteChangeOperation.DELETE ) {
        	return; // nothing to do since we are deleting
        }
        // verify the filter properties
        boolean isFilterExpressionSet = obj.getProperties().isPropertyPresent(
        		"FilterExpression") && (obj.getProperties().getStringValue(
        		"FilterExpression") != null) && (obj.getProperties()
        		.getStringValue("FilterExpression").length() > 0) ? true : false;
        boolean isFilteredPropertySet = obj.getProperties().isPropertyPresent(
        		"FilteredPropertyId")
        		&& (obj.getProperties().getStringValue("FilteredPropertyId") != null)
        		&& (obj.getProperties().getStringValue("FilteredPropertyId")
        		.length() > 0) ? true : false;

        // An empty string counts the same as absent or null. When neither property has a value, no
        // validation is done.
        if ((true == isFilterExpressionSet) || (true == isFilteredPropertySet))
        {

            ObjectReferenceBase oa = obj
            		.getObjectReference();
            //Engine objects with Global Identity have object store 
            //ids that are null, so getObjectStoreId() returns null object store id.
            //in this case, filter validity checks against the OSAdmin object store id
            //i.e., null and thus wouldn't match against a CPE object store
            Id objectStoreId = oa instanceof GlobalIdentity ? null : EngineObjectFactory.getObjectStoreId(oa);
            ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache( objectStoreId );

            // retrieve classinfo the current subscription pointed to
            ClassInfo targetClassInfo = getSubscriptionTargetClassInfo((Subscription)obj, osc );
            ArrayList classInfoList = getAllValidClassList(osc, targetClassInfo); //For FILE/UNFILE events, the actual target ClassInfo is not
                                            //the current ClassInfo, but the ClassSubscription object.

            boolean bIncludeSubclass = (true 
            		== obj.getProperties().isPropertyPresent("IncludeSubclassesRequested") && Boolean.TRUE 
            		== obj.getProperties().getBooleanValue("IncludeSubclassesRequested")) ? true : false;
            
            // With a filtered property, the class list is replaced by the property's required
            // class and its subclasses. The filter expression is then checked against the
            // referenced classes rather than the subscription target.
            if (true == isFilteredPropertySet) {
                try{
                    PropertyInfo  filteredPropInfo = validateFilteredPropertyId(obj.getProperties().getStringValue(
                            "FilteredPropertyId"),
                            classInfoList,
                            bIncludeSubclass);

                    classInfoList = buildFilteredPropertyClassInfoList( osc, 
                            targetClassInfo, 
                            filteredPropInfo,
                            obj.getProperties().getStringValue("FilteredPropertyId") );
                }catch(EngineRuntimeException e){
                    // A bad-filtered-property error is rethrown unchanged; any other engine error
                    // here is reported as a bad filtered property, carrying the property name.
                    if (e.getExceptionCode() == ExceptionCode.PERSIST_BAD_FILTERED_PROPERTY_ID) {
                        throw e;
                    }
                    else {
                        throw new EngineRuntimeException(ExceptionCode.PERSIST_BAD_FILTERED_PROPERTY_ID, obj.getProperties().getStringValue("FilteredPropertyId"));
                    }
                }
            } else {
                // build class info list based on object Include-subclass property
                if ((true == isFilterExpressionSet) && (true == bIncludeSubclass)) {
                    // Descendants are gathered in a separate list and appended afterwards.
                    // retrieveSubClasses already recurses, so adding to classInfoList while
                    // looping over it would list classes twice.
                    ArrayList subClassInfoList = new ArrayList();

                    for (int i=0; i<classInfoList.size(); i++) {
                        retrieveSubClasses(osc, subClassInfoList, (ClassInfo) classInfoList.get(i));
                    }

                    classInfoList.addAll(subClassInfoList);
                }
            }

            // The expression is checked last, against whichever class list the branches above
            // produced.
            if (true == isFilterExpressionSet) {
                SubscriptionProcessor.checkFilter(osc,
                        classInfoList,
                        obj.getProperties().getStringValue("FilterExpression"),
                        bIncludeSubclass);
            }
        }
    }

    /**
     * utility method to validate Filter Expression string, and
     * filtered property id
     * 
     * @param osc objectstorecache
     * @param objClassInfo - class Info for class id in question
     * @param filterExpression - filter expression str to validate
     * @param filteredProperty - filtered property to validate
     * @param bIncludeSubclass - whether subclasses are included
     */
    static final void validateFilterProperties( ObjectStoreCache osc, ClassInfo objClassInfo, 
            String filterExpression, String filteredProperty, boolean bIncludeSubclass) 
    {
        // verify the filter properties
        boolean isFilterExpressionSet = (filterExpression != null) && (filterExpression.length() > 0) ? true : false;
        boolean isFilteredPropertySet = (filteredProperty != null) && (filteredProperty.length() > 0) ? true : false;

        if ((true == isFilterExpressionSet) || (true == isFilteredPropertySet)) {

            // retrieve classinfo the current subscription pointed to
            ArrayList classInfoList = new ArrayList();
            // Unlike the instance variant, this starts from the given class alone, without the
            // relationship classes added for file, unfile or publish events.
            classInfoList.add(objClassInfo);

            if (true == isFilteredPropertySet) {

                try{
                    PropertyInfo  filteredPropInfo = validateFilteredPropertyId(filteredProperty,
                            classInfoList,
                            bIncludeSubclass);
                    classInfoList = buildFilteredPropertyClassInfoList( osc, 
                            objClassInfo, 
                            filteredPropInfo,
                            filteredProperty);

                }catch(EngineRuntimeException e){
                    if (e.getExceptionCode() == ExceptionCode.PERSIST_BAD_FILTERED_PROPERTY_ID) {
                        throw e;
                    }
                    else {
                        throw new EngineRuntimeException(ExceptionCode.PERSIST_BAD_FILTERED_PROPERTY_ID, filteredProperty);
                    }
                }
            } else {
                // build class info list based on object Include-subclass property
                if ((true == isFilterExpressionSet) && (true == bIncludeSubclass)) {
                    ArrayList subClassInfoList = new ArrayList();

                    for (int i=0; i<classInfoList.size(); i++) {
                        retrieveSubClasses( osc, subClassInfoList, (ClassInfo) classInfoList.get(i) );
                    }

                    classInfoList.addAll(subClassInfoList);
                }
            }

            if (true == isFilterExpressionSet) {
                SubscriptionProcessor.checkFilter( osc,
                        classInfoList,
                        filterExpression,
                        bIncludeSubclass );
            }
        }
    }

    /**
     * Build a class info list from filtered property ID information, which includes
     * the required root class and its subclasses
     * 
     * @param targetObjClassInfo - classinfo of a subscription target
     * @param FilteredPropInfo - PropertyInfo for filtered property id
     * @param FilteredPropertyName - string name for filtered property id
     * @return - ArrayList for the filtered property ClassInfo list
     */
    private static ArrayList buildFilteredPropertyClassInfoList( ObjectStoreCache osc, 
            ClassInfo targetObjClassInfo,
            PropertyInfo FilteredPropInfo,
            String FilteredPropertyName) 
    {
        ArrayList classInfoList = new ArrayList();
        ClassInfo rootClassInfo = osc.getClassInfo(FilteredPropInfo.getRequiredClass());

        // A searchable root is listed first, followed by all its descendants.
        if (true == rootClassInfo.isSearchable()) {
            classInfoList.add(rootClassInfo);
            retrieveSubClasses( osc, classInfoList, rootClassInfo );            
        } else {
            // we are filtering on abstract root class, so need to include all subclasses
            for( int i=0; i < rootClassInfo.getNumSubClasses(); i++ ) {
                ClassInfo subClassInfo = osc.getClassInfo(rootClassInfo.getSubClassId(i));
                classInfoList.add(subClassInfo);
                retrieveSubClasses( osc, classInfoList, subClassInfo);
            }
        }

        return classInfoList;
    }

    /**
     * Retrieve all the sub-classes for certain class
     * 
     * @param osc - ObjectStorecache object
     * @param classInfoList - Arraylist used to keep track of list of sub-classes for class definition rootClassInfo
     * @param rootClassInfo - classInfo for the target class we are checking sub-classes against.
     */
    private static void retrieveSubClasses( ObjectStoreCache osc, ArrayList classInfoList, ClassInfo rootClassInfo )
    {
        // Depth-first, pre-order: each subclass is added before its own descendants, and the root
        // itself is not added. A root with A (child A1) and B yields A, A1, B.
        for( int i=0; i < rootClassInfo.getNumSubClasses(); i++) {
            ClassInfo subClass = osc.getClassInfo(rootClassInfo.getSubClassId(i));
            classInfoList.add(subClass);

            //now drill down to this subclass's children.
            retrieveSubClasses(osc, classInfoList, subClass);
        }
    }


    /**
     * This method will do special checking for subscription target: only add the additional dynamic relationship
     * classes when the change relate to the specific event, like: FileEvent/UnfileEvent/PublishRequestEvent
     * @param osc - ObjectStoreCache object
     * @param ci  - ClassInfo of the target object
     * @return ArrayList of the target class info plus any related class info
     */
    private ArrayList getAllValidClassList(ObjectStoreCache osc, ClassInfo ci) 
    {
        // The target class is always first, and at most one related class is added. The Folder
        // branch is tested before the Document branch.
        ArrayList res = new ArrayList();
        res.add(ci);
        if (isSubClassOf(osc, ci, Constants.Class_Folder) && 
            (hasEventClassInSubscribedList(Constants.Class_FileEvent ) || hasEventClassInSubscribedList(Constants.Class_UnfileEvent))) {
            res.add(osc.getClassInfo(Constants.Class_DynamicReferentialContainmentRelationship));
        }
        else if (isSubClassOf(osc, ci, Constants.Class_Document ) &&         
            (hasEventClassInSubscribedList(Constants.Class_PublishRequestEvent))) { 
            res.add(osc.getClassInfo(Constants.Class_PublishRequest));
        }

        return res;
    }	

    /**
     * Check if subscribed list contains passed in event class item
     * @param eventClassId - event item class id 
     * @return true if of false 
     */
    private boolean hasEventClassInSubscribedList(Id eventClassId) {
        if (false == obj.getProperties().isPropertyPresent("SubscribedEvents")) {
            return false;
        }

        SubscribedEventList sel = ((Subscription)obj).get_SubscribedEvents();
        for (int i=0; i < sel.size(); i++) {
            Property ecProp = ((SubscribedEventImpl)sel.get(i)).getPropertyWithValueSet("EventClass");
            RepositoryIdentity ecRi    = null;
            if (ecProp.getState().equals(PropertyState.UNEVALUATED)) { // unevaluated: the value is the object itself rather than a reference
                ecRi = (RepositoryIdentity)((EngineObjectImpl)ecProp.getObjectValue()).getObjectReference();
            } else {
                ecRi = (RepositoryIdentity)((PropertyImpl)ecProp).getObjectReference();

            }

            // Entries whose event class has no identity are skipped rather than matched.
            if (null != ecRi) {
                if (ecRi.getObjectId() .equals(eventClassId)) {
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * Walk class info chain and check if current class inherited from required parent class definition
     * @param osCache - object store cache
     * @param sourceClassInfo - sourceClassInfo 
     * @param SuperClassId - superclass id to search for
     */
    private boolean isSubClassOf(ObjectStoreCache osCache, ClassInfo sourceClassInfo, Id SuperClassId) {
        // The walk starts at the class itself, so a class counts as a subclass of itself. It ends
        // when a class has no superclass id.
        do {
            if (sourceClassInfo != null && SuperClassId.equals(sourceClassInfo.getClassId())) {
                return true;
            }
            sourceClassInfo = ( sourceClassInfo.getSuperClassId() != null ) ? osCache.getClassInfo(sourceClassInfo.getSuperClassId()) : null;
        } while (sourceClassInfo != null);

        return false;
    }

    /**
     * Validate filtered property Id.
     * 
     * @param FilteredPropName - input filtered property name (symbolic name)
     * @param ciList - class Info list 
     * @param bIncludeSubclass - flag bit for whether include subclass
     * @return - PropertyInfo for the filtered property
     * @throws EngineRuntimeException if the property is invalid
     */
    private static PropertyInfo validateFilteredPropertyId(String FilteredPropName, ArrayList ciList, boolean bIncludeSubclass)
    {
        PropertyInfo pi = null;

        // Check the filtered property id
        for (int i=0; i<ciList.size(); i++) {
            ClassInfo ci = (ClassInfo) ciList.get(i);
            pi = ci.getPropertyInfoNoError(FilteredPropName);

            // try the sub-class property info
            if (null == pi && (true == bIncludeSubclass) ) {
                for (int j=0; j<ci.getNumSubClassProperties(); j++) {
                    PropertyInfo subClassPI = ci.getSubClassProperty(j);

                    if (subClassPI.getSymbolicPropertyName().equals(FilteredPropName)) {
                        pi = subClassPI;
                        break;
                    }
                }
            }

            if (pi != null) {
                break;
            }
        }

        // Every rejection uses the same exception code, so the callers' catch blocks rethrow it
        // unchanged.
        if ((null == pi) || (null == pi.getRequiredClass())
                || (pi.getDataType() != TypeID.OBJECT_AS_INT)) { //to check if it is object reference type.

            throw new EngineRuntimeException(ExceptionCode.PERSIST_BAD_FILTERED_PROPERTY_ID, FilteredPropName);

        }

        return pi;
    }

    private ClassInfo getSubscriptionTargetClassInfo(Subscription sub, ObjectStoreCache osc){
        ClassInfo ci = null;

        //get the ClassInfo for the subscription target
        //for update/delete, checking the ClassInfo for the current subscription class
        //for create, checking the ClassInfo for subcription target
        final boolean isClassSub;

        if (executeChangeOp != ExecuteChangeOperation.CREATE) {
            // For update and delete, the subscription kind is decided from the stored class
            // description, not the Java type of the object.
            ClassInfo subCi = osc.getClassInfo(sub.get_ClassDescription().get_SymbolicName());
            isClassSub = isSubClassOf(osc, subCi, Constants.Class_ClassSubscription );

        } else {
            isClassSub = (sub instanceof ClassSubscription);
        }

        try{
            if( isClassSub ){
                ClassDefinition cd = (ClassDefinition)sub.get_SubscriptionTarget();
                ci = osc.getClassInfo(cd.get_SymbolicName());
            }else{
                ci = osc.getClassInfo(sub.get_SubscriptionTarget().getClassName());	    	 
            }                
        }catch(Throwable t){
            // Any failure while resolving the target, including a failed cast, is reported as an
            // invalid subscription target with the cause attached.
            throw new EngineRuntimeException( t, ExceptionCode.PERSIST_INVALID_SUBSCRIPTION_TARGET,null);
        }

        return ci;
    }

    /**
     * Invoked after the insert, update or delete command is invoked.
     * Consumes the results of the dependent and epoch statements.
     */
    protected void postExecuteChange()
    {
        super.postExecuteChange();

        // Results are consumed in the order they were queued: the main change (through super),
        // then the dependent statements, then the epoch increment.
        for (int idx = 0; idx < dependentStatements; idx++)
        {
            stmtList.getNextResult();
        }

        // if subscription epoch change, flush local thread cache and oscache memory cache
        if (updateSubscriptionEpoch) {
            stmtList.getNextResult();
            // The cache is flushed only after the epoch result has been consumed.
            SubscriptionCache.flushCache(getDBContext().getObjectStoreId(), -1);
        }
    }

}
