/*
 * Reads class and property definitions and localized display names from an object store's database
 * tables during upgrade, and turns them into per-instance caches. A static initializer first fills
 * the in-revision Id maps and a fallback map from property Id to symbolic name out of
 * tableMetadata, interning every Id through one shared map. loadDBClassAndPropertyInfo runs a
 * class query and then a property query ordered by class and ordinal, builds UpgradeClassInfo
 * entries and attaches PropertyInfo objects, swapping in the static cache's PropertyInfo when a
 * property is not customized. loadDBLocalizedStrings groups display-name rows by parent and picks
 * one string per supported locale. cleanupObject empties the instance maps and cleanupClass
 * empties the static ones.
 */
package com.fentanix.engine.metadatacache;

import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.init.SupportedLocales;
import com.fentanix.engine.schema.MetaClass;
import com.fentanix.engine.schema.MetaProperty;
import com.fentanix.engine.schema.MetaPropertyTemplate;
import com.fentanix.engine.upgrade.db.UpgradeClassInfo;
import com.fentanix.engine.upgrade.db.UpgradeDbBase;
import com.fentanix.engine.upgrade.db.UpgradePropertyInfo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Loads class, property and localized string metadata from the database
 * during upgrade.
 */
public class UpgradeDbUtil extends UpgradeDbBase
{
    /**
     * Maps each in-revision value found on class definitions in tableMetadata to the Ids of the
     * classes carrying it. The static initializer fills it once and only cleanupClass empties it.
     */
    public static final HashMap<String, HashSet<Id>> addedInRevisionClasses = new HashMap<String, HashSet<Id>>();
    /**
     * Keyed the same way as the class map, but holds property template Ids, resolved through each
     * template's GUID.
     */
    public static final HashMap<String, HashSet<Id>> addedInRevisionProperties = new HashMap<String, HashSet<Id>>();

    /**
     * Fallback symbolic names keyed by property template Id, used when a property row's joined
     * global symbolic_name is null.
     */
    private static HashMap<Id, String> propertySymbolicNameById = new HashMap<Id, String>();

    /**
     * Per-instance cache of loaded classes. loadDBClassAndPropertyInfo returns this same map
     * object, so callers later see the clear done by cleanupObject.
     */
    private HashMap<Id, UpgradeClassInfo> classInfoById = new HashMap<Id, UpgradeClassInfo>();
    /**
     * Display names keyed by parent Id, each array laid out in SupportedLocales.localesSupported()
     * order.
     */
    private HashMap<Id, LocaleString[]> idToDisplayNames = new HashMap<Id, LocaleString[]>();

    /**
     * Interning map that makes equal Id strings resolve to one shared Id object. It must stay
     * declared above the static block: static initializers run in textual order, and the block's
     * getUniqueIdInstance calls would otherwise find it null.
     */
    private static HashMap<String, Id> stringToStaticId = new HashMap<String, Id>();

    static
    {
        // Runs once at class load; both steps read tableMetadata from the base class and intern
        // Ids, so they rely on the static fields above already being set.
        loadInRevisionIdMaps();
        populatePropSymbolicNameById();
    }

    private UpgradeDbUtil(DBContext dbContext, String objectStoreName, String inRevisionPrefix)
    {
        super(dbContext, objectStoreName, inRevisionPrefix);
    }

    /**
     * The argument order differs from the constructor: the prefix comes before the store name here
     * and after it there.
     */
    public static UpgradeDbUtil getInstance(DBContext dbContext, String inRevisionPrefix, String objectStoreName)
    {
        UpgradeDbUtil upgradeDbUtil = null;
        // A new object is built only when the base class reports that one is needed for this
        // context, prefix and class; otherwise null is passed and the base getInstance decides
        // what to return.
        if (needsCreateInstance(dbContext, inRevisionPrefix, UpgradeDbUtil.class))
        {
            upgradeDbUtil = new UpgradeDbUtil(dbContext, objectStoreName, inRevisionPrefix);
        }
        return getInstance(dbContext, inRevisionPrefix, UpgradeDbUtil.class, upgradeDbUtil);
    }

    /**
     * Cleans up the remaining variables that aren't static
     */
    @Override
	protected void cleanupObject()
    {
        // Emptying these makes the next load call query again, because both loaders return their
        // cached map whenever it is non-empty.
        classInfoById.clear();
        idToDisplayNames.clear();
        super.cleanupObject();
    }

    /**
     * Cleans up the referenced objects
     */
    public static void cleanupClass()
    {
        // The static initializer does not run again, so after this the in-revision maps and the
        // symbolic-name fallback stay empty for the rest of the class's life in this class loader.
        addedInRevisionClasses.clear();
        addedInRevisionProperties.clear();
        propertySymbolicNameById.clear();
        stringToStaticId.clear();
    }

