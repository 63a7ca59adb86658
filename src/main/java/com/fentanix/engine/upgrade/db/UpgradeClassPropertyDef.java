package com.fentanix.engine.upgrade.db;

import com.fentanix.api.constants.PropertySettability;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.PropConstraintsConsts;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.metadatacache.GUIDConstants;
import com.fentanix.engine.metadatacache.TableMetadata;
import com.fentanix.engine.schema.ColumnDef;
import com.fentanix.engine.schema.MetaProperty;
import com.fentanix.engine.schema.MetaPropertyTemplate;
import com.fentanix.engine.schema.TableDef;
import com.fentanix.engine.upgrade.UpgradeLogger;

import java.util.Iterator;

/**
 * The main class that is used for upgrading class and property definition data.
 */
public class UpgradeClassPropertyDef extends UpgradeDb
{

	// Follow singleton design pattern.

	/**
	 * Get an instance of UpgradeClassPropertyDef for a given DBContext.
	 *
	 * @param objectStoreName
	 *            the name of object store
	 * @param dbContext
	 *            the DBContext for that the instance is created
	 * @param inRevisionPrefix
	 *            the InRevision of the properties to which we are applying
	 *            super-upgrade
	 * @return the object requested
	 */
	public static UpgradeClassPropertyDef getInstance(String objectStoreName, DBContext dbContext,
			String inRevisionPrefix)
	{
		// This stays null when an instance is already registered for this context, prefix and
		// class. getInstance then ignores it and returns the registered instance.
		UpgradeClassPropertyDef upgradeClassPropertyDef = null;
		// if we need to create a new instance then do it here
		if (needsCreateInstance(dbContext, inRevisionPrefix, UpgradeClassPropertyDef.class))
		{
			upgradeClassPropertyDef = new UpgradeClassPropertyDef(objectStoreName,dbContext, inRevisionPrefix);
		}

		return getInstance(dbContext, inRevisionPrefix, UpgradeClassPropertyDef.class, upgradeClassPropertyDef);
	}

	/**
	 * Creates an UpgradeClassPropertyDef for a given DBContext.
	 *
	 * @param objectStoreName
	 *            the name of object store
	 * @param dbContext
	 *            the DBContext for that the instance is created
	 * @param inRevisionPrefix
	 *            the InRevision of the properties to which we are applying
	 *            super-upgrade
	 */
	private UpgradeClassPropertyDef(String objectStoreName, DBContext dbContext, String inRevisionPrefix)
	{
		super( objectStoreName, dbContext, inRevisionPrefix);
	}

	/**
	 * This is the main entry method to perform class and property definition
	 * data upgrade super-upgrade.
	 */
	public void upgradeClassPropertyDef()
	{
		// The static system class and property data is upgraded before the user property
		// definition data. Both use the same object store name, DBContext and revision prefix.
		if (logger.isSummaryTraceEnabled())
		{
			logger.traceSummary("Start upgrading static ClassDefinition and PropertyDefinition Data.");
		}

		// call the static data upgrade
		UpgradeStaticClassPropertyDef.getInstance(objectStoreName, dbContext, inRevisionPrefix).upgradeSystemClassesAndProperties();

		if (logger.isSummaryTraceEnabled())
		{
			logger.traceSummary("End upgrading static ClassDefinition and PropertyDefinition Data.");
		}

		if (logger.isSummaryTraceEnabled())
		{
			logger.traceSummary("Start upgrading user PropertyDefinition Data.");
		}

		// call the user data upgrade
		UpgradeUserPropertyDef.getInstance(objectStoreName, dbContext, inRevisionPrefix).upgradeUserPropertyDefinitionData();

		if (logger.isSummaryTraceEnabled())
		{
			logger.traceSummary("End upgrading user PropertyDefinition Data.");
		}
	}

