/*
 * Adds any missing system class definition rows to an object store during a database upgrade, then
 * inserts that class's new system property definitions. upgradeSystemClassesAndProperties walks
 * every class in tableMetadata and hands each to upgradeSystemClassAndProperties, which inserts a
 * ClassDefinition row when the class is new and has no row yet. That insert gets its two security
 * descriptor ids from getSecurityIds, which builds descriptors from the object store's current
 * permissions when no other class's can be reused. Property rows are then placed by
 * upgradeSystemClassProperties, which may move a new property's ordinal past user-defined
 * properties already stored after its predecessor.
 */
package com.fentanix.engine.upgrade.db;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.constants.SecurityPrincipalType;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.util.Id;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.init.ClassSecurity;
import com.fentanix.engine.metadatacache.GUIDConstants;
import com.fentanix.engine.metadatacache.TableMetadata;
import com.fentanix.engine.schema.MetaClass;
import com.fentanix.engine.schema.MetaProperty;
import com.fentanix.engine.schema.MetaPropertyTemplate;
import com.fentanix.engine.schema.TableDef;
import com.fentanix.engine.security.InitialSecurity;
import com.fentanix.engine.security.SecurityId;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Upgrade Static ClassDefinition and associate its PropertyDefinitions
 */
public class UpgradeStaticClassPropertyDef extends UpgradeDb {
	// Instance of UpgradeSchema
	private UpgradeSchema upgradeSchema;

	// Access mask bits that mark an object store grantee as an administrator.
	private static int fullControlMask = 32899072;

	/**
	 * Private so that instances are obtained through getInstance; the shared UpgradeSchema
	 * instance is looked up once here for existence checks on class rows.
	 */
	private UpgradeStaticClassPropertyDef(String objectStoreName,
			DBContext dbContext, String inRevisionPrefix) {
		super(objectStoreName, dbContext, inRevisionPrefix);

		upgradeSchema = UpgradeSchema.getInstance(objectStoreName, dbContext,
				inRevisionPrefix);
	}

	/**
	 * A new object is built only when needsCreateInstance says one is needed for this context and
	 * revision prefix; otherwise null is passed and the inherited getInstance decides which
	 * instance is returned.
	 */
	public static UpgradeStaticClassPropertyDef getInstance(
			String objectStoreName, DBContext dbContext, String inRevisionPrefix) {
		UpgradeStaticClassPropertyDef upgradeStaticClassPropertyDef = null;

		if (needsCreateInstance(dbContext, inRevisionPrefix
				,UpgradeStaticClassPropertyDef.class)) {
			upgradeStaticClassPropertyDef = new UpgradeStaticClassPropertyDef(
					objectStoreName, dbContext, inRevisionPrefix);
		}

		return getInstance(dbContext, inRevisionPrefix
				,UpgradeStaticClassPropertyDef.class,
				upgradeStaticClassPropertyDef);
	}

	/**
	 * Upgrade the System ClassDefinitions (on object store only, not on
	 * instances) all of the Property Definitions
	 */
	void upgradeSystemClassesAndProperties() {
		// Each class is handled on its own, so a class whose row already exists still gets its new
		// properties added.
		Iterator iter = tableMetadata.getClassDefs().iterator();
		while (iter.hasNext()) {
			MetaClass classDef = (MetaClass) iter.next();
			upgradeSystemClassAndProperties(classDef);
		}
	}