    private static void populatePropSymbolicNameById()
    {
        // Only templates that yield both an Id and a symbolic name get an entry; a later template
        // with the same Id overwrites an earlier one.
        List propertyTemplates = tableMetadata.getPropertyTemplates();
        for(int idx = 0; idx < propertyTemplates.size(); idx++)
        {
            MetaPropertyTemplate propTemplate = (MetaPropertyTemplate)propertyTemplates.get(idx);
            Id propIdVal = getUniqueIdInstance(propTemplate.getPropertyGuid());
            String symbolicName = propTemplate.getSymbolicName();

            if(propIdVal != null && symbolicName != null)
            {
                propertySymbolicNameById.put(propIdVal, symbolicName);
            }
        }
    }

    private static void loadInRevisionIdMaps()
    {
        // Walks every class and, separately, every property of it, so a property is recorded even
        // when its class has no in-revision value.
        List metaClasses = tableMetadata.getClassDefs();
        Iterator iter = metaClasses.iterator();
        while(iter.hasNext())
        {
            MetaClass metaClass = (MetaClass)iter.next();
            String classInRevision = metaClass.getInRevision();
            if(!isEmpty(classInRevision))
            {
                Id classId = getUniqueIdInstance(metaClass.getClassGuid());
                addClassId(classInRevision, classId);
            }

            Iterator metaProperties = metaClass.getProperties().getProperty().iterator();
            while(metaProperties.hasNext())
            {
                MetaProperty metaProperty = (MetaProperty)metaProperties.next();
                String propertyInRevision = metaProperty.getInRevision();
                if(!isEmpty(propertyInRevision))
                {
                    // A property holds only an int template id, so the GUID is found through
                    // tableMetadata's template lookup before it is interned.
                    int ptIntId = metaProperty.getPropertyTemplateId();
                    String ptStringId = tableMetadata.getPropertyTemplate(ptIntId).getPropertyGuid();
                    Id ptId = getUniqueIdInstance(ptStringId);
                    addPropertyId(propertyInRevision, ptId);
                }
            }
        }
    }

    private static void addClassId(String addedInRevision, Id classId)
    {
        // The set for a revision is created on first use, and a class Id listed twice for the same
        // revision is kept once.
        HashSet<Id> addedInRevisionClassIds = addedInRevisionClasses.get(addedInRevision);
        if(addedInRevisionClassIds == null)
        {
            addedInRevisionClassIds = new HashSet<Id>();
            addedInRevisionClasses.put(addedInRevision, addedInRevisionClassIds);
        }
        if(!addedInRevisionClassIds.contains(classId))
        {
            addedInRevisionClassIds.add(classId);
        }
    }

    private static void addPropertyId(String addedInRevision, Id propertyId)
    {
        // Same scheme as addClassId, applied to the property map.
        HashSet<Id> addedInRevisionPropertyIds = addedInRevisionProperties.get(addedInRevision);
        if(addedInRevisionPropertyIds == null)
        {
            addedInRevisionPropertyIds = new HashSet<Id>();
            addedInRevisionProperties.put(addedInRevision, addedInRevisionPropertyIds);
        }
        if(!addedInRevisionPropertyIds.contains(propertyId))
        {
            addedInRevisionPropertyIds.add(propertyId);
        }
    }

