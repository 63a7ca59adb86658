/*
 * Persists content cache area objects into the GCD, adding cache-specific rules to the base GCD
 * persister. preExecuteChange picks up an optional test directory-structure override.
 * validatePropertyValue enforces minimum values and records the DirectoryStructure value.
 * updateProperty converts sizes to bytes and runs the CacheStatus clearing protocol, and
 * verifyProperties applies cross-property and root-directory checks. executeCreate then builds the
 * physical cache store from the recorded structure, while executeDelete refuses removal while any
 * cache configuration still refers to the area.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ContentCacheAreaImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.DirStruct;
import com.fentanix.engine.content.FileContentAreaCreator;
import com.fentanix.engine.content.cache.CacheUtil;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.retrieve.ContentCacheAreaClassRetriever;
import com.fentanix.engine.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Persist content cache area objects
 */
public class ContentCacheAreaPersister extends BaseGCDPersister
{
    /**
     * Property map used for persisting: a copy of the retriever's map in which the CACHE_STATUS
     * entry is rebuilt with a null second argument and every other entry is shared as is;
     * CacheStatus writes are handled by name in updateProperty.
     */
    private final static Map GCDProperties = new HashMap();
    static
    {
        // Copy the retriever property map, remapping the CacheStatus property.
        Iterator iter = ContentCacheAreaClassRetriever.GCDProperties.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry entry = (Map.Entry) iter.next();
            String name = (String) entry.getKey();
            GCDHelper.GCDProperty gprop = (GCDHelper.GCDProperty) entry.getValue();
            if (gprop.getAttributeId() == GCDAttributeId.CACHE_STATUS)
            {
                GCDProperties.put(name, new GCDHelper.GCDProperty(GCDAttributeId.CACHE_STATUS, null));
            } else
            {
                GCDProperties.put(name, gprop);
            }
        }
    }
    private static final Logger logger = Logger.getLogger(ContentCacheAreaPersister.class,
            SubSystem.Engine);
    /**
     * Internal property used to override the cache directory structure to use for testing.
     */
    private static final String PSEUDO_PROP_TEST_DIRSTRUCT_OVERRIDE = "@TestContCacheDirStructOverride";
    /**
     * Directory structure requested through the test pseudo-property; it is set only during a
     * create in preExecuteChange and, when present, takes precedence over dirStruct in
     * executeCreate.
     */
    private DirStruct testDirStructOverride;
    /**
     * Directory structure captured from the DirectoryStructure value in validatePropertyValue;
     * executeCreate falls back to a fixed default if it was never set.
     */
    private DirStruct dirStruct;

    private static final String ALLOW_DUPLICATE_ROOT_DIR_IN_SITE = "CacheArea.allowDuplicateRootDirInSite";
    /**
     * Read once at class load from configuration, defaulting to false; while false,
     * verifyProperties rejects a second cache area with the same root directory in the same site.
     */
    private static boolean allowDuplicateRootDirInSite = ConfigValueLookup
            .getValueAsBoolean(ALLOW_DUPLICATE_ROOT_DIR_IN_SITE, false);

    /**
     * Reset persister state before reuse
     */
    public void reset()
    {
        // Both directory-structure fields belong to the object last processed; clearing them keeps
        // a reused persister from building a store with a stale structure.
        dirStruct = null;
        testDirStructOverride = null;
        super.reset();
    }

    /**
     * @see com.fentanix.engine.persist.BaseGCDPersister#getGCDPropertyMap()
     */
    protected Map getGCDPropertyMap()
    {
        return GCDProperties;
    }

    /**
     * @see com.fentanix.engine.persist.BaseGCDPersister#getContainingCollectionType()
     */
    protected GCDObjectType getContainingCollectionType()
    {
        return GCDObjectType.CONTENT_CACHE_AREAS;
    }

    /**
     * @see com.fentanix.engine.persist.BaseGCDPersister#initializeNewObject(com.fentanix.api.action.Create)
     */
    protected void initializeNewObject(Create ca)
    {
        super.initializeNewObject(ca);
        gcdObj.setFlags(16L);
        gcdObj.setObjectType(GCDObjectType.CONTENT_CACHE_AREA);
    }

    /**
     * Override to check for internal pseudo-property override.
     * 
     * @see com.fentanix.engine.persist.BaseGCDPersister#preExecuteChange()
     */
    protected void preExecuteChange()
    {
        // Cleared first so an override from an earlier change on this persister cannot carry over
        // into this one.
        testDirStructOverride = null;
        if (obj.getProperties().isPropertyPresent(PSEUDO_PROP_TEST_DIRSTRUCT_OVERRIDE))
        {
            logger.traceDetail("Content cache test directory structure override internal property set.");

            // The override is accepted only when creating; any other operation carrying the
            // pseudo-property fails with E_NOT_SUPPORTED.
            if (executeChangeOp != ExecuteChangeOperation.CREATE)
            {
                throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null);
            }
            Integer iDSOverride = obj.getProperties().getInteger32Value(
                    PSEUDO_PROP_TEST_DIRSTRUCT_OVERRIDE);
            // A present but null value sets no override, yet the pseudo-property is still removed
            // below.
            if (iDSOverride != null)
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Directory structure override value is "
                            + iDSOverride.intValue());
                }
                testDirStructOverride = new DirStruct(iDSOverride.intValue());
            }
            // Dropped from the property cache before the base processing runs, so the
            // pseudo-property is not handled as a real cache area property.
            obj.getProperties().removeFromCache(PSEUDO_PROP_TEST_DIRSTRUCT_OVERRIDE);
        }
        super.preExecuteChange();
    }

    /**
     * Override to exclude DirectoryStructure from preloads.
     * 
     * @see com.fentanix.engine.persist.BaseGCDPersister#getPreloadObjectFilter()
     */
    protected PropertyFilter getPreloadObjectFilter()
    {
        PropertyFilter pf = super.getPreloadObjectFilter();
        // The directory structure and the content element counters are excluded from preloads in
        // addition to whatever the base filter already excludes.
        pf.addExcludeProperty("DirectoryStructure");
        // Make sure these properties are excluded from the filter as well.
        pf.addExcludeProperty("ContentElementCount");
        pf.addExcludeProperty("ContentElementKBytes");
        pf.addExcludeProperty("ContentElementsCreated");
        pf.addExcludeProperty("ContentElementsDeleted");
        return pf;
    }

    /**
     * Update the property, special handling for cache status value.
     * 
     * @param gcdObj
     *            GCD object
     * @param prop
     *            property
     */
    protected void updateProperty(GCDObject gcdObj, PropertyImpl prop)
    {
        String propName = prop.getPropertyName();
        if ("PruneThresholdSizeKBytes".equals(propName)
                || "MaximumSizeKBytes".equals(propName))
        {
            Double sizeKBytes = prop.getFloat64Value();
            Long size = null;
            if (sizeKBytes != null)
            {
                // Sizes arrive in kilobytes and are stored in bytes, truncated toward zero by the
                // cast; for example 1.5 becomes 1536, and a null value is stored as null.
                size = (long) (sizeKBytes.doubleValue() * 1024.0);
            }
            GCDAttributeId gcdAttrId = "PruneThresholdSizeKBytes".equals(propName) ? GCDAttributeId.PRUNE_THRESHOLD_SIZE
                    : GCDAttributeId.MAXIMUM_SIZE;
            gcdObj.putLongValue(gcdAttrId, size);
        } else if ("CacheStatus".equals(propName))
        {
            ContentCacheAreaImpl ccaImpl = (ContentCacheAreaImpl) obj;

            //Update the cache status fields and/or throw error based on operation:
            // 1) Cache area is undergoing clear operation.
            // 2) Internal server is completing clear operation.
            // 3) External operation attempting to clear cache area.
            if (ccaImpl.isClearComplete())
            {
                logger.traceDetail("Clear operation being completed by internal server.");

                // The code treats status 2 as clearing, as the warning below names it, and treats
                // -1 as having no status.
                int curStat = gcdObj.getIntegerValue(GCDAttributeId.CACHE_STATUS, 0,
                        -1);
                int prevStat = gcdObj.getIntegerValue(GCDAttributeId.PREVIOUS_CACHE_STATUS, 0,
                        -1);

                if (curStat == 2)
                {
                    //Internal call to complete clear operation; update cache status fields.
                    if (prevStat != -1
                            && prevStat != 1
                            && prevStat != 0)
                    {
                        if (logger.isWarnEnabled())
                            logger.warn("Invalid previous status " + prevStat
                                    + " in ContentCacheArea at clear completion.");
                        prevStat = 1;
                    }

                    // Restores the status saved when clearing began, or stores null when none was
                    // saved; for example a previous status of 1 makes the status 1 again, and -1
                    // leaves no status.
                    Integer inewStat = null; //Default to no status
                    if (prevStat != -1)
                    {
                        inewStat = prevStat; //Put to restore previous status.
                    }
                    gcdObj.putIntegerValue(GCDAttributeId.CACHE_STATUS, inewStat);
                } else
                {
                    // Completion while not clearing changes nothing; only a warning is logged.
                    if (logger.isWarnEnabled())
                        logger.warn("Current status in ContentCacheArea (" + curStat
                                + ") not set to CLEARING at clear completion.  Ignoring the request.");
                }
            } else
            {
                int curStat = gcdObj.getIntegerValue(GCDAttributeId.CACHE_STATUS, 0,
                        -1);
                Integer inewStat = prop.getInteger32Value();
                // While the area is clearing, only another write of 2 is allowed; writing null or
                // any other value throws E_NOT_SUPPORTED with the clearing-underway context.
                if (curStat == 2
                        && (inewStat == null || (inewStat.intValue() != 2)))
                {
                    // Throwing an exception if we try to update the cache status while it's
                    // being cleared.
                    throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null,
                            ExceptionContext.CONTENT_CACHE_CLEARING_UNDERWAY, null);
                }

                // Entering clearing from another state saves the current status as the previous
                // one, or null when there was none, so the completion branch can restore it;
                // writing 2 again while already clearing saves nothing.
                if (inewStat != null && inewStat.intValue() == 2
                        && curStat != 2)
                {
                    //Request to clear the cache area; update the cache status fields.
                    Integer iprevStat = null;
                    if (curStat != -1)
                    {
                        iprevStat = curStat;
                    }

                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("CLEARING status being set, previous status: "
                                + iprevStat);
                    }
                    gcdObj.putIntegerValue(GCDAttributeId.PREVIOUS_CACHE_STATUS, iprevStat);
                }
                // Reached for every accepted request, including a repeated 2 while clearing and
                // plain changes between other values.
                gcdObj.putIntegerValue(GCDAttributeId.CACHE_STATUS, inewStat);
            }
        } else
        {
            super.updateProperty(gcdObj, prop);
        }
    }

    /**
     * Override to check minimum values and save the directory structure property.
     * 
     * @see com.fentanix.engine.persist.BaseGCDPersister#validatePropertyValue(com.fentanix.engine.metadatacache.PropertyInfo,
     *      java.lang.Object)
     */
    protected void validatePropertyValue(PropertyInfo propInfo,
            Object propVal)
    {
        super.validatePropertyValue(propInfo, propVal);

        // The base validation runs first; this override then records the directory structure for
        // executeCreate and enforces a minimum of 1.0 on the threshold and maximum values.
        if (propInfo.getSymbolicPropertyName().equals("DirectoryStructure"))
        {
            Integer iDirStruct = (Integer) propVal;
            // A null or zero packed value is replaced with the same fixed packed default and
            // logged, so a DirStruct is always recorded here.
            if (iDirStruct == null)
            {
                logger.error("DirectoryStructure property null, should be required.");
                iDirStruct = 94465;
            }
            int packed = iDirStruct.intValue();
            if (packed == 0)
            {
                logger.warn("Overriding zero packed directory structure with default value.");
                packed = 94465;
            }
            DirStruct ds = new DirStruct(packed);
            dirStruct = ds;
        } else if (
        // Threshold and maximum values must be at least 1.0.
        propInfo.getSymbolicPropertyName().equals("PruneThresholdContentElements")
                || propInfo.getSymbolicPropertyName().equals("PruneThresholdSizeKBytes")
                || propInfo.getSymbolicPropertyName().equals("MaximumContentElements")
                || propInfo.getSymbolicPropertyName().equals("MaximumSizeKBytes"))
        {
            Double dblval = (Double) propVal;
            // A null limit is only logged here and not rejected.
            if (dblval == null)
            {
                if (logger.isErrorEnabled())
                {
                    logger.error("Property " + propInfo.getSymbolicPropertyName()
                            + " is null, should be required value.");
                }
                return;
            }
            // Values below 1.0 fail with E_BAD_VALUE naming the property, the minimum and the
            // given value; for example 0.5 is rejected and 1.0 passes.
            if (dblval.doubleValue() < 1.0)
            {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                        ExceptionContext.PERSIST_LESS_THAN_MIN_VALUE, new Object[]{
                                propInfo.getSymbolicPropertyName(), "1.0", dblval.toString()});
            }
        }
    }

    /**
     * Override executeCreate to create corresponding physical store for the cache store object.
     */
    protected void executeCreate()
    {
        // The base class creates the GCD object first; the physical cache store is then built from
        // the object id, RootDirectoryPath, DisplayName and the chosen structure's type, bits per
        // slice and directories per level.
        super.executeCreate();

        if (dirStruct == null)
        {
            logger.error("DirectoryStructure property not established, using default.");
            dirStruct = new DirStruct(94465);
        }

        DirStruct dirStructToUse = dirStruct;
        // The test override, when preExecuteChange set one, wins over the recorded
        // DirectoryStructure value.
        if (testDirStructOverride != null)
        {
            dirStructToUse = testDirStructOverride;
        }
        FileContentAreaCreator.createCacheStore(obj.getObjectId(), obj.getProperties()
                .getStringValue("RootDirectoryPath"), obj.getProperties().getStringValue(
                "DisplayName"), dirStructToUse.getStructureType(), dirStructToUse
                .getBitsPerSlice(), dirStructToUse.getDirectoriesPerLevel(),
                1);
    }

    /**
     * Make sure cache store is not referenced by any cache configurations.
     * 
     * @throws EngineRuntimeException
     *             if referenced by any cache configurations
     */
    protected void executeDelete()
    {
        boolean isReferenced = false;
        Id thisCcaId = obj.getObjectId();
        // Scans every content cache configuration for a CONTENT_CACHE_AREA reference equal to this
        // area's id; the first match stops the scan.
        List cccs = ServerConfigHelper
                .getConfigObjectInstances(GCDObjectType.CONTENT_CACHE_CONFIGURATION);
        for (int i = 0; i < cccs.size(); i++)
        {
            GCDObject gcdobj = (GCDObject) cccs.get(i);
            Id ccaId = gcdobj.getIdValue(GCDAttributeId.CONTENT_CACHE_AREA, 0);
            if (ccaId != null && ccaId.equals(thisCcaId))
            {
                isReferenced = true;
                break;
            }
        }

        // A referenced area fails with E_OBJECT_REFERENCED before the base delete runs, so nothing
        // is removed.
        if (isReferenced)
        {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_REFERENCED, null);
        }

        super.executeDelete();
    }

    /**
     * Perform cache area cross property checks.
     * 
     * @see com.fentanix.engine.persist.BaseGCDPersister#verifyProperties()
     */
    protected void verifyProperties()
    {
        super.verifyProperties();

        // Cross property checks.
        long pruneThreshSize = gcdObj.getLongValue(GCDAttributeId.PRUNE_THRESHOLD_SIZE, 0, -1);
        long maxSize = gcdObj.getLongValue(GCDAttributeId.MAXIMUM_SIZE, 0, -1);
        long pruneThreshElems = gcdObj.getLongValue(GCDAttributeId.PRUNE_THRESHOLD_ELEMENTS, 0, -1);
        long maxElems = gcdObj.getLongValue(GCDAttributeId.MAXIMUM_CACHE_FILES, 0, -1);

        // Each maximum must be strictly greater than its prune threshold; for example a maximum
        // size of 1048576 bytes with a threshold of 1048576 fails, as does an element maximum
        // equal to or below its element threshold.
        if (maxSize <= pruneThreshSize || maxElems <= pruneThreshElems)
        {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                    ExceptionContext.E_MAX_LESS_THAN_PRUNE_THRESHOLD, null);
        }

        // The duplicate root directory check is skipped entirely when configuration allows
        // duplicates.
        if (!allowDuplicateRootDirInSite)
        {
            verifyDuplicateRootDirectory();
        }
    }

    /**
     * Verify no other cache area in the same site uses the same root directory.
     */
    private void verifyDuplicateRootDirectory()
    {
        // Only a change to RootDirectoryPath or Site can introduce a clash, so objects with
        // neither changed skip the scan over all cache areas.
        if (!(obj.getProperty("RootDirectoryPath").isDirty() || obj.getProperty("Site").isDirty()))
            //RootDirectory or Site isn't changed, skip the check
            return;

        Id siteId = CacheUtil.getSiteId(gcdObj);
        String rootDir = gcdObj.getStringValue(GCDAttributeId.ROOT_DIRECTORY_PATH, 0);

        List areaGCDObjs = GCDHelper.getRawContentCacheAreas();
        for (Iterator it = areaGCDObjs.iterator(); it.hasNext();)
        {
            final GCDObject areaGCDObj = (GCDObject) it.next();

            String cacheAreaRootDirPath = CacheUtil.getRootDirectoryPath(areaGCDObj);
            Id cacheAreaSiteId = CacheUtil.getSiteId(areaGCDObj);

            // A clash needs a different id, the same site (equal ids, or both null) and an equal
            // root directory string; equals is case sensitive, so paths differing only in case do
            // not clash.
            if (!areaGCDObj.getId().equals(gcdObj.getId())
                    && (siteId != null
                            && siteId.equals(cacheAreaSiteId) || (siteId == null && cacheAreaSiteId == null))
                    && rootDir.equals(cacheAreaRootDirPath))
            {
                throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null,
                        ExceptionContext.CONTENT_CACHE_AREA_DUPLICATE_ROOT_DIR, new Object[]{
                                rootDir, siteId});
            }
        }
    }

}
