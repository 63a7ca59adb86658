package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ErrorStack;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.SecurityPrincipal;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.CancelCheckoutEventImpl;
import com.fentanix.apiimpl.core.DeletionEventImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyBinaryImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectListImpl;
import com.fentanix.apiimpl.property.PropertyIdImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.PropertyUpdateList;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ChangeResponse;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;
import com.fentanix.engine.dbpersist.DBStatementWithWhere;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ConstantValueList;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.recovery.RecoverableDeleteContext;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.retrieve.SelectStatementEx;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.security.SidToGuidCache;
import com.fentanix.engine.util.DateCompare;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.PropertyMerge;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class PersisterBase
{
	private static final Logger logger = Logger.getLogger(PersisterBase.class, SubSystem.Engine);

	/** Controls whether the reflective property of an object valued property is validated or not. */
	private static final boolean validateOVPReflectiveProperty = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.validateOVPReflectiveProperty", true);

	/** Controls whether an ObjectReference to a foreign object is rejected for an OVP that does not
	 * allow foreign objects.
	 */
	private static final boolean enforceAllowForeignReference = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.enforceAllowForeignReference", true);
	
	private static final PropertyFilter idFilter = new PropertyFilter();
	
	/**
	 * The change operation to be performed on the object by this persister.
	 */
	protected ExecuteChangeOperation executeChangeOp = ExecuteChangeOperation.NOTHING;
	
	protected ClassInfo classInfo = null;

	protected EngineObjectImpl obj = null;
	
	protected DBStatementList2 stmtList = null;
	
	protected Id eObjectNotFoundId = null;
	
	/** map of table name to support slices tables */
	protected HashMap<String,SliceTableInfo> sliceTables = null;
	
	/** The loaded object used to calculate changes needing to be made to an object.  May be null. */
	protected IndependentlyPersistableObjectImpl preloadedObject = null;

	
	private ObjectStoreCache osc = null;
	
	protected DBContext dbCntx = null;
	
	private GCDObject gcdOS = null;
	
	/**
	 * Set by preprocessProperties and read by buildUpdateStatements.
	 */
	protected boolean hasDirtySharedPersistence = false;
	
	/** cached local binding label property info */
	protected PropertyInfo addOnComponentBindingLabelInfo = null;
	
	/**
	 * Set when a delete needs no SQL statement.
	 */
	protected boolean noStatement = false;

	
	static
	{
		// Includes only the Id property at recursion level 0, for fetches that need nothing but
		// the id.
		idFilter.addIncludeProperty(0, null, null, "Id", null);
	}
	
	public PersisterBase()
	{
		// No operation.
	}
	
	/**
	 * Resets our internal state.
	 */
	public void reset()
	{
		// Only per-change state is cleared. The object, class metadata, cache, DB context and
		// preloaded object stay bound.
		this.executeChangeOp = ExecuteChangeOperation.NOTHING;
		this.stmtList = null;
		this.hasDirtySharedPersistence = false;
		this.sliceTables = null;
		this.noStatement = false;
		eObjectNotFoundId = null;
	}
	
	public static PersisterBase getInstance(EngineObjectImpl engObj)
	{
		return getInstance(engObj, false);
	}

	public static PersisterBase getRecoveryInstance( EngineObjectImpl engObj )
	{
		return getInstance( engObj, true );
	}

	private static PersisterBase getInstance(EngineObjectImpl engObj, boolean recovery)
	{
		try {
			ObjectReferenceBase oa = engObj.getObjectReference();
			// A GlobalIdentity belongs to the GCD, addressed by the zero id. Any other reference
			// uses its own object store id.
			Id dataStoreId = (oa instanceof GlobalIdentity) ? ObjectStoreCache.zeroId : EngineObjectFactory.getObjectStoreId(oa);
			ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(dataStoreId);
			ClassInfo classInfo = osc.getClassInfo(oa.getClassIdentity());
			Class persisterClass;
			// set up the persister for recover of the object
			if( recovery )
			{
				 // Recovery always uses RecoveryPersister, whatever persister the class names.
				 persisterClass = RecoveryPersister.class;
			}
			else
			{
				persisterClass = classInfo.getPersisterClass();
			}
			if (persisterClass == null)
				throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.PERSIST_PERSISTER_NOT_FOUND, new Object[] {oa.getClassIdentity()});											
			PersisterBase pb = (PersisterBase)persisterClass.newInstance();
			// A null store id leaves dbCntx unset.
			if (null != dataStoreId)
			{
				// GCD objects cannot be persisted while the GCD is in file fallback mode.
				if (dataStoreId.equals(ObjectStoreCache.zeroId) && GCD.inFileFallbackMode()) {
					throw new EngineRuntimeException(ExceptionCode.GCD_DATABASE_UNAVAILABLE, null);
				}
				pb.dbCntx = CallState.getCallContext().getDBContext(dataStoreId);
			}
			pb.obj = engObj;
			pb.osc = osc;
			pb.classInfo = classInfo;
			// setupAddOnColumnNames reads osc and classInfo, so it must run after they are
			// assigned.
			setupAddOnColumnNames(pb);
			return pb;
		} catch (EngineRuntimeException ere) {
			throw ere;
		} catch (Exception ex) {
			throw new EngineRuntimeException(ex, ExceptionCode.E_FAILED, null, ExceptionContext.PERSIST_PERSISTER_CREATION_FAILED, null);
		}
	}
	
	private static void setupAddOnColumnNames(PersisterBase pb )
	{
		ClassInfo cInfo = pb.classInfo;

		// Component relationship persisters read the property from the Document class instead of
		// their own.
		if (pb instanceof ComponentRelationshipPersister)
		{
			cInfo = pb.osc.getClassInfo("Document");
		}

		if (pb instanceof VersionablePersister || pb instanceof ComponentRelationshipPersister)
		{
			Id propertyPrimaryId = new Id("{73ae81e5-4e22-43da-8f44-0848ddf6d588}");
			PropertyInfo pi=null;
			try{
				pi = cInfo.getPropertyInfo(propertyPrimaryId);
			}catch(Throwable t){}
			if(pi!=null){pb.addOnComponentBindingLabelInfo = pi;}
		}

	}
	
	public static PersisterBase getInstance(ChangeRequest req)
	{
		EngineObjectImpl engObj = EngineObjectFactory.getInstance(req);
		return getInstance(engObj);
	}
	
	/**
	 * Creates a new object of the same class and object store as the given object, with the given id.
	 */
	protected EngineObjectImpl newInstance(EngineObjectImpl likeObj, Id newId)
	{
		EngineObjectImpl newObj = EngineObjectFactory.getInstance(likeObj.getObjectReference().getClassIdentity(),
																  newId,
																  likeObj.getObjectStore());
		
		return newObj;
	}
	
	/**
	 * Updates the database state to reflect the contents of this object.
	 * <br/><br/>This is an abstract method and must be overriden by all subclasses of this class.
	 * @param resp a response which may be optionally populated with data required to return results of the request.
	 */
	public abstract void executeChange(ChangeRequest req, ChangeResponse resp, boolean firstPass);
	
	/**
	 * Builds the necessary SQL to modify the repository
	 */
	protected void preExecuteChange()
	{
		if (executeChangeOp == ExecuteChangeOperation.CREATE)
		{
			
			
			Id objId = obj.getObjectId();
			// Only the zero id is rejected; a null id passes on to the insert.
			if (objId != null && objId.equals(Id.ZERO_ID))
				throw new EngineRuntimeException(ExceptionCode.PERSIST_CANT_USE_ZERO_GUID, obj.getObjectReference().getClassIdentity());
			
			DBStatementInsert sql = new DBStatementInsert(dbCntx);
			// Each main-table statement must affect exactly one row, with minimum and maximum both
			// 1.
			sql.setExpectedRowsAffected(1, 1);
			this.stmtList.addStatement(sql);
			this.buildInsertStatements(sql);

			if (PCH.isRunning)  osc.getPchRepositoryObjectsCreated().recordEvent();
		}
		else if (executeChangeOp == ExecuteChangeOperation.DELETE)
		{
			RecoverableDeleteContext softDeleteContext = CallState.getCallContext().getRecoverableDeleteContext();
			boolean markForDelete = CallState.getCallContext().isMarkForDelete(obj);
			boolean suspendDelete = CallState.getCallContext().isSuspendMarkForDelete(obj);
			boolean added = false;
			boolean retry = false;
			if (softDeleteContext != null){ 
				retry = softDeleteContext.isRetry(obj); 
			}
			
			// When markForDelete is true the recoverable delete context is dereferenced, so the
			// call context must supply one. The root object is recorded as the root. Any other
			// object is queued for serialization, and added takes the result of that queueing.
			if (markForDelete){ 
			
				if (softDeleteContext.getRootObjectId().equals(obj.getObjectId())){ 
					softDeleteContext.setRootObject(obj);
					added = true; 
				} else { 
					added = softDeleteContext.addObjForSerialization( obj ); 
				}
			}
						
			// The soft-delete path applies only with a recoverable delete context and outside a
			// sync event handler. In every other case the row is physically deleted below.
			if (softDeleteContext != null && 
					softDeleteContext.isInSyncEventHandler() == false){
			
				if (markForDelete &&
						(added || retry)){ 
					// no need to run a sql statement if the storage class does no support marked for deletion property
					if( !this.classInfo.supportsIsMarkedForDeletion() )
					{
						this.noStatement = true;
					}
					else
					{
						DBStatementUpdate sql = new DBStatementUpdate(dbCntx);
						sql.setExpectedRowsAffected(1, 1);
						this.stmtList.addStatement(sql);
						this.buildSoftDeleteStatements(sql);
					}
				}
				else if (!suspendDelete &&
						added == true &&
						retry == true) { 
					// We always expect an object to be marked for delete or suspend delete if it is a dependent object 
					//	We do not expect to reach here
					logger.error(" object supposed to be MFD, but not marked for delete nor suspend for delete.  ID = " + obj.getObjectReference() );
				}
				else { 
					// did not introduce any updates
					this.noStatement = true;
				}
			} else {
				DBStatementDelete sql = new DBStatementDelete(dbCntx);
				sql.setExpectedRowsAffected(1, 1);
				this.stmtList.addStatement(sql);
				this.buildDeleteStatements(sql);
			}
			if (PCH.isRunning) osc.getPchRepositoryObjectsDeleted().recordEvent();
		}
		else if (executeChangeOp == ExecuteChangeOperation.UPDATE)
		{
			DBStatementUpdate sql = new DBStatementUpdate(dbCntx);
			sql.setExpectedRowsAffected(1, 1);
			this.stmtList.addStatement(sql);
			this.buildUpdateStatements(sql);
			if (PCH.isRunning)  osc.getPchRepositoryObjectsUpdated().recordEvent();
		}
	}
	
	/**
	 * Sets the state of this object after this change is made.
	 */
	protected void postExecuteChange()
	{
		if (executeChangeOp == ExecuteChangeOperation.CREATE)
		{
			confirmInsert();
		}
		else if (executeChangeOp == ExecuteChangeOperation.UPDATE)
		{
			confirmUpdate();
		}
		else if (executeChangeOp == ExecuteChangeOperation.DELETE)
		{
			confirmDelete();
		}
	}
	
	/**
	 * Can be overridden by subclasses to handle database exceptions in their own way.
	 */
	protected void handleException(EngineRuntimeException ex)
	{
		throw ex;
	}
	
	/**
	 * Called by {@link #postExecuteChange()}.  Perform any post-statement execution
	 * tasks specific to the creation operation.  This is a no-operation in this class,
	 * and performs no work.
	 */
	protected void confirmInsert()
	{
		;
	}
	
	 /**
     * Perform any post-statement execution
     * tasks specific to the update operation.  This is a no-operation in this class,
     * and performs no work.
     */
	protected void confirmUpdate()
	{
		;
    }
    
    /**
     * Perform any post-statement execution
     * tasks specific to the deletion operation.
     * This is a no-operation in this class,
     * and performs no work.
     */
	protected void confirmDelete()
	{
		;
	}
	
	/**
	 * Builds the insert statement for the class table from the dirty properties of the object,
	 * verifying required values along the way.
	 */
	protected void buildInsertStatements(DBStatementInsert sql)
	{
		String tableName = classInfo.getTableName();
		sql.setTableName(tableName);
		
		// For each of the saved properties...
		int numProps = classInfo.getNumProperties();
		// This walks the class metadata rather than the object's properties. That way required
		// values are verified even for properties the object never set.
		for (int i = 0; i < numProps; i++)
		{
			PropertyInfo propInfo = classInfo.getPropertyInfo(i);
			String propName = propInfo.getSymbolicPropertyName();
			Property prop = obj.getProperty(propName);
			
			verifyRequiredValue( propInfo, prop );
			
			// Only update those properties that have changed.
			if (prop != null && prop.isDirty())
				buildInsertOrUpdateStatementsHelper(sql, propInfo, prop);
		}
		
		detectBogusProperties();
	}


	/**
	 * Enforces strict checking of the dirty properties of the object against the class metadata.
	 * May be overridden in derived classes.
	 */
	protected void detectBogusProperties()
	{
		Iterator iter = obj.getProperties().iterator();
		while (iter.hasNext())
		{
			Property prop = (Property)iter.next();
			if (prop.isDirty())
			{
				String propName = prop.getPropertyName();
				// The lookup result is unused; the call is kept for the check it applies to each
				// dirty property name against the class.
				classInfo.getPropertyInfo(propName);
			}			
		}
	}
	
	/**
	 * Builds the update statement for the class table from the dirty properties of the object.
	 */
	protected void buildUpdateStatements(DBStatementUpdate sql)
	{
		String tableName = classInfo.getTableName();
		sql.setTableName(tableName);
		
		// For each of the saved properties...
		Iterator iter = obj.getProperties().iterator();
		while (iter.hasNext())
		{
			Property prop = (Property)iter.next();
			// Only update those properties that have changed.
			if (prop.isDirty())
			{
				String propName = prop.getPropertyName();
				PropertyInfo propInfo = classInfo.getPropertyInfo(propName);
				buildInsertOrUpdateStatementsHelper(sql, propInfo, prop);
			} else if (this.hasDirtySharedPersistence) {
				String propName = prop.getPropertyName();
				PropertyInfo propInfo = classInfo.getPropertyInfo(propName);
				if (propInfo.persistenceType() == 3) {
					sql.addInsertOrUpdateValue(propInfo.getColumnName(), ((PropertyImpl) prop).getInstanceValue(), true);
				}
			}
		}
	}
	
	protected void buildDeleteStatements(DBStatementDelete sql)
	{
		// Only the first list property of each table is kept. Each list table therefore gets one
		// delete covering every property of this parent stored there. LinkedHashSet keeps metadata
		// order.
		LinkedHashSet tableNameSet = new LinkedHashSet();
		LinkedHashSet propInfoSet = new LinkedHashSet();
		
		sql.setTableName(classInfo.getTableName());
		
		// For each of the saved properties...
		int count = classInfo.getNumProperties();
		for (int i = 0; i < count; i++)
		{
			PropertyInfo propInfo = classInfo.getPropertyInfo(i);
			if (isSimpleListProperty(propInfo))
			{
				Id colId = propInfo.getColumnId();
				// A list property without a column fails before any dependent delete is queued.
				if (colId == null)
					throw new EngineRuntimeException(ExceptionCode.PERSIST_NO_COLUMN, new Object[] {propInfo.getSymbolicPropertyName(), classInfo.getSymbolicClassName() });
				
				// If we haven't looped yet over the given table, do so.
				if (!tableNameSet.contains(propInfo.getTableName()))
				{
					tableNameSet.add(propInfo.getTableName());
					propInfoSet.add(propInfo);
				}
			}
		}
		
		ClassInfo ci = getOSCache().getClassChangeRootClass(classInfo);
		Id parent_id_class = ci.getClassId();

		Iterator iter = propInfoSet.iterator();
		while (iter.hasNext())
		{
			PropertyInfo propInfo = (PropertyInfo)iter.next();
			String tableName = propInfo.getTableName();
			// For LISTOF tables and persistenceType 2 tables, the delete is limited to rows of
			// this object's class-change root class and rows with no parent class.
			if( tableName.toUpperCase().startsWith( "LISTOF" ) || propInfo.persistenceType() == 2 )
			{
				deleteDependentFromTable(propInfo.getTableName(), obj.getObjectId(), null, null, parent_id_class);
			}
			else
			{
				deleteDependentFromTable(propInfo.getTableName(), obj.getObjectId(), null, null);
			}

		}
	}

	/**
	 * Sets up the update statement used to mark the object for deletion.
	 */
	protected void buildSoftDeleteStatements(DBStatementUpdate sql)
	{
		sql.setTableName(classInfo.getTableName());
	}
	

	/**
	 * Given a property und und a database statement, append the necessary
	 * database code.
	 * <br/><br/> 
	 * @param sql an open, valid DBStatement derivitive.  Text and in-bindings will be appended as neccessary to accomplish what needs accomplishin'
	 * @param propInfo metadata for the given Property
	 * @param prop A property containing a value (or valueset) for the given property.
	 */
	private void buildInsertOrUpdateStatementsHelper(DBStatementUpdateOrInsert sql, PropertyInfo propInfo, Property prop)
	{
		// Non-persistent properties are skipped silently. Persistent ones without a column are
		// skipped and only traced.
		if (propInfo.isPersistentProperty())
		{
			if (propInfo.getColumnId() != null)
			{
				// On CREATE, the required check has already run for every class property in
				// buildInsertStatements.
				if (executeChangeOp == ExecuteChangeOperation.UPDATE)
					verifyRequiredValue( propInfo, prop );		

				if (propInfo.getCardinality() == Cardinality.SINGLE) {
					Object propVal = ((PropertyImpl) prop).getInstanceValue();
					validatePropertyValue(propInfo, propVal);
					insertOrUpdateSingletonProperty(sql, propInfo, prop);
				} else if (isSimpleListProperty(propInfo)) {
					// The current time is used when the object has no DateCreated property.
					Date dateCreated = new Date(); // use current date-time if not available
					Property p = obj.getProperty("DateCreated");
					if (null != p)
						dateCreated = p.getDateTimeValue();

					// only remove list entries that match parent id class
					ClassInfo ci = getOSCache().getClassChangeRootClass(classInfo);
					Id parent_id_class = ci.getClassId();
					// On update the whole list is rewritten. All stored entries for this property
					// are deleted, then every element is inserted again with ordinals from 0.
					if (sql.isUpdate()) {
						// LISTOF & CVL readlist are stored in a C_ table defined
						// for the property,
						// so entire table can be deleted. Other list tables do
						// contain list entries
						// for multiple parent and property ids that should not
						// be deleted.
						String tableName = propInfo.getTableName();
						if (tableName.toUpperCase().startsWith("LISTOF") || propInfo.persistenceType() == 2) {
							deleteDependentFromTable(propInfo.getTableName(),
									obj.getObjectId(), propInfo.getPrimaryId(),
									null, parent_id_class);
						} else {
							deleteDependentFromTable(propInfo.getTableName(),
									obj.getObjectId(), propInfo.getPrimaryId(),
									null);
						}
					}
					// A list set to NO_VALUE on update therefore ends with no stored entries.
					if (PropertyState.NO_VALUE != prop.getState()) {
						Object listVal = prop.getObjectValue();
						if (!(listVal instanceof List))
							throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
									ExceptionContext.PERSIST_EXPECT_LIST_PROPERTY,
									new Object[] { propInfo.getSymbolicPropertyName() });
						insertSimpleListElements(obj.getObjectId(), propInfo,
								(List) listVal, dateCreated, parent_id_class);
					}
				} else if (propInfo.getCardinality() == Cardinality.ENUM) {
					if (logger.isDetailTraceEnabled())
						logger.traceDetail("Enumeration property '"
								+ prop.getPropertyName()
								+ "' unexpectedly dirty and ignored");
				}
			}
			else
			{
					if (logger.isDetailTraceEnabled())
						logger.traceDetail("Persistent property '" + prop.getPropertyName() + "' not persisted: no column found.");
			}
		}
	}
	

	/**
	 * Determine if a required property is left in an illegal state.  
	 * throws EngineRuntimeException if an attempt to create this object with a required, absent property will occur.
	 * @param propInfo metadata for the given property.
	 * @param prop the actual Property object in question
	 */
	protected void verifyRequiredValue( PropertyInfo propInfo, Property prop )
	{
		// Read-only, optional and volatile properties are never checked.
		if( !propInfo.isReadOnly() && propInfo.isValueRequired() && !propInfo.isVolatile() )
		{
			String propName = propInfo.getSymbolicPropertyName();
			if( prop != null )
			{
				if( propInfo.getCardinality().equals(Cardinality.SINGLE) )
				{
					if( prop.getState().equals(PropertyState.NO_VALUE) )
						throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.PERSIST_REQUIRED_SINGLETON_PROPERTY_NO_VALUE, new Object[] { propName } );
				}
				else
				{
					// A required list with NO_VALUE throws only for CREATE and UPDATE; other
					// operations pass.
					if( prop.getState().equals(PropertyState.NO_VALUE) )
					{
						if( executeChangeOp.equals(ExecuteChangeOperation.CREATE) )
							throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.PERSIST_REQUIRED_LIST_PROPERTY_NOT_INITED, new Object[] { propName } );
						else if( executeChangeOp.equals(ExecuteChangeOperation.UPDATE) )
							throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.PERSIST_REQUIRED_LIST_PROPERTY_NO_VALUE, new Object[] { propName } );
					}
					else
					{
						Object objectVal = prop.getObjectValue();
						if (!(objectVal instanceof List))
							throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.PERSIST_EXPECT_LIST_PROPERTY, new Object[] { propName });
						// An empty list counts as absent for a required list.
						if( ((List)objectVal).size() == 0 )
							throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.PERSIST_REQUIRED_LIST_PROPERTY_NO_VALUE, new Object[] { propName } );
					}
				}
			}
			else
			{	// cheesy way to determine whether we should allow exception to be thrown for CreateEvent while allowing everything else to throw
				// An absent property fails only on CREATE, and never for a property named
				// "EventObject".
				if( executeChangeOp.equals(ExecuteChangeOperation.CREATE) && !propName.equals("EventObject") )
					throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.E_REQUIRED_PROPERTY_ABSENT, new Object[] { propName } );
			}
		}
	}
	
	
	/**
	 * Determine if the value of a given property passes validation.  In other words: determine
	 * if the supplied value is 'good' to pass onto the infamous database.
	 * <br/><br/>
	 * Actual validation gets split according to the property's datatype.
	 * <br/><br/>
	 * At the end of the day: if it ain't a 'boolean', 'integer', or any other defined type
	 * or if the value is out of the property's range, an EngineRuntimeException will go bang 
	 * @param propInfo metadata for the given property
	 * @param propVal the actual value; null is always accepted.
	 */
	protected void validatePropertyValue(PropertyInfo propInfo, Object propVal)
	{
		// A null value is always valid, unless the property is required, in which
		// case such rules are enforced by the caller of this method.
		if (propVal == null)
			return;
		
		switch (propInfo.getDataType())
		{
		case 1: // binary
			// An InputStream value is accepted with no length check.
			if (propVal instanceof byte[])
			{
				Number maxLen = propInfo.getMaximumLength();
				if (maxLen != null)
				{
					// compareValues(maxLen, length) is -1 only when the length exceeds the
					// maximum. With a maximum of 10, 11 bytes fail and 10 pass.
					if (compareValues(maxLen, ((byte[])propVal).length) == -1)
						throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.PERSIST_MAX_LENGTH_EXCEEDED, new Object[] { propInfo.getSymbolicPropertyName(), maxLen, ((byte[])propVal).length });
				}
			}
			else if (propVal instanceof InputStream) {
				;
			} else {
				throw new EngineRuntimeException(ExceptionCode.E_DATATYPE_MISMATCH, null, ExceptionContext.PERSIST_DATATYPE_MISMATCH_DETAIL, new Object[] {propInfo.getSymbolicPropertyName(), "byte[], " + InputStream.class.getName(), propVal.getClass().getName()});
			}
			break;
				
		case 2: // boolean
			if (!(propVal instanceof Boolean))
				throw new EngineRuntimeException(ExceptionCode.E_DATATYPE_MISMATCH, null, ExceptionContext.PERSIST_DATATYPE_MISMATCH_DETAIL, new Object[] {propInfo.getSymbolicPropertyName(), Boolean.class.getName(), propVal.getClass().getName()});
			break;
						
		case 3: // date
			if (propVal instanceof Date)
			{
				Date dateVal = (Date)propVal;
				Date minVal = (Date)propInfo.getMinimumValue();
				// Both bounds are inclusive: a date equal to the minimum or maximum passes.
				if (minVal != null)
				{
					if (DateCompare.compareDates(minVal, dateVal) == 1)
						throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.PERSIST_LESS_THAN_MIN_VALUE, new Object[] {propInfo.getSymbolicPropertyName(), minVal.toString(), dateVal.toString()});
				}
				Date maxVal = (Date)propInfo.getMaximumValue();
				if (maxVal != null)
				{
					if (DateCompare.compareDates(maxVal, dateVal) == -1)
						throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.PERSIST_GREATER_THAN_MAX_VALUE, new Object[] {propInfo.getSymbolicPropertyName(), maxVal.toString(), dateVal.toString()});
				}
			}
			else
				throw new EngineRuntimeException(ExceptionCode.E_DATATYPE_MISMATCH, null, ExceptionContext.PERSIST_DATATYPE_MISMATCH_DETAIL, new Object[] {propInfo.getSymbolicPropertyName(), Date.class.getName(), propVal.getClass().getName()});
			break;

		case 4: // double
			if (propVal instanceof Double)
			{
				Double doubleVal = (Double)propVal;
				Double minVal = (Double)propInfo.getMinimumValue();
				if (minVal != null)
				{
					// compareTo gives 1 only when the minimum is larger, so a value equal to a
					// bound passes. The same holds for the maximum and for integers.
					if (minVal.compareTo(doubleVal) == 1)
						throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.PERSIST_LESS_THAN_MIN_VALUE, new Object[] {propInfo.getSymbolicPropertyName(), minVal, doubleVal});
				}
				Double maxVal = (Double)propInfo.getMaximumValue();
				if (maxVal != null)
				{
					if (maxVal.compareTo(doubleVal) == -1)
						throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.PERSIST_GREATER_THAN_MAX_VALUE, new Object[] {propInfo.getSymbolicPropertyName(), maxVal, doubleVal});
				}
			}
			else
				throw new EngineRuntimeException(ExceptionCode.E_DATATYPE_MISMATCH, null, ExceptionContext.PERSIST_DATATYPE_MISMATCH_DETAIL, new Object[] {propInfo.getSymbolicPropertyName(), Double.class.getName(), propVal.getClass().getName()});
			break;
						
		case 5: // id
			// Id values are checked against the CVL only; no range applies.
			if (!(propVal instanceof Id))
				throw new EngineRuntimeException(ExceptionCode.E_DATATYPE_MISMATCH, null, ExceptionContext.PERSIST_DATATYPE_MISMATCH_DETAIL, new Object[] {propInfo.getSymbolicPropertyName(), Id.class.getName(), propVal.getClass().getName()});
			validateCVL( propInfo, propVal );
			break;

		case 6: // integer
			if (propVal instanceof Integer)
			{
				Integer intVal = (Integer)propVal;
				Integer minVal = (Integer)propInfo.getMinimumValue();
				if (minVal != null)
				{
					if (minVal.compareTo(intVal) == 1 )
						throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.PERSIST_LESS_THAN_MIN_VALUE, new Object[] {propInfo.getSymbolicPropertyName(), minVal, intVal});
				}
				Integer maxVal = (Integer)propInfo.getMaximumValue();
				if (maxVal != null)
				{
					if (maxVal.compareTo(intVal) == -1)
						throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.PERSIST_GREATER_THAN_MAX_VALUE, new Object[] {propInfo.getSymbolicPropertyName(), maxVal, intVal});
				}
				validateCVL( propInfo, propVal );
			}
			else
				throw new EngineRuntimeException(ExceptionCode.E_DATATYPE_MISMATCH, null, ExceptionContext.PERSIST_DATATYPE_MISMATCH_DETAIL, new Object[] {propInfo.getSymbolicPropertyName(), Integer.class.getName(), propVal.getClass().getName()});
			break;

		case 7: // object
			ObjectReferenceBase orb=null;
			if (propVal instanceof EngineObjectImpl) 
				orb = ((EngineObjectImpl)propVal).getObjectReference();
			else if (propVal instanceof ObjectReferenceBase) 
				orb = (ObjectReferenceBase)propVal;
			else
				throw new EngineRuntimeException(ExceptionCode.E_DATATYPE_MISMATCH, null, ExceptionContext.PERSIST_DATATYPE_MISMATCH_DETAIL, new Object[] {propInfo.getSymbolicPropertyName(), EngineObject.class.getName() + "," + ObjectReference.class.getName(), propVal.getClass().getName()});
			
			ClassInfo requiredClass = getOSCache().getClassInfo(propInfo.getRequiredClass());
			
			boolean skipClassLookup = false;
			// For deletion and cancel-checkout events, a reference to the event's source object
			// keeps the class identity it already carries. The class is not looked up for it.
			if (obj instanceof DeletionEventImpl 
					|| obj instanceof CancelCheckoutEventImpl) {
				Id sourceObjectId = obj.getProperties().getIdValue("SourceObjectId");
				Id orbId = orb.getObjectId();
				if (orbId.equals(sourceObjectId)) {
					skipClassLookup = true;
				}
			}
			
			String actualClassName = skipClassLookup ? orb.getClassIdentity()
					: getObjectActualClassName(propInfo, orb);
			// The reference passed in is updated in place with the resolved class name.
			orb.setClassIdentity(actualClassName);
			
			// Find the class and OSC for the acutal class name.
			ClassInfo actualClass = null;
			ObjectStoreCache oscForActualClass = null;
			// When foreign objects are allowed, the class is resolved in the referenced object's
			// store cache. That store id may come from a name lookup.
			if (propInfo != null && propInfo.isAllowsForeignObject() && orb != null) {
				Id fosId = extractObjecStoreId(orb.getObjectStoreReference());
				ObjectStoreCache fosc = ObjectStoreCache.getObjectStoreCache(fosId);
				actualClass = fosc.getClassInfo(actualClassName);
				oscForActualClass = fosc;
			} else {
				actualClass = getOSCache().getClassInfo(actualClassName);
				oscForActualClass = getOSCache();
			}

			// The referenced class must be the required class or a subclass of it in that store.
			if (!oscForActualClass.isKindOf(actualClass, requiredClass.getClassId())
			) {
				throw new EngineRuntimeException(ExceptionCode.E_BAD_OBJECT, null, ExceptionContext.PERSIST_OVP_NOT_REQUIRED_CLASS,
						new Object[] { propInfo.getSymbolicPropertyName(), requiredClass.getSymbolicClassName(),
								actualClass.getSymbolicClassName() });
			}

			if (validateOVPReflectiveProperty) {
				// When the referenced class defines the reflective property, this object's class
				// must match that property's required class. If the referenced class lacks the
				// property, the check is skipped.
				if (propInfo.getReflectiveProp() != null) {
					PropertyInfo reflectivePropInfo = actualClass.getPropertyInfoNoError(propInfo.getReflectiveProp());
					if (reflectivePropInfo != null) {
						Id reflectivePropRequiredClassId = reflectivePropInfo.getRequiredClassId();
						if (!getOSCache().isKindOf(classInfo, reflectivePropRequiredClassId)) {
							throw new EngineRuntimeException(ExceptionCode.E_BAD_OBJECT, null,
									ExceptionContext.PERSIST_REFLECTIVE_PROP_NOT_REQUIRED_CLASS,
									new Object[] { reflectivePropInfo.getSymbolicPropertyName(), obj.getObjectId(),
											propInfo.getSymbolicPropertyName(),
											oscForActualClass.getClassInfo(reflectivePropRequiredClassId)
													.getSymbolicClassName(),
											classInfo.getSymbolicClassName() });
						}
					}
				}
			}
			
			// Only RepositoryIdentity references are checked. A store identity that is an id is
			// compared with this store's id. A name is compared case-insensitively with the
			// symbolic name, then with the display name read from the GCD.
			if (!propInfo.isAllowsForeignObject()
					&& enforceAllowForeignReference 
					&& orb instanceof RepositoryIdentity) {
				boolean invalidForeignReference = false;
				String ovpOSId = orb.getObjectStoreIdentity();
				if (Id.isId(ovpOSId)) {
					Id ovpOSIdId = new Id(ovpOSId);
					if (!getOSCache().getObjectStoreId().equals(ovpOSIdId)) {
						invalidForeignReference = true;
					}
				} else {
					String osName = getOSCache().getObjectStoreName();
					if (!osName.equalsIgnoreCase(ovpOSId)) {
						// Load the ObjectStore to access all aliases to validate
						// DisplayName.
						GCDObject go = GCDHelper.getObject(getOSCache().getObjectStoreId());
						osName = go.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
						if (!osName.equalsIgnoreCase(ovpOSId)) {
							invalidForeignReference = true;
						}
					}
				}
				
				if (invalidForeignReference) {
					throw new EngineRuntimeException(ExceptionCode.E_FOREIGN_OBJECT, null,
							ExceptionContext.PERSIST_INVALID_FOREIGN_REFERENCE,
								new Object[] { propInfo.getSymbolicPropertyName(), ovpOSId });
				}
			}
			break;
			
		case 8: // string
			if (propVal instanceof String)
			{
				Number maxLen = propInfo.getMaximumLength();
				// Length counts String chars, that is UTF-16 code units. Example: a maximum of 5
				// rejects "abcdef".
				if ((maxLen != null) && (compareValues(maxLen, ((String)propVal).length()) == -1))
					throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.PERSIST_MAX_LENGTH_EXCEEDED, new Object[] { propInfo.getSymbolicPropertyName(), maxLen, ((String)propVal).length() });
				validateCVL( propInfo, propVal );
			}
			else
				throw new EngineRuntimeException(ExceptionCode.E_DATATYPE_MISMATCH, null, ExceptionContext.PERSIST_DATATYPE_MISMATCH_DETAIL, new Object[] {propInfo.getSymbolicPropertyName(), String.class.getName(), propVal.getClass().getName()});
			break;
			
		default:
			// Unknown data type codes are reported as a bad parameter.
			throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, new Object[] { propInfo.getSymbolicPropertyName(), propVal });
		}
	}

	/**
	 * The store identity may be an id string or a store name. A name is resolved through the GCD,
	 * and a null identity yields null.
	 */
	protected Id extractObjecStoreId(ObjectReference or) {
		String objectStoreNameOrId = or.getObjectStoreIdentity();
		Id objectStoreId = Id.asIdOrNull(objectStoreNameOrId);
		if (objectStoreId == null && objectStoreNameOrId != null)
			objectStoreId = GCDHelper.getObjectStoreId(objectStoreNameOrId);
		return objectStoreId;
 }

	/**
	 * Performs CVL properties validation to ensure that property values are
	 * in the CVL of the property if there is one.
	 * @param propInfo the PropertyInfo of the property
	 * @param propVal the property value to validata
	 */
	private void validateCVL(PropertyInfo propInfo, Object propVal) {
		// With no CVL any value passes. The error names the property as Class.Property.
		ConstantValueList cvl = propInfo.getCvl();
		if (cvl != null && !cvl.contains(propVal)) {
			String fullPropName = classInfo.getSymbolicClassName() + "."
				+ propInfo.getSymbolicPropertyName();
			if (logger.isDetailTraceEnabled()) {
				String logStr = "CvlPropertyName=" + fullPropName + ", " + cvl.toString();
				logger.traceDetail(logStr);
			}
			throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
					ExceptionContext.PERSIST_VALUE_NOT_IN_CVL,
					new Object[] { fullPropName, propVal });
		}
	}

	/**
	 * Compare Number with int value.
	 * @param n Number obj to compare with
	 * @param i the int value to compare
	 * @return -1 if Number is less than the int value
	 * @return 0 if Number is equal to the int value
	 * @return 1 if Number is greater than the int value
	 */
	private int compareValues(Number n, int i)
	{
		// n must be an Integer or a BigInteger; any other Number fails the cast below. Example:
		// n=10, i=11 returns -1.
		if (n instanceof Integer) 
		{
			int m = n.intValue();
			if (m > i)
				return 1;
			else if (m < i)
				return -1;
			else
				return 0;
		} 
		else //instanceof BigInteger
		{
			BigInteger bi = (BigInteger)n;

			return bi.compareTo(BigInteger.valueOf((long)i));
		}
	}
	
	
	/*** PROPERTY SAVING HELPERS ***/
	
	/**
	 * Inserts or updates a singleton property into a database table.
	 * @param sql The in-progress database statement being built up
	 * @param propInfo metadata for the given property
	 * @param prop the property value to persist
	 * @throws EngineRuntimeException if the property has no column
	 */
	private void insertOrUpdateSingletonProperty(DBStatementUpdateOrInsert sql, PropertyInfo propInfo, Property prop)
	{
		insertOrUpdateSingletonProperty(sql, propInfo, prop, false);	// default case
	}
	
	/**
	 * See {@link #insertOrUpdateSingletonProperty(DBStatementUpdateOrInsert, PropertyInfo, Property)}
	 */
	protected final void insertOrUpdateSingletonProperty(DBStatementUpdateOrInsert sql, PropertyInfo pi, Property prop, boolean forShadowObject)
	{
		String propColName = pi.getColumnName();
		if (propColName == null)
			throw new EngineRuntimeException(ExceptionCode.PERSIST_NO_COLUMN, new Object[] { pi.getSymbolicPropertyName(), classInfo.getSymbolicClassName() });
		
		switch (pi.getDataType())
		{
		case 7: // object
			// An object-valued property can span up to three columns. These are the id column,
			// "<column>_class" when the required class is abstract, and "<column>_home" when
			// foreign objects are allowed. With no value, all of them are set to null together.
			boolean is2Columns = pi.hasAbstractRequiredClass();
			if (prop == null || PropertyState.NO_VALUE == prop.getState()) {
				addValueToStatement(pi, sql, propColName, null, false);
				if (is2Columns) {
					String classColName = propColName + "_class";
            		addValueToStatement(pi, sql, classColName, null, false);
				}
				if (pi.isAllowsForeignObject()) {
					String homeColName = propColName + "_home";
					addValueToStatement(pi, sql, homeColName, null, false);
				}
			} else if (prop instanceof PropertyIdImpl) {
				// An id-only value writes just the id column; the _class and _home columns are not
				// written.
				addValueToStatement(pi, sql, propColName, prop.getIdValue(), false);
			} else {
				ObjectReferenceBase orb = ((PropertyImpl)prop).getObjectReference();
				if (!forShadowObject) {
					addValueToStatement(pi, sql, propColName, calcObjectId(orb), false);
				} else {
					insertOrUpdateShadowOVP(sql, pi, prop);
				}

				if (is2Columns) {
					// The class column holds the class-change root of the referenced class,
					// resolved in this store's cache.
					ClassInfo ci = osc.getClassInfo(orb.getClassIdentity());
					ci = getOSCache().getClassChangeRootClass(ci);
					Id cid = ci.getClassId();
					String classColName = propColName + "_class";
					addValueToStatement(pi, sql, classColName, cid, false);
				}
				
				if (pi.isAllowsForeignObject()) {
					String homeColName = propColName + "_home";
					addValueToStatement(pi, sql, homeColName, GCDHelper.getObjectStoreId(orb), false);
				}
			}
			break;
			
		default:
		{
			if (prop == null || PropertyState.NO_VALUE == prop.getState()) {
				// persistenceType 3 is passed on as the shared-column flag.
				addValueToStatement(pi, sql, propColName, null, pi.persistenceType()==3);
				break;
			}
			addValueToStatement(pi, sql, propColName, prop.getObjectValue(), pi.persistenceType()==3);
		}
		break;
		}
	}
	
	/**
	 * Adds the value to the slice table info for sliced properties, or to the statement otherwise.
	 * @param pi
	 * @param sql
	 * @param columnName
	 * @param inBindingValue
	 */
	
	protected void addValueToStatement (PropertyInfo pi,DBStatementUpdateOrInsert sql, String columnName, Object inBindingValue, boolean isSharedColumn)
	{
		// A sliced property goes to its slice table's pending values, not to the main statement,
		// and the shared-column flag is not used there.
		if (pi.isSliced())
		{
			SliceTableInfo sti = getSliceTableInfo(pi.getTableName());
			sti.addNewValue(columnName, inBindingValue);
		}
		else sql.addInsertOrUpdateValue(columnName, inBindingValue,isSharedColumn);
	}
	
	
	/**
	 * Given a Property containing an EngineObject, update or insert the necessary shadow column value;
	 * controlled by an existing database statement.
	 * <br/><br/>
	 * Note: this is only called for a singleton object.
	 */
	protected void insertOrUpdateShadowOVP(DBStatementUpdateOrInsert sql, PropertyInfo propInfo, Property prop)
	{
		ObjectReferenceBase orb = ((PropertyImpl)prop).getObjectReference();
		
		if (propInfo.getColumnName() == null)
			throw new EngineRuntimeException(ExceptionCode.PERSIST_NO_COLUMN, new Object[] { propInfo.getSymbolicPropertyName(), classInfo.getSymbolicClassName() });
		
		addShadowOVPValue(sql, propInfo, orb);
	}
	
	/**
	 * Adds the value of the shadow column for an object valued property.
	 * 
	 * @param sql an in-progress database statement which may have a value added to it
	 * @param propInfo metadata for the given property
	 * @param orb the referenced object
	 */
	protected void addShadowOVPValue(DBStatementUpdateOrInsert sql, PropertyInfo propInfo, ObjectReferenceBase orb)
	{
		String columnName = propInfo.getColumnName();
		// get objectId for the objectReference
		Id objectId = null;

		// A reference into this object's own store gets a newly generated id in the shadow column.
		// A reference into any other store gets the referenced object's id.
		if (orb.getObjectStoreReference().equals(obj.getObjectStoreReference())) {
			objectId = Id.createId();
			addValueToStatement(propInfo, sql, columnName, objectId, false);
		} else {
			objectId=calcObjectId(orb);
			addValueToStatement(propInfo, sql, columnName, objectId, false);
		}

		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail("addShadowOVPValue: column name = " + columnName + ", id = " + objectId);
		}
	}
	
	
	/*** ID FOR OBJECT PROPERTY HELPER CLASSES ***/

	/**
	 * Called to maintain shadow objects of this object within every foreign ObjectStore.
	 */
	protected void maintainShadowObjects()
	{
		// Maps each foreign object store id to the shadow operation for that store. Example: an
		// old value in store A and a new value in store B give A=DELETE and B=CREATE. Old and new
		// both in A give UPDATE when the property is dirty, and NOTHING when it is not.
		Hashtable shadowFOSOP = new Hashtable();

		// Before we look at the changes for each shadow, we need to look at whether a FOS was replaced (now deleted)
		int numProps = classInfo.getNumProperties();
		
		// First pass: every foreign store referenced by the preloaded, previous values starts as
		// DELETE. The second pass can overrule it.
		if (preloadedObject != null) {
			String propName;
			for (int i = 0; i < numProps; i++) {
				PropertyInfo propInfo = classInfo.getPropertyInfo(i);
				if (propInfo.isAllowsForeignObject()) {
					// Only properties that allow foreign objects and have a reflective property
					// take part in shadow maintenance.
					if (propInfo.getReflectiveProp() == null)
						continue;
					propName = propInfo.getSymbolicPropertyName();
					Property prop = preloadedObject.getProperty(propName);
					if (prop != null) {
						ObjectReferenceBase orb = ((PropertyImpl) prop).getObjectReference();
						if (orb != null) {
							Id objectStoreId = extractObjecStoreId(orb.getObjectStoreReference());
							if (objectStoreId != null && !getObjectStoreId().equals(objectStoreId)) {
								shadowFOSOP.put(objectStoreId, ExecuteChangeOperation.DELETE);
							}
						}
					}
				}
			}
		}
		
		
		for (int i = 0; i < numProps; i++) {
			PropertyInfo propInfo = classInfo.getPropertyInfo(i);
			if (propInfo.isAllowsForeignObject()) {
				if (propInfo.getReflectiveProp() == null)
					continue;
				String propName = propInfo.getSymbolicPropertyName();
				Property prop = obj.getProperty(propName);
				if (prop != null) {
					ObjectReferenceBase foreignObjRef = ((PropertyImpl) prop).getObjectReference();
					if (foreignObjRef != null) {
						Id foObjectStoreId = extractObjecStoreId(foreignObjRef.getObjectStoreReference());
						if (foObjectStoreId != null) {
							if (!getObjectStoreId().equals(foObjectStoreId)) {
								if (shadowFOSOP.containsKey(foObjectStoreId)) {
									if (executeChangeOp == ExecuteChangeOperation.CREATE || prop.isDirty()) {
										// It has to be set to UPDATE if it is CREATE cuz
										// there may have been a DELETE.
										shadowFOSOP.put(foObjectStoreId, ExecuteChangeOperation.UPDATE);
									} else if (shadowFOSOP.get(foObjectStoreId).equals(ExecuteChangeOperation.DELETE)
											&& !executeChangeOp.equals(ExecuteChangeOperation.DELETE)) {
										// The shadow object in this store is still referenced, so the earlier DELETE is cancelled.
										shadowFOSOP.put(foObjectStoreId, ExecuteChangeOperation.NOTHING);
									}
								} else {
									// A store first seen in the current values gets a new shadow
									// row.
									shadowFOSOP.put(foObjectStoreId, ExecuteChangeOperation.CREATE);
								}
							}
						}
					}
				}
			}
		}
		
		// Hashtable key order is not defined, so the stores are processed in no particular order.
		applyShadowOperation(shadowFOSOP);
	}
	
	/**
	 * Locate the nearest predecessor base class for this class contained in the specified foreign  object store.
	 * @param fosId foreign object store id
	 * @return the nearest base ClassInfo object.
	 */
	protected ClassInfo findNearestBaseClass(Id fosId) {
		ObjectStoreCache fosc = ObjectStoreCache.getObjectStoreCache(fosId);
		return fosc.findNearestClass(classInfo.getClassId(), getOSCache().getSuperClassIds(classInfo));
	}
	
	/**
	 * Apply shadow operation
	 * @param shadowFOSOP map of foreign object store id to the shadow operation to perform there
	 */
	protected void applyShadowOperation(Hashtable shadowFOSOP)
	{
		// Each shadow statement is added to stmtList and is also executed and closed here, against
		// the foreign store's DBContext.
		Enumeration fosIds = shadowFOSOP.keys();
		while (fosIds.hasMoreElements()) {
			Id fosId = (Id) fosIds.nextElement();
			if (fosId == null) {
				return;
			}
			ExecuteChangeOperation shadowOp = (ExecuteChangeOperation) shadowFOSOP.get(fosId);
			ClassInfo fosClass = findNearestBaseClass(fosId);

			if (fosClass == null)
				return;
			
			DBContext fosDBContext = CallState.getCallContext().getDBContext(fosId); // Shadow ObjectStoreID target.
			DBStatementBase sql = null;
			// The shadow row goes into the table named by this class's home table name, in the
			// foreign store's database.
			if (shadowOp != null && shadowOp.equals(ExecuteChangeOperation.DELETE)) {
				sql = new DBStatementDelete(fosDBContext);
				sql.setExpectedRowsAffected(1, 1);
				this.stmtList.addStatement(sql);
				((DBStatementDelete) sql).setTableName(classInfo.getTableName());
			} else if (shadowOp != null && shadowOp.equals(ExecuteChangeOperation.CREATE)) {
				sql = new DBStatementInsert(fosDBContext);
				sql.setExpectedRowsAffected(1, 1);
				this.stmtList.addStatement(sql);
				((DBStatementInsert) sql).setTableName(classInfo.getTableName());
			} else if (shadowOp != null && shadowOp.equals(ExecuteChangeOperation.UPDATE)) {
				sql = new DBStatementUpdate(fosDBContext);
				sql.setExpectedRowsAffected(1, 1);
				this.stmtList.addStatement(sql);
				((DBStatementUpdate) sql).setTableName(classInfo.getTableName());
			} else if (shadowOp != null && shadowOp.equals(ExecuteChangeOperation.NOTHING)) {
				continue;
			} else {
				return;
			}
			// DELETE needs only the WHERE clause. CREATE and UPDATE copy the qualifying values
			// onto the columns of the foreign class.
			if (sql != null && shadowOp != ExecuteChangeOperation.DELETE) {
				// For each property in the home class
				for (int i = 0; i < classInfo.getNumProperties(); i++) {
					PropertyInfo homePi = classInfo.getPropertyInfo(i);
					
					// Check if the property exists in the foreign copy of the class
					PropertyInfo awayPi = fosClass.getPropertyInfoNoError(homePi.getPrimaryId());
					if (awayPi == null) {
						if (logger.isDetailTraceEnabled())
							logger.traceDetail("applyShadowOperation: property '" + homePi.getSymbolicPropertyName()
									+ " does not exist in the foreign class '" + fosClass.getSymbolicClassName() + "'.");
						continue;
					}

					// Only insert/update the value if it is a single-valued property
					if (shouldCopyValue(shadowOp, homePi, awayPi)) {
						if (logger.isDetailTraceEnabled())
							logger.traceDetail("applyShadowOperation: copying property '"
									+ classInfo.getSymbolicClassName() + "." + homePi.getSymbolicPropertyName() + "'...");
						// forShadowObject=true routes the id column of an object-valued property
						// through insertOrUpdateShadowOVP.
						insertOrUpdateSingletonProperty((DBStatementUpdateOrInsert) sql, awayPi,
								obj.getProperty(homePi.getSymbolicPropertyName()), true);
					}
				}
			}

			// A new shadow row gets the fixed non-property columns and the class id of the foreign
			// class, not the home class.
			if (shadowOp == ExecuteChangeOperation.CREATE) {
				setNonPropShadowColumns((DBStatementInsert) sql);
				((DBStatementInsert) sql).addInsertValue("object_class_id", fosClass.getClassId());
			} else {
				// inject the where clause if it is UPDATE or DELETE
				((DBStatementWithWhere) sql).appendWhereClauseWithBinding("object_id=?", obj.getObjectId());
			}

			if (sql != null) {
				try {
					sql.execute();
				} finally {
					sql.close();
				}
			}
		}
	}

	
	/**
	 * Set the columns shared by all property columns.
	 * @param sql
	 */
	protected void setNonPropShadowColumns(DBStatementInsert sql) {
		sql.addInsertValue("epoch_id", Integer.valueOf(42));	// fixed placeholder value for shadow objects
		sql.addInsertValue("security_id", Id.ZERO_ID);
		sql.addInsertValue("home_id", getObjectStoreId());
	}

	/**
	 * Determines whether we should copy a given property from one class to another
	 * during shadow object processing.
	 * @param shadowOp
	 * @param homePi
	 * @param awayPi
	 * @return
	 */
	private boolean shouldCopyValue(ExecuteChangeOperation shadowOp, PropertyInfo homePi, PropertyInfo awayPi) {
		boolean shouldCopyValue = false;

		// && binds tighter than ||, so the last clause reads CREATE or (UPDATE and the property is
		// dirty). CREATE copies every qualifying property; UPDATE copies only changed ones.
		// Qualifying means single-valued, persistent, non-volatile, and with a column in the
		// foreign class. It must also allow foreign objects, be NOT NULL, or be in a unique index.
		if (homePi.getCardinality().equals(Cardinality.SINGLE)
				&& homePi.isPersistentProperty()
				&& !homePi.isVolatile()
				&& awayPi.getColumnId() != null
				&& (homePi.isAllowsForeignObject() || homePi.isColumnNotNull() || homePi.isColumnInUniqueIndex())
				&& (shadowOp.equals(ExecuteChangeOperation.CREATE) || shadowOp.equals(ExecuteChangeOperation.UPDATE)
						&& obj.getProperty(homePi.getSymbolicPropertyName()).isDirty()))
			shouldCopyValue = true;

		return shouldCopyValue;
	}
	
	/**
	 * Inserts static list values into a local list property table.
	 * @param parentId the parent object ID
	 * @param propInfo metadata for the given property
	 * @param list the list to perist.
	 * @param dateCreated the date created value for the parent object
	 * @param parentId_class parent id class
	 */
	private void insertSimpleListElements(Id parentId, PropertyInfo propInfo, List list, Date dateCreated, Id parentId_class)
	{
		// Each element becomes its own INSERT with ordinals 0, 1, 2… in list order. Each element
		// is validated before its statement is built.
		int elementIndex = 0;
		Iterator iter = list.iterator();
		while (iter.hasNext())
		{
			Object elementValue = iter.next();

			validateListElement(propInfo, list, elementValue, elementIndex);

			DBStatement sql = this.stmtList.createStatement();

			DBInBindingList values = new DBInBindingList();
			values.add(parentId);
			values.add(propInfo.getPrimaryId());
			values.add(elementIndex);
			values.add(elementValue);
			
			elementIndex++;

			String tableName = propInfo.getTableName();
			String colName = propInfo.getColumnName();
			if (colName == null)
				throw new EngineRuntimeException(ExceptionCode.PERSIST_NO_COLUMN, new Object[] { propInfo.getSymbolicPropertyName(), classInfo.getSymbolicClassName() });
			
			// The aliasid table also records getTopObjectId() as class_id; subclasses may override
			// that method.
			if( tableName.equalsIgnoreCase( "aliasid" ))
			{
				values.add(getTopObjectId());
				sql.addFormatInBindingSQL(values, "INSERT INTO {0} (parent_id, parent_prop_id, ordinal, {1}, class_id) VALUES (?, ?, ?, ?, ?)", sql.getQualifiedDBObjectName(tableName), colName);
			}
			// LISTOF tables and CVL collections also carry the create date and parent class
			else if( tableName.toUpperCase().startsWith( "LISTOF" ) || propInfo.persistenceType() == 2 )
			{
				values.add(dateCreated);
				values.add(parentId_class);
				sql.addFormatInBindingSQL(values, "INSERT INTO {0} (parent_id, parent_prop_id, ordinal, {1}, create_date, parent_id_class) VALUES (?, ?, ?, ?,?,?)", sql.getQualifiedDBObjectName(tableName), colName);
			}
			else
			{
					sql.addFormatInBindingSQL(values, "INSERT INTO {0} (parent_id, parent_prop_id, ordinal, {1}) VALUES (?, ?, ?, ?)", sql.getQualifiedDBObjectName(tableName), colName);
			}
		}
	}
	
	/**
	 * Verify one list element data type and list uniqueness property
	 * @param propInfo
	 * @param list
	 * @param elementValue
	 * @param elementIndex
	 * @throws EngineRuntimeException if list element is null
	 * @throws EngineRuntimeException if list element is not unique
	 */
	protected void validateListElement(PropertyInfo propInfo, List list, Object elementValue, int elementIndex) {
		if( null == elementValue )
			throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.PERSIST_EXPECT_LIST_PROPERTY_CONTAINS_NULL, new Object[] { propInfo.getSymbolicPropertyName() });
		validatePropertyValue(propInfo, elementValue);
		// For set-like lists each element is compared only with later ones, so each pair is
		// checked once. For [x, y, x], the element at index 0 finds its duplicate at index 2. The
		// work grows with the square of the list size.
		if (propInfo.isListIsSet()) {
			// TODO this can be optimized with sorting a list and then check one and its nextone
			for (int i = elementIndex + 1; i < list.size(); i++) {
				Object elementValue2 = list.get(i);
				boolean dupExists = comparePropertyValues(propInfo.getDataType(), elementValue, elementValue2);
				if (dupExists)
					throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null, ExceptionContext.PERSIST_LIST_ELEMENT_NOT_UNIQUE, new Object[] { elementValue });
			}
		}
	}

	/**
	 * Compares two property values
	 * 
	 * @param dataType
	 * @param val1
	 * @param val2
	 * @return boolean
	 */
	protected boolean comparePropertyValues(int dataType, Object val1, Object val2) {
		boolean res = false;
		// A null first value never matches.
		if( val1 != null )	// corner case to avoid NPE
		{
			switch(dataType)
			{
			case 4:
			case 5:
			case 8:
			case 3:
			case 2:
			case 6:
				res = val1.equals(val2);
				break;
			// Object values never compare equal here.
			case 7:
				// not used
				break;
			case 1:
                // two arrays are equal if they contain the same elements in the same order
				if (val2 instanceof byte[])
				{
                    res = Arrays.equals((byte[]) val1, (byte[]) val2);
                } 
                else 
                {
                     res = false;
                }
				break;
			default:
				break;
			}
		}
		return res;
	}
	
	
	/**
	 * Deletes rows from a database table containing dependent object values.
	 * The implication here is that this dependent object
	 * is somehow 'tied to' a controlling parent object via some kind of relationship.
	 * @param tableName the name of the dependent object's table
	 * @param parentId the id of the parent object record.
	 * @param parentPropId the id of the parent's parent_prop_id.
	 * This value may be NULL, in which case the property ID comparison won't be
	 * present in the WHERE clause.
	 * @param parentColName the parent column name; parent_id if null
	 */
	protected final void deleteDependentFromTable(String tableName, Id parentId, Id parentPropId, String parentColName)
	{
		deleteDependentFromTable(tableName, parentId, parentPropId, parentColName, null);
	}

	/**
	 * Deletes rows from a database table containing dependent object values.
	 * The implication here is that this dependent object
	 * is somehow 'tied to' a controlling parent object via some kind of relationship.
	 * @param tableName the name of the dependent object's table
	 * @param parentId the id of the parent object record.
	 * @param parentPropId the id of the parent's parent_prop_id.
	 * This value may be NULL, in which case the property ID comparison won't be
	 * present in the WHERE clause.
	 * @param parentColName the parent column name; parent_id if null
	 * @param parentIdClass the parent id class; may be null
	 */
	private final void deleteDependentFromTable(String tableName, Id parentId, Id parentPropId, String parentColName, Id parentIdClass)
	{
		if( parentColName == null )
			parentColName = "parent_id";
		
		DBStatement sql = this.stmtList.createStatement();
		// With a parent class given, rows whose parent_id_class is null are deleted as well as
		// rows of that class.
		if( parentIdClass != null )	// only delete from list tables that match the parent id class being modified
		{
			if( parentPropId != null )
			{
				sql.addFormatSQL("DELETE FROM {0} WHERE {1} = ? AND parent_prop_id = ? and (parent_id_class = ? OR parent_id_class is null)", sql.getQualifiedDBObjectName(tableName), parentColName);
				sql.addInBinding(parentId);
				sql.addInBinding(parentPropId);
				sql.addInBinding(parentIdClass);	
			}
			else
			{
				sql.addFormatSQL("DELETE FROM {0} WHERE {1} = ? and (parent_id_class = ? OR parent_id_class is null) ", sql.getQualifiedDBObjectName(tableName), parentColName);
				sql.addInBinding(parentId);
				sql.addInBinding(parentIdClass);	
			}
		}
		else if( parentPropId != null )
		{
			sql.addFormatSQL("DELETE FROM {0} WHERE {1} = ? AND parent_prop_id = ?", sql.getQualifiedDBObjectName(tableName), parentColName);
			sql.addInBinding(parentId);
			sql.addInBinding(parentPropId);
		}
		else
		{
			sql.addFormatSQL("DELETE FROM {0} WHERE {1} = ?", sql.getQualifiedDBObjectName(tableName), parentColName);
			sql.addInBinding(parentId);
		}
	}
	
	/**
	 * Applies the deletion action of a property of an object being deleted: either
	 * prevents the deletion while the property references other objects, or
	 * cascades the deletion to the referenced objects.
	 * @param _obj the object being deleted
	 * @param propInfo metadata for the property
	 */
	protected void doDeletionAction(EngineObjectImpl _obj, PropertyInfo propInfo)
	{
		ServerCallContext callContext = CallState.getCallContext();
		// Security checking is turned off for the lookups below. It and the force-load flag are
		// restored in finally on every exit.
		boolean isDisabled = callContext.setSecurityCheckingDisabled(true);
		boolean prevForcePreload = callContext.getForceLoadInternals();
		try
		{
			String propName = propInfo.getSymbolicPropertyName();
			if (propInfo.getDeletionAction() == 1) // prevent
			{
				if (propInfo.getCardinality() == Cardinality.ENUM)
				{
					if (propInfo.getReflectiveProp() != null)
					{
						// For an enum with a reflective property, an existence query decides
						// without loading the referencing objects.
						SelectStatementEx stmt = new SelectStatementEx(getDBContext());
						ClassInfo ci = osc.getClassInfo(_obj.getClassName());
						IndependentClassRetriever.buildEnumFromWhereStatement(osc, stmt, _obj.getObjectId(), ci, propInfo);
						if (getDBContext().checkExistsStatement(stmt))
						{
							// A hold relationship reports access denied rather than a plain
							// reference error.
							if (propInfo.getPrimaryId().equals(Constants.Prop_CmHoldRelationships))
								throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_OBJECT_HELD, new Object[] { ci.getEffectiveDisplayName(), _obj.getObjectId() });
							throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null, ExceptionContext.PERSIST_OBJECT_ENUM_REFERENCE, new Object[] { propName });
						}
					}
					else
					{
						IndependentObjectSet eoc = ((IndependentObjectImpl)_obj).fetchEnumProperty(propName, getIdFilter());
						if (!eoc.isEmpty())
							throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null, ExceptionContext.PERSIST_OBJECT_ENUM_REFERENCE, new Object[] { propName });
					}
				}
				else if (propInfo.getCardinality() == Cardinality.SINGLE)
				{
					EngineObjectImpl conn = null;
					try
					{
						// The property named as ignorable is skipped. tryDelete sets that name on
						// an object deleted by cascade, so its back-reference does not block the
						// deletion.
						String refPropName = ((IndependentlyPersistableObjectImpl)_obj).getIgnoreReflectivePreventAction();
						if (!propName.equals(refPropName))
						{
							Property prop = _obj.getPropertyWithValueSet(propName);
							if (prop != null)
							{
								conn = (EngineObjectImpl)prop.getEngineObjectValue();
								if (conn != null)
									throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCES_OTHERS, null, ExceptionContext.PERSIST_SINGLE_OBJECT_REFERENCE, new Object[] { conn.getObjectId(), propName });
								if (logger.isDetailTraceEnabled())
									logger.traceDetail("Prevent reference is dangling");
							}
						}
					}
					catch (EngineRuntimeException ex)
					{
						// The reference error thrown above is passed on unchanged. For a missing
						// target, the deleted, not-found and value-not-set codes are treated as a
						// dangling reference; other codes are wrapped.
						if (conn != null)
							throw ex;
						ExceptionCode ecode = ex.getExceptionCode();
						if (ecode != ExceptionCode.E_OBJECT_DELETED && ecode != ExceptionCode.E_OBJECT_NOT_FOUND
								&& ecode != ExceptionCode.E_VALUE_NOT_SET)
							throw new EngineRuntimeException(ex, ExceptionContext.RETRIEVE_PREVENT_OBJECT, new Object[] { "{no object}", propName });
						if (logger.isDetailTraceEnabled())
							logger.traceDetail("Prevent reference is dangling");
					}
				}
			}
			else if (propInfo.getDeletionAction() == 2) // cascade
			{
				if (propInfo.getCardinality() == Cardinality.ENUM)
				{
					callContext.setForceLoadInternals(true);
					IndependentObjectSet eoc = ((IndependentObjectImpl)_obj).fetchEnumProperty(propName, IndependentPersister.getStaticPreloadFilter());
					// deletionCandidates holds the ids already being deleted in this call, so
					// cascade cycles stop. When this call seeds the map, the starting object maps
					// to its own id. clearDeletionCandidates uses that to recognize the seeding
					// request. Cascaded objects map to null.
					HashMap deletionCandidates = CallState.getCallContext().getExecutionValues().getDeletionCandidates();
					if (deletionCandidates == null)
					{
						deletionCandidates = new HashMap();
						deletionCandidates.put(_obj.getObjectId(), _obj.getObjectId());
						CallState.getCallContext().getExecutionValues().setDeletionCandidates(deletionCandidates);
					}
					else if (deletionCandidates.isEmpty())
					{
						deletionCandidates.put(_obj.getObjectId(), _obj.getObjectId());
					}
					
					// Collect the referenced objects not already being deleted
					List cascadees = new ArrayList();
					Iterator it = eoc.iterator();
					while (it.hasNext())
					{
						IndependentlyPersistableObjectImpl elem = (IndependentlyPersistableObjectImpl)it.next();
						Id cascadeeId = elem.getObjectId();
						if (!deletionCandidates.containsKey(cascadeeId))
						{
							deletionCandidates.put(cascadeeId, null);
							elem.markAsPreloaded();
							cascadees.add(elem);
							continue;
						}
						logger.warn("Circular cascade delete detected. Object " + cascadeeId + " is already a deletion candidate.");
					}
					callContext.setForceLoadInternals(false);
					// Security checking is back at the caller's setting before the cascaded
					// deletes run.
					CallState.getCallContext().setSecurityCheckingDisabled(isDisabled);
					
					// Oracle deletes in fetch order, other databases in reverse order
					boolean isOracle = getDBContext().getDBType().equals(DatabaseType.ORACLE);
					int sz = cascadees.size();
					for (int i = 0; i < sz; i++)
					{
						// Example with three cascadees: Oracle deletes indexes 0, 1, 2; other
						// databases delete 2, 1, 0.
						int delIndex = isOracle ? i : sz - i - 1;
						IndependentlyPersistableObjectImpl elem = (IndependentlyPersistableObjectImpl)cascadees.get(delIndex);
						try
						{
							tryDelete(elem, propInfo);
						}
						catch (EngineRuntimeException ex)
						{
							ExceptionCode ecode = ex.getExceptionCode();
							// A stale object is refreshed and retried once, and a second failure
							// propagates. Objects already deleted or missing are ignored.
							if (ecode == ExceptionCode.E_OBJECT_MODIFIED)
							{
								if (logger.isDetailTraceEnabled())
									logger.traceDetail("Retrying cascade delete for stale object.");
								elem.refresh();
								tryDelete(elem, propInfo);
							}
							else if (ecode != ExceptionCode.E_OBJECT_DELETED && ecode != ExceptionCode.E_OBJECT_NOT_FOUND)
							{
								throw new EngineRuntimeException(ex, ExceptionContext.PERSIST_UNABLE_TO_DELETE_OBJECT_IN_ENUM, new Object[] { elem.getObjectId(), propName });
							}
						}
					}
				}
				else if (propInfo.getCardinality() == Cardinality.SINGLE)
				{
					HashMap deletionCandidates = CallState.getCallContext().getExecutionValues().getDeletionCandidates();
					if (deletionCandidates == null)
					{
						deletionCandidates = new HashMap();
						deletionCandidates.put(_obj.getObjectId(), null);
						CallState.getCallContext().getExecutionValues().setDeletionCandidates(deletionCandidates);
					}
					// In the single-valued case, security is restored before the referenced object
					// is fetched. Force-load is on only for the fetch.
					CallState.getCallContext().setSecurityCheckingDisabled(isDisabled);
					IndependentlyPersistableObjectImpl conn = null;
					try
					{
						Property prop = _obj.getPropertyWithValueSet(propName);
						if (prop != null)
						{
							callContext.setForceLoadInternals(true);
							conn = (IndependentlyPersistableObjectImpl)((PropertyEngineObject)prop).fetchIndependentObject(IndependentPersister.getStaticPreloadFilter());
							callContext.setForceLoadInternals(false);
							if (conn != null)
							{
								Id cascadeeId = conn.getObjectId();
								if (!deletionCandidates.containsKey(cascadeeId))
								{
									deletionCandidates.put(cascadeeId, null);
									conn.markAsPreloaded();
									conn.delete();
									conn.save(RefreshMode.NO_REFRESH);
								}
								else
								{
									logger.warn("Circular cascade delete detected. Object " + cascadeeId + " is already a deletion candidate.");
								}
							}
						}
					}
					catch (EngineRuntimeException ex)
					{
						ExceptionCode ecode = ex.getExceptionCode();
						if (ecode != ExceptionCode.E_OBJECT_DELETED && ecode != ExceptionCode.E_OBJECT_NOT_FOUND)
							throw new EngineRuntimeException(ex, ExceptionContext.PERSIST_UNABLE_TO_DELETE_REF_OBJECT, new Object[] { conn != null ? conn.getObjectId() : "{no object}", propName });
					}
				}
			}
		}
		finally
		{
			callContext.setSecurityCheckingDisabled(isDisabled);
			callContext.setForceLoadInternals(prevForcePreload);
		}
	}
	
	/**
	 * Deletes an object reached by a cascading deletion, skipping the prevent action
	 * of its reflective property back to the object being deleted.
	 */
	private void tryDelete(IndependentlyPersistableObjectImpl pers, PropertyInfo propInfo)
	{
		// The cascadee may have a reflective property back to this object with the prevent action.
		// If so, that property is marked ignorable so it cannot block deleting the cascadee.
		Id refPropId = propInfo.getReflectiveProp();
		ClassInfo ci = null;
		if (refPropId != null)
		{
			Id osId = extractObjecStoreId(pers.getObjectStoreReference());
			String actualClassName = pers.getClassName();
			if (getObjectStoreId() != osId)
			{
				ObjectStoreCache fosc = ObjectStoreCache.getObjectStoreCache(osId);
				ci = fosc.getClassInfo(actualClassName);
			}
			else
			{
				ci = getOSCache().getClassInfo(actualClassName);
			}
			PropertyInfo refPropInfo = ci.getPropertyInfo(refPropId);
			if (refPropInfo != null && refPropInfo.getDeletionAction() == 1)
				pers.setIgnoreReflectivePreventAction(refPropInfo.getSymbolicPropertyName());
		}
		// For a required property, the cascadee's reference is marked in the recoverable delete
		// context, when there is one.
		if (propInfo.isValueRequired())
		{
			ObjectReference ref = pers.getObjectReference();
			RecoverableDeleteContext ctx = CallState.getCallContext().getRecoverableDeleteContext();
			if (ctx != null)
				ctx.markRequired(ref);
		}
		pers.delete();
		pers.save(RefreshMode.NO_REFRESH);
	}
	
	/**
	 * Initialize default property values, as needed.
	 */
	protected void initializeNewObject(Create ca)
	{
		initDefaultPropertyValues();
	}
	
	/**
	 * Sets defaults for all properties whose values are absent.
	 */
	protected void initDefaultPropertyValues()
	{
		boolean canSetTrustedOnlyProps = canSetTrustedOnlyProps();
		PropertiesImpl props = obj.getPropertiesImpl();

		int numProps = classInfo.getNumProperties();
		for (int i = 0; i < numProps; i++)
		{
			PropertyInfo propInfo = classInfo.getPropertyInfo(i);
			String propName = propInfo.getSymbolicPropertyName();
			PropertyImpl prop = (PropertyImpl) props.find(propName);
			// Defaults apply only to single-valued properties the object lacks entirely. A
			// property that is present but has no value is left as it is.
			if( prop == null)
			{
				// Check if value exists, and if not set a default value, if any.
				if (propInfo.getCardinality() == Cardinality.SINGLE)
				{
					Object defVal = propInfo.getDefaultValue();
					if (defVal != null)
					{
						// Access 7 is used only for properties that are not read-only and that the
						// caller may set. Otherwise access is 1.
						byte access = ((!propInfo.isReadOnly() &&
								(canSetTrustedOnlyProps || !isSettableOnlyByTrusted(propInfo))) ?
								(byte) 7 : (byte) 1);
						props.putObjectValue(propName, defVal, access);
						// During change preprocessing the default is not left dirty.
						if (obj.isChangePreprocessing())
							((PropertyImpl)props.get(propName)).setDirty(false);
					}
				}
			}
			else
			{
				// An update-list value is converted to its create form and replaces the original
				// in the properties.
				if( prop instanceof PropertyUpdateList )
				{
					PropertyEngineObjectListImpl peoc = PropertyMerge.convertForCreate((PropertyUpdateList)prop);
					props.put(peoc);
				}
				
				// Without trusted rights, a supplied value for a trusted-only property has its
				// access set to 1.
				if (!canSetTrustedOnlyProps && isSettableOnlyByTrusted(propInfo)) {
					prop.setPropertyAccess((byte) 1);
                }
			}
		}

	}

	/**
	 * Called to verify whether all the properties to set are allowable and of valid value.
	 * The base implementation is a no-operation;  subclasses may override it.
	 */
	protected void validateProperties() {;}
	

	protected final ObjectStoreCache getOSCache()
	{
		return osc;
	}
	
	protected final Id getObjectStoreId()
	{
		return osc.getObjectStoreId();
	}
	
	protected final DBContext getDBContext()
	{
		return dbCntx;
	} 
	
	protected final void setOSCache(ObjectStoreCache cache)
	{
		osc = cache;
	}
	
	protected final void setDBContext(DBContext context)
	{
		dbCntx = context;
	}
	
	protected Id getTopObjectId()
	{
		return obj.getObjectId();
	}

	protected static final PropertyFilter getIdFilter()
	{
		return idFilter;
	}
	
	/**
	 * Attempt to extract the object id directly out of an ObjectReference, either an instance of
	 * {@link RepositoryIdentity} or {@link GlobalIdentity}.
	 * @param orb an ObjectReference which may contain an object id
	 * @return the object id, or null if it cannot be extracted
	 */
	protected Id extractObjectId(ObjectReferenceBase orb)
	{
		if (orb instanceof RepositoryIdentity)
		{
			return ((RepositoryIdentity)orb).getObjectId();
		}
		else if (orb instanceof GlobalIdentity)
		{
			Id objId = ((GlobalIdentity)orb).getObjectId();
			if (objId != null)
				return objId;
			// A GlobalIdentity without an id falls back to its name, used only if it parses as a
			// SID.
			String mayBeSid = ((GlobalIdentity)orb).getName();
			SecurityId sid = SecurityId.asSidOrNull(mayBeSid);
			if (sid != null)
				return SidToGuidCache.getGuidForSid(getDBContext(), sid);
		}
		return null;
	}
	
	/**
	 * Find and maybe return the obj id of an ObjectReference object;  it may not be contained right in the ObjectReference
	 * @param oa an ObjectReference which may contain an object id
	 * @return the object id, or null
	 */
	protected Id calcObjectId(ObjectReferenceBase oa)
	{
		Id objId = extractObjectId(oa);
		if (objId != null)
			return objId;
		// When the reference carries no id, the object is refreshed with the id-only filter. A
		// security principal's Id property holds a SID string, which is mapped to a GUID. Objects
		// that are not independent yield null.
		EngineObjectImpl eo = EngineObjectFactory.getInstance(oa);
		if (eo instanceof IndependentObjectImpl)
		{
			((IndependentObjectImpl)eo).refresh(getIdFilter());
			if (eo instanceof SecurityPrincipal)
			{
				String sid = eo.getProperties().get("Id").getStringValue();
				objId = SidToGuidCache.getGuidForSid(getDBContext(),new SecurityId(sid));
			}
			else
				objId = eo.getProperties().getIdValue("Id");
			return objId;
		}
		return null;
	}
	
	/**
	 * Checks to see if an object has already been created in the database
	 * given an active DBContext.
	 * @param tableName the name of the table
	 * @param objId the actual id of the object
	 */
	protected final boolean checkObjectExists(String tableName, Id objId)
	{
		DBInBindingList values = new DBInBindingList();
		values.add(objId);
		boolean objExists = checkExists(tableName, "object_id = ?", values);
		return objExists;
	}
	
	
	protected final boolean checkExists(String tableName, String whereClause, DBInBindingList whereVals)
	{
		return getDBContext().checkExists(tableName, whereClause, whereVals);
	}
	
	protected final boolean checkExistsQualified( String qualifiedClause, String whereClause, DBInBindingList whereVals )
	{
		return getDBContext().checkExistsQualified( qualifiedClause, whereClause, whereVals );
	}
	
	/**
	 * Get GCD container of this object store
	 * @return
	 */
	protected final GCDObject getGCDObjectStore() {
		// Fetched once per persister and cached.
		if (gcdOS == null) {
			gcdOS = GCDHelper.getObject(getObjectStoreId());
		}
		return gcdOS;
	}

	/**
	 * Modify a PropertyFilter to add filters for all scalar (non-EngineObject) properties.
	 * @param filter the preexisting filter;  new inclusion entries will be added
	 * @param scalarRecursionLevel the integer level of the filter entries
	 * @return the original PropertyFilter with new entries added.  This return value is not needed, as the base object is modified directly
	 */
	protected PropertyFilter addScalarsToFilter(PropertyFilter filter, int scalarRecursionLevel)
	{
		filter.addIncludeType(scalarRecursionLevel, null, null, FilteredPropertyType.SINGLETON_BINARY, null);
		filter.addIncludeType(scalarRecursionLevel, null, null, FilteredPropertyType.SINGLETON_BOOLEAN, null);
		filter.addIncludeType(scalarRecursionLevel, null, null, FilteredPropertyType.SINGLETON_DATE, null);
		filter.addIncludeType(scalarRecursionLevel, null, null, FilteredPropertyType.SINGLETON_DOUBLE, null);
		filter.addIncludeType(scalarRecursionLevel, null, null, FilteredPropertyType.SINGLETON_GUID, null);
		filter.addIncludeType(scalarRecursionLevel, null, null, FilteredPropertyType.SINGLETON_LONG, null);
		filter.addIncludeType(scalarRecursionLevel, null, null, FilteredPropertyType.SINGLETON_STRING, null);
		filter.addIncludeType(scalarRecursionLevel, null, null, FilteredPropertyType.LIST_OF_BINARY, null);
		filter.addIncludeType(scalarRecursionLevel, null, null, FilteredPropertyType.LIST_OF_BOOLEAN, null);
		filter.addIncludeType(scalarRecursionLevel, null, null, FilteredPropertyType.LIST_OF_DATE, null);
		filter.addIncludeType(scalarRecursionLevel, null, null, FilteredPropertyType.LIST_OF_DOUBLE, null);
		filter.addIncludeType(scalarRecursionLevel, null, null, FilteredPropertyType.LIST_OF_GUID, null);
		filter.addIncludeType(scalarRecursionLevel, null, null, FilteredPropertyType.LIST_OF_LONG, null);
		filter.addIncludeType(scalarRecursionLevel, null, null, FilteredPropertyType.LIST_OF_STRING, null);
		return filter;
	}

	protected final List getModifiedDependentPropertyValues(EngineObjectImpl parentObj, String propertyName )
	{
		PropertiesImpl props = parentObj.getPropertiesImpl();
		PropertyImpl pi = (PropertyImpl)props.find(propertyName);
		if (pi != null) {
		  List l = pi.getUpdateListValue();
		  // An empty or missing update list on a dirty property is rebuilt from
		  // props.getModifiedData. On a clean property it is returned as is, possibly null or
		  // empty.
		  if ((l == null) || (l.size() < 1) ) {
			if (pi.isDirty()) {
			  pi = props.getModifiedData(parentObj, propertyName);
			  return (pi != null) ? pi.getUpdateListValue() : null;
			}else {
			  return l;
			}
		  }
		  else {
			return l;
		  }
		}
		else {
		  return null;
		}
	}
	protected final List getModifiedDependentPropertyValues(String propertyName )
	{
		return getModifiedDependentPropertyValues(obj, propertyName);
	}

	protected static boolean isSimpleListProperty(PropertyInfo propInfo)
	{
		return (propInfo.getCardinality() == Cardinality.LIST) && (propInfo.isPersistentProperty()) && (propInfo.getDataType() != TypeID.OBJECT_AS_INT);
	}

	protected void checkForReadOnlyUpdate(PropertyInfo propInfo, boolean isCreate) {
		// A settable-only-on-create property (settability 2) is rejected on update but allowed on
		// create, even when marked read-only. Any other read-only property is always rejected.
		boolean setOnlyOnCreate = (2 == propInfo.getSettability());
		if ((setOnlyOnCreate) && (false == isCreate)) {
			throw new EngineRuntimeException(ExceptionCode.E_READ_ONLY, null,
					ExceptionContext.PERSIST_UPDATE_SETTABLE_ONLY_ON_CREATE_PROP,
					new Object[] { propInfo.getSymbolicPropertyName() });
		}
		if ((propInfo.isReadOnly()) && (false == setOnlyOnCreate)) {
			throw new EngineRuntimeException(ExceptionCode.E_READ_ONLY, null,
					ExceptionContext.PERSIST_PROPERTY_IS_READ_ONLY,
					new Object[] { propInfo.getSymbolicPropertyName() });
		}
	}

	protected void checkDependentForReadOnlyUpdates(EngineObjectImpl parent, String propertyName) {
		PropertyImpl propertyValue = (PropertyImpl)(parent.getPropertiesImpl().find(propertyName));
		if (propertyValue == null)
			return;
		
		Iterator iter = propertyValue.getUpdateListValue().iterator();
		while (iter.hasNext()) {
			ListUpdate lu = (ListUpdate)iter.next();
			if (2 == lu.getAction())	// can skip remove
				continue;
			
			EngineObjectImpl eo = lu.getObject();
			// Action 0 counts as a create for the read-only check.
			boolean isCreate = (0 == lu.getAction());
			ClassInfo ci = getOSCache().getClassInfo(eo.getClassName());
			Iterator itProps = eo.getPropertiesImpl().iterator();
			while (itProps.hasNext()) {
				PropertyImpl prop = (PropertyImpl)itProps.next();
				if (prop.isDirty()) {
					// Dirty properties unknown to the dependent's class are not checked.
					PropertyInfo propInfo = ci.getPropertyInfoNoError(prop.getPropertyName());
					if (null != propInfo)
						checkForReadOnlyUpdate(propInfo, isCreate);
				}
			}
		}
	}

	public static void checkPropertyAccessForReadOnlyUpdate(PropertyImpl prop) {
		// Only a property that is both dirty and not settable fails.
		if (!prop.isSettable() && prop.isDirty()) {
			throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null,
					ExceptionContext.PERSIST_READONLY_PROPERTY, new Object[] { prop.getPropertyName() });
		}
	}

	/**
	 * Get the EngineObjectImpl value of an EngineObject/Object reference property
	 * if loaded; otherwise, loads the object it refers to.
	 * @param prop
	 * @return the EngineObjectImpl value
	 */
	protected static EngineObjectImpl getEvaluatedEngineObjectValue(Property prop, PropertyFilter propFlt, boolean loadInternal, boolean isEdit) {
		// A null property yields null, as does any state not handled below.
		if (prop == null)
			return null;
		
		PropertyState propState = prop.getState();
		switch (propState.getValue()) {
			case 1:
				return (EngineObjectImpl) prop.getEngineObjectValue();
				
			case 3:
			case 4:
				ObjectReferenceBase orb = ((PropertyImpl)prop).getObjectReference();
				Object retObj = IndependentClassRetriever.getObject(orb, propFlt, null, null, loadInternal, isEdit);
				if (retObj instanceof EngineObjectImpl)
					return (EngineObjectImpl) retObj;
				else if (retObj instanceof PropertyImpl)
					return (EngineObjectImpl) ((PropertyImpl)retObj).getEngineObjectValue();
				else
					return null;

			default:
				return null;
		}
	}

	protected static EngineObjectImpl getEvaluatedEngineObjectValue(Property prop, PropertyFilter propFlt) {
		return getEvaluatedEngineObjectValue(prop, propFlt, false, false);
	}

	protected static ObjectReferenceBase getResolvedObjectReference(PropertyImpl prop) {
		if (prop == null)
			return null;
		
		PropertyState propState = prop.getState();
		ObjectReferenceBase orb = prop.getObjectReference();
		switch (propState.getValue()) {
		case 1:
			return orb;

		case 3:
			if (orb.isResolved()) {
				return orb;
			}
			// Fall to next case to load the object.
		case 4:
			 Object retObj = IndependentClassRetriever.getObject(orb, getIdFilter(), null, null, false, false);
				if (retObj instanceof EngineObjectImpl)
					return ((EngineObjectImpl) retObj).getObjectReference();
				else if (retObj instanceof PropertyImpl)
					return ((EngineObjectImpl) ((PropertyImpl)retObj).getEngineObjectValue()).getObjectReference();
				else
					return null;

		default:
			return null;
		}
	}

	protected final void clearDeletionCandidates(boolean forPrimaryDeletionRequest)
	{
		HashMap deletionCandidates = CallState.getCallContext().getExecutionValues().getDeletionCandidates();
		if (deletionCandidates != null) { 
			// For the primary delete request, the map is cleared only if this object seeded it,
			// that is when its id maps to itself. In every other case it is cleared outright.
			if( forPrimaryDeletionRequest 
					&& executeChangeOp == ExecuteChangeOperation.DELETE) {
				Id curObjId = obj.getObjectId();
				Id storedId = (Id)deletionCandidates.get(curObjId);
				if (curObjId.equals(storedId)) {
					deletionCandidates.clear();
				}
			} else {
				deletionCandidates.clear();
			}
		}
	}
	
	/**
	 * Returns true if security checking is enabled; false if not enabled.
	 * Security checking is enabled unless it has been explicitly disabled.
	 * @return a boolean value
	 */
	protected boolean isSecurityCheckingEnabled()
	{
		return !CallState.getCallContext().isSecurityCheckingDisabled();
	}

	private boolean canSetTrustedOnlyProps()
	{
		// Trusted-only properties can be set only while security checking is off.
		return !isSecurityCheckingEnabled();
	}
	
	// Creator, DateCreated, LastModifier and DateLastModified are only settable by trusted callers
	private static boolean isSettableOnlyByTrusted(PropertyInfo propInfo)
	{
		Id primaryId = propInfo.getPrimaryId();
		if (primaryId.equals(Constants.Prop_Creator)
			|| primaryId.equals(Constants.Prop_DateCreated)
			|| primaryId.equals(Constants.Prop_LastModifier)
			|| primaryId.equals(Constants.Prop_DateLastModified))
		{
			return true;
		}
		return false;
	}
	private String formatStatement( DBStatementBase sql)
	{
		StringBuffer msg = new StringBuffer(200);
		msg.append("SQL: \"" + sql.getSQL() + "\"");
		int count = sql.getInBindingSize();
		if (count > 0) {
			msg.append(" In-bindings: (");
			for (int i = 0; i < count; i++) {
				msg.append(sql.getInBinding(i) + ",");
			}
			// The trailing comma is replaced by the closing parenthesis. Bindings a and b give "
			// In-bindings: (a,b)".
			msg.setCharAt(msg.length() - 1, ')'); 
		}
		return msg.toString();
	}
	
	
	
	
	protected void preprocessDirtyProperty(PropertyImpl prop, boolean securityCheckingEnabled)
	{
		PropertyInfo propInfo = null;
		if (securityCheckingEnabled) {
			propInfo = classInfo.getPropertyInfoNoError(prop.getPropertyName());
			if (null != propInfo)
				checkForReadOnlyUpdate( propInfo, ExecuteChangeOperation.CREATE == executeChangeOp );
		}
		if (prop instanceof PropertyBinaryImpl)
			preprocessBinaryProp((PropertyBinaryImpl)prop);
	}
	
	/**
	 * Use the master key to encrypt a supplied password as a binary value.
	 * Store the encrypted value in the property.
	 * @param prop the Binary property to encrypt
	 */
	protected void preprocessBinaryProp(PropertyBinaryImpl prop)
	{
		PropertyInfo propInfo = classInfo.getPropertyInfoNoError(prop.getPropertyName());
		
		if (propInfo != null && propInfo.isEncrypted()) {
			byte[] clientPW = prop.getBinaryValue();
			// A value that already has an encrypted value is not encrypted again, so repeated
			// preprocessing leaves it alone. Null and empty values are left unchanged.
			if (clientPW != null && clientPW.length > 0 && prop.getEncryptedValue() == null) {
				byte[] encryptedKey = DomainContext.getCurrent().masterEncrypt(clientPW);
				prop.setObjectValue(encryptedKey);
				prop.setEncryptedValue(encryptedKey);	
			}
		}
	}
	
	/**
	 * Called by all persisters associated with a {@link EngineObjectImpl} to perform any necessary
	 * processing of the properties to prepare for the changes.
	 */
	protected void preprocessProperties()
	{
		/** is security checking enabled */
		boolean securityCheckingEnabled = isSecurityCheckingEnabled();

		Iterator iter = obj.getPropertiesImpl().iterator();
		while (iter.hasNext()) {
			PropertyImpl prop = (PropertyImpl)iter.next();
			PropertyInfo pi = null;
			// Metadata is looked up only for classes with virtual columns, so
			// hasDirtySharedPersistence can only be set for those classes.
			if( this.classInfo.hasVirtualColumns() ) {
				pi = this.classInfo.getPropertyInfoNoError(prop.getPropertyName());
			}

			if (prop.isDirty()) {
				preprocessDirtyProperty(prop, securityCheckingEnabled);
				
				
				// If there is a dirty property persisted in a shared column,
				//  further work is needed for the other properties sharing that column
				if( pi!= null && pi.persistenceType() == 3
					&& ! hasDirtySharedPersistence ) {
					hasDirtySharedPersistence = true;
				}
			}
		}
	}
	
	/**
	 * Collects the new and previous values of sliced properties per slice table.
	 */
	protected void prepareSlicedProperties()
	{
		if (this.classInfo.hasSlicedColumns()) {

			Iterator iter = obj.getPropertiesImpl().iterator();
			while (iter.hasNext()) {
				PropertyImpl prop = (PropertyImpl)iter.next();
				PropertyInfo pi = null;
				pi = this.classInfo.getPropertyInfoNoError(prop.getPropertyName());

				if( pi!= null && pi.isSliced())
				{
					// get the internal custom object for the slice table
					SliceTableInfo sti = getSliceTableInfo(pi.getTableName());	

					// Dirty values become new values. Previous values come from the preloaded
					// object when it holds the property. Both feed SliceTableInfo's choice among
					// insert, update and delete.
					if (prop.isDirty()) {
						sti.addNewValue(pi.getColumnName(), prop.getInstanceValue());
					}

					if (preloadedObject != null) {
						if (preloadedObject.getProperties().isPropertyPresent(prop.getPropertyName())) {
							prop = (PropertyImpl) preloadedObject.getProperties().get(prop.getPropertyName());
							sti.addPreviousValue(pi.getColumnName(), prop.getInstanceValue());
						}
					}
				}
			}
		}
	}

	/**
	 * Determine the actual class name of the object referenced by an ObjectReference.
	 * @param propInfo
	 * @param orb
	 * @return ObjectReference's class name
	 */
	protected String getObjectActualClassName(PropertyInfo propInfo, ObjectReferenceBase orb) {
		return SecurityServer.getObjectActualClassName(propInfo, orb);
	}

	/**
	 * Determine if table exists
	 * @param dbContext DBContext for target database
	 * @param tableName Name of table
	 * @return 
	 * true, if the table exists
	 * false, if table does not exist
	 */
	public static boolean tableExists(DBContext dbContext, String tableName) {
		DBStatement sql = new DBStatement(dbContext);
		sql.addSQL("SELECT 1 FROM " + sql.getQualifiedDBObjectName(tableName));

		try {
			try {
				sql.execute();
				if (logger.isDetailTraceEnabled()) {
			    		String msg = String.format("Found existing table '%s'.", tableName);
  					logger.traceDetail(msg);
				}
				return true;
			} catch (EngineRuntimeException ere) {
				if (logger.isDetailTraceEnabled()) {
					String msg = String.format("The following error might be expected and so not a real issue: %s", ere.toString());
					ErrorStack es = ere.getAsErrorStack();
					if(es != null ) {
						msg += es.toString();
					}
  					logger.traceDetail(msg);
				}
				// Either error code means the table is missing
				if (!ere.getExceptionCode().equals(ExceptionCode.DB_TABLE_DOES_NOT_EXIST)
					&& !ere.getExceptionCode().equals(ExceptionCode.DB_OBJECT_DOES_NOT_EXIST)) { 
					throw ere;
				}
				return false;
			}
		} finally {
			sql.close();
		}
	}
	
	protected void addSlicedTableStatements() {
		
		if(sliceTables == null || sliceTables.size() == 0) {
			return;
		}
		
		Collection<SliceTableInfo> sliceTableInfos = sliceTables.values();
		Iterator<SliceTableInfo> iterSlices = sliceTableInfos.iterator();
		while(iterSlices.hasNext()) {
			SliceTableInfo sti = iterSlices.next();
			DBStatementBase dbStmt = sti.getStatement(executeChangeOp, obj.getObjectId());
			// A slice table may need no statement, in which case nothing is added.
			if(dbStmt != null) {
				this.stmtList.addStatement(dbStmt);
			}
		}
	}
	
	private SliceTableInfo getSliceTableInfo( String tableName)
	{
		// One SliceTableInfo per table name, created on first use.
		if( sliceTables == null ) {
			sliceTables = new HashMap<String,SliceTableInfo>();
		}
		
		SliceTableInfo sti = sliceTables.get(tableName);
		if (sti == null )
		{
			sti = new SliceTableInfo(tableName);
			sliceTables.put(tableName,sti);
		}
		return sti;
	}

	/**
	 * Collects, per slice table and keyed by column name, the new values and the non-null previous
	 * values. These are turned into at most one statement for the table.
	 */
	protected class SliceTableInfo {
		String tableName;
		HashMap<String,Object> prevValues=null;
		HashMap<String,Object> newValues=null;
		
		SliceTableInfo(String tableName) {
			this.tableName = tableName;
		}
		
		String getTableName() {
			return this.tableName;
		}
		
		void addNewValue(String column, Object value) {
			if (this.newValues == null) {
				this.newValues = new HashMap<String,Object>();
			}
			this.newValues.put(column, value);
		}
		
		/**
		 * Nulls are dropped, so prevValues holds only columns that had a stored value.
		 */
		void addPreviousValue(String column, Object value) {
			if( value != null ) {
				if (this.prevValues == null) {
					this.prevValues = new HashMap<String,Object>();
				}
				this.prevValues.put(column, value);
			}
		}
		
		/**
		 * For UPDATE, a slice row is inserted when there are no previous non-null values and the
		 * preloaded object records no row for this table. Otherwise the new values decide between
		 * update and delete. Example: previous {A=1} and new {A=null} give a delete. Previous
		 * {A=1} and new {A=null, B=2} give an update. Previous {A=1} and new {B=null} also give an
		 * update, because A keeps its stored value.
		 */
		DBStatementBase getStatement( ExecuteChangeOperation changeOp, Id primaryKey) {
			DBStatementBase dbStatement = null;
			
			if(changeOp.equals(ExecuteChangeOperation.CREATE)) {
				dbStatement = getInsertStatement(primaryKey);
			} else if(changeOp.equals(ExecuteChangeOperation.DELETE)) {
				dbStatement = getDeleteStatement(primaryKey);
			} else if(changeOp.equals(ExecuteChangeOperation.UPDATE)) {
				
				if(prevValues == null || prevValues.size() == 0) {
					// preloadedObject must be set for any UPDATE that reaches here without
					// previous values.
					boolean hasSlicedTablePresence = preloadedObject.hasInternalSlicedTablePresence( tableName);
					if (!hasSlicedTablePresence) {
						dbStatement = getInsertStatement(primaryKey);
					}
				}
				
				if(dbStatement ==  null && newValues != null && newValues.size() > 0) {
					
					// If every column would end up null, the row is deleted rather than kept
					// empty.
					boolean allNulls = true;
					Iterator<String> columns = null;

					if (prevValues != null) {
						// First check if all previous values matched by all new values are nulls
						// in which case check if all extra new values are null to determine if we need a delete or
						// update statement.
						// This is because updating with nulls in all columns and keeping previous rows is
						// as good as delete
						columns  = prevValues.keySet().iterator();
						while(columns.hasNext() && allNulls) {
							String column = columns.next();
							
							if (newValues.containsKey(column)) {
								Object curValue = newValues.get(column);
								if (curValue != null) {
									allNulls = false;
								} 
							} else {
								// Some values are not set so update statement must be used
								allNulls = false;
							}
						}
					}
					
					if (allNulls) {
						// See if the remaining new values are also nulls, in which case the row can be deleted
						columns = newValues.keySet().iterator();
						while(columns.hasNext() && allNulls) {
							String column = columns.next();
							if (prevValues == null || !prevValues.containsKey(column)) {
								Object curValue = newValues.get(column);
								if (curValue != null) {
									allNulls = false;
								} 
							}
						}
					}
					
					if(allNulls) {
						dbStatement = getDeleteStatement(primaryKey);
					} else {
						// The update writes every new value, nulls included, keyed on the slice
						// table's primary key column.
						DBStatementUpdate dbUpdate = new DBStatementUpdate(getDBContext());
						dbUpdate.setTableName(tableName);
						dbUpdate.appendWhereClauseWithBinding(DBContext.getSlicedPKColumn(tableName) + " = ? ",primaryKey);
						columns = newValues.keySet().iterator();
						while(columns.hasNext()) {
							String column = columns.next();
							Object value = newValues.get(column);
							dbUpdate.addInsertOrUpdateValue(column, value);
						}
						
						dbStatement = dbUpdate;
					}
				}
			}
			
			return dbStatement;
		}
		
		/**
		 * Returns null when no new value is non-null. So a CREATE whose sliced values are all null
		 * adds no row.
		 */
		private DBStatementInsert getInsertStatement(Id primaryKey) {
			DBStatementInsert dbInsert = null;
			
			if(newValues == null || newValues.size() == 0) {
				return null;
			}
			
			boolean hasNonNullValue = false;

			dbInsert = new DBStatementInsert(getDBContext());
			dbInsert.setTableName(tableName);
			dbInsert.addInsertValue(DBContext.getSlicedPKColumn(tableName), primaryKey);
			Iterator<String> columns = newValues.keySet().iterator();
			while(columns.hasNext()) {
				String column = columns.next();
				Object value = newValues.get(column);
				if (value != null) {
					dbInsert.addInsertValue(column, value);
					hasNonNullValue = true;
				}
			}
			if(!hasNonNullValue) {
				dbInsert = null;
			}
			return dbInsert;
		}

		/**
		 * Without recorded previous values no row is known, so no delete is produced.
		 */
		private DBStatementDelete getDeleteStatement(Id primaryKey) {
			DBStatementDelete dbDelete = null;
			
			if(prevValues == null || prevValues.size() == 0) {
				return null;
			}
				
			dbDelete = new DBStatementDelete(getDBContext());
			dbDelete.setTableName(tableName);
			dbDelete.appendWhereClauseWithBinding(DBContext.getSlicedPKColumn(tableName) + " = ? ",primaryKey);
			return dbDelete;
		}
		
	}
}