	/**
	 * Inserts a property definition into a class, unless it already exists there. The ordinals
	 * of the following property definitions are shifted up by one before the insert.
	 *
	 * @param tableId
	 *            id of the table used for table_id and for looking up the column definition
	 * @param className
	 *            symbolic name of the class to which we are adding the property
	 * @param propDef
	 *            a copy of the meta-property template of the property
	 * @param parentId
	 *            id of the class
	 * @param ordinal
	 *            ordinal to set while inserting into the property definition
	 */
	void shiftAndInsertMetaProperty(Id tableId, String className, MetaProperty propDef, Id parentId,
			int ordinal)
	{
		// The primary_id is derived from the template's define name. This makes the existence
		// check and the inserted row agree on the same id.
		MetaPropertyTemplate template = tableMetadata.getPropertyTemplate(propDef.getPropertyTemplateId());
		// primary_id of property to insert
		Id primaryId = GUIDConstants.getNamedId(template.getPropertyDefineName());

		// The existence check runs before the ordinal shift. Shifting first would bump the
		// following ordinals even when nothing is inserted, leaving a gap, and a rerun would shift
		// them again.
		if (existsPropertyDefinition(dbContext, parentId, primaryId))
		{
			// this property definition already exists in the PropertyDefinition table.
			// just return
			return;
		}

		// for following property definitions (>= ordinal), ordinal++
		updateFollowingPropertyDefinitionOrdinals(logger, dbContext, parentId, ordinal);
		DBStatementInsert stmt = new DBStatementInsert(dbContext);

		try
		{
			stmt.setTableName("PropertyDefinition");

			// Each inserted row gets a fresh object_id. Only the parent_id/primary_id pair is
			// checked for duplicates.
			Id objectId = Id.createId();
			stmt.addInsertValue("object_id", objectId);

			Id datatypeClassId = GUIDConstants.getDatatypeId(template.getDatatype());
			stmt.addInsertValue("object_class_id", datatypeClassId);
			stmt.addInsertValue("parent_id", parentId);
			stmt.addInsertValue("parent_prop_id", Constants.Prop_PropertyDefinitions);
			stmt.addInsertValue("ordinal", Integer.valueOf(ordinal));
			stmt.addInsertValue("primary_id", primaryId);
			stmt.addInsertValue("inherited_bool", Boolean.FALSE);
			stmt.addInsertValue("dbg_display_name", tableMetadata
				.getMaxString(template.getName(), 32));
			stmt.addInsertValue("dbg_class_name", tableMetadata
				.getMaxString(className, 32));
			stmt.addInsertValue("datatype", Integer.valueOf(template.getDatatype()));
			stmt.addInsertValue("cardinality", Integer.valueOf(template
				.getCardinality()));

            // Property Settability: use the value specified in propDef.
            // NOTE: If the read-only-bool is true, the property is read-only.
            if (true == propDef.getIsReadOnly().booleanValue())
            {
                // read-only-bool wins over any settability value. getIsReadOnly() is unboxed, so
                // it must not be null here.
                stmt.addInsertValue("settability", Integer
                    .valueOf(PropertySettability.READ_ONLY.getValue()));

            }
            else if (null != propDef.getSettability())
            {
                stmt.addInsertValue("settability", propDef.getSettability());
            }
            else
            {
                // whatever the settability value was, it is either null or read-only-bool is false.
                // in either case, the default settability value is settable.
                stmt.addInsertValue("settability", Integer.valueOf(0));
            }

            // sys_owned_bool: set to true because this is a system defined property
            stmt.addInsertValue("sys_owned_bool", Boolean.TRUE);

            if (null == propDef.getIsValueRequired())
            {
                // A missing value-required flag is written as false.
                stmt.addInsertValue("value_required_bool", Boolean.FALSE);
            }
            else
            {
                stmt.addInsertValue("value_required_bool", propDef.getIsValueRequired());
            }

            // hidden_bool
			stmt.addInsertValue("hidden_bool", propDef.getIsHidden());

			// persistence
			if ("14.1".equals(inRevisionPrefix))
			{
				// for revision 14.1, use persistent_bool to determine isPersistent field
				stmt.addInsertValue("persistent_bool", propDef.getPersistentProperty());
			}
			else
			{
				// for other revisions, use persistence_type
				stmt.addInsertValue("persistence_type", propDef
					.getPersistentProperty()
					.booleanValue() ? Integer.valueOf(1) : Integer.valueOf(0));
			}

			// name_property_bool
			stmt.addInsertValue("name_property_bool", propDef.getNameProperty());

			if (null != propDef.getCopyToReservation())
			{
				stmt.addInsertValue("copy_to_reservation", propDef
					.getCopyToReservation());
			}
			else
			{
				// A missing copy-to-reservation flag is written as false.
				stmt.addInsertValue("copy_to_reservation", Boolean.FALSE);
			}

			stmt.addInsertValue("allowed_changes", propDef
				.getAllowsDefaultChange());

			// check to see if default has value for this property
			if (null != propDef.getDefaultValue())
			{
				tableMetadata.processDefaultValue(stmt, template.getDatatype(), propDef
					.getDefaultValue());
			}

			// check to see if constraint has value for this property
			if (null != propDef.getConstraintValue())
			{
				tableMetadata.processConstraintValue(stmt, template.getDatatype(), propDef
					.getConstraintValue());
			}

			if (null != propDef.getColumnId())
			{
				TableDef tableDef = tableMetadata.getColumnTableDef(propDef.getColumnId());
				// For a concrete table, table_id and column_id come straight from the table
				// definition and the column id. For an abstract table under an abstract class,
				// neither column is written.
				if ( tableDef != null && !TableMetadata.isAbstractTable(tableDef))
				{
					stmt.addInsertValue("table_id", new Id(tableDef.getGuid()));
					stmt.addInsertValue("column_id", new Id(propDef.getColumnId()));
				}
				else if ( tableDef != null && TableMetadata.isAbstractTable(tableDef)
					&& !TableMetadata.isAbstractClass(parentId))
				{
					// For an abstract table, table_id is the caller's tableId, and column_id is
					// the ColumnDefinition row of that table with the matching column name.
					stmt.addInsertValue("table_id", tableId);

					String columnName = null;
					// search the column name among the column definitions of the abstract table
					Iterator columnDefs = tableMetadata.getColumnDefs()[tableDef.getId() - 1].iterator();
					while (columnDefs.hasNext())
					{
						ColumnDef columnDef = (ColumnDef) columnDefs.next();
						if (columnDef.getId().equals(propDef.getColumnId()))
						{
							columnName = columnDef.getName();
							break;
						}
					}

					Id columnDefId = null;
					// search the column id from the ColumnDefinition table
					DBStatementSelect select = new DBStatementSelect(dbContext);
					try
					{
						select.addToSelectList("object_id");
						select.setFromClause(select.getQualifiedDBObjectName("ColumnDefinition"));
						select.appendWhereClauseWithBinding("column_name = ?", columnName);
						select.appendWhereClauseWithBinding("parent_id = ?", tableId);

						DBResult result = select.execute();

						// If several rows match, the last one read wins. If none match,
						// columnDefId stays null.
						while (result.nextRow())
						{
							columnDefId = result.getId("object_id");
						}
					}
					finally
					{
						select.close();
					}

					stmt.addInsertValue("column_id", columnDefId);
				}

				// The long-column flag is only ever set to 1 here. It is left unset when the
				// column is not in the long-columns set.
				if (tableMetadata.getLongColumnsSet().contains(propDef.getColumnId()))
				{
					stmt.addInsertValue("use_long_column", Integer.valueOf(1));
				}
			}
			else if (template.getDatatype() == 8) // no column id, string property
			{
				// if the string is larger than max_varchar_size, mark use_long_column
				int constraintValue = PropConstraintsConsts.convertConstant(propDef
					.getConstraintValue());

				// A constraint of -1 never marks a long column. Otherwise the column is long only
				// when the constraint exceeds the maximum varchar size; for example, 4000 against
				// a maximum of 2000 sets use_long_column.
				if (((-1 != constraintValue) ? (constraintValue > dbContext.getMaxVarcharSize())
					: false))
				{
					stmt.addInsertValue("use_long_column", Integer.valueOf(1));
				}
			}

			if (null != propDef.getDeletionAction())
			{
				stmt.addInsertValue("deletion_action", propDef.getDeletionAction());
			}

			if (null != propDef.getSecurityPropagation())
			{
				stmt.addInsertValue("security_propagation", propDef
					.getSecurityPropagation());
			}

			if (null != propDef.getRequiredAccess())
			{
				stmt.addInsertValue("required_access", propDef.getRequiredAccess());
			}

			// A modification access of 0 is not written, just as a null one is not.
			if ((null != propDef.getModificationAccess())
				&& (0 != propDef.getModificationAccess().intValue()))
			{
				stmt.addInsertValue("modification_access", propDef
					.getModificationAccess());
			}

			// allows_foreign_object is written only when true; false and null both leave it unset.
			if ((null != propDef.getAllowsForeignObject())
				&& (true == propDef.getAllowsForeignObject().booleanValue()))
			{
				stmt.addInsertValue("allows_foreign_object", Boolean.TRUE);
			}

			if (logger.isSummaryTraceEnabled())
			{
				logger.traceSummary("adding property " + template.getName() + " into class " + className);
			}

			stmt.execute();
		}
		finally
		{
			stmt.close();
		}
	}

