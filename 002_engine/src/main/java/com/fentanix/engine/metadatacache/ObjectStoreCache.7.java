package com.fentanix.engine.metadatacache;

import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.util.Logger;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.HashSet;

public class ObjectStoreCache extends MetadataCacheBase
{
    static private boolean removeGCD = true;

    private static final Logger  logger = Logger.getLogger(ObjectStoreCache.class, SubSystem.MetaDataCache);

    public  static final Id      zeroId = Id.ZERO_ID;

    // Instance-specific variables.
    private Id objectStoreId = null;
    private boolean storageLocationQueryable = false;
    private HashSet badPropsSet = new HashSet();
    private HashMap<Id, AddOnInstallationRecord> addOnInstallationRecords = new HashMap<Id, AddOnInstallationRecord>();


    // True if load error.
    private boolean          cacheLoadError = false;
    private static ObjectStoreCache staticObjectStoreCache = null;

    // Properties that are read-protected in the static metadata but not in the database
    private HashSet<Id> fixProtectedProperties = null;

    private int loadDBPropertyInfo(DBResult res)
    {
        Id            classId = null;
        ClassInfo     ci      = null;
        int           index   = 0;
        PropertyInfo  pi;
        String        errStr;

        // Rows must arrive grouped by parent_id, since index restarts at 0 whenever the parent
        // changes. Interleaved classes would therefore get wrong positions. An empty result
        // returns 0.
        while (res.nextRow())
        {
            if ((classId == null) || !classId.equals(res.getId("parent_id")))
            {
                index   = 0;
                classId = res.getId("parent_id");
                ci      = getCachedClassInfoById(classId);
                if (ci == null)
                {
                    // Log an error and set classId so it is clear we don't want
                    // this property
                    String symbolicName = res.getString("symbolic_name");
                    if (symbolicName == null)
                    {
                        symbolicName = getPropertySymbolicName(res.getId("primary_id"));
                    }
                    errStr = "***Undefined class for property with symbolic name: " +
                             symbolicName + " primary id: " + res.getId("primary_id") +
                             " class id: " + classId + " class name: " +
                             res.getString("dbg_class_name");
                    logLoadWarning(errStr);
                    // With classId cleared, the next row looks its class up again. Every row of an
                    // unknown class is therefore skipped and logged on its own.
                    classId = null;
                    continue;
                }
            }

            pi = loadPropertyInfoFromDBResult(ci, index, res);
            setVolatileFlag(ci, pi);
            index++;
        }

        // Add aliases to the last class
        if (ci != null)
        {
            addAliasesToClass(ci);
        }

        // This is the count for the last class group only. For example, 3 rows for class A
        // followed by 2 rows for class B returns 2; it is 0 when the last group's class was
        // unknown.
        return index;
    }

    // Marks the properties that are to be treated as volatile
    private void setVolatileFlag(ClassInfo ci, PropertyInfo pi)
    {
        // ENUM cardinality is tested first, so an enum property is always volatile with
        // settability 3, whatever its id. This method only ever sets isVolatile to true and never
        // clears it.
        if (pi.cardinality == Cardinality.ENUM)
        {
            pi.isVolatile = true;
            pi.setSettability(3);
        }
        else if (pi.getPrimaryId().equals(Constants.Prop_This) ||
                 pi.getPrimaryId().equals(Constants.Prop_Permissions) ||
                 (pi.getPrimaryId().equals(Constants.Prop_OriginalObject) &&
                  !ci.getTableName().equalsIgnoreCase("RECOVERYITEM")) ||
                 pi.getPrimaryId().equals(Constants.Prop_MarkingSet) ||
                 pi.getPrimaryId().equals(Constants.Prop_TemplatePermissions) ||
                 pi.getPrimaryId().equals(Constants.Prop_TemplatePermissionDescriptions) ||
                 pi.getPrimaryId().equals(Constants.Prop_DefaultInstancePermissions) ||
                 pi.getPrimaryId().equals(Constants.Prop_DefaultInstancePermissionDescriptions) ||
                 pi.getPrimaryId().equals(Constants.Prop_ActiveMarkings) ||
                 pi.getPrimaryId().equals(Constants.Prop_EventObject))
        {
            pi.isVolatile = true;
        }
        else if (pi.getPrimaryId().equals(Constants.Prop_VersionSeries) &&
                 (ci.tableName != null && ci.tableName.compareToIgnoreCase("DocVersion") == 0)) // don't turn off the DocVersion.VersionSeries property.
        {
            // ignore... just here for commenting on why the above does not apply
        }
        else if (pi.getPrimaryId().equals(Constants.Prop_SourceObject) && // make sources volatile.
                 !ci.getClassId().equals(Constants.Class_ReplicationJournalEntry) &&
                 !ci.getClassId().equals(Constants.Class_CmIndexRequest) &&
                 !ci.getClassId().equals(Constants.Class_CmTextSearchIndexRequest) &&
                 !ci.getClassId().equals(Constants.Class_CmJobSweepResult) &&
                 !ci.getClassId().equals(Constants.Class_CmPolicySweepResult) &&
                 !ci.getClassId().equals(Constants.Class_CmSweepResult) &&
                 !ci.getClassId().equals(Constants.Class_CmVerityIndexRequest))
        {
            pi.isVolatile = true;
        }
    }

