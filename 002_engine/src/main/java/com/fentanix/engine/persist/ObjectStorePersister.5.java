package com.fentanix.engine.persist;

import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.constants.RetentionPeriod;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.PropConstraintsConsts;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.GUIDConstants;
import com.fentanix.engine.metadatacache.TableMetadata;
import com.fentanix.engine.schema.MetaClass;
import com.fentanix.engine.schema.MetaProperty;
import com.fentanix.engine.schema.MetaPropertyTemplate;
import com.fentanix.engine.schema.TableDef;
import com.fentanix.engine.security.InitialSecurity;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

public class ObjectStorePersister extends BaseGCDPersister
{
	/**
	 * Table metadata holds various metadata used on create.
	 */
	private static TableMetadata tableData = null;

	private void insertClassDefinitions(DBContext dbContext, TableMetadata tableMetadata)
	{
		Boolean sysOwned = Boolean.TRUE;
		// All class rows written in one call share epoch 0, system ownership and the same create
		// date.
		Integer epochId = new Integer(0);
		Timestamp now = new Timestamp(System.currentTimeMillis());

		Iterator iter = tableMetadata.getClassDefs().iterator();
		while (iter.hasNext())
		{
			MetaClass classDef = (MetaClass)iter.next();

			String classDefClass = classDef.getClassDefClass();

			// Classes without a definition class get neither a ClassDefinition row nor any
			// PropertyDefinition rows, because the continue also skips the call at the end of the
			// loop.
			if ((null == classDefClass) || (0 == classDefClass.length()))
			{
				// skip classes without a class definition class
				continue;
			}

			// class definition

			DBStatementInsert stmt1 = new DBStatementInsert(dbContext);
			try
			{
				stmt1.setTableName("ClassDefinition");
				Id objectId = new Id(classDef.getClassGuid());
				stmt1.addInsertValue("object_id", objectId);
				Id objectClassId = tableMetadata.getIdFromClassDef(classDefClass);
				stmt1.addInsertValue("object_class_id", objectClassId);
				stmt1.addInsertValue("epoch_id", epochId);
				stmt1.addInsertValue("create_date", now);
				stmt1.addInsertValue("sup_user_instances", classDef.getUserCreatable());
				stmt1.addInsertValue("sup_user_subclasses", classDef.getAllowsSubclasses());
				stmt1.addInsertValue("sup_user_props", classDef.getAllowsUserProps());
				stmt1.addInsertValue("persistent_bool", classDef.getPersistent());
				stmt1.addInsertValue("is_hidden", classDef.getHidden());
				stmt1.addInsertValue("sys_owned_bool", sysOwned);
				// Each class row names itself as its root class.
				stmt1.addInsertValue("root_class_id", objectId);
				stmt1.addInsertValue("symbolic_name", classDef.getSymbolicName());

				TableDef tableDef = tableMetadata.getTableDef(classDef.getTableId());
				/*
				 * Abstract classes don't have physical tables, so table_id
				 * stays NULL for them.
				 */
				if ((tableDef != null) && !(TableMetadata.isAbstractTable(tableDef)))
				{
					stmt1.addInsertValue("table_id", new Id(tableDef.getGuid()));
				}

				tableMetadata.setClassSecurity(stmt1, classDef.getClassSecurity());

				// superclass_id is set only for non-root classes. getNotRoot must not be null.
				if (true == classDef.getNotRoot().booleanValue())
				{
					stmt1.addInsertValue("superclass_id", tableMetadata.getClassIdFromId(classDef.getSuperclassId()));
				}
				
				// execute the statement
				stmt1.execute();
			}
			finally
			{
				// clean up
				stmt1.close();
			}

			// Runs only after this class's row has been inserted, so each property's parent_id
			// refers to an existing class row.
			insertPropertyDefinitions(dbContext, tableMetadata, classDef);
		}
	}

