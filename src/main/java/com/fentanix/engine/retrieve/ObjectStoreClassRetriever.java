/*
 * Resolves object store properties for the GCD-backed retrieval inherited from BaseGCDRetriever,
 * by mapping public property names to GCD attributes and overriding the hooks for properties that
 * are derived rather than stored. The static map reaches the base class through getGCDPropertyMap.
 * postGCDLoad sets a per-retrieval database context that the conversion hooks read, so
 * database-backed values resolve only after that load has run. Site, database type and the JNDI
 * names come from the object store's database connection object rather than from its own
 * attributes. reset clears the database context between retrievals.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.IndexAreaCache;
import com.fentanix.engine.cbr.spi.CSEIndexAreaCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ExecutionValues;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBDB2Context;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDHelper.GCDProperty;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.init.SupportedLocales;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.AccessManager;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
* Retriever for ObjectStore objects backed by the GCD.
*/
public class ObjectStoreClassRetriever extends BaseGCDRetriever
{
    /** class logger */
	private static final Logger logger = Logger.getLogger(ObjectStoreClassRetriever.class,SubSystem.Engine);

	/**
	 * Read once at class load from configuration and defaults to true. When true, postGCDLoad
	 * skips the global metadata cache flush during add-on installation and only loads the
	 * thread-local cache.
	 */
	private static final boolean applyTransientMDCacheFix = ConfigValueLookup.getValueAsBoolean(
															"com.fentanix.engine.applyTransientMDCacheFix", true);
	/**
	 * Maps each public property name to the GCD attribute and value class it is read from. Several
	 * names share one attribute: Name, DisplayName and Domain all use DISPLAY_NAME, Id and
	 * ObjectStoreId both use OBJECT_ID, and LocaleName and LocaleNames both use EFFECTIVE_LOCALE.
	 * A null attribute id marks a property that has no stored attribute and must be built by
	 * convertToProperty. A null value class appears on entries such as Permissions, Site and
	 * IndexAreas.
	 */
	public static final Map osSymbolsGCDProperties = new HashMap();
    static
    {

		osSymbolsGCDProperties.put("AuditLevel", new GCDProperty( GCDAttributeId.AUDIT_LEVEL, Integer.class));
		osSymbolsGCDProperties.put("Creator", new GCDProperty(GCDAttributeId.CREATED_BY, String.class));
		osSymbolsGCDProperties.put("ContentAccessRecordingLevel", new GCDProperty(GCDAttributeId.CONTENT_ACCESSS_RECORDING_LEVEL, Integer.class));
		osSymbolsGCDProperties.put("DatabaseType", new GCDProperty(GCDAttributeId.DATABASE_TYPE, Integer.class));
		osSymbolsGCDProperties.put("DateCreated", new GCDProperty(GCDAttributeId.TIME_CREATED, Date.class));
		osSymbolsGCDProperties.put("DateLastModified",	new GCDProperty(GCDAttributeId.TIME_MODIFIED, Date.class));
		osSymbolsGCDProperties.put("DefaultQueryTimeLimit", new GCDProperty(GCDAttributeId.DEFAULT_QUERY_TIME_LIMIT, Integer.class));
		osSymbolsGCDProperties.put("DefaultReservationType", new GCDProperty(GCDAttributeId.DEFAULT_RESERVATION_TYPE, Integer.class));
		osSymbolsGCDProperties.put("DescriptiveText", new GCDProperty(GCDAttributeId.DESCRIPTION, String.class));
		osSymbolsGCDProperties.put("DisplayName", new GCDProperty(GCDAttributeId.DISPLAY_NAME, String.class));
		osSymbolsGCDProperties.put("Domain", new GCDProperty(GCDAttributeId.DISPLAY_NAME, null));
		osSymbolsGCDProperties.put("ForceCaseInsensitiveSearch", new GCDProperty(GCDAttributeId.FORCE_CASE_INSENSITIVE_SEARCH, Boolean.class));
		osSymbolsGCDProperties.put("Id", new GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
		osSymbolsGCDProperties.put("JNDIDataSource", 	new GCDProperty(GCDAttributeId.LOCAL_TRANSACTION_JNDI_NAME, String.class));
		osSymbolsGCDProperties.put("JNDIXADataSource", 	new GCDProperty(GCDAttributeId.GLOBAL_TRANSACTION_JNDI_NAME, String.class));
		osSymbolsGCDProperties.put("LastModifier", new GCDProperty(GCDAttributeId.MODIFIED_BY, String.class));
		osSymbolsGCDProperties.put("MaxQueryTimeLimit", new GCDProperty(GCDAttributeId.MAX_QUERY_TIME_LIMIT, Integer.class));
		osSymbolsGCDProperties.put("Name", new GCDProperty(GCDAttributeId.DISPLAY_NAME, String.class));
		osSymbolsGCDProperties.put("ObjectStoreId", 	new GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
		osSymbolsGCDProperties.put("Permissions", 		new GCDProperty(GCDAttributeId.SECURITY_DESCRIPTOR, null));
		osSymbolsGCDProperties.put("LocaleName", 				new GCDProperty(GCDAttributeId.EFFECTIVE_LOCALE, null));
		osSymbolsGCDProperties.put("LocaleNames", 		new GCDProperty(GCDAttributeId.EFFECTIVE_LOCALE, null));
		osSymbolsGCDProperties.put("SymbolicName", 		new GCDProperty(GCDAttributeId.SYMBOLIC_NAME, String.class));
		osSymbolsGCDProperties.put("Site",new GCDProperty( GCDAttributeId.SITE, null));
		// IndexAreas and Site carry a null value class. Site is computed in convertToProperty from
		// the database connection rather than read directly.
		osSymbolsGCDProperties.put("IndexAreas", new GCDProperty( GCDAttributeId.INDEX_AREAS, null));
		// CBR properties
		osSymbolsGCDProperties.put("FullTextRowMax",new GCDProperty( GCDAttributeId.FULL_TEXT_ROW_MAX, Integer.class));
		osSymbolsGCDProperties.put("FullTextRowDefault",new GCDProperty( GCDAttributeId.FULL_TEXT_ROW_DEFAULT, Integer.class));
		osSymbolsGCDProperties.put("CBRLocale",new GCDProperty( GCDAttributeId.CBRLOCALE, String.class));
		// AddOnInstallationRecords has neither an attribute nor a type; convertToProperty builds
		// it through a dependent retriever.
		osSymbolsGCDProperties.put("AddOnInstallationRecords",new GCDProperty(null, null));
		osSymbolsGCDProperties.put("SecurityDescCacheMaxEntries",new GCDProperty(GCDAttributeId.SECURITY_DESC_CACHE_MAX_ENTRIES, Integer.class));
		osSymbolsGCDProperties.put("SecurityIdMappingCacheMaxEntries",new GCDProperty(GCDAttributeId.SECURITY_ID_MAPPING_CACHE_MAX_ENTRIES, Integer.class));
		osSymbolsGCDProperties.put("ObjectSecurityCacheMaxEntries",new GCDProperty(GCDAttributeId.OBJECT_SECURITY_CACHE_MAX_ENTRIES, Integer.class));
		osSymbolsGCDProperties.put("ObjectSecurityCacheEntryTTL",new GCDProperty(GCDAttributeId.OBJECT_SECURITY_CACHE_ENTRY_TTL, Integer.class));
		osSymbolsGCDProperties.put("FolderCacheMaxEntries",new GCDProperty(GCDAttributeId.FOLDER_CACHE_MAX_ENTRIES, Integer.class));
		osSymbolsGCDProperties.put("FolderCacheReapFrequency",new GCDProperty(GCDAttributeId.FOLDER_CACHE_REAP_FREQUENCY, Integer.class));
		osSymbolsGCDProperties.put("FolderCacheMaxAgeDelta",new GCDProperty(GCDAttributeId.FOLDER_CACHE_MAX_AGE_DELTA, Integer.class));
		osSymbolsGCDProperties.put("DatabaseTableStorageLocation",new GCDProperty(GCDAttributeId.DB_TABLE_LOCATION, String.class));
		osSymbolsGCDProperties.put("DatabaseIndexStorageLocation",new GCDProperty(GCDAttributeId.DB_INDEX_LOCATION, String.class));
		osSymbolsGCDProperties.put("DatabaseLOBStorageLocation",new GCDProperty(GCDAttributeId.DB_LOB_LOCATION, String.class));
		osSymbolsGCDProperties.put("CBRSearchType", new GCDProperty(GCDAttributeId.CBR_SEARCH_TYPE, Integer.class));
		osSymbolsGCDProperties.put("VerityPartitionInterval", new GCDProperty(GCDAttributeId.VERITY_PARTITION_INTERVAL, Integer.class));
		osSymbolsGCDProperties.put("VerityPartitionProperty", new GCDProperty(GCDAttributeId.VERITY_PARTITION_PROPERTY, String.class));
		osSymbolsGCDProperties.put("CBRPreFilterEnabled", new GCDProperty(GCDAttributeId.CBR_PRE_FILTER_ENABLED, Boolean.class));
		osSymbolsGCDProperties.put("VerityDomainConfiguration", new GCDProperty(GCDAttributeId.VERITY_DOMAIN_CONFIGURATION, null));
		osSymbolsGCDProperties.put("TextSearchEnabled", new GCDProperty(GCDAttributeId.TEXT_SEARCH_ENABLED, Boolean.class));
		osSymbolsGCDProperties.put("TextSearchIndexingLanguage", new GCDProperty(GCDAttributeId.TEXT_SEARCH_INDEXING_LANGUAGE, String.class));
		osSymbolsGCDProperties.put("TextSearchIndexingLanguages", new GCDProperty(GCDAttributeId.TEXT_SEARCH_INDEXING_LANGUAGES, StringList.class));
		// PartitioningProperties, like AddOnInstallationRecords, is a dependent collection filled
		// by its own retriever in convertToProperty.
		osSymbolsGCDProperties.put("PartitioningProperties", new GCDProperty(null, null));
		osSymbolsGCDProperties.put("TableOverflowEnabled", new GCDProperty(GCDAttributeId.TABLE_OVERFLOW_ENABLED, Boolean.class));
		osSymbolsGCDProperties.put("DatabaseSchemaName", new GCDProperty(GCDAttributeId.DATABASE_SCHEMA_NAME, String.class));
		osSymbolsGCDProperties.put("IndexingFailureRecordingLevel", new GCDProperty(GCDAttributeId.INDEXING_FAILURE_RECORDING_LEVEL, Integer.class));
		osSymbolsGCDProperties.put("DatabaseConnection", new GCDProperty(GCDAttributeId.DATABASE_CONNECTION, null));
		osSymbolsGCDProperties.put("SubscriptionCacheMaxEntries",new GCDProperty( GCDAttributeId.SUBSCRIPTION_CACHE_MAX_ENTRIES, Integer.class));
		osSymbolsGCDProperties.put("CBRQueryOptimization",new GCDProperty( GCDAttributeId.CBR_OPTIMIZATION, Integer.class));
		osSymbolsGCDProperties.put("CBRQueryDynamicThreshold",new GCDProperty( GCDAttributeId.CBR_DYNAMIC_THRESHOLD, Integer.class));
		osSymbolsGCDProperties.put("CBRQueryRankOverride",new GCDProperty( GCDAttributeId.CBR_RANK_OVERRIDE, Integer.class));
		osSymbolsGCDProperties.put("QueryDatabaseTimeout",new GCDProperty( GCDAttributeId.QUERY_DATABASE_TIMEOUT, Integer.class));
		// These collection-valued entries have no GCD attribute, so nothing in this class reads a
		// stored value for them.
		osSymbolsGCDProperties.put("IsolatedRegions",new GCDProperty( null, null));
		osSymbolsGCDProperties.put("PolicyControlledSweeps", new GCDProperty(null, null));
		osSymbolsGCDProperties.put("QueueSweeps", new GCDProperty(null, null));
		osSymbolsGCDProperties.put("SweepJobs", new GCDProperty(null, null));
		osSymbolsGCDProperties.put("SweepPolicies", new GCDProperty(null, null));
		osSymbolsGCDProperties.put("BackgroundSearches", new GCDProperty(null, null));
		osSymbolsGCDProperties.put("CBRSummaryType",new GCDProperty( GCDAttributeId.CBR_SUMMARY_TYPE, Integer.class));
		osSymbolsGCDProperties.put("CBRSummaryIndexingSize",new GCDProperty( GCDAttributeId.CBR_SUMMARY_INDEXING_SIZE, Integer.class));
		osSymbolsGCDProperties.put("CBRSummaryResultSize",new GCDProperty( GCDAttributeId.CBR_SUMMARY_RESULT_SIZE, Integer.class));
		osSymbolsGCDProperties.put("AdvancedStorageDeletionDelay",new GCDProperty(GCDAttributeId.ADVANCED_STORAGE_DELETION_DELAY, Integer.class));
		osSymbolsGCDProperties.put("UseSequentialIds",new GCDProperty(GCDAttributeId.USE_SEQUENTIAL_IDS, Boolean.class));
    }

	/**
	 * Database context of the selected object store. It is set in postGCDLoad and stays null if
	 * that lookup failed. Every consumer checks it for null before use.
	 */
	private DBContext osDbContext = null;

    /**
     * Clears the per-retrieval database context before the base reset, so a reused retriever never
     * queries the previous object store's database.
     */
    protected void reset()
    {
    	osDbContext = null;
        super.reset();
    }

	/**
	 * Hands the shared static map to the base class. The returned map is the same mutable instance
	 * that every retriever of this type uses.
	 */
	public Map getGCDPropertyMap()
	{
		return osSymbolsGCDProperties;
	}

	/**
	 * Tells the base class which GCD object type this retriever loads.
	 */
	public GCDObjectType getObjectType()
	{
		return GCDObjectType.OBJECT_STORE;
	}

	/**
	 * The security descriptor is read straight from the GCD object rather than from any database
	 * row.
	 */
	protected SecurityDescriptor getSecurityDescriptor(GCDObject gcdObj){
	    return GCDHelper.getSecurityDescriptor(gcdObj);
	}

	/**
	 * Object stores reached from a CmDatabaseConnection are looked up under the
	 * DATABASE_CONNECTION object type, those reached from a Site under SITE. All other parents use
	 * the base rule.
	 */
	protected GCDObjectType getParentObjectType(ClassInfo parentClassInfo, PropertyInfo parentPropInfo)
	{
		// CmDatabaseConnection is tested first, by class id. Site is matched by symbolic class
		// name. A null parentClassInfo falls through to the base rule.
		if ((parentClassInfo != null) &&
			(parentClassInfo.getClassId().equals(Constants.Class_CmDatabaseConnection)))
			return GCDObjectType.DATABASE_CONNECTION;
		else if ((parentClassInfo != null) && parentClassInfo.getSymbolicClassName().equals("Site"))
			return GCDObjectType.SITE;
		else
			return super.getParentObjectType(parentClassInfo, parentPropInfo);
	}

	/**
	 * The DATABASE_CONNECTION attribute applies only when the parent property is ObjectStores. A
	 * Site parent selects the SITE attribute whatever the property is.
	 */
	protected GCDAttributeId getReflectiveAttribute(ClassInfo parentClassInfo, PropertyInfo parentPropInfo)
	{
		if ((parentClassInfo != null) &&
			(parentClassInfo.getClassId().equals(Constants.Class_CmDatabaseConnection)) &&
			(parentPropInfo != null) &&
			(parentPropInfo.getPrimaryId().equals(Constants.Prop_ObjectStores)))
			return GCDAttributeId.DATABASE_CONNECTION;
		else if ((parentClassInfo != null) && parentClassInfo.getSymbolicClassName().equals("Site"))
			return GCDAttributeId.SITE;
		else
			return super.getReflectiveAttribute(parentClassInfo, parentPropInfo);
	}

	/**
	 * An object store's site is the site of its database connection, as convertToProperty reads
	 * its Site property.
	 */
	protected Id getReflectiveId(GCDObject entry, GCDAttributeId attrId)
	{
		// There are two lookups: the first DATABASE_CONNECTION id on the entry leads to that
		// connection object, whose first SITE id is returned. This relies on the connection object
		// being present in the GCD.
		if (attrId.equals(GCDAttributeId.SITE))
			return GCDHelper.getObject(entry.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0)).getIdValue(GCDAttributeId.SITE, 0);
		return super.getReflectiveId(entry, attrId);
	}

	/**
	 * Parents of class IsolatedRegion or CmEventExportStore that point here through their
	 * ObjectStore property name the object store in their own OBJECT_STORE attribute. Every other
	 * parent resolves to the object store of the current cache. When pi is non-null, parentClass
	 * is dereferenced, so it must also be non-null.
	 */
	protected Id getIdFromParentReference(Id objectId, ClassInfo parentClass, PropertyInfo pi)
	{
		if (pi != null &&
				(Constants.Class_IsolatedRegion.equals(parentClass.getClassId())
				|| Constants.Class_CmEventExportStore.equals(parentClass.getClassId()))
				&& pi.getPrimaryId().equals(Constants.Prop_ObjectStore)) {

			// Stays null when the parent object or its OBJECT_STORE attribute is missing, so the
			// caller then receives null.
			Id osId = null;
			GCDObject parentObj = GCDHelper.getObject(objectId);
			if (parentObj != null) {
				GCDAttribute attr = parentObj.getAttribute(GCDAttributeId.OBJECT_STORE);
				if (attr != null) {
					osId = attr.getIdValue(0);
				}
			}
			return osId;
		}
		else
			return getObjStoreCache().getObjectStoreId();
	}

	/**
	 * Widens the base access mask with rights the caller holds on the domain's security
	 * descriptor. Three bits are copied as they are, and two domain bits each add extra bits. For
	 * example, a domainAccess of 0x00000003 copies 0x3, then adds 0x60000 for bit 0x2, then
	 * 0x20000 again for bit 0x1, giving a total widening of 0x60003.
	 */
	protected int filterAccess(int accessMask)
	{
		int saccess = super.filterAccess(accessMask);
		// A domain without a security descriptor is treated as an invalid descriptor, and the
		// retrieval fails rather than continuing with only the base access.
		SecurityDescriptor sdDomain = GCDHelper.getSecurityDescriptor(GCDHelper.getDomain());
        if (sdDomain == null)
        	throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_SECURITY_DESCRIPTOR, null);
		// Effective access is computed with a null object id and a null third argument, so only
		// the domain descriptor decides the mask.
		int domainAccess = AccessManager.getEffectiveAccess((Id)null, sdDomain, null);
		saccess |= (domainAccess & (0x00000001+0x00000002+0x00010000));
		if (0 != (domainAccess & 0x00000002))
			saccess |= (0x00020000+0x00040000);
		if (0 != (domainAccess & 0x00000001))
			saccess |= (0x00020000);
		return saccess;
	}