    public HashMap<Id, UpgradeClassInfo> loadDBClassAndPropertyInfo()
    {
        // Non-empty means an earlier call already loaded it. A database with no class rows leaves
        // it empty, so every call then runs both queries again.
        if (!isEmpty(classInfoById))
        {
            // assume that somebody has successfully called this method before
            return classInfoById;
        }

        DBStatement stmt = new DBStatement(dbContext);

        // symbolic_name here is the class's own. The left join keeps classes without a table,
        // giving them a null table_name.
        String classSelectSQL = "select cd.object_id, cd.superclass_id, cd.root_class_id, cd.table_id, "
            + "cd.sup_user_instances, cd.persistent_bool, cd.sup_user_subclasses, cd.security_id, "
            + "cd.default_instance_security_id, cd.symbolic_name, cd.is_hidden, cd.is_cbr_enabled, "
            + "cd.sys_owned_bool, td.table_name from " + stmt.getQualifiedDBObjectName("ClassDefinition")
            + " cd left outer join " + stmt.getQualifiedDBObjectName("TableDefinition") + " td on cd.table_id"
            + " = td.object_id";

        // Under the 14.1 prefix persistence_type is left out. loadPropertyInfoFromDBResult skips
        // reading that column under the same test, so both checks must change together.
        // symbolic_name here comes from the global property definition and is null when no global
        // definition matches.
        String propertySelectSQL =
            "select pd.object_id, pd.parent_id, pd.primary_id, pd.datatype"
            + ", pd.cardinality, pd.column_id, pd.settability"
            + ", pd.value_required_bool, pd.hidden_bool, " +
            ("14.1".equals(inRevisionPrefix) ?
                    "" : "pd.persistence_type, ") +
            "pd.list_is_set_bool, " +
            "pd.name_property_bool, " +
            "pd.cvl_id, " +
            "pd.max_length, " +
            "pd.default_binary, " +
            "pd.default_bool, " +
            "pd.default_datetime, " +
            "pd.default_float64, " +
            "pd.default_id, " +
            "pd.default_int32, " +
            "pd.default_string, " +
            "pd.minimum_datetime, " +
            "pd.minimum_float64, " +
            "pd.minimum_int32, " +
            "pd.maximum_datetime, " +
            "pd.maximum_float64, " +
            "pd.maximum_int32, " +
            "pd.required_class_id, " +
            "pd.reflective_prop_id, " +
            "pd.deletion_action, " +
            "pd.security_propagation, " +
            "pd.required_access, " +
            "pd.default_object_id, " +
            "pd.sys_owned_bool, " +
            "pd.copy_to_reservation, " +
            "pd.modification_access, " +
            "pd.allows_foreign_object, " +
            "pd.default_object_id_class, " +
            "pd.dbg_display_name, " +
            "pd.use_long_column, " +
            "pd.is_cbr_enabled, " +
            "pd.allowed_changes, " +
            "cd.column_name, " +
            "cd.is_single_indexed, " +
            "gpd.symbolic_name, " +
            "gpd.marking_set_id, " +
            "td.table_name, " +
            "pd.dbg_class_name " +
            "from " + stmt.getQualifiedDBObjectName("PropertyDefinition") + " pd " +
            "left outer join " + stmt.getQualifiedDBObjectName("ColumnDefinition") + " cd " +
            "on pd.column_id = cd.object_id " +
            "left outer join " + stmt.getQualifiedDBObjectName("GlobalPropertyDef") + " gpd " +
            "on pd.global_prop_id = gpd.object_id " +
            "left outer join " + stmt.getQualifiedDBObjectName("TableDefinition") + " td " +
            "on cd.parent_id = td.object_id ";

        try
        {
            // Classes are loaded first because the property pass looks up each row's parent class
            // in classInfoById and skips rows whose class is absent.
            stmt.addSQL(classSelectSQL);
            DBResult res = stmt.execute();

            loadDBClassInfo(res);

            // The statement is closed after each query and reused for the next. The finally block
            // closes it again when a query or a loader throws.
            stmt.close();

            stmt.addSQL(propertySelectSQL);
            // Ordering by parent_id keeps each class's properties together, which
            // loadDBPropertyInfo relies on to reset its index per class. Ordinal fixes the
            // insertion positions.
            stmt.addSQL("order by pd.parent_id, pd.ordinal");

            res = stmt.execute();
            loadDBPropertyInfo(res);
            stmt.close(); // close before returning

            return classInfoById;
        }
        finally
        {
            stmt.close();
        }
    }

    private void loadDBClassInfo(DBResult res)
    {
        while (res.nextRow())
        {
            // The first row for an object_id wins; later rows with the same Id are ignored.
            UpgradeClassInfo ci = classInfoById.get(getUniqueIdInstance(res, "object_id"));
            if (ci == null)
            {
                ci = loadClassFromDBResult(res);
                // These columns are read here rather than in loadClassFromDBResult.
                ci.defaultInstanceSecurityId = res.getId("default_instance_security_id");
                ci.securityId = res.getId("security_id");
                ci.isCBREnabled = res.getBoolean("is_cbr_enabled");
                ci.isLoadedFromDB = true;
                classInfoById.put(ci.getClassId(), ci);
            }
        }
    }