	private void insertPropertyDefinitions(DBContext dbContext, TableMetadata tableMetadata, MetaClass classDef)
	{
		List properties = classDef.getProperties().getProperty();

		// Ordinals follow list order from 0. The third property of a class gets ordinal 2.
		int ordinal = 0;
		Iterator iter = properties.iterator();
		while (iter.hasNext())
		{
			MetaProperty propDef = (MetaProperty)iter.next();
						
			insertPropertyDefinition(dbContext, tableMetadata, propDef,
									 tableMetadata.getTableId(classDef.getTableId()), 
									 new Id(classDef.getClassGuid()),
									 classDef.getName(), ordinal);
			ordinal += 1;
		}
	}

	private void insertPropertyDefinition(DBContext dbContext, TableMetadata tableMetadata, MetaProperty propDef,
										  Id tableId, Id parentId, String className, int ordinal)
	{
		MetaPropertyTemplate template = tableMetadata.getPropertyTemplate(propDef.getPropertyTemplateId());

		DBStatementInsert stmt = new DBStatementInsert(dbContext);
		try
		{
			stmt.setTableName("PropertyDefinition");
			
						
			// Every property definition gets a freshly created id, so it never reuses an earlier
			// row's id.
			Id objectId = Id.createId();
			stmt.addInsertValue("object_id", objectId);

			Id propDefClassId = GUIDConstants.getDatatypeId(template.getDatatype());
			stmt.addInsertValue("object_class_id", propDefClassId);

			stmt.addInsertValue("parent_id", parentId);

			stmt.addInsertValue("parent_prop_id", Constants.Prop_PropertyDefinitions);
			stmt.addInsertValue("ordinal", new Integer(ordinal));

			Id idPropertyDef = GUIDConstants.getNamedId(template.getPropertyDefineName());
			stmt.addInsertValue("primary_id", idPropertyDef);

			stmt.addInsertValue("inherited_bool", Boolean.FALSE);

			// Debug names are passed through getMaxString with a limit of 32.
			stmt.addInsertValue("dbg_display_name", tableMetadata.getMaxString(template.getName(), 32));

			stmt.addInsertValue("dbg_class_name", tableMetadata.getMaxString(className, 32));
						
			stmt.addInsertValue("datatype", new Integer(template.getDatatype()));

			stmt.addInsertValue("cardinality", new Integer(template.getCardinality()));

			// Read-only takes priority over any explicit settability. A null settability stores 0.
			// getIsReadOnly must not be null, because booleanValue is called on it.
			if (true == propDef.getIsReadOnly().booleanValue())
			{
				stmt.addInsertValue("settability", new Integer(PropertySettability.READ_ONLY.getValue()));
			}
			else if (null != propDef.getSettability())
			{
				stmt.addInsertValue("settability", propDef.getSettability());
			}
			else
			{
				stmt.addInsertValue("settability", new Integer(0));
			}

			stmt.addInsertValue("sys_owned_bool", Boolean.TRUE);

			// A missing value-required flag is stored as false.
			if (null == propDef.getIsValueRequired())
			{
				stmt.addInsertValue("value_required_bool", Boolean.FALSE);
			}
			else
			{
				stmt.addInsertValue("value_required_bool", propDef.getIsValueRequired());
			}

			stmt.addInsertValue("hidden_bool", propDef.getIsHidden());

			// Stores 1 for persistent and 0 otherwise. getPersistentProperty must not be null.
			stmt.addInsertValue("persistence_type", (propDef.getPersistentProperty().booleanValue()) ? new Integer(1) : new Integer(0));

			stmt.addInsertValue("name_property_bool", propDef.getNameProperty());

			// A missing copy-to-reservation flag is stored as false.
			if (null != propDef.getCopyToReservation())
			{
				stmt.addInsertValue("copy_to_reservation", propDef.getCopyToReservation());
			}
			else
			{
				stmt.addInsertValue("copy_to_reservation", Boolean.FALSE);
			}

			stmt.addInsertValue("allowed_changes", propDef.getAllowsDefaultChange());

			if (null != propDef.getDefaultValue())
			{
				tableMetadata.processDefaultValue(stmt, template.getDatatype(), propDef.getDefaultValue());
			}

			if (null != propDef.getConstraintValue())
			{
				tableMetadata.processConstraintValue(stmt, template.getDatatype(), propDef.getConstraintValue());
			}

			// table_id and column_id are written only for a non-abstract table, but the long
			// column flag is checked whether or not the table is abstract.
			if (null != propDef.getColumnId())
			{
				/*
				 * Abstract classes don't have physical tables, so table_id and
				 * column_id stay NULL for their properties.
				 */
				TableDef tableDef = tableMetadata.getColumnTableDef(propDef.getColumnId());
				if ((tableDef != null) && (!TableMetadata.isAbstractTable(tableDef)))
				{
					stmt.addInsertValue("table_id", new Id(tableDef.getGuid()));
					stmt.addInsertValue("column_id", new Id(propDef.getColumnId()));
				}

				if (true == tableMetadata.getLongColumnsSet().contains(propDef.getColumnId()))
				{
					stmt.addInsertValue("use_long_column", new Integer(1));
				}
			}
			else
			{
				// A property with no column and datatype 8 gets use_long_column from its
				// constraint length instead. Say the maximum varchar size is 4000: a length of
				// 5000 sets the flag, 3000 does not, and -1 from convertConstant never sets it.
				if (template.getDatatype() == 8)
				{
					// length to see if it needs a long column
					int value = PropConstraintsConsts.convertConstant(propDef.getConstraintValue());

					if ((-1 != value) && (value > dbContext.getMaxVarcharSize()))
					{
						stmt.addInsertValue("use_long_column", new Integer(1));
					}
				}
			}

			if (null != propDef.getDeletionAction())
			{
				stmt.addInsertValue("deletion_action", propDef.getDeletionAction());
			}

			if (null != propDef.getSecurityPropagation())
			{
				stmt.addInsertValue("security_propagation", propDef.getSecurityPropagation());
			}

			if (null != propDef.getRequiredAccess())
			{
				stmt.addInsertValue("required_access", propDef.getRequiredAccess());
			}

			// A modification access of 0 is treated like null, so the column is left unset.
			if ((null != propDef.getModificationAccess()) &&
				(0 != propDef.getModificationAccess().intValue()))
			{
				stmt.addInsertValue("modification_access",
										propDef.getModificationAccess());
			}

			if ((null != propDef.getAllowsForeignObject()) &&
				(true == propDef.getAllowsForeignObject().booleanValue()))
			{
				stmt.addInsertValue("allows_foreign_object", Boolean.TRUE);
			}

			if ((null != propDef.getListIsSet()) &&
				(propDef.getListIsSet().booleanValue()))
			{
				stmt.addInsertValue("list_is_set_bool", Boolean.TRUE);
			}
			if (null != propDef.getCbrPropagationType())
			{
				stmt.addInsertValue("cbr_propagation", propDef.getCbrPropagationType());
			}

			// if special feature is "Encrypted String" set read_protected_bool to true
			String features = template.getSpecialFeatures();
			// The feature name is compared without regard to case.
			if (features != null && (features.compareToIgnoreCase("Encrypted String") == 0))
			{
				stmt.addInsertValue("read_protected_bool", Boolean.TRUE);
			}
			
			// execute the statement
			stmt.execute();
		}
		finally
		{
			// clean up
			stmt.close();
		}
	}


