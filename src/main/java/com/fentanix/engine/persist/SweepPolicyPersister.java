/*
 * Validates sweep policy objects before they are persisted and, on creation, links each policy to
 * a shared policy-controlled sweep for its target's root class. A create checks object-store
 * rights by policy kind, then validates the sweep target, the retention-update fields, the
 * base-date property and the filter, and enforces a per-class unique display name. It then finds
 * or creates the sweep and saves a relationship object joining the sweep to the policy. An update
 * repeats the rights checks and revalidates the filter and retention fields, using the stored
 * values for anything this change leaves untouched. Both paths end by calling the parent hook and
 * registering a sweep listener for the object store.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.security.SecurityPrincipal;
import com.fentanix.api.security.User;
import com.fentanix.api.sweep.CmContentMigrationPolicy;
import com.fentanix.api.sweep.CmDisposalPolicy;
import com.fentanix.api.sweep.CmRetentionUpdatePolicy;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.CmPolicyControlledSweepImpl;
import com.fentanix.apiimpl.core.CmSweepRelationshipImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.queueitem.FilterProcessor;
import com.fentanix.engine.security.PrincipalType;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;

/**
 * Relies on inherited state: obj holds the pending changes, preloadedObject holds the stored copy
 * read on update, and executeChangeOp says which operation is running.
 */
public class SweepPolicyPersister extends ReplicablePersister {
	private static final Logger logger 
	= Logger.getLogger(SweepPolicyPersister.class, SubSystem.Engine);
	
	/**
	 * Any failed check throws EngineRuntimeException and stops the save. The policy kind decides
	 * which access mask the object store's security descriptor must grant, and that check is
	 * skipped when security checking is off for the call.
	 */
	@Override
	protected void preExecuteChange() {			
		ClassInfo sweepTargetCi = null;
		// Used by the filter and base-date checks. On create it is overridden only when
		// IncludeSubclassesRequested was set with a real value.
		boolean includeSubClasses = true; // defaults to true unless requested otherwise
		if (executeChangeOp == ExecuteChangeOperation.CREATE) {
			Id sweepTargetId = null;

			// check create permissions
			if (this.obj instanceof CmDisposalPolicy) {
				SecurityDescriptor objectStoreSD = getOSSecDesc();
				// check if owner has write any owner
				if(CallState.getCallContext().isSecurityCheckingEnabled() &&
						!objectStoreSD.isAccessGranted(16777216)){
					throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_WRITE_ANY_OWNER_DENIED, null);		
				}
			}
			else if (this.obj instanceof CmRetentionUpdatePolicy) {
				SecurityDescriptor objectStoreSD = getOSSecDesc();
				// check if owner has modify retention
				if(CallState.getCallContext().isSecurityCheckingEnabled() &&
						!objectStoreSD.isAccessGranted(536870912)){
					throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_MODIFY_RETENTION_DENIED, null);		
				}				
			} 
			