    private int loadDBPropertyInfo(DBResult res)
    {
        // classId tracks the current group. index is the next insertion position in that class's
        // property list and counts only rows that were actually loaded.
        Id classId = null;
        ClassInfo ci = null;
        int index = 0;
        while (res.nextRow())
        {
            // A new parent_id starts a group, which resets index to 0 and looks up the class.
            if (classId == null || !classId.equals(res.getId("parent_id")))
            {
                index = 0;
                classId = res.getId("parent_id");
                ci = classInfoById.get(classId);
                if (ci == null)
                {
                    if(logger.isWarnEnabled())
                    {
                        // Resolves the name for the warning as loadPropertyInfoFromDBResult does:
                        // the global symbolic name first, then the template name keyed by
                        // primary_id.
                        String symbolicName = res.getString("symbolic_name");
                        if(symbolicName == null)
                        {
                            symbolicName = propertySymbolicNameById.get(res.getId("primary_id"));
                        }
                        String errStr =  "***Undefined class for property with symbolic name: " +
                            symbolicName + " primary id: " + res.getId("primary_id") +
                            " class id: " + classId + " class name: " + res.getString("dbg_class_name");

                        logger.warn(errStr);
                    }
                    // skip properties of an undefined class and carry on with upgrade
                    classId = null;
                    // Clearing classId makes the next row repeat the lookup. Every row of an
                    // undefined class is therefore skipped, and with warn logging on each one is
                    // logged separately.
                    continue;
                }
            }

            // The result may be the static cache's PropertyInfo rather than a new one, and
            // setVolatileFlag then marks that shared object.
            PropertyInfo pi = loadPropertyInfoFromDBResult(ci, index, res);
            setVolatileFlag(ci, pi);

            // Advances only for loaded rows, matching the position passed to insertPropertyInfo
            // and replacePropertyInfo.
            index++;
        }
        return index;
    }

    /**
     * Flags are only ever set here, never cleared, so a property that matches no branch keeps
     * whatever isVolatile it already had. The branches are tested in order, so ENUM cardinality
     * wins over any primary Id check.
     */
    private void setVolatileFlag(ClassInfo ci, PropertyInfo pi)
    {
        // enum properties and a fixed set of system properties are volatile
        if (pi.cardinality == Cardinality.ENUM)
        {
            pi.isVolatile = true;
            // Enum properties also get settability 3, whatever the row held.
            pi.setSettability(3);
        }
        else if (pi.getPrimaryId().equals(Constants.Prop_This)
            || pi.getPrimaryId().equals(Constants.Prop_Permissions)
            || pi.getPrimaryId().equals(Constants.Prop_OriginalObject)
            || pi.getPrimaryId().equals(Constants.Prop_MarkingSet)
            || pi.getPrimaryId().equals(Constants.Prop_TemplatePermissions)
            || pi.getPrimaryId().equals(Constants.Prop_TemplatePermissionDescriptions)
            || pi.getPrimaryId().equals(Constants.Prop_DefaultInstancePermissions)
            || pi.getPrimaryId().equals(Constants.Prop_DefaultInstancePermissionDescriptions)
            || pi.getPrimaryId().equals(Constants.Prop_ActiveMarkings)
            || pi.getPrimaryId().equals(Constants.Prop_EventObject)
                )
        {
            pi.isVolatile = true;
        }
        // VersionSeries on the DocVersion table is left non-volatile
        else if (pi.getPrimaryId().equals(Constants.Prop_VersionSeries)
                && (ci.tableName != null) && (ci.tableName.compareToIgnoreCase("DocVersion")==0))
        {
        }
        else if ( pi.getPrimaryId().equals(Constants.Prop_SourceObject) &&
                  !ci.getClassId().equals(Constants.Class_ReplicationJournalEntry) )
        {
            // SourceObject is volatile on every class except ReplicationJournalEntry.
            pi.isVolatile = true;
        }
    }

    private UpgradeClassInfo loadClassFromDBResult(DBResult res)
    {
        UpgradeClassInfo ci = new UpgradeClassInfo(getUniqueIdInstance(res, "object_id"));

        // symbolic_name must be non-null here; interning makes equal names share one String.
        ci.aasymbolicClassName = res.getString("symbolic_name").intern();
        ci.superClassId = getUniqueIdInstance(res, "superclass_id");
        ci.tableId = getUniqueIdInstance(res, "table_id");
        // A class with both a table and a root class takes the root's table Id and name, but only
        // when the root was already loaded with both set. The class query has no ORDER BY, so this
        // depends on the order in which rows come back.
        if (!res.isNull("table_id") && !res.isNull("root_class_id"))
        {
            ClassInfo rootCi = classInfoById.get(res.getId("root_class_id"));
            if (rootCi != null && (rootCi.tableId != null) && (rootCi.tableName != null))
            {
                ci.tableName = rootCi.tableName;
                ci.tableId = rootCi.tableId;
            }
        }
        ci.isPersistentClass = res.getBoolean("persistent_bool");
        // Persistent classes are made searchable and allow subclasses and descendant properties;
        // other classes keep whatever values those fields start with.
        if (ci.isPersistentClass)
        {
            ci.isSearchable = true;
            ci.supportsSubclasses = true;
            ci.supportsDescendantProps = true;
        }
        ci.isUserCreatable = res.getBoolean("sup_user_instances");
        ci.isHiddenClass = res.getBoolean("is_hidden");
        ci.allowsSubclasses = res.getBoolean("sup_user_subclasses");
        ci.setSystemOwned(res.getBoolean("sys_owned_bool"));

        return ci;
    }