	/*
	 * sets the given admin and users groups in the initial
	 * security descriptors.
	 */
	private void initSecurity(DBContext dbContext, Id objectStoreId, List adminsVal, List usersVal)
	{
		// Administrators are converted with true and users with false. These flags are the only
		// difference in how the two lists are handled.
		List adminSID = InitialSecurity.convertPrincipals(adminsVal, true);
		List userSID = InitialSecurity.convertPrincipals(usersVal, false);

		InitialSecurity.createInitialSDs(dbContext, adminSID, userSID, tableData.getInitialSecurity());
	}
	
	/**
	 * updates the object store security with the given administrator
	 * and user principals.
	 */
	private void updateObjectStoreSecurity(Id objectStoreId, List adminsVal, List usersVal)
	{
		List adminSID = InitialSecurity.convertPrincipals(adminsVal, true);
		List userSID = InitialSecurity.convertPrincipals(usersVal, false);

		InitialSecurity.updateObjectStoreSecurity(objectStoreId, adminSID, userSID, tableData.getInitialSecurity());
	}

	/*
	 * creates default Storage Area
	 */
	private Id createDefaultStorageArea(DBContext dbContext)
	{
		Id idDfltSa = null; // return value
		Id idSecurity = null;

		// On upgrade, use the security of the ClassDefinition class definition.
		if (upgradeRevision != null)
		{
			DBStatementSelect selectStmt = new DBStatementSelect(dbContext);
			try
			{
				selectStmt.addToSelectList("security_id");
				selectStmt.setFromClause(selectStmt.getQualifiedDBObjectName("ClassDefinition"));
				selectStmt.appendWhere("object_id = ? ");
				selectStmt.setTopN(1);
				selectStmt.addWhereInBinding(Constants.Class_ClassDefinition);
				
				DBResult res = selectStmt.execute();
				
				if (res.nextRow())
				{
					idSecurity = res.getId("security_id");
				}
			}
			finally
			{
				selectStmt.close();
			}
		}
		else
		{
			idSecurity = tableData.getInitialSecurity().getSecurityId(9);
		}
		
		// With no security id nothing is inserted and the call fails with E_UNEXPECTED_EXCEPTION.
		if (idSecurity == null)
		{
			throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
		}
		
		DBStatementInsert stmt = new DBStatementInsert(dbContext);
		try
		{
			stmt.setTableName("StorageClass");
			
			idDfltSa = Id.createId();
			stmt.addInsertValue("object_id", idDfltSa);
			
			stmt.addInsertValue("object_class_id", Constants.Class_DatabaseStorageArea);
			
			stmt.addInsertValue("security_id", idSecurity);
			
			stmt.addInsertValue("epoch_id", new Integer(0));
			
			stmt.addInsertValue("create_date", new Timestamp(System.currentTimeMillis()));
	
			stmt.addInsertValue("area_status", new Integer(0));
			
			stmt.addInsertValue("display_name", "Default Database Storage Area");
			stmt.addInsertValue("description", "Default Database Storage Area");
			
			// set all the counters to zero
			Double zero = new Double(0.0);
			stmt.addInsertValue("element_count", zero);
			stmt.addInsertValue("elements_created", zero);
			stmt.addInsertValue("elements_deleted", zero);
			stmt.addInsertValue("element_kbytes", zero);
			
			stmt.addInsertValue("allows_delete", Boolean.TRUE);
			stmt.addInsertValue("content_cached", new Integer(1));
			
			stmt.addInsertValue("retention_period", RetentionPeriod.UNDEFINED);
			
			stmt.addInsertValue("site_id", GCDHelper.getDefaultSiteId());
			
			// execute the statement
			stmt.execute();
		}
		finally
		{
			// clean up the statement
			stmt.close();
		}
		return idDfltSa;
	}
	