	/**
	 * Upgrade the System ClassDefinition (on object store only, not on
	 * instances) and all of the Property Definitions.
	 */
	void upgradeSystemClassAndProperties(MetaClass classDef) {
		String classDefClass = classDef.getClassDefClass();
		// A class without a class definition class is skipped unless it has class security and is
		// named StoragePolicy, which is then stored as a plain ClassDefinition.
		if (null == classDefClass || 0 == classDefClass.length()) {
			if (null != classDef.getClassSecurity()) {
				if (!"StoragePolicy".equals(classDef.getSymbolicName())) {
					return;
				}
				classDefClass = "ClassDefinition";
			} else {
				return;
			}
		}
		Id objectId = new Id(classDef.getClassGuid());
		Id tableId = tableMetadata.getTableId(classDef.getTableId());

		// The row is written only for a class new in this revision whose id is not yet in the
		// ClassDefinition table, so running the upgrade again does not insert duplicates.
		if (isNewMetaClass(classDef)
				&& !upgradeSchema.existsClassDefinition(objectId)) {
			DBStatementInsert stmt = new DBStatementInsert(dbContext);

			try {
				if (logger.isSummaryTraceEnabled()) {
					logger.traceSummary("adding ClassDefinition "
							+ classDef.getSymbolicName());
				}

				// Every row inserted here is marked system-owned, starts at epoch 0 and is stamped
				// with the current time.
				Boolean sysOwned = Boolean.TRUE;
				Integer epochId = 0;
				Timestamp now = new Timestamp(System.currentTimeMillis());
				stmt.setTableName("ClassDefinition");
				stmt.addInsertValue("object_id", objectId);

				Id objectClassId = tableMetadata
						.getIdFromClassDef(classDefClass);
				stmt.addInsertValue("object_class_id", objectClassId);

				stmt.addInsertValue("epoch_id", epochId);
				stmt.addInsertValue("create_date", now);
				stmt.addInsertValue("sup_user_instances", classDef
						.getUserCreatable());
				stmt.addInsertValue("sup_user_subclasses", classDef
						.getAllowsSubclasses());
				stmt.addInsertValue("sup_user_props", classDef
						.getAllowsUserProps());
				stmt.addInsertValue("persistent_bool", classDef
						.getPersistent());
				stmt.addInsertValue("is_hidden", classDef.getHidden());
				stmt.addInsertValue("sys_owned_bool", sysOwned);
				// The root class id is the class's own id.
				stmt.addInsertValue("root_class_id", objectId);

				stmt.addInsertValue("symbolic_name", classDef
						.getSymbolicName());

				TableDef tableDef = tableMetadata.getTableDef(classDef
						.getTableId());
				// Abstract tables and classes with no table definition leave table_id unset.
				if (tableDef != null
						&& !TableMetadata.isAbstractTable(tableDef)) {
					stmt.addInsertValue("table_id", new Id(tableDef.getGuid()));
				}

				// Index 0 holds the class's own security descriptor and index 1 the default
				// descriptor for its instances.
				Id[] securityIds = getSecurityIds(classDef);
				stmt.addInsertValue("security_id", securityIds[0]);
				stmt.addInsertValue("default_instance_security_id",
						securityIds[1]);

				// Only a class flagged as not being a root gets a superclass_id, mapped from the
				// metadata superclass id to a stored class id.
				if (true == classDef.getNotRoot().booleanValue()) {
					stmt.addInsertValue("superclass_id", tableMetadata
							.getClassIdFromId(classDef.getSuperclassId()));
				}

				stmt.execute();

			} finally {
				// The statement is closed even when the insert fails, and the exception still
				// propagates to the caller.
				stmt.close();
			}
		}

		// Runs whether or not a row was inserted above.
		upgradeSystemClassProperties(tableId, classDef, objectId);
	}