    /**
     * The exact class is tried first, then superClassIds in array order, and the first hit wins;
     * the array should therefore list the nearest superclass first. A null array is treated as
     * empty.
     */
    public ClassInfo findNearestClass(Id classId, Id[] superClassIds)
    {
        ClassInfo ret;

        // Go search
        ret = getClassInfoNoError(classId);

        if (ret != null)
            return ret;

        // Search Superclasses
        for (int lp = 0; (superClassIds != null) && (lp < superClassIds.length); lp++)
        {
            ret = getClassInfoNoError(superClassIds[lp]);

            if (ret != null)
                return ret;
        }

        // If we got this far we have exhausted all possibilities
        return null;
    }

    /**
     * Returns the ClassInfo object for the given class id or symbolic class name.
     * Returns null if not found.
     */
    @Override
    protected ClassInfo getClassInfoNoError(Id classId, String symbolicClassName)
    {
        if ((classId == null) &&
                ((symbolicClassName == null) || (symbolicClassName.length() == 0)))
        {
            return null;
        }

        ClassInfo ci = getCachedClassInfo(classId, symbolicClassName);
        if (ci != null)
        {
            return ci;
        }

        // Not cached here; fall back to the static cache unless this store has the zero id.
        if (objectStoreId.equals(zeroId))
        {
            return null;
        }

        // When removeGCD is false, a class not cached here is simply not found. When it is true,
        // staticObjectStoreCache must already be set.
        if(removeGCD)
        {
            return staticObjectStoreCache.getClassInfoNoError(classId, symbolicClassName);
        }
        else return null;
    }

    // Recursively scans the class tree and adds a bind placeholder and the classId
    // of every class that is in the database.
    private void getClassIdsNeededInTree(ClassInfo ci, StringBuffer classList, DBInBindingList inBinds)
    {
        // This is a depth-first walk that adds the parent before its subclasses. Each "?" is
        // appended in step with its id, so the placeholders and the binds stay in the same order;
        // for example, three classes in the database give "?, ?, ?" with three bound ids. Classes
        // not in the database add nothing but are still walked.
        if (ci.isInDB())
        {
            // If needed to add classId to in clause.
            if (classList.length() > 0)
            {
                classList.append(", ?");
            }
            else
            {
                classList.append("?");
            }
            inBinds.add(ci.getClassId());
        }

        for (int i = 0; i < ci.getNumSubClasses(); i++)
        {
            // Every subclass id must already be cached, because a null here fails on the recursive
            // call.
            ClassInfo subClass = getCachedClassInfoById(ci.getSubClassId(i));
            getClassIdsNeededInTree(subClass, classList, inBinds);
        }
    }

    private void loadDBAuditDefinitions(DBResult auditRes)
    {
        if (auditRes == null)
        {
            // no definitions found
            return;
        }

        while (auditRes.nextRow())
        {
            AuditDefinition adef = new AuditDefinition();
            adef.eventId = getUniqueIdInstance(auditRes, "event_class_id");
            adef.auditFailure = auditRes.getBoolean("audit_failure");
            adef.auditSuccess = auditRes.getBoolean("audit_success");
            adef.includeSubclasses = auditRes.getBoolean("include_subclasses");

            Integer recordingLevel = auditRes.getInteger("recording_level");
            // A missing recording level defaults to 2.
            if (recordingLevel == null)
                recordingLevel = 2;

            adef.objectStateRecordingLevel = recordingLevel;
            adef.filterExpression = auditRes.getString("filter_expression");
            adef.filteredPropertyName = auditRes.getString("filtered_property_name");
            adef.isEnabled = auditRes.getBoolean("enabled_bool");
            adef.displayName = auditRes.getString("display_name");

            Id classId = auditRes.getId("parent_id");
            ClassInfo ci = getCachedClassInfoById(classId);
            if (ci != null)
            {
                ci.addAuditDefinition(adef);
            }
            else
            {
                throw new EngineRuntimeException(ExceptionCode.METADATA_BAD_AUDITDEF_PARENT,
                                                 (auditRes.getId("object_id")).toString());
            }

        }
    }


