package com.fentanix.engine.metadatacache;

import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.GuidConstants;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.util.CaseInsensitiveMap;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.persist.PersisterRegistration;
import com.fentanix.engine.persist.RecoveryPersisterRegistration;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.retrieve.RetrieverRegistration;
import com.fentanix.engine.util.Logger;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

public class ObjectStoreCache extends MetadataCacheBase
{
    private static final Logger logger = Logger.getLogger(ObjectStoreCache.class, SubSystem.MetaDataCache);

    private static Date minDateValue = null;
    private static Date maxDateValue = null;

    private static CaseInsensitiveMap stringToStaticId;

    static
    {
        // Only public fields holding an Id are kept, keyed case-insensitively by their string
        // form; fields of any other type are skipped.
        Field[] fields = GuidConstants.class.getFields();
        stringToStaticId = new CaseInsensitiveMap(fields.length * 2);
        for (int idx = 0; idx < fields.length; idx++)
        {
            try
            {
                Object gc = fields[idx].get(null);
                if (gc instanceof Id)
                {

                    stringToStaticId.put(gc.toString(), gc);
                }
            }
            catch (IllegalAccessException e)
            {
                //eat exception
            }
        }
        // Runs after the map is filled, so the static cache is built with every GuidConstants Id
        // already registered.
        initStaticCache();
    }

    private Id objectStoreId = null;

    private String objectStoreName = "*Static*";

    // Root classes in the cache.
    protected ClassInfo[] rootClassInfo = new ClassInfo[2];
    /**
     * Counts the used slots of rootClassInfo; setManualFlags visits only the first numRootClasses
     * entries.
     */
    protected int numRootClasses = 0;

    private ArrayList<String> overflowedTables = null;
    private HashSet<Id> fixProtectedProperties = null;

    private void setPersistersAndRetrievers()
    {
        ArrayList classNames = RetrieverRegistration.getRetrieverNames();
        ArrayList classClasses = RetrieverRegistration.getRetrieverClasses();
        // Retriever names and classes are parallel lists, paired by index; names with no cached
        // class are skipped.
        for (int i = 0; i < classNames.size(); i++)
        {
            ClassInfo ci = getCachedClassInfoByName((String) classNames.get(i));
            if (ci != null)
            {
                ci.retrieverClass = (Class) classClasses.get(i);
                if (ci.superClassId != null)
                {
                    ClassInfo superCi = getCachedClassInfoById(ci.superClassId);
                    // A retriever may not sit on a class whose direct superclass is searchable;
                    // only the direct superclass is checked, and loading stops with a
                    // RuntimeException.
                    if (superCi.isSearchable)
                    {
                        throw new RuntimeException("Can't put a retriever on class " + ci.aasymbolicClassName + " because superclass is searchable");
                    }
                }
            }
        }
        ArrayList persisterClassNames = PersisterRegistration.getBaseClassNames();
        ArrayList persisterClasses = PersisterRegistration.getPersisterClasses();
        int count = persisterClassNames.size();
        for (int i = 0; i < count; i++)
        {
            String baseClassName = (String) persisterClassNames.get(i);
            ClassInfo ci = getCachedClassInfoByName(baseClassName);
            if (ci != null)
            {
                ci.persisterClass = (Class) persisterClasses.get(i);
                // The recovery persister is looked up by the same base class name as the
                // persister.
                ci.recoveryPersisterClass = RecoveryPersisterRegistration.getRecoveryPersisterClass(baseClassName);
            }
        }
    }

    private void crossReferenceClasses(ArrayList listOfClasses, boolean addingStatic, DBContext dbContext)
    {
        ArrayList<String> slicedTables = new ArrayList<String>();
        ArrayList<String> xmlTables = new ArrayList<String>();
        for (int idx = 0; idx < listOfClasses.size(); idx++)
        {
            ClassInfo ci = (ClassInfo)listOfClasses.get(idx);
            finishClassInfo(ci, addingStatic, dbContext, slicedTables, xmlTables);
        }

        if (!addingStatic)
        {
            // Only a non-static load records its sliced tables; the static pass leaves
            // overflowedTables unchanged.
            overflowedTables = slicedTables;
        }
        // Must run after every class is finished, because the table lists are gathered across the
        // whole list. A class is flagged whenever it shares such a table, even if none of its own
        // properties are sliced or virtual.
        postFinishClassInfo(listOfClasses, slicedTables, xmlTables);
    }