    /**
     * Both overloads are static synchronized, so they share the class lock over stringToStaticId.
     * Two calls with the same string return the identical Id object.
     */
    private static synchronized Id getUniqueIdInstance(String strId)
    {
        Id retVal = stringToStaticId.get(strId);
        if (retVal == null)
        {
            retVal = new Id(strId);
            stringToStaticId.put(strId, retVal);
        }
        return retVal;
    }

    private static synchronized Id getUniqueIdInstance(DBResult res, String colName)
    {
        // A null column value yields null and nothing is cached.
        Id tempVal = res.getId(colName);
        if (tempVal == null)
        {
            return null;
        }
        // This overload keys by the Id's toString, while the String overload keys by the raw
        // string it was given; both use the same map. The first Id seen for a key becomes the
        // shared instance.
        String strCanonical = tempVal.toString();
        Id retVal = stringToStaticId.get(strCanonical);
        if (retVal == null)
        {
            // Now we know this string is not in the map, so let's add it our new object.
            retVal = tempVal;
            stringToStaticId.put(strCanonical, retVal);
        }
        return retVal;
    }


       /*
       * Builds the PropertyInfo for the current result row, or reuses the one
       * the class info already has. An existing property that matches the static
       * cache and is not customized is replaced by the static PropertyInfo.
       */
      private PropertyInfo loadPropertyInfoFromDBResult(ClassInfo ci, int index, DBResult res)
      {
          // Note that this ci is related to the DB, and not static.
          PropertyInfo staticPi = null;
          // A hit means the class already holds this property. The static counterpart is then
          // fetched for comparison instead of building a new object.
          PropertyInfo pi = ci.getPropertyInfoNoError(res.getId("primary_id"));
          if (pi == null)
          {
              pi = new UpgradePropertyInfo(getUniqueIdInstance(res, "primary_id"));

              pi.objectId = res.getId("object_id");
              pi.cardinality = Cardinality.getInstanceFromInt(res.getInt("cardinality"));
              String colName = res.getString("column_name");
              if (colName != null)
              {
                  pi.columnName = colName.intern();
              }
              pi.isSingleIndexed = res.getBoolean("is_single_indexed");
              pi.columnId = getUniqueIdInstance(res, "column_id");
              String tblName = res.getString("table_name");
              if (tblName != null)
              {
                  pi.tableName = tblName.intern();
              }
              pi.dataType = res.getInt("datatype");

              Integer maxLen = res.getInteger("max_length");
              // For data type 1, whose default comes from default_binary, the maximum length is
              // stored as a BigInteger; other types keep the Integer. A null column stays null
              // either way.
              if (pi.dataType == 1)
              {
                  pi.setMaximumLength((maxLen == null) ? null : BigInteger.valueOf(maxLen.intValue()));
              }
              else
              {
                  pi.setMaximumLength(maxLen);
              }

              // New objects are non-static, so the switch below also reads their minimum and
              // maximum values.
              pi.isStatic = false;

              // The name resolves in order: the global definition's name, then the template name
              // from the static map, then dbg_display_name. All three may be null, which leaves
              // the name null and logs a warning.
              if(res.getString("symbolic_name") != null)
              {
                  pi.aasymbolicPropertyName = res.getString("symbolic_name").intern();
              }
              else
              {
                  pi.aasymbolicPropertyName = propertySymbolicNameById.get(pi.getPrimaryId());
              }
              if(pi.aasymbolicPropertyName == null)
              {
                  pi.aasymbolicPropertyName = res.getString("dbg_display_name");

                  if(pi.aasymbolicPropertyName != null)
                  {
                      if(logger.isWarnEnabled())
                      {
                          String errStr =  "***Using dbg_display_name '" + pi.aasymbolicPropertyName +
                              "', symbolic name is null, Id: " + pi.getPrimaryId() + ", class: " +
                              ci.getSymbolicClassName();

                          logger.warn(errStr);
                      }
                  }
                  else
                  {
                      if(logger.isWarnEnabled())
                      {
                          String errStr =  "***Both symbolic name and dbg_display_name null for property with Id: " +
                              pi.getPrimaryId() + ", class: " + ci.getSymbolicClassName();

                          logger.warn(errStr);
                      }
                  }
              }
              pi.setIsValueRequired(res.getBoolean("value_required_bool"));
              pi.isHidden = res.getBoolean("hidden_bool");
              pi.isDynamicSystemProp = res.getBoolean("sys_owned_bool");
              pi.isListIsSet = res.getBoolean("list_is_set_bool");
              // The same 14.1 test as in the property query, which leaves this column out of the
              // select list.
              if (!"14.1".equals(inRevisionPrefix))
              {
                  pi.persistenceType = res.getInt("persistence_type");
              }
              boolean isName = res.getBoolean("name_property_bool");
              // Each class keeps one name property. When one is already recorded at
              // indexOfNameProperty, it is unflagged, and the property found under "Name" loses
              // its column, column Id and table. For example, if index 0 is flagged and this row
              // also has name_property_bool set, index 0 is unflagged before this property is
              // flagged.
              if (isName && ci.indexOfNameProperty >= 0)
              {
                  ci.getPropertyInfo(ci.indexOfNameProperty).setIsNameProperty(false);
                  PropertyInfo pi2 = ci.getPropertyInfoNoError("Name");
                  if (pi2 != null)
                  {
                      pi2.columnName = null;
                      pi2.columnId = null;
                      pi2.tableName = null;
                  }
              }
              pi.setIsNameProperty(isName);
              pi.requiredClass = getUniqueIdInstance(res, "required_class_id");
              pi.isLongColumn = res.getBoolean("use_long_column");

              // ClassDescription and PathName are always selectable
              if (Constants.Prop_ClassDescription.equals(pi.getPrimaryId())
                  || Constants.Prop_PathName.equals(pi.getPrimaryId()))
              {
                  pi.isSelectable = true;
              }
              else if (pi.isPersistentProperty() && (pi.columnId != null) && (pi.cardinality == Cardinality.SINGLE))
              {
                  // Selectable requires a persistent, single-valued property with a column;
                  // whether it is orderable then depends on the data type.
                  pi.isSelectable = true;

                  if (pi.dataType == 1)
                  {
                      // binary properties are not orderable
                  }
                  else if (pi.dataType == 8)
                  {
                      // Type 8, read from default_string, is orderable only when it is not stored
                      // in a long column.
                      pi.isOrderable = !pi.isLongColumn;
                  }
                  else
                  {
                      pi.isOrderable = true;
                  }
              }

              // Queryable requires persistence and a column, and excludes type 1 and ENUM
              // cardinality.
              if (pi.isPersistentProperty() && pi.dataType != 1 &&
                  pi.cardinality != Cardinality.ENUM && pi.columnId != null)
              {
                  pi.isQueryable = true;
              }

              // Settability and the related access fields are copied only when some column differs
              // from its unset value. A row with settability 0, null ids and actions, false flags
              // and modification_access 0 or 2 leaves pi's values untouched, whereas
              // modification_access 1 alone triggers the copy.
              if ((res.getInt("settability") != 0) ||
                  !res.isNull("column_id")                ||
                  !res.isNull("cvl_id")                ||
                  !res.isNull("deletion_action")        ||
                  !res.isNull("security_propagation")   ||
                  !res.isNull("required_access")        ||
                  (!res.isNull("copy_to_reservation") && res.getBoolean("copy_to_reservation"))              ||
                  (!res.isNull("modification_access") && res.getInt("modification_access") != 0 &&
                                                         res.getInt("modification_access") != 2)             ||
                  (!res.isNull("allows_foreign_object") && res.getBoolean("allows_foreign_object"))
                 )
              {
                  pi.setSettability(res.getInt("settability"));
                  pi.idCvl = getUniqueIdInstance(res, "cvl_id");
                  pi.modificationAccess = res.getInt("modification_access");
                  pi.copyToReservation = res.getBoolean("copy_to_reservation");
                  pi.allowsForeignObject = res.getBoolean("allows_foreign_object");
                  pi.deletionAction = res.getInt("deletion_action");
                  pi.securityPropagation = res.getInt("security_propagation");
                  pi.requiredAccess = res.getInt("required_access");
              }
              pi.markingSetId = getUniqueIdInstance(res, "marking_set_id");
              ((UpgradePropertyInfo)pi).setAllowsDefaultChange(res.getBoolean("allowed_changes"));

              // A true result is treated only as a possible duplicate and logged; the caller still
              // advances index.
              if (ci.insertPropertyInfo(index, pi))
              {
                  if(logger.isWarnEnabled())
                  {
                      logger.warn("classinfo " + ci.getSymbolicClassName() + " may have duplicate property info.");
                  }
              }
          }
          else
          {
              // Requires the static object store cache to hold this class, because the result of
              // getClassInfo is dereferenced directly. staticPi is null when that class lacks the
              // property.
              staticPi = ObjectStoreCache.getStaticObjectStoreCache().getClassInfo(ci.getClassId()).
                      getPropertyInfoNoError(pi.getPrimaryId());
          }

          // Unless pi is the static PropertyInfo itself, load its defaults from the row and
          // fall back to the static PropertyInfo when the property is not customized.
          if (staticPi == null || pi != staticPi)
          {
              // For a new object staticPi is null, so its defaults are read and no replacement
              // follows. For an existing non-static object, the CBR flag and defaults are
              // overwritten from this row.
              pi.isCBREnabled = res.getBoolean("is_cbr_enabled");
              // Type codes match the columns read: 1 binary, 2 boolean, 3 datetime, 4 float64, 5
              // id, 6 int32, 7 object, 8 string. Only 3, 4 and 6 carry range columns, and those
              // are read only for non-static objects.
              switch (pi.dataType)
              {
              case 1:
                  pi.defaultValue = res.getValue("default_binary", 1);
                  break;
              case 2:
                  pi.defaultValue = res.getValue("default_bool", 2);
                  break;
              case 3:
                  pi.defaultValue = res.getValue("default_datetime", 3);
                  if(!pi.isStatic)
                  {
                      pi.maximumValue = res.getValue("maximum_datetime", 3);
                      pi.minimumValue = res.getValue("minimum_datetime", 3);
                  }
                  break;
              case 4:
                  pi.defaultValue = res.getValue("default_float64", 4);
                  if(!pi.isStatic)
                  {
                      pi.maximumValue = res.getValue("maximum_float64", 4);
                      pi.minimumValue = res.getValue("minimum_float64", 4);
                  }
                  break;
              case 5:
                  pi.defaultValue = res.getValue("default_id", 5);
                  break;
              case 6:
                  pi.defaultValue = res.getValue("default_int32", 6);
                  if(!pi.isStatic)
                  {
                      pi.maximumValue = res.getValue("maximum_int32", 6);
                      pi.minimumValue = res.getValue("minimum_int32", 6);
                  }
                  break;
              case 7:
                  // Object defaults are read from default_object_id with the id type 5, and the
                  // reflective property Id is interned.
                  pi.defaultValue = res.getValue("default_object_id", 5);
                  pi.reflectiveProp = getUniqueIdInstance(res, "reflective_prop_id");
                  break;
              case 8:
                  pi.defaultValue = res.getValue("default_string", 8);
                  break;
              default:
                  // Unknown type codes leave defaultValue as it was and are only traced.
                  if(logger.isDetailTraceEnabled())
                  {
                      logger.traceDetail("Unrecognized dataType (" + pi.dataType + ") found for property '" +
                              pi.aasymbolicPropertyName + ") during upgrade!");
                  }
                  break;
              }

              if (staticPi != null)
              {
                  // A property that is not customized is swapped for the static object at the same
                  // index, so the class and the caller share the static instance. A later row that
                  // finds this same object skips the reload above.
                  if (!isPropertyCustomized(pi, staticPi))
                  {
                      ci.replacePropertyInfo(index, staticPi);
                      pi = staticPi;
                  }
              }
          }

          return pi;
      }