    private void loadDBPreprocessorDefinitions(DBResult cpdRes)
    {
        if (cpdRes == null)
        {
            // no definitions found
            return;
        }

        while (cpdRes.nextRow())
        {
            Id parentPropId = cpdRes.getId("parent_prop_id");

            // A parent property of TextIndexingPreprocessorDefinitions marks a
            // text indexing preprocessor.
            if ((parentPropId != null) &&
                    parentPropId.equals(Constants.Prop_TextIndexingPreprocessorDefinitions))
            {
                // Text indexer
                TextPreprocessorDefinition tpdef = new TextPreprocessorDefinition();
                tpdef.actionId    = getUniqueIdInstance(cpdRes, "action_id");
                tpdef.displayName = cpdRes.getString("display_name");

                Id classId = cpdRes.getId("parent_id");
                ClassInfo ci = getCachedClassInfoById(classId);
                if (ci != null)
                {
                    ci.addTextPreprocessorDefinition(tpdef);
                }
                else
                {
                    throw new EngineRuntimeException(ExceptionCode.METADATA_BAD_CHANGEPREPROCESSORDEF_PARENT,
                                                     new Object[] {tpdef.actionId, tpdef.displayName});
                }
            }
            else
            {
                // Normal change preprocessor
                ChangePreprocessorDefinition cpdef = new ChangePreprocessorDefinition();
                cpdef.actionId    = getUniqueIdInstance(cpdRes, "action_id");
                cpdef.displayName = cpdRes.getString("display_name");

                Id classId = cpdRes.getId("parent_id");
                ClassInfo ci = getCachedClassInfoById(classId);
                if (ci != null)
                {
                    ci.addChangePreprocessorDefinition(cpdef);
                }
                else
                {
                    throw new EngineRuntimeException(ExceptionCode.METADATA_BAD_CHANGEPREPROCESSORDEF_PARENT,
                                                     new Object[] {cpdef.actionId, cpdef.displayName});
                }
            }
        }
    }

    /*************************************************************
     * private methods.
     *************************************************************/

    /*********************************
     * Loading methods.
     *******************************/

    /**
     * Returns the ClassInfo object loaded from the database.
     * @param res DBResult at location from query.
     * @return ClassInfo
     */
    private ClassInfo loadClassFromDBResult(DBResult res)
    {
        ClassInfo ci;

        ci    = new ClassInfo(getUniqueIdInstance(res, "object_id"));
        // symbolic_name must be non-null here. Interning lets the many classes and properties
        // share one string instance per name.
        ci.aasymbolicClassName = res.getString("symbolic_name").intern();
        ci.superClassId  = getUniqueIdInstance(res, "superclass_id");

        // Take the table from the root class if it is already cached.
        if (!res.isNull("table_id") && !res.isNull("root_class_id"))
        {
            ClassInfo rootCi = getCachedClassInfoById(res.getId("root_class_id"));

            if (rootCi != null)
            {
                ci.tableName = rootCi.tableName;
                ci.tableId   = rootCi.tableId;
            }
            else
            {
                // Otherwise read the table from the result.
                ci.tableId   = getUniqueIdInstance(res, "table_id");
                ci.tableName = res.getString("table_name").intern();
            }
        }

        ci.isPersistentClass = res.getBoolean("persistent_bool");
        // A persistent class is made searchable and open to subclass and descendant queries. A
        // non-persistent class leaves these flags at their starting values.
        if (ci.isPersistentClass)
        {
            ci.isSearchable = true;
            ci.supportsSubclasses = true;
            ci.supportsDescendantProps = true;
        }

        ci.isUserCreatable   = res.getBoolean("sup_user_instances");
        ci.isHiddenClass     = res.getBoolean("is_hidden");
        ci.allowsSubclasses  = res.getBoolean("sup_user_subclasses");

        return ci;
    }

