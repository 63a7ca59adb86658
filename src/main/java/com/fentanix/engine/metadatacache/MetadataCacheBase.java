package com.fentanix.engine.metadatacache;

import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.CaseInsensitiveMap;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.init.SupportedLocales;
import com.fentanix.engine.util.Logger;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/**
 * Common base of the metadata caches.
 */
public abstract class MetadataCacheBase
    implements Serializable
{
    private static final Logger logger = Logger.getLogger(
        MetadataCacheBase.class, SubSystem.MetaDataCache);

    /**
     * If true, check whether the object store metadata is stale when a
     * class lookup fails.
     */
    private static final boolean retryStaleMetadata = ConfigValueLookup.getValueAsBoolean(
       "com.fentanix.engine.RetryStaleMetadata", true);


    /**
     * All the choice value lists in the metadata cache for this object store,
     * stored by ID.
     */
    protected HashMap cvlById = new HashMap();

    /**
     * The epoch identifier of this metadata cache.
     */
    protected Id epochId = null;

    /**
     * For every supported locale, the case-insenstive name-to-ClassInfo lookup
     */
    private CaseInsensitiveMap[] localeToDisplayNameMaps;

    /**
     * Returns null if the class is not found.
     */
    protected abstract ClassInfo getClassInfoNoError(Id classId, String classNameOrId);

    /**
     * Get the number of local caches
     *
     */
    public abstract int getNumStores();

    /**
     * Get the cached store by index, limited by numStores()
     *
     * @param storeIndex The index to nth element.
     * @return The metadata store
     */
    public abstract ObjectStoreCache getStore( final int storeIndex);

    /**
     * Get the ids of all classes in the cache.
     *
     * @return The class ids
     */
    public abstract Id[] getAllClassIds();


    /**
     * Dump the cache contents as XML.
     */
    protected abstract StringBuffer dumpCacheXML(
        boolean dumpProps);

    /**
     * Default constuctor
     */
    protected MetadataCacheBase()
    {
        String[] localesSupported = SupportedLocales.localesSupported();
        // There is one slot per supported locale. Every slot stays null until the first
        // display-name search in that locale builds its map.
        localeToDisplayNameMaps = new CaseInsensitiveMap[localesSupported.length];

    }

    /**
     * For search, the application has the class-displayname but not the internal class-name.
     * We have to search (case-insensitive) to find the class ID.
     * This routine always searches the current locale, constructing a map of class-displayname to classinfo,
     * for all classes that are searchable in the current locale.
     * <br>
     * @param strDisplay The class display name to lookup
     * @return The class information
     */
    public ClassInfo getSearchableClassInfoByDisplayName(String strDisplay)
    {
        // The operative locale index picks both the per-locale map and, further down, the display
        // name inside each class's name array. So a class's display-name array must be in the same
        // order as the supported-locale list that sized the map array.
        int localeIndex = CallState.getCallContext().getExecutionValues().getOperativeLocaleIndex();

        // Each locale's map is built on the first lookup in that locale and then reused unchanged.
        // Later calls never rescan the classes.
        CaseInsensitiveMap displayNameToClass = localeToDisplayNameMaps[localeIndex];
        if (displayNameToClass == null)
        {
            displayNameToClass = new CaseInsensitiveMap();

            // Every class in the cache is scanned once per locale. Only searchable classes go into
            // the map.
            Id[] classIds = this.getAllClassIds();
            for (int j = 0; j < classIds.length; j++)
            {
                ClassInfo ci = this.getClassInfo(classIds[j]);
                if (ci != null)
                {
                    // if active in this locale, add by the current display name
                    if (ci.isSearchable())
                    {
                        LocaleString[] lss = ci.getDisplayNames();
                        // The map is case-insensitive, so two searchable classes whose display
                        // names differ only in case share one key. The class that comes later in
                        // getAllClassIds() replaces the earlier one.
                        displayNameToClass.put(lss[localeIndex].text, ci);
                    }
                }
            }
            // The map is stored only after it has been fully built. A lookup in the same locale
            // sees either no map or a complete one.
            localeToDisplayNameMaps[localeIndex] = displayNameToClass;
        }

        // Returns null when no searchable class has this display name in the operative locale.
        return (ClassInfo)displayNameToClass.get(strDisplay);
    }


    /**
     * Returns an array of the supertype name of this class. The first
     * element is the name of the direct supertype of the class, the last
     * element is the name of the topmost supertype reached.
     *
     * @param ci The class information for which the superclass information
     *          is to be returned
     * @return  symbolic class names of the superclasses
     */
    public String[] getSuperClassNames(ClassInfo ci)
    {
        // Return the cached names if already computed
        if (ci.superclassNames != null)
        {
            return ci.superclassNames;
        }

        ClassInfo startCi = ci;
        // getNumSuperClasses() is only an upper bound. The walk stops at the first static class it
        // reaches, so fewer names may be filled and the array is trimmed below. Example: C extends
        // B extends A, with B static. The array has room for 2, one name ("B") is filled, and the
        // result is {"B"}.
        String[] nameAry = new String[ci.getNumSuperClasses()];
        int i = 0;

        // loop over superclass infos until there is no superclass
        // or a static class is reached
        while ((ci.getSuperClassId() != null) && (!ci.isStatic()))
        {
            // getClassInfo throws rather than returning null. A missing superclass ends the walk
            // with E_BAD_CLASSID or METADATA_STALE_CACHE.
            ci = getClassInfo(ci.getSuperClassId());
            nameAry[i] = ci.getSymbolicClassName();
            i++;
        }

        // Only copy into Names
        String[] nameAry2 = new String[i];

        for (int j = 0; j < i; j++)
        {
            nameAry2[j] = nameAry[j];
        }

        // Only the starting class caches the result, and later calls hand back this same array
        // instance. Callers must not modify it.
        startCi.superclassNames = nameAry2;
        return nameAry2;
    }

    /**
     * Returns an array of the supertype name of this class. The first
     * element is the name of the direct supertype of the class, the last
     * element is the name of the topmost supertype reached.
     *
     * @param classNameOrId The class for which the superclass names are
     *                      to be returned
     * @return  symbolic class names of the superclasses
     */
    public String[] getSuperClassNames(String classNameOrId)
    {
        ClassInfo ci = getClassInfo(classNameOrId);
        return getSuperClassNames(ci);
    }

    /**
     * Returns an array of the id of this class. The first
     * element is the id of the direct superclass, the last element
     * is the id of the topmost superclass reached.
     *
     * @param ci The class for which the superclass ids are
     *          to be returned
     * @return  ids of the superclasses
     */
    public Id[] getSuperClassIds(ClassInfo ci)
    {
        // This is the same walk as getSuperClassNames, with the same stop at a static class. The
        // ids are not cached, so each call walks the chain again.
        Id[] idAry = new Id[ci.getNumSuperClasses()];
        int i = 0;

        // loop over superclass infos until there is no superclass
        // or a static class is reached
        while ((ci.getSuperClassId() != null) && (!ci.isStatic()))
        {
            ci = getClassInfo(ci.getSuperClassId());
            idAry[i] = ci.getClassId();
            i++;
        }

        // Only copy into Ids
        Id[] idAry2 = new Id[i];

        for (int j = 0; j < i; j++)
        {
            idAry2[j] = idAry[j];
        }

        return idAry2;
    }

    /**
     * Returns the ClassInfo for the specified class.
     *
     * @param classId The id of the class for which the
     *      <code>ClassInfo</code> is to be returned
     * @return class information
     */
    public ClassInfo getClassInfo(Id classId)
    {
        //
        // Look up without error, then throw if the CI is not found.
        //
        ClassInfo ci = getClassInfoNoError(classId, null);

        if (ci == null)
        {
            // With throwIfNotStale set, determineBadClassRetry always throws. So this method never
            // returns null.
            determineBadClassRetry(classId.toString(), true);
        }
        return ci;
    }

    /**
     * Returns the ClassInfo for a symbolic name or an id string, and never returns null. A miss
     * throws METADATA_STALE_CACHE or E_BAD_CLASSID.
     */
    public ClassInfo getClassInfo(String classNameOrId)
    {
        //
        // If passed an ID, treat as an ID -- else treat as a name.
        // There is no way a class could have a name looking like an ID and have it be interpreted as its symbolic name
        //
        Id id = Id.asIdOrNull(classNameOrId);
        ClassInfo ci;
        // A string that parses as an Id is looked up only by id and is never tried as a symbolic
        // name.
        if (id != null)
        {
            ci = getClassInfoNoError(id, null);
        }
        else
        {
            ci = getClassInfoNoError(null, classNameOrId);
        }

        if (ci == null)
        {
            determineBadClassRetry(classNameOrId, true);
        }

        return ci;
    }

    /**
     * Try to determine if the version of metadata used is stale and retry the
     * operation.
     * <br>
     * This should be called every time there is a failure to find a requested classinfo in
     * an existing md cache.
     * <br>
     * @param classNameOrId The name/id of the class for which information was being requested.
     * @param throwIfNotStale If true, throw the normal BadClassId error if the OS is determined to be not stale.
     */
    public void determineBadClassRetry(String classNameOrId, boolean throwIfNotStale)
    {
        // A lookup miss is reported as stale metadata only when all of these hold: the cache is an
        // ObjectStoreCache, it is not the GCD's cache (store id ZERO_ID), the domain has more than
        // one server instance, and ObjectStoreCache.checkCache reports the store. In every other
        // case the miss falls through to the plain bad-class error.
        if (retryStaleMetadata && this instanceof ObjectStoreCache)
        {
            ObjectStoreCache osc = (ObjectStoreCache) this;

            //
            // The lookup failure is only considered to be caused by stale metadata
            // if there are multiple server instances in the domain and the cache
            // check reports the store.  Only do this if the current MD is not for the GCD.
            //
            if (!osc.getObjectStoreId().equals(Id.ZERO_ID))
            {
                // This reads the server instances recorded in the GCD on every lookup miss that
                // reaches this point.
                List si = GCDHelper.getRootedCollection(0L, GCDObjectType.SERVER_INSTANCES, GCDObjectType.SERVER_INSTANCE);
                if (si.size() > 1 && ObjectStoreCache.checkCache(osc.getObjectStoreId()))
                {
                    // The store id is used as the name in the error whenever the GCD has no object
                    // for the store.
                    String osName = osc.getObjectStoreId().toString();
                    GCDObject osObj = GCDHelper.getObjectNoError(osc.getObjectStoreId());
                    if (osObj != null)
                    {
                        osName = GCDHelper.getName(osObj);
                    }
                    // The stale-cache error is thrown whatever throwIfNotStale says. A false value
                    // only suppresses the plain E_BAD_CLASSID below.
                    throw new EngineRuntimeException(ExceptionCode.METADATA_STALE_CACHE, new Object[] { osName },
                                                     ExceptionContext.METADATA_CLASS_NOT_FOUND, new Object[] { classNameOrId});
                }
            }
        }

        //
        // Not stale -- just throw bad classid
        //
        if (throwIfNotStale)
        {
            // The trace names the cache instance used for the failed lookup, so a wrong-store
            // lookup can be told apart from a missing class.
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("determineBadClassRetry: Used osc (" + this + ") for lookup of " + classNameOrId);
            }
            throw new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, classNameOrId);
        }
    }


    /**
     * Returns null if the class is not found.
     */
    public ClassInfo getClassInfoNoError(Id classId)
    {
        return getClassInfoNoError(classId, null);
    }

    /**
     * Returns null if the class is not found.
     */
    public ClassInfo getClassInfoNoError(String classNameOrId)
    {
        //
        // If passed an ID, treat as an ID -- else treat as a name.
        // There is no way a class could have a name looking like an ID and have it be interpreted as its symbolic name
        //
        Id id = Id.asIdOrNull(classNameOrId);
        ClassInfo ci;
        if (id != null)
        {
            ci = getClassInfoNoError(id, null);
        }
        else
        {
            ci = getClassInfoNoError(null, classNameOrId);
        }

        return ci;
    }

    /**
     * Returns the current epochId.
     */
    public Id getEpochId()
    {
        return epochId;
    }

    /**
     * This method adds a new alias for a property to a PropertyInfo and
     * also to the ClassInfo.
     *
     * @param ci The class info for which this aliased information is to be set
     * @param pi The property information for this property
     * @param aliasId The alias ID
     * @throws EngineRuntimeException If the alias is already used by another property of the class
     * @return Always true
     */
    protected static boolean addPropertyAlias(ClassInfo ci, PropertyInfo pi, Id aliasId)
    {
        // Already aliased -- nothing to do
        for (int i = 0; i < pi.getNumAliasIds(); i++)
        {
            // An alias this property already has is accepted again without touching the class.
            // This makes repeated calls with the same alias harmless.
            if (pi.getAliasId(i).equals(aliasId))
            {
                return true;
            }
        }

        // The duplicate check runs before any change, so a rejected alias leaves both the property
        // and the class unchanged.
        if (ci.getPropertyInfoNoError(aliasId) != null)
        {
            throw new EngineRuntimeException(ExceptionCode.METADATA_DUP_PROP_ALIAS, new Object[] { aliasId.toString(), pi.getSymbolicPropertyName() });
        }

        // The alias is recorded on the property first and then registered on the class, so that
        // the alias id resolves to this PropertyInfo.
        pi.addAliasId(aliasId);
        ci.addAliasedPropertyInfo(aliasId, pi);

        return true;
    }

    /**
     * Appends one XML element for the class, then its properties if dumpProps is set, then each
     * subclass nested one level deeper. The recursion depth equals the depth of the class
     * hierarchy below ci.
     */
    protected void dumpClassXML(StringBuffer sb, ClassInfo ci, int level, boolean dumpProps)
    {
        // Lookup the superclass's ClassInfo, if there is one
        ClassInfo superCi = null;
        if (ci.getSuperClassId() != null)
        {
            // The NoError lookup keeps a missing superclass from aborting the dump. Properties are
            // then written in full, with no inherited comparison.
            superCi = getClassInfoNoError(ci.getSuperClassId());
        }

        printIndent(sb, level);
        prt(sb, "<" + ci.getSymbolicClassName()); // class-start
        prt(sb, " IsDependent=\""+ (ci.isDependent() ? "T" : "F") + "\"");
        prt(sb, " HasRootDefinition=\""+ (ci.hasRootClassDefinition ? "T" : "F") + "\"");
        prt(sb, " AllowsSubclasses=\""+ (ci.isAllowsSubclasses() ? "T" : "F") + "\"");
        prt(sb, " Persistent=\""+ (ci.isPersistentClass() ? "T" : "F") + "\"");
        prt(sb, " FromDB=\""+ (ci.isLoadedFromDB ? "T" : "F") + "\"");
        prt(sb, " Searchable=\""+ (ci.isSearchable() ? "T" : "F") + "\"");
        prt(sb, " ClassDefClass=\""+  ci.classDefClass + "\"");
        prt(sb, " Hidden=\""+ (ci.isHiddenClass() ? "T" : "F") + "\"");
        prt(sb, " SupportsSubclasses=\""+ (ci.isSupportsSubclasses() ? "T" : "F") + "\"");
        prt(sb, " SupportsDescendantProps=\""+ (ci.isSupportsDescendantProps() ? "T" : "F") + "\"");
        prt(sb, " SupportsIsMarkedForDeletion=\""+ (ci.supportsIsMarkedForDeletion() ? "T" : "F") + "\"");
        prt(sb, " UserCreatable=\""+ (ci.isUserCreatable() ? "T" : "F") + "\"");
        prt(sb, " ClassId=\""+ ci.getClassId().toString() + "\"");
        prt(sb, " Static=\""+  (ci.isStatic() ? "T" : "F") + "\"");
        prt(sb, " TableName=\""+ ci.getTableName() + "\"");
        prt(sb, " IsReposObj=\""+ (ci.isRepositoryObject() ? "T" : "F") + "\"");
        // Only the first locale's display name is written.
        prt(sb, " DisplayName=\""+ ((ci.getDisplayNames() != null) ? ci.getDisplayNames()[0].text : "(null)") + "\"");
        prt(sb, " ObjectType=\""+ ci.getIdmObjectType() + "\"");
        prt(sb, " NameIdx=\""+ ci.getIndexOfNameProperty() + "\"");

        if (ci.getNumAliasIds() > 1)
        {
            prt(sb, " AliasIds=\"");
            // The alias at index 0 is not written. Because more than one alias is required to get
            // here, at least one id and its comma are appended before the trim.
            for (int i=1; i < ci.getNumAliasIds(); i++)       // start at 1 because 0 is just "here"
            {
                sb.append(ci.getAliasId(i).toString());
                sb.append(",");
            }
            sb.setLength(sb.length() - 1);           // shorten to remove last comma
            prt(sb, "\"");
        }

        if (ci.scopeClassInfos != null)
        {
            prt(sb, " MergedClasses=\"");
            for(int i=0; i<ci.scopeClassInfos.length; i++)
            {
                prt(sb, (ci.scopeClassInfos[i] == null) ? "null" : ci.scopeClassInfos[i].aasymbolicClassName);
                prt(sb, ",");
            }
            sb.setLength(sb.length() - 1);           // shorten to remove last comma
            prt(sb, "\"");
        }

        // The element stays open only when children can follow. This condition must match the
        // closing-tag test below, or the XML will be unbalanced.
        if (dumpProps || ci.getNumSubClasses() > 0)
        {
            prt(sb, ">");   // class-end
        }
        else
        {
            prt(sb, "/>");  // class-compact
        }

        for (int i=0; i< ci.getNumProperties() && dumpProps; i++)
        {
            PropertyInfo pi = ci.getPropertyInfo(i);

            // Find the PropertyInfo in the superclass, if there is a superclass
            PropertyInfo superPi = null;
            // If no superclass property matches, j ends at the superclass's property count and
            // superPi stays null, so the property is written in full. Without a superclass, j
            // stays 0.
            int j = 0;
            if (superCi != null)
            {
                for (; j < superCi.getNumProperties(); j++)
                {
                    PropertyInfo testPi = superCi.getPropertyInfo(j);
                    // The superclass property is matched by symbolic name, ignoring case, not by
                    // position.
                    if (testPi.getSymbolicPropertyName().equalsIgnoreCase(pi.getSymbolicPropertyName()))
                    {
                        superPi = testPi;
                        break;
                    }
                }
            }

            dumpPropertyXML(sb, i, pi, j, superPi, level+1);
        }

        for (int i=0; i< ci.getNumSubClasses(); i++)
        {
            // A subclass id with no cached ClassInfo is skipped instead of failing the dump.
            ClassInfo subCi = getClassInfoNoError(ci.getSubClassId(i));
            if (subCi != null)
            {
                dumpClassXML(sb, subCi, level+1, dumpProps);
            }
        }

        if (dumpProps || ci.getNumSubClasses() > 0)
        {
            printIndent(sb, level);
            prt(sb, "</" + ci.getSymbolicClassName() + ">");   // class-close
        }


    }


    /**
     * Writes one property element. For an inherited property it writes only the attributes that
     * differ from the superclass copy. A default value containing XML-special characters goes into
     * a CDATA child element instead of an attribute.
     */
    protected void dumpPropertyXML(StringBuffer sb, int propIndex, PropertyInfo pi, int superPropIndex, PropertyInfo superPis, int level)
    {
        //
        // Handle the default-value special case
        // The problem is that the default value may contain special characters that are illegal within
        //  an XML attribute value.  The complicated fix is to put the default value in a CDATA element.
        //
        boolean defStrNeedCdata = false;
        // A null default becomes the string "null". It contains none of the checked characters, so
        // it is written as the attribute value "null".
        String defStr = "" + pi.getDefaultValue();

        // Any of = " < & > sends the default to the CDATA child instead of an attribute.
        if (defStr.indexOf('=') >= 0 || defStr.indexOf('\"') >= 0 || defStr.indexOf('<') >= 0 || defStr.indexOf('&') >= 0 || defStr.indexOf('>') >= 0)
        {
            defStrNeedCdata = true;
        }

        //
        // If the superclass has the property, only the attributes that differ are emitted.
        //
        if (superPis != null)
        {
            // When the property matches its superclass copy in position and in every attribute
            // listed here, nothing at all is written for it.
            if (
                (propIndex == superPropIndex) &&
                (pi.getCardinality() == superPis.getCardinality()) &&
                (eql(pi.getColumnName(), superPis.getColumnName())) &&
                (pi.getDataType() == superPis.getDataType()) &&
                (eql(pi.getDefaultValue(), superPis.getDefaultValue())) &&
                (pi.getDeletionAction() == superPis.getDeletionAction()) &&
                (eql(pi.getIdCvl(), superPis.getIdCvl())) &&
                (eql(pi.getMaximumLength(), superPis.getMaximumLength())) &&
                (eql(pi.getMaximumValue(), superPis.getMaximumValue())) &&
                (eql(pi.getMinimumValue(), superPis.getMinimumValue())) &&
                (pi.getNumAliasIds() == superPis.getNumAliasIds()) &&
                (eql(pi.getReflectiveProp(), superPis.getReflectiveProp())) &&
                (pi.getRequiredAccess() == superPis.getRequiredAccess()) &&
                (eql(pi.getRequiredClass(), superPis.getRequiredClass())) &&
                (eql(pi.getPrimaryId(), superPis.getPrimaryId())) &&
                (pi.getSecurityPropagation() == superPis.getSecurityPropagation()) &&
                (pi.getSettability() == superPis.getSettability()) &&
                (eql(pi.getSymbolicPropertyName(), superPis.getSymbolicPropertyName())) &&
                (eql(pi.getTableName(), superPis.getTableName())) &&
                (pi.hasAbstractRequiredClass() == superPis.hasAbstractRequiredClass()) &&
                (pi.isCopyToReservation() == superPis.isCopyToReservation()) &&
                (pi.isDynamicSystemProp() == superPis.isDynamicSystemProp()) &&
                (pi.isHidden() == superPis.isHidden()) &&
                (pi.isListIsSet() == superPis.isListIsSet()) &&
                (pi.isNameProperty() == superPis.isNameProperty()) &&
                (pi.isOrderable() == superPis.isOrderable()) &&
                (pi.persistenceType() == superPis.persistenceType()) &&
                (pi.isQueryable() == superPis.isQueryable()) &&
                (pi.isSelectable() == superPis.isSelectable()) &&
                (pi.isStatic() == superPis.isStatic()) &&
                (pi.isValueRequired() == superPis.isValueRequired()) &&
                (pi.isVolatile() == superPis.isVolatile()) &&
                (pi.isAllowsForeignObject() == superPis.isAllowsForeignObject()) &&
                (pi.getCbrPropagationType() == superPis.getCbrPropagationType())
                )
            {
                // Nothing to do, since the two properties are the same
                return;
            }

            printIndent(sb, level);
            prt(sb, "<" + pi.getSymbolicPropertyName()); // property-start
            // INHERITED="T" marks an element that carries only the attributes differing from the
            // superclass.
            prt(sb, " INHERITED=\"T\"");
            // Index appears only when the property sits at a different position than in the
            // superclass.
            if (propIndex != superPropIndex)
            {
                prt(sb, " Index=\""+ propIndex + "\"");
            }
            if (pi.getDataType() != superPis.getDataType())
            {
                prt(sb, " DataType=\""+ dataTypeAsString(pi.getDataType()) + "\"");
            }
            if (pi.getCardinality() != superPis.getCardinality())
            {
                prt(sb, " Cardinality=\""+ cardinalityAsString(pi.getCardinality()) + "\"");
            }
            if (!eql(pi.getRequiredClass(), superPis.getRequiredClass()))
            {
                prt(sb, " RequiredClass=\"" + pi.getRequiredClass() + "\"");
            }
            if (!eql(pi.getColumnName(), superPis.getColumnName()))
            {
                prt(sb, " ColumnName=\"" + pi.getColumnName() + "\"");
            }
            if (!eql(pi.getDefaultValue(), superPis.getDefaultValue()))
            {
                // A differing default that needs CDATA is left out here and written as the child
                // element further down.
                if (!defStrNeedCdata)
                {
                    prt(sb, " DefaultValue=\"" + pi.getDefaultValue() + "\"");
                }
            }
            if (pi.getDeletionAction() != superPis.getDeletionAction())
            {
                prt(sb, " DeletionAction=\"" + pi.getDeletionAction() + "\"");
            }
            if (!eql(pi.getIdCvl(), superPis.getIdCvl()))
            {
                prt(sb, " IdCvl=\"" + pi.getIdCvl() + "\"");
            }
            if (!eql(pi.getMaximumLength(), superPis.getMaximumLength()))
            {
                prt(sb, " MaximumLength=\"" + pi.getMaximumLength() + "\"");
            }
            if (!eql(pi.getMaximumValue(), superPis.getMaximumValue()))
            {
                prt(sb, " MaximumValue=\"" + pi.getMaximumValue() + "\"");
            }
            if (!eql(pi.getMinimumValue(), superPis.getMinimumValue()))
            {
                prt(sb, " MinimumValue=\"" + pi.getMinimumValue() + "\"");
            }
            if (pi.getNumAliasIds() != superPis.getNumAliasIds())
            {
                prt(sb, " NumAliasIds=\"" + pi.getNumAliasIds() + "\"");
            }
            if (!eql(pi.getPrimaryId(), superPis.getPrimaryId()))
            {
                prt(sb, " PrimaryId=\"" + pi.getPrimaryId() + "\"");
            }
            if (!eql(pi.getReflectiveProp(), superPis.getReflectiveProp()))
            {
                prt(sb, " ReflectiveProp=\"" + pi.getReflectiveProp() + "\"");
            }
            if (pi.getRequiredAccess() != superPis.getRequiredAccess())
            {
                prt(sb, " RequiredAccess=\"" + pi.getRequiredAccess() + "\"");
            }
            if (pi.getSecurityPropagation() != superPis.getSecurityPropagation())
            {
                prt(sb, " SecurityPropagation=\"" + pi.getSecurityPropagation() + "\"");
            }
            if (pi.getSettability() != superPis.getSettability())
            {
                prt(sb, " Settability=\"" + pi.getSettability() + "\"");
            }
            if (!eql(pi.getTableName(), superPis.getTableName()))
            {
                prt(sb, " TableName=\"" + pi.getTableName() + "\"");
            }
            if (pi.hasAbstractRequiredClass() != superPis.hasAbstractRequiredClass())
            {
                prt(sb, " hasAbstractRequiredClass=\"" + pi.hasAbstractRequiredClass() + "\"");
            }
            if (pi.isCopyToReservation() != superPis.isCopyToReservation())
            {
                prt(sb, " CopyToReservation=\"" + (pi.isCopyToReservation() ? "T" : "F") + "\"");
            }
            if (pi.isDynamicSystemProp() != superPis.isDynamicSystemProp())
            {
                prt(sb, " DynamicSystemProp=\""+ (pi.isDynamicSystemProp() ? "T" : "F") + "\"");
            }
            if (pi.isHidden() != superPis.isHidden())
            {
                prt(sb, " Hidden=\""+ (pi.isHidden() ? "T" : "F") + "\"");
            }
            if (pi.isListIsSet() != superPis.isListIsSet())
            {
                prt(sb, " ListIsSet=\"" + (pi.isListIsSet() ? "T" : "F") + "\"");
            }
            if (pi.isNameProperty() != superPis.isNameProperty())
            {
                prt(sb, " NameProperty=\""+ (pi.isNameProperty() ? "T" : "F") + "\"");
            }
            if (pi.isOrderable() != superPis.isOrderable())
            {
                prt(sb, " Orderable=\"" + (pi.isOrderable() ? "T" : "F") + "\"");
            }
            if (pi.persistenceType() != superPis.persistenceType())
            {
                prt(sb, " PersistenceType=\"" + persistenceTypeAsString(pi.persistenceType()) + "\"");
            }
            if (pi.isQueryable() != superPis.isQueryable())
            {
                prt(sb, " Queryable=\"" + (pi.isQueryable() ? "T" : "F") + "\"");
            }
            if (pi.isSelectable() != superPis.isSelectable())
            {
                prt(sb, " Selectable=\"" + (pi.isSelectable() ? "T" : "F") + "\"");
            }
            if (pi.isStatic() != superPis.isStatic())
            {
                prt(sb, " Static=\"" + (pi.isStatic() ? "T" : "F") + "\"");
            }
            if (pi.isValueRequired() != superPis.isValueRequired())
            {
                prt(sb, " ValueRequired=\"" + (pi.isValueRequired() ? "T" : "F") + "\"");
            }
            if (pi.isVolatile() != superPis.isVolatile())
            {
                prt(sb, " Volatile=\""+ (pi.isVolatile() ? "T" : "F") + "\"");
            }
            if (pi.isAllowsForeignObject() != superPis.isAllowsForeignObject())
            {
                prt(sb, " AllowsForeignObject=\"" + (pi.isAllowsForeignObject() ? "T" : "F") + "\"");
            }
            if (pi.getCbrPropagationType() != superPis.getCbrPropagationType())
            {
                prt(sb, " CbrPropagationType=\"" + pi.getCbrPropagationType() + "\"");
            }
        }
        else
        {
            printIndent(sb, level);
            prt(sb, "<" + pi.getSymbolicPropertyName()); // property-start
            prt(sb, " Index=\""+ propIndex + "\"");
            prt(sb, " DataType=\""+ dataTypeAsString(pi.getDataType()) + "\"");
            prt(sb, " Cardinality=\""+ cardinalityAsString(pi.getCardinality()) + "\"");
            prt(sb, " RequiredClassName=\"" + pi.getRequiredClass() + "\"");
            prt(sb, " ColumnName=\"" + pi.getColumnName() + "\"");
            if (!defStrNeedCdata)
            {
                prt(sb, " DefaultValue=\"" + pi.getDefaultValue() + "\"");
            }
            prt(sb, " DeletionAction=\"" + pi.getDeletionAction() + "\"");
            prt(sb, " IdCvl=\"" + pi.getIdCvl() + "\"");
            prt(sb, " MaximumLength=\"" + pi.getMaximumLength() + "\"");
            prt(sb, " MaximumValue=\"" + pi.getMaximumValue() + "\"");
            prt(sb, " MinimumValue=\"" + pi.getMinimumValue() + "\"");
            prt(sb, " NumAliasIds=\"" + pi.getNumAliasIds() + "\"");
            prt(sb, " PrimaryId=\"" + pi.getPrimaryId() + "\"");
            prt(sb, " ReflectiveProp=\"" + pi.getReflectiveProp() + "\"");
            prt(sb, " RequiredAccess=\"" + pi.getRequiredAccess() + "\"");
            prt(sb, " RequiredClass=\"" + pi.getRequiredClass() + "\"");
            prt(sb, " SecurityPropagation=\"" + pi.getSecurityPropagation() + "\"");
            prt(sb, " Settability=\"" + pi.getSettability() + "\"");
            prt(sb, " TableName=\"" + pi.getTableName() + "\"");
            prt(sb, " hasAbstractRequiredClass=\"" + pi.hasAbstractRequiredClass() + "\"");
            prt(sb, " CopyToReservation=\"" + (pi.isCopyToReservation() ? "T" : "F") + "\"");
            prt(sb, " DynamicSystemProp=\""+ (pi.isDynamicSystemProp() ? "T" : "F") + "\"");
            prt(sb, " Hidden=\""+ (pi.isHidden() ? "T" : "F") + "\"");
            prt(sb, " ListIsSet=\"" + (pi.isListIsSet() ? "T" : "F") + "\"");
            prt(sb, " NameProperty=\""+ (pi.isNameProperty() ? "T" : "F") + "\"");
            prt(sb, " Orderable=\"" + (pi.isOrderable() ? "T" : "F") + "\"");
            prt(sb, " PersistenceType=\"" + persistenceTypeAsString(pi.persistenceType()) + "\"");
            prt(sb, " Queryable=\"" + (pi.isQueryable() ? "T" : "F") + "\"");
            prt(sb, " Selectable=\"" + (pi.isSelectable() ? "T" : "F") + "\"");
            prt(sb, " Static=\"" + (pi.isStatic() ? "T" : "F") + "\"");
            prt(sb, " ValueRequired=\"" + (pi.isValueRequired() ? "T" : "F") + "\"");
            prt(sb, " Volatile=\""+ (pi.isVolatile() ? "T" : "F") + "\"");
            prt(sb, " AllowsForeignObject=\"" + (pi.isAllowsForeignObject() ? "T" : "F") + "\"");
            // As for classes, only the first locale's display name is written.
            prt(sb, " DisplayName=\""+ ((pi.getDisplayNames() != null) ? pi.getDisplayNames()[0].text : "(null)") + "\"");
            prt(sb, " CbrPropagationType=\"" + pi.getCbrPropagationType() + "\"");
        }

        if (pi.getNumAliasIds() > 1)
        {
            prt(sb, " AliasIds=\"");
            for (int i=1; i < pi.getNumAliasIds(); i++)       // start at 1 because 0 is just "here"
            {
                sb.append(pi.getAliasId(i).toString());
                sb.append(",");
            }
            sb.setLength(sb.length() - 1);           // shorten to remove last comma
            prt(sb, "\"");
        }

        if (pi.scopePropertyInfos != null)
        {
            prt(sb, " MergedProps=\"");
            for(int i=0; i<pi.scopePropertyInfos.length; i++)
            {
                prt(sb, (pi.scopePropertyInfos[i] == null) ? "null" : pi.scopePropertyInfos[i].aasymbolicPropertyName);
                prt(sb, ",");
            }
            sb.setLength(sb.length() - 1);           // shorten to remove last comma
            prt(sb, "\"");
        }

        // A CDATA default needs a child element, so the property element is opened and closed
        // explicitly instead of self-closing.
        if (defStrNeedCdata)
        {
            prt(sb, ">");   // property-end
            printIndent(sb, level+1);
            prt(sb, "<DefaultValue><![CDATA["+ pi.getDefaultValue() + "]]></DefaultValue>");
            printIndent(sb, level);
            prt(sb, "</" + pi.getSymbolicPropertyName() + ">");   // property-close
        }
        else
        {
            prt(sb, "/>");  // property-compact
        }

    }

    private String dataTypeAsString(int datatype)
    {
        String s;
        switch(datatype)
        {
        case 1:
            s = "Binary";
            break;

        case 2:
            s = "Bool";
            break;

        case 3:
            s = "Date";
            break;

        case 4:
            s = "Double";
            break;

        case 5:
            s = "Id";
            break;

        case 6:
            s = "Integer";
            break;

        case 7:
            s = "Object";
            break;

        case 8:
            s = "String";
            break;

        // Unknown codes are written with their number between question marks, e.g. 9 becomes
        // "?9?", so the dump never fails on a new type.
        default:
            s = "?" + datatype + "?";
            break;
        }
        return s;

    }

    private String cardinalityAsString(Cardinality card)
    {
        String s;
        // The switch is on the Cardinality's numeric value. Unknown values print as "?n?", the
        // same as the other converters.
        switch(card.getValue())
        {
        case 0:
            s = "Single";
            break;

        case 1:
            s = "Enum";
            break;

        case 2:
            s = "List";
            break;

        default:
            s = "?" + card.getValue() + "?";
            break;
        }
        return s;
    }

    private String persistenceTypeAsString(int persistenceType)
    {
        String s;
        switch(persistenceType)
        {
        case 0:
            s = "None";
            break;

        case 1:
            s = "Column";
            break;

        case 2:
            s = "Table";
            break;

        case 3:
            s = "Shared";
            break;

        // Unknown persistence types print as "?n?", e.g. 7 becomes "?7?".
        default:
            s = "?" + persistenceType + "?";
            break;
        }
        return s;
    }

    //
    // Debug helper routines
    //

    protected static boolean eql(Object obj1, Object obj2)
    {
        // if both objects are null, then they are equal
        if (   obj1 == null && obj2 == null)
        {
            // Null-safe equality: two nulls are equal, one null is unequal, and otherwise the
            // first object's equals() decides.
            return true;
        }

        // if only one of the objects is null, then they are NOT equal
        if (     (obj1 == null ? true : false)
              != (obj2 == null ? true : false) )
        {
            // At this point exactly one argument is null.
            return false;
        }

        // Use the equals() check of the object type
        return obj1.equals(obj2);

    }

    /**
     * Each element starts on a new line indented four spaces per level. For example, level 2 gives
     * a newline followed by 8 spaces.
     */
    protected static void printIndent(StringBuffer sb, int level)
    {
        prt(sb, "\n");
        for (int i=0; i < level; i++)
        {
            prt(sb, "    ");
        }
    }

    protected static void prt(StringBuffer sb, String msg)
    {
        sb.append(msg);
    }

}