	private void createDefaultStoragePolicy(DBContext dbContext, Id idDfltSa)
	{
		Id idStoragePolicy2 = null;
		DBStatementInsert stmt = new DBStatementInsert(dbContext);
		
		try
		{
			// add default storage policy
			stmt.setTableName("StorageClass");
			
			idStoragePolicy2 = Id.createId();
			stmt.addInsertValue("object_id", idStoragePolicy2);
			
			stmt.addInsertValue("object_class_id", Constants.Class_StoragePolicy);
			
			// Uses the same initial security entry, 9, that a new store gives the default storage
			// area.
			stmt.addInsertValue("security_id",
								tableData.getInitialSecurity().getSecurityId(9));
			
			stmt.addInsertValue("epoch_id", new Integer(0));
			
			stmt.addInsertValue("create_date", new Timestamp(System.currentTimeMillis()));

			stmt.addInsertValue("display_name", "Default Database Storage Policy");
			stmt.addInsertValue("description", "Default Database Storage Policy");
			
			// The filter ties the policy to the given storage area by its id. idDfltSa must be
			// non-null because toString is called on it.
			stmt.addInsertValue("filter_expression", "Id = " +
										idDfltSa.toString());
			
			// execute the statement
			stmt.execute();
		}
		finally
		{
			// clean up the statement
			stmt.close();
		}
		
		// Now point the storage policy defaults of the related PropertyDefinition
		//   objects to the new Storage Policy.
		DBStatementUpdate update = new DBStatementUpdate(dbContext);
		try
		{
			update.setTableName("PropertyDefinition");
			
			// Points matching property definitions' default object at the new policy and records
			// StoragePolicy as that default's class.
			update.appendUpdateClause("default_object_id = ?");
			update.addUpdateInBinding(idStoragePolicy2);
			
			update.appendUpdateClause("default_object_id_class = ?");
			update.addUpdateInBinding(Constants.Class_StoragePolicy);
			
			// classes whose property definitions get the new default
			update.appendWhereClause(null, "( parent_id = ?");
			update.addWhereInBinding(Constants.Class_Document);
			update.appendWhereClause("OR", "parent_id = ?");
			update.addWhereInBinding(Constants.Class_XMLPropertyMappingScript);
			update.appendWhereClause("OR", "parent_id = ?");
			update.addWhereInBinding(Constants.Class_WorkflowDefinition);
			update.appendWhereClause("OR", "parent_id = ?");
			update.addWhereInBinding(Constants.Class_Annotation);
			update.appendWhereClause("OR", "parent_id = ?)");
			update.addWhereInBinding(Constants.Class_CodeModule);
			
			update.appendWhereClause("AND", "required_class_id = ?");
			update.addWhereInBinding(Constants.Class_StoragePolicy);// same for all
			
			// execute the statement
			update.execute();
		}
		finally
		{
			// clean up the statement
			update.close();
		}
	}
	