    private PropertyInfo loadPropertyInfoFromDBResult(ClassInfo ci, int index, DBResult res)
    {
        PropertyInfo pi;
        PropertyInfo staticPi = null;
        String       tblName;


        // A mismatch is only logged; the property is still placed at index, not at the ordinal
        // read from the row.
        if (index != res.getInt("ordinal"))
        {
            if (logger.isWarnEnabled())
                logger.warn("ordinal number may not be lined up correctly: expected " +
                        index + ", received " + res.getInt("ordinal") + ", dbgclass: " +
                        res.getString("dbg_class_name") + ", dbgproperty: " + res.getString("dbg_display_name"));
        }

        // Look for the property on the class first.
        Id primaryId = getUniqueIdInstance(res, "primary_id");
        pi = ci.getPropertyInfoNoError(primaryId);

        if (pi == null)
        {
            // Load new property
            pi = new PropertyInfo(primaryId);
            pi.objectId     = res.getId("object_id");
            pi.cardinality  = Cardinality.getInstanceFromInt(res.getInt("cardinality"));
            String colName = res.getString("column_name");
            if (colName != null) pi.columnName   = colName.intern();
            pi.isSingleIndexed = res.getBoolean("is_single_indexed");
            pi.columnId     = getUniqueIdInstance(res, "column_id");
            pi.persistenceType = res.getInt("persistence_type");

            tblName = res.getString("table_name");
            if (tblName != null) pi.tableName = tblName.intern();

            // Set property type for later use.
            pi.dataType   = res.getInt("datatype");
            Integer maxLen = res.getInteger("max_length");

            // Binary lengths are kept as BigInteger and all other lengths as Integer; a null
            // max_length stays null in both cases.
            if (pi.dataType == 1) // binary
            {
                pi.setMaximumLength((maxLen == null) ? null : BigInteger.valueOf(maxLen.intValue()));
            }
            else
            {
                pi.setMaximumLength(maxLen);
            }

            pi.isStatic = false;

            if (res.getString("symbolic_name") != null)
                pi.aasymbolicPropertyName = res.getString("symbolic_name").intern();
            else
                pi.aasymbolicPropertyName = getPropertySymbolicName(pi.getPrimaryId());

            if (pi.aasymbolicPropertyName == null)
            {
                pi.aasymbolicPropertyName = res.getString("dbg_display_name");
                if (pi.aasymbolicPropertyName != null)
                {
                    // Log each such name once.
                    if (!badPropsSet.contains(pi.aasymbolicPropertyName))
                    {
                        badPropsSet.add(pi.aasymbolicPropertyName);
                        String errStr = "***Using dbg_display_name '" + pi.aasymbolicPropertyName +
                                        "', symbolic name is null, Id: " + pi.getPrimaryId() +
                                        ", class: " + ci.getSymbolicClassName();
                        logLoadWarning(errStr);
                    }
                }
                else
                {
                    // Log the missing name.
                    String errStr = "***Both symbolic name and dbg_display_name null for property with Id: " +
                                    pi.getPrimaryId() + ", class: " + ci.getSymbolicClassName();
                    logLoadWarning(errStr);
                }
            }

            pi.setIsValueRequired(res.getBoolean("value_required_bool"));

            pi.isHidden = res.getBoolean("hidden_bool");

            pi.isDateOnly     = res.getBoolean("date_only_bool");
            pi.isEncrypted    = res.getBoolean("read_protected_bool");

            pi.isDynamicSystemProp    = res.getBoolean("sys_owned_bool");
            pi.isListIsSet   = res.getBoolean("list_is_set_bool");
            pi.inheritedBool = res.getBoolean("inherited_bool");

            boolean isName = res.getBoolean("name_property_bool");
            // A class has a single name property, so an earlier one loses the flag before this
            // property takes it.
            if (isName && ci.indexOfNameProperty >= 0)
            {
                ci.getPropertyInfo(ci.indexOfNameProperty).setIsNameProperty(false);
                // In the case where a name property is inherited, clear out the parent
                // property's column name, tablename & columnid if it was previously set
                PropertyInfo pi2 = ci.getPropertyInfoNoError("Name");
                if (pi2 != null)
                {
                    pi2.columnName  = null;
                    pi2.columnId    = null;
                    pi2.tableName   = null;
                }
            }
            pi.setIsNameProperty(isName);
            pi.requiredClass = getUniqueIdInstance(res, "required_class_id");
            pi.isLongColumn = res.getBoolean("use_long_column");

            // Use pri prop id to determine selectable-propertieness
            if(Constants.Prop_ClassDescription.equals(pi.getPrimaryId()))
            {
                pi.isSelectable = true;
                pi.isOrderable = true;
                pi.isQueryable = true;
            }
            else if(Constants.Prop_PathName.equals(pi.getPrimaryId()))
            {
                pi.isSelectable = true;
            }
            // Default rule is: persistent, backed by a column, and single cardinality
            else if(pi.isPersistentProperty() && pi.columnId != null && pi.cardinality == Cardinality.SINGLE)
            {
                pi.isSelectable = true;
                if (pi.dataType == 8) // string
                {
                    pi.isOrderable = !pi.isLongColumn;
                }
                else if (pi.dataType != 1) // not binary
                {
                    pi.isOrderable = true;
                }
            }
            // This can only set isQueryable to true. ClassDescription, set above, stays queryable
            // even though it may fail this test.
            if (pi.isPersistentProperty() && !(pi.dataType == 1) && pi.cardinality != Cardinality.ENUM &&
                pi.columnId != null)
            {
                pi.isQueryable = true;
            }

            // When every configuration column holds its default, the fields below are not read and
            // keep the values PropertyInfo starts with. A modification_access of 0 or 2 counts as
            // default here.
            if( (res.getInt("settability") == 0)
                    && res.isNull("column_id")
                    && res.isNull("cvl_id")
                    && res.isNull("deletion_action")
                    && res.isNull("security_propagation")
                    && res.isNull("required_access")
                    &&( res.isNull("copy_to_reservation") || !res.getBoolean("copy_to_reservation"))
                    &&( res.isNull("modification_access") || res.getInt("modification_access") == 0 || res.getInt("modification_access") == 2)
                    &&( res.isNull("allows_foreign_object") || !res.getBoolean("allows_foreign_object"))
                    && res.isNull("cbr_propagation"))
            {
                // no need to read the extra configuration info below.
            }
            else
            {
                pi.setSettability(res.getInt("settability"));
                pi.idCvl = getUniqueIdInstance(res, "cvl_id");
                pi.cvl   = getCvl(pi.idCvl);

                pi.modificationAccess   = res.getInt("modification_access");
                pi.copyToReservation    = res.getBoolean("copy_to_reservation");
                pi.allowsForeignObject  = res.getBoolean("allows_foreign_object");
                pi.deletionAction       = res.getInt("deletion_action");
                pi.securityPropagation  = res.getInt("security_propagation");
                pi.requiredAccess       = res.getInt("required_access");
                pi.cbrPropagationType   = res.getInt("cbr_propagation");
            }
            pi.markingSetId = getUniqueIdInstance(res, "marking_set_id");

            // A true result from the insert is recorded as a cache load error, but loading
            // continues.
            if (ci.insertPropertyInfo(index, pi))
                cacheLoadError = true;
        }
        else
        {
            /*********************************************************************
             *                      ID to pi already exist.
             ********************************************************************/
            if (pi.getSymbolicPropertyName().equals("StorageLocation") && res.getString("column_name").equals("storage_location"))
                storageLocationQueryable = (res.getInt("column_size") > 4);

            // Compare the read-protected flag with the static metadata.
            staticPi = staticObjectStoreCache.getClassInfo(ci.getClassId()).getPropertyInfoNoError(pi.getPrimaryId());
            if (staticPi.isEncrypted && !res.getBoolean("read_protected_bool"))
            {
                logger.info("Read-protected discrepancy for " + ci.getSymbolicClassName() + "." + staticPi.getSymbolicPropertyName());
                // The set is created lazily, so null means no read-protected discrepancy has been
                // found yet.
                if(fixProtectedProperties == null)
                {
                    fixProtectedProperties = new HashSet<>();
                }
                fixProtectedProperties.add(primaryId);
            }
        }

        Id auditAsId = getUniqueIdInstance(res, "audit_as_id");

        // staticPi is non-null only when the class already held the property, in which case pi may
        // be the shared instance from the static cache. That instance is cloned before auditAsId
        // is set, so the shared copy is never changed; the clone takes its place at the same
        // index.
        if (staticPi != null && pi == staticPi)
        {
            // Give the property its own copy before setting the audit-as id.
            if (pi == staticPi && auditAsId != null)
            {
                pi = (PropertyInfo) staticPi.clone();
                pi.auditAsId = auditAsId;
                ci.replacePropertyInfo(index, pi);
            }
        }
        else
        {
            // Normal property setting.
            pi.isCBREnabled     = res.getBoolean("is_cbr_enabled");
            pi.auditAsId = auditAsId;

            // Set the property specific meta-data.
            switch(pi.dataType)
            {
                case 8: // string
                    String longDefault = (String)res.getValue("long_default_string", pi.dataType);
                    if (longDefault != null)
                    {
                        pi.defaultValue = longDefault;
                    }
                    else
                    {
                        // Set the defaultValue for the property
                        pi.defaultValue = res.getValue("default_string", pi.dataType);
                    }
                    break;
                case 3: // date/time
                    pi.defaultValue  = res.getValue("default_datetime", pi.dataType);
                    // Minimum and maximum are read only for non-static properties. A newly loaded
                    // property always takes this path, because isStatic was set to false above.
                    if(!pi.isStatic)
                    {
                        pi.maximumValue  = res.getValue("maximum_datetime", pi.dataType);
                        pi.minimumValue  = res.getValue("minimum_datetime", pi.dataType);
                    }
                    break;
                case 4: // float64
                    pi.defaultValue  = res.getValue("default_float64", pi.dataType);
                    if(!pi.isStatic)
                    {
                        pi.maximumValue  = res.getValue("maximum_float64", pi.dataType);
                        pi.minimumValue  = res.getValue("minimum_float64", pi.dataType);
                    }
                    break;
                case 5: // id
                    pi.defaultValue  = res.getValue("default_id", pi.dataType);
                    break;
                case 6: // int32
                    pi.defaultValue  = res.getValue("default_int32", pi.dataType);
                    if(!pi.isStatic)
                    {
                        pi.maximumValue  = res.getValue("maximum_int32", pi.dataType);
                        pi.minimumValue  = res.getValue("minimum_int32", pi.dataType);
                    }
                    break;
                case 2: // boolean
                    pi.defaultValue  = res.getValue("default_bool", pi.dataType);
                    break;
                case 1: // binary
                    pi.defaultValue  = res.getValue("default_binary", pi.dataType);
                    break;
                case 7: // object, default read as an id
                    // The object default is read with data type 5, the same as the id case above.
                    pi.defaultValue = res.getValue("default_object_id", 5);
                    pi.reflectiveProp = getUniqueIdInstance(res, "reflective_prop_id");
                    break;
                default:
                    // Unknown type.
                    if ( logger.isDetailTraceEnabled() )
                        logger.traceDetail("Unrecognized dataType ("+pi.dataType+") found for db property '"+pi.aasymbolicPropertyName+")!" );
                    break;
            }

            // Only a property that was already on the class gets here with a non-null staticPi. If
            // the database adds nothing beyond the static metadata, the class points back at the
            // shared static instance, and the copy just filled in is dropped.
            if (staticPi != null && !isPropertyCustomized(pi, staticPi))
            {
              ci.replacePropertyInfo(index, staticPi);
              pi = staticPi;
            }
        }
        return pi;
    }

    /**
     * Returns whether the property configuration read from the database differs from
     * the static metadata.
     */
    private static boolean isPropertyCustomized(PropertyInfo pi, PropertyInfo staticPi)
    {
        // Only default values are compared. Other settings that differ from the static metadata do
        // not count as a customization here.
        if(pi.getSymbolicPropertyName().equals("Name"))
        {
            // The Name property is always treated as customized.
            return true;
        }
        if(pi.isCBREnabled || pi.auditAsId != null)
        {
            // These cases are rare, so just assume they are customizations.
            return true;
        }
        // Compare the default values.
        return !eql(pi.defaultValue, staticPi.defaultValue);
    }

    protected void addCvl(ConstantValueList cvl)
    {
        // A list with an id that is already present replaces the earlier one.
        cvlById.put(cvl.getCvlId(), cvl);
    }

    private void addAoir(AddOnInstallationRecord aoir)
    {
        // A record with an add-on id that is already present replaces the earlier one.
        addOnInstallationRecords.put(aoir.addOnId, aoir);
    }

}