    private void postFinishClassInfo(ArrayList listOfClasses, ArrayList<String> slicedTables, ArrayList<String> xmlTables)
    {
        // now go through and identify all class info's whose table has sliced properties
        if (slicedTables != null && slicedTables.size() > 0)
        {
            Iterator<String> it = slicedTables.iterator();
            while (it.hasNext())
            {
                String tableName = it.next();
                Iterator classIt = listOfClasses.iterator();
                while (classIt.hasNext())
                {
                    ClassInfo ci = (ClassInfo)classIt.next();
                    // Table names match case-sensitively; classes with no table are never flagged.
                    if (ci.tableName != null && ci.tableName.equals(tableName))
                    {
                        ci.setHasSlicedColumns();
                        if (logger.isSummaryTraceEnabled())
                        {
                            logger.traceSummary("*** class " + ci.getSymbolicClassName() +
                                                " is based on table with sliced columns, table = " + tableName);
                        }
                    }
                }
            }
        }
        if (xmlTables != null && xmlTables.size() > 0)
        {
            Iterator<String> it = xmlTables.iterator();
            while (it.hasNext())
            {
                String tableName = it.next();
                Iterator classIt = listOfClasses.iterator();
                while (classIt.hasNext())
                {
                    ClassInfo ci = (ClassInfo)classIt.next();
                    if (ci.tableName != null && ci.tableName.equals(tableName))
                    {
                        ci.setHasVirtualColumns();
                        if (logger.isSummaryTraceEnabled())
                        {
                            logger.traceSummary("*** class " + ci.getSymbolicClassName() +
                                                " is based on table with virtual columns, table = " + tableName);
                        }
                    }
                }
            }
        }
    }

    private void finishClassInfo(ClassInfo ci, boolean addingStatic, DBContext dbContext, ArrayList<String> slicedTables, ArrayList<String> xmlTables)
    {
        if (!addingStatic)
        {
            // Aliases are added only for non-static classes.
            this.addAliasesToClass(ci);
        }
        if (ci.getSuperClassId() != null)
        {
            ClassInfo superCi = getCachedClassInfoById(ci.getSuperClassId());
            if (superCi == null)
            {
                // A superclass id with no cached class is fatal: it is logged and thrown as
                // E_BAD_CLASSID.
                EngineRuntimeException e = new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, ci.getSuperClassId());
                logger.error("No superclass defined for class: " + ci.getSymbolicClassName() + ", superclass id that doesn't exist is: " + ci.getSuperClassId(), e);
                throw e;
            }
            superCi.addSubClassId(ci);
            // A subclass's leading properties must line up with its superclass's by primary id.
            // The first mismatch only logs a warning and ends the comparison; loading goes on.
            for (int i = 0; i < superCi.getNumProperties() && i < ci.getNumProperties(); i++)
            {
                PropertyInfo prop = ci.getPropertyInfo(i);
                PropertyInfo superProp = superCi.getPropertyInfo(i);
                if (!prop.getPrimaryId().equals(superProp.getPrimaryId()))
                {
                    String errStr = "***Class: " + ci.aasymbolicClassName + " Superclass: " + superCi.aasymbolicClassName + " prop#: " + i + " prop name: " + prop.aasymbolicPropertyName + " super prop name: " + superProp.aasymbolicPropertyName + " NOT SAME PROP AT PROP#";
                    this.logLoadWarning(errStr);
                    break;              // stop
                }
            }
            // now add inherited preprocessor defs
            ClassInfo ancestor = superCi;
            // Walks up the chain and stops after a class with a root class definition, at a class
            // with no superclass, or at an ancestor not in the cache.
            while (ancestor != null)
            {
                ci.addInheritedTextPreprocessorDefinitions(ancestor);
                if (ancestor.getSuperClassId() != null && ancestor.hasRootClassDefinition == false)
                {
                    ancestor = getCachedClassInfoById(ancestor.getSuperClassId());
                }
                else
                {
                    ancestor = null;
                }
            }
            // Reuses superCi as the cursor, so superCi is null after this loop and must not be
            // used below.
            while (superCi != null)
            {
                ci.addInheritedChangePreprocessorDefinitions(superCi);
                if (superCi.getSuperClassId() != null && superCi.hasRootClassDefinition == false)
                {
                    superCi = getCachedClassInfoById(superCi.getSuperClassId());
                }
                else
                {
                    superCi = null;
                }
            }
        }

