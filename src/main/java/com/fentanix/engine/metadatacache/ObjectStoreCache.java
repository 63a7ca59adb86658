/*
 * Builds, holds and hands out the metadata cache of one object store: class records with their
 * ordered property records, aliases, value lists, localized names, audit and preprocessor
 * definitions, add-on records and an AES master key. A static instance is built once, at class
 * load, from the bundled metadata root. Each object store's cache starts as a fresh copy of that
 * static build, is overlaid with rows read from the store's own database tables, and is then
 * cross-referenced before inheritance is pushed down from the root classes. A finished cache goes
 * into a process-wide map keyed by store id, or into the current call's execution values when it
 * is built inside a user transaction. The DDState epoch id is read before and after each load, and
 * it decides whether the build is kept or repeated.
 */
package com.fentanix.engine.metadatacache;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.GuidConstants;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.PropConstraintsConsts;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.CaseInsensitiveMap;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ExecutionValues;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.init.SupportedLocales;
import com.fentanix.engine.persist.PersisterRegistration;
import com.fentanix.engine.persist.RecoveryPersisterRegistration;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.retrieve.RetrieverRegistration;
import com.fentanix.engine.schema.ColumnDef;
import com.fentanix.engine.schema.IndexDefinition;
import com.fentanix.engine.schema.IndexEntry;
import com.fentanix.engine.schema.MetaClass;
import com.fentanix.engine.schema.MetaProperty;
import com.fentanix.engine.schema.MetaPropertyTemplate;
import com.fentanix.engine.schema.MetadataRoot;
import com.fentanix.engine.schema.TableDef;
import com.fentanix.engine.upgrade.UpgraderRegistry;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.Semaphore;
import com.fentanix.gcd.BootstrapConfigPropertiesJar;
import com.fentanix.pch.AveragingMeter;
import com.fentanix.pch.Container;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * Extends the shared metadata cache base with the loading and lookup logic for a single object
 * store. getNumStores and getStore present it as a one-store cache, and raw collections are used
 * throughout, which is why the warnings are suppressed.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class ObjectStoreCache
        extends MetadataCacheBase
{
	// While it is true, two things happen. Store caches skip the static classes that are not
	// repository objects, and getClassInfoNoError falls back to the static cache for ids a store
	// does not hold. Nothing in this class reassigns it.
	private static boolean removeGCD = true;
    /**
     * The logger.
     */
    private static final Logger logger = Logger.getLogger(ObjectStoreCache.class, SubSystem.MetaDataCache);

    /**
     * When true, users (and not only background tasks) may use an object store
     * whose cache requires an early load during an upgrade.
     */
    private static final boolean allowUsersLoadDuringUpgrade = ConfigValueLookup.getValueAsBoolean(
        "com.fentanix.engine.upgrade.UsersCanUseObjectStore", false);

    /**
     * When true, properties that are not properly marked as inherited are only logged
     * and not repaired in the database.
     */
    private static final boolean skipInheritedPropertyRepairs = ConfigValueLookup.getValueAsBoolean(
        "com.fentanix.engine.SkipInheritedPropertyRepair", false);
	// Read from configuration, with a default of true. prepareForCacheChange checks it to decide
	// whether a transient cache already present in the call's execution values is reused or
	// overwritten with the global one.
	private static final boolean applyTransientMDCacheFix = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.applyTransientMDCacheFix", true);

    // Process-wide flag, so the full XML dump of a cache that failed to load is logged only for
    // the first failure. Later failed loads still throw, but they skip the dump.
    private static boolean cacheDumped = false;
	
	 /** Static id instance representing the All Zeros id.
	 *  An alias id equal to this value is never reported as a duplicate.
	 */
	public static final Id zeroId = Id.ZERO_ID;

   // mapping from a class Id (or alias Id) to its class info
    protected HashMap classInfoById = new HashMap();

    /**
     * The class info records, indexed by symbolic name.
     */
    protected transient CaseInsensitiveMap classInfoBySymbolicName = new CaseInsensitiveMap();

    /**
     * Array of class info records, indexed by an arbitrary sequence number.
     */
    protected ArrayList classInfoArray = new ArrayList();

    // Epoch id stored in externalAliasEpochId when the DDState external_md_epoch column is null at
    // the end of a load.
    private static Id initialExternalAliasEpoch = new Id("9bb58d5e-1b18-46ba-ac28-9cfda8db5188");

    /**
     * The object id of the object store.
     */
    private Id objectStoreId = null;
    // Placeholder that the static cache keeps. buildNewObjectStoreCache replaces it with the
    // store's symbolic name from the GCD lookup, or with the id text when that lookup finds
    // nothing. The name then keys the per-store performance counters.
    private String objectStoreName = "*Static*";
    // Classes with no superclass. Loading throws METADATA_TOO_MANY_ROOTS when a third root
    // appears, so the static metadata may define at most two.
    protected ClassInfo[] rootClassInfo = new ClassInfo[2];
    // Count of filled slots in rootClassInfo. Every inheritance, completeness and dump pass walks
    // slots from zero up to this count.
    protected int numRootClasses = 0;
	// Set in buildNewObjectStoreCache by a probe query that returns a row only when the database
	// compares 'a' and 'A' as equal. It stays false in the static cache.
	private boolean isCaseSensitive = false;

    /**
     * The Ids of all classes in the object store except GenericObject.
     */
    private Id[] allClassIds = null;

    /**
     * When set, only background tasks (or all users if allowed by configuration) may use this cache.
     */
    private boolean requireEarlyMDCacheLoad = false;

    /**
     * This is the schema revision string read from the DdState table
     */
    private String schemaRevisionDB = null;
    
    /**
     * Whether the storage location of the object store is queryable.
     */
    private boolean storageLocationQueryable = false;
    
    /**
     * The master encryption key.
     */
    private SecretKeySpec masterKey = null;

    // Maps each property id to its symbolic name, filled from the static property templates.
    // loadDBPropertyInfo falls back to it when a database property row has no name. It is set to
    // null once a store cache is published.
    private HashMap symbolicNameById = new HashMap();
	// Reverse of symbolicNameById, with case-insensitive keys. finishClassInfo resolves reflective
	// property names through it, so it must stay populated until cross-referencing has finished.
	private transient CaseInsensitiveMap idBySymbolicName = new CaseInsensitiveMap();
    // Maps each main id to a list of its alias ids, read from the AliasId table. addAliasesToClass
    // applies these aliases to classes and to properties while the classes are being
    // cross-referenced.
    private HashMap idToAliasId = new HashMap();
	// Constant names already reported by getIdFromConstant, so each bad name produces only one
	// warning.
	private HashSet badConstantSet = new HashSet();
	// Fallback property names already reported when a row has no symbolic name, so each one is
	// warned about once per load.
	private HashSet badPropsSet = new HashSet();
    // Maps each parent id to an array of LocaleString display names, one slot per supported locale
    // plus any custom languages. saveLocaleStrings builds the arrays and addTranslatableInfo
    // consumes them.
    private HashMap idToDisplayNames = new HashMap();
	// Same structure as idToDisplayNames, but for descriptive texts.
	private HashMap idToDescText = new HashMap();
    
    /**
     * The addon records.
     */
    private HashMap<Id, AddOnInstallationRecord> addOnInstallationRecords = new HashMap<Id, AddOnInstallationRecord>();
	
	// Lowest and highest date values, set by initializeDateConstraints.
	private static Date minDateValue = null;
	// Upper date bound, 9999-12-31 23:59:59.999 GMT. finishClassInfo gives it to writable datetime
	// properties that define no maximum.
	private static Date maxDateValue = null;

    // Set by logLoadWarning, and also when addPropertyInfo or insertPropertyInfo report a problem.
    // A store build that ends with this flag set throws METADATA_OS_CACHE_LOAD_ERROR instead of
    // publishing the cache.
    private boolean cacheLoadError = false;

    /**
     * The asynchronous upgrade state of the objectstore.  
     */
    private int asyncUpgradeState = 0;
    
    /**
     * The id of the external alias metadata epoch.
     */
    private Id externalAliasEpochId = null;

    /**
     * Holds the names of the overflowed tables.  Used by isSlicedTable.
     */
    private ArrayList<String> overflowedTables = null;

    /**
     * The lock that keeps 2 threads from building the same object store's cache.
     */
    private static Semaphore buildLock = new Semaphore();

    /**
     * This is the time (in ms) given to metadata caching to be performed during connection (default 60s).
     */
    public static final int mdcacheLoadWaitTime = 
    	ConfigValueLookup.getValueAsInt( "com.fentanix.engine.metadatacache.LoadWaitTime", 60000);

    // Process-wide published caches keyed by store id. buildNewObjectStoreCache adds to it when it
    // runs outside a user transaction. Entries are removed per store by flushCache and by the
    // commit listener.
    private static ConcurrentHashMap<Id, ObjectStoreCache> objectStores = new ConcurrentHashMap<Id, ObjectStoreCache>();

	// Built by the static initializer. It serves null store ids and GCD data stores, and it
	// supplies the classes a store cache lacks.
	private static ObjectStoreCache staticObjectStoreCache = null;
	// Property records keyed by symbolic name. It is filled only while the static cache itself is
	// being built, that is, while staticObjectStoreCache is still null.
	private static CaseInsensitiveMap staticProperties = null;

    /* MDR schema objects */
    private static MetadataRoot mdr = null;
	
	// Canonical Id instances keyed by their string form. It is seeded from every Id-typed public
	// field of GuidConstants and grows through getUniqueIdInstance, so equal ids share one object
	// and can be compared by reference.
	private static CaseInsensitiveMap stringToStaticId;

    /**
     * If we see that the stored time is less than or more than this number
     * in seconds to the current datetime, then log a warning
     */
    private static long maxSkewSeconds = ConfigValueLookup.getValueAsLong("Retention.MaximumClockSkewSeconds", 86400);

	// True while the last database time read differs from local time by more than maxSkewSeconds.
	private boolean isTimeSkewed = false;
	// Local time minus database time, in whole seconds, as set by updateTimeSkew. It is zero when
	// no skew was found.
	private long timeSkewSeconds = 0L;
	
	// Database type of the store, set during the store load. createId uses sequential ids only
	// when this is non-null, so the static cache hands out plain generated ids.
	private DatabaseType dbType = null;
	
 	private static final long serialVersionUID = 350853603020216966L;

	// Version string of the static metadata root, returned by getStaticMetadataVersion.
	private static String metadataVersion;
	// Schema revision this code expects. It is compared with DDState's schema_revision_string to
	// decide whether a store can be used or needs an upgrade first.
	private static String schemaRevision;
 	
 	//Pch
	private transient volatile Event pchChangesSucceeded;
	// These counter references, together with the one above, are looked up lazily by the matching
	// getters further down. volatile lets a reference set by one thread be seen by others, and
	// transient keeps it out of serialized state.
	private transient volatile Event pchChangesFailed;
	private transient volatile Meter pchChangesInProgress;
	private transient volatile Event pchRepositoryObjectsCreated;
	private transient volatile Event pchRepositoryObjectsDeleted;
	private transient volatile Event pchRepositoryObjectsUpdated;
	private transient volatile Event pchRepositoryObjectsLoaded;
	private transient volatile Event pchEnumerations;
	private transient volatile Event pchEnumerationContinuations;

    /**
     * Ids of properties whose read-protected status has to be repaired in the database.
     */
    private HashSet<Id> fixProtectedProperties = null;

    // Fills stringToStaticId before the static cache is built. The order matters: initStaticCache
    // calls getUniqueIdInstance, which must already find the GuidConstants instances so that
    // metadata ids reuse those very objects.
    static
    {
        // getFields returns the public fields only, including inherited ones. Fields whose value
        // is not an Id are skipped below.
        Field[] fields = GuidConstants.class.getFields();
        // Sized at twice the field count, which leaves room for the ids that getUniqueIdInstance
        // adds later.
        stringToStaticId = new CaseInsensitiveMap(fields.length * 2);
        for (int idx = 0; idx < fields.length; idx++)
        {
            try
            {
                // Static fields are read with a null target. An inaccessible field is skipped by
                // the catch block below.
                Object gc = fields[idx].get(null);
                if (gc instanceof Id)
                {

                    // Keyed by toString, the same form that getUniqueIdInstance looks up. Lookup
                    // is case-insensitive.
                    stringToStaticId.put(gc.toString(), gc);
                }
            }
            catch (IllegalAccessException e)
            {
                //eat exception
            }
        }
        // Runs last in the static block, so the id map is complete before any metadata id is
        // canonicalized.
        initStaticCache();
    }

    // Private. Instances come only from buildNewStaticObjectStoreCache, which starts every cache
    // with the zero id and lets buildNewObjectStoreCache set the real store id afterwards.
    private ObjectStoreCache( Id objectStoreId )
    {
        this.objectStoreId = objectStoreId;
    }

	public static ObjectStoreCache getStaticObjectStoreCache()
	{
		// Returns null only while the static initializer is still building the cache.
		// loadStaticClassAndPropertyInfo relies on that null to tell the static build apart from a
		// store build.
		return staticObjectStoreCache;
	}

	public static MetadataRoot getMDR()
	{
		// Returns the metadata root parsed at class load. The same root seeds every store cache
		// and the operand cache.
		return mdr;
	}

	public static PropertyInfo getStaticPropertyInfo( String propertyName )
	{
		// The lookup is case-insensitive and returns null for a name that was not in the static
		// metadata.
		return( ( PropertyInfo ) staticProperties.get( propertyName ) );
	}

	public static Date getMinDateValue()
	{
		// Lower date bound, 1753-01-01 00:00:00.000 GMT, set by initializeDateConstraints.
		return minDateValue;
	}

	/**
	 * Parse the static metadata and set up the constructed static metadata cache structures.
	 */
	private static void initStaticCache()
	{
		// Parse the static metadata definition.
		parseStaticMetadata();

		// !!!!!!
		// !!!!!! First, we need to create the static cache and initialize all the static object ids
  		// !!!!!! before we can create the operand cache!
		// !!!!!!
		
		// Allocate the properties hash table
		staticProperties = new CaseInsensitiveMap();

		// Built while staticObjectStoreCache is still null. loadStaticClassAndPropertyInfo
		// therefore uses no template class and records every property into staticProperties.
		staticObjectStoreCache = buildNewStaticObjectStoreCache(mdr, false);

		//Create OperCache with default implementations of the operand classes.
		OperCache staticOperandCache = new OperCache();
		// Initialized from the same root after the static cache exists, as the banner above
		// requires, and then installed as the global operand cache.
		staticOperandCache.initialize(mdr);
		OperCache.operCache = staticOperandCache;

		// Sets the date bounds that finishClassInfo applies to writable datetime properties during
		// later store builds.
		initializeDateConstraints();
	}

	/**
	 * Load the static metadata root and its version strings.
	 * Any failure is rethrown as METADATA_STATIC_LOAD_FAILED.
	 */
	private static void parseStaticMetadata()
	{
		// Any exception, checked or not, becomes METADATA_STATIC_LOAD_FAILED. Because this runs
		// from the static initializer, the class then fails to initialize.
		try
		{
			// Retrieve the metadata for the static system constants.  This is done in a separate class so that
			// the load can be deferred until it is first needed.
			StaticMetadataLoader sml = new StaticMetadataLoader();

			// StaticMetadataLoader yields the parsed metadata root. Every later step reads
			// classes, tables, columns, indexes and templates from it.
			mdr = sml.getMetadataRoot();

			// Set up the version strings for the rest of the code
			metadataVersion = mdr.getMetadataVersion();
		    // The revision read here is the one compared with each store's DDState row.
		    schemaRevision = mdr.getSchemaRevision();
		}
		catch (Exception e)
		{
			throw new EngineRuntimeException( e, ExceptionCode.METADATA_STATIC_LOAD_FAILED, null );
		}

	}
	
	/**
	 * Load the static objects from Java structures.
	 */
	private static ObjectStoreCache buildNewStaticObjectStoreCache(final MetadataRoot mdr, final boolean isObjectStore)
	{
		// Every cache begins with the zero id. The static cache keeps it, which tells
		// getClassInfoNoError not to fall back to the static cache for its own misses.
		ObjectStoreCache osc = new ObjectStoreCache(zeroId);
		// The steps that follow run in a fixed order: load records, attach persisters,
		// cross-reference, set manual flags, propagate inheritance, mark completeness, and check
		// for orphans. Each step reads state left by the one before.
		osc.loadStaticClassAndPropertyInfo(mdr, isObjectStore);

		// Set up persisters and retrievers for the class and property instances
		osc.setPersistersAndRetrievers();

		// Set up referential pointers and prepare the internals
		osc.crossReferenceClasses(osc.classInfoArray, true, null);

		// Complete the initialization
		osc.setManualFlags();

		// Inheritance propagation
		for (int i = 0; i < osc.numRootClasses; i++)
		{
			// Starts at depth zero with no parent and no database context. Static properties are
			// never collected for the database repair, so no transaction is opened here.
			osc.propagateInheritance(osc.rootClassInfo[i], null, 0, null, null);
			// Marks every class reachable from this root as complete. checkForOrphans then warns
			// about any class that stayed incomplete.
			osc.setClassesComplete(osc.rootClassInfo[i], true);
		}

		// Runs after all roots have been marked, so a class is reported only when no root reaches
		// it.
		osc.checkForOrphans();

		// buildNewObjectStoreCache takes this result as the starting point of each store cache.
		return osc;
	}

	/**
	 * The Date Low and High values are the values that we want to assign to empty
	 * date variables, based on the SQL Server datetime range, in GMT.
	 */
	private static void initializeDateConstraints()
	{
		// Calendar months are zero-based, so 0 below is January and 11 is December.
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		
			// Sets the lower bound, 1753-01-01 00:00:00 GMT.
			cal.set(1753, 0, 1, 0, 0, 0);
			// set(year, month, day, h, m, s) keeps the milliseconds of the current time, so they
			// must be cleared explicitly.
			cal.set(Calendar.MILLISECOND, 0);
			minDateValue = cal.getTime();
			// Sets the upper bound, 9999-12-31 23:59:59.999 GMT; milliseconds are set to 999 on
			// the next line.
			cal.set(9999, 11, 31, 23, 59, 59);
			cal.set(Calendar.MILLISECOND, 999);
			maxDateValue = cal.getTime();
	}
	
	 /**
     *  Statically load metadata for classes and properties.
     */
    private void loadStaticClassAndPropertyInfo(MetadataRoot mdr, boolean isObjectStore)
    {
    	// i and k are reused by every loop below. In each two-pass block, k first holds the
    	// highest id, and i then fills the array indexed by that id.
    	int i, k;
    	    	    	
    	// Load localized metadata strings
    	SupportedLocales.localesSupported();
    
    	// Load the MetaClasses and store them in an array indexed by class id.
    	List list = mdr.getClasses().getClassDef();
        // The first pass finds the highest class id so the array can be indexed directly by id.
        // Gaps stay null: ids 1, 2 and 5 give an array of length 6 with slots 0, 3 and 4 empty.
        for (i=0,k=0; i<list.size(); i++)
        { // Scan the list to find the maximum id
        	if (((MetaClass)list.get(i)).getId() > k)
        		k = ((MetaClass)list.get(i)).getId();
        }
        // Length is the highest id plus one, so the highest id fits as an index.
        MetaClass[] metaClassArray = new MetaClass[k+1];
        for (i=0,k=0; i<list.size(); i++)
        { // Scan the list again, adding the elements to the array
	        // Each class lands in the slot equal to its id. If two classes share an id, the later
	        // one wins.
	        metaClassArray[((MetaClass)list.get(i)).getId()] = (MetaClass)list.get(i);
        }
        
        // Load the TableDefs and store them in an array indexed by table id.
        list = mdr.getTableDefs().getTableDef();
        // Same two-pass scheme for table ids. A class whose table id has no entry later finds null
        // and gets no table.
        for (i=0,k=0; i<list.size(); i++)
        {
        	if (((TableDef)list.get(i)).getId() > k)
        		k = ((TableDef)list.get(i)).getId();
        }
        // Length is the highest table id plus one.
        TableDef[] tableDefArray = new TableDef[k+1];
        for (i=0,k=0; i<list.size(); i++)
        {
	        tableDefArray[((TableDef)list.get(i)).getId()] = (TableDef)list.get(i);
        }
                
        // Load the ColumnDefs and store them in a HashMap using the column id as the key.
        list = mdr.getColumnDefs().getColumnDef();
        // Columns are keyed by id, so each property can find its column without the ids being
        // dense.
        HashMap columnDefMap = new HashMap();
        for (i=0; i<list.size(); i++)
        {
        	ColumnDef cd = (ColumnDef)list.get(i);
    		columnDefMap.put(cd.getId(), cd);
        }
        
        // Determine the columns that are in UNIQUE indices. We'll need this info later.
        list = mdr.getIndexDefinitions().getDefinitions();
        // For each unique index definition, the loop below scans all index entries. A column
        // covered by any unique index ends up in the set, and the cost grows with definitions
        // times entries.
        HashSet uniqueIndexColumnSet = new HashSet();
        for (i = 0; i < list.size(); i++)
        {
        	IndexDefinition id = (IndexDefinition) list.get(i);
        	// A null unique flag counts as not unique.
        	if (id.getUnique() != null && id.getUnique().booleanValue())
        	{
        		// Get the index entries for this definition, to find which columns it covers.
        		List entryList = mdr.getIndexEntries().getEntries();
        		for (int idx2 = 0; idx2 < entryList.size(); idx2++)
        		{
        			IndexEntry ie = (IndexEntry) entryList.get(idx2);
        			// Entries are matched to their definition by numeric id.
        			if (id.getId() == ie.getIndexDefinitionId())
        				uniqueIndexColumnSet.add(ie.getColumnId());
        		}
        	}
        }
        
        // Load the PropertyTemplates and store them in an array indexed by property template id.
        list = mdr.getPropertyTemplates().getPropertyTemplate();
        // Two passes again, this time indexing property templates by template id for lookup from
        // each class property.
        for (i=0,k=0; i<list.size(); i++)
        {
        	if (((MetaPropertyTemplate)list.get(i)).getId() > k)
        		k = ((MetaPropertyTemplate)list.get(i)).getId();
        }
        MetaPropertyTemplate[] metaPropertyTemplateArray = new MetaPropertyTemplate[k+1];
        for (i=0; i<list.size(); i++)
        {
	        MetaPropertyTemplate template = (MetaPropertyTemplate)list.get(i);
	        // Templates are stored by id; the array keeps gaps as null.
	        metaPropertyTemplateArray[template.getId()] = template;
        }

        // For every property template, register its symbolic name under its property Id.
        for (i=0; i<list.size(); i++)
        {
        	// Registers every template's property id and symbolic name before any class is built.
        	// finishClassInfo resolves reflective property names through this map later.
        	MetaPropertyTemplate propTemplate = (MetaPropertyTemplate)list.get(i);
        	
        	// Get the PropertyId
        	Id propIdVal = getUniqueIdInstance(propTemplate.getPropertyGuid());
        	String symbolicName = propTemplate.getSymbolicName();
            // Templates that lack either the guid or the name are skipped.
            if (propIdVal != null && symbolicName != null)
            {
            	addPropertySymbolicName(propIdVal, symbolicName);
            }
        }

        // Build a ClassInfo, with its properties, for every MetaClass.
        for (i=0; i < metaClassArray.length; i++)
        {            
            // The loop runs over array slots in id order, so classes are added in ascending id
            // order and empty slots are skipped.
            MetaClass metaClass = metaClassArray[i];
                        
            // The class may not exist in the meta data, this is normal.
            if (metaClass != null)
            {	
            	Id classIdVal = getUniqueIdInstance(metaClass.getClassGuid());
            	boolean isDomainObject = false;
            	boolean isRepositoryObject = true;
                // Groups 10 and 12 keep both defaults: not a domain object, but a repository
                // object. Any other group is a domain object, and groups 3 and 13, like the
                // ObjectStore class, are then not repository objects.
                if (metaClass.getGroupId() != 10 && metaClass.getGroupId() != 12)
                {
                	isDomainObject = true;
                	if (metaClass.getGroupId() == 3 || metaClass.getGroupId() == 13
                		|| classIdVal.equals(Constants.Class_ObjectStore))
                		isRepositoryObject = false;
                }
                
                // Store caches leave out non-repository classes, so those classes are never in a
                // store cache and are served from the static cache instead.
                if (removeGCD && isObjectStore && !isRepositoryObject)
                    continue;
                
            	// The class id is canonicalized, so the same class id object appears in both the
            	// static cache and each store cache.
            	ClassInfo ci = new ClassInfo(classIdVal);

            	ci.aasymbolicClassName = metaClass.getSymbolicName();
            	ci.isRepositoryObject = isRepositoryObject;
            	ci.isDomainObject = isDomainObject;
            	ci.groupId = metaClass.getGroupId();
            	// Localized names are looked up by symbolic class name, and only when the metadata
            	// supplies a name.
            	if (metaClass.getName() != null) {
            		ci.classDisplayNameArray = com.fentanix.engine.init.SupportedLocales.getLocalizedMetadata("CLASS",
                                ci.aasymbolicClassName, "NAME");
            	}
            	if (metaClass.getDescription() != null) {
            		ci.classDescTextArray = com.fentanix.engine.init.SupportedLocales.getLocalizedMetadata("CLASS",
                                ci.aasymbolicClassName, "DESC");
            	}
            	// Marked as static and not loaded from the database. loadDBClassInfo sets
            	// isLoadedFromDB when a database row matches the class.
            	ci.isLoadedFromDB = false;
            	ci.isStatic = true;

            	// The superclass is taken only if its id is in range, present in the metadata and
            	// not the class itself. Otherwise the class has no superclass and becomes a root.
            	if (metaClass.getSuperclassId() >= 0 && metaClass.getSuperclassId() < metaClassArray.length &&
            			metaClassArray[metaClass.getSuperclassId()] != null &&
            			metaClass.getSuperclassId() != i)
            	{
            		ci.superClassId = getUniqueIdInstance(metaClassArray[metaClass.getSuperclassId()].getClassGuid());
            	}
            	// A class with no superclass is a root; a third root throws.
            	if (ci.superClassId == null)
            	{
            		// Add this to our ClassRoot array since its root is itself
            		if (numRootClasses >= rootClassInfo.length)
            			throw new com.fentanix.api.exception.EngineRuntimeException(com.fentanix.api.exception.ExceptionCode.METADATA_TOO_MANY_ROOTS, ci.aasymbolicClassName);
            		// Roots are filled in class-id order; propagateInheritance and dumpCacheXML
            		// walk them in that order.
            		rootClassInfo[numRootClasses++] = ci;
            	}
            	
            	// The class table comes from the class's table id. A gap in the table array leaves
            	// tableName and tableId null.
            	TableDef tableDef = tableDefArray[metaClass.getTableId().intValue()];
            	if (tableDef != null)
            	{
            		ci.tableName = tableDef.getName();
            		ci.tableId = getUniqueIdInstance(tableDef.getGuid());
            	}
            	
            	// The flags below are copied only when the metadata supplies them, so absent
            	// values keep the ClassInfo defaults.
            	if (metaClass.getObjectType() != null)
            		ci.idmObjectType = metaClass.getObjectType();
            	if (metaClass.getSearchable() != null && metaClass.getSearchable().booleanValue())
            		ci.isSearchable = true;
            	if (metaClass.getSupportsDescendants() != null && metaClass.getSupportsDescendants().booleanValue())
            		ci.supportsDescendantProps = true;
            	if (metaClass.getUserCreatable() != null && metaClass.getUserCreatable().booleanValue())
            		ci.isUserCreatable = true;
            	if (metaClass.getPersistent() != null && metaClass.getPersistent().booleanValue())
            		ci.isPersistentClass = true;
            	if (metaClass.getSupportsSubclassesQuery() != null && metaClass.getSupportsSubclassesQuery().booleanValue())
            		ci.supportsSubclasses = true;
            	// Copied as given, so an explicit false clears the flag.
            	if (metaClass.getHidden() != null)
            	  ci.isHiddenClass = metaClass.getHidden();
            	if (metaClass.getAllowsSubclasses() != null && metaClass.getAllowsSubclasses().booleanValue())
            		ci.allowsSubclasses = true;
            	// The inverse of NotRoot, so NotRoot true gives false. propagateInheritance checks
            	// and corrects this value for static classes.
            	if (metaClass.getNotRoot() != null)
            	  ci.hasRootClassDefinition = !metaClass.getNotRoot();
            	// Only an explicit false makes the class dependent; a null value leaves the
            	// default.
            	if (metaClass.getWsiAddressable() != null && !metaClass.getWsiAddressable().booleanValue())
            		ci.isDependent = true;
            	
            	ci.classDefClass = metaClass.getClassDefClass();
            	
            	// During a store build, the finished static cache supplies a template class.
            	// Properties that cannot be customized then share the static PropertyInfo object
            	// instead of getting a new one.
            	ClassInfo templateCi = null;            	
            	if (staticObjectStoreCache != null)
            		templateCi = staticObjectStoreCache.getClassInfo(ci.getClassId());
            	
            	// Process all the properties in this class
            	list = metaClass.getProperties().getProperty();            	
            	// Copied into an array so that the position j2 can also index the template class,
            	// which was built from the same list in the same order.
            	MetaProperty[] metaPropertyArray = new MetaProperty[list.size()];
                for (int idx = 0; idx<list.size(); idx++)
            	{                        	    
                	metaPropertyArray[idx] = (MetaProperty)list.get(idx);
            	}
            	for (int j2 = 0; j2 < metaPropertyArray.length; j2++)
            	{
            		PropertyInfo pi = null;
            		MetaProperty metaProp = metaPropertyArray[j2];
            		// The template is found by template id, which each class property carries.
            		MetaPropertyTemplate propTemplate = metaPropertyTemplateArray[metaProp.getPropertyTemplateId()];

            		// Properties of classes stored in the database can vary from the static
            		// definition; see isCustomizableProperty. Only those properties get their own
            		// PropertyInfo in a store cache.
            		if (templateCi != null && !isCustomizableProperty(templateCi, propTemplate, metaProp))
            		{
            			// Reuses the template class's record at the same position. This depends on
            			// the static and store builds listing properties in the same order.
            			pi = templateCi.getPropertyInfo(j2);
            		}
            		else
            		{
            			ColumnDef columnDef = (ColumnDef)columnDefMap.get(metaProp.getColumnId());
            			TableDef propTableDef = null;
            			// The property's own table comes from its column's table and can differ
            			// from the class table. finishClassInfo compares the two to detect sliced
            			// properties.
            			if (columnDef != null && columnDef.getTableId() != null)
            				propTableDef = tableDefArray[columnDef.getTableId().intValue()];
            			
            			// The property id is canonicalized like the class id.
            			Id propIdVal = getUniqueIdInstance(propTemplate.getPropertyGuid());
            			pi = new PropertyInfo(propIdVal);

            			pi.aasymbolicPropertyName = propTemplate.getSymbolicName();
            			String sf = propTemplate.getSpecialFeatures();
            			// The special-features text marks encryption; the comparison ignores case.
            			if (sf != null && sf.equalsIgnoreCase("Encrypted String"))
            				pi.isEncrypted = true;
            			// objectId stays null for static definitions. Only database rows set it,
            			// and addAliasesToClass uses it to find property aliases.
            			pi.objectId = null;
            			// Cardinality comes from the template, not from the class property.
            			pi.cardinality = Cardinality.getInstanceFromInt(propTemplate.getCardinality());
            			if (columnDef != null)
            			{
            				pi.columnId = getUniqueIdInstance(columnDef.getId());
            				pi.columnName = columnDef.getName();
            				// A null allows-null flag means the column may be null.
            				pi.isColumnNotNull = (columnDef.getAllowsNull() == null ? false : !columnDef.getAllowsNull());
            				// Uses the unique-index column set built earlier.
            				pi.isColumnInUniqueIndex = uniqueIndexColumnSet.contains(columnDef.getId());
            			}
            			if (propTableDef != null)
            				pi.tableName = propTableDef.getName();
            			pi.dataType = propTemplate.getDatatype();
            			// processDefaultValue converts the metadata's default text according to
            			// the data type; for object properties, the switch below moves the result
            			// into requiredClass.
            			pi.defaultValue = com.fentanix.engine.metadatacache.StaticMetadataLoader.processDefaultValue(pi.dataType, metaProp.getDefaultValue());

            			// Data type codes follow the code comments elsewhere in this class: 1
            			// binary, 2 boolean, 3 datetime, 4 float64, 5 id, 6 int32, 7 object, 8
            			// string.
            			switch (pi.dataType)
            			{
            			case 1:
            			case 8:
            				// if it exists, get the max size constraint
            				if (metaProp.getConstraintValue() != null)
            				{
            					// convertConstant turns the constraint constant into a length. The
            					// length is stored as an Integer for strings as well as for
            					// binaries.
            					int maxlen = PropConstraintsConsts.convertConstant(metaProp.getConstraintValue());
            					pi.setMaximumLength(Integer.valueOf(maxlen));
            				}
            				break;

            			case 2:
            			case 3:
            			case 4:
            			case 5:
            			case 6:
            				break;

            			// For object properties, any default moves into requiredClass and the
            			// default itself is cleared.
            			case 7:
            				// For object-valued properties the default value holds the
            				// required class Id, not a real default value
            				if (pi.defaultValue != null)
            				{
            					pi.requiredClass = (Id) pi.defaultValue;
            					pi.defaultValue = null;
            				}
            				// Get the reflective property name
            				if (metaProp.getConstraintValue() != null)
            				{
            					pi.reflectivePropName = metaProp.getConstraintValue();
            					// The prefix "&dmaProp_" is nine characters and "&fnProp_" is
            					// eight, so "&fnProp_Parent" becomes "Parent". Any other prefix
            					// throws METADATA_REFLECTIVE_PROPERTY_INVALID. Interning lets
            					// equal names share one string.
            					if (pi.reflectivePropName.startsWith("&dmaProp_"))
            						pi.reflectivePropName = pi.reflectivePropName.substring(9).intern();
                                else
                                  if (pi.reflectivePropName.startsWith("&fnProp_"))
                                    pi.reflectivePropName = pi.reflectivePropName.substring(8).intern();
            					else
            						throw new com.fentanix.api.exception.EngineRuntimeException(
            								com.fentanix.api.exception.ExceptionCode.METADATA_REFLECTIVE_PROPERTY_INVALID,
            								new Object[] { metaProp.getConstraintValue(), ci.aasymbolicClassName, pi.aasymbolicPropertyName });
            				}
            				// Strings, binaries, booleans, datetimes, floats, ids and ints take no
            				// extra step in this switch.
            				break;
            				
                          // An unrecognized type is only traced; the property is still loaded.
                          default:
                            {
                              if (logger.isDetailTraceEnabled())
                              {
                                logger.traceDetail("Unrecognized dataType (" + pi.dataType +
                                    ") found for static property '" + pi.aasymbolicPropertyName + ")!");
                              }
                            }
            			}            			

            			// Only the name is set here. finishClassInfo resolves it into the
            			// reflective property id.
            			pi.reflectiveProp = null;
            			// For id and int32 properties, the constraint text names a
            			// PropertyConstraint.
            			if (pi.dataType == 6 || pi.dataType == 5)
            			{
            				if (metaProp.getConstraintValue() != null)
            				{
            					// The first character is dropped, so "&X" looks up "X". An unknown
            					// name is warned about, which marks a load error.
            					String constName = metaProp.getConstraintValue().substring(1); // drop the leading character
            					PropertyConstraint pc = PropertyConstraint.getConstraint(constName);
            					if (pc == null)
            						logLoadWarning("Unknown constraint: " + metaProp.getConstraintValue());
            					else
            					{
            						if (pc.minValue != null)
            							pi.minimumValue = pc.minValue;
            						if (pc.maxValue != null)
            							pi.maximumValue = pc.maxValue;
            						// These lists are not registered in cvlById, since their id is
            						// null. If a constraint has both id and int values, the int
            						// list created below replaces the id list.
            						if (pc.idVals != null)
            						{
            							pi.cvl = new ConstantValueList(null);
            							for (k = 0; k < pc.idVals.length; k++)
            								pi.cvl.addValue(pc.idVals[k]);
            						}
            						if (pc.intVals != null)
            						{
            							pi.cvl = new ConstantValueList(null);
            							for (k = 0; k < pc.intVals.length; k++)
            								pi.cvl.addValue(pc.intVals[k]);
            						}
            					}
            				}
            			}

            			// Add the localized display name and description
            			if (propTemplate.getName() != null) {
            				// Localized names are looked up by symbolic property name, and only
            				// when the template supplies one.
            				pi.propDisplayNameArray = com.fentanix.engine.init.SupportedLocales.getLocalizedMetadata("PROP",
                                pi.aasymbolicPropertyName, "NAME");
            			}
            			if (propTemplate.getDescription() != null) {
            				pi.propDescTextArray = com.fentanix.engine.init.SupportedLocales.getLocalizedMetadata("PROP",
                                pi.aasymbolicPropertyName, "DESC");
            			}

            			pi.isStatic = true;
            			// Read-only sets settability 3. An explicit settability further down is
            			// applied later and overrides it.
            			if(metaProp.getIsReadOnly() != null && metaProp.getIsReadOnly().booleanValue())
            				pi.setSettability(3);
            			if(metaProp.getIsSelectable() != null && metaProp.getIsSelectable().booleanValue())
            				pi.isSelectable = true;
            			if(metaProp.getIsOrderable() != null && metaProp.getIsOrderable().booleanValue())
            				pi.isOrderable = true;
            			if(metaProp.getIsValueRequired() != null)
            				pi.setIsValueRequired(metaProp.getIsValueRequired());
            			if(metaProp.getIsHidden() != null && metaProp.getIsHidden().booleanValue())
            				pi.isHidden = true;
            			if(metaProp.getDynamicSystemProp() != null && metaProp.getDynamicSystemProp().booleanValue())
            				pi.isDynamicSystemProp = true;
            			if(metaProp.getListIsSet() != null && metaProp.getListIsSet().booleanValue())
            				pi.isListIsSet = true;
            			// A persistent property gets persistence type 1, the type finishClassInfo
            			// checks when it looks for sliced columns.
            			if(metaProp.getPersistentProperty() != null && metaProp.getPersistentProperty().booleanValue())
            				pi.persistenceType = 1;
            			if(metaProp.getNameProperty() != null && metaProp.getNameProperty().booleanValue())
            				pi.setIsNameProperty(true);
            			// Queryable means persistent, not binary, not an enumeration and backed by
            			// a column. The ClassDescription property is queryable regardless of these
            			// tests.
            			if ((pi.isPersistentProperty() && pi.dataType != 1 && pi.cardinality != Cardinality.ENUM && metaProp.getColumnId() != null) ||
            					Constants.Prop_ClassDescription.equals(pi.getPrimaryId()))
            				pi.isQueryable = true;
            			
            			// Applied after the read-only flag, so an explicit settability wins when
            			// both are present.
            			if (metaProp.getSettability() != null)
            				pi.setSettability(metaProp.getSettability());
            			pi.idCvl = null;
            			if (metaProp.getModificationAccess() != null)
            				pi.modificationAccess = metaProp.getModificationAccess();
            			if (metaProp.getCopyToReservation() != null)
            				pi.copyToReservation = metaProp.getCopyToReservation();
            			if (metaProp.getAllowsForeignObject() != null)
            				pi.allowsForeignObject = metaProp.getAllowsForeignObject();
            			if (metaProp.getDeletionAction() != null)
            				pi.deletionAction = metaProp.getDeletionAction();
            			if (metaProp.getSecurityPropagation() != null)
            				pi.securityPropagation = metaProp.getSecurityPropagation();
            			if (metaProp.getRequiredAccess() != null)
            				pi.requiredAccess = metaProp.getRequiredAccess();
            			if (metaProp.getCbrPropagationType() != null)
            				pi.cbrPropagationType = metaProp.getCbrPropagationType();
            			
            			// Marks enumerations and a fixed set of reference properties as volatile;
            			// the rules are in setVolatileFlag.
            			setVolatileFlag(ci, pi);

            			// Without a static cache yet, record the property definition
            			// so its Id can be found later from its symbolic name
            			if (staticObjectStoreCache == null)
            			{
            				// Only during the static build does each new record go into
            				// staticProperties, keyed by symbolic name, for getStaticPropertyInfo.
            				staticProperties.putMember(pi);
            			}
            		}
            		// A true return from addPropertyInfo sets cacheLoadError. A store build then
            		// throws instead of publishing.
            		if (ci.addPropertyInfo(pi))
            			cacheLoadError = true;
            	}
            	    
            	// allowDups is false, so a second class with the same symbolic name throws
            	// METADATA_RETRIEVER_METADATA_CACHE_MERGE_FAIL.
            	addClassInfo(ci, false);
            }
        }
        
        // After all classes are loaded, mark the CurrentVersion property of Document as persistent.
        ClassInfo ci = getCachedClassInfoByName("Document");
		// Post-load adjustments by class and property name. These lookups expect the classes and
		// properties to exist in the metadata.
		PropertyInfo cpi = ci.getPropertyInfo("CurrentVersion");
		// Type 1 is the persistent type, as set from the metadata above.
		cpi.persistenceType = 1;
        
        // Set the security propagation of the Tail property on the relationship classes.
        ci = getCachedClassInfoByName("ContainmentRelationship");
		cpi = ci.getPropertyInfo("Tail");
		// Both relationship classes get the same propagation value on Tail.
		cpi.securityPropagation = 8;
		
        ci = getCachedClassInfoByName("Relationship");
		cpi = ci.getPropertyInfo("Tail");
		cpi.securityPropagation = 8;
        
        // For the SQL columns 'lock_token', 'lock_timeout', and 'lock_owner'
        ci = getCachedClassInfoByName("Versionable");
        cpi = ci.getPropertyInfo("LockToken");
        // The three lock properties get explicit column names.
        cpi.columnName = "lock_token";
        cpi = ci.getPropertyInfo("LockTimeout");
        cpi.columnName = "lock_timeout";
        cpi = ci.getPropertyInfo("LockOwner");
        cpi.columnName = "lock_owner";
		
        // The ClassDescriptions property of the ObjectStore class is an enumeration.
        ci = getCachedClassInfoByName("ObjectStore");
        // The ObjectStore class is not a repository object, so a store cache built while removeGCD
        // is set leaves it out. This null check keeps those builds from failing.
        if (ci != null)
        {
        	cpi = ci.getPropertyInfo("ClassDescriptions");
        	// Enumeration cardinality also makes the property volatile and read-only wherever
        	// setVolatileFlag runs on it later.
        	cpi.cardinality = Cardinality.ENUM;
        }
		
        // The ImmediateSubclassDescriptions property of the ClassDescription class is an enumeration.
        ci = getCachedClassInfoByName("ClassDescription");
        cpi = ci.getPropertyInfo("ImmediateSubclassDescriptions");
    	// Last adjustment; the class is expected to be present in every build.
    	cpi.cardinality = Cardinality.ENUM;
    }
    
	/**
	*	Determines if a property can potentially be modified so as to vary 
	*   from its preloaded schema-based metadata definition.
	*   This method will provide the same result for a particular property
	*   regardless of context information (such as OS id), so one could 
	*   if need be just run this once per prop definition.
	*
	* @param ci
	* @param propTemplate
	* @param metaProp
	* @return true or false
	*/
	private static boolean isCustomizableProperty(ClassInfo ci, MetaPropertyTemplate propTemplate, MetaProperty metaProp)
	{
	    // Only classes stored in the database can differ from their static definition. For any
	    // other class, the template's shared record is kept.
	    if (!(ci.isInDB())) 
	    {
            return false;
	    }  
			
		// A property that allows its default to change is always rebuilt.
		if (metaProp.getAllowsDefaultChange() != null && metaProp.getAllowsDefaultChange().booleanValue())
		{
			return true;  
		}

		// String properties (type 8) are always treated as customizable.
		if (propTemplate.getDatatype() == 8)
		{
			return true;
		}
		
		// Since name default value varies based on class and locale, just say it is 
		// customizable from the beginning, so we needn't do quite so much extra work
		// on constructing the cached value.		
		if (propTemplate.getSymbolicName().equals("Name"))
		{
			// Name is treated as customizable regardless of class, as the comment above explains.
			return true;
		}
		
		// Everything else reuses the static record.
		return false;
	}

    private void setPersistersAndRetrievers()
    {
        // The registrations are parallel lists: the name at position i pairs with the class at
        // position i. Names with no cached class are ignored.
        ArrayList classNames = RetrieverRegistration.getRetrieverNames();
        ArrayList classClasses = RetrieverRegistration.getRetrieverClasses();
        for (int i = 0; i < classNames.size(); i++)
        {
            ClassInfo ci = getCachedClassInfoByName((String) classNames.get(i));
            if (ci != null)
            {
                // The retriever is attached directly. propagateInheritance copies it to subclasses
                // that have none.
                ci.retrieverClass = (Class) classClasses.get(i);
                if (ci.superClassId != null)
                {
                    ClassInfo superCi = getCachedClassInfoById(ci.superClassId);
                    // A retriever may not sit on a class whose superclass is searchable. This
                    // throws RuntimeException, which aborts the whole build.
                    if (superCi.isSearchable)
                    {
                        throw new RuntimeException("Can't put a retriever on class " + ci.aasymbolicClassName + " because superclass is searchable");
                    }
                }
            }
        }
        // Persisters use a second pair of parallel lists, keyed by base class name.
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
                // The recovery persister is looked up by the same base class name.
                ci.recoveryPersisterClass = RecoveryPersisterRegistration.getRecoveryPersisterClass(baseClassName);
            }
        }
    }

    private void crossReferenceClasses(ArrayList listOfClasses, boolean addingStatic, DBContext dbContext)
    {
        // These collect the class tables that have sliced columns and those that have virtual
        // columns, each listed once.
        ArrayList<String> slicedTables = new ArrayList<String>();
        ArrayList<String> xmlTables = new ArrayList<String>();
        for (int idx = 0; idx < listOfClasses.size(); idx++)
        {
            ClassInfo ci = (ClassInfo)listOfClasses.get(idx);
            // Finishes each class in list order. Each superclass must already be in the id map,
            // which holds for all classes because they were added before this pass.
            finishClassInfo(ci, addingStatic, dbContext, slicedTables, xmlTables);
        }

        // Only store caches keep the sliced table list. The static cache leaves overflowedTables
        // null, so isSlicedTable returns false there.
        if (!addingStatic)
        {
            overflowedTables = slicedTables;
        }
        // Flags classes by table name after every class is finished, because one class can reveal
        // a shared table's slicing for all of them.
        postFinishClassInfo(listOfClasses, slicedTables, xmlTables);
    }

    private void postFinishClassInfo(ArrayList listOfClasses, ArrayList<String> slicedTables, ArrayList<String> xmlTables)
    {
        // now go through and identify all class info's whose table has sliced properties
        if (slicedTables != null && slicedTables.size() > 0)
        {
            // Every class whose table name matches a collected table is flagged, even if it has no
            // sliced property itself. If one class on table T has a sliced property, every class
            // on T gets setHasSlicedColumns.
            Iterator<String> it = slicedTables.iterator();
            while (it.hasNext())
            {
                String tableName = it.next();
                Iterator classIt = listOfClasses.iterator();
                while (classIt.hasNext())
                {
                    ClassInfo ci = (ClassInfo)classIt.next();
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
            // The same pass for tables with virtual columns.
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
        // Only store caches apply database aliases. The static cache has no alias data.
        if (!addingStatic)
        {
            this.addAliasesToClass(ci);
        }
        if (ci.getSuperClassId() != null)
        {
            // The superclass must already be cached. A missing one is logged and throws
            // E_BAD_CLASSID.
            ClassInfo superCi = getCachedClassInfoById(ci.getSuperClassId());
            if (superCi == null)
            {
                EngineRuntimeException e = new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, ci.getSuperClassId());
                logger.error("No superclass defined for class: " + ci.getSymbolicClassName() + ", superclass id that doesn't exist is: " + ci.getSuperClassId(), e);
                throw e;
            }
            // Registers the subclass link that propagateInheritance and setClassesComplete walk.
            superCi.addSubClassId(ci);
            // A subclass is expected to begin with its superclass's properties, in the same order.
            // The first mismatch is warned about, which marks a load error, and the check stops.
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
            // Collects text preprocessor definitions from each ancestor up to and including the
            // first one that is a class-definition root. Nothing above that root is added.
            while (ancestor != null)
            {
                // The ancestor is added before the root test, so the root's own definitions are
                // included.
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
            // Same walk for change preprocessors, reusing superCi as the cursor. It is null when
            // the loop ends.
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
            // A writable string that is not in a long column and has no maximum gets the
            // database's maximum varchar size, or 4000 when there is no context, as in the static
            // build.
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
                    // Writable datetimes without bounds take the engine limits from
                    // initializeDateConstraints.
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
                // A persistent single-valued property whose table differs from the class table is
                // sliced. For a class on table A with a property stored in table B, the column is
                // recorded against B, and A is added once to the sliced table list.
                pi.isSliced = true;
                ci.putSlicedColumn(pi.columnName, pi.tableName);
                if (!slicedTables.contains(ci.tableName))
                {
                    if (logger.isSummaryTraceEnabled())
                    {
                        logger.traceSummary("*** table " + ci.tableName +
                                            " has sliced column for property: " + pi.aasymbolicPropertyName);
                    }
                    // The class table is recorded, not the property's table. postFinishClassInfo
                    // matches classes by that class table.
                    slicedTables.add(ci.tableName);
                }
            }
            else if (pi.persistenceType == 3)
            {
                // Persistence type 3 is recorded as a virtual column, with no single-value or
                // table test.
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
                // A missing required class is only warned about, but the warning marks a load
                // error.
                if (pi.requiredClass == null && pi.requiredClassName == null)
                {
                    this.logLoadWarning("***No required class for property: " + pi.aasymbolicPropertyName +
                                        ", class: " + ci.aasymbolicClassName +
                                        ", object store: " + objectStoreName);
                }
                // if we have requiredClass but don't have name, get the name if class exists
                if (pi.requiredClass != null && pi.requiredClassName == null)
                {
                    // The name is filled in only when the required class is cached here or,
                    // through getClassInfoNoError, in the static cache.
                    ClassInfo requiredCi = getCachedClassInfoById(pi.requiredClass);
                    if (requiredCi != null)             // if we have info on required class
                    {
                        pi.requiredClassName = requiredCi.getSymbolicClassName();
                    }
                }

                // get the reflective property id from its name
                if (pi.reflectivePropName != null && pi.reflectiveProp == null)
                {
                    // Resolved through idBySymbolicName, which is case-insensitive.
                    pi.reflectiveProp = this.getPropertyId(pi.reflectivePropName);
                    // an unknown "ParentContainer" reflective property falls back to "Parent"
                    if (pi.reflectiveProp == null && pi.reflectivePropName.equalsIgnoreCase("ParentContainer"))
                    {
                        // An unknown ParentContainer name falls back to Parent.
                        pi.reflectivePropName = "Parent";
                        pi.reflectiveProp = this.getPropertyId(pi.reflectivePropName);
                    }
                    if (pi.reflectiveProp == null)
                    {
                        this.logLoadWarning("***Reflective property name '" + pi.reflectivePropName + "' not found, defined on class " + ci.aasymbolicClassName + " property " + pi.aasymbolicPropertyName);
                    }
                    // The name is cleared after resolving, so later passes skip this step.
                    pi.reflectivePropName = null;   // don't need it anymore, as we've got the id.
                }
                // turn an Id default value into an object reference of the required class
                if (pi.defaultValue != null)
                {
                    // check if defaultValue is Id, if not throw exception
                    if (!(pi.defaultValue instanceof Id))
                    {
                        // An object default that is not an Id throws METADATA_INVALID_DEFAULT.
                        throw new EngineRuntimeException(ExceptionCode.METADATA_INVALID_DEFAULT, pi.getSymbolicPropertyName());
                    }

                    ClassInfo requiredCi = getClassInfo(pi.getRequiredClass());
                    // The default id becomes an object reference of the required class within this
                    // store.
                    ObjectReferenceBase orb = IndependentClassRetriever.createEngineObjectIdentity(this.objectStoreId, requiredCi, (Id)pi.defaultValue, dbContext);
                    pi.defaultValue = orb;
                }

                // decide whether property returns an abstract object class
                pi.hasAbstractRequiredClass = false;
                // These six properties always return an abstract class.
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
                    // Otherwise, a non-volatile single-valued reference whose required class is
                    // EngineObject, Containable or Subscribable is abstract.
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
                            // SourceObject on replication journal entries and index requests is
                            // also abstract. These are the classes for which setVolatileFlag keeps
                            // SourceObject non-volatile.
                            pi.hasAbstractRequiredClass = true;
                        }
                    }
                }
            } // if we are an object type property

        } // for each property in ci

        // make the logical Name property use the storage of the class's name property
        int indexOfNameProp = ci.getIndexOfNameProperty();
        // Returns early when the class has no physical name property.
        if (indexOfNameProp < 0) return;        // name property doesn't exist
        // The lookup by name finds the logical "Name" property, which may not exist.
        PropertyInfo propName = ci.getPropertyInfoNoError("Name");
        if (propName == null) return;      // no name propert at all.
        PropertyInfo physName = ci.getPropertyInfo(indexOfNameProp);
        // warn about conflicting storage only for classes not yet complete
        boolean alreadyDone = ci.isComplete;
        // Conflicting storage is warned about only while the class is incomplete. After
        // remodelStaticData, only roots, Subscribable and Containable are complete during a store
        // build.
        if (!alreadyDone)
        {
            // Example: if Name already has column "x" and the physical name property uses "y", a
            // warning is logged, and Name then takes "y" below.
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
        // The logical Name property always ends up sharing the physical name property's table and
        // column.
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
        // A null id is not abstract.
        if (classId != null)
        {
            // Only these three ids count as abstract.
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
            // Each root gets its direct subclasses marked before inheritance runs, because
            // propagateInheritance reads hasValidSubclassProperties.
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
        // Clears the flag on the class itself; each direct subclass gets it set below.
        ci.hasValidSubclassProperties = false;
        // These classes must be neither stored in the database nor open to subclassing; otherwise
        // METADATA_RETRIEVE_ABOVE_ROOT_IN_DB aborts the load.
        if (ci.isInDB() || ci.allowsSubclasses)
        {
            throw new EngineRuntimeException(ExceptionCode.METADATA_RETRIEVE_ABOVE_ROOT_IN_DB,
                                             ci.aasymbolicClassName);
        }
        else
        {
            for (int i = 0; i < ci.getNumSubClasses(); i++)
            {
                ClassInfo sci = getCachedClassInfoById(ci.getSubClassId(i));
                // Direct subclasses of these classes collect the properties of their own
                // descendants during propagateInheritance.
                sci.hasValidSubclassProperties = true;
            }
        }
    }

    // Recursive, depth-first walk from a root. It pushes shared state to subclasses, folds
    // identical property records together, repairs database rows when needed, and builds the
    // subclass property lists and name property arrays.
    private void propagateInheritance(ClassInfo ci, ClassInfo parentClass, int numSuperClasses, HashSet namePropHashTbl, DBContext dbContext)
    {
    	boolean tmp;
    	// tmp is the expected hasRootClassDefinition value: true when the class has no
    	// classDefClass, or when its parent has none.
    	if ( ci.classDefClass != null) 
    	{
    		tmp = parentClass.classDefClass == null;  	
        } 
    	else 
    	{
    		tmp = true;
        }
    	
    	if ( tmp !=  ci.hasRootClassDefinition) 
    	{
    		// A mismatch on a static class is warned about and corrected. A non-static class keeps
    		// its value.
    		if (ci.isStatic) 
    		{
                String errMsg = "Class " + ci.aasymbolicClassName + " has invalid value of isTypeRoot: " +
                        (ci.hasRootClassDefinition ? "T" : "F");
    	        logLoadWarning ( errMsg);
	            // Let's not bombard the log file, lets log it and fix it.
                ci.hasRootClassDefinition = tmp;
    		}
        }
        // Checks to insure that the ClassDefClass objects are initialized properly
        if (parentClass != null && parentClass.classDefClass != null && ci.classDefClass == null)
        {
            // This is only a warning, but it still marks a load error.
            if (ci.isStatic)
            {
                // Only warn, do not fail the cache load
                String errMsg = "Class has null ClassDefClass when parent ClassDefClass not null: " + ci.aasymbolicClassName + ", parent=" + parentClass.aasymbolicClassName;
                logLoadWarning(errMsg);
            }
        }
        // Inherit the retriever and persister classes from the parent if not set
        if ( parentClass != null ) {
	        // A class without its own retriever or persister inherits the parent's, so
	        // registrations flow down the tree.
	        if ( ci.retrieverClass == null )
	            ci.retrieverClass = parentClass.retrieverClass;
	        if ( ci.persisterClass == null )
	            ci.persisterClass = parentClass.persisterClass;
        }
        // Subclass properties: collect the properties of all subclasses as we descend.
        // The collections are created whenever the class supports subclass properties.
        if( ci.hasValidSubclassProperties == true )
        {
        	// Fresh collections on every propagation, so a rebuilt cache never keeps lists from an
        	// earlier pass.
        	ci.subClassPropertiesByIndex = new ArrayList<PropertyInfo>( );
        	ci.subClassPropertiesBySymbolicName = new CaseInsensitiveMap(  );
        	ci.subClassPropertiesById = new HashMap<Id, PropertyInfo>(  );
        }
        else
        {
        	ci.subClassPropertiesByIndex = null;
        	ci.subClassPropertiesBySymbolicName = null;
        	ci.subClassPropertiesById = null;
        }
        if ( parentClass != null ) {
	        if ( ci.retrieverClass == null )
	            ci.retrieverClass = parentClass.retrieverClass;
	        if ( ci.persisterClass == null )
	            ci.persisterClass = parentClass.persisterClass;
        }
        // An object type of zero inherits the parent's.
        if (ci.idmObjectType == 0 && parentClass != null)
        	ci.idmObjectType = parentClass.idmObjectType;
        // Set the levels of this class from the root class
        ci.numSuperClasses = numSuperClasses;
        // The root call creates the set. Each recursive call gets its own set, which the caller
        // merges afterwards.
        if ( namePropHashTbl == null ) 
        {
            namePropHashTbl = new HashSet();
                
        } 
        // Performing inheritance for each sub class
        for (int i=0;i < ci.getNumSubClasses(); i++)
        {
            DBInBindingList bindings = null;
            StringBuffer    whereClause = null;
            StringBuffer    propertyList = null;
            
            // Handles each direct subclass in turn; each one gets its own repair batch.
            ClassInfo sci = getCachedClassInfoById(ci.getSubClassId(i));
            // Walks the positions the subclass inherits, which are the parent's property count.
            for (int j=0;j < ci.getNumProperties();j++)
            {
                PropertyInfo piThis = ci.getPropertyInfo(j);
                PropertyInfo piInherited = sci.getPropertyInfo(j);
                // Only non-static records that are distinct objects from the parent's are
                // examined.
                if (piInherited.isStatic == false && piThis != piInherited)
                {
                    // Collect the dynamic properties that are not marked as inherited
                    if (!piInherited.isDynamicSystemProp && piInherited.inheritedBool == false)
                    {
                        // Non-system dynamic properties lacking the inherited flag are batched
                        // into one update. Two of them give "parent_id = ? AND primary_id IN
                        // (?,?)" with bindings of the subclass id and the two property ids.
                        if (bindings == null)
                        {
                            bindings = new DBInBindingList();
                            bindings.add(sci.getClassId());
                            whereClause = new StringBuffer("parent_id = ? AND primary_id IN (");
                            propertyList = new StringBuffer();
                        }
                        // The first binding is the class id, so a comma goes before the second and
                        // every later placeholder.
                        if (bindings.size() > 1)
                            whereClause.append(",");
                        whereClause.append("?");
                        bindings.add(piInherited.getPrimaryId());
                        if (propertyList.length() > 0)
                            propertyList.append(", ");
                        propertyList.append(piInherited.aasymbolicPropertyName);
                    }
                    // When foldable, the subclass shares the parent's record.
                    if (piInherited.canBeFoldedWith(piThis))
                    {
                        sci.replacePropertyInfo(j, piThis);
                    }
                    // Otherwise copy the column constraints from the parent's property
                    else
                    {
                        // Otherwise the subclass keeps its own record but takes the parent's
                        // column constraints.
                        piInherited.isColumnInUniqueIndex = piThis.isColumnInUniqueIndex;
                        piInherited.isColumnNotNull = piThis.isColumnNotNull;
                    }
                }
            }
            
            // Repair the database rows of the affected properties
            if (bindings != null || fixProtectedProperties != null)
            {                
                // When configured to skip repairs, the properties are only logged.
                if (skipInheritedPropertyRepairs)
                {
                    logger.warn("The following properties of class '" + sci.aasymbolicClassName
                            + "' are not properly marked as inherited: " + propertyList.toString());
                }
                else
                {
                    if (propertyList != null)
                    {  // This is to notify administrators that we are actually fixing things on a per-class basis.
                        logger.warn("The following properties of class '" + sci.aasymbolicClassName
                                + "' are not properly marked as inherited and will be repaired immediately: "
                                + propertyList.toString());
                    }

                    // Opens a local transaction on the store's connection, which requires a
                    // non-null context.
                    DBContext locTxn = CallState.getCallContext().beginLocalTransaction(dbContext.getObjectStoreId());
                    DBStatementList stmtList = new DBStatementList(locTxn);

                    if (bindings != null)
                    {
                        DBStatementUpdate stmtUpd = new DBStatementUpdate(locTxn);
                        stmtUpd.setTableName("PropertyDefinition");
                        // Marks the collected properties of this subclass as inherited.
                        stmtUpd.addInsertOrUpdateValue("inherited_bool", Integer.valueOf(1));
                        whereClause.append(")");
                        stmtUpd.setWhereClauseWithBindings(whereClause.toString(), bindings);
                        stmtList.addStatement(stmtUpd);
                    }
                    if (fixProtectedProperties != null)
                    {
                        // Marks every property in the pending read-protected set, whatever its
                        // class.
                        DBStatementUpdate stmtUpd = new DBStatementUpdate(locTxn);
                        stmtUpd.setTableName("PropertyDefinition");
                        stmtUpd.addInsertOrUpdateValue("read_protected_bool", Integer.valueOf(1));
                        StringBuffer whereClause2 = new StringBuffer();
                        DBInBindingList bindings2 = new DBInBindingList();
                        whereClause2.append("primary_id IN (");
                        // Builds one placeholder per pending id, separated by commas.
                        int j = 0;
                        for (Id primaryId : fixProtectedProperties)
                        {
                            bindings2.add(primaryId);
                            if (j>0) whereClause2.append(",");
                            whereClause2.append("?");
                            j++;
                        }
                        whereClause2.append(")");
								stmtUpd.setWhereClauseWithBindings(whereClause2.toString(), bindings2);
								stmtList.addStatement(stmtUpd);
							}

							// Writing a new DDState id changes the epoch that
							// buildNewObjectStoreCache compares before and after the load. The
							// current build is discarded and retried against the repaired rows.
							DBStatementUpdate stmtUpd2 = new DBStatementUpdate(locTxn);
							stmtUpd2.setTableName("DDState");
							stmtUpd2.addInsertOrUpdateValue("id", Id.createId());
							stmtList.addStatement(stmtUpd2);

                    // Execute!
                    try
                    {
                        // Runs all statements, then commits.
                        stmtList.executeAndCheckStatements();
                        locTxn.commitConnection();

                        // After a success, the read-protected set is cleared so later subclasses
                        // do not repeat that update.
                        logger.info("The aforementioned properties have been successfully repaired on class '"
                                + sci.aasymbolicClassName + "'.");
                        // Clear the set so that we don't attempt this again
                        fixProtectedProperties = null;
                    }
                    catch (EngineRuntimeException ere)
                    {
                        // On failure the transaction is rolled back and the error rethrown;
                        // finally closes the statements and the transaction either way.
                        logger.error("An error occurred attempting to repair inheritence or read protected status on the aforementioned properties!",
                                ere);
                        locTxn.rollbackConnection();
                        throw ere;
                    }
                    finally
                    {
                        stmtList.close();
                        locTxn.close();
                    }
                }
            }
            // When the class supports subclass properties, each property beyond the parent's count
            // is added to the parent's lists.
            if( ci.hasValidSubclassProperties == true )
            {
				// loop thru the sub class's properties from the end of the super classes properties to the end of the sub class properties and add these into the sub class prop lists
				for( int j = ci.getNumProperties( ) ; j < sci.getNumProperties() ; j++ )
				{
					// Labelled with the subclass's name.
					ci.addSubClassProperty( sci.getPropertyInfo( j ), sci.aasymbolicClassName );
				}
				HashSet subClassNames = new HashSet();
				// recurse into the sub class and collect its name properties
				propagateInheritance(sci, ci, numSuperClasses + 1, subClassNames, dbContext);
				// Merges the name properties found under the subclass.
				namePropHashTbl.addAll( subClassNames );
				
				// loop thru our sub class's sub class properties and add them in
				for( int j = 0; j < sci.getNumSubClassProperties() ; j++ )
				{
					// After the recursion, the subclass's own descendant properties are appended
					// to the parent, labelled with the subclass name plus "(desclist)".
					ci.addSubClassProperty( sci.getSubClassProperty( j ), sci.aasymbolicClassName + "(desclist)" );
				}
            }
            else
            {
				// Without subclass properties, only the recursion and the name merge happen.
				HashSet subClassNames = new HashSet();
				// recurse into the sub class and collect its name properties
				propagateInheritance(sci, ci, numSuperClasses + 1, subClassNames, dbContext);
				namePropHashTbl.addAll( subClassNames );
            }
        }
        
        // Finally, set the initial value of the name properties attribute.
        if (ci.indexOfNameProperty >= 0)
        {
            // The class's own name property is added last.
            PropertyInfo pi = ci.getPropertyInfo(ci.indexOfNameProperty);
            namePropHashTbl.add(pi.getPrimaryId());
        }
        
        // nameProperties ends up holding the distinct primary ids of name properties in this class
        // and all its descendants, in set iteration order.
        ci.nameProperties = new Id[namePropHashTbl.size()];
        Iterator it = namePropHashTbl.iterator();
        int j = 0;
        while (it.hasNext())
        {
            ci.nameProperties[j] = (Id)it.next();
            j++;
        }
        
        // Initialize the supportsIsMarkedForDeletion attribute.
        if (ci.getPropertyInfoNoError(Constants.Prop_CmIsMarkedForDeletion) != null)
        {
            // Set only when the class defines the marked-for-deletion property.
            ci.supportsIsMarkedForDeletion = true;
        }        
    }
    
    /**
     * This method is used to recursively set the isComplete status of all classes below <b>rootCi</b>.
     * See <code>checkForOrphans()</code> for more details on what the purpose of this code is.
     * @param rootCi The ClassInfo object for the root of where we want to start.
     * @param completeValue The value to set isComplete to.
     */
    protected void setClassesComplete(ClassInfo rootCi, boolean completeValue)
    {
        // Sets the value on this class, then recurses through every subclass.
        rootCi.isComplete = completeValue;
        for (int i=0;i<rootCi.getNumSubClasses();i++)
        {
            ClassInfo ci = getCachedClassInfoById(rootCi.getSubClassId(i));
            setClassesComplete(ci, completeValue);
        }
    }
    
    /**
     * This method checks for orphaned class definitions and logs a load warning for each one.
     */
    protected void checkForOrphans()
    {
        // Runs after every root has been marked complete, so any class still incomplete is
        // unreachable from a root.
        for (int i=0;i<getNumCachedClasses();i++)
        {
            ClassInfo ci = getCachedClassInfoByIndex(i);
            // Each unreachable class is warned about, which marks a load error.
            if (!ci.isComplete)
                logLoadWarning("Class: '" + ci.aasymbolicClassName + "' not subclassed off of root classes -- not usable");
        }
    }
    
    public static String getStaticMetadataVersion()
    {
        // Version string set by parseStaticMetadata.
        return metadataVersion;
    }

    public static String getObjectStoreSchemaRevision()
    {
        // The revision this code expects from every store.
        return schemaRevision;
    }
    
    /**
     * @param osId
     * @return The schema revision from the database indicated by the osId (objectStoreId) parameter.
     */
    public static String getObjectStoreDatabaseSchemaRevision(Id osId)
    {
        // Returns null when the read fails; any EngineRuntimeException, including a missing
        // DDState row, is logged and swallowed.
        String schemaRevisionDB = null;
        try
        {
            DBContext dbContext = CallState.getCallContext().getDBContext(osId);
            DBStatementSelect stmt = new DBStatementSelect(dbContext);
            
            try
            {
                stmt.addToSelectList("schema_revision_string");
                stmt.setFromClause(stmt.getQualifiedDBObjectName("DDState"));
    
                DBResult res = stmt.execute();
                if (res.nextRow() == false)
                    throw new EngineRuntimeException(ExceptionCode.METADATA_NO_DDSTATE);
               
		        // Only one column is selected, so it is read at position 0.
		        schemaRevisionDB = res.getString(0);
            }
            finally
            {
                stmt.close();
            }
        }
        catch (EngineRuntimeException ere)
        {
            logger.warn("Exception occurred checking schema revision for objectStoreId: " + osId + ".  Continuing...", ere);
        }
        return schemaRevisionDB;
    }
    
    /**
     * @return The schema revision read from the database of this object store.
     */
    public String getDatabaseSchemaRevision()
    {
    	// Set on each load from the DDState row read at the start of the build.
    	return this.schemaRevisionDB;
    }
     
    /**
     * Returns the ObjectStoreCache corresponding to the Object Store with the specified name or id
     * @param objectStoreNameOrId
     * @return the found ObjectStoreCache
     */
    public static ObjectStoreCache getObjectStoreCache(String objectStoreNameOrId)
    {
        // A null name or id returns the static cache.
        if (objectStoreNameOrId == null)
            return getStaticObjectStoreCache();
        // Resolves a name or id string through the GCD before the id lookup.
        Id objectStoreId = GCDHelper.getObjectStoreId(objectStoreNameOrId);
        return getObjectStoreCache(objectStoreId);
    }

    /**
     * @param objectStoreId The Id object of the object store to use.  If this
     *            parameter is null, we return the static cache.
     * @return The ObjectStoreCache that is sought.
     */
    public static ObjectStoreCache getObjectStoreCache(Id objectStoreId)
    {
        if (objectStoreId == null)
            return getStaticObjectStoreCache();
        
        // Lookup order: the call's transient cache first, then the global map, then the static
        // cache for GCD data stores, and finally a locked build.
        ObjectStoreCache osc = CallState.getCallContext().getExecutionValues().getObjectStoreCache(objectStoreId);
        // Every cache found is first checked by checkAvailability.
        if (osc != null)
            return checkAvailability(osc);
        
        osc = objectStores.get(objectStoreId);
        if (osc != null)
            return checkAvailability(osc);
        
        // GCD data stores are served by the static cache.
        if (GCDHelper.isGCDDataStore(objectStoreId))
            return getStaticObjectStoreCache();
        
        // Lock it here to serialize, so that several threads do not build the same cache at the same time.
        boolean gotit = false;
        // Serializes builds so that concurrent callers do not load the same store twice.
        try
        {
            // Waits at most mdcacheLoadWaitTime milliseconds. On a timeout, gotit is false and the
            // thread builds without the lock.
            gotit = buildLock.claimt(mdcacheLoadWaitTime);

            // In case a previous builder brought us in here
            osc = objectStores.get(objectStoreId);
            // Another thread may have finished the build while this one waited.
            if (osc != null) return checkAvailability(osc);
            
            // The wait for the lock timed out; build anyway
            if (!gotit && logger.isSummaryTraceEnabled())
                logger.traceSummary("Thread has exceeded wait timeout (" + mdcacheLoadWaitTime + " ms) "
                    + "and is attempting to reload metadata cache - "
                    + "this could lead to undesirable performance issues should there be many of these messages.");
            
            // The new cache goes into the global map or into the call's values, as
            // buildNewObjectStoreCache decides. The lock is released only if it was acquired.
            osc = buildNewObjectStoreCache(objectStoreId);
        }
        finally
        {
            if (gotit)
                buildLock.release();
        }
        return osc;
    }

    /**
     * This method checks for an overflowed logical table by name.
     * @param tableName is the DBlogicalTable name.
     */
    public boolean isSlicedTable(String tableName)
    {
        boolean overflow = false;
        // With no sliced table list, as in the static cache, every table reports not sliced.
        if (overflowedTables != null)
        	overflow = overflowedTables.contains(tableName); 
        if ( logger.isDetailTraceEnabled())
        	logger.traceDetail("table: " + tableName + ", is overflowed = " + Boolean.toString(overflow));
        return overflow;
    }

    private static ObjectStoreCache checkAvailability(ObjectStoreCache osc)
    {
        // A cache that needs an early load is refused to ordinary user calls unless configuration
        // allows them. Background tasks are never refused.
        if (osc.requireEarlyMDCacheLoad && !CallState.getCallContext().isBackgroundTask() && !allowUsersLoadDuringUpgrade)
        {
            throw new EngineRuntimeException(ExceptionCode.E_UPGRADE_REQUIRED, new Object[] { osc.objectStoreName, schemaRevision, osc.schemaRevisionDB });
        }

        return osc;
    }
    
    /**
     * This method will throw an EngineRuntimeException if the cache requires an early load
     * and the database schema revision differs from the expected one, else return the
     * schema revision of the database.
     * 
     * @param osc
     * @return the schema revision of the database
     */
    public static String enforceNonUpgradingCache(ObjectStoreCache osc)
    {
        // An early-load cache whose database revision differs from the expected one throws;
        // otherwise the database revision is returned.
        if(osc.requireEarlyMDCacheLoad && !schemaRevision.equals(osc.schemaRevisionDB) )
        {
            throw new EngineRuntimeException(ExceptionCode.E_UPGRADE_REQUIRED,
            		new Object[] { osc.objectStoreName, schemaRevision, osc.schemaRevisionDB });
        }
		// return the current schema version.
        return osc.schemaRevisionDB;
    }
        
    public static boolean isObjectStoreSchemaRevisionCompatible(Id objectStoreId)
    {
		// Returns false whenever the DDState read or the comparison throws.
		boolean isOk = false;
        try
        {
            DBContext dbContext = CallState.getCallContext().getDBContext(objectStoreId);
            DBStatementSelect stmt = new DBStatementSelect(dbContext);
            
			String schemaRevisionDB = null;    
 			try
            {
                stmt.addToSelectList("id");
                stmt.addToSelectList("schema_revision_string");
                stmt.setFromClause(stmt.getQualifiedDBObjectName("DDState"));
    
                DBResult res = stmt.execute();
                if (res.nextRow() == false)
                    throw new EngineRuntimeException(ExceptionCode.METADATA_NO_DDSTATE); 
 		        // Column 1 is schema_revision_string; column 0 is the id.
 		        schemaRevisionDB = res.getString(1);
 			}
            finally
            {
                stmt.close();
            }	
            
			// Throws when the revisions are not usable.
			compareSchemaRevision(objectStoreId, schemaRevision, schemaRevisionDB);
			isOk = true;        
		}
        catch (EngineRuntimeException ere)
        {
			// Every EngineRuntimeException, including an upgrade-required one, is logged and
			// turned into false.
			logger.warn("Exception occurred checking schema revision for objectStoreId: " + objectStoreId + ".  Continuing...", ere);
        }
        return isOk;			
    }

	private static String compareSchemaRevision(Id objectStoreId, String schemaRevision,
			String schemaRevisionDB) {
		// Falls back to the id text when the GCD has no object for the store.
		String objectStoreName = objectStoreId.toString();
        GCDObject go = GCDHelper.getObject(objectStoreId);
        if (go != null)
        	objectStoreName = go.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
        
		// throws if the revisions do not match
        if ( isInvalidSchemaRevision(schemaRevision, schemaRevisionDB) )
		{
		    // When the revision is unusable, one of three errors is thrown.
		    ExceptionCode ec = ExceptionCode.E_UPGRADE_REQUIRED;
            // Unsupported upgrader phase: E_OBJECT_STORE_UPGRADE_NOT_SUPPORTED.
            if (UpgraderRegistry.isUnsupportedObjectStoreUpgraderPhase(schemaRevisionDB))
			{
				ec = ExceptionCode.E_OBJECT_STORE_UPGRADE_NOT_SUPPORTED;
				throw new EngineRuntimeException(ec, new Object[] { objectStoreName, schemaRevisionDB });
			}
			else
		    {
		        // A known upgrader phase keeps E_UPGRADE_REQUIRED. Any other revision gives
		        // METADATA_INCOMPATIBLE_REVISION_ID_DB.
		        if (!UpgraderRegistry.isObjectStoreUpgraderPhase(schemaRevisionDB))
		            ec = ExceptionCode.METADATA_INCOMPATIBLE_REVISION_ID_DB;
        		throw new EngineRuntimeException(ec, new Object[] { objectStoreName, schemaRevision, schemaRevisionDB });
  		    }
		}
		// Returns the display name used by the loader and its messages.
		return objectStoreName;
	}

    /**
     * If db is null or schema is null or db is not schema, return true,
     * except for the accepted upgrade phases.
     * 
     * @param schemaRevision
     * @param schemaRevisionDB
     * @return true if the database schema revision is not usable
     */
    protected static boolean isInvalidSchemaRevision(String schemaRevision, String schemaRevisionDB)
    {
        // A missing value on either side, or a mismatch, is invalid.
        boolean isInvalid = schemaRevisionDB == null || schemaRevision == null || !schemaRevisionDB.equals(schemaRevision);
        
        // Background tasks, or users when configuration allows, may use a store in a post-load
        // upgrade phase.
        if ( isInvalid && (CallState.getCallContext().isBackgroundTask() || allowUsersLoadDuringUpgrade) )
        {
            if (UpgraderRegistry.isPostLoadPhase(schemaRevisionDB))
                isInvalid = false;
        }
        else if ( isInvalid && "Upgrading: 3.5.2->5.0.0".equals(schemaRevisionDB) )
        {
            // Only for callers not covered by the rule above, one fixed upgrading revision string
            // is also accepted.
            isInvalid = false;
        }

        return isInvalid;
    }

    // Builds one store cache. The loop repeats the whole build until the DDState epoch id read at
    // the start matches the one read at the end.
    private static ObjectStoreCache buildNewObjectStoreCache(Id objectStoreId)
    {
        ObjectStoreCache osc = null;

        for (;;)
        {
            // A fresh context and a fresh static copy are taken on every pass.
            DBContext dbContext = CallState.getCallContext().getDBContext(objectStoreId);

            long t0 = System.currentTimeMillis();
            DBStatementSelect stmt = new DBStatementSelect(dbContext);
    
            Id startMetadataEpochId;

            String schemaRevisionDB = null;

            try
            {
                // The first read takes the epoch id and the revision.
                stmt.addToSelectList("id");
                stmt.addToSelectList("schema_revision_string");
    
                stmt.setFromClause(stmt.getQualifiedDBObjectName("DDState"));          
    
                DBResult res = stmt.execute();
                // A store with no DDState row throws METADATA_NO_DDSTATE.
                if (!res.nextRow())
                {
                    throw new EngineRuntimeException(ExceptionCode.METADATA_NO_DDSTATE);
                }
    
                startMetadataEpochId = res.getId(0);
                schemaRevisionDB = res.getString(1);
            }
            finally
            {
                stmt.close();
            }

            long t1 = System.currentTimeMillis();

            // Each pass starts from a new copy of the static build, without non-repository
            // classes.
            osc = buildNewStaticObjectStoreCache(mdr, true);
            // The revision is checked before any more loading, so an unusable store throws out of
            // the loop.
            String objectStoreName = compareSchemaRevision(objectStoreId, schemaRevision, schemaRevisionDB);

            if (logger.isDetailTraceEnabled())
                logger.traceDetail("============ Loading object store: " + objectStoreName);

            osc.objectStoreName = objectStoreName;
            osc.objectStoreId = objectStoreId;
            osc.schemaRevisionDB = schemaRevisionDB;
            // Reads and decodes the master key from DDState.
            osc.loadMasterKey(dbContext);
            osc.dbType = dbContext.getDBType();

            // In a post-load upgrade phase, the cache is flagged for early load, and
            // checkAvailability then restricts its use.
            if (UpgraderRegistry.isPostLoadPhase(schemaRevisionDB))
            {
                osc.requireEarlyMDCacheLoad = true;
            }
    
            long t2 = System.currentTimeMillis();
    
            // Resets completeness before the database classes are merged.
            osc.remodelStaticData();
        
            long t3 = System.currentTimeMillis();

            // Aliases, value lists and add-on records load before properties, because property
            // loading reads value lists and cross-referencing applies aliases.
            osc.loadDBAliases(dbContext);

            osc.loadDBCvlInfo(dbContext);
    
            osc.loadDBAddOnRecords(dbContext);

            // A row matches 'a' = 'A' only when the database compares case-insensitively.
            DBResult res = null;
            try
            {
                // Probe for case sensitivity.
                stmt.addToSelectList("1");
                stmt.setFromClause(stmt.getQualifiedDBObjectName("DDState"));
                // The condition 'a' = 'A' holds only under case-insensitive comparison.
                stmt.appendWhere("'a' = 'A'"); 
                res = stmt.execute();

                if (res.nextRow())
                {
                    osc.isCaseSensitive = false;
                }
                else
                {
                    osc.isCaseSensitive = true;
                }
            }
            finally
            {
                if (stmt != null)
                    stmt.close();
            }
    
            long t4 = System.currentTimeMillis();
    
            // Localized strings must exist before addTranslatableInfo runs below.
            osc.loadDBLocalizedStrings(dbContext);
    
            long t5 = System.currentTimeMillis();
    
            // Merges database classes and properties into the static copy.
            osc.loadDBClassAndPropertyInfo(dbContext);
    
            long t6 = System.currentTimeMillis();
    
            // Repeated because database classes may now match registered retriever or persister
            // names.
            osc.setPersistersAndRetrievers();
    
            // Cross-reference all the super and subclasses, and link all property descriptions to their
            // corresponding property info and update base property descriptions.
    
            osc.crossReferenceClasses(osc.classInfoArray, false, dbContext);
    
            // Same inheritance steps as the static build, plus localized names; roots pass null as
            // the superclass.
            for (int i = 0; i < osc.numRootClasses; i++)
            {
                osc.propagateInheritance(osc.rootClassInfo[i], null, 0, null, dbContext);
                osc.setClassesComplete(osc.rootClassInfo[i], true);
                osc.addTranslatableInfo(osc.rootClassInfo[i], null);
            }

            // Orphans mark a load error, which makes the build throw below.
            osc.checkForOrphans();
    
            Id finishMetadataEpochId;
            int finishAsyncUpgradeState;
            Id finishExternalAliasEpochId;

            try
            {
                // The second read takes the epoch, the async upgrade state, the external alias
                // epoch and the database's current UTC date.
                stmt.addToSelectList("id");            
                stmt.addToSelectList("async_upgrade_state");
                stmt.addToSelectList("external_md_epoch");
                stmt.addToSelectList(dbContext.getCurrentUTCDateFunction());          
    
                stmt.setFromClause(stmt.getQualifiedDBObjectName("DDState"));          
    
                res = stmt.execute();
                if (!res.nextRow())
                {
                    throw new EngineRuntimeException(ExceptionCode.METADATA_NO_DDSTATE);
                }
    
                finishMetadataEpochId = res.getId(0);
    
                // A null async upgrade state is read as 7.
                if (res.isNull(1))            
                    finishAsyncUpgradeState = 7;
                else
                    finishAsyncUpgradeState = res.getInt(1);

                // Set the current time skew because we now know the DB time.
                osc.updateTimeSkew(res.getDate(3));
                
                // A null external alias epoch falls back to initialExternalAliasEpoch.
                if (res.isNull(2))
                    finishExternalAliasEpochId = initialExternalAliasEpoch;
                else
                    finishExternalAliasEpochId = res.getId(2);
            }
            finally
            {
                stmt.close();
            }
    
            long t7 = System.currentTimeMillis();
    
            if (logger.isTimerTraceEnabled())
            {
                // Timing traces for each phase.
                logger.traceTimer(objectStoreName + ": Static metadata copy      = ", t1, t2);
                logger.traceTimer(objectStoreName + ": Remodel static metadata   = ", t2, t3);
                logger.traceTimer(objectStoreName + ": Read alias and CVL        = ", t3, t4);
                logger.traceTimer(objectStoreName + ": Read display names        = ", t4, t5);
                logger.traceTimer(objectStoreName + ": Read class and properties = ", t5, t6);
                logger.traceTimer(objectStoreName + ": Read epoch ID             = ", t1-t0, t7-t6);
                logger.traceTimer(objectStoreName + ": Total                     = ", t0, t7);
            }
    
            // Matching epochs mean no metadata change during the load, so the cache is kept;
            // otherwise the loop retries.
            if (startMetadataEpochId.equals(finishMetadataEpochId))
            {
                // A load error throws; only the first failure in the process dumps the whole
                // cache.
                if (osc.cacheLoadError)
                {
                    EngineRuntimeException e = new EngineRuntimeException(
                        ExceptionCode.METADATA_OS_CACHE_LOAD_ERROR,
                        osc.objectStoreName);
    
                    if (!cacheDumped)
                    {
                        cacheDumped = true;
                        StringBuffer sb = osc.dumpCacheXML(true); // dump all, not just modified
                        logger.error(sb.toString(), e);
                    }
    
                    throw e;
                }
    
                // Detail trace dumps everything; moderate trace dumps only the parts modified from
                // the built-in definitions.
                if (logger.isDetailTraceEnabled())
                {
                    StringBuffer sb = osc.dumpCacheXML(true); // dump all, not just modified
                    logger.traceDetail(sb.toString());
                }
                else if (logger.isModerateTraceEnabled())
                {
                    // Just dump whats modified from the built-in definitions.
                    StringBuffer sb = osc.dumpCacheXML(false); 
                    logger.traceModerate(sb.toString());
                }
    
                // Epochs and upgrade state are stored only on success.
                osc.epochId = finishMetadataEpochId;
                osc.asyncUpgradeState = finishAsyncUpgradeState;
                osc.externalAliasEpochId = finishExternalAliasEpochId;

                ExecutionValues ev = CallState.getCallContext().getExecutionValues();
                // Published globally only when the call holds no transient cache and is not in a
                // user-initiated transaction; otherwise it goes into the call's values.
                if (ev.getObjectStoreCache(objectStoreId) == null && !CallState.getCallContext().isInUserInitiatedTrans())
                {
                    if (logger.isDetailTraceEnabled())
                        logger.traceDetail("buildNewObjectStoreCache: Setting global cache osc (" +  osc + ")...");
                    objectStores.put(objectStoreId, osc);
                }
                else
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        ObjectStoreCache replacedOsc = ev.getObjectStoreCache(objectStoreId);
                        if (replacedOsc != null)
                        {
                            logger.traceDetail("buildNewObjectStoreCache: Replacing transient osc (" + 
                                               replacedOsc + ") with new osc (" +  osc + 
                                               "), isInUserTransaction=" +
                                               CallState.getCallContext().isInUserInitiatedTrans());
                        }
                        else                    
                        {
                            logger.traceDetail("buildNewObjectStoreCache: Setting transient cache osc (" +  osc + 
                                               "), isInUserTransaction=" +
                                               CallState.getCallContext().isInUserInitiatedTrans());
                        }
                    }

                    ev.putObjectStoreCache(objectStoreId, osc);
                }
                // Set some unused data structures to null make them eligible for GC.
                osc.idBySymbolicName = null; 
                // The maps used only while loading are released once the cache is published.
                osc.symbolicNameById = null;
                osc.idToAliasId = null;
                osc.badConstantSet = null;
                osc.badPropsSet = null;
                osc.idToDisplayNames = null;
                osc.idToDescText = null;
                // Registers this store's performance counters by name; the returned references are
                // not kept here.
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Annotation", "Loads");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Annotation", "Creates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Annotation", "Updates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Annotation", "Deletes");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "ClassDefinition", "Loads");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "ClassDefinition", "Creates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "ClassDefinition", "Updates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "ClassDefinition", "Deletes");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "ContentElement", "Loads");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "ContentElement", "Inserts");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "ContentElement", "Updates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "ContentElement", "Deletes");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "ContentElement", "Moves");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Document", "Loads");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Document", "Creates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Document", "Updates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Document", "Deletes");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Folder", "Loads");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Folder", "Creates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Folder", "Updates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Folder", "Deletes");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "RCR", "Loads");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "RCR", "Creates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "RCR", "Updates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "RCR", "Deletes");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Ad Hoc Query", "Queries");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Ad Hoc Query", "Query Continuations");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Ad Hoc Query", "Query Result Rows");
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Ad Hoc Query",  "Queries In Progress");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Ad Hoc Query", "CBR Queries");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Ad Hoc Query", "CBR Queries Database First"); 
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Changes", "Changes Succeeded");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Changes", "Changes Failed");
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Changes", "Changes In Progress");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "CustomObject", "Loads");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "CustomObject", "Creates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "CustomObject", "Updates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "CustomObject", "Deletes");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "PropertyTemplate", "Loads");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "PropertyTemplate", "Creates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "PropertyTemplate", "Updates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "PropertyTemplate", "Deletes");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Repository Objects", "Objects Created");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Repository Objects", "Objects Deleted");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Repository Objects", "Objects Loaded");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Repository Objects", "Objects Updated");       
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Security Descriptor Cache", "Cache Attempt Count");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Security Descriptor Cache", "Cache Hit Count");   
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Security Descriptor Cache", "Cache Entries");    
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Security Proxy Cache", "Cache Attempt Count");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Security Proxy Cache", "Cache Hit Count");   
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Security Proxy Cache", "Cache Entries");    
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Marking Set Cache", "Cache Attempt Count");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Marking Set Cache", "Cache Hit Count");   
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Marking Set Cache", "Cache Entries");    
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Folder Cache", "Cache Attempt Count");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Folder Cache", "Cache Hit Count");   
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Folder Cache", "Cache Miss Count");   
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Folder Cache", "Cache Flush Count");   
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Folder Cache", "Cache Entries");            
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Queue Items", "Items Process-Succeeded");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Queue Items", "Items Inserted");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Queue Items", "Items Process-Failed");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Queue Items", "Items Poison");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Publish Requests", "Items Process-Succeeded");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Publish Requests", "Items Inserted");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Publish Requests", "Items Process-Failed");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Publish Requests", "Items Poison");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Others", "Enumerations");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Others", "Enumeration Continuations");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Others", "Synchronous Events Fired");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Others", "Asynchronous Events Fired");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Others", "Document Classifications Requested");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Batch Update and Selection");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Batch Update and Selection Row");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Batch Update Failures");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Batch Selection Failures");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Expired Batch Updates");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Expired Batch Update Rows");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Expired Batch Update Failures"); 
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Pending Batches");
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Resolution Pending Batches");       
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Active Worker Threads");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Batches Added To Queue");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Batches Resolved");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Requests Added To Queue");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Requests Resolved");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Requests Re-queued for Retry");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Requests For Deleted Area Purged");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Worker Thread Startup");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Worker Thread Completion");
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Expired Queue Current Items");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Expired Queue Items Added");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Expired Queue Items Processed");
                PCH.lookupEventByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Expired Queue Items Pruned");
                PCH.lookupMeterByObjectStore(osc.objectStoreName, "Roll Forward Dispatcher", "Expired Queue Dispatcher");
                // Registers the averaging meters; this first one uses the short default interval,
                // the rest pass 0L.
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Dispatch Wait Time Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      PCH.shortAveragingMeterDefaultInterval);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Dispatch Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Lease Update Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Clear or Update Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);            
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Batch Size Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Batch Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);                     
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Dispatch Checks Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);       
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Active Indexing Workers Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);           
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "K-Bytes Per-Minute Avg",
                                                      AveragingMeter.MeterType.ROP,
                                                      0L);    
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Actual Creates Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Actual Deletes Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L); 
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Actual Updates Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Index Completion Time Avg Sec",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);                   
                
                // Text Extraction Additions
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Object Retrieval Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Indexing Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Indexing Wait Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Text Extraction Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Total Text File Open Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Text Index Counter Update Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Content Storage Retrieval Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "File Recognition Duration Avg  ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Object Indexing Failures Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Duplicate Count Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Duplicate Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Move Duration Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);         
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Index Server Selection Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);  
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                          "CBR",  
                                                          "Indexing Batch",  
                                                          "CSS Batch-Prep Duration Avg ms",
                                                          AveragingMeter.MeterType.SMA,
                                                          0L);            
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                          "CBR",  
                                                          "Indexing Batch",  
                                                          "CSS Upload Text Duration Avg ms",
                                                          AveragingMeter.MeterType.SMA,
                                                          0L);      
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Index Job",  
                                                      "Job Execution Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Index Job",  
                                                      "Object Query Time Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Index Job",  
                                                      "Object Retrieval Time Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Text Extraction",  
                                                      "Batch Duration Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Text Extraction",  
                                                      "Wait Time Avg ms",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Text Extraction",  
                                                      "Batch Size Avg",
                                                      AveragingMeter.MeterType.SMA,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Text Extraction",  
                                                      "Text Extractions Per-Minute Avg",
                                                      AveragingMeter.MeterType.ROP,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Indexing Batch",  
                                                      "Objects Indexed Per-Minute",
                                                      AveragingMeter.MeterType.ROP,
                                                      0L);
                PCH.lookupAveragingMeterByObjectStore(osc.objectStoreName,
                                                      "CBR",  
                                                      "Index Job",  
                                                      "Objects Indexed Per-Minute",
                                                      AveragingMeter.MeterType.ROP,
                                                      0L);
                // Text Extraction Additions end
                PCH.lookupMeterByObjectStore(osc.objectStoreName,
                                             "CBR",  
                                             "Text Extraction",  
                                             "Time outs");
                PCH.lookupMeterByObjectStore(osc.objectStoreName,
                                             "CBR",  
                                             "Text Extraction",  
                                             "Unexpected Results");
                PCH.lookupMeterByObjectStore(osc.objectStoreName,
                                             "CBR",  
                                             "Indexing Batch",  
                                             "Batch Exceptions");
                PCH.lookupMeterByObjectStore(osc.objectStoreName,
                                             "CBR",  
                                             "Indexing Batch",  
                                             "Retries");
                PCH.lookupMeterByObjectStore(osc.objectStoreName,
                                             "CBR",  
                                             "Index Job",  
                                             "Index Request Submitted");
                PCH.lookupMeterByObjectStore(osc.objectStoreName,
                                             "CBR",  
                                             "Index Job",  
                                             "Actual Create Index Request Processed");
                PCH.lookupMeterByObjectStore(osc.objectStoreName,
                                             "CBR",  
                                             "Index Job",  
                                             "Actual Update Index Request Processed");
                PCH.lookupMeterByObjectStore(osc.objectStoreName,
                                             "CBR",  
                                             "Index Job",  
                                             "Actual Delete Index Request Processed");
                PCH.lookupMeterByObjectStore(osc.objectStoreName,
                                             "CBR",  
                                             "Index Job",  
                                             "Retries");                
                // Registers the search accumulators.
                PCH.lookupAccumulatorByObjectStore(osc.objectStoreName,
                                                   "CBR",
                                                   "Search",
                                                   "Total Search Duration ms");
                PCH.lookupAccumulatorByObjectStore(osc.objectStoreName,
                                                   "CBR",
                                                   "Search",
                                                   "Merge Duration ms");
                PCH.lookupAccumulatorByObjectStore(osc.objectStoreName,
                                                   "CBR",
                                                   "Search",
                                                   "Search Workers Per-Request");
                PCH.lookupAccumulatorByObjectStore(osc.objectStoreName,
                                                   "CBR",
                                                   "Search",
                                                   "Index Count");
                PCH.lookupAccumulatorByObjectStore(osc.objectStoreName,
                                                   "CBR",
                                                   "Search",
                                                   "Result Count");
                PCH.lookupEventByObjectStore(osc.objectStoreName,
                                             "CBR",
                                             "Index Creates Submitted");
                PCH.lookupEventByObjectStore(osc.objectStoreName,
                                             "CBR",
                                             "Index Updates Submitted");
                PCH.lookupEventByObjectStore(osc.objectStoreName,
                                             "CBR",
                                             "Index Deletes Submitted");

                // Index Job Interval Rates
                Container ijc = PCH.lookupChildContainerByObjectStore(osc.objectStoreName,
                                                                      "CBR",
                                                                      "Index Job");
                // The rate event hangs off the child container rather than the store.
                PCH.lookupEventByContainer(ijc, "Index Request Submitted Rate");

                
                // Content Conversion Service PCH instrumentation.
                PCH.lookupEventByObjectStore(osc.objectStoreName,
                                             "Content Conversion",
                                             "Content Conversion Cache Hits");
                PCH.lookupEventByObjectStore(osc.objectStoreName,
                                             "Content Conversion",
                                             "Content Conversion Cache Misses");

               // Content Conversion Service Duration Accumulators 
               PCH.lookupAccumulatorByObjectStore(osc.objectStoreName,
                                                  "Content Conversion",
                                                  "Conversion Durations",
                                                  "Conversion Duration ms");
               PCH.lookupAccumulatorByObjectStore(osc.objectStoreName,
                                                  "Content Conversion",
                                                  "Conversion Durations",
                                                  "Content Retrieval Duration ms");
               PCH.lookupAccumulatorByObjectStore(osc.objectStoreName,
                                                  "Content Conversion",
                                                  "Conversion Durations",
                                                  "Content Copy Duration ms");
               
               // Content Conversion Service Average Meter on Container
               Container gc = PCH.lookupGroupContainerByObjectStore(osc.objectStoreName,
                                                                    "Content Conversion");
               // Averaging meter registered on the group container.
               PCH.lookupAveragingMeterByContainer(gc, 
                                                   "Conversions Executed", 
                                                   AveragingMeter.MeterType.ROP, 0L);
    
                // Success ends the loop.
                break;
            }

            else
            {
                // A changed epoch logs a warning, and the whole build runs again.
                logger.warn("Object store cache modified during load.  Retrying: " + objectStoreName);
            }
        }
        return osc;
    }
    
    /**
    *-----------------------------------------------------------------------
    *  Sets all classes to not complete, except the root classes and
    *   certain hard coded classes that we want to be cached complete
    *-----------------------------------------------------------------------
    */
    private void remodelStaticData() {
        // Every class reachable from a root is marked incomplete, then the roots, Subscribable and
        // Containable are marked complete. finishClassInfo then warns about name storage conflicts
        // for the others.
        for (int i = 0; i < numRootClasses; i++)
        {
            setClassesComplete(rootClassInfo[i], false);
            rootClassInfo[i].isComplete = true;
        }
        
        ClassInfo ci = getCachedClassInfoById(Constants.Class_Subscribable);
        ci.isComplete = true;
        ci = getCachedClassInfoById(Constants.Class_Containable);
        ci.isComplete = true;
    }
    
    private void loadDBClassAndPropertyInfo(DBContext dbContext) {
        DBStatement stmt = new DBStatement(dbContext);
        
        // Class rows carry the table name through an outer join, so a class without a table still
        // appears.
        String classSelectSQL = "select cd.object_id, cd.superclass_id, " + 
            "cd.root_class_id, cd.table_id, " + 
            "cd.sup_user_instances, cd.persistent_bool, cd.sup_user_subclasses, " + 
            "cd.security_id, cd.default_instance_security_id, cd.symbolic_name, " + 
            "cd.is_hidden, cd.is_cbr_enabled, cd.retention_period, cd.retention_units, " + 
            "td.table_name from " + 
            stmt.getQualifiedDBObjectName("ClassDefinition") + " cd left outer join " + 
            stmt.getQualifiedDBObjectName("TableDefinition") + 
            " td on cd.table_id = td.object_id";
        
        // Property rows join column, global property and table definitions; the symbolic name
        // comes from the global property row.
        String propertySelectSQL = "select pd.object_id, pd.parent_id, " + 
            "pd.primary_id, pd.datatype, pd.cardinality, " + 
            "pd.column_id, pd.settability, pd.value_required_bool, pd.hidden_bool, " + 
            "pd.persistence_type, pd.list_is_set_bool, pd.name_property_bool, " + 
            "pd.cvl_id, pd.max_length, pd.default_binary, pd.default_bool, " + 
            "pd.default_datetime, pd.default_float64, pd.default_id, pd.default_int32, " + 
            "pd.default_string, pd.minimum_datetime, pd.minimum_float64, " + 
            "pd.minimum_int32, pd.maximum_datetime, pd.maximum_float64, " + 
            "pd.maximum_int32, pd.required_class_id, pd.reflective_prop_id, " + 
            "pd.deletion_action, pd.security_propagation, pd.required_access, " + 
            "pd.default_object_id, pd.sys_owned_bool, pd.copy_to_reservation, " + 
            "pd.modification_access, pd.allows_foreign_object, pd.default_object_id_class, " + 
            "pd.dbg_display_name, pd.use_long_column, pd.is_cbr_enabled, cd.column_name, " + 
            "cd.is_single_indexed, gpd.symbolic_name, gpd.marking_set_id, td.table_name, " + 
            "pd.audit_as_id, pd.dbg_class_name, pd.ordinal, cd.column_size, " + 
            "pd.inherited_bool, pd.long_default_string, pd.date_only_bool, pd.read_protected_bool, pd.cbr_propagation " + 
            "from " + 
            stmt.getQualifiedDBObjectName("PropertyDefinition") + " pd " + 
            "left outer join " + 
            stmt.getQualifiedDBObjectName("ColumnDefinition") + " cd " + 
            "on pd.column_id = cd.object_id " + 
            "left outer join " + 
            stmt.getQualifiedDBObjectName("GlobalPropertyDef") + " gpd " + 
            "on pd.global_prop_id = gpd.object_id " + 
            "left outer join " + 
            stmt.getQualifiedDBObjectName("TableDefinition") + " td " + 
            "on cd.parent_id = td.object_id ";
        
        try {
            stmt.addSQL(classSelectSQL);
            DBResult res = stmt.execute();
            // Classes load first, so that property rows can find their class.
            loadDBClassInfo(res, null);
            
            stmt.close();
            
            stmt.addSQL(propertySelectSQL);
            // Ordered by parent and ordinal, because loadDBPropertyInfo groups rows by parent and
            // counts positions.
            stmt.addSQL("order by pd.parent_id, pd.ordinal");
            res = stmt.execute();
            loadDBPropertyInfo(res);
            
            stmt.close();
            
            // fetch audit definitions
            stmt.addSQL("select object_id, parent_id, event_class_id, " + 
                "audit_success, audit_failure,  include_subclasses, recording_level, filter_expression, filtered_property_name, enabled_bool, display_name " + 
                "from " + stmt.getQualifiedDBObjectName("AuditDefinition"));
            res = stmt.execute();
            // An audit definition whose parent class is unknown throws.
            loadDBAuditDefinitions(res);
            stmt.close();
            
            stmt.addSQL("select parent_id, parent_prop_id, action_id, display_name " + 
                "from " + stmt.getQualifiedDBObjectName("PreprocessorDefinition") + 
                " where enabled_bool = 1 order by parent_id, ordinal");
            res = stmt.execute();
            loadDBPreprocessorDefinitions(res);
            stmt.close();
        }
        finally {
            // Closes the statement whether or not an error occurred.
            stmt.close();
        }
    }
    
    private void loadDBAliases(DBContext dbContext) {
        DBStatement stmt = new DBStatement(dbContext);
        stmt.addSQL("select parent_id, alias_id from " + stmt.getQualifiedDBObjectName("AliasId"));
        try {
            DBResult res = stmt.execute();
            while (res.nextRow()) {
                // Both ids are canonicalized before storing.
                Id parentId = getUniqueIdInstance(res, "parent_id");
                Id aliasId = getUniqueIdInstance(res, "alias_id");
                // Duplicates are detected per main id.
                addGlobalAlias(idToAliasId, parentId, aliasId);
            }
        }
        finally {
            stmt.close();
        }
        
    }
    
    private void addGlobalAlias(HashMap aliasMap, Id mainId, Id aliasId) {
        // Creates the alias list on first use.
        ArrayList al = (ArrayList) aliasMap.get(mainId);
        if (al == null)
        {
            al = new ArrayList();
            aliasMap.put(mainId, al);
        }
        
        for (int i = 0; i < al.size(); i++)
        {
            // A duplicate alias is warned about, which marks a load error, and is not added again.
            if (((Id) al.get(i)).equals(aliasId))
            {
                logLoadWarning("***Duplicate alias id: " + aliasId.toString() + " for: " + mainId.toString());
                return;
            }
        }
        
        al.add(aliasId);
    }
    
    private void addAliasesToClass(ClassInfo ci) {
        // Applies class aliases, then property aliases found through each property's database
        // object id.
        ArrayList al = (ArrayList) idToAliasId.get(ci.getClassId());
        if (al != null)
        {
            for (int i = 0; i < al.size(); i++)
            {
                Id aliasId = (Id) al.get(i);
                addClassAlias(ci, aliasId);
            }
        }
        
        for (int i = 0; i < ci.getNumProperties(); i++)
        {
            PropertyInfo pi = ci.getPropertyInfo(i);
            // objectId is cleared after use, so a second call for the same class skips property
            // aliases.
            if (pi.objectId != null)
            {
                al = (ArrayList) idToAliasId.get(pi.objectId);
                if (al != null)
                {
                    for (int j = 0; j < al.size(); j++)
                    {
                        Id aliasId = (Id) al.get(j);
                        // Property aliases go through addPropertyAlias on the base class.
                        addPropertyAlias(ci, pi, aliasId);
                    }
                }
                // no longer need object id in property definition
                pi.objectId = null;
            }
        }
    }
    
    private void loadDBCvlInfo(DBContext dbContext) {
        DBStatement stmt = new DBStatement(dbContext);
        // Rows are ordered by list id, so consecutive rows belong to one list. The join keeps only
        // lists used by at least one property.
        stmt.addSQL(
            "select parent_cvl_id, choice_type, val_integer, val_string from " + 
                stmt.getQualifiedDBObjectName("CvlElement") + 
                " inner join " + 
                stmt.getQualifiedDBObjectName("PropertyDefinition") + 
                " on parent_cvl_id = cvl_id " + 
                "where " + 
                "val_integer is not null " + 
                "or val_string is not null " + 
                "order by parent_cvl_id");
        
        try {
            DBResult res = stmt.execute();
            Id priorCvlId = null;
            ConstantValueList cvl = null;
            while (res.nextRow()) {
                Object defaultValue = null;
                Id cvlId = getUniqueIdInstance(res, "parent_cvl_id");
                int choiceType = res.getInt("choice_type");
                // Choice types 0 and 2 hold integer values (type code 6); 1 and 3 hold string
                // values (type code 8).
                if (choiceType == 0 || 
                    choiceType == 2)
                {
                    defaultValue = res.getValue("val_integer", 6);
                }
                else if (choiceType == 1 || 
                    choiceType == 3)
                {
                    defaultValue = res.getValue("val_string", 8);
                }
                
                // A new list starts and is registered each time the list id changes.
                if (!cvlId.equals(priorCvlId))
                {
                    cvl = new ConstantValueList(cvlId);
                    priorCvlId = cvlId;
                    addCvl(cvl);
                }
                
                // elements of any other choice type add no value
                if ((choiceType == 0) ||
                    (choiceType == 2) ||
                    (choiceType == 1) ||
                    (choiceType == 3))
                {
                    // Elements of other choice types create the list but add no value.
                    cvl.addValue(defaultValue);
                }
            }
        }
        finally {
            stmt.close();
        }
    }
    
    private void loadDBAddOnRecords(DBContext dbContext) {
        DBStatement stmt = new DBStatement(dbContext);
        // Rows are read in ordinal order.
        stmt.addSQL("select addon_id, object_id, ordinal, " + 
            "installer, install_date, " + 
            "install_status, install_report from " + 
            stmt.getQualifiedDBObjectName("AddOnRecord") + " " + 
            "order by ordinal");
        
        try {
            DBResult res = stmt.execute();
            while (res.nextRow()) {
                AddOnInstallationRecord aoir = new AddOnInstallationRecord();
                aoir.addOnId = getUniqueIdInstance(res, "addon_id");
                aoir.objectId = res.getId("object_id");
                aoir.ordinal = res.getInt("ordinal");
                aoir.installer = res.getString("installer");
                aoir.installDate = res.getDate("install_date");
                aoir.installStatus = res.getInt("install_status");
                aoir.installReport = res.getString("install_report");
                // Records are keyed by add-on id, so a repeated id keeps the last row.
                addAoir(aoir);
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Adding addOn installation record for: '" + 
                        aoir.addOnId + "' with status: " + 
                        aoir.installStatus);
                }
            }
        }
        finally {
            stmt.close();
        }
    }
    
    private void loadDBLocalizedStrings(DBContext dbContext) {
        // ensure supported locales are initialized
        SupportedLocales.localesSupported();
        DBStatement stmt = new DBStatement(dbContext);
        // Rows are ordered by parent, so all strings of one parent arrive together.
        stmt.addSQL("select parent_id, parent_prop_id, locale_name, text, cd.object_id " + 
            "from " + stmt.getQualifiedDBObjectName("LocalizedString") + 
            " ls left outer join " + 
            stmt.getQualifiedDBObjectName("ClassDefinition") + 
            " cd " + 
            "on ls.parent_id = cd.object_id " + 
            "order by parent_id, ordinal");
        
        try {
            DBResult res = stmt.execute();
            ArrayList<LocaleString> dispNameAry = new ArrayList<>();
            ArrayList<LocaleString> descTextAry = new ArrayList<>();
            Id lastParentId = null;
            while (res.nextRow()) {
                LocaleString ls = new LocaleString();
                Id parentId = getUniqueIdInstance(res, "parent_id");
                Id parentPropId = getUniqueIdInstance(res, "parent_prop_id");
                // Locale names are lowercased and split on "-": "en-US" gives language "en" and
                // country "us". A name without a dash has no country.
                String localeName = res.getString("locale_name").toLowerCase();
                String[] parts = localeName.split("-");
                ls.lang = parts[0].intern();
                if (parts.length > 1)
                {
                    ls.country = parts[1].intern();
                }
                ls.text = res.getString("text").intern();
                // Interning shares equal LocaleString objects.
                ls = ls.intern();
                if ((lastParentId != null) && !lastParentId.equals(parentId))
                {
                    // save current entries before changing to a new parent
                    saveLocaleStrings(lastParentId, dispNameAry, idToDisplayNames);
                    // When the parent changes, the previous parent's strings are saved and the
                    // buffers cleared.
                    saveLocaleStrings(lastParentId, descTextAry, idToDescText);
                    dispNameAry.clear();
                    descTextAry.clear();
                }
                
                // Only display-name and descriptive-text strings are kept; others are ignored.
                if (parentPropId.equals(Constants.Prop_DisplayNames))
                {
                    dispNameAry.add(ls);
                }
                else if (parentPropId.equals(Constants.Prop_DescriptiveTexts))
                {
                    descTextAry.add(ls);
                }
                
                lastParentId = parentId;
            }
            
            // Saves the last parent. With no rows at all, both buffers are empty and nothing is
            // stored.
            saveLocaleStrings(lastParentId, dispNameAry, idToDisplayNames);
            saveLocaleStrings(lastParentId, descTextAry, idToDescText);
            dispNameAry.clear();
            descTextAry.clear();
            
        }
        finally {
            stmt.close();
        }
    }
    
    private void addTranslatableInfo(ClassInfo ci, ClassInfo superCi) {
        // Database strings replace static ones for the class.
        LocaleString[] lsa = (LocaleString[]) idToDisplayNames.get(ci.getClassId());
        if (lsa != null)
        {
            ci.classDisplayNameArray = lsa;
        }
        lsa = (LocaleString[]) idToDescText.get(ci.getClassId());
        if (lsa != null)
        {
            ci.classDescTextArray = lsa;
        }
        for (int i = 0; i < ci.getNumProperties(); i++)
        {
            PropertyInfo pi = ci.getPropertyInfo(i);
            lsa = (LocaleString[]) idToDescText.get(pi.getPrimaryId());
            if (lsa != null)
            {
                pi.propDescTextArray = lsa;
            }
            lsa = (LocaleString[]) idToDisplayNames.get(pi.getPrimaryId());
            if (lsa != null)
            {
                pi.propDisplayNameArray = lsa;
            }
            // A property still without strings takes them from the superclass property at the same
            // position.
            if (pi.propDisplayNameArray == null)
            {
                if (i < superCi.getNumProperties())
                {
                    pi.propDisplayNameArray = superCi.getPropertyInfo(i).propDisplayNameArray;
                }
            }
            if (pi.propDescTextArray == null)
            {
                if (i < superCi.getNumProperties())
                {
                    pi.propDescTextArray = superCi.getPropertyInfo(i).propDescTextArray;
                }
            }
        }
        for (int i = 0; i < ci.getNumSubClasses(); i++)
        {
            // Recurses into subclasses, passing this class as their superclass.
            addTranslatableInfo(getClassInfo(ci.getSubClassId(i)), ci);
        }
    }
    
    protected static LocaleString chooseBestLS(LocaleString[] lsa
        , String lang
        , String country) {
        LocaleString bestLS = null;
        // Priority order: an exact language-and-country match, then the same language with no
        // country, then the first entry with that language, and finally the first element of the
        // array.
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
                    
                    // With entries en-GB then en, a request for en-US skips both exact tests,
                    // keeps en-GB, then replaces it with en because en has no country.
                    if (bestLS == null || ls.country == null)
                    {
                        bestLS = ls;
                    }
                }
            }
            
            if (bestLS == null)
            {
                // No entry in the language falls back to the first element.
                return lsa[0];
            }
        }
        return bestLS;
    }
    
    private static LocaleString chooseBestLS(ArrayList<LocaleString> ary
        , String lang
        , String country
        , LocaleString defaultLS) {
        // special case one element.  any element is as good as any other
        if (ary.size() == 1)
        {
            // A single entry is returned for every locale.
            return ary.get(0);
        }
        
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
            // No entry in the language falls back to the given default.
            return defaultLS;
        }
        return bestLS;
    }
    
    private static LocaleString chooseDefaultLS(ArrayList<LocaleString> ary) {
        // special case one element.  any element is as good as any other
        if (ary.size() == 1)
        {
            // A single entry is the default.
            return ary.get(0);
        }
        
        LocaleString bestLS = null;
        for (int j = 0; j < ary.size(); j++)
        {
            LocaleString ls = ary.get(j);
            // Prefers the default locale's exact language and country, then that language with no
            // country or first seen, then the first entry.
            if (ls.lang.equals(SupportedLocales.getDefaultLocaleLanguage()))
            {
                if (SupportedLocales.getDefaultLocaleCountry().equals(ls.country))
                {
                    return ls;
                }
                else if (bestLS == null || ls.country == null)
                {
                    bestLS = ls;
                }
            }
        }
        
        if (bestLS == null)
        {
            return ary.get(0);
        }
        return bestLS;
    }
    
    private void saveLocaleStrings(Id lastParentId, ArrayList<LocaleString> ary, HashMap idToLocale) {
        // An empty buffer stores nothing.
        if (ary.size() == 0)
        {
            return;
        }
        
        String[] localesSupported = SupportedLocales.localesSupported();
        String[] languagesSupported = SupportedLocales.languagesSupported();
        String[] countriesSupported = SupportedLocales.countriesSupported();

        LocaleString defaultLS = chooseDefaultLS(ary);
        
        ArrayList<LocaleString> customLanguageEntries = getCustomLanguageEntries(languagesSupported, ary);
        // One slot per supported locale, then one per entry whose language is not supported.
        LocaleString[] lsaFull = new LocaleString[localesSupported.length + customLanguageEntries.size()];
        
        for (int i = 0; i < localesSupported.length; i++)
        {
            // Each supported locale gets its best match, or the default.
            lsaFull[i] = chooseBestLS(ary, languagesSupported[i], countriesSupported[i], defaultLS);
        }
        
        for (int i = 0; i < customLanguageEntries.size(); i++)
        {
            String customLang = customLanguageEntries.get(i).lang;
            String customCountry = customLanguageEntries.get(i).country;
            // Custom entries are placed after the supported locales, in buffer order.
            lsaFull[i + localesSupported.length] = chooseBestLS(ary, customLang, customCountry, defaultLS);
        }
        
        idToLocale.put(lastParentId, lsaFull);
    }
    
    private ArrayList<LocaleString> getCustomLanguageEntries(String[] languagesSupported, ArrayList<LocaleString> ary)
    {
        ArrayList<LocaleString> customLanguages = new ArrayList<>();
        for (int i = 0; i < ary.size(); i++)
        {
            LocaleString ls = ary.get(i);
            // An entry is custom unless its language matches a supported language; the country is
            // not considered.
            boolean isCustom = true;
            for (int j =0; j < languagesSupported.length; j++)
            {
                if (ls.lang.equals(languagesSupported[j]))
                {
                    isCustom = false;
                    break;
                }
            }
            if (isCustom)
            {
                customLanguages.add(ls);
            }
        }
        return customLanguages;
    }
    
    private int findLocale(String lang, String country, LocaleString[] lsa) {
        for (int i = 0; i < lsa.length; i++)
        {
            // Countries are compared with Objects.equals, so two null countries match.
            if (lsa[i].lang.equals(lang) && Objects.equals(lsa[i].country, country))
            {
                return i;
            }
        }
        
        // Returns -1 when there is no match.
        return -1;
    }
    
    private void addPropertySymbolicName(Id id, String symbolicName) {
        // The last registration of a name or id wins.
        symbolicNameById.put(id, symbolicName);
        // lookup by symbolic name is case insensitive
        idBySymbolicName.put(symbolicName, id);
    }
    
    private String getPropertySymbolicName(Id id) {
        // Returns null for unknown ids.
        return (String) symbolicNameById.get(id);
    }
    
    private Id getPropertyId(String symbolicName) {
        // lookup by symbolic name is case insensitive
        return (Id) idBySymbolicName.get(symbolicName);
    }
    
    private Id getIdFromConstant(String constantName, Id defaultVal, boolean logError) {
        Field fld = null;
        String idVal = null;
        
        try {
            // Reads a String field of Constants by reflection.
            fld = Constants.class.getDeclaredField(constantName);
            idVal = (String) fld.get(null);
        }
        catch (NoSuchFieldException e) {
            // idVal will be null
        }
        catch (IllegalAccessException e) {
            // idVal will be null
        }
        
        if (idVal == null)
        {
            // A missing or inaccessible constant returns the default and warns once per name when
            // asked.
            if (logError && !badConstantSet.contains(constantName))
            {
                String errStr = "***Bad Id constant name: " + constantName;
                logLoadWarning(errStr);
                badConstantSet.add(constantName);
            }
            return defaultVal;
        }
        // Found values are canonicalized.
        return getUniqueIdInstance(idVal);
    }
    
    private int loadDBClassInfo(DBResult res, ArrayList classInfosAdded) {
        int index = 0;
        ClassInfo ci;
        
        while (res.nextRow()) {
            index++;
            
            // look for a class already cached under this symbolic name
            ci = getCachedClassInfoByName(res.getString("symbolic_name"));
            // A class already in the static copy keeps its object and is only updated from the
            // row.
            if (ci != null) {
                loadClassFromDBResult(res);
                // A database id that differs from the static id for the same name is warned about.
                if (!res.getId("object_id").equals(ci.getClassId())) {
                    logLoadWarning("***Class " + ci.getSymbolicClassName() + " Id mismatch");
                }
                // A static superclass recorded as the zero id takes the database's superclass id.
                if ((ci.superClassId != null) && ci.superClassId.equals(zeroId)) {
                    ci.superClassId = getUniqueIdInstance(res, "superclass_id");
                }
            } else {
                // A class not in the static copy is built from the row and added; a duplicate name
                // throws.
                ci = loadClassFromDBResult(res);
                addClassInfo(ci, false);
            }
            
            // values read from the database for every class row
            ci.defaultInstanceSecurityId = res.getId("default_instance_security_id");
            // These values are read for every class row, whether new or existing.
            ci.securityId = res.getId("security_id");
            ci.isCBREnabled = res.getBoolean("is_cbr_enabled");
            ci.defaultRetentionPeriod = res.getInteger("retention_period");
            // Retention units are set only when the column is not null.
            if (!res.isNull("retention_units"))
            {
                ci.retentionUnits = res.getInt("retention_units");
            }
            ci.isLoadedFromDB = true;
            
            if (classInfosAdded != null) {
                classInfosAdded.add(ci);
            }
        }
        
        // Returns the number of rows read.
        return index;
    }

    private int loadDBPropertyInfo(DBResult res)
    {
        Id            classId = null;
        ClassInfo     ci      = null;
        int           index   = 0;
        PropertyInfo  pi;
        String        errStr;

        while (res.nextRow())
        {
            // A new parent id resets the position counter and looks up the class.
            if ((classId == null) || !classId.equals(res.getId("parent_id")))
            {
                index   = 0;
                classId = res.getId("parent_id");
                ci      = getCachedClassInfoById(classId);
                // A row for an unknown class is warned about and skipped. Because classId becomes
                // null, each following row of that class is warned about too.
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
                    classId = null;
                    continue;
                }
            }

            // The position counter lines up with the ordinal order of the query.
            pi = loadPropertyInfoFromDBResult(ci, index, res);
            setVolatileFlag(ci, pi);
            index++;
        }

        // Add aliases to the last class
        if (ci != null)
        {
            // Applies aliases to the last class seen; the others get them during
            // cross-referencing.
            addAliasesToClass(ci);
        }

        return index;
    }

    // Marks the properties that are to be treated as volatile
    private void setVolatileFlag(ClassInfo ci, PropertyInfo pi)
    {
        // Enumerations are volatile and read-only.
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
            // These reference properties are volatile, and OriginalObject is too except on the
            // RECOVERYITEM table.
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
            // SourceObject is volatile on every class except the ones listed.
            pi.isVolatile = true;
        }
    }

    public ClassInfo findNearestClass(Id classId, Id[] superClassIds)
    {
        ClassInfo ret;

        // Go search
        ret = getClassInfoNoError(classId);

        // Returns the class itself when known; otherwise the first known superclass in the given
        // order, or null.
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
        // A null id with an empty or null name finds nothing.
        if ((classId == null) &&
                ((symbolicClassName == null) || (symbolicClassName.length() == 0)))
        {
            return null;
        }

        // The id takes precedence over the name.
        ClassInfo ci = getCachedClassInfo(classId, symbolicClassName);
        if (ci != null)
        {
            return ci;
        }

        // Not cached here; fall back to the static cache unless this store has the zero id.
        if (objectStoreId.equals(zeroId))
        {
            // The static cache has the zero id and does not consult itself.
            return null;
        }

        if(removeGCD)
        {
            // Store caches fall back to the static cache for classes they lack.
            return staticObjectStoreCache.getClassInfoNoError(classId, symbolicClassName);
        }
        else return null;
    }

    // Recursively scans the class tree and adds a bind placeholder and the classId
    // of every class that is in the database.
    private void getClassIdsNeededInTree(ClassInfo ci, StringBuffer classList, DBInBindingList inBinds)
    {
        // Adds a placeholder and binding for each class stored in the database, depth-first: three
        // such classes give "?, ?, ?".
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
            ClassInfo subClass = getCachedClassInfoById(ci.getSubClassId(i));
            getClassIdsNeededInTree(subClass, classList, inBinds);
        }
    }

    private void loadDBAuditDefinitions(DBResult auditRes)
    {
        // A null result means no definitions.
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
                // A definition whose parent class is unknown throws METADATA_BAD_AUDITDEF_PARENT.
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
                    // Unknown parents throw for both kinds.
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
        ci.aasymbolicClassName = res.getString("symbolic_name").intern();
        ci.superClassId  = getUniqueIdInstance(res, "superclass_id");

        // Take the table from the root class if it is already cached.
        if (!res.isNull("table_id") && !res.isNull("root_class_id"))
        {
            // Classes stored in a table take it from their root class when that class is already
            // cached; otherwise from the row. If either column is null, the class has no table.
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
        // Persistent classes are also searchable and support subclass and descendant queries.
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


        // An ordinal that differs from the expected position is only warned about.
        if (index != res.getInt("ordinal"))
        {
            if (logger.isWarnEnabled())
                logger.warn("ordinal number may not be lined up correctly: expected " +
                        index + ", received " + res.getInt("ordinal") + ", dbgclass: " +
                        res.getString("dbg_class_name") + ", dbgproperty: " + res.getString("dbg_display_name"));
        }

        // Look for the property on the class first.
        Id primaryId = getUniqueIdInstance(res, "primary_id");
        // A property already on the class, from the static copy, goes to the else branch.
        pi = ci.getPropertyInfoNoError(primaryId);

        if (pi == null)
        {
            // Load new property
            pi = new PropertyInfo(primaryId);
            // Keeps the row's object id for alias lookup.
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
            // Binary lengths are stored as BigInteger, other types as Integer.
            Integer maxLen = res.getInteger("max_length");

            if (pi.dataType == 1) // binary
            {
                pi.setMaximumLength((maxLen == null) ? null : BigInteger.valueOf(maxLen.intValue()));
            }
            else
            {
                pi.setMaximumLength(maxLen);
            }

            pi.isStatic = false;

            // Name priority: the global property name, then the static name for this id, then the
            // debug display name.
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
                        // Each fallback name is warned about once.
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
                    // A property with no name at all is warned about each time.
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
            // A newly flagged name property clears the earlier one's flag and the storage of the
            // logical Name property, so finishClassInfo copies the storage from the new one.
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
                // ClassDescription is selectable, orderable and queryable; PathName is only
                // selectable.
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
                // Persistent, column-backed, single-valued properties are selectable. Strings are
                // orderable unless they are in a long column; binaries are not orderable.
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
            // The same queryable rule as the static build.
            if (pi.isPersistentProperty() && !(pi.dataType == 1) && pi.cardinality != Cardinality.ENUM &&
                pi.columnId != null)
            {
                pi.isQueryable = true;
            }

            // When every extra setting is at its default, the reads below are skipped and the
            // PropertyInfo defaults stay.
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
                // Otherwise all extra settings are read, including the property's value list.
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

            // Inserts at the counted position; a true return marks a load error.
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
            // A static read-protected property whose row lacks the flag is queued for the database
            // repair in propagateInheritance.
            if (staticPi.isEncrypted && !res.getBoolean("read_protected_bool"))
            {
                logger.info("Read-protected discrepancy for " + ci.getSymbolicClassName() + "." + staticPi.getSymbolicPropertyName());
                if(fixProtectedProperties == null)
                {
                    fixProtectedProperties = new HashSet<>();
                }
                fixProtectedProperties.add(primaryId);
            }
        }

        Id auditAsId = getUniqueIdInstance(res, "audit_as_id");

        // staticPi is set only for properties that already existed. When pi is the shared static
        // object, it is cloned before an audit-as id is set, so the static cache is not changed.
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
            // New or separately built properties read their CBR flag, audit-as id and
            // type-specific defaults.
            pi.auditAsId = auditAsId;

            // Set the property specific meta-data.
            switch(pi.dataType)
            {
                // A long default string takes precedence over the short one.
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
                    // Bounds are read only for non-static properties.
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
                    // An object default is read as an id (type 5), along with the reflective
                    // property id.
                    pi.defaultValue = res.getValue("default_object_id", 5);
                    pi.reflectiveProp = getUniqueIdInstance(res, "reflective_prop_id");
                    break;
                default:
                    // Unknown type.
                    if ( logger.isDetailTraceEnabled() )
                        logger.traceDetail("Unrecognized dataType ("+pi.dataType+") found for db property '"+pi.aasymbolicPropertyName+")!" );
                    break;
            }

            // If nothing differs from the static definition, the shared static record replaces the
            // new one.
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
        // Name, CBR-enabled properties and properties with an audit-as id count as customized;
        // others only when their default values differ.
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
        // Registers the list by id in the base class's map.
        cvlById.put(cvl.getCvlId(), cvl);
    }

    private void addAoir(AddOnInstallationRecord aoir)
    {
        // A later record with the same add-on id replaces the earlier one.
        addOnInstallationRecords.put(aoir.addOnId, aoir);
    }

    // Orders audit definitions: higher recording level first, and within a level a definition
    // without a filter expression first. Levels 3 and 1 give 1 - 3 = -2, so the level-3 definition
    // sorts first.
    private static class AuditDefinitionComparator implements Comparator, Serializable {
        private static final long serialVersionUID = 347853603020216966L;

        @Override
        public int compare(Object element1, Object element2) {
            AuditDefinition ad1 = (AuditDefinition)element1;
            AuditDefinition ad2 = (AuditDefinition)element2;

            // Sort by state recording level; if the levels are equal,
            // definitions without a filter expression come first.
            int ad1Osrl = ad1.getObjectStateRecordingLevel();
            int ad2Osrl = ad2.getObjectStateRecordingLevel();
            int compareVal = 0;
            if (ad1Osrl == ad2Osrl) {
                // Equal levels with both filters null still return -1.
                if (ad1.getFilterExpression() == null) {
                    compareVal = -1;
                }
                else if (ad2.getFilterExpression() == null) {
                    compareVal = 1;
                }
            }
            else {
                compareVal = ad2Osrl - ad1Osrl;  // higher levels sort first
            }
            return compareVal;
        }
    }
    
    
    public boolean isAddOnInstalled(Id addOnId) {
        boolean isInstalled = false;
        AddOnInstallationRecord aoir = addOnInstallationRecords.get(addOnId);
        if(aoir != null) {
            // Installed means a status of 1; an unknown add-on is not installed.
            isInstalled = (aoir.installStatus == 1);
        }
        return isInstalled;
    }
    
    public List<AddOnInstallationRecord> getAddOnInstallationRecords() {        
        ArrayList<AddOnInstallationRecord> aoirs = new ArrayList<AddOnInstallationRecord>();
        Collection<AddOnInstallationRecord> coll = addOnInstallationRecords.values();
        Iterator<AddOnInstallationRecord> iter = coll.iterator();
        while(iter.hasNext()) {
            AddOnInstallationRecord srcAoir = iter.next();
            
            // Insert each addon installation record in order of ordinal
            int i;
            // Insertion sort by ordinal; equal ordinals keep map iteration order.
            for(i = 0; i < aoirs.size(); i++) {
                AddOnInstallationRecord destAoir = aoirs.get(i);
                if(destAoir.ordinal > srcAoir.ordinal) {
                    break;
                }
            }
            aoirs.add(i, srcAoir);           
        }
        
        return aoirs;
    }

    public int getNumCachedClasses() {
        // Counts every class added here, including duplicates added with allowDups.
        return classInfoArray.size();
    }
    
    public ClassInfo getCachedClassInfoByIndex(int index) {
        return (ClassInfo)classInfoArray.get(index);
    }
    
    public Id getObjectStoreId() {
        return objectStoreId;
    }
    
    public String getObjectStoreName() {
        return objectStoreName;
    }
    
    @Override
    public int getNumStores() {
        // A store cache is a scope of exactly one store: itself.
        return 1;
    }

    @Override
    public ObjectStoreCache getStore(int index) {
        return this;
    }
        
    public ClassInfo getRetrieverRootClass(ClassInfo ci) {
        ClassInfo lastCi = ci;
        // Climbs while the retriever class and table stay the same and returns the highest such
        // class. Table ids are compared by reference, which works for ids from getUniqueIdInstance
        // because equal strings share one instance.
        while (ci.getSuperClassId() != null) {
            lastCi = ci;
            ci = getClassInfo(ci.getSuperClassId());
            if (ci.getRetrieverClass() != lastCi.getRetrieverClass() || ci.getTableId() != lastCi.getTableId()) {
                break;
            }
        }
        return lastCi;
    }
    
    public ClassInfo getTableRootClass(ClassInfo ci) {
        ClassInfo lastCi = ci;
        while (ci.getSuperClassId() != null) {
            lastCi = ci;
            ci = getClassInfo(ci.getSuperClassId());
            // document class is a special case,
            // otherwise, check tableids 
            if (lastCi.getClassId().equals(com.fentanix.apiimpl.constants.Constants.Class_Document) || 
                    ci.getTableId() != lastCi.getTableId()) {
                break;
            }
        }
        return lastCi;
    }
    
    public ClassInfo getSweepTargetRootClass(ClassInfo ci) {
        ClassInfo lastCi = ci;
        while (ci.getSuperClassId() != null) {
            lastCi = ci;
            ci = getClassInfo(ci.getSuperClassId());
            // a non-creatable class with no class def class is a special case,
            // or check for common tableid of both classes
            if ((ci.getClassDefClass() == null && ci.isUserCreatable == false) ||
                    ci.getTableId() != lastCi.getTableId()) {
                // lastCi is the root unless a class further up is user-creatable
                if (hasCreatableParent(ci) == false) {
                    break;
                }
            }
        }
        return lastCi;
    }

    /**
     * Indicates whether class ci has any parent that is user-creatable.
     * 
     * @param ci  A class info
     * @return  True if class ci has any parent that is user-creatable.
     */
    private boolean hasCreatableParent(ClassInfo ci)
    {
        boolean rc = false;

        // Checks every ancestor up to the root.
        while (ci.getSuperClassId() != null) 
        {
            ci = getClassInfo(ci.getSuperClassId());
            if (ci.isUserCreatable)
            {
                rc = true;
                break;
            }
        }

        return rc;
    }
    
    public ClassInfo getClassDefinitionRootClass(ClassInfo ci) {
        // Climbs to the nearest class that is a class-definition root, or to the top of the tree.
        while (ci.hasRootClassDefinition() == false && ci.getSuperClassId() != null) {
            ci = getClassInfo(ci.getSuperClassId());
        }
        return ci;
    }
    
    public ClassInfo getClassChangeRootClass(ClassInfo ci) {
        ClassInfo lastCi = ci;
        while (ci.getSuperClassId() != null) {
            lastCi = ci;
            ci = getClassInfo(ci.getSuperClassId());
            // Stops where the object type or table changes.
            if (ci.getIdmObjectType() != lastCi.getIdmObjectType() ||
                    ci.getTableId() != lastCi.getTableId()) {
                break;
            }
        }
        return lastCi;
    }
    
    /**
     * Finds the first ClassInfo object in the superclass pathways of the 
     * passed in ciLeft and ciRight objects, closest to ciLeft and ciRight.
     * 
     * @param ciLeft
     * @param ciRight
     * @return the closest common ancestor
     */
    public ClassInfo getCommonBaseClass(ClassInfo ciLeft, ClassInfo ciRight) {
        
        // bring both to the same depth, then move both up a level at a
        // time until they meet at the same ancestor (compared by reference)
        while (ciLeft.getNumSuperClasses() > ciRight.getNumSuperClasses()) {
            // Depths come from propagateInheritance. A depth of 3 against 1 climbs the left side
            // twice, then both sides climb together until they reach the same object.
            ciLeft = getClassInfo(ciLeft.getSuperClassId());
        }
        while (ciRight.getNumSuperClasses() > ciLeft.getNumSuperClasses()) {
            ciRight = getClassInfo(ciRight.getSuperClassId());
        }
        while (ciLeft != ciRight) {
            ciLeft = getClassInfo(ciLeft.getSuperClassId());
            ciRight = getClassInfo(ciRight.getSuperClassId());
        }
        return ciLeft;
       
    }
        
    protected ConstantValueList getCvl(Id cvlId) {
        // Returns null for unknown or null ids.
        return (ConstantValueList)cvlById.get(cvlId);
    }
        
    /**
     * Builds a new object store cache and sets it in the execution values
     * of the current call, not in the global cache.
     * 
     * @param objectStoreId id of the object store
     */
    public static void loadThreadLocalCache(Id objectStoreId) 
    {    
         
        // Builds a fresh cache and puts it into the call's values, replacing any transient one.
        // The build itself may also have published it globally.
        ObjectStoreCache osc = buildNewObjectStoreCache(objectStoreId);
        if (osc != null)
        {
            ExecutionValues ev 
                = CallState.getCallContext().getExecutionValues();
            // trace what we found (if detail trace is on)
            if (logger.isDetailTraceEnabled())
            {
                ObjectStoreCache replacedOsc = 
                    ev.getObjectStoreCache(objectStoreId);
                if (replacedOsc != null)
                {
                    logger.traceDetail("loadThreadLocalCache: " +
                                        "Replacing osc (" + replacedOsc + 
                                        ") with newly built osc (" + osc + 
                                        ")...");
                } else
                {
                    logger.traceDetail("loadThreadLocalCache: " +
                        "Setting newly built osc (" + osc + ")...");
                }
            }
            ev.putObjectStoreCache(objectStoreId, osc);
        }
    }
    public static void prepareForCacheChange(Id objectStoreId)
    {
        // set transient MetadataCache object store cache, which is read from 
        // for this transaction instead of the global version
        ExecutionValues ev 
        = CallState.getCallContext().getExecutionValues();
        
        // Pins the current global cache into this call's values, so the transaction keeps reading
        // it while metadata changes.
        ObjectStoreCache osc = objectStores.get(objectStoreId);
        if (osc != null)
        {
            if (applyTransientMDCacheFix)
            {
                // With applyTransientMDCacheFix set, an existing transient cache is reused;
                // otherwise the global one overwrites it.
                ObjectStoreCache transientOsc = 
                    ev.getObjectStoreCache(objectStoreId);
                if (transientOsc == null)
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("prepareForCacheChange: " +
                            "Setting transient osc from global osc ("
                            + osc + ")...");
                    }
                    ev.putObjectStoreCache(objectStoreId, osc);
                }
                else 
                {
                    if (logger.isDetailTraceEnabled())
                    {
                        logger.traceDetail("prepareForCacheChange: " +
                            "Re-using transient osc (" + transientOsc + ")...");
                    }
                    
                }
            }
            else
            {
                if (logger.isDetailTraceEnabled())
                {
                    ObjectStoreCache transientOsc = 
                        ev.getObjectStoreCache(objectStoreId);
                    if (transientOsc != null)
                    {
                        logger.traceDetail("prepareForCacheChange: " +
                            "Replacing transient osc (" + transientOsc +
                            ") with global osc (" + osc + ")...");
                    } else
                    {
                        logger.traceDetail("prepareForCacheChange: " +
                            "Setting transient osc from global osc (" 
                            + osc + ")...");
                    }
                }
                ev.putObjectStoreCache(objectStoreId, osc);
            }
        }
            
        // Registers a listener, named with the store id, that drops the cached metadata when the
        // transaction commits.
        FlushObjectStoreCaches fosc = new FlushObjectStoreCaches(objectStoreId);
        TransactionListener.register("FlushObjectStoreCaches_" + objectStoreId,
                fosc, null);

    }

    /**
     * Generates a random master key and stores it, encoded, in DDState
     * if DDState does not hold one yet.
     */
    public static void initializeMasterKey(DBContext dbcon) 
    {
        boolean needNewKey = false;
        
        // master key held in continuity_data field of DDState
        DBStatement stmt = new DBStatement(dbcon);
        // The master key is held in DDState's continuity_data column.
        stmt.addSQL("SELECT continuity_data from "
                + stmt.getQualifiedDBObjectName("DDState"));

        try 
        {
            DBResult result = stmt.execute();
            while (result.nextRow()) 
            {
                // Any row with a null key triggers generation.
                if (result.isNull(0)) 
                {
                    // if we don't have a key we need to get one
                    needNewKey = true;
                }
            }
        } 
        finally 
        {
            stmt.close();
        }
        
        if (needNewKey) 
        {            
            byte[] obfus = null;

            try
            {
                // Generates a 128-bit AES key and encodes it through BootstrapConfigPropertiesJar.
                KeyGenerator kg = KeyGenerator.getInstance("AES");
                kg.init(128);
                byte[] key = kg.generateKey().getEncoded();
                obfus = BootstrapConfigPropertiesJar.encodeKey(key);
            }
            catch (Throwable t)
            {
                // Any failure becomes E_UNEXPECTED.
                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED, null);
            }

            stmt = new DBStatement(dbcon);
            // The update has no where clause, so every DDState row receives the same encoded key.
            stmt.addSQL("UPDATE " + stmt.getQualifiedDBObjectName("DDState")
                    + " SET continuity_data = ?");
            stmt.addInBinding(obfus);
            try 
            {
                stmt.execute();
            } 
            finally 
            {
                stmt.close();
            }
        }
    }
    private void loadMasterKey(DBContext dbContext) 
    {
        
        // 1. retrieve the key

        // master key held in continuity_data field of DDState
        DBStatementSelect stmt = new DBStatementSelect(dbContext);
        stmt.addToSelectList("continuity_data");
        stmt.setFromClause(stmt.getQualifiedDBObjectName("DDState"));
        // Reads the first DDState row; none throws METADATA_NO_DDSTATE.
        DBResult res = stmt.execute();

        if (!res.nextRow())
            throw new EngineRuntimeException(ExceptionCode.METADATA_NO_DDSTATE);
        
        byte[] obfuscatedMasterKey = res.getBytes(0);

        // 2. de-obfuscate
        try
        {
            // Decodes the stored bytes and wraps them as an AES key. Any failure becomes
            // E_UNEXPECTED, which aborts the store build.
            byte[] key = BootstrapConfigPropertiesJar.decodeKey(obfuscatedMasterKey);
            masterKey = new SecretKeySpec(key, "AES");
        }
        catch (Throwable t)
        {
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED, null);
        }
    }
    /**
     * Encrypts the input with the master key.
     *
     * @param input
     * @return the encrypted bytes
     */
    public byte[] masterEncrypt(byte[] input)
    {
        // Encrypts with the store's master key.
        return crypto(Cipher.ENCRYPT_MODE, input);
    }
    public byte[] masterDecrypt(byte[] input)
    {
        // Decrypts with the same key.
        return crypto(Cipher.DECRYPT_MODE, input);
    }
    private byte[] crypto(int mode, byte[] input)
    {
        try
        {
            // The transformation name "AES" leaves mode and padding to the provider's default, so
            // data must be decrypted under the same provider setup that encrypted it.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(mode, masterKey);
            return cipher.doFinal(input);
        }
        catch (Throwable t)
        {
            // Any failure, including a missing key, becomes CONTENT_CRYPTOGRAPHIC_OP_FAILED naming
            // the store.
            throw new EngineRuntimeException(t,
                    ExceptionCode.CONTENT_CRYPTOGRAPHIC_OP_FAILED,
                    new Object[] { getObjectStoreName() });
        }
    }

    /**
     * Registered as a transaction listener; when the transaction commits,
     * removes the global cache and the merged scope caches of the object store.
     */
    private static class FlushObjectStoreCaches implements PrivilegedExceptionAction 
    {
        Id objectStoreId = null;
        
        public FlushObjectStoreCaches(Id osId) 
        {
            objectStoreId = osId;
        }
        @Override
        public Object run()
        {
            // Removes the global cache and every merged scope cache of the store. The trace notes
            // whether a global cache was present.
            ObjectStoreCache osc = ObjectStoreCache.objectStores.remove(objectStoreId);
            
            // remove all merged scope caches associated with this object store
            MetadataMergedScopeCache.removeMergedScopeCachesForObjectStore(objectStoreId);
            
            if (ObjectStoreCache.logger.isSummaryTraceEnabled())
            {
                if(null != osc)
                {
                    ObjectStoreCache.logger.traceSummary("Transaction committed, " + 
                     		"object store cache unloaded: " + osc.objectStoreName);
                }
                else
                {
                    ObjectStoreCache.logger.traceSummary("Transaction committed, " + 
             		"object store cache not found and not unloaded: " + objectStoreId);
                }	
            }
                
            return null;
        }
    }
    
    public static boolean checkCache(Id objectStoreId) {
        DBContext dbContext = null;
        DBStatement stmt = null;
        boolean flushed = false;
        try {
            // Compares DDState's current id with the cached epoch.
            dbContext = CallState.getCallContext().getDBContext(objectStoreId);
            stmt = new DBStatement(dbContext);
            stmt.addSQL("select id from " + stmt.getQualifiedDBObjectName("DDState"));
            DBResult res = stmt.execute();
            if(res.nextRow()) {
                Id newMetadataCacheEpochId = res.getId(0);
                // This may build a cache when none exists yet, in which case the epochs match.
                ObjectStoreCache osc = getObjectStoreCache(objectStoreId);
                // A different epoch flushes the caches and reports true.
                if(!osc.getEpochId().equals(newMetadataCacheEpochId)) {
                    flushCache(objectStoreId);
                    flushed = true;
                }
            }
        }
        finally {
            if(null != stmt) {
                stmt.close();
            }
        }
        return flushed;
    }
    
    /**
     * Remove cached data for specified object store
     * @param objectStoreId
     */
    public static void flushCache(Id objectStoreId) {
        ExecutionValues executionValues = CallState.getCallContext().getExecutionValues();
        // Clears the transient cache of the current call as well.
        executionValues.putObjectStoreCache(objectStoreId, null);

        // remove the global cache of this object store
        objectStores.remove(objectStoreId);
        
        // remove all merged scope caches associated with this object store
        MetadataMergedScopeCache.removeMergedScopeCachesForObjectStore(objectStoreId);
    }
    
    @Override
    public Id[] getAllClassIds()
    {
        // Computed once and then returned as the same array.
        if (allClassIds != null)
        {
            return allClassIds;
        }
        // one fewer class in array, since generic object is omitted
        Id [] retIds;
        // The array is one shorter when GenericObject is present, since it is left out.
        if (getCachedClassInfoByName("GenericObject") != null)
        {
            retIds = new Id[getNumCachedClasses() - 1];
        } else
        {
            retIds = new Id[getNumCachedClasses()];
        }
        int j = 0;
        ClassInfo ci;
        for (int i = 0; i < getNumCachedClasses(); i++)
        {
            ci = getCachedClassInfoByIndex(i);
            // Add every class except GenericObject.
            if (!ci.aasymbolicClassName.equals("GenericObject"))
            {
                retIds[j++] = ci.getClassId();
            }
        }
        allClassIds = retIds;
        return retIds;
    }
    
    /**
     * Tests whether an event of the specified type is audited for objects
     * of the given class.
     */
    public boolean isEventAudited(ClassInfo ci, Id eventId, ExceptionCode ec)
    {
        List ads = getAuditDefinitionsForEvent(ci, eventId, ec);
        // Audited means at least one applicable definition.
        return (ads != null && ads.size() > 0);
    }

    public List getAuditDefinitionsForEvent(ClassInfo ci, Id eventId, ExceptionCode ec)
    {
        List ads = null;
        
        // 1. check OS-level audit setting
        int auditLevel = getOSAuditLevel();

        // Optimization - if no auditing at all, don't process
        if (auditLevel != 0) 
        {
            // 2. if audit is turned on, collect the audit definitions applicable to the event
            ads = getApplicableAuditDefinitions(ci, eventId, ec);
            
            // sort by state recording level over all definitions
            if (ads != null && ads.size() > 1)
            {
                // Definitions are sorted only when there are two or more.
                Collections.sort(ads, new AuditDefinitionComparator());
            }
        }

        return ads;
    }

    private int getOSAuditLevel()
    {
        ExecutionValues ev = CallState.getCallContext().getExecutionValues();
        // The level is cached per call; -1 means not read yet, and the GCD is queried once.
        int auditLevel = ev.getAuditLevel(objectStoreId);
        if (auditLevel == -1)
        {
            GCDObject gcdObjectStore = GCDHelper.getObject(objectStoreId);
            auditLevel = gcdObjectStore.getIntegerValue(GCDAttributeId.AUDIT_LEVEL, 0, 0);
            ev.setAuditLevel(objectStoreId, auditLevel);
        }
        return auditLevel;
    }
    
    private List getApplicableAuditDefinitions(ClassInfo ci, Id eventId, ExceptionCode ec)
    {
        List applicableADs = null;
        
        // The class's own definitions come first; a superseding one stands alone.
        List ads = ci.isEventAudited(eventId, ec, false);
        AuditDefinition superscedingAD = getSuperscedingAuditDefinition(ads, eventId);
        if (superscedingAD == null)
        {
            if (ads != null)
            {
                applicableADs = new ArrayList();
                applicableADs.addAll(ads);
            }
            
            // check superclasses
            ClassInfo sci = ci;
            // Then each superclass in turn. A superseding definition found there replaces
            // everything collected and is returned alone.
            while (sci.getSuperClassId() != null) 
            {
                sci = getClassInfo(sci.getSuperClassId());
                ads = sci.isEventAudited(eventId, ec, true);
                
                // a superseding definition is the only one that applies
                superscedingAD = getSuperscedingAuditDefinition(ads, eventId);
                if (superscedingAD != null)
                {
                    applicableADs = new ArrayList();
                    applicableADs.add(superscedingAD);
                    return applicableADs;
                }
                
                if (ads != null)
                {
                    if (applicableADs == null)
                    {
                        applicableADs = new ArrayList();
                    }
                    // Otherwise superclass definitions are appended.
                    applicableADs.addAll(ads);
                }
            }

            // superclass ADs are returned as well
        }
        else
        {
            applicableADs = new ArrayList();
            applicableADs.add(superscedingAD);
        }

        return applicableADs;
    }
    
    private AuditDefinition getSuperscedingAuditDefinition(List auditDefinitions, Id eventId)
    {
        if (auditDefinitions != null)
        {
            // For retrieval events, the first definition supersedes. For other events, the first
            // one with no filter and recording level 2 supersedes.
            for (int i = 0; i < auditDefinitions.size(); i++)
            {
                AuditDefinition ad = (AuditDefinition) auditDefinitions.get(i);
                // For retrieval events any definition supersedes; otherwise one with
                // no filter expression and state recording level 2.
                if ((ad.filterExpression == null && ad.objectStateRecordingLevel == 2) 
                        || isRetrievalEvent(eventId))
                {
                    return ad;
                }
            }
        }
        
        return null;
    }

    private boolean isRetrievalEvent(Id eventId)
    {
        // Get-content, get-object and query events count as retrieval events.
        return eventId.equals(Constants.Class_GetContentEvent) 
            || eventId.equals(Constants.Class_GetObjectEvent)
            || eventId.equals(Constants.Class_QueryEvent);
    }

    
    public boolean isKindOf(ClassInfo ci, Id parentClassId)
    {
        // A class is a kind of itself and of each ancestor.
        if(ci.getClassId().equals(parentClassId))
            return true;

        ClassInfo superClass;
        while(ci.getSuperClassId() != null) {
           superClass = getClassInfo(ci.getSuperClassId());
           if(superClass.getClassId().equals(parentClassId))
              return true;

           ci = superClass;
       }
       return false;
    }
    
    
    
    public int getAsyncUpgradeState() {
        return asyncUpgradeState;
    }

    public boolean isStorageLocationQueryable()
    {
        return storageLocationQueryable;
    }

    public Id getExternalAliasEpochId()
    {
        return externalAliasEpochId;
    }
    
    protected ClassInfo getCachedClassInfoById(Id classId) {
        return (ClassInfo)classInfoById.get(classId);
    }
    
    protected ClassInfo getCachedClassInfoByName(String className) {
        return (ClassInfo)classInfoBySymbolicName.get(className);
    }

    protected ClassInfo getCachedClassInfo(Id classId, String symbolicClassName) {
        ClassInfo ci;
        if (classId != null) {
            ci = getCachedClassInfoById(classId);
        }
        else {
            ci = getCachedClassInfoByName(symbolicClassName);
        }
        return ci;
    }

	/**
	 * @param ci - Class to add.
	 * @param allowDups - if true, then a duplicate class will not generate an exception, but silently be ignored.
	 */
    protected void addClassInfo( ClassInfo ci, boolean allowDups   ) {
    	// A duplicate name throws unless allowDups is set, in which case the name map keeps the
    	// first class.
    	if( this.classInfoBySymbolicName.containsKey(ci.getSymbolicClassName())) {
    		if( allowDups == false ) {
    	    	ClassInfo classAlreadyPresent = (ClassInfo)classInfoBySymbolicName.get(ci.getSymbolicClassName());
    			Object[] objAry = getDupClassErrParams(ci,classAlreadyPresent);

    			objAry[0] = ci.getSymbolicClassName();
    	    	throw new EngineRuntimeException(ExceptionCode.METADATA_RETRIEVER_METADATA_CACHE_MERGE_FAIL,objAry );
    		}
    	}
    	else {
    		this.classInfoBySymbolicName.putMember( ci );
    	}

    	for( int i=0; i< ci.getNumAliasIds(); i++) {
    		// An alias id already present throws unless it is the zero id. A zero id is instead
    		// overwritten in the id map, and with allowDups other duplicates are skipped.
    		if( classInfoById.containsKey(ci.getAliasId(i)) && ci.getAliasId(i).equals(zeroId) == false ) {
        		if( allowDups == false ) {
        	    	ClassInfo classAlreadyPresent = (ClassInfo)classInfoById.get(ci.getAliasId(i));
        			Object[] objAry = getDupClassErrParams(ci,classAlreadyPresent);
        			objAry[0] = ci.getAliasId(i);
        	    	throw new EngineRuntimeException(ExceptionCode.METADATA_RETRIEVER_METADATA_CACHE_MERGE_FAIL,objAry );
        		}
        	}
        	else {
    			this.classInfoById.put( ci.getAliasId(i), ci);
    		}
    	}

    	// Records the class's position; every class, including a duplicate allowed by allowDups,
    	// is appended.
    	ci.iIndex = classInfoArray.size();
    	classInfoArray.add(ci);
    }

    public boolean isTimeSkewed() {
   		return isTimeSkewed;
   	}
    
    public long getTimeSkewSeconds() {
    	return timeSkewSeconds;
    }

    /**
     * Compares the input RDBMS date to the current system date and determines if a time
     * skew exists.  The first time a skew is detected, it is logged
     *
     * @param rdbmsTime
     */
    void updateTimeSkew(java.util.Date rdbmsTime) {
        // The window is the database time plus or minus maxSkewSeconds. With the default of 86400,
        // a local clock two days ahead falls past the upper end and gives a skew of 172800
        // seconds.
        java.util.Date lowEnd = new java.util.Date(rdbmsTime.getTime() - (maxSkewSeconds * 1000));
        java.util.Date highEnd = new java.util.Date(rdbmsTime.getTime() + (maxSkewSeconds * 1000));
        java.util.Date now = new java.util.Date();

        //log only the first time we detect skew
    	//and calcualte the difference in the time from the 
    	//database
        if (now.before(lowEnd)) {
            // Only the first detected skew is logged; the flag and the value are updated on every
            // call.
            if (!isTimeSkewed) {
                logger.warn("CPE/RDBMS clock skew[lowEnd]: current time " + now + " (" + maxSkewSeconds + " maxSkewSeconds), lowEnd " + lowEnd + ", highEnd " + highEnd);
            }
            isTimeSkewed = true;
            timeSkewSeconds = ( now.getTime() - rdbmsTime.getTime() ) / 1000;
        } else if (now.after(highEnd)) {
            if (!isTimeSkewed) {
                logger.warn("CPE/RDBMS clock skew[highEnd]: current time " + now + " (" + maxSkewSeconds + " maxSkewSeconds), lowEnd " + lowEnd + ", highEnd " + highEnd);
            }
            isTimeSkewed = true;
            timeSkewSeconds = ( now.getTime() - rdbmsTime.getTime() ) / 1000;
        } else {
        	// Inside the window, the skew is cleared.
        	isTimeSkewed = false;
        	timeSkewSeconds = 0;
        }
    }

    /**
     * Maintains a list of common, large id instances so that multiple instances of the
     * id w/ the same value do not exist
     *
     * @param strId - String representation of an id
     * @return matching or newly created id instance
     */
    private static synchronized Id getUniqueIdInstance(String strId) {
        Id retVal;
        // Returns the shared instance for the string, creating and storing one on first use. The
        // method is synchronized because the map is shared across threads.
        retVal = (Id) stringToStaticId.get(strId);
        if (retVal == null) {
            retVal = new Id(strId);
            stringToStaticId.put(strId, retVal);
        }

        return retVal;
    }

    /**
     * Maintains a list of common, large id instances so that multiple instances of the
     * id w/ the same value do not exist
     *
     * @param res - resultset
     * @param colName - column value to read
     */
    private static synchronized Id getUniqueIdInstance(DBResult res, String colName) {
        Id tempVal;

        tempVal = res.getId(colName);
        // A null column gives null.
        if (tempVal == null) {
            return null;
        }
        String strCanonical = tempVal.toString();
        // The first instance seen for a string is kept and reused afterwards.
        Id retVal = (Id) stringToStaticId.get(strCanonical);
        if (retVal == null) {
            retVal = tempVal;
            stringToStaticId.put(strCanonical, retVal);
        }

        return retVal;
    }

	protected Object[] getDupClassErrParams(ClassInfo classToInsert,	ClassInfo classAlreadyPresent) {
		// Slot 0 is left for the caller, which fills in the conflicting name or alias.
		Object[] objAry = new Object[5];
		
		objAry[1] = classToInsert.getSymbolicClassName();
		StringBuffer msg = new StringBuffer();
		for( int i=0; i< classToInsert.getNumAliasIds(); i++) {
			msg.append( classToInsert.getAliasId(i).toString() );
			msg.append(" ");
		}

		objAry[2] = msg.toString();
		objAry[3] = classAlreadyPresent.getSymbolicClassName();
		msg.setLength(0);
		for( int i=0; i< classAlreadyPresent.getNumAliasIds(); i++) {
			msg.append( classAlreadyPresent.getAliasId(i).toString() );
			msg.append(" ");
		}
		objAry[4] = msg.toString();
		return objAry;
	}

	protected boolean addClassAlias(ClassInfo ci, Id aliasId) {
		// if the alias is already present, then just return.
		for( int i=0; i< ci.getNumAliasIds(); i++) {
			// An alias the class already has is accepted as is.
			if( ci.getAliasId(i).equals(aliasId) ) {
				return true;
			}
		}

		// An alias held by another class throws METADATA_DUP_CLASS_ALIAS.
		if( this.classInfoById.containsKey(aliasId) ) {
	    	throw new EngineRuntimeException(ExceptionCode.METADATA_DUP_CLASS_ALIAS,
	    			new Object[] { aliasId.toString(), ci.getSymbolicClassName() } );
		}
		
		ci.addAliasId(aliasId);
		// The class then becomes reachable under the alias id.
		this.classInfoById.put(aliasId, ci);
		return true;  // alias added.
	}


    /**
     * Write to a log the specified cache load warning message, indicating
     * a problem exists with the metadata
     *
     * @param message - message to write to log w/ info about the cache load problem
     */
    private void logLoadWarning(String message) {
        logger.warn(message);
        // Every warning also marks the load as failed.
        cacheLoadError = true;
    }

    /* Performance counter lookup methods. */
    
    public Event getPchChangesSucceeded() {
    	// Looked up on first use; a null store name leaves it null.
    	if (pchChangesSucceeded == null && objectStoreName != null)
    		pchChangesSucceeded = PCH.lookupEventByObjectStore(objectStoreName, "Changes", "Changes Succeeded");
    	return pchChangesSucceeded;
    }

    public Event getPchChangesFailed() {
    	if (pchChangesFailed == null && objectStoreName != null)
    		pchChangesFailed = PCH.lookupEventByObjectStore(objectStoreName, "Changes", "Changes Failed");
    	return pchChangesFailed;
    }

    public Meter getPchChangesInProgress() {
    	if (pchChangesInProgress == null && objectStoreName != null)
    		pchChangesInProgress = PCH.lookupMeterByObjectStore(objectStoreName, "Changes", "Changes In Progress");
    	return pchChangesInProgress;
    }

    public Event getPchRepositoryObjectsCreated() {
    	if (pchRepositoryObjectsCreated == null && objectStoreName != null)
    		pchRepositoryObjectsCreated = PCH.lookupEventByObjectStore(objectStoreName, "Repository Objects", "Objects Created");
    	return pchRepositoryObjectsCreated;
    }

    public Event getPchRepositoryObjectsDeleted() {
    	if (pchRepositoryObjectsDeleted == null && objectStoreName != null)
    		pchRepositoryObjectsDeleted = PCH.lookupEventByObjectStore(objectStoreName, "Repository Objects", "Objects Deleted");
    	return pchRepositoryObjectsDeleted;
    }

    public Event getPchRepositoryObjectsUpdated() {
    	if (pchRepositoryObjectsUpdated == null && objectStoreName != null)
    		pchRepositoryObjectsUpdated = PCH.lookupEventByObjectStore(objectStoreName, "Repository Objects", "Objects Updated");
		return pchRepositoryObjectsUpdated;
    }

    public Event getPchRepositoryObjectsLoaded() {
    	if (pchRepositoryObjectsLoaded == null && objectStoreName != null)
    		pchRepositoryObjectsLoaded = PCH.lookupEventByObjectStore(objectStoreName, "Repository Objects", "Objects Loaded");
    	return pchRepositoryObjectsLoaded;
    }

    public Event getPchEnumerations() {
    	if (pchEnumerations == null && objectStoreName != null)
    		pchEnumerations = PCH.lookupEventByObjectStore(objectStoreName, "Others", "Enumerations");
    	return pchEnumerations;
    }

    public Event getPchEnumerationContinuations() {
    	if (pchEnumerationContinuations == null && objectStoreName != null)
    		pchEnumerationContinuations = PCH.lookupEventByObjectStore(objectStoreName, "Others", "Enumeration Continuations");
    	return pchEnumerationContinuations;
    }

    /**
     * Determines if this ObjectStore is case sensitive.
     *
     */
    public boolean isCaseSensitive() {
    	// Reflects the probe made during the store build.
    	return isCaseSensitive;
    }
    
	/**
	 * Create a new Id that can be used as a unique object identifier.
	 * @return the new Id.
	 */
	public Id createId()
	{
		// Sequential ids are used only for store caches whose GCD flag is set, and the flag
		// defaults to true.
		if (dbType != null) {
			// Get the object store marker from the GCD.
			GCDObject gcdObjectStore = GCDHelper.getObject(objectStoreId);
			boolean useSequential = gcdObjectStore.getBooleanValue(GCDAttributeId.USE_SEQUENTIAL_IDS, 0, true);
			if (useSequential)
				return Id.createSequentialId(dbType);
		}
		
		// The default behavior is to create a GUID.
		return Id.createId();
	}

	/**
	 * Create a new Id that can be used as a unique object identifier.
	 * @param objectStoreId - the object store where this object will be stored.
	 * @return the new Id.
	 */
	public static Id createId(Id objectStoreId)
	{
		// Resolves the cache first, which may build it.
		return getObjectStoreCache(objectStoreId).createId();
	}

    @Override
    protected StringBuffer dumpCacheXML(boolean dumpProps) {
        // Starts with a large buffer; dumps each root's subtree, with or without properties.
        StringBuffer sb = new StringBuffer(500000);

        sb.append("Dumping object store cache for " + objectStoreName + (dumpProps ? " with properties" : " (classes only)") + ":\n");

        sb.append("<root>");
        for (int i=0; i < numRootClasses; i++) {
            dumpClassXML(sb,  rootClassInfo[i], 1, dumpProps);
        }
        sb.append("\n</root>\n");

        return sb;
    }

}    // end class