	private void createDefaults(DBContext dbContext)
	{
		// The area is created first because the policy's filter expression needs the area's new
		// id.
		Id saId = createDefaultStorageArea(dbContext);
		createDefaultStoragePolicy(dbContext, saId);
	}

	/*
	 * add default root folder
	 */
	private void createDefaultRootFolder(DBContext dbContext)
	{
		DBStatementInsert stmt = new DBStatementInsert(dbContext);
		try
		{
			stmt.setTableName("Container");
			stmt.addInsertValue("object_id", GUIDConstants.fnId_RootFolder);
			stmt.addInsertValue("object_class_id", Constants.Class_Folder);
			// The root folder has a fixed id and takes initial security entry 10.
			stmt.addInsertValue("security_id", tableData.getInitialSecurity().getSecurityId(10));
			stmt.addInsertValue("epoch_id", new Integer(0));
			stmt.addInsertValue("name", "");
			stmt.addInsertValue("create_date", new Timestamp(System.currentTimeMillis()));

			// execute the statement
			stmt.execute();
		}
		finally
		{
			// clean up
			stmt.close();
		}
	}


////////////////////////////////
//
// Database DDL Upgrades - One-Time Fix-ups
//
////////////////////////////////

	// Used only on upgrade.
	private boolean upgrade_needsFixUps(DBContext dbContext)
	{
		// Finding any DatabaseStorageArea row means the fix-ups are treated as already done, so
		// one row (top 1) is enough to decide.
		boolean needsFixUp = true;
		
		// Read default Storage Area from StorageClass; no fixups are needed if it exists.
	
		DBStatementSelect selectStmt = new DBStatementSelect(dbContext);
		try
		{
			selectStmt.addToSelectList("object_id");
			selectStmt.setFromClause(selectStmt.getQualifiedDBObjectName("StorageClass"));
			selectStmt.appendWhere("object_class_id = ? ");
			selectStmt.setTopN(1);
			selectStmt.addWhereInBinding(Constants.Class_DatabaseStorageArea);
			
			DBResult res = selectStmt.execute();
			
			if (res.nextRow())
			{
				// We don't need fixups
				needsFixUp = false;
			}
			else
			{
				needsFixUp = true;
			}
		}
		finally
		{
			// clean up the statement
			selectStmt.close();
		}
		return needsFixUp;
	}