			// Target-dependent validation and the sweep linkage run only when SweepTarget was set
			// in this change, so a create without it skips all of them.
			Property sweepTargetProp = this.obj.getDirtyPropertyWithValueSet("SweepTarget");
			if(null != sweepTargetProp) {
				sweepTargetId = sweepTargetProp.getIdValue();
				sweepTargetCi = getOSCache().getClassInfo(sweepTargetId);
				
				Property includeSubClassesProp = this.obj.getDirtyPropertyWithValueSet("IncludeSubclassesRequested");
				if (null != includeSubClassesProp && includeSubClassesProp.getState() == PropertyState.VALUE) {
					includeSubClasses = includeSubClassesProp.getBooleanValue();
				}

				// Validate the sweep target
				validateSweepTarget(sweepTargetCi);
				
				// The mutual exclusion check runs first, so a policy that sets both a specific
				// date and a base date fails on that rule before its base-date name is examined.
				if (this.obj instanceof CmRetentionUpdatePolicy) {
					// Enforce Mutual exclusion specificDate is set or not
					enforceSpecificDateRetentionDurationUpdateMutualExclusion();

					// Check BaseDatePropertyName is correct if set
					validateBaseDateProperty(sweepTargetCi, includeSubClasses);
				}

				// Validate the filter
				Property filterProp = this.obj.getDirtyPropertyWithValueSet("FilterExpression");
				if (null != filterProp) {
					String filter = filterProp.getStringValue();
					// A null or empty filter means no filtering, so there is nothing to verify.
					if (null != filter && filter.length() > 0) {
						FilterProcessor.verifyFilter(getOSCache(), sweepTargetCi, filter, includeSubClasses);
					}
				}
				
				enforceUniqueDisplayName();
						
				//create/get the PolicyControlledSweep for the sweepTargetId and the new relationship association
				ClassInfo rootClassInfo = getOSCache().getSweepTargetRootClass(sweepTargetCi);
				ObjectStore os = Factory.ObjectStore.getInstance(CallState.getCallContext().getDomain(), getObjectStoreId());
				CmPolicyControlledSweepImpl pcs = null; 
				// A null result means no sweep exists yet for this root class, so one is created
				// and saved at once.
				Id PCSId = getPolicyControlledSweepBySweepTargetId(rootClassInfo.getClassId());
				if(PCSId == null){
					pcs = createPolicyControlledSweep(rootClassInfo, os);
				}
				else{
					pcs = (CmPolicyControlledSweepImpl)EngineObjectFactory.getInstance("CmPolicyControlledSweep", PCSId, (ObjectStoreImpl)os);
				}
				// The relationship is saved here, before the policy itself is written by the
				// parent persister.
				createSweepRelationship(pcs, os);
			}
		} else if (executeChangeOp == ExecuteChangeOperation.UPDATE) {
			if (this.obj instanceof CmDisposalPolicy) {
				SecurityDescriptor objectStoreSD = getOSSecDesc();
				// check if owner has write any owner
				if(CallState.getCallContext().isSecurityCheckingEnabled() &&
						!objectStoreSD.isAccessGranted(16777216)){
					throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_WRITE_ANY_OWNER_DENIED, null);		
				}
			}
			else if (this.obj instanceof CmRetentionUpdatePolicy) {
				SecurityDescriptor objectStoreSD = getOSSecDesc();
				// check if owner has modify retention
				if(CallState.getCallContext().isSecurityCheckingEnabled() &&
						!objectStoreSD.isAccessGranted(536870912)){
					throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_MODIFY_RETENTION_DENIED, null);		
				}
			}
			
			String filter=null;
			Property filterProp = this.obj.getDirtyPropertyWithValueSet("FilterExpression");
			Property includeSubclassesProp = this.obj.getDirtyPropertyWithValueSet("IncludeSubclassesRequested");
			// The new value is used when it changed and the stored one otherwise, so changing only
			// IncludeSubclassesRequested still re-verifies the existing filter under the new
			// setting. If neither property changed, filter stays null and no verification runs.
			if (null != filterProp ||null != includeSubclassesProp ) {
				if(null != includeSubclassesProp){
					includeSubClasses = includeSubclassesProp.getBooleanValue();
				}
				else {
					includeSubClasses =((CmSweepPolicy) this.preloadedObject).get_IncludeSubclassesRequested();
				}
			
				if(null != filterProp ){
					filter = filterProp.getStringValue();
				}
				else {
					filter = ((CmSweepPolicy) this.preloadedObject).get_FilterExpression();
				}
			}
			
			if(null != filter && filter.length() > 0){
				// SweepTarget is read from the stored copy; when it is not already loaded it is
				// fetched from the store.
				Property sweepTargetProp = this.preloadedObject.getProperties().find("SweepTarget");
				if(sweepTargetProp == null)
					sweepTargetProp = this.preloadedObject.fetchProperty("SweepTarget", null);
				
				Id sweepTargetId = sweepTargetProp.getIdValue();
				sweepTargetCi = getOSCache().getClassInfo(sweepTargetId);
				FilterProcessor.verifyFilter(getOSCache(), sweepTargetCi, filter,includeSubClasses);
			}
			
			if (this.obj instanceof CmRetentionUpdatePolicy) {
				// sweepTargetCi is still null only when the filter step was skipped, so the target
				// class is resolved here the same way.
				if(sweepTargetCi == null){
					Property sweepTargetProp = this.preloadedObject.getProperties().find("SweepTarget");
					if(sweepTargetProp == null)
						sweepTargetProp = this.preloadedObject.fetchProperty("SweepTarget", null);
					
					Id sweepTargetId = null;
					sweepTargetId = sweepTargetProp.getIdValue();
					sweepTargetCi = getOSCache().getClassInfo(sweepTargetId);
				}

				// Enforce Mutual exclusion specificDate is set or not
				enforceSpecificDateRetentionDurationUpdateMutualExclusion();
				// Check BaseDatePropertyName is correct if set
				validateBaseDateProperty(sweepTargetCi, includeSubClasses);
			} 			
			enforceUniqueDisplayName();
		}
		
		
		// The parent hook runs only after all of this class's validation has passed; listener
		// registration comes last.
		super.preExecuteChange();
		SweepPersister.registerListener(this.getObjectStoreId());
	}
	
	@Override	
	protected void validateOwner(SecurityId owner){
		super.validateOwner(owner);

		if (owner == null) {
			throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_NULL_OR_INVALID_SWEEP_POLICY_OWNER, new Object[]{"Owner"});
		}
		
		// check that the owner is a User
		try {
			SecurityPrincipal prin = SecurityProvider.getPrincipalById(owner, PrincipalType.UNKNOWN);
			if(!(prin instanceof User)){
				throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_NULL_OR_INVALID_SWEEP_POLICY_OWNER, new Object[]{"Owner"});
			}
		}
		catch(EngineRuntimeException ere){
			throw new EngineRuntimeException(ere, ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_NULL_OR_INVALID_SWEEP_POLICY_OWNER, new Object[]{"Owner"});
		}
	}
	
	/**
	 * The rules depend on policy kind and only one applies. Content migration requires the root
	 * class to be Document or Annotation. Retention update requires CmRetentionDate to be visible
	 * on the target. Every other kind requires a searchable class, so the first two kinds skip the
	 * searchable check.
	 */
	protected void validateSweepTarget(ClassInfo ci) {
		if( this.obj instanceof CmContentMigrationPolicy ){
			ClassInfo rootClassInfo = getOSCache().getSweepTargetRootClass(ci);
			String symbolicName = rootClassInfo.getSymbolicClassName();
			if( !symbolicName.equals("Document") && !symbolicName.equals("Annotation"))
			{
				throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_INVALID_CONTENT_MIGRATION_SWEEP_TARGET, new Object[]{ci.getEffectiveDisplayName().text, obj.getClassName()});
			}
		} else if (this.obj instanceof CmRetentionUpdatePolicy) { 
			// Retention Update Policy can be only attached on instances of the class which have CmRetentionDate property
			PropertyInfo pi = ci.getPropertyInfoNoError("CmRetentionDate");
			if(pi == null) {
				// CmRetentionDate is not part of current hierarchy
				throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_INVALID_RETENTION_UPDATE_SWEEP_TARGET, new Object[]{ci.getEffectiveDisplayName().text, obj.getClassName()});
			}
		}
		else if (!ci.isSearchable()) {
			throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_INVALID_SWEEP_TARGET, new Object[]{ci.getEffectiveDisplayName().text, obj.getClassName()});
		}
	}
	
	/**
	 * Selects Sweep rows of the policy-controlled sweep class for this target. When several rows
	 * match, the loop keeps the last one read, and it returns null when none match. The statement
	 * is closed even if execution throws.
	 */
	private Id getPolicyControlledSweepBySweepTargetId(Id sweepTargetId){
		Id PCSId = null;
		
		DBStatementSelect sql = new DBStatementSelect(getDBContext());
		try {
			sql.addToSelectList("object_id");
			sql.setFromClause(sql.getQualifiedDBObjectName("Sweep"));
			sql.appendWhereClauseWithBinding("sweep_target_id = ?", sweepTargetId);
			sql.appendWhereClauseWithBinding("object_class_id = ?", Constants.Class_CmPolicyControlledSweep);
			DBResult res = sql.execute();
			while (res.nextRow()) {
				PCSId = res.getId(0);
			}
		} finally {
			sql.close();
		}
		
		return PCSId;
	}
	
	/**
	 * Security checking and the allow-instances check are both bypassed only for this save. The
	 * nested finally blocks restore each flag to its earlier value even if the save throws, so the
	 * caller's call context comes back unchanged.
	 */
	private CmPolicyControlledSweepImpl createPolicyControlledSweep(ClassInfo sweepTargetClassInfo, ObjectStore os){
		boolean isSecurityDisabled = CallState.getCallContext().isSecurityCheckingDisabled();
		CmPolicyControlledSweepImpl pcs = null;
		
		try{
			if(logger.isDetailTraceEnabled())
				logger.traceDetail("Creating a PolicyControlledSweep for '" + sweepTargetClassInfo.getSymbolicClassName() +"' in ObjectStore "+ this.getObjectStoreId() );
			CallState.getCallContext().setSecurityCheckingDisabled(true);
			
			// create new instance of PolicyControlledSweep, set SweepTarget
			pcs = (CmPolicyControlledSweepImpl)EngineObjectFactory.getInstance("CmPolicyControlledSweep", Id.createId(), (ObjectStoreImpl)os);
			// The Create pending action marks the new object for insertion when it is saved.
			PendingAction pa = new Create(null, null, null, null, null, null);
			ClassDefinition sweepTargetCD = (ClassDefinition)EngineObjectFactory.getInstance("ClassDefinition", sweepTargetClassInfo.getClassId(), (ObjectStoreImpl)os);
			pcs.set_SweepTarget(sweepTargetCD);
			pcs.addPendingAction(pa);
			boolean oldState = CallState.getCallContext().getExecutionValues().getBypassAllowInstancesCheck();
			try {
				CallState.getCallContext().getExecutionValues().setBypassAllowInstancesCheck(true);
				pcs.save(RefreshMode.NO_REFRESH);
			} finally {
				CallState.getCallContext().getExecutionValues().setBypassAllowInstancesCheck(oldState);
			}
		} finally {
			CallState.getCallContext().setSecurityCheckingDisabled(isSecurityDisabled);
		}

		return pcs;
	}
	
	/**
	 * Uses the same temporary bypass and restore pattern as the sweep creation. The new
	 * relationship points to the sweep through Sweep and to this policy through SweepSubscriber.
	 */
	private void createSweepRelationship(CmPolicyControlledSweepImpl pcs, ObjectStore os){
		boolean isSecurityDisabled = CallState.getCallContext().isSecurityCheckingDisabled();
		
		try{
		        	// disable security, create new instance of SweepRelationship, set the PolicyControlledSweep, set the SweepSubscriber
			CallState.getCallContext().setSecurityCheckingDisabled(true);
			CmSweepRelationshipImpl sr = (CmSweepRelationshipImpl)EngineObjectFactory.getInstance("CmSweepPolicyRelationship", Id.createId(), (ObjectStoreImpl)os);
			PendingAction pa = new Create(null, null, null, null, null, null);
			sr.set_Sweep(pcs);
			sr.set_SweepSubscriber((CmSweepPolicy) obj);
			sr.addPendingAction(pa);
			boolean oldState = CallState.getCallContext().getExecutionValues().getBypassAllowInstancesCheck();
			try {
				CallState.getCallContext().getExecutionValues().setBypassAllowInstancesCheck(true);
				sr.save(RefreshMode.NO_REFRESH);
			} finally {
				CallState.getCallContext().getExecutionValues().setBypassAllowInstancesCheck(oldState);
			}
		}
		finally{
			CallState.getCallContext().setSecurityCheckingDisabled(isSecurityDisabled);
		}
	}
	
	/**
	 * Runs only when DisplayName changed to a non-empty value. Uniqueness is per class id within
	 * the SweepPolicy table. On update, this object's own row is excluded, so saving its current
	 * name does not conflict. Values are added in placeholder order: name, then class id, then
	 * object id.
	 */
	protected void enforceUniqueDisplayName() {
		Property displayNameProp = this.obj.getDirtyPropertyWithValueSet("DisplayName");
		if(null != displayNameProp){
			String displayName = displayNameProp.getStringValue();
			if(null != displayName && displayName.length() > 0){
				
				DBInBindingList values = new DBInBindingList();
				values.add(displayName);
				values.add(this.classInfo.getClassId());
				String whereClause = null;

				if(executeChangeOp == ExecuteChangeOperation.UPDATE){ 
					whereClause = "display_name = ? AND object_class_id = ? AND object_id <> ?";	
					values.add(this.obj.getObjectId());
				}
				else{
					whereClause = "display_name = ? AND object_class_id = ?";
				}
				
				if(checkExists("SweepPolicy", whereClause, values)){
					throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null, ExceptionContext.PERSIST_PROPERTY_NOT_UNIQUE, new Object[]{"DisplayName", this.classInfo.getSymbolicClassName()});
				}
			}
		}
	}
	
	/**
	 * Checked only when BaseDatePropertyName changed. The lookup tries the target class first,
	 * then the subclass property lookup, then a recursive subclass search; the last two run only
	 * when includeSubClasses is true. For example, with includeSubClasses false, a property
	 * defined only on a subclass gives E_BAD_PROPERTYID. A found property must be of date type.
	 */
	protected void validateBaseDateProperty(ClassInfo ci, boolean includeSubClasses) {
		Property baseDateProp = this.obj.getDirtyPropertyWithValueSet("BaseDatePropertyName");
		if(null != baseDateProp){
			String baseDatePropName = baseDateProp.getStringValue();
			if(null != baseDatePropName && baseDatePropName.length() > 0){
				PropertyInfo pi = null;
				pi = ci.getPropertyInfoNoError(baseDatePropName);
				if (pi == null && includeSubClasses) {
					pi = ci.getSubClassProperty(baseDatePropName);
				}
				
				// Search the subclasses recursively
				if (pi == null && includeSubClasses) {
					pi = fetchPropertyInfoFromSubClasses(ci, baseDatePropName);
				}
				
				if (pi == null) {
					throw new EngineRuntimeException(ExceptionCode.E_BAD_PROPERTYID, new Object[]{baseDatePropName, ci.getSymbolicClassName()});
				}
				
				if (pi.getDataType() != TypeID.DATE_AS_INT) {
					throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.PERSIST_NOT_DATE_PROP, new Object[]{baseDatePropName, "BaseDatePropertyName"});
				}
			}
		}
	}
	
	/**
	 * Depth-first and pre-order: each subclass is tested before its own subclasses, and the first
	 * match wins. It returns null when the class has no subclasses or none define the name.
	 */
	private PropertyInfo fetchPropertyInfoFromSubClasses(ClassInfo ci, String propertyName) {

		// Recursively search the subclass hierarchy for a class that defines the given property.
		PropertyInfo pi;
		for (int i = 0; i < ci.getNumSubClasses(); i++) {
			ClassInfo subClassInfo = getOSCache().getClassInfo(ci.getSubClassId(i));
			
			if ((pi = subClassInfo.getPropertyInfoNoError(propertyName)) != null) {
				return pi;
			}
			
			if ((pi = fetchPropertyInfoFromSubClasses(subClassInfo, propertyName)) != null) {
				return pi;
			}
		}
		
		return null;
	}
	
	/**
	 * Each of the three properties comes from the pending changes; on update, a property absent
	 * from the change falls back to the stored copy, fetching it when it is not loaded.
	 */
	protected void enforceSpecificDateRetentionDurationUpdateMutualExclusion() {
		Property specificDateProp = null;
		specificDateProp = this.obj.getDirtyProperty("SpecificRetentionDate");
		if(specificDateProp == null && (ExecuteChangeOperation.UPDATE == executeChangeOp)) {
			specificDateProp = this.preloadedObject.getProperties().find(
					"SpecificRetentionDate");
			if(specificDateProp == null)
				specificDateProp = this.preloadedObject.fetchProperty("SpecificRetentionDate", null);
		}
		
		Property retentionDurationUpdateProp = null;
		retentionDurationUpdateProp = this.obj.getDirtyProperty("RetentionDurationUpdate");
		if(retentionDurationUpdateProp == null && (ExecuteChangeOperation.UPDATE == executeChangeOp)) {
			retentionDurationUpdateProp = this.preloadedObject.getProperties().find(
					"RetentionDurationUpdate");
			if(retentionDurationUpdateProp == null)
				retentionDurationUpdateProp = this.preloadedObject.fetchProperty("RetentionDurationUpdate", null);
		}
		
		Property baseDateProp = null;
		baseDateProp = this.obj.getDirtyProperty("BaseDatePropertyName");
		if(baseDateProp == null && (ExecuteChangeOperation.UPDATE == executeChangeOp)) {
			baseDateProp = this.preloadedObject.getProperties().find(
					"BaseDatePropertyName");
			if(baseDateProp == null)
				baseDateProp = this.preloadedObject.fetchProperty("BaseDatePropertyName", null);
		}
		// If a specific date has a value, neither the duration nor the base date may have one.
		// Otherwise both are required. For example, a duration with no base date and no specific
		// date throws E_REQUIRED_VALUE_ABSENT. On create, properties absent from the change are
		// null, so a create must set either the specific date alone or both of the others.
		if(null != specificDateProp && specificDateProp.getState().equals(PropertyState.VALUE)) {
			if((null != retentionDurationUpdateProp && retentionDurationUpdateProp.getState().equals(PropertyState.VALUE))
					|| (null != baseDateProp && baseDateProp.getState().equals(PropertyState.VALUE))){
				throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_RETENTION_UPDATE_DURATION_IS_SET, new Object[]{"RetentionDurationUpdate", "BaseDatePropertyName", "SpecificRetentionDate"});
			}
		} else if(null == retentionDurationUpdateProp || retentionDurationUpdateProp.getState().equals(PropertyState.NO_VALUE) 
				|| null == baseDateProp || baseDateProp.getState().equals(PropertyState.NO_VALUE)) {
			throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.PERSIST_RETENTION_UPDATE_DURATION_IS_NOT_SET, new Object[]{"BaseDatePropertyName", "RetentionDurationUpdate","SpecificRetentionDate"});
		}
	}
}