        // do our properties
        for (int i = 0; i < ci.getNumProperties(); i++)
        {
            PropertyInfo pi = ci.getPropertyInfo(i);

            // if string is not unbounded, and has no defined max char size
            if ((pi.dataType == 8) &&
                    (pi.isReadOnly() == false) && (pi.isLongColumn == false) &&
                    (pi.getMaximumLength() == null))
            {
                // set it to maximum value allowed for DBMS
                pi.setMaximumLength(dbContext != null ? dbContext.getMaxVarcharSize() : 4000);
            }
            // if datetime does not have min/max values defined
            if ((pi.dataType == 3) && (pi.isReadOnly() == false))
            {
                // use engine defaults
                if (pi.getMinimumValue() == null)
                {
                    // If the static bound is still null, the property stays without a minimum.
                    pi.minimumValue = minDateValue;
                }
                if (pi.getMaximumValue() == null)
                {
                    pi.maximumValue = maxDateValue;
                }
            }
            // mark a sliced property and record its class table once
            if (pi.persistenceType == 1 &&
                pi.cardinality == Cardinality.SINGLE &&
                pi.tableName != null && ci.tableName != null && !pi.tableName.equals(ci.tableName))
            {
                pi.isSliced = true;
                ci.putSlicedColumn(pi.columnName, pi.tableName);
                // The class table, not the property's own table, is recorded, and only once per
                // table.
                if (!slicedTables.contains(ci.tableName))
                {
                    if (logger.isSummaryTraceEnabled())
                    {
                        logger.traceSummary("*** table " + ci.tableName +
                                            " has sliced column for property: " + pi.aasymbolicPropertyName);
                    }
                    slicedTables.add(ci.tableName);
                }
            }
            else if (pi.persistenceType == 3)
            {
                ci.putVirtualColumn(pi.columnName, pi.tableName);
                if (!xmlTables.contains(ci.tableName))
                {
                    if (logger.isSummaryTraceEnabled())
                    {
                        logger.traceSummary("*** table " + ci.tableName +
                                            " has virtual column for property: " + pi.aasymbolicPropertyName);
                    }
                    xmlTables.add(ci.tableName);
                }
            }

            // if object reference property, warn if no required class defined.
            // and get required classid if defined by symbolic name
            if (pi.dataType == 7)
            {
                // A missing required class only logs a warning; the property is still loaded.
                if (pi.requiredClass == null && pi.requiredClassName == null)
                {
                    this.logLoadWarning("***No required class for property: " + pi.aasymbolicPropertyName +
                                        ", class: " + ci.aasymbolicClassName +
                                        ", object store: " + objectStoreName);
                }
                // if we have requiredClass but don't have name, get the name if class exists
                if (pi.requiredClass != null && pi.requiredClassName == null)
                {
                    ClassInfo requiredCi = getCachedClassInfoById(pi.requiredClass);
                    if (requiredCi != null)             // if we have info on required class
                    {
                        pi.requiredClassName = requiredCi.getSymbolicClassName();
                    }
                }

                // get the reflective property id from its name
                if (pi.reflectivePropName != null && pi.reflectiveProp == null)
                {
                    pi.reflectiveProp = this.getPropertyId(pi.reflectivePropName);
                    // an unknown "ParentContainer" reflective property falls back to "Parent"
                    if (pi.reflectiveProp == null && pi.reflectivePropName.equalsIgnoreCase("ParentContainer"))
                    {
                        pi.reflectivePropName = "Parent";
                        pi.reflectiveProp = this.getPropertyId(pi.reflectivePropName);
                    }
                    if (pi.reflectiveProp == null)
                    {
                        this.logLoadWarning("***Reflective property name '" + pi.reflectivePropName + "' not found, defined on class " + ci.aasymbolicClassName + " property " + pi.aasymbolicPropertyName);
                    }
                    // The name is cleared even when no id was found, so the lookup is tried only
                    // once and the warning above is the only trace.
                    pi.reflectivePropName = null;   // don't need it anymore, as we've got the id.
                }
                // turn an Id default value into an object reference of the required class
                if (pi.defaultValue != null)
                {
                    // check if defaultValue is Id, if not throw exception
                    if (!(pi.defaultValue instanceof Id))
                    {
                        throw new EngineRuntimeException(ExceptionCode.METADATA_INVALID_DEFAULT, pi.getSymbolicPropertyName());
                    }

                    ClassInfo requiredCi = getClassInfo(pi.getRequiredClass());
                    ObjectReferenceBase orb = IndependentClassRetriever.createEngineObjectIdentity(this.objectStoreId, requiredCi, (Id)pi.defaultValue, dbContext);
                    pi.defaultValue = orb;
                }

                // decide whether property returns an abstract object class
                pi.hasAbstractRequiredClass = false;
                // These properties count as abstract references whatever their required class is.
                if (pi.getPrimaryId().equals(Constants.Prop_Head) ||
                    pi.getPrimaryId().equals(Constants.Prop_SubscriptionTarget) ||
                    pi.getPrimaryId().equals(Constants.Prop_ControllingObject) ||
                    pi.getPrimaryId().equals(Constants.Prop_AnnotatedObject) ||
                    pi.getPrimaryId().equals(Constants.Prop_DestinationRepository) ||
                    pi.getPrimaryId().equals(Constants.Prop_HeldObject))
                {
                    pi.hasAbstractRequiredClass = true;
                }
                else
                {
                    // Otherwise abstract only for a single-valued, non-volatile property whose
                    // required class is EngineObject, Containable or Subscribable.
                    if (pi.requiredClass != null &&
                        !pi.isVolatile &&
                        pi.cardinality == Cardinality.SINGLE &&
                        isAbstractClass(pi.requiredClass))
                    {
                        pi.hasAbstractRequiredClass = true;
                    }
                    else
                    {
                        // SourceObject of replication journal entries and index requests
                        // is also treated as an abstract object reference
                        if (pi.getPrimaryId().equals(Constants.Prop_SourceObject) &&
                            (ci.getClassId().equals(Constants.Class_ReplicationJournalEntry) ||
                            ci.getClassId().equals(Constants.Class_CmIndexRequest) ||
                            ci.getClassId().equals(Constants.Class_CmTextSearchIndexRequest) ||
                            ci.getClassId().equals(Constants.Class_CmVerityIndexRequest)))
                        {
                            pi.hasAbstractRequiredClass = true;
                        }
                    }
                }
            } // if we are an object type property

        } // for each property in ci