	// Used only on upgrade.
	private void upgrade_doDatabaseFixUps(DBContext dbContext)
	{
		// Stays null when the default storage area already exists and the insert is rejected as
		// not unique. That null is then passed on to the conversion step below.
		Id idDfltDBSA = null;

		try
		{
			idDfltDBSA = createDefaultStorageArea(dbContext);
		}
		catch (EngineRuntimeException e)
		{
			// An already existing default storage area is not an error
			if ((e.getExceptionCode() != ExceptionCode.E_NOT_UNIQUE) &&
				(e.getExceptionCode() != ExceptionCode.DB_NOT_UNIQUE))
			{
				throw(e);
			}
		}


		// The fix-ups run in this order. The storage area is attempted first so that its id, or
		// null, is ready for the conversion at 586.
		upGrade_IsPersistent(dbContext);

		upGrade_StoragePolicyProps(dbContext);

		upGrade_ConvertDBStoragePolicyToStoragePolicy(dbContext, idDfltDBSA);

		upGrade_ConvertFileStoragePolicyToStoragePolicy(dbContext);

		upGrade_UnSetStorageAreaPropDefDefaultClass(dbContext);

		upGrade_DeleteObsoleteClassAndPropDefs(dbContext);
	}

// methods called in sequence by upgrade_doDatabaseFixUps():
	/////

	private void upGrade_IsPersistent(DBContext dbContext)
	{
		// Turns the IsPersistent property definitions of the property templates
		//   into Integer32 "Persistence Type" definitions, moving the default
		//   from "default_bool" to "default_int32" with value 1 (persistent).
		DBStatementUpdate update = new DBStatementUpdate(dbContext);
		try
		{
			update.setTableName("PropertyDefinition");

			// change the property metaclass to "PropertyDefinitionInteger32"
			update.appendUpdateClause("object_class_id = ?");
			update.addUpdateInBinding(Constants.Class_PropertyDefinitionInteger32);
			
			// change the displayed property name
			update.appendUpdateClause("dbg_display_name = ?");
			update.addUpdateInBinding("Persistence Type");
			
			// change the primary name
			update.appendUpdateClause("primary_id = ?");
			update.addUpdateInBinding(Constants.Prop_PersistenceType);
			
			// datatype
			update.appendUpdateClause("datatype = ?");
			update.addUpdateInBinding(6);
			
			// Change the field to null and set to value of "1" for "Persistent" (from "true") 
			update.appendUpdateClause("default_bool = null");
			update.appendUpdateClause("default_int32 = ?");
			update.addUpdateInBinding(1);	// "persistent" instance

			// Only the property template classes
			update.appendWhereClause(null, "( parent_id = ?");
			update.addWhereInBinding(Constants.Class_PropertyTemplate);
			update.appendWhereClause("OR", " parent_id = ?");
			update.addWhereInBinding(Constants.Class_PropertyTemplateBinary);
			update.appendWhereClause("OR", " parent_id = ?");
			update.addWhereInBinding(Constants.Class_PropertyTemplateBoolean);
			update.appendWhereClause("OR", " parent_id = ?");
			update.addWhereInBinding(Constants.Class_PropertyTemplateDateTime);
			update.appendWhereClause("OR", " parent_id = ?");
			update.addWhereInBinding(Constants.Class_PropertyTemplateFloat64);
			update.appendWhereClause("OR", " parent_id = ?");
			update.addWhereInBinding(Constants.Class_PropertyTemplateId);
			update.appendWhereClause("OR", " parent_id = ?");
			update.addWhereInBinding(Constants.Class_PropertyTemplateInteger32);
			update.appendWhereClause("OR", " parent_id = ?");
			update.addWhereInBinding(Constants.Class_PropertyTemplateObject);
			update.appendWhereClause("OR", " parent_id = ?)");
			update.addWhereInBinding(Constants.Class_PropertyTemplateString);

			// This sits outside the parenthesised OR group, so only IsPersistent rows under the
			// nine property template classes are changed.
			update.appendWhereClause("AND", "( primary_id = ?)");
			update.addWhereInBinding(Constants.Prop_IsPersistent);	// "IsPersistent"

			// execute the statement
			update.execute();
		}
		finally
		{
			// clean up the statement
			update.close();
		}
	}	
	