	/**
	 * Looks for another class with the same permission index or default-instance index and copies
	 * that class's stored ids. For example, if this class has indexes 3 and 5, a class with 3 and
	 * 7 supplies the security id and a class with 4 and 5 supplies the default-instance id, and
	 * the method returns as soon as both are set. Any slot left empty gets a new descriptor.
	 */
	private Id[] getSecurityIds(MetaClass classDefToSet) {
		Id[] securityIds = new Id[2];
		ClassSecurity csToSet = TableMetadata.getClassSecurity(classDefToSet);
		Iterator classDefs = tableMetadata.getClassDefs().iterator();
		while (classDefs.hasNext()) {
			MetaClass classDef = (MetaClass) classDefs.next();
			// The class itself is skipped, since its row may not exist yet.
			if (!classDef.getSymbolicName().equals(
					classDefToSet.getSymbolicName())) {
				if (null != classDef.getClassSecurity()) {
					ClassSecurity csCompare = TableMetadata
							.getClassSecurity(classDef);
					if ((securityIds[0] == null && csToSet.getIndexPermission() == csCompare
							.getIndexPermission())
							|| (securityIds[1] == null && csToSet
									.getIndexDefaultInstance() == csCompare
									.getIndexDefaultInstance())) {
						// Reuse the security ids of a class with matching
						// security indexes.
						DBStatementSelect stmt = new DBStatementSelect(dbContext);
						try {
							stmt.addToSelectList("security_id");
							stmt.addToSelectList("default_instance_security_id");
							stmt.setFromClause(stmt.getQualifiedDBObjectName("ClassDefinition"));
							stmt.appendWhereClauseWithBinding("symbolic_name = ?", classDef.getSymbolicName());
							DBResult result = stmt.execute();
							// A matching class that has no stored row gives nothing to reuse, so
							// the scan moves on; the finally block still closes the statement.
							if (!result.nextRow()) {
								continue;
							}
							if (csToSet.getIndexPermission() == csCompare
									.getIndexPermission()) {
								securityIds[0] = result.getId("security_id");
							}
							if (csToSet.getIndexDefaultInstance() == csCompare
									.getIndexDefaultInstance()) {
								securityIds[1] = result
										.getId("default_instance_security_id");
							}
							// With only one of the two ids found, the scan goes on to find the
							// other.
							if (securityIds[0] == null || securityIds[1] == null) {
								continue;
							}

							return securityIds;
						} finally {
                            stmt.close();
                        }
					}
				}
			}
		}

		// Not all ids could be reused - create the missing ones from the
		// object store's administrators and users.
		List<String> admins = new ArrayList<String>();
		List<String> users = new ArrayList<String>();
		// Reached only when at least one id is still missing.
		getAdminsAndUsers(admins, users, classDefToSet.getSymbolicName());
		// Administrators and users are converted separately, the boolean telling convertPrincipals
		// which group it gets.
		List<SecurityId> adminSIDs = InitialSecurity.convertPrincipals(admins,
				true);
		List<SecurityId> userSIDs = InitialSecurity.convertPrincipals(users,
				false);
		InitialSecurity initialSecurity = tableMetadata.getInitialSecurity();
		// A new descriptor is created only for a slot that no other class could supply.
		if (securityIds[0] == null) {
			securityIds[0] = initialSecurity.createSD(dbContext, adminSIDs,
					userSIDs, csToSet.getIndexPermission());
		}
		if (securityIds[1] == null) {
			securityIds[1] = initialSecurity.createSD(dbContext, adminSIDs,
					userSIDs, csToSet.getIndexDefaultInstance());
		}

		return securityIds;
	}

	/**
	 * Sorts the object store's grantees into the two caller-supplied lists, appending to them
	 * rather than clearing them first.
	 */
	private void getAdminsAndUsers(List<String> admins, List<String> users,
			String cdName) {
		Domain domain = CallState.getCallContext().getDomain();
		PropertyFilter pf = new PropertyFilter();
		// The filter fetches the Permissions list and, one level down, only the name, type and
		// access mask of each permission.
		pf.addIncludeProperty(0, null, true, "Permissions", null);
		pf.addIncludeProperty(1, null, false, "GranteeName", null);
		pf.addIncludeProperty(1, null, false, "GranteeType", null);
		pf.addIncludeProperty(1, null, false, "AccessMask", null);
		ObjectStore objectStore = Factory.ObjectStore.fetchInstance(domain,
				objectStoreName, pf);
		AccessPermissionList apl = objectStore.get_Permissions();
		if (null != apl) {
			for (Iterator it = apl.iterator(); it.hasNext();) {
				boolean isSid = false;
				AccessPermission perm = (AccessPermission) it.next();
				SecurityPrincipalType type = perm.get_GranteeType();
				String grantee = perm.get_GranteeName();
				// A grantee name that parses as a SID is kept out of both lists and only logged as
				// a warning.
				isSid = (null != SecurityId.asSidOrNull(grantee));
				Integer mask = perm.get_AccessMask();
				// A grantee counts as an administrator only when its mask contains every bit of
				// fullControlMask; a partial match makes it a user.
				if ((mask.intValue() & fullControlMask) == fullControlMask) {
					if (isSid) {
						logger
								.warn("A string-ized SID was encountered for an ObjectStore administrator "
										+ "and will not be included in '"
										+ cdName
										+ "' permissions.  This usually indicates a principal has been "
										+ "deleted from the LDAP repository. Type = "
										+ type
										+ ", access mask = "
										+ mask
										+ " sid = " + grantee);
					} else {
						if (logger.isDetailTraceEnabled()) {
							logger.traceDetail("Grantee(admin): name = "
									+ grantee + ", type = " + type
									+ ", access mask = " + mask);
						}
						admins.add(grantee);
					}
				} else {
					if (isSid) {
						logger
								.warn("A string-ized SID was encountered for an ObjectStore user "
										+ "and will not be included in '"
										+ cdName
										+ "' permissions.  This usually indicates a principal has been "
										+ "deleted from the LDAP repository. Type = "
										+ type
										+ ", access mask = "
										+ mask
										+ " sid = " + grantee);
					} else {
						if (logger.isDetailTraceEnabled()) {
							logger.traceDetail("Grantee(user): name = "
									+ grantee + ", type = " + type
									+ ", access mask = " + mask);
						}
						users.add(grantee);
					}
				}
			}
		}
	}