	protected void postGCDLoad(GCDObject gcdobj)
	{
		// The base load runs first, so the selected object id used below is already set.
		super.postGCDLoad(gcdobj);

		// Add-on installation state comes from the current call's execution values, so the
		// metadata cache is reloaded only within a call that is installing an add-on.
		ExecutionValues ev = CallState.getCallContext().getExecutionValues();
		if (ev.isInstallingAddOn()) {
			// Reload the metadata cache for this ObjectStore during AddOn installation.
			// The global cache is flushed only when the transient metadata cache fix is disabled.
			if (!applyTransientMDCacheFix) {
				if (logger.isDetailTraceEnabled()) {
					logger.traceDetail(
						"Flushing metadata cache during AddOn installation for objectStore: " +
						getSelectedObjectId());
				}
				ObjectStoreCache.flushCache(getSelectedObjectId());
			}

			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail(
						"Beginning local load of metadata cache during AddOn installation for objectStore: " +
						getSelectedObjectId());
			}
			// The thread-local load runs whether or not the global flush above happened.
			ObjectStoreCache.loadThreadLocalCache(getSelectedObjectId());
			if (logger.isDetailTraceEnabled()) {
				logger.traceDetail(
						"Completed local load of metadata cache during AddOn installation for objectStore: " +
						getSelectedObjectId());
			}
		}