      /**
       * Will tell you if a PropertyInfo is customized or not.
       * @param upi The PropertyInfo from the upgrading DB.
       * @param staticPi The PropertyInfo that corresponds to upi from the static catalog.
       * @return true if upi is the Name property, is CBR enabled, or has a default value different from staticPi.
       */
      private static boolean isPropertyCustomized(PropertyInfo upi, PropertyInfo staticPi)
      {
          if ( upi.getSymbolicPropertyName().equals("Name") )
          {
              return true; // the Name property is always treated as customized
          }
          // The checks run in order, so a CBR-enabled property counts as customized even when its
          // default matches the static one.
          if (upi.isCBREnabled)
          {
              return true;
          }

          // otherwise customization is identified by comparing the default values
          return ! MetadataCacheBase.eql( upi.defaultValue, staticPi.defaultValue );
      }

    public HashMap<Id, LocaleString[]> loadDBLocalizedStrings()
    {
        // Same caching rule as the class loader: an empty result leaves the map empty, and the
        // query runs again on the next call.
        if (!isEmpty(idToDisplayNames))
        {
            // already loaded
            return idToDisplayNames;
        }

        DBStatement stmt = new DBStatement(dbContext);
        // ORDER BY parent_id keeps each parent's strings contiguous, which the single-pass
        // grouping below depends on.
        stmt.addSQL("select parent_id, parent_prop_id, locale_name, text, cd.object_id from " +
                    stmt.getQualifiedDBObjectName("LocalizedString") + " ls left outer join " +
                    stmt.getQualifiedDBObjectName("ClassDefinition") + " cd on ls.parent_id = cd.object_id " +
                    "order by parent_id");
        try
        {
            DBResult res = stmt.execute();
            ArrayList<LocaleString> dispNameAry = new ArrayList<LocaleString>();
            Id lastParentId = null;
            while (res.nextRow())
            {
                LocaleString ls = new LocaleString();
                Id parentId = getUniqueIdInstance(res, "parent_id");
                Id parentPropId = getUniqueIdInstance(res, "parent_prop_id");

                // locale_name and text must be non-null. The name is lowercased and split on "-",
                // so "en-US" gives lang "en" and country "us", and a name without "-" leaves
                // country unset.
                String localeName = res.getString("locale_name").toLowerCase();
                String parts[] = localeName.split("-");
                ls.lang = parts[0].intern();
                if (parts.length > 1)
                {
                    ls.country = parts[1].intern();
                }
                ls.text = res.getString("text").intern();

                // Every row, display name or not, moves lastParentId. A parent with no
                // display-name rows therefore produces an empty group, which saveLocaleStrings
                // ignores.
                if (lastParentId != null && !lastParentId.equals(parentId))
                {
                    // a new parent id starts, so save the strings collected for the previous one
                    saveLocaleStrings(lastParentId, dispNameAry, idToDisplayNames);
                    dispNameAry.clear();
                }
                // Only strings for the DisplayNames property are collected.
                if (parentPropId.equals(Constants.Prop_DisplayNames))
                {
                    dispNameAry.add(ls);
                }
                lastParentId = parentId;
            }
            // Flushes the last group. With no rows, lastParentId is null but the list is empty, so
            // nothing is stored.
            saveLocaleStrings(lastParentId, dispNameAry, idToDisplayNames);

            return idToDisplayNames;
        }
        finally
        {
            stmt.close();
        }
    }