	/**
	 * For existing property definitions (>= ordinal), increment ordinal by one
	 *
	 * @param logger
	 *            the logger object in which logging messages are printed
	 * @param dbContext
	 *            the DBContext on which the DB operation is done
	 *
	 * @param classId
	 *            id of the class to which we are adding the property
	 * @param ordinal
	 *            ordinal of the property to insert into the property definition
	 */
	static void updateFollowingPropertyDefinitionOrdinals(UpgradeLogger logger,
			DBContext dbContext, Id classId, int ordinal)
	{
		DBStatementUpdate stmt = new DBStatementUpdate(dbContext);
		try
		{
			stmt.setTableName("PropertyDefinition");
			// The shift frees the target ordinal. Inserting at 4 moves existing ordinals 4, 5 and
			// 6 to 5, 6 and 7, while ordinals below 4 stay unchanged.
			stmt.appendUpdateClause("ordinal = ordinal + 1");
			stmt.appendWhereClauseWithBinding("parent_id = ?", classId);
			stmt.appendWhereClauseWithBinding("ordinal >= ?", Integer.valueOf(ordinal));

			stmt.execute();
		}
		finally
		{
			stmt.close();
		}
	}

	/**
	 * Determine if a property definition exists in a class.
	 *
	 * @param dbContext
	 *            the DBContext on which the DB operation is done
	 * @param classId
	 *            id of the class
	 * @param propId
	 *            primary_id of the property template
	 * @return true if the property definition exists or false otherwise
	 */
	static boolean existsPropertyDefinition(DBContext dbContext, Id classId, Id propId)
	{
		DBStatementSelect stmt = new DBStatementSelect(dbContext);
		try
		{
			stmt.setFromClause(stmt.getQualifiedDBObjectName("PropertyDefinition"));
			stmt.appendWhereClauseWithBinding("parent_id = ?", classId);
			stmt.appendWhereClauseWithBinding("primary_id = ?", propId);

			DBResult result = stmt.execute();

			// Any single row for the class and primary id counts as existing. A null result counts
			// as not existing.
			if ((result != null) && result.nextRow())
			{
				return true;
			}
			return false;
		}
		finally
		{
			stmt.close();
		}
	}
}