	private void upGrade_StoragePolicyProps(DBContext dbContext)
	{
		// Read the storage object_id, and then do updates that change several rows at once.
		Id idDBStoragePolicy = null;
		
		DBStatementSelect selectStmt = new DBStatementSelect(dbContext);
		try
		{
			selectStmt.addToSelectList("object_id");
			selectStmt.setFromClause(selectStmt.getQualifiedDBObjectName("StorageClass"));
			selectStmt.appendWhereClauseWithBinding("object_class_id = ?",
												new Id("D32E4F79-AFB2-11D2-8BD6-00E0290F729A"));
			
			DBResult result = selectStmt.execute();
				
			// Should exist, so no need to check result.nextRow().
			result.nextRow();
			idDBStoragePolicy = result.getId("object_id");
		}
		finally
		{
			selectStmt.close();
		}
		
		DBStatementList stmtList = new DBStatementList(dbContext);
		try
		{
			// Step One prepare the statement
			DBStatement updStmt1 = stmtList.createStatement();
			{
				// Step one moves defaults whose class is either of the two listed ids over to
				// StoragePolicy.
				updStmt1.addSQL("UPDATE " + updStmt1.getQualifiedDBObjectName("PropertyDefinition") +
										" SET default_object_id_class = ? " +
										" WHERE default_object_id_class IN (?, ?)") ;
				updStmt1.addInBinding(Constants.Class_StoragePolicy);
				updStmt1.addInBinding(new Id("D32E4F79-AFB2-11D2-8BD6-00E0290F729A"));
				updStmt1.addInBinding(new Id("D32E4F7A-AFB2-11D2-8BD6-00E0290F729A"));

			}

			// Step Two prepare the statement
			DBStatement updStmt2 = stmtList.createStatement();
			{
				// Step two makes the policy read above the default for CodeModule properties whose
				// required class is StoragePolicy.
				updStmt2.addSQL("UPDATE " + updStmt2.getQualifiedDBObjectName("PropertyDefinition") +
										" SET default_object_id = ? , default_object_id_class = ? " +
										"WHERE parent_id = ? " +
										"AND required_class_id = ?");
				updStmt2.addInBinding(idDBStoragePolicy);
				updStmt2.addInBinding(Constants.Class_StoragePolicy);
				updStmt2.addInBinding(Constants.Class_CodeModule);
				updStmt2.addInBinding(Constants.Class_StoragePolicy);
			}

			// Just execute the already prepared statements.
			stmtList.execute();
			// Every pending result is read until none remain, before the list is closed.
			while (stmtList.getNextResult() != null)
			{
					// drain all results
			}
			
		}
		finally
		{
			// clean up the statement
			stmtList.close();
		}
	}

}