        // make the logical Name property use the storage of the class's name property
        int indexOfNameProp = ci.getIndexOfNameProperty();
        // This is the last step, so returning early skips only the Name storage mapping.
        if (indexOfNameProp < 0) return;        // name property doesn't exist
        PropertyInfo propName = ci.getPropertyInfoNoError("Name");
        if (propName == null) return;      // no name propert at all.
        PropertyInfo physName = ci.getPropertyInfo(indexOfNameProp);
        // warn about conflicting storage only for classes not yet complete
        boolean alreadyDone = ci.isComplete;
        if (!alreadyDone)
        {
            if (propName.tableName != null && !propName.tableName.equals(physName.tableName))
            {
                logLoadWarning("Table of name property redefined for class " +
                               ci.getSymbolicClassName() + " not null (" + propName.tableName +
                               "/" + physName.tableName + ")");
            }
            if (propName.columnId != null && !propName.columnId.equals(physName.columnId))
            {
                logLoadWarning("Column id of name property redefined for class " +
                               ci.getSymbolicClassName() + " not null (" + propName.columnId +
                               "/" + physName.columnId + ")");
            }
            if (propName.columnName != null && !propName.columnName.equals(physName.columnName))
            {
                logLoadWarning("Column name of name property redefined for class " +
                               ci.getSymbolicClassName() + " not null (" + propName.columnName +
                               "/" + physName.columnName + ")");
            }
        }
        // The Name property always takes the physical name property's table, column name and
        // column id, overwriting whatever it had.
        propName.tableName = physName.tableName;
        propName.columnName = physName.columnName;
        propName.columnId = physName.columnId;
    }

    /**
     * Checks the passed ID to see if it is one of a number of abstract classes
     * which do not have corresponding objects stored in the database, such as
     * EngineObject, Containable and so forth.
     */
    public boolean isAbstractClass(Id classId)
    {
        // A null class id is never abstract.
        if (classId != null)
        {
            return classId.equals(Constants.Class_EngineObject) ||
                    classId.equals(Constants.Class_Containable) ||
                    classId.equals(Constants.Class_Subscribable);
        }
        return false;
    }

    /**
     * sets special internal flags such as validSubclassProperty on the root
     * classes and on Subscribable and Containable.
     */
    private void setManualFlags()
    {
        // we do them for each root class
        for (int i = 0; i < numRootClasses; i++)
        {
            setManualFlags(rootClassInfo[i]);
        }
        // we also always do Subscribable
        setManualFlags(getCachedClassInfoById(Constants.Class_Subscribable));
        // we also always do Containable
        setManualFlags(getCachedClassInfoById(Constants.Class_Containable));
    }

    /**
     * Clears hasValidSubclassProperties on the given class and sets it on each
     * of its direct subclasses. Throws if the class is in the DB or allows subclasses.
     */
    private void setManualFlags(ClassInfo ci)
    {
        // Cleared before the check, so a class that throws is left with the flag cleared.
        ci.hasValidSubclassProperties = false;
        if (ci.isInDB() || ci.allowsSubclasses)
        {
            // Classes handled here must be neither stored in the DB nor open to subclasses;
            // otherwise loading stops with METADATA_RETRIEVE_ABOVE_ROOT_IN_DB.
            throw new EngineRuntimeException(ExceptionCode.METADATA_RETRIEVE_ABOVE_ROOT_IN_DB,
                                             ci.aasymbolicClassName);
        }
        else
        {
            // Only direct subclasses are marked; deeper descendants are not touched here.
            for (int i = 0; i < ci.getNumSubClasses(); i++)
            {
                ClassInfo sci = getCachedClassInfoById(ci.getSubClassId(i));
                sci.hasValidSubclassProperties = true;
            }
        }
    }
}