		try
		{
			// The context is keyed by the selected object store id and is kept in the field for
			// later property conversions during this retrieval.
			osDbContext = CallState.getCallContext().getDBContext(getSelectedObjectId());
		}
		catch (Throwable t)
		{
			// Retrieval continues without a database context; properties that need
			// database access (database type, schema version, etc.) stay unavailable.
			if (logger.isDetailTraceEnabled())
				logger.traceDetail("Failed to get database context for object store, but its retrieval is continuing: "+t.getMessage());
		}
	}

	/**
	 * Handles properties that are computed rather than read as a plain attribute. Each branch sets
	 * the value, marks the column PROCESSED_PROPERTY and builds the property itself. Domain and
	 * Site instead substitute a computed value and let the base class convert it. The first six
	 * names are matched on selProp.getPropName(), and the last two on the property's symbolic
	 * name.
	 */
	protected PropertyImpl convertToProperty(int recLevel, ObjectReferenceBase parent, SelectedProperty selProp, Object prop, GCDObject gcdobj, PropertyFilter filter)
	{
		if ("Permissions".equals(selProp.getPropName()))
		{
			// "Permissions" is built by the active security handler.
			if (evaluateDependent(recursionLevel, selProp, filter))
				selProp.setValue(activeSecurity.getPermissionsPropertyValue(this, selProp, filter, recursionLevel));
			else
				setUnevaluatedObject(selProp);

			// Marking the column processed covers both the evaluated and the unevaluated outcome.
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo,
					selProp.getSettability(), selProp.getValue());
		}
		else if ("Domain".equals(selProp.getPropName()))
		{
			// Domain is a generated property; return the domain's id.
			GCDObject domainObj = GCDHelper.getDomain();
			// The incoming prop value is discarded and replaced by the domain's id before the base
			// conversion.
			prop = domainObj.getId();

			return super.convertToProperty(recLevel, parent, selProp, prop, gcdobj, filter);
		}
		else if ("Site".equals(selProp.getPropName()))
		{
			// Site is not stored on the object store; it is read from the first SITE id of the
			// first DATABASE_CONNECTION referenced by the object store.
			GCDObject dbc = GCDHelper.getObject(gcdobj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0));
			prop = dbc.getIdValue(GCDAttributeId.SITE, 0);
			return super.convertToProperty(recLevel, parent, selProp, prop, gcdobj, filter);
		}
		else if ("SchemaVersion".equals(selProp.getPropName()))
		{
			// SchemaVersion is always a string. It is "Unavailable" with no database context, the
			// METADATA_NO_DDSTATE message when the DDState table has no row, the exception message
			// on a query failure, and otherwise the first row's schema_revision_string.
			String schemaRevisionDB = "Unavailable";
			if (osDbContext != null)
			{
				DBStatementSelect stmt = new DBStatementSelect(osDbContext);
				try {
					stmt.addToSelectList("schema_revision_string");
					stmt.setFromClause(stmt.getQualifiedDBObjectName("DDState"));

					DBResult res = stmt.execute();
					if (!res.nextRow()) {
						// The exception is created only to obtain its message text and is never
						// thrown.
						EngineRuntimeException ere = new EngineRuntimeException(ExceptionCode.METADATA_NO_DDSTATE);
						schemaRevisionDB = ere.getMessage();
					}
					else {
						schemaRevisionDB = res.getString(0);
					}
					res.close();
				} catch (EngineRuntimeException ere) {
					schemaRevisionDB = ere.getMessage();
				} finally {
					// Closing in finally releases the statement on both the success and the error
					// path.
					stmt.close();
				}
			}
			selProp.setValue(schemaRevisionDB);

			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo,
					selProp.getSettability(), selProp.getValue());
		}
		else if ("LocaleName".equals(selProp.getPropName())){
			ExecutionValues ev = CallState.getCallContext().getExecutionValues();
			// LocaleName reports the locale in effect for this call, not a value stored on the
			// object store.
			selProp.setValue(ev.getOperativeLocale());
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo,
					selProp.getSettability(), selProp.getValue());
		}
		else if ("LocaleNames".equals(selProp.getPropName())) {
			// LocaleNames is filled in the order returned by SupportedLocales, and an empty array
			// yields an empty list.
			List list = Factory.StringList.createList();
			String[] ls = SupportedLocales.localesSupported();
			for(int i=0; i<ls.length; i++){
				list.add(i, ls[i]);
			}
			selProp.setValue(list);
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo,
					selProp.getSettability(), selProp.getValue());
		}
		else if (selProp.propertyInfo.getSymbolicPropertyName().equals("AddOnInstallationRecords"))
		{
			// Failures while loading add-on records are logged as warnings and leave the property
			// unevaluated, so the rest of the retrieval still completes.
			if (evaluateDependent(recursionLevel, selProp, filter)) {
				try {
					AddOnInstallationRecordRetriever airr = new AddOnInstallationRecordRetriever();
					EngineCollection eoc = airr.getDependentList(
							getObjStoreCache(),
							getDependentRecursionLevel(recursionLevel, filter, selProp.filterElement),
							gcdobj, filter);
					selProp.setValue(eoc);
				} catch (EngineRuntimeException e) {
					// If the property can't be loaded, leave it unevaluated rather than fail the retrieval.
					logger.warn("Property 'AddOnInstallationRecords' cannot be retrieved due to the following exception at this time: " + e.getMessage());
					setUnevaluatedObject(selProp);
				}
			} else {
				setUnevaluatedObject(selProp);
			}
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo,
					selProp.getSettability(), selProp.getValue());
		}
		else if (selProp.propertyInfo.getSymbolicPropertyName().equals("PartitioningProperties"))
		{
			// Unlike AddOnInstallationRecords, no exception is caught here, so a failure in the
			// dependent retriever propagates to the caller.
			if (evaluateDependent(recursionLevel, selProp, filter)) {
				CmTextSearchPartitionPropertyRetriever tspr = new CmTextSearchPartitionPropertyRetriever();
				EngineCollection eoc = tspr.getDependentList(
						getObjStoreCache(),
						getDependentRecursionLevel(recursionLevel, filter, selProp.filterElement),
						gcdobj, filter);
				selProp.setValue(eoc);
			} else {
				setUnevaluatedObject(selProp);
			}

			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo,
					selProp.getSettability(), selProp.getValue());
		}
		else
			return super.convertToProperty(recLevel, parent, selProp, prop, gcdobj, filter);
	}

	/**
	 * Overrides the reading of stored attributes for properties whose value depends on the
	 * database connection, the database model or the CBR setup. Every other property goes to the
	 * base class.
	 */
	protected PropertyImpl attributeToProperty(SelectedProperty selProp, GCDObject gcdObj, GCDProperty gcdProperty)
	{
		// handle zOS database case.
		if ((osDbContext != null) &&
			osDbContext.getDBModel().equals(DatabaseModel.DB2zOS) &&
			selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_DatabaseIndexStorageLocation))
		{
			// On DB2 for z/OS, a null or empty index storage location is reported as the DB2
			// context's default STOGROUP instead. The cast relies on a DB2zOS model context being
			// a DBDB2Context.
			String propVal = gcdObj.getStringValue(gcdProperty.getAttributeId(), gcdProperty.getIndex());
			if ((propVal == null) || (propVal.length() == 0))
				propVal = ((DBDB2Context)osDbContext).getZOSDefaultSTOGROUP();

			PropertyImpl propImpl = createPropertyWithValue(selProp.propertyInfo,
					selProp.getSettability(), propVal);
			selProp.setValue(propVal);
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return propImpl;
		}
		// synthesize the datasource names and database type from underlying database connection object.
		else if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_DatabaseType) ||
			selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_JNDIDataSource) ||
			selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_JNDIXADataSource))
		{
			// The JNDI names are read from the database connection object, not from the object
			// store's own LOCAL_TRANSACTION_JNDI_NAME and GLOBAL_TRANSACTION_JNDI_NAME attributes
			// that the map lists.
			GCDObject dbc = GCDHelper.getObject(gcdObj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0));
			Object propVal = null;

			String jndiDataSource = dbc.getStringValue(GCDAttributeId.LOCAL_TRANSACTION_JNDI_NAME, 0);
			String jndiXADataSource = dbc.getStringValue(GCDAttributeId.GLOBAL_TRANSACTION_JNDI_NAME, 0);

			if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_DatabaseType))
			{
				if (osDbContext != null)
				{
					// The type is derived from the two JNDI names, but only when a database
					// context exists. Without one, the value stays null.
					DatabaseType dbType = DBContext.determineDatabaseType(jndiDataSource, jndiXADataSource);
					propVal = dbType.getValue();
				}
				else
				{
					// osDbContext will be non-null except in the case of connection problems...in that case
					// leave the value as null, but just log that we couldn't determine it.
					if (logger.isDetailTraceEnabled())
						logger.traceDetail("ObjectStore "+GCDHelper.getName(gcdObj)+"'s database type cannot be determined due to connection issues - returning null.");
				}
			}
			else if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_JNDIDataSource))
			{
				propVal = jndiDataSource;
			}
			else
			{
				propVal = jndiXADataSource;
			}

			PropertyImpl propImpl = createPropertyWithValue(selProp.propertyInfo,
					selProp.getSettability(), propVal);
			selProp.setValue(propVal);
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return propImpl;
		}
		else if ("CBRSearchType".equals(selProp.getPropName()))
		{
			// A missing attribute reads as 0, and a stored 0 is then resolved through
			// CBRConfiguration for this object store. For example, a stored 0 that resolves to 2
			// with a domain configuration, a CBRLocale and three Verity index areas leaves the
			// settability as it was. Every other path below sets settability to 1.
			Integer cbrSearchType = (Integer)gcdObj.getIntegerValue(GCDAttributeId.CBR_SEARCH_TYPE, gcdProperty.getIndex(), 0);
			try {
				if (cbrSearchType.intValue() == 0) {
					cbrSearchType = CBRConfiguration.getCBRSearchType(getSelectedObjectId());
				}
				// With search type 1 and no database context, this branch does nothing, so the
				// migration query below never runs on a null context.
				if (cbrSearchType.intValue() == 1 && osDbContext == null) {
					// Without a database context the migration state cannot be read, so the
					// settability checks stop and the default settability is kept.
				} else if (cbrSearchType.intValue() == 1) {
					// check if CSE migration is complete
					DBStatement stmt = new DBStatement(osDbContext);
					// Any IndexJob row that is a migration job with a status other than the bound
					// value counts as an unfinished migration. An empty result leaves
					// migrationFinished true.
					stmt.addSQL("select 1 from " +
							stmt.getQualifiedDBObjectName("IndexJob")+
							" where is_migration_job=1 and job_status<>?");
					stmt.addInBinding(Integer.valueOf(4));
					DBResult dbr = null;
					boolean migrationFinished = true;
					try {
						dbr = stmt.execute();
						if (dbr.nextRow()) {
							// we found an unfinished migration job so migration is not finished
							migrationFinished = false;
						}
						dbr.close();
					} finally {
						// The statement is closed even when execution throws; the result is closed
						// only on the normal path.
						stmt.close();
					}

					if (migrationFinished) {
						// Only return 'editable' setting for CSE cbrSearchType if there are no IndexAreas
						Boolean isTextSearchEnabled = gcdObj.getBooleanValue(GCDAttributeId.TEXT_SEARCH_ENABLED, 0);
						// A missing TEXT_SEARCH_ENABLED attribute counts as false, which makes the
						// property settable.
						boolean textSearchEnabled = isTextSearchEnabled != null ? isTextSearchEnabled.booleanValue() : false;
						if (textSearchEnabled) {
							// The index area count is taken from the per-object-store cache, not
							// from a query.
							CSEIndexAreaCache iac = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(getSelectedObjectId());
							int indexAreas = iac.getNumIndexAreas();
							if (indexAreas == 0) {
								selProp.setSettability((byte) 1);
							}
						} else {
							selProp.setSettability((byte) 1);
						}

					} else {
                        // A migration job is still running: the property is reported as settable.
                        selProp.setSettability((byte) 1);
					}
				} else if (cbrSearchType.intValue() == 2) {
					// Verity cbrSearchType stays editable until a domain configuration,
					// a CBRLocale and index areas all exist.
					if (gcdObj.getIdValue(GCDAttributeId.VERITY_DOMAIN_CONFIGURATION, 0) != null) {
						String cbrLocale = gcdObj.getStringValue(GCDAttributeId.CBRLOCALE, 0);
						// Check if there are any IndexAreas that have been created here
						IndexAreaCache iac = IndexAreaCache.getIndexAreaCacheForObjectStore(getSelectedObjectId());
						int indexAreas = iac.getNumVerityIndexAreas();
						// A missing CBRLocale or zero Verity index areas each make the property
						// settable.
						if (cbrLocale == null || indexAreas == 0) {
							selProp.setSettability((byte) 1);
						}
					} else {
						selProp.setSettability((byte) 1);
					}
				} else {
					// Any other search type value, after resolution, is settable.
					selProp.setSettability((byte) 1);
				}
			} catch (EngineRuntimeException ere) {
				// A missing table or a required upgrade is tolerated. The value read so far is
				// still returned with the settability reached before the error, while any other
				// error code is rethrown.
				ExceptionCode ec = ere.getExceptionCode();
				if (!ec.equals(ExceptionCode.DB_TABLE_DOES_NOT_EXIST) &&
					!ec.equals(ExceptionCode.E_UPGRADE_REQUIRED)) {
					throw ere;
				}
			}
			selProp.setValue(cbrSearchType);
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo,
					selProp.getSettability(), selProp.getValue());
		}
		else if ("TextSearchIndexingLanguage".equals(selProp.getPropName())){
			// TextSearchIndexingLanguage is the first entry of the plural
			// TEXT_SEARCH_INDEXING_LANGUAGES attribute, not the singular attribute named in the
			// map.
			String tsIndexingLanguage = gcdObj.getStringValue(GCDAttributeId.TEXT_SEARCH_INDEXING_LANGUAGES, 0);
			selProp.setValue(tsIndexingLanguage);
			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
			return createPropertyWithValue(selProp.propertyInfo,
					selProp.getSettability(), tsIndexingLanguage);
		}
		else
		{
			// All remaining properties use the base attribute conversion, with the attribute and
			// index given by gcdProperty.
			return super.attributeToProperty(selProp, gcdObj, gcdProperty);
		}
	}
}