	/**
	 * 
	 * Upgrade the System ClassProperty (on object store only, not on instances)
	 */
	void upgradeSystemClassProperties(Id tableId, MetaClass metaClass,
			Id parentId) {

		// Null when no class in the metadata has the superclass id.
		MetaClass superMetaClass = getSuperMetaClass(metaClass);

		// Determines whether ordinal adjustment is required.
		boolean adjustOrdinal = mayRequireOrdinalAdjustment(metaClass,
				superMetaClass);

		Iterator properties = metaClass.getProperties()
				.getProperty().iterator();

		// The ordinal counts the properties already seen that are not future properties, so a
		// future property does not use up a position.
		int ordinal = 0;

		boolean loggedMessage = false;

		MetaProperty previousProperty = null;

		while (properties.hasNext()) {
			MetaProperty currentProperty = (MetaProperty) properties.next();

			if (isNewMetaProperty(currentProperty)) {

				// Adjustment applies only to properties the superclass does not declare.
				if (adjustOrdinal
						&& !isPropertyInherited(superMetaClass, currentProperty)) {

					// The trace message is written once per class, not once per property.
					if (logger.isDetailTraceEnabled() && !loggedMessage) {
						logger.traceDetail("Superclass '"
								+ superMetaClass.getSymbolicName()
								+ "' of current class '"
								+ metaClass.getSymbolicName()
								+ "' allows user properties - so "
								+ "ordinal adjustment logic may be required.");
						loggedMessage = true;
					}

					// Adjust the property ordinal.
					ordinal = adjustOrdinal(parentId, currentProperty,
							previousProperty, ordinal);
				}

				// Runs for every new property. isFutureMetaProperty is false for a new property.
				UpgradeClassPropertyDef
						.getInstance(objectStoreName, dbContext,
								inRevisionPrefix)
						.shiftAndInsertMetaProperty(tableId,
								metaClass.getName(), currentProperty, parentId,
								ordinal);
			}

			// If this is a future property, skip it.
			if (isFutureMetaProperty(currentProperty)) {
				// Future properties neither advance the ordinal nor become the previous property.
				// With properties P0, P1 (future) and P2, P0 is at ordinal 0 and P2 at ordinal 1.
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail("Skipping a future property "
							+ tableMetadata.getPropertyTemplate(
									currentProperty.getPropertyTemplateId())
									.getSymbolicName());
				}
				continue;
			} else {
				previousProperty = currentProperty;
				ordinal++;
			}
		}
	}

	/**
	 * Compares template ids with ==, stopping at the first superclass property that matches.
	 */
	private boolean isPropertyInherited(MetaClass superMetaClass,
			MetaProperty property) {

		boolean isInherited = false;

		Iterator properties = superMetaClass
				.getProperties().getProperty().iterator();

		while (!isInherited && properties.hasNext()) {
			MetaProperty currentProperty = (MetaProperty) properties.next();

			if (property.getPropertyTemplateId() == currentProperty
					.getPropertyTemplateId()) {
				isInherited = true;
			}
		}

		return isInherited;
	}

	/**
	 * True only for a class that already exists in the store, where both it and its superclass
	 * allow user properties; those may hold stored user-defined properties that the counted
	 * ordinal does not account for.
	 */
	private boolean mayRequireOrdinalAdjustment(MetaClass metaClass,
			MetaClass superMetaClass) {
		boolean adjustOrdinal = false;

		if (!isNewMetaClass(metaClass)) {
			if (metaClass.getAllowsUserProps()) {
				adjustOrdinal = superMetaClass != null
						&& superMetaClass.getAllowsUserProps();
			}
		}
		return adjustOrdinal;
	}

	/**
	 * Linear search through every class definition by numeric id.
	 */
	private MetaClass getSuperMetaClass(MetaClass metaClass) {
		int superClassId = metaClass.getSuperclassId();

		Iterator iter = tableMetadata.getClassDefs().iterator();
		while (iter.hasNext()) {
			MetaClass superMetaClass = (MetaClass) iter.next();
			if (superMetaClass.getId() == superClassId) {
				return superMetaClass;
			}
		}

		return null;
	}

	/**
	 * Places the new property just after the stored position of the previous property, or after
	 * the user-defined inherited properties that follow it. For example, if the previous property
	 * is stored at ordinal 4 with inherited user properties at 5 and 6, the new property goes to 7
	 * even if the counter was 5.
	 */
	private int adjustOrdinal(Id parentId, MetaProperty currentProperty,
			MetaProperty previousProperty, int ordinal) {

		int previousOrdinal = getPropertyDefinitionOrdinal(parentId,
				previousProperty);

		// When the previous property has no row the lookup gives -1.
		if (previousOrdinal >= 0) {

			// The trace is written only when the computed position differs from the counted one.
			if ((previousOrdinal + 1) != ordinal) {
				if (logger.isDetailTraceEnabled()) {
					MetaPropertyTemplate template = tableMetadata
							.getPropertyTemplate(currentProperty
									.getPropertyTemplateId());

					String propertyName = template.getSymbolicName();

					logger.traceDetail("Adjusting ordinal for new system-defined property '"
							+ propertyName
							+ "' from "
							+ ordinal
							+ " to "
							+ (previousOrdinal + 1) + ".");
				}
			}
			ordinal = previousOrdinal + 1;
		}

		// When the previous property has no row, previousOrdinal is -1 and the ordinal is kept.

		return ordinal;
	}

	/**
	 * Returns -1 when the property has no row under parentId; otherwise returns its stored
	 * ordinal, or the highest ordinal among the inherited, non-system-owned properties that follow
	 * it.
	 */
	private int getPropertyDefinitionOrdinal(Id parentId,
			MetaProperty metaProperty) {
		int ordinal = -1;

		MetaPropertyTemplate template = tableMetadata
				.getPropertyTemplate(metaProperty.getPropertyTemplateId());
		// Property definition rows are found by the id named after the template's property define
		// name.
		Id primaryId = GUIDConstants.getNamedId(template
				.getPropertyDefineName());

		// Get the ordinal for the current property.
		DBStatementSelect stmt = new DBStatementSelect(dbContext);
		try {
			stmt.addToSelectList("ordinal");
			stmt.setFromClause(stmt.getQualifiedDBObjectName("PropertyDefinition"));
			stmt.appendWhereClauseWithBinding("parent_id = ?", parentId);
			stmt.appendWhereClauseWithBinding("primary_id = ?", primaryId);
			DBResult result = stmt.execute();
			if (result != null && result.nextRow()) {
				ordinal = result.getInt(0);

				// Find the highest ordinal of the inherited user-defined
				// properties that follow it.
				DBStatementSelect stmt2 = new DBStatementSelect(dbContext);
				try {
					stmt2.addToSelectList("ordinal");
					// The table name is qualified through the first statement, which gives the
					// same PropertyDefinition name.
					stmt2.setFromClause(stmt.getQualifiedDBObjectName("PropertyDefinition"));
					stmt2.appendWhereClauseWithBinding("parent_id = ?",
							parentId);
					stmt2.appendWhereClauseWithBinding("ordinal > ?",
							Integer.valueOf(ordinal));
					// Only inherited, user-owned rows are considered; system-owned rows after the
					// property do not move the position.
					stmt2.appendWhereClause("inherited_bool = 1");
					stmt2.appendWhereClause("sys_owned_bool = 0");
					stmt2.appendOrderBy("ordinal");
					DBResult result2 = stmt2.execute();
					// Rows come in ascending ordinal order, so the last one read holds the highest
					// ordinal.
					while (result2 != null && result2.nextRow()) {
						ordinal = result2.getInt(0);
					}
				} finally {
	                stmt2.close();
	            }
			}
		} finally {
            stmt.close();
        }
		return ordinal;
	}
}
