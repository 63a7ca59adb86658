/*
 * Persists storage areas of the database, file, fixed and advanced kinds, checking each create,
 * update or delete and adding the matching database work to the shared statement list.
 * preExecuteChange validates the change and queues side statements: refcount or area-element
 * tables, device connection dependents, and an encryption key row that it inserts at once. It
 * records how many statements it queued so postExecuteChange can read back the same number of
 * results before creating the physical area on a create. Values found during validation travel to
 * buildInsertStatements and buildUpdateStatements through instance fields that reset clears, so
 * they must be set before the main statement is built. Pseudo-properties on the object turn on
 * upgrade or statistics-repair handling, and each is removed from the property cache once read.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.admin.CmAdvancedStorageArea;
import com.fentanix.api.admin.CmAtmosFixedContentDevice;
import com.fentanix.api.admin.CmReplicaSynchronizationSiteSettings;
import com.fentanix.api.admin.CmStorageDevice;
import com.fentanix.api.admin.CmStorageDeviceConnection;
import com.fentanix.api.admin.FileStorageArea;
import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.admin.FixedStorageArea;
import com.fentanix.api.admin.Site;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.constants.AreaDeleteMethod;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.ReplicaSynchronizationType;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.constants.RetentionPeriod;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.CmStorageDeviceImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectListImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.BaseContentArea;
import com.fentanix.engine.content.CommandEnum;
import com.fentanix.engine.content.ContentEncryption;
import com.fentanix.engine.content.DatabaseContentAreaCreator;
import com.fentanix.engine.content.DirStruct;
import com.fentanix.engine.content.FileContentAreaCreator;
import com.fentanix.engine.content.FixedContentProviderCache;
import com.fentanix.engine.content.RollFwdQueue;
import com.fentanix.engine.content.Stakefile;
import com.fentanix.engine.content.StorageAreaCache;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.content.replication.ConnectivityTask;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementAlter;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.queueitem.ContentQueueDispatcher;
import com.fentanix.engine.queueitem.FileContentCleanup;
import com.fentanix.engine.queueitem.StagingCleanup;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.util.DateCompare;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.PrivilegedExceptionAction;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Overrides the SubscribablePersister hooks for storage areas; the fields below carry values from
 * the validation phase of one save into its statement-building and post-execution phases.
 */