    private void saveLocaleStrings(Id lastParentId, ArrayList<LocaleString> ary, HashMap<Id, LocaleString[]> idToLocale)
    {
        // Parents without display names get no map entry.
        if (ary.size() == 0)
        {
            return;
        }
        String[] localesSupported = SupportedLocales.localesSupported();
        String[] languagesSupported = SupportedLocales.languagesSupported();
        String[] countriesSupported = SupportedLocales.countriesSupported();
        // One slot per supported locale, filled from the language and country arrays at the same
        // index, so those arrays must be at least as long as localesSupported.
        LocaleString[] lsaFull = new LocaleString[localesSupported.length];
        for (int i = 0; i < lsaFull.length; i++)
        {
            lsaFull[i] = chooseBestLS(ary, languagesSupported[i], countriesSupported[i]);
        }
        idToLocale.put(lastParentId, lsaFull);
    }

    private static LocaleString chooseBestLS(ArrayList<LocaleString> ary, String lang, String country)
    {
        // An exact language and country match returns at once; when the requested country is null,
        // only an entry without a country matches exactly. Otherwise the first entry in the
        // language is kept, replaced by a later entry without a country. Example: asking fr/ca of
        // [fr-fr, fr, en] keeps fr-fr, switches to fr and returns fr.
        LocaleString bestLS = null;
        for (int j = 0; j < ary.size(); j++)
        {
            LocaleString ls = ary.get(j);
            if (ls.lang.equals(lang))
            {
                if (country == null)
                {
                    if (ls.country == null)
                    {
                        return ls;
                    }
                }
                else if (country.equals(ls.country))
                {
                    return ls;
                }
                if (bestLS == null || ls.country == null)
                {
                    bestLS = ls;
                }
            }
        }
        if (bestLS == null)
        {
            // With no entry in the language, the first entry wins; the list is never empty here
            // because saveLocaleStrings returns early on empty groups.
            return ary.get(0);
        }
        else
        {
            return bestLS;
        }
    }

    public static LocaleString chooseBestLS( LocaleString[] lsa, String lang, String country )
    {
        // Applies the same matching rules to an array, such as the ones stored in
        // idToDisplayNames. Entries and their lang must be non-null.
        LocaleString bestLS = null;
        if (lsa != null)
        {
            for (int j = 0; j < lsa.length; j++)
            {
                LocaleString ls = lsa[j];
                if (ls.lang.equals(lang))
                {
                    if (country == null)
                    {
                        if (ls.country == null)
                        {
                            return ls;
                        }
                    }
                    else if (country.equals(ls.country))
                    {
                        return ls;
                    }
                    if (bestLS == null || ls.country == null)
                    {
                        bestLS = ls;
                    }
                }
            }
            if (bestLS == null)
            {
                // An empty array with no match reaches this index and throws
                // ArrayIndexOutOfBoundsException.
                return lsa[0];
            }
            else
            {
                return bestLS;
            }
        }
        // Reached only for a null array, which returns null.
        return bestLS;
    }
}
