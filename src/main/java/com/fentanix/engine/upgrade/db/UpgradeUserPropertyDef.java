/*
 * During a database upgrade, this code adds missing PropertyDefinition rows so that classes pick
 * up properties from their nearest system-owned ancestor. The constructor loads class and property
 * info and localized display names once, and later steps read them from those maps.
 * upgradeUserPropertyDefinitionData walks every loaded class. A new system-owned class gets its
 * ancestor's non-system properties through shiftAndInsertPropertyInfo. A user class gets its
 * ancestor's new metadata properties through UpgradeClassPropertyDef. Both insert paths first make
 * room by shifting the ordinals of the following definitions. cleanupObject empties the loaded
 * maps.
 */
package com.fentanix.engine.upgrade.db;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.engine.context.ExecutionValues;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.metadatacache.GUIDConstants;
import com.fentanix.engine.metadatacache.LocaleString;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.metadatacache.TableMetadata;
import com.fentanix.engine.metadatacache.UpgradeDbUtil;
import com.fentanix.engine.schema.MetaClass;
import com.fentanix.engine.schema.MetaProperty;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class UpgradeUserPropertyDef extends UpgradeDb
{

    /**
     * Shared helper for the same DB context, revision prefix and object store; used only in the
     * constructor to load the two maps.
     */
    private UpgradeDbUtil upgradeDbUtil;
    /**
     * Every class loaded from the database, keyed by class id; used both for the main iteration
     * and for walking superclass chains.
     */
    private HashMap<Id, UpgradeClassInfo> classInfoById;
    /**
     * Localized display names keyed by class or property id, read when filling the
     * dbg_display_name and dbg_class_name columns.
     */
    private HashMap<Id, LocaleString[]> idToDisplayNames;

    /**
     * Private, so instances come from getInstance; both maps are loaded eagerly here.
     */
    private UpgradeUserPropertyDef(String objectStoreName, DBContext dbContext, String inRevisionPrefix)
    {
        super(objectStoreName, dbContext, inRevisionPrefix);
        this.upgradeDbUtil = UpgradeDbUtil.getInstance(dbContext, inRevisionPrefix, objectStoreName);
        this.classInfoById = upgradeDbUtil.loadDBClassAndPropertyInfo();
        this.idToDisplayNames = upgradeDbUtil.loadDBLocalizedStrings();
    }

    /**
     * Builds a new instance only when needsCreateInstance reports that one is needed; otherwise it
     * passes null, and the inherited getInstance supplies the result.
     */
    public static UpgradeUserPropertyDef getInstance(String objectStoreName, DBContext dbContext, String inRevisionPrefix)
    {
        UpgradeUserPropertyDef upgradeUserPropertyDef = null;
        if (needsCreateInstance(dbContext, inRevisionPrefix, UpgradeUserPropertyDef.class))
        {
            upgradeUserPropertyDef = new UpgradeUserPropertyDef(objectStoreName, dbContext, inRevisionPrefix);
        }

        return getInstance(dbContext, inRevisionPrefix, UpgradeUserPropertyDef.class, upgradeUserPropertyDef);
    }

    /** {@inheritDoc} */
    @Override
    protected void cleanupObject()
    {
        // Empties both maps before the base cleanup runs.
        this.classInfoById.clear();
        this.idToDisplayNames.clear();
        super.cleanupObject();
    }

    /**
     * Entry point: handles system-owned and user classes differently, in the iteration order of
     * the map's values.
     */
    void upgradeUserPropertyDefinitionData()
    {
        Collection<UpgradeClassInfo> classInfos = this.classInfoById.values();
        Iterator<UpgradeClassInfo> iterator = classInfos.iterator();
        while (iterator.hasNext())
        {
            UpgradeClassInfo uci = iterator.next();

            // A system-owned class is changed only if isNewClassInfo accepts it; every user class
            // goes through the other branch.
            if (uci.isSystemOwned())
            {
                if (isNewClassInfo(uci))
                {
                    addInheritedUserPropertiesToNewSystemOwnedClasses(uci);
                }
            }
            else
            {
                addInheritedSystemPropertiesToUserClass(uci);
            }
        }
    }

    /**
     * Copies the non-system properties of the nearest system-owned ancestor into the class as
     * inherited definitions.
     */
    private void addInheritedUserPropertiesToNewSystemOwnedClasses(UpgradeClassInfo upgradeClassInfo)
    {
        UpgradeClassInfo superUpgradeClassInfo = getSystemOwnedSuperclassInfo(upgradeClassInfo);
        // With no system-owned ancestor, or one without properties, there is nothing to inherit.
        if (superUpgradeClassInfo == null || superUpgradeClassInfo.getNumProperties() == 0)
        {
            return;
        }

        Id tableId = upgradeClassInfo.getTableId();

        int numProperties = superUpgradeClassInfo.getNumProperties();
        // The superclass index is used as the ordinal, so each copied property keeps its position.
        // For example, superclass properties [sysA, userB, sysC, userD] insert userB at ordinal 1
        // and userD at ordinal 3.
        for (int i = 0; i < numProperties; i++)
        {
            PropertyInfo pi = superUpgradeClassInfo.getPropertyInfo(i);

            if (!pi.isSystemOwnedProperty())
            {
                shiftAndInsertPropertyInfo(tableId, pi, i, upgradeClassInfo, this.tableMetadata, Boolean.TRUE);
            }
        }
    }

    /**
     * Finds the nearest system-owned ancestor in the loaded metadata class definitions, then
     * inserts its new properties into this user class.
     */
    private void addInheritedSystemPropertiesToUserClass(UpgradeClassInfo upgradeClassInfo)
    {
        // If the class has no system-owned ancestor this is null, no class definition matches it,
        // and the method returns below.
        Id superId = getSystemOwnedSuperclassId(upgradeClassInfo);
        MetaClass superMetaClass = null;

        // get the Meta Data class for the superId
        Iterator iter = this.tableMetadata.getClassDefs().iterator();
        while (iter.hasNext())
        {
            MetaClass metaClass = (MetaClass) iter.next();
            if (new Id(metaClass.getClassGuid()).equals(superId))
            {
                superMetaClass = metaClass;
                break;
            }
        }

        // The method also returns when the matching definition has no property list.
        if (superMetaClass == null || superMetaClass.getProperties() == null)
        {
            return;
        }

        Id classId = upgradeClassInfo.getClassId();
        Id tableId = upgradeClassInfo.getTableId();

        Iterator properties = superMetaClass.getProperties().getProperty().iterator();
        // Counts only non-future properties, so future ones take no ordinal slot. For example,
        // with [P existing, F future, N new], N is inserted at position 1.
        int position = 0;
        while (properties.hasNext())
        {
            MetaProperty metaProperty = (MetaProperty) properties.next();

            // A new property is inserted at the current position before the counter moves on.
            if (isNewMetaProperty(metaProperty))
            {
                UpgradeClassPropertyDef upgradeClassPropertyDef = UpgradeClassPropertyDef.getInstance(this.objectStoreName, this.dbContext, this.inRevisionPrefix);
                upgradeClassPropertyDef.shiftAndInsertMetaProperty(tableId, upgradeClassInfo.getSymbolicClassName(), metaProperty, classId, position);
            }

            // A future property is only traced, and the position does not advance past it.
            if (isFutureMetaProperty(metaProperty))
            {
                if (this.logger.isDetailTraceEnabled())
                {
                    this.logger.traceDetail("Skipping a future property " + this.tableMetadata.getPropertyTemplate(metaProperty.getPropertyTemplateId()).getSymbolicName());
                }
            }
            else
            {
                position++;
            }
        }
    }

    /**
     * Starts at the direct superclass and climbs while classes are user-owned. It returns null if
     * there is no superclass or if the chain reaches an id missing from the map.
     */
    private UpgradeClassInfo getSystemOwnedSuperclassInfo(UpgradeClassInfo upgradeClassInfo)
    {
        if (upgradeClassInfo.getSuperClassId() == null)
        {
            return null;
        }
        else
        {
            UpgradeClassInfo superUpgradeClassInfo = this.classInfoById.get(upgradeClassInfo.getSuperClassId());
            while (superUpgradeClassInfo != null && !superUpgradeClassInfo.isSystemOwned())
            {
                superUpgradeClassInfo = this.classInfoById.get(superUpgradeClassInfo.getSuperClassId());
            }

            return superUpgradeClassInfo;
        }
    }

    private Id getSystemOwnedSuperclassId(UpgradeClassInfo upgradeClassInfo)
    {
        UpgradeClassInfo superUpgradeClassInfo = getSystemOwnedSuperclassInfo(upgradeClassInfo);
        if (superUpgradeClassInfo == null)
            return null;
        else
            return superUpgradeClassInfo.getClassId();
    }


    // Inserts the property definition into the class unless it already exists,
    // first shifting the ordinals of the following property definitions.
    void shiftAndInsertPropertyInfo(Id tableId, PropertyInfo pi, int ordinal, UpgradeClassInfo ci, TableMetadata tableMetaData, Boolean inherited)
    {
        // Uses the property's primary id and the class id as the key for the existence check and
        // for the inserted row.
        Id primaryId = pi.getPrimaryId();
        Id parentId = ci.getClassId();
        String className = ci.getSymbolicClassName();
        // Skipping existing rows means a second run adds no duplicates and shifts no ordinals.
        if (UpgradeClassPropertyDef.existsPropertyDefinition(this.dbContext, parentId, primaryId))
        {
            return;
        }
        // -- Update Property Definition following Ordinal(s) --
        UpgradeClassPropertyDef.updateFollowingPropertyDefinitionOrdinals(this.logger, this.dbContext, parentId, ordinal);

        if (this.logger.isSummaryTraceEnabled())
        {
            // The trace names the direct superclass by looking it up in the loaded map.
            this.logger.traceSummary("\tAdding user property " + pi.getSymbolicPropertyName() + " into static class " + className 
                + " from its superclass " + this.classInfoById.get(ci.getSuperClassId()).getSymbolicClassName());
        }

        DBStatementInsert stmt = new DBStatementInsert(dbContext);

        // The finally block closes the statement whether the insert succeeds or throws.
        try
        {
            stmt.setTableName("PropertyDefinition");

            // prepare the Insert
            Id objectId = Id.createId();
            stmt.addInsertValue("object_id", objectId);
            stmt.addInsertValue("object_class_id", GUIDConstants.getDatatypeId(pi.getDataType()));
            stmt.addInsertValue("parent_id", parentId);
            stmt.addInsertValue("parent_prop_id", Constants.Prop_PropertyDefinitions);
            stmt.addInsertValue("ordinal", Integer.valueOf(ordinal));
            stmt.addInsertValue("primary_id", primaryId);
            boolean isSystemOwned = pi.isSystemOwnedProperty();
            // global_prop_id is written only for properties that are not system-owned.
            if (!isSystemOwned)
                stmt.addInsertValue("global_prop_id", primaryId);
            stmt.addInsertValue("inherited_bool", inherited);

            LocaleString[] propertyDisplayNames = this.idToDisplayNames.get(pi.getPrimaryId());
            LocaleString effectivePropertyDisplayName = getEffectiveDisplayName(propertyDisplayNames);
            // The best localized name is used when there is one; otherwise the symbolic name is
            // used. Either is passed through getMaxString with a limit of 32.
            stmt.addInsertValue("dbg_display_name", tableMetaData.getMaxString(effectivePropertyDisplayName == null ? pi.getSymbolicPropertyName() : effectivePropertyDisplayName.text, 32));

            LocaleString[] classDisplayNames = this.idToDisplayNames.get(ci.getClassId());
            LocaleString effectiveDisplayName = getEffectiveDisplayName(classDisplayNames);
            // The class name column uses the same fallback and limit, keyed by the class id.
            stmt.addInsertValue("dbg_class_name", tableMetaData.getMaxString(effectiveDisplayName == null ? className : effectiveDisplayName.text, 32));
            stmt.addInsertValue("datatype", Integer.valueOf(pi.getDataType()));
            stmt.addInsertValue("cardinality", Integer.valueOf(pi.getCardinality().getValue()));
            stmt.addInsertValue("settability", Integer.valueOf(pi.getSettability()));
            stmt.addInsertValue("sys_owned_bool", Boolean.valueOf(isSystemOwned));
            stmt.addInsertValue("value_required_bool", Boolean.valueOf(pi.isValueRequired()));
            stmt.addInsertValue("hidden_bool", Boolean.valueOf(pi.isHidden()));
            // With revision prefix "14.1" a boolean persistent flag is written; any other prefix
            // writes the integer persistence type instead.
            if ("14.1".equals(this.inRevisionPrefix))
            {
               stmt.addInsertValue("persistent_bool", Boolean.valueOf(pi.isPersistentProperty()));
            }
            else
            {
               stmt.addInsertValue("persistence_type", Integer.valueOf(pi.persistenceType()));
            }
            stmt.addInsertValue("name_property_bool", Boolean.valueOf(pi.isNameProperty()));
            stmt.addInsertValue("copy_to_reservation", Boolean.valueOf(pi.isCopyToReservation()));

            // A property info of any other type throws before execute, so no row is inserted; the
            // statement is still closed.
            if(!(pi instanceof UpgradePropertyInfo)) {
                throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE);
            }
            stmt.addInsertValue("allowed_changes", Boolean.valueOf(((UpgradePropertyInfo) pi).isAllowsDefaultChange()));

            Object defaultValue = pi.getDefaultValue();
            Object minValue = pi.getMinimumValue();
            Object maxValue = pi.getMaximumValue();

            // Typed value columns are considered only when at least one of default, minimum or
            // maximum is present.
            if (defaultValue != null || minValue != null || maxValue != null)
            {
                // Each data type code writes its own typed columns; only codes 3, 4 and 6 also
                // carry minimum and maximum values, and the others store only a default.
                switch (pi.getDataType())
                {
                    case 5 :
                        if (defaultValue != null)
                            stmt.addInsertValue("default_id", defaultValue);
                        break;

                    case 1 :
                        if (defaultValue != null)
                            stmt.addInsertValue("default_binary", defaultValue);
                        break;

                    case 2 :
                        if (defaultValue != null)
                            stmt.addInsertValue("default_bool", defaultValue);
                        break;

                    case 3 :
                        if (defaultValue != null)
                            stmt.addInsertValue("default_datetime", defaultValue);
                        if (minValue != null)
                            stmt.addInsertValue("minimum_datetime", minValue);
                        if (maxValue != null)
                            stmt.addInsertValue("maximum_datetime", maxValue);
                        break;

                    case 4 :
                        if (defaultValue != null)
                            stmt.addInsertValue("default_float64", defaultValue);
                        if (minValue != null)
                            stmt.addInsertValue("minimum_float64", minValue);
                        if (maxValue != null)
                            stmt.addInsertValue("maximum_float64", maxValue);
                        break;

                    case 6 :
                        if (defaultValue != null)
                            stmt.addInsertValue("default_int32", defaultValue);
                        if (minValue != null)
                            stmt.addInsertValue("minimum_int32", minValue);
                        if (maxValue != null)
                            stmt.addInsertValue("maximum_int32", maxValue);
                        break;

                    case 8 :
                        if (defaultValue != null)
                            stmt.addInsertValue("default_string", defaultValue);
                        break;

                    case 7 :
                       if (defaultValue != null)
                          stmt.addInsertValue("default_object_id", defaultValue);
                        break;
                }
            }

            // Optional references are written only when present, so columns for absent values are
            // left out of the insert.
            if (pi.getRequiredClass() != null)
                stmt.addInsertValue("required_class_id", pi.getRequiredClassId());

            if (pi.getReflectiveProp() != null)
                stmt.addInsertValue("reflective_prop_id", pi.getReflectiveProp());

            if (pi.getMaximumLength() != null)
                stmt.addInsertValue("max_length", new Double(pi.getMaximumLength().doubleValue()));

            // The table and column are written only for properties that have a column id.
            if (null != pi.getColumnId())
            {
                stmt.addInsertValue("table_id", tableId);
                stmt.addInsertValue("column_id", pi.getColumnId());

                // use_long_column is written only when that column is in the table metadata's
                // long-column set.
                if (true == tableMetaData.getLongColumnsSet().contains(pi.getColumnId()))
                {
                    stmt.addInsertValue("use_long_column", Boolean.valueOf(pi.isLongColumn()));
                }
            }

            stmt.addInsertValue("deletion_action", Integer.valueOf(pi.getDeletionAction()));
            stmt.addInsertValue("security_propagation", Integer.valueOf(pi.getSecurityPropagation()));
            stmt.addInsertValue("required_access", Integer.valueOf(pi.getRequiredAccess()));
            stmt.addInsertValue("modification_access", Integer.valueOf(pi.getModificationAccess()));
            stmt.addInsertValue("allows_foreign_object", Boolean.valueOf(pi.isAllowsForeignObject()));
            stmt.execute();
        }
        finally
        {
            stmt.close();
        }
    }
    
    /**
     * Picks the best display name for the operative language and country of a fresh
     * ExecutionValues, delegating the choice to UpgradeDbUtil.chooseBestLS.
     */
    private LocaleString getEffectiveDisplayName(LocaleString[] propDisplayNameArray) {
        ExecutionValues ev = new ExecutionValues();
        
        return UpgradeDbUtil.chooseBestLS(propDisplayNameArray, ev.getOperativeLang(), ev.getOperativeCountry());
    }
}