public class StorageAreaPersister
    extends SubscribablePersister
{
    private static final Logger logger = Logger.getLogger(StorageAreaPersister.class, SubSystem.Engine);

    /**
     * Pseudo-property whose presence marks a save as an upgrade; its value must equal the object
     * store schema revision or upgradeStorageArea throws METADATA_INCOMPATIBLE_REVISIONS.
     */
    private static final String INTERNAL_UPGRADE = "@40UpgradeSR";
    /**
     * Pseudo-property carrying the index area id during an upgrade; it is copied into indexAreaId
     * and then removed from the cache.
     */
    private static final String INDEX_AREA_ID_PSEUDO_PROP = "@40UpgradeSR_IndexAreaId";
    /**
     * Pseudo-property carrying the original file store id during a database upgrade; it is copied
     * into originalFilestoreId and then removed from the cache.
     */
    private static final String ORIG_FILESTORE_ID_PSEUDO_PROP = "@40UpgradeSR_OriginalFileStoreId";
    /**
     * Pseudo-property whose presence makes preprocessProperties treat dirty counter values as a
     * statistics repair; on saves that are neither create nor delete, preExecuteChange removes it.
     */
    private static final String INTERNAL_FIX_SA_STATISTICS = "@40FixSAStatistics";

    /**
     * Counter values for the element_count, element_kbytes, elements_created and elements_deleted
     * columns. They are zero on a normal create, the supplied values on a file upgrade, -1 on a
     * database upgrade, and the repair values during a statistics repair.
     */
    private Double contentElementCount;
    private Double contentElementKBytes;
    private Double contentElementsCreated;
    private Double contentElementsDeleted;

    /**
     * doingRepair and the four flags below are set by fixStorageAreaStatistics, and each flag
     * decides whether buildUpdateStatements writes that counter column; preprocessProperties
     * clears them at the start of every save.
     */
    private boolean doingRepair = false;
    private boolean repairContentElementCount = false;
    private boolean repairContentElementKBytes = false;
    private boolean repairContentElementsCreated = false;
    private boolean repairContentElementsDeleted = false;

    /**
     * Name of a refcount or area-element table created during this save; when non-null, both the
     * insert and the update write it to sis_table_name.
     */
    private String sisTableNameToAdd;
    /**
     * Number of statements that creating or dropping the table added to stmtList, measured as the
     * list size before and after; postExecuteChange reads that many results first.
     */
    private int sisTableStmts;
    /**
     * scf_id of the ScfData row holding a new encryption key; when non-null it is written to the
     * scf_index column.
     */
    private Integer keyIndexToSave;

    /**
     * Ids written to index_area_id and original_filestore_id on insert, or on an upgrade update,
     * whenever they are non-null.
     */
    private Id indexAreaId = null;
    private Id originalFilestoreId = null;

    /**
     * Set by the upgrade methods; when true it stops the zeroed counters, the queued creation
     * request and the physical area creation on create, and limits an update to the upgrade id
     * columns.
     */
    private boolean doingUpgrade;

    /**
     * When true, postExecuteChange reads one extra statement result and notifies the content queue
     * dispatcher of this object store.
     */
    private boolean queuedTsmRequest = false;

    /**
     * Data source names and database type captured when a database area is created, then passed to
     * DatabaseContentAreaCreator after the statements run; dbType also fills database_type on
     * insert.
     */
    private String jndiName = null;
    private String jndiXAName = null;
    private DatabaseType dbType = null;

    /**
     * Number of statements the device connection dependent persister added to stmtList;
     * postExecuteChange reads these results last.
     */
    private int deviceConnectionsStmts = 0;

    /**
     * Clears the per-save fields so a reused instance does not carry values from one object to the
     * next, then resets the superclass; the repair flags are cleared in preprocessProperties
     * instead.
     */
    public void reset()
    {
        contentElementCount = null;
        contentElementKBytes = null;
        contentElementsCreated = null;
        contentElementsDeleted = null;
        doingUpgrade = false;
        doingRepair = false;
        jndiName = null;
        jndiXAName = null;
        dbType = null;

        sisTableNameToAdd = null;
        sisTableStmts = 0;
        keyIndexToSave = null;
        deviceConnectionsStmts = 0;
        indexAreaId = null;
        originalFilestoreId = null;

        super.reset();
    }

    /**
     * Validates the pending change and queues side statements before the superclass hook runs. The
     * upgrade check comes first because it sets doingUpgrade, which the create branch reads to
     * decide whether to zero the counters and which later decides whether a creation request is
     * queued.
     */
    protected void preExecuteChange()
    {
        ObjectStoreCache osc = getOSCache();

        //-----------------------------------------------------------------------
        // handle the upgrade of a storage area
        //-----------------------------------------------------------------------
        doingUpgrade = false;

        // doingUpgrade was cleared just above so that a value left from an earlier save cannot
        // skip the create-time setup. The pseudo-property is removed after the upgrade so it is
        // not handled as an ordinary property later in the save.
        if (obj.getProperties().isPropertyPresent(INTERNAL_UPGRADE) == true)
        {
            upgradeStorageArea();
            obj.getProperties().removeFromCache(INTERNAL_UPGRADE);
        }

        //-----------------------------------------------------------------------
        // set initial values for various properties during a create
        //-----------------------------------------------------------------------
        if (ExecuteChangeOperation.CREATE == executeChangeOp)
        {
            // A new area is OPEN unless the caller supplied a ResourceStatus.
            if (false == obj.getProperties().isPropertyPresent("ResourceStatus"))
            {
                ((StorageAreaImpl)obj).set_ResourceStatus(ResourceStatus.OPEN);
            }
            // Both data source names are required; the database type is worked out from them now
            // and kept for the physical create in postExecuteChange.
            if (osc.isKindOf(classInfo, Constants.Class_DatabaseStorageArea))
            {
                jndiName = obj.getProperties().getStringValue(Constants.Prop_JNDIDataSource);
                jndiXAName = obj.getProperties().getStringValue(Constants.Prop_JNDIXADataSource);

                if ((jndiName == null) || (jndiXAName == null))
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, null, ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[]{"JNDIDataSource/JNDIXADataSource"});

                dbType = DBContext.determineDatabaseType(jndiName, jndiXAName);
            }
            if (osc.isKindOf(classInfo, Constants.Class_FileStorageArea))
            {
                // The default packed value is written onto the object, so the insert, the queued
                // creation request and createFileStorageArea all read the same DirectoryStructure.
                if (obj.getProperties().isPropertyPresent(Constants.Prop_DirectoryStructure) == false)
                {
                    obj.getProperties().putValue(Constants.Prop_DirectoryStructure, 94465);

                    if (logger.isInfoEnabled())
                    {
			Id fsid = obj.getProperties().getIdValue(Constants.Prop_Id);
                        logger.info("defaulting DirectoryStructure to legacy small size for new file area: " + fsid);
                    }
                }
            }

            // Skipped on an upgrade so the counters that upgradeFileStorageArea read from the
            // supplied values are not replaced by zeros.
            if (false == doingUpgrade)
            {
                Double zero = new Double(0);
                contentElementCount = zero;
                contentElementKBytes = zero;
                contentElementsCreated = zero;
                contentElementsDeleted = zero;
            }

            // if no site was specified, use the default site
            if ((obj.getProperties().isPropertyPresent(Constants.Prop_Site) == false) || (obj.getProperties().get(Constants.Prop_Site).getState().equals(PropertyState.NO_VALUE)))
            {
                // A Site property that is absent, or present with NO_VALUE, falls back to the
                // default site id from GCDHelper, stored as a global reference.
                GlobalIdentity siteReference = ObjectFactory.getGlobalReference("Site", GCDHelper.getDefaultSiteId());
                PropertiesImpl pi = obj.getProperties();
                pi.putObjectValue(Constants.Prop_Site, siteReference);
            }
        }

        //-----------------------------------------------------------------------
        // on delete: database areas cannot be deleted, drop the refcount table
        //-----------------------------------------------------------------------
        else if (ExecuteChangeOperation.DELETE == executeChangeOp)
        {
            // Only the database kind is refused; file and fixed areas go on to the refcount table
            // check.
            if (osc.isKindOf(classInfo, Constants.Class_DatabaseStorageArea))
            {
                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_CANNOT_DELETE_DATABASE_STORAGE_AREA, null);
            }
            // Advanced areas are excluded because the table they record holds area elements, not
            // reference counts, so it is not dropped here.
            if (osc.isKindOf(classInfo, Constants.Class_CmAdvancedStorageArea) == false)
            {
                String sisTableName = ((StorageAreaImpl)obj).getInternalRefcountTableName();
                if (sisTableName != null)
                {
                    // The list size before and after the drop gives the statement count that
                    // postExecuteChange must read back.
                    int stmtCount = stmtList.size();
                    dropRefcountTable(sisTableName);
                    sisTableStmts = stmtList.size() - stmtCount;
                }
            }
        }
        else
        {
            // The repair values were already taken in preprocessProperties; here the marker itself
            // is dropped so it is not saved with the object.
            if (obj.getProperties().isPropertyPresent(INTERNAL_FIX_SA_STATISTICS) == true)
            {
                obj.getProperties().removeFromCache(INTERNAL_FIX_SA_STATISTICS);
            }

            if (true == obj.getProperties().isPropertyPresent("ResourceStatus"))
            {
                Property propStatus = obj.getPropertiesImpl().get("ResourceStatus");
                if (propStatus.isDirty())
                {
                }
            }

            // This runs on every update, and an area that is already OPEN keeps OPEN as its new
            // status, so it is checked again against its limits even when its status is not being
            // changed.
            checkAutomaticStatusChange();
        }

        if (ExecuteChangeOperation.DELETE != executeChangeOp)
        {
            // A dirty retention period must be non-null and pass isRetentionValueValid. For
            // example 30 and -101 are accepted, while -5 fails with
            // CONTENT_SA_INVALID_RETENTION_PERIOD.
            if (true == obj.getProperties().isPropertyPresent(Constants.Prop_RetentionPeriod))
            {
                Property propStatus = obj.getPropertiesImpl().get(Constants.Prop_RetentionPeriod);
                if (propStatus.isDirty())
                {
                	Integer newRetentionPeriod = propStatus.getInteger32Value();
                	if (newRetentionPeriod==null) {
                      throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_INVALID_RETENTION_PERIOD,new Object[]{newRetentionPeriod});
                	}
                	int retention = newRetentionPeriod.intValue();
                	if (!isRetentionValueValid(retention)){
                      throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_INVALID_RETENTION_PERIOD,new Object[]{newRetentionPeriod});
                	}
                    if (logger.isDetailTraceEnabled()) {
                      logger.traceDetail("StorageAreaPersister: Updating retention period to "+RetentionPeriod.toString(retention));
                	}
                }
            }

            //-----------------------------------------------------------------------
            // Check if duplicate suppression is enabled.  If it is then I need to
            // make sure that I create a new refcount table.
            //-----------------------------------------------------------------------
            Property prop = obj.getDirtyPropertyWithValueSet(Constants.Prop_DuplicateSuppressionEnabled);
            // Only a dirty, set value of true starts table work. A fixed area is refused, and a
            // file area gets a new refcount table only when it has none yet, so turning the option
            // on again keeps the existing table.
            if ((prop != null) && (prop.getBooleanValue() == true))
            {
                if (obj instanceof FixedStorageArea)
                {
                    throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.PERSIST_NO_FIXED_CONTENT_SIS, null);
                }
                if (obj instanceof FileStorageArea)
                {
                    String sisTableName = ((StorageAreaImpl)obj).getInternalRefcountTableName();
                    if (sisTableName == null)
                    {
                        int stmtCount = stmtList.size();
                        sisTableNameToAdd = createRefcountTable();
                        sisTableStmts = stmtList.size() - stmtCount;
                    }
                }
            }

            //-----------------------------------------------------------------------
            // advanced file storagearea create...
            //-----------------------------------------------------------------------
            if ((ExecuteChangeOperation.CREATE == executeChangeOp) && (obj instanceof CmAdvancedStorageArea))
            {
                // A new advanced area must not already have a table name. The area-element table
                // created below is recorded in sisTableNameToAdd, and its statements are counted
                // the same way as a refcount table's.
                String aeName = ((StorageAreaImpl)obj).getInternalRefcountTableName();
                if (aeName != null) {
                    logger.error(new StringBuilder()
                        .append("The InternalRefcountTableName is non null [")
                        .append(aeName)
                        .append("] when attempting to create a CmAdvancedStorageArea ")
                        .append("this is an unexpected state")
                    .toString());
                    throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED);
                }
                int stmtCount = stmtList.size();
                sisTableNameToAdd = createAreaElementTable();
                sisTableStmts = stmtList.size() - stmtCount;
            }

            //---------------------------------------------------------------------------
            // validate integrity options are supported
            //  - only advanced areas can do content integrity
            //---------------------------------------------------------------------------
            if (obj instanceof CmAdvancedStorageArea )
            {
                // Advanced areas get the full device-connection and integrity validation; every
                // other kind must end up with integrity options equal to 0.
                validateAdvancedArea();
            }
            else
            {
                // The value being saved wins; otherwise the stored value from the preloaded object
                // is used, and a missing or null value counts as 0.
                int integrityOptions = 0;
                Property p = obj.getDirtyPropertyWithValueSet(Constants.Prop_CmContentIntegrityOptions);
                if (p != null)
                {
                   integrityOptions = p.getInteger32Value().intValue();
                }
                else if ( preloadedObject != null )
                {
                   p = preloadedObject.getProperty(Constants.Prop_CmContentIntegrityOptions);
                   if ( p != null )
                   {
                      Integer v = p.getInteger32Value();
                      if ( v != null )
                         integrityOptions = v.intValue();
                   }
                }
                if ( integrityOptions != 0  )
                {
                   throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.PERSIST_STORAGEAREA_INTEGRITY_OPTIONS, null);
                }
            }

            // Encryption settings are resolved on every save except a delete; a new key is
            // inserted into ScfData at once by getNewKeyIndex.
            handleEncryption();

            //---------------------------------------------------------------------------
            // validate ResourceString for Atmos device connection
            //---------------------------------------------------------------------------
            if (osc.isKindOf(classInfo, Constants.Class_FixedStorageArea))
            {
                // The ResourceString checks apply only when the area's fixed content device is an
                // Atmos device.
                FixedContentDevice fxdev = (FixedContentDevice)obj.getProperties().getObjectValue("FixedContentDevice");

                if (fxdev instanceof CmAtmosFixedContentDevice)
                {
                    Property resourceStringProp = obj.getPropertyWithValueSet("ResourceString");

                    String resourceString = null;
                    if (resourceStringProp != null)
                    {
                        resourceString = resourceStringProp.getStringValue();
                    }

                    // validate the resource string if it's set
                    if (resourceString != null)
                    {
                        boolean isValid = false;
                        // A non-empty string with no leading or trailing comma must split into
                        // key=value tokens with both sides non-blank. For example "a=b,c=d"
                        // passes, "a=b," fails on the trailing comma, and "a==b" fails because
                        // split returns three parts. An empty string fails because isValid stays
                        // false.
                        if ((resourceString.length() != 0) && (resourceString.startsWith(",") == false) && (resourceString.endsWith(",") == false))
                        {
                            StringTokenizer tokens = new StringTokenizer(resourceString, ",");
                            while (tokens.hasMoreTokens())
                            {
                                String token = tokens.nextToken();
                                String[] keyValPair = token.split("=");

                                if ((keyValPair.length == 2) &&
                                	(keyValPair[0].trim().length() > 0) &&
                                	(keyValPair[1].trim().length() > 0))
                                {
                                    isValid = true;
                                }
                                else
                                {
                                	isValid = false;
                                	break;
                                }                                
                            }
                        }

                        if (isValid == false)
                        {
                            throw new EngineRuntimeException(ExceptionCode.CONTENT_FCP_INVALID_RESOURCE_STRING, new Object[] { resourceString }, ExceptionContext.CONTENT_FCP_ATMOS_POLICY, null);
                        }
                    }
                    
                    Property modeProp = obj.getPropertyWithValueSet("CmDeviceRetentionMode");
                    Integer mode = modeProp.getInteger32Value();
               	    // In retention mode 1 the device also checks the string through a cached admin
               	    // provider. Any failure is rethrown as CONTENT_FCP_INVALID_RESOURCE_STRING
               	    // with the original cause, and the finally block shuts the provider down
               	    // whether or not validation succeeded.
               	    if (mode.intValue() == 1)
               	    {
               	        // get a cached connection and call it to give an extra layer of validation
                      FixedContentProvider fcp = null;
                	  try
                	  {
                	      fcp = FixedContentProviderCache.getAdminProvider (((EngineObjectImpl)fxdev).getObjectId());
                	      fcp.connect();
                	      fcp.validateResourceString (resourceString);
                      }
                      catch (Exception e)
                      {
                         throw new EngineRuntimeException(e, ExceptionCode.CONTENT_FCP_INVALID_RESOURCE_STRING, new Object[] { resourceString }, ExceptionContext.CONTENT_FCP_ATMOS_POLICY_2, null);
                      }
                      finally
                      {
                      	 if ( fcp != null )
                	         fcp.processShutdown (1);
                	  }
                	}
                }
            }

        }

        //---------------------------------------------------------------------------
        // process the device connection dependents of an advanced area
        //---------------------------------------------------------------------------
        if (osc.isKindOf(classInfo, Constants.Class_CmAdvancedStorageArea))
        {
            // The dependent device connection statements are counted the same way, so
            // postExecuteChange can read back their results after all the others.
            int currentStmts = stmtList.size();
            DependentPersister dp = new DeviceConnectionPersister(this);
            dp.preChangeDependentList(Constants.Prop_CmStorageDeviceConnections);
            deviceConnectionsStmts = stmtList.size() - currentStmts;
        }

        // The superclass hook runs only after every check above has passed, so a rejected change
        // throws before reaching it.
        super.preExecuteChange();
    }

    /**
     * Decides the encryption method and key for this save and stores the key, which sets
     * keyIndexToSave. A dirty key whose length equals the AES_CTR_256 key size selects
     * AES_CTR_256, and any other enabled case selects AES_CTR_128. Disabling selects NONE and
     * drops the key. Nothing changes when EncryptionEnabled is absent or when neither property is
     * dirty.
     */
    private void handleEncryption()
    {
        ContentEncryption.EncryptionMethod newMeth = null;
        byte [] newKey = null;

        Property propEE = obj.getProperties().find("EncryptionEnabled");
        Property propEK = obj.getProperties().find("EncryptionKey");
        if (propEK != null && propEK.isDirty())
        {
            newKey = propEK.getBinaryValue();
        }

        // A dirty key on its own is enough to re-evaluate the method, even when EncryptionEnabled
        // itself has not changed.
        if (propEE != null && (propEE.isDirty() || (newKey != null) ))
        {
            Boolean ee = propEE.getBooleanValue();
            if (ee != null && ee.booleanValue())
            {
                if ((newKey != null) && (newKey.length == ContentEncryption.getKeySize(ContentEncryption.EncryptionMethod.AES_CTR_256)))
                {
                    newMeth = ContentEncryption.EncryptionMethod.AES_CTR_256;
                }
                else
                {
                    newMeth = ContentEncryption.EncryptionMethod.AES_CTR_128;
                }
            }
            else
            {
                newMeth = ContentEncryption.EncryptionMethod.NONE;
                newKey = null;
            }
        }

        // When encryption is enabled without a new key, checkSupported confirms the method first
        // and then a fresh key of that method's size is generated.
        if ((newMeth != null) && (newMeth.equals(ContentEncryption.EncryptionMethod.NONE) == false))
        {
            ContentEncryption.checkSupported(newMeth);

            if (newKey == null)
            {
                newKey = ContentEncryption.generateNewKey(newMeth);
            }
        }

        // A supplied key that did not match the AES_CTR_256 size was given AES_CTR_128, so its
        // length must equal the 128 key size; otherwise E_BAD_VALUE is thrown carrying the actual
        // and expected lengths.
        if (newKey != null)
        {
            int expectedKeyLength = ContentEncryption.getKeySize(newMeth);
            if (newKey.length != expectedKeyLength)
            {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.CONTENT_INVALID_KEY_LENGTH, new Object[] { newKey.length, expectedKeyLength});
            }

            // insert a record into ScfData and retrieve the id
            keyIndexToSave = getNewKeyIndex(newKey);
        }
    }

    /**
     * Refuses an OPEN status when the area has reached its element limit or size limit, or has
     * passed its closure date. Each limit uses the dirty value being saved if there is one, else
     * the stored internal value. So with 1000 elements stored, saving MaximumContentElements 2000
     * together with OPEN passes, while keeping a stored limit of 1000 fails.
     */
    private void checkAutomaticStatusChange()
    {
        StorageAreaImpl saImpl = (StorageAreaImpl)obj;

        ResourceStatus oldStatus = saImpl.getInternalResourceStatus();
        ResourceStatus newStatus = oldStatus;

        Property propResourceStatus = saImpl.getDirtyProperty("ResourceStatus");
        if (propResourceStatus != null)
        {
            Integer val = propResourceStatus.getInteger32Value();
            newStatus  = ResourceStatus.getInstanceFromInt(val);
        }

        // setting the status to open is not allowed if a limit or the closure date has been reached
        if (ResourceStatus.OPEN.equals(newStatus))
        {
            String saName = saImpl.getProperties().getStringValue(Constants.Prop_DisplayName);
            if (saName == null)
            {
                saName = String.valueOf(saImpl.get_Id());
            }

            logger.traceDetail("attempt to save storage area with Open status: " + saName);

            Double maxElements = null;
            Property propMaxElements = saImpl.getDirtyProperty(Constants.Prop_MaximumContentElements);
            if (null != propMaxElements)
            {
                maxElements = propMaxElements.getFloat64Value();
            }
            else
            {
                maxElements = saImpl.getInternalMaxContentElements();
            }
            Double internalElementCount = saImpl.getInternalElementCount();
            if (isMaxReached(maxElements, internalElementCount))
            {
                logger.traceDetail("status can't be set to open due to max-elements limit");
                throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_INVALID_STATUS_CHANGE,
                        new Object[] { oldStatus, newStatus }, ExceptionContext.CONTENT_SA_EXCEEDS_MAX_ELEMENTS,
                        new Object[] { saName, maxElements, internalElementCount });
            }

            Double maxSize = null;
            Property propMaxSize = saImpl.getDirtyProperty(Constants.Prop_MaximumSizeKBytes);
            if (null != propMaxSize)
            {
                maxSize = propMaxSize.getFloat64Value();
            }
            else
            {
                maxSize = saImpl.getInternalMaxSizeKBytes();
            }
            Double internalSizeKBytes = saImpl.getInternalSizeKBytes();
            if (isMaxReached(maxSize, internalSizeKBytes))
            {
                logger.traceDetail("status can't be set to open due to max-size limit");
                throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_INVALID_STATUS_CHANGE,
                        new Object[] { oldStatus, newStatus }, ExceptionContext.CONTENT_SA_EXCEEDS_MAX_SIZE,
                        new Object[] { saName, maxSize, internalSizeKBytes });
            }

            // check the closure date
            Date closureDate = null;
            Property propClosureDate = saImpl.getDirtyProperty(Constants.Prop_ClosureDate);
            if (null != propClosureDate)
            {
                closureDate = propClosureDate.getDateTimeValue();
            }
            else
            {
                closureDate = saImpl.getInternalClosureDate();
            }
            Date now = new Date();
            // Only a closure date earlier than the current time blocks reopening; a null closure
            // date never does.
            if ((null != closureDate) && DateCompare.compareDates(now, closureDate) > 0)
            {
                logger.traceDetail("status can't be set to open due to closure date");
                throw new EngineRuntimeException(ExceptionCode.CONTENT_SA_INVALID_STATUS_CHANGE,
                        new Object[] { oldStatus, newStatus }, ExceptionContext.CONTENT_SA_PASSES_CLOSURE_DATE,
                        new Object[] { saName, closureDate, now });
            }
        }
    }

    /**
     * A limit that is null or <= 0 means no limit. Otherwise the limit is reached when max <=
     * current: max 100 with 100 elements is reached, max 100 with 99 is not, and a null current
     * value counts as reached because compareObjects(max, null) returns -1.
     */
    private boolean isMaxReached(Double max, Double curVal)
    {
        // if max not set by user, the default is 0.	 
        if ((max == null) || (max <= 0))
            return false;

        return (compareObjects(max, curVal) <= 0);
    }

    /**
     * Compares two values while allowing nulls: both null gives 0, a null first value gives 1, a
     * null second value gives -1, and two values use Double.compareTo.
     */
    private int compareObjects(Double first, Double second)
    {
        int retVal;
        if ((first == null) && (second == null))
            retVal = 0;
        else if ((first == null) && (second != null))
            retVal = 1;
        else if ((first != null) && (second == null))
            retVal = -1;
        else
            retVal = first.compareTo(second);
        return retVal;
    }

    /**
     * Reads back statement results in a fixed order: the table statements, the creation queue item
     * on a create that is not an upgrade, the optional extra request, one more result in every
     * case, and then the device connection statements. The counts recorded in preExecuteChange
     * must match the statements actually queued, or later reads would be paired with the wrong
     * statements.
     */
    protected void postExecuteChange()
    {
        //-----------------------------------------------------------------------
        // consume the results of the refcount table statements
        //-----------------------------------------------------------------------
        for (int i=0; i < sisTableStmts; i++)
        {
            stmtList.getNextResult();
        }

        //-----------------------------------------------------------------------
        // consume the result of the queued creation request
        //-----------------------------------------------------------------------
        if (executeChangeOp == ExecuteChangeOperation.CREATE)
        {
            if (false == doingUpgrade)
            {
                stmtList.getNextResult();
            }
        }

        if (queuedTsmRequest)
        {
            stmtList.getNextResult();
        }

        stmtList.getNextResult();

        for (int i=0; i < deviceConnectionsStmts; i++)
        {
            stmtList.getNextResult();
        }
        
        super.postExecuteChange();

        // The physical area is created only after the database work has run. The kind checks run
        // in the order database, file, fixed, advanced, and any other storage area class is
        // rejected.
        if (executeChangeOp == ExecuteChangeOperation.CREATE)
        {
            ObjectStoreCache osc = getOSCache();

            if (osc.isKindOf(classInfo, Constants.Class_DatabaseStorageArea))
            {
                // Uses the data source names and database type captured in preExecuteChange.
                DatabaseContentAreaCreator.createDatabaseArea(obj.getObjectId(), jndiName, jndiXAName, dbType);
            }
            else if (osc.isKindOf(classInfo, Constants.Class_FileStorageArea))
            {
                if (false == doingUpgrade)
                {
                    // create a physical file store area
                    String rootDirectoryPath = obj.getProperties().getStringValue(Constants.Prop_RootDirectoryPath);

                    // create the file storage area infrastructure
                    createFileStorageArea(rootDirectoryPath);

                    // mark the cleanup of the new area as complete
                    File systemDir = new File(rootDirectoryPath + File.separator + "system");
                    // The system directory under the new root is marked as already cleaned, since
                    // the area was just created empty.
                    FileContentCleanup.setCleanupComplete(systemDir);
                }
            }
            else if (osc.isKindOf(classInfo, Constants.Class_FixedStorageArea))
            {

                // A fixed area gets the same on-disk layout under its staging path, marked through
                // StagingCleanup instead of FileContentCleanup.
                if (false == doingUpgrade)
                {
                    // create a physical staging area store area
                    String stagingAreaPath = obj.getProperties().getStringValue(Constants.Prop_StagingAreaPath);

                    // create the staging area infrastructure
                    createFileStorageArea(stagingAreaPath);

                    // mark the cleanup of the new staging area as complete
                    File systemDir = new File(stagingAreaPath + File.separator + "system");
                    StagingCleanup.setCleanupComplete(systemDir);
                }
            }
            else
            {
                // nothing to create physically for an advanced storage area
                if (osc.isKindOf(classInfo, Constants.Class_CmAdvancedStorageArea))
                {
                    if (false == doingUpgrade)
                    {
                    }
                }
                else
                {
                    // Reached only for a storage area class that is none of the four kinds handled
                    // above.
                    throw new EngineRuntimeException(ExceptionCode.API_UNSUPPORTED_API_CLASS, classInfo.getSymbolicClassName());
                }
            }
        }

        if (queuedTsmRequest)
        {
            ContentQueueDispatcher.notifyDispatcher(getObjectStoreId());
        }

        // The listener name is this class's name followed by the object store id, so a later save
        // in the same object store finds the action already registered and adds no second one.
        String listenerName = StorageAreaPersister.class.getName() + getObjectStoreId();
        if (TransactionListener.isRegistered(listenerName) == false)
        {
            StorageAreaRefreshAction sar = new StorageAreaRefreshAction(getObjectStoreId());
            TransactionListener.register(listenerName, sar, null);
        }
    }

    /**
     * Creates the on-disk area at rootDirPath. DirStruct unpacks the DirectoryStructure integer
     * into structure type, bits per slice and directories per level, using the same default packed
     * value that preExecuteChange sets; the dispatcher is notified once the area exists.
     */
    private void createFileStorageArea(String rootDirPath)
    {
        // determine the directory structure
        Integer packed_ds = new Integer(94465);
        if (obj.getProperties().isPropertyPresent(Constants.Prop_DirectoryStructure))
        {
            packed_ds = obj.getProperties().getInteger32Value(Constants.Prop_DirectoryStructure);
        }
        DirStruct dirs = new DirStruct(packed_ds.intValue());

        // create the file store area
        FileContentAreaCreator.createFileStore(obj.getObjectId(), rootDirPath,  obj.getProperties().getStringValue(Constants.Prop_DisplayName),
               dirs.getStructureType(), dirs.getBitsPerSlice(), dirs.getDirectoriesPerLevel(), 1);

        // notify the daemons
        ContentQueueDispatcher.notifyDispatcher(getObjectStoreId());
    }

    /**
     * Queues the creation item for this area in the current statement list, with no extra values
     * and the area's own id as object_id.
     */
    private void queueCreationRequest()
    {
        queueAreaCreationRequest(getObjectStoreId(), obj, classInfo, getOSCache(), stmtList, null, false);
    }

    /**
     * Adds a roll-forward queue row asking the content daemons to create a file area. Its
     * serialized properties hold the root path (the staging path for fixed areas, null for other
     * kinds), the packed directory structure, the display name and the calling principal. The row
     * is added to stmtList rather than executed here. With generateObjectId true the row gets a
     * fresh id, while storage_area_id still holds the area id.
     */
    public static void queueAreaCreationRequest(Id objectStoreId, EngineObjectImpl obj, ClassInfo classInfo, ObjectStoreCache osc, DBStatementList2 stmtList, 
    							Map<String, String> additionalValues, boolean generateObjectId)
    {
        // get the creation parameters
        Integer packed_ds = new Integer(94465);
        if (obj.getProperties().isPropertyPresent(Constants.Prop_DirectoryStructure))
        {
            packed_ds = obj.getProperties().getInteger32Value(Constants.Prop_DirectoryStructure);
        }

        Id areaId = obj.getObjectId();
        String displayName = obj.getProperties().getStringValue(Constants.Prop_DisplayName);
        String rootDirPath = null;
        if (osc.isKindOf(classInfo, Constants.Class_FileStorageArea))
        {
            rootDirPath = obj.getProperties().getStringValue(Constants.Prop_RootDirectoryPath);
        }
        else if (osc.isKindOf(classInfo, Constants.Class_FixedStorageArea))
        {
            rootDirPath = obj.getProperties().getStringValue(Constants.Prop_StagingAreaPath);
        }

        // The principal of the current call context is stored as UserName in the request
        // properties.
        String principal = CallState.getCallContext().getSecurityContext().getPrincipal().getName();

        // calculate the correct lease expiry
        StringBuffer dt = new StringBuffer(128);
        // Both dates are SQL expressions evaluated by the database: the lease expiry is the
        // current date plus the queue's lease seconds converted by getTimeSpan, and the create
        // date is the current date plus getTimeSpan(2L).
        dt.append(stmtList.getDBContext().getCurrentDateFunction());
        dt.append(" + ");
        dt.append(stmtList.getDBContext().getTimeSpan(RollFwdQueue.getGlobalInstance().getLeaseExpirationSeconds()));

        // calculate the correct create date
        StringBuffer createDate = new StringBuffer(128);
        createDate.append(stmtList.getDBContext().getCurrentDateFunction());
        createDate.append(" + ");
        createDate.append(stmtList.getDBContext().getTimeSpan(2L));

        // assemble the values of the queue item
        DatabaseType dbType = stmtList.getDBContext().getDBType();
        CommandEnum command = CommandEnum.CREATE_FILE_STORAGE_AREA;
        // object_class_id holds the object store id here, not a class id.
        Id objectId = generateObjectId ? Id.createId() : areaId;
        Id objectClassId = objectStoreId;
        Id sessionId = RollFwdQueue.getGlobalInstance().getSessionId();

        Properties properties = new PropertiesImpl();
        properties.putValue(Constants.Prop_RootDirectoryPath, rootDirPath);
        properties.putValue(Constants.Prop_DirectoryStructure, packed_ds);
        properties.putValue(Constants.Prop_DisplayName, displayName);
        properties.putValue(Constants.Prop_UserName, principal);

        // add in any additional supplied values, if supplied
        if (additionalValues != null && additionalValues.size() > 0)
        {
        	// Extra values are added after the standard ones, and entries whose key or value is
        	// null are skipped.
        	Set<String> keys = additionalValues.keySet();
        	for (Iterator<String> it = keys.iterator(); it.hasNext(); )
        	{
        		String key = it.next();
        		String val = additionalValues.get(key);
        		if (key != null && val != null)
        			properties.putValue(key, val);
        	}
        }

        // The payload is written with writeObject as signature, then version, then the properties.
        // On IOException the object store and area ids are joined into one string for the log and
        // the error, and CONTENT_CA_INTERNAL_ERROR is thrown.
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        try
        {
            ObjectOutputStream s = new ObjectOutputStream(ba);
            s.writeObject(BaseContentArea.serializedSignature);
            s.writeObject(BaseContentArea.serializedVersion);
            s.writeObject(properties);
            s.flush();
        }
        catch(IOException e)
        {
            String eid = objectStoreId.toString() + obj.getObjectId().toString();
            logger.error("failed to serialize properties, properties.size=" + properties.size() + " ElementID: " + eid, e);
            throw new EngineRuntimeException(ExceptionCode.CONTENT_CA_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CA_SERIALIZE_REQUEST, new Object[] {command.intValue(), eid});
        }

        byte[] serialized = ba.toByteArray();

        // insert a record into the roll forward queue
        DBStatementInsert stmt = new DBStatementInsert(stmtList.getDBContext());
        // The insert must affect exactly one row.
        stmt.setExpectedRowsAffected(1, 1);
        stmtList.addStatement(stmt);
        stmt.setTableName(RollFwdQueue.getGlobalInstance().getTableName());

        // Oracle and DB2 draw seqnum_identity from ContentQueueSequence using their own syntax;
        // other database types set no value for it here.
        if (dbType == DatabaseType.ORACLE)
        {
            stmt.addInsertOrUpdateExpr("seqnum_identity", stmt.getQualifiedDBObjectName("ContentQueueSequence") + ".NEXTVAL");
        }
        else if (dbType == DatabaseType.DB2)
        {
            stmt.addInsertOrUpdateExpr("seqnum_identity", "NEXTVAL FOR " + stmt.getQualifiedDBObjectName("ContentQueueSequence"));
        }

        stmt.addInsertValue("object_id", objectId);
        stmt.addInsertValue("object_class_id", objectClassId);
        stmt.addInsertValue("serialized_data", serialized);
        stmt.addInsertOrUpdateExpr("lease_expiry_date", dt.toString());
        stmt.addInsertValue("session_id", sessionId);
        // Each new item starts with sequence number 0, content size 0 and 0 processing attempts.
        stmt.addInsertValue("element_sequence_number", new Integer(0));
        stmt.addInsertValue("command_type", new Integer(command.intValue()));
        stmt.addInsertValue("storage_area_id", areaId);
        stmt.addInsertOrUpdateExpr("create_date", createDate.toString());
        stmt.addInsertValue("content_size", new Double(0));
        stmt.addInsertValue("process_attempts", new Integer(0));

        // notify the daemons
        ContentQueueDispatcher.notifyDispatcher(objectStoreId);
    }

    /**
     * Returns at once, so the calls from buildInsertStatements and buildUpdateStatements add no
     * statement.
     */
    private void queueTsmRequest(boolean creation)
    {
        // TSM requests are disabled
        return;
    }

    /**
     * Sends an upgrade save to the database path or to the file/fixed path, after checking that
     * the pseudo-property value equals the server schema revision. Any other value throws
     * METADATA_INCOMPATIBLE_REVISIONS, and any other area kind leaves doingUpgrade false.
     */
    private void upgradeStorageArea()
    {
        logger.traceDetail("Performing an upgrade");

        // grab the pseudo-property indicating the schema revision number
        String upgradeVersion = obj.getProperties().getObjectValue(INTERNAL_UPGRADE).toString();

        // see if an upgrade is even appropriate (or required)
        String serverVersion = ObjectStoreCache.getObjectStoreSchemaRevision();
        if (false == serverVersion.equals(upgradeVersion))
        {
            throw new EngineRuntimeException(ExceptionCode.METADATA_INCOMPATIBLE_REVISIONS, new Object[] {serverVersion, upgradeVersion});
        }

        ObjectStoreCache osc = getOSCache();

        if (osc.isKindOf(classInfo, Constants.Class_DatabaseStorageArea))
        {
            upgradeDatabaseStorageArea();
        }
        else if (osc.isKindOf(classInfo, Constants.Class_FileStorageArea) || osc.isKindOf(classInfo, Constants.Class_FixedStorageArea))
        {
            upgradeFileStorageArea();
        }
    }

    /**
     * Turns a create into an upgrade of an area that already exists on disk, and throws for any
     * other operation. The counters come from the supplied values, with 0 where absent. The
     * object's id is replaced by the area id read from the stakefile at the root or staging path,
     * so the new row carries the id stored with the existing files.
     */
    private void upgradeFileStorageArea()
    {
        logger.traceDetail("Upgrading a File/Fixed Store to a File/Fixed StorageArea");
        if (executeChangeOp != ExecuteChangeOperation.CREATE)
        {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.PERSIST_FILESTORAGEAREA_UPGRADE_NONCREATE, null);
        }

        // get the upgrade information
        contentElementCount = getUpgradeProperty(Constants.Prop_ContentElementCount);
        contentElementKBytes = getUpgradeProperty(Constants.Prop_ContentElementKBytes);
        contentElementsCreated = getUpgradeProperty(Constants.Prop_ContentElementsCreated);
        contentElementsDeleted = getUpgradeProperty(Constants.Prop_ContentElementsDeleted);

        // read the id of the file store area from the stakefile
        String rootDirPath;
        // The class id is compared exactly, so any class other than FileStorageArea itself reads
        // StagingAreaPath.
        if (Constants.Class_FileStorageArea.equals(classInfo.getClassId()))
        {
            rootDirPath = obj.getProperties().getStringValue(Constants.Prop_RootDirectoryPath);
        }
        else
        {
            rootDirPath = obj.getProperties().getStringValue(Constants.Prop_StagingAreaPath);
        }

        Stakefile stakefile = Stakefile.readStakefile(rootDirPath);
        // Id is set both on the object and as a property so the insert uses the stakefile id;
        // checkForReadOnlyUpdate lets this read-only property through during an upgrade.
        obj.setObjectId(stakefile.getAreaId());
        obj.getProperties().putValue(Constants.Prop_Id, obj.getObjectId());

        // grab the id of the index area, if present
        if (obj.getProperties().isPropertyPresent(INDEX_AREA_ID_PSEUDO_PROP) == true)
        {
            // The index area id is optional on a file upgrade, unlike on a database upgrade where
            // both ids are read without a presence check.
            indexAreaId = obj.getProperties().getIdValue(INDEX_AREA_ID_PSEUDO_PROP);
            obj.getProperties().removeFromCache(INDEX_AREA_ID_PSEUDO_PROP);
        }

        // mark this operation as an upgrade
        doingUpgrade = true;
    }

    /**
     * Upgrades an existing database area in place, on UPDATE only and only once: a stored index
     * area id means the upgrade has already been done. Both pseudo-property ids are read and
     * removed, and buildUpdateStatements writes them. The counters are set to -1.
     */
    private void upgradeDatabaseStorageArea()
    {
        logger.traceDetail("Upgrading the Database Store to a Database Storage Area");
        if (executeChangeOp != ExecuteChangeOperation.UPDATE)
        {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.PERSIST_DBSTORAGEAREA_UPGRADE_NONUPDATE, null);
        }

        StorageAreaImpl saImpl = (StorageAreaImpl)obj;
        if (saImpl.getInternalIndexAreaId() != null)
        {
            throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.PERSIST_DBSTORAGEAREA_ALREADY_UPGRADED, null);
        }

        // grab the id of the index area, required
        indexAreaId = obj.getProperties().getIdValue(INDEX_AREA_ID_PSEUDO_PROP);
        obj.getProperties().removeFromCache(INDEX_AREA_ID_PSEUDO_PROP);

        // grab the id of the file store area, required
        originalFilestoreId = obj.getProperties().getIdValue(ORIG_FILESTORE_ID_PSEUDO_PROP);
        obj.getProperties().removeFromCache(ORIG_FILESTORE_ID_PSEUDO_PROP);

        // mark this operation as an upgrade
        doingUpgrade = true;
        Double negativeOne = new Double(-1);
        contentElementCount = negativeOne;
        contentElementKBytes = negativeOne;
        contentElementsCreated = negativeOne;
        contentElementsDeleted = negativeOne;
    }

    /**
     * Takes each counter property that is present and dirty as a repair value, removes it from the
     * cache so it is written only through the counter fields, and flags it for
     * buildUpdateStatements. Counters that are not being changed keep their flag false and their
     * columns are left alone.
     */
    private void fixStorageAreaStatistics()
    {
        logger.traceDetail("Fixing the Storage Area statistics.");
        doingRepair = true;
        Properties props = obj.getProperties();

        repairContentElementCount = props.isPropertyPresent(Constants.Prop_ContentElementCount) && props.get(Constants.Prop_ContentElementCount).isDirty();
        if (repairContentElementCount)
        {
            contentElementCount = props.getFloat64Value(Constants.Prop_ContentElementCount);
            obj.getProperties().removeFromCache(Constants.Prop_ContentElementCount);
        }

        repairContentElementKBytes = props.isPropertyPresent(Constants.Prop_ContentElementKBytes) && props.get(Constants.Prop_ContentElementKBytes).isDirty();
        if (repairContentElementKBytes)
        {
            contentElementKBytes = props.getFloat64Value(Constants.Prop_ContentElementKBytes);
            obj.getProperties().removeFromCache(Constants.Prop_ContentElementKBytes);
        }

        repairContentElementsCreated = props.isPropertyPresent(Constants.Prop_ContentElementsCreated) && props.get(Constants.Prop_ContentElementsCreated).isDirty();
        if (repairContentElementsCreated)
        {
            contentElementsCreated = props.getFloat64Value(Constants.Prop_ContentElementsCreated);
            obj.getProperties().removeFromCache(Constants.Prop_ContentElementsCreated);
        }

        repairContentElementsDeleted = props.isPropertyPresent(Constants.Prop_ContentElementsDeleted) && props.get(Constants.Prop_ContentElementsDeleted).isDirty();
        if (repairContentElementsDeleted)
        {
            contentElementsDeleted = props.getFloat64Value(Constants.Prop_ContentElementsDeleted);
            obj.getProperties().removeFromCache(Constants.Prop_ContentElementsDeleted);
        }
    }

    /**
     * Clears the repair state, applies a statistics repair when the marker is present, and on any
     * save except a delete checks retention. When validateRetentionMode returns true, a retention
     * license is required, and when security checking is enabled the object store's security
     * descriptor must also grant the retention access right.
     */
    protected void preprocessProperties()
    {
        doingRepair = false;
        repairContentElementCount = false;
        repairContentElementKBytes = false;
        repairContentElementsCreated = false;
        repairContentElementsDeleted = false;

        if (obj.getProperties().isPropertyPresent(INTERNAL_FIX_SA_STATISTICS) == true)
        {
            fixStorageAreaStatistics();
        }

        // if retention is being set, make sure it can be allowed
        if (executeChangeOp != ExecuteChangeOperation.DELETE)
        {
    	    boolean createAction = (executeChangeOp == ExecuteChangeOperation.CREATE);
    	    if (RetentionHelper.validateRetentionMode(obj, this.getObjectStoreId(), createAction)) 
    	    {
    	    	// need to check whether there is a valid license for retention
    	        if ((!RetentionHelper.validRetentionLicense(this.getObjectStoreId()))) {
    	            throw new EngineRuntimeException(ExceptionCode.PERSIST_RETENTION_NOT_SUPPORTED);
                }
                
            	if (isSecurityCheckingEnabled()) 
    	    	{
                if (logger.isDetailTraceEnabled()==true) {
       	        	logger.traceDetail("StorageAreaPersister:check MODIFY_RETENTION object store access");
                }
        		SecurityDescriptor objectStoreSD = this.getOSSecDesc();
        		// MODIFY_RETENTION access right
        		if (!objectStoreSD.isAccessGranted(536870912)) {
           		  throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_MODIFY_RETENTION_DENIED, null);    			
        	    }
        	}
    	 }          
        }
        super.preprocessProperties();
    }

    /**
     * During an upgrade create, the four counters and Id may be set even though they are
     * read-only. The pseudo-property test also covers calls made before upgradeStorageArea has set
     * doingUpgrade. Every other case goes to the superclass check.
     */
    protected void checkForReadOnlyUpdate(PropertyInfo propInfo, boolean isCreate)
    {
        if ((isCreate == true) && (doingUpgrade || obj.getProperties().isPropertyPresent(INTERNAL_UPGRADE)))
        {
            if (propInfo.getSymbolicPropertyName().equals(Constants.Prop_ContentElementCount) ||
                propInfo.getSymbolicPropertyName().equals(Constants.Prop_ContentElementKBytes) ||
                propInfo.getSymbolicPropertyName().equals(Constants.Prop_ContentElementsCreated) ||
                propInfo.getSymbolicPropertyName().equals(Constants.Prop_ContentElementsDeleted) ||
                propInfo.getSymbolicPropertyName().equals(Constants.Prop_Id))
            {
                return;     // an upgrade may set these read-only properties
            }
        }

        super.checkForReadOnlyUpdate(propInfo, isCreate);
    }

    /**
     * Adds the counter columns and any optional values collected in preExecuteChange, queues the
     * creation request unless this is an upgrade, and increases the cache epoch. Columns whose
     * field is null are left out of the insert.
     */
    protected void buildInsertStatements(DBStatementInsert sql)
    {
        super.buildInsertStatements(sql);

        sql.addInsertValue("element_count", contentElementCount);
        sql.addInsertValue("element_kbytes", contentElementKBytes);
        sql.addInsertValue("elements_created", contentElementsCreated);
        sql.addInsertValue("elements_deleted", contentElementsDeleted);

        if (indexAreaId != null)
        {
            sql.addInsertValue("index_area_id", indexAreaId);
        }
        if (originalFilestoreId != null)
        {
            sql.addInsertValue("original_filestore_id", originalFilestoreId);
        }

        if (dbType != null)
        {
            sql.addInsertValue("database_type", new Integer(dbType.getValue()));
        }

        if (sisTableNameToAdd != null)
        {
            sql.addInsertValue("sis_table_name", sisTableNameToAdd);
        }

        if (keyIndexToSave != null)
        {
            sql.addInsertValue("scf_index", keyIndexToSave);
        }

        // An upgraded area already exists on disk, located through the stakefile, so no creation
        // request is queued for it.
        if (!doingUpgrade)
        {
            queueCreationRequest();
        }

        if (!doingUpgrade)
        {
            queueTsmRequest(true);
        }

        updateStorageAreaCacheEpoch();
    }

    /**
     * Upgrade, repair and plain updates are handled separately: an upgrade writes only the two
     * ids, a repair writes only the flagged counters, and otherwise queueTsmRequest is called. The
     * table name, key index and epoch increase apply in every case.
     */
    protected void buildUpdateStatements(DBStatementUpdate sql)
    {
        super.buildUpdateStatements(sql);

        if (doingUpgrade)
        {
            if (indexAreaId != null)
            {
                sql.addInsertOrUpdateValue("index_area_id", indexAreaId);
            }
            if (originalFilestoreId != null)
            {
                sql.addInsertOrUpdateValue("original_filestore_id", originalFilestoreId);
            }
        } 
        else if (doingRepair)
        {
            if (repairContentElementCount)
                sql.addInsertOrUpdateValue("element_count", contentElementCount);
            if (repairContentElementKBytes)
                sql.addInsertOrUpdateValue("element_kbytes", contentElementKBytes);
            if (repairContentElementsCreated)
                sql.addInsertOrUpdateValue("elements_created", contentElementsCreated);
            if (repairContentElementsDeleted)
                sql.addInsertOrUpdateValue("elements_deleted", contentElementsDeleted);
        }
        else
        {
            queueTsmRequest(false);
        }

        if (sisTableNameToAdd != null)
        {
            sql.addInsertOrUpdateValue("sis_table_name", sisTableNameToAdd);
        }

        if (keyIndexToSave != null)
        {
            sql.addInsertOrUpdateValue("scf_index", keyIndexToSave);
        }

        updateStorageAreaCacheEpoch();
    }

    /**
     * On create or update, a duplicate-key database error becomes a name error when another area
     * already uses this display name; either way the superclass then handles the exception that
     * reached it.
     */
    protected void handleException(EngineRuntimeException ex)
    {
        if ((executeChangeOp == ExecuteChangeOperation.UPDATE) || (executeChangeOp == ExecuteChangeOperation.CREATE))
        {
            performConfirmation(ex);
        }
        super.handleException(ex);
    }

    private void performConfirmation(EngineRuntimeException ex)
    {
        if ((ex != null) && (ex.getExceptionCode().equals(ExceptionCode.DB_NOT_UNIQUE)))
        {
            String displayName = obj.getProperties().getStringValue(Constants.Prop_DisplayName);
            if (nameCollision(displayName) == true)
            {
                throw new EngineRuntimeException(ExceptionCode.E_NOT_UNIQUE, null, ExceptionContext.E_NAME_NOT_UNIQUE, new Object[] {displayName});
            }
        }
    }

    /**
     * Looks for another StorageClass row with the same display name and a different object id, so
     * the area's own row never counts; a null name returns false without running a query.
     */
    private boolean nameCollision(String displayName)
    {
        if (displayName == null)
            return false;

        DBInBindingList inBinding = new DBInBindingList();
        inBinding.add(displayName);
        inBinding.add(obj.getObjectId());

        return checkExists("StorageClass", "display_name = ? AND object_id <> ?", inBinding);
    }

    /**
     * Returns a dirty, set counter value and removes it from the cache so it is written only
     * through the counter fields; a missing or null value gives 0.
     */
    private Double getUpgradeProperty(Id propName)
    {
        Double value = null;
        Property prop =  obj.getDirtyPropertyWithValueSet(propName);
        if (null != prop)
        {
            obj.getPropertiesImpl().removeFromCache(propName);
            value = prop.getFloat64Value();
        }

        if (null == value)
        {
            value = new Double(0);
        }

        return value;
    }

    /**
     * Picks the first name C<n>Ref, counting from 1, that is neither recorded in
     * StorageClass.sis_table_name nor an existing table, then queues its creation in stmtList. For
     * example, with C1Ref and C2Ref in use the result is C3Ref. The name lookup runs at once,
     * while the create is only queued.
     */
    private String createRefcountTable()
    {
        // create list of all the existing refcount table names
        HashMap mapNames = new HashMap();

        DBStatementSelect sql = new DBStatementSelect(getDBContext());
        sql.addToSelectList("sis_table_name");
        sql.setFromClause(sql.getQualifiedDBObjectName("StorageClass"));
        sql.appendWhere("sis_table_name IS NOT NULL");
        try
        {
            DBResult res = sql.execute();
            while (res.nextRow())
            {
                String name = res.getString("sis_table_name");
                mapNames.put(name, name);
            }
        }
        finally
        {
            sql.close();
        }

        // generate a unique name
        int iSuffix = 1;
        String tableName = null;
        do
        {
            tableName = "C" + iSuffix + "Ref";
            iSuffix++;
        } while (mapNames.containsKey(tableName) || tableExists(tableName));
        if (logger.isModerateTraceEnabled())
        {
            logger.traceModerate("Generated refcount table name is " + tableName);
        }

        // create the ref count table
        DBStatementAlter createTableStmt = DBStatementAlter.getInstance(stmtList);
        createTableStmt.createTable(tableName);
        createTableStmt.addPrimaryKeyColumn("content_sig", DBStatementBase.DATATYPE_BINARY, 36);
        createTableStmt.addNewColumn("refcount", DBStatementBase.DATATYPE_INTEGER32, 0, false);
        createTableStmt.addNewColumn("scf_data", DBStatementBase.DATATYPE_BINARY, 32);
        createTableStmt.addNewColumn("compressed_size", DBStatementBase.DATATYPE_INTEGER64);
        createTableStmt.addNewColumn("object_id", DBStatementBase.DATATYPE_ID);
        createTableStmt.process();
        return tableName;
    }

    /**
     * Queues the drop through the same statement list as the main change, so the caller can count
     * the statements it adds.
     */
    private void dropRefcountTable(String tableName)
    {
        if (logger.isModerateTraceEnabled())
        {
            logger.traceModerate("Dropping table '" + tableName + "'");
        }
        // drop the ref count table
        DBStatementAlter alterSql = DBStatementAlter.getInstance(stmtList);
        alterSql.dropTable(tableName);
        alterSql.process();
    }

    /**
     * Uses the same naming scheme as createRefcountTable but with names AE1, AE2 and so on,
     * checked against the same sis_table_name column; refcount and area-element tables therefore
     * share one set of names.
     */
    private String createAreaElementTable()
    {
        // the column holding the table name
        String aeColumnName = "sis_table_name";
        int iSuffix = 1;
        String tableName = null;
        
        // create list of all the existing table names
        HashMap mapNames = new HashMap();

        DBStatementSelect sql = new DBStatementSelect(getDBContext());
        sql.addToSelectList(aeColumnName);
        sql.setFromClause(sql.getQualifiedDBObjectName("StorageClass"));
        sql.appendWhere(aeColumnName + " IS NOT NULL");
        try
        {
            DBResult res = sql.execute();
            while (res.nextRow())
            {
                String name = res.getString(aeColumnName);
                mapNames.put(name, name);
            }
        }
        finally
        {
            sql.close();
        }

        // generate a unique name
        do
        {
            tableName = "AE" + iSuffix;
            iSuffix++;
        } while (mapNames.containsKey(tableName) || tableExists(tableName));
        if (logger.isModerateTraceEnabled())
        {
            logger.traceModerate("Generated Area Element table name is " + tableName);
        }

        // now create and initialize the table
        DBStatementAlter createTableStmt = DBStatementAlter.getInstance(stmtList);
        createTableStmt.createTable(tableName);
        createTableStmt.addPrimaryKeyColumn("content_sig", DBStatementBase.DATATYPE_BINARY, 36);
        createTableStmt.addNewColumn("object_id", DBStatementBase.DATATYPE_ID, 0, false);
        createTableStmt.addNewColumn("hash_sequence", DBStatementBase.DATATYPE_INTEGER64, 0, false);
        createTableStmt.addNewColumn("batch_id", DBStatementBase.DATATYPE_ID, 0, false);
        createTableStmt.addNewColumn("content_hash", DBStatementBase.DATATYPE_BINARY, 36, true);
        createTableStmt.addNewColumn("refcount", DBStatementBase.DATATYPE_INTEGER32, 0, true);
        createTableStmt.addNewColumn("scf_data", DBStatementBase.DATATYPE_BINARY, 32, true);
        createTableStmt.addNewColumn("compressed_size", DBStatementBase.DATATYPE_INTEGER64, 0, true);
        createTableStmt.addNewColumn("deletion_time", DBStatementBase.DATATYPE_DATETIME, 0, true);
        createTableStmt.addNewColumn("content_size", DBStatementBase.DATATYPE_INTEGER64, 0, false);
        createTableStmt.addNewColumn("sync_replicas", DBStatementBase.DATATYPE_BINARY, 192, false);
        createTableStmt.addNewColumn("ref_object_id", DBStatementBase.DATATYPE_ID, 0, false);
        createTableStmt.addNewColumn("content_identity", DBStatementBase.DATATYPE_BINARY);
        // index on object id and deletion time
        createTableStmt.addTableIndex(true, false, "object_id,deletion_time");
        createTableStmt.process();
        return tableName;
    }

    /**
     * Tests for the table by selecting count(*) from it: success means it exists, a
     * table-does-not-exist or object-does-not-exist error means it does not, and any other error
     * is passed on. The statement is closed in every case.
     */
    private boolean tableExists(String tableName)
    {
        DBStatement sql = new DBStatement(getDBContext());
        sql.addSQL("SELECT count(*) FROM " + sql.getQualifiedDBObjectName(tableName));
        try
        {
            sql.execute();
            return true;
        }
        catch (EngineRuntimeException ere)
        {
            if (ere.getExceptionCode().equals(ExceptionCode.DB_TABLE_DOES_NOT_EXIST) ||
                ere.getExceptionCode().equals(ExceptionCode.DB_OBJECT_DOES_NOT_EXIST))
            {
                return false;
            }
            throw ere;
        }
        finally
        {
            sql.close();
        }
    }

    /**
     * Encrypts the key with the object store master key, stores it as a new ScfData row and
     * returns that row's scf_id. The insert runs at once on the database context instead of
     * joining stmtList, so the index is known before the storage area row is built.
     */
    private Integer getNewKeyIndex(byte[] key)
    {
        ObjectStoreCache osc = getOSCache();
        byte[] encryptedKey = osc.masterEncrypt(key);

        DBContext dbcon = getDBContext();
        DBStatementInsert sql = new DBStatementInsert(dbcon);
        sql.setTableName("ScfData");
        sql.addInsertValue("binary_data", encryptedKey);
        // Oracle and DB2 take scf_id from ScfSequence; for other database types the insert gives
        // no scf_id value.
        switch (dbcon.getDBType().getValue())
        {
            case 2: // Oracle
                sql.addInsertOrUpdateExpr("scf_id", sql.getQualifiedDBObjectName("ScfSequence") + ".NEXTVAL");
                break;
            case 3: // DB2
                sql.addInsertOrUpdateExpr("scf_id", "NEXTVAL FOR " + sql.getQualifiedDBObjectName("ScfSequence"));
                break;
            default:
                break;
        }
        try
        {
            sql.execute();
        }
        finally
        {
            sql.close();
        }

        // The new row's index is read back as the ScfSequence value this connection's insert
        // took (Oracle and DB2), so another transaction's row is never taken for it. For other
        // database types it is taken as the largest scf_id in ScfData. The result is null only
        // when no row is returned.
        DBStatementSelect qry = new DBStatementSelect(getDBContext());
        switch (dbcon.getDBType().getValue())
        {
            case 2: // Oracle
                qry.addToSelectList(qry.getQualifiedDBObjectName("ScfSequence") + ".CURRVAL");
                qry.setFromClause("DUAL");
                break;
            case 3: // DB2
                qry.addToSelectList("PREVIOUS VALUE FOR " + qry.getQualifiedDBObjectName("ScfSequence"));
                qry.setFromClause("SYSIBM.SYSDUMMY1");
                break;
            default:
                qry.addToSelectList("max(scf_id)");
                qry.setFromClause(qry.getQualifiedDBObjectName("ScfData"));
                break;
        }
        try
        {
            DBResult res = qry.execute();

            Integer ret = null;
            if (res.nextRow())
            {
                ret = res.getInteger(0);
            }
            res.close();
            return ret;
        }
        finally
        {
            qry.close();
        }
    }

    /**
     * Adds an increase of storage_area_epoch to the statement list. The UPDATE has no WHERE
     * clause, so every DDState row is changed. Inserts, updates and deletes of storage areas all
     * call it.
     */
    protected void updateStorageAreaCacheEpoch()
    {
        // bump the storage area cache epoch
        DBStatement sql = stmtList.createStatement();
        sql.addSQL("UPDATE " + sql.getQualifiedDBObjectName("DDState") + " set storage_area_epoch = storage_area_epoch + 1");
    }

    /**
     * Deletes increase the epoch just as inserts and updates do.
     */
    protected void buildDeleteStatements(DBStatementDelete sql)
    {
        super.buildDeleteStatements(sql);
        updateStorageAreaCacheEpoch();
    }

    /**
     * Checks the device connections and replica settings of an advanced area, on create or update
     * only. It uses the connection list being saved, else the stored one, and checks device
     * additions, duplicates, synchronous replica counts overall and per site, delete method
     * support and integrity option bits. Settings that are not being changed are read from
     * preloadedObject.
     */
    private void validateAdvancedArea()
    {
       Property p;

       if ( ExecuteChangeOperation.CREATE != executeChangeOp
               && ExecuteChangeOperation.UPDATE != executeChangeOp )
            return;

       // get the dependent collection if it was modified
       DependentObjectList newConnections = null;
       p = obj.getDirtyPropertyWithValueSet(Constants.Prop_CmStorageDeviceConnections);
       if ( p != null )
       {
          PropertyEngineObjectListImpl l = (PropertyEngineObjectListImpl) p;
          newConnections = l.getDependentObjectListValue();
       }

       if ( logger.isDetailTraceEnabled() )
       {
          logger.traceDetail("validateAdvancedArea, Area Id=" + extractObjectId(obj));
          if ( newConnections != null )
          {
             for (int i = 0; i < newConnections.size(); i++ )
             {
                CmStorageDeviceConnection c = (CmStorageDeviceConnection) newConnections.get(i);
                CmStorageDevice sd = extractStorageDevice(c);
                logger.traceDetail("(N) StorageDevice: " + extractObjectId(sd) + ", ReplicaSynchronizationType=" + extractSyncType(c));
             }
          }
       }

       // On update the stored connections come from the preloaded object; they are needed both for
       // the addition check and as the fallback list.
       DependentObjectList existingConnections = null;
       if ( ExecuteChangeOperation.UPDATE == executeChangeOp )
       {
           // on update, also get the existing device connections from the preloaded object
          p = preloadedObject.getProperty(Constants.Prop_CmStorageDeviceConnections);
          PropertyEngineObjectListImpl l = (PropertyEngineObjectListImpl) p;
          existingConnections = l.getDependentObjectListValue();

          if ( logger.isDetailTraceEnabled() )
          {
             for (int i = 0; i < existingConnections.size(); i++ )
             {
                CmStorageDeviceConnection c = (CmStorageDeviceConnection) existingConnections.get(i);
                CmStorageDevice sd = extractStorageDevice(c);
                logger.traceDetail("(E) StorageDevice: " + extractObjectId(sd) + ", ReplicaSynchronizationType=" + extractSyncType(c));
             }
          }
       }

       // validate: collection must be present
       if ( newConnections == null && existingConnections == null )
       {
          // On a create with no connections set, both lists are null and the save fails here.
          throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, 
                ExceptionContext.CONTENT_ASA_DEVICE_CONNECTION_REQUIRED, null);
       }

       if ( ExecuteChangeOperation.CREATE == executeChangeOp )
       {
       }

       // validate: cannot add devices on update unless overridden by configuration
       if ( ExecuteChangeOperation.UPDATE == executeChangeOp
               && newConnections != null )
       {
          if ( newConnections.size() > existingConnections.size() )
          {
             if ( logger.isDetailTraceEnabled() )
                logger.traceDetail("new device connections list contains more items ("
                      + newConnections.size() + ") than the existing list ("
                      + existingConnections.size());
          }

          // A new connection whose device id is not among the stored ones counts as an addition,
          // allowed only when the Advanced.Allow.Replica.Addition configuration value is true.
          // Swapping one device for another is therefore an addition even when the list size stays
          // the same.
          HashMap<Id,Boolean> existingMap = new HashMap<Id,Boolean>();
          for (int i = 0; i < existingConnections.size(); i++ )
          {
             CmStorageDeviceConnection c = (CmStorageDeviceConnection) existingConnections.get(i);
             Id deviceId = extractDeviceId(c);
             existingMap.put(deviceId, Boolean.TRUE);
          }

          boolean allowAdd = ConfigValueLookup.getValueAsBoolean("Advanced.Allow.Replica.Addition", false);
          for (int i = 0; i < newConnections.size(); i++ )
          {
             CmStorageDeviceConnection c = (CmStorageDeviceConnection) newConnections.get(i);
             Id deviceId = extractDeviceId(c);
             if (!existingMap.containsKey(deviceId))
             {
                if ( allowAdd == false )
                {
                   throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, 
                         ExceptionContext.CONTENT_ASA_CANT_ADD_DEVICE_TO_STORAGE_AREA, 
                         new Object[] { extractDeviceName(c) });
                }
                else
                {
                   if ( logger.isDetailTraceEnabled() )
                      logger.traceDetail("JVM override allowing device [" +
                                extractDeviceName(c) + "] to be added to storage area");
                }
             }
          }
       }

       //
       // validate: only one of any device (deviceId) is allowed
       //

       HashMap<Id,Boolean> deviceMap = new HashMap<Id,Boolean>();
       // Counts PRIMARY and SECONDARY connections and rejects any device id seen twice. For
       // example PRIMARY, SECONDARY and one other type give syncReplicas 2, while a device listed
       // twice throws CONTENT_ASA_DUPLICATE_STORAGE_DEVICE with its id.
       int syncReplicas = 0;
       DependentObjectList connections = newConnections != null ? 
               newConnections : existingConnections;
       for (int i = 0; i < connections.size(); i++)
       {
          CmStorageDeviceConnection c = (CmStorageDeviceConnection) connections.get(i);

          // count synchronous storage devices
          ReplicaSynchronizationType type = extractSyncType(c);
          if ( type.equals(ReplicaSynchronizationType.PRIMARY)
               || type.equals(ReplicaSynchronizationType.SECONDARY))
             syncReplicas++;

          // validate no duplicates
          Id deviceId = extractDeviceId(c);
          if (deviceMap.get(deviceId) != null)
          {
             throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, 
                   ExceptionContext.CONTENT_ASA_DUPLICATE_STORAGE_DEVICE, 
                   new Object[] { deviceId });
          }
          deviceMap.put(deviceId, true);
       }

       // validate: at least one synchronous replication device
       if ( syncReplicas < 1 )
       {
          // At least one PRIMARY or SECONDARY connection is required.
          throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, 
                ExceptionContext.CONTENT_ASA_ZERO_SYNCHRONOUS_REPLICATION_DEVICES, null);
       }

       //
       // validate: required <= synchronous storage devices (supported)
       //

       int syncReplicasRequired = 0;
       // The required count must not exceed the synchronous connections found above; for example,
       // required 3 with 2 synchronous connections fails with both numbers.
       p = obj.getDirtyPropertyWithValueSet(Constants.Prop_CmSynchronousReplicasRequired);
       if ( p != null )
       {
          syncReplicasRequired = p.getInteger32Value();
       }        
       else
       {
          // use preloadedObject property value because user did not set it

          p = preloadedObject.getProperty(Constants.Prop_CmSynchronousReplicasRequired);
          syncReplicasRequired = p.getInteger32Value();
       }
       if ( syncReplicasRequired > syncReplicas )
       {
          throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, 
                ExceptionContext.CONTENT_ASA_TOO_FEW_STORAGE_DEVICES, 
                new Object[] { syncReplicasRequired, syncReplicas });
       }

       //
       // validate: desired >= required synchronous replication devices
       //

       int syncReplicasDesired = 0;
       // The desired count must be at least the required count; for example, desired 1 with
       // required 2 fails.
       p = obj.getDirtyPropertyWithValueSet(Constants.Prop_CmSynchronousReplicasDesired);
       if ( p != null )
       {
          syncReplicasDesired = p.getInteger32Value();
       }        
       else
       {
          // use preloadedObject property value because user did not set it

          p = preloadedObject.getProperty(Constants.Prop_CmSynchronousReplicasDesired);
          syncReplicasDesired = p.getInteger32Value();
       }
       if ( syncReplicasDesired < syncReplicasRequired )
       {
          throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, 
                ExceptionContext.CONTENT_ASA_DESIRED_DEVICES_LT_REQUIRED, 
                new Object[] { syncReplicasDesired, syncReplicasRequired });
       }

       //
       // validate: devices must support the chosen DeleteMethod (STANDARD is compatible with anything)
       //

       // get the chosen delete method
       AreaDeleteMethod deleteMethod = null;
       // STANDARD needs no support from the devices. DESTRUCTIVE is refused if any device supports
       // only STANDARD, and PURGE is refused if any device supports STANDARD or DESTRUCTIVE; the
       // error names the first such device.
       p = obj.getDirtyPropertyWithValueSet(Constants.Prop_DeleteMethod);
       if ( p != null )
          deleteMethod = AreaDeleteMethod.getInstanceFromInt(p.getInteger32Value());
       else
       {
          p = preloadedObject.getProperty(Constants.Prop_DeleteMethod);
          deleteMethod = AreaDeleteMethod.getInstanceFromInt(p.getInteger32Value());
       }

       if ( !deleteMethod.equals(AreaDeleteMethod.STANDARD) )
	   {
		   if ( deleteMethod.equals(AreaDeleteMethod.DESTRUCTIVE) )
		   {
			   for (int i = 0; i < connections.size(); i++)
			   {
				   CmStorageDeviceConnection c = (CmStorageDeviceConnection) connections.get(i);
				   AreaDeleteMethod supported = extractDeleteMethodSupported(c);
				   if ( supported.equals(AreaDeleteMethod.STANDARD) )
				   {
					   throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, 
							   ExceptionContext.CONTENT_ASA_INCOMPATIBLE_DELETE_METHOD, 
							   new Object[] { deleteMethod, supported, extractDeviceName(c) });
				   }
			   }
		   }
		   else if ( deleteMethod.equals(AreaDeleteMethod.PURGE) )
		   {
			   for (int i = 0; i < connections.size(); i++)
			   {
				   CmStorageDeviceConnection c = (CmStorageDeviceConnection) connections.get(i);
				   AreaDeleteMethod supported = extractDeleteMethodSupported(c);
				   if ( supported.equals(AreaDeleteMethod.STANDARD) 
						   || supported.equals(AreaDeleteMethod.DESTRUCTIVE) )
				   {
					   throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, 
							   ExceptionContext.CONTENT_ASA_INCOMPATIBLE_DELETE_METHOD, 
							   new Object[] { deleteMethod, supported, extractDeviceName(c) });
				   }
			   }
		   }
	   }

       //
       // validate: content integrity support
       //

       int integrityOptions = 0;
       p = obj.getDirtyPropertyWithValueSet(Constants.Prop_CmContentIntegrityOptions);
       if (p != null)
       {
          integrityOptions = p.getInteger32Value().intValue();
       }
       else if ( preloadedObject != null )
       {
          p = preloadedObject.getProperty(Constants.Prop_CmContentIntegrityOptions);
          if ( p != null )
          {
             Integer v = p.getInteger32Value();
             if ( v != null )
                integrityOptions = v.intValue();
          }
       }
       else
       {
          logger.traceDetail("StorageAreaPersister.validateAdvancedArea, default value not supplied for property: " + Constants.Prop_CmContentIntegrityOptions);
       }

       // The integrity option bits depend on each other: bit 4 needs bit 1, and bit 0x10 needs bit
       // 2. For example 5 passes, 4 alone fails with the create context, and 0x10 alone fails with
       // the retrieve context.
       if ((integrityOptions & 4) != 0)
       {
          if ( (integrityOptions & 1) == 0 )
          {
             throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, 
                   ExceptionContext.CONTENT_ASA_INCOMPATIBLE_INTEGRITY_OPTIONS_CREATE, null);
          }
       }
       if ((integrityOptions & 0x10) != 0)
       {
          if ( (integrityOptions & 2) == 0 )
          {
             throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, 
                   ExceptionContext.CONTENT_ASA_INCOMPATIBLE_INTEGRITY_OPTIONS_RETRIEVE, null);
          }
       }

       //
       // validate: supportedSyncReplicas at any site <= synchronous storage devices (supported)
       //

       HashMap<Id,Integer> siteToSync = new HashMap<Id,Integer>();

       // For each site, synchronous entries are counted only from the SiteSettings entries that
       // getModifiedDependentPropertyValues returns, and connections with none are skipped. Every
       // site counted must have at least syncReplicasRequired synchronous entries. For example,
       // with required 2, a site with one PRIMARY entry and one other entry counts 1 and fails,
       // naming the site id.
       DependentObjectList sConnections = newConnections != null ? 
               newConnections : existingConnections;
       sConnections = newConnections != null ? 
               newConnections : existingConnections;
       for (int i = 0; i < sConnections.size(); i++)
       {
          CmStorageDeviceConnection c = (CmStorageDeviceConnection) sConnections.get(i);

          // check if any dependent data for items(sites)
          if (c.getProperties().isPropertyPresent(Constants.Prop_SiteSettings))
          {
             List parts = getModifiedDependentPropertyValues((EngineObjectImpl) c, "SiteSettings");

             if (parts == null || parts.size() < 1)
             {
                // ignore
                continue;
             }

             for (int k = 0; k < parts.size(); k++)
             {
                ListUpdate lu = (ListUpdate) parts.get(k);
                CmReplicaSynchronizationSiteSettings rs = (CmReplicaSynchronizationSiteSettings) lu.getObject();                
                Site site = (Site) rs.getProperties().getObjectValue(Constants.Prop_Site);
                Id siteId = site.getProperties().getIdValue(Constants.Prop_Id);

                // A site is entered with 0 the first time it appears, so a site listed only with
                // entries that are not synchronous is still checked, and fails whenever at least
                // one is required.
                if (siteToSync.get(siteId) == null)
                    siteToSync.put(siteId, new Integer(0));

                int v = rs.getProperties().getInteger32Value(Constants.Prop_ReplicaSynchronizationType);
                ReplicaSynchronizationType type = ReplicaSynchronizationType.getInstanceFromInt(v);

                if (  type.equals(ReplicaSynchronizationType.PRIMARY) 
                   || type.equals(ReplicaSynchronizationType.SECONDARY))
                {
                    Integer syncCount = siteToSync.get(siteId);
                    siteToSync.put(siteId, new Integer(syncCount.intValue()+1));
                }
             }
          }
       }

       // check to see if there is enough synchronous replication devices defined by dependent data
       Iterator<Id> stos = siteToSync.keySet().iterator();
       while (stos.hasNext())
       {
           Id siteId = stos.next();
           int syncCount = siteToSync.get(siteId).intValue();
           if (logger.isDetailTraceEnabled()) logger.traceDetail("siteId: , syncReplicas=" + syncCount);

           if ( syncReplicasRequired > syncCount )
          {
              throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, 
                      ExceptionContext.CONTENT_ASA_TOO_FEW_STORAGE_DEVICES_SITE, 
                      new Object[] { syncReplicasRequired, syncCount, siteId });
         }
       }
    }

    private Id extractObjectId(EngineObjectImpl eo)
    {
        return eo.getObjectId();
    }

    /**
     * Casts to the implementation class to read the device's object id.
     */
    private Id extractObjectId(CmStorageDevice sd)
    {
        return ((CmStorageDeviceImpl) sd).getObjectId();
    }

    /**
     * A connection is identified by its device's object id in both the duplicate check and the
     * addition check.
     */
    private Id extractDeviceId(CmStorageDeviceConnection c)
    {
        CmStorageDevice sd = extractStorageDevice(c);
        return extractObjectId(sd);
    }

    private AreaDeleteMethod extractDeleteMethodSupported(CmStorageDeviceConnection c)
    {
        CmStorageDevice sd = extractStorageDevice(c);
        int v = sd.getProperties().getInteger32Value(Constants.Prop_DeleteMethodSupported);
        return AreaDeleteMethod.getInstanceFromInt(v);
    }

    private ReplicaSynchronizationType extractSyncType(CmStorageDeviceConnection c)
    {
        int v = c.getProperties().getInteger32Value(Constants.Prop_ReplicaSynchronizationType);
        return ReplicaSynchronizationType.getInstanceFromInt(v);
    }

    private CmStorageDevice extractStorageDevice(CmStorageDeviceConnection c)
    {
        return (CmStorageDevice) c.getProperties().getObjectValue("StorageDevice");
    }

    /**
     * Falls back to the device id as a string when the device has no display name; the result is
     * used in error messages.
     */
    private String extractDeviceName(CmStorageDevice sd)
    {
        if (sd.getProperties().isPropertyPresent(Constants.Prop_DisplayName))
        {
           return sd.getProperties().getStringValue(Constants.Prop_DisplayName);
        }
        else
        {
           Id deviceId = extractObjectId(sd);
           return deviceId.toString();            
        }
    }

    private String extractDeviceName(CmStorageDeviceConnection c)
    {
        CmStorageDevice sd = extractStorageDevice(c);
        return extractDeviceName(sd);
    }

    /**
     * Accepts any value >= 0 and exactly the four negative values -102, -101, -2 and -1; for
     * example, -3 returns false.
     */
    static boolean isRetentionValueValid(int retention) {
    	// the only negative values allowed are the special retention markers
    	switch (retention) {
    	    case -102:
    	    case -101:
    	    case -2:
    	    case -1:
	    		return true;
    	    default:
    	    	break;
    	}
    	return (retention >= 0);
	}

	//---------------------------------------------------------------------------
    // internal class
    //---------------------------------------------------------------------------
    public static class StorageAreaRefreshAction implements PrivilegedExceptionAction
    {
       /**
        * Object store whose storage area cache is flushed and whose connectors are notified when
        * run is called.
        */
       Id os;

       public StorageAreaRefreshAction(Id objectStoreId)
       {
          this.os = objectStoreId;
       }

       /**
        * Flushes the storage area cache for the object store, then notifies connectivity of a
        * connector change; it returns null because the action produces no value.
        */
       public Object run()
       {
          logger.traceSummary("StorageAreaPersister calling flushCache, OS=" + os.toString());
          StorageAreaCache.flushCache(os, -1);
          ConnectivityTask.notifyConnectorChange(os);
          return null;
       }
    }
}
