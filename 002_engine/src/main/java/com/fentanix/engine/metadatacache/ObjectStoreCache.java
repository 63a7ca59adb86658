package com.fentanix.engine.metadatacache;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.CaseInsensitiveMap;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.schema.MetadataRoot;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.Semaphore;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.spec.SecretKeySpec;

// Builds and holds the metadata cache for an object store.
public class ObjectStoreCache
        extends MetadataCacheBase
{
	private static boolean removeGCD = true;
	private static final Logger logger = Logger.getLogger(ObjectStoreCache.class, SubSystem.MetaDataCache);
	private static final boolean allowUsersLoadDuringUpgrade = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.upgrade.UsersCanUseObjectStore", false);
	private static final boolean skipInheritedPropertyRepairs = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.SkipInheritedPropertyRepair", false);
	private static final boolean applyTransientMDCacheFix = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.applyTransientMDCacheFix", true);
	private static boolean cacheDumped = false;
	public static final Id zeroId = Id.ZERO_ID;
	protected HashMap classInfoById = new HashMap();
	protected transient CaseInsensitiveMap classInfoBySymbolicName = new CaseInsensitiveMap();
	protected ArrayList classInfoArray = new ArrayList();
	private static Id initialExternalAliasEpoch = new Id("9bb58d5e-1b18-46ba-ac28-9cfda8db5188");
	private Id objectStoreId = null;
	private String objectStoreName = "*Static*";
	protected ClassInfo[] rootClassInfo = new ClassInfo[2];
	protected int numRootClasses = 0;
	private boolean isCaseSensitive = false;
	private Id[] allClassIds = null;
	private boolean requireEarlyMDCacheLoad = false;

	private String schemaRevisionDB = null;
	private boolean storageLocationQueryable = false;
	private SecretKeySpec masterKey = null;
	private HashMap symbolicNameById = new HashMap();
	private transient CaseInsensitiveMap idBySymbolicName = new CaseInsensitiveMap();
	private HashMap idToAliasId = new HashMap();
	private HashSet badConstantSet = new HashSet();
	private HashSet badPropsSet = new HashSet();
	private HashMap idToDisplayNames = new HashMap();
	private HashMap idToDescText = new HashMap();
	private HashMap<Id,AddOnInstallationRecord> addOnInstallationRecords = new HashMap();
	
	// Lowest and highest date values, set by initializeDateConstraints.
	private static Date minDateValue = null;
	private static Date maxDateValue = null;
	
	//
	// Asynchronous Upgrade
	//
	private boolean cacheLoadError = false;
	private int asyncUpgradeState = 0;
	
	private Id externalAliasEpochId = null;
	private ArrayList<String> overflowedTables = null;

	private static Semaphore buildLock = new Semaphore();
	
	// Timeout for waiting on mdcache build/load -
	// obtained from config, 60 seconds by default.
	public static final int mdcacheLoadWaitTime = ConfigValueLookup.getValueAsInt("com.fentanix.engine.metadatacache.LoadWaitTime", 60000);

	/**
	 * Object store caches are keyed by object store id and can be read concurrently.
	 */
	private static ConcurrentHashMap<Id, ObjectStoreCache> objectStores = new ConcurrentHashMap<Id, ObjectStoreCache>();

	private static ObjectStoreCache staticObjectStoreCache = null;
	private static CaseInsensitiveMap staticProperties = null;
	private static MetadataRoot mdr = null;
	
	private static CaseInsensitiveMap stringToStaticId;
	
	/**
	 * The value is in seconds, so the default of 86400 is one day.
	 */
	private static long maxSkewSeconds = ConfigValueLookup.getValueAsLong("Retention.MaximumClockSkewSeconds", 86400L);

	private boolean isTimeSkewed = false;
	private long timeSkewSeconds = 0L;
	
	private DatabaseType dbType = null;
	
 	private static final long serialVersionUID = 350853603020216966L;

	private static String metadataVersion;
	private static String schemaRevision;
 	
 	//Pch
	private transient volatile Event pchChangesSucceeded;
	private transient volatile Event pchChangesFailed;
	private transient volatile Meter pchChangesInProgress;
	private transient volatile Event pchRepositoryObjectsCreated;
	private transient volatile Event pchRepositoryObjectsDeleted;
	private transient volatile Event pchRepositoryObjectsUpdated;
	private transient volatile Event pchRepositoryObjectsLoaded;
	private transient volatile Event pchEnumerations;
	private transient volatile Event pchEnumerationContinuations;

    private ObjectStoreCache( Id objectStoreId )
    {
        this.objectStoreId = objectStoreId;
    }

	/**
	 * This is null until the static cache has been built.
	 */
	public static ObjectStoreCache getStaticObjectStoreCache()
	{
		return staticObjectStoreCache;
	}

	/**
	 * This is null until the static metadata has been parsed.
	 */
	public static MetadataRoot getMDR()
	{
		return mdr;
	}

	public static PropertyInfo getStaticPropertyInfo( String propertyName )
	{
		// Lookup ignores case. Calling this before the static cache is initialized throws a
		// NullPointerException because staticProperties is still null.
		return( ( PropertyInfo ) staticProperties.get( propertyName ) );
	}

	public static Date getMinDateValue()
	{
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

		staticObjectStoreCache = buildNewStaticObjectStoreCache(mdr, false);

		//Create OperCache with default implementations of the operand classes.
		OperCache staticOperandCache = new OperCache();
		staticOperandCache.initialize(mdr);
		// The operand cache is published only after initialize() has finished, so other code never
		// sees a half-built one.
		OperCache.operCache = staticOperandCache;

		// Until this runs, getMinDateValue() returns null.
		initializeDateConstraints();
	}

	/**
	 * Load the static metadata root and its version strings.
	 * Any failure is rethrown as METADATA_STATIC_LOAD_FAILED.
	 */
	private static void parseStaticMetadata()
	{
		try
		{
			// Retrieve the metadata for the static system constants.  This is done in a separate class so that
			// the load can be deferred until it is first needed.
			StaticMetadataLoader sml = new StaticMetadataLoader();

			// If a version lookup below throws, mdr stays set while the version strings keep their
			// old values.
			mdr = sml.getMetadataRoot();

			// Set up the version strings for the rest of the code
			metadataVersion = mdr.getMetadataVersion();
		    schemaRevision = mdr.getSchemaRevision();
		}
		catch (Exception e)
		{
			// Every failure, checked or unchecked, surfaces as METADATA_STATIC_LOAD_FAILED with
			// the cause kept.
			throw new EngineRuntimeException( e, ExceptionCode.METADATA_STATIC_LOAD_FAILED, null );
		}

	}
	
	/**
	 * Load the static objects from Java structures.
	 */
	private static ObjectStoreCache buildNewStaticObjectStoreCache(final MetadataRoot mdr, final boolean isObjectStore)
	{
		// The static cache is keyed by the zero id rather than by a real object store id.
		ObjectStoreCache osc = new ObjectStoreCache(zeroId);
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
			// Each root must be propagated before it is marked complete, and numRootClasses must
			// not exceed the two slots in rootClassInfo.
			osc.propagateInheritance(osc.rootClassInfo[i], null, 0, null, null);
			osc.setClassesComplete(osc.rootClassInfo[i], true);
		}

		// This runs only after every root has been propagated and completed.
		osc.checkForOrphans();

		return osc;
	}

	/**
	 * The Date Low and High values are the values that we want to assign to empty
	 * date variables, based on the SQL Server datetime range, in GMT.
	 */
	private static void initializeDateConstraints()
	{
		Calendar cal = Calendar.getInstance();
		// The time zone must be set before the fields below, or they would be read in the server's
		// local zone.
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		
			// Calendar months count from zero, so 0 is January: the minimum is 1753-01-01
			// 00:00:00.000 GMT.
			cal.set(1753, 0, 1, 0, 0, 0);
			// Calendar.getInstance() starts at the current time and set() leaves the milliseconds
			// as they were, so they must be zeroed here or the minimum would vary from run to run.
			cal.set(Calendar.MILLISECOND, 0);
			minDateValue = cal.getTime();
			// Month 11 is December: the maximum is 9999-12-31 23:59:59.999 GMT.
			cal.set(9999, 11, 31, 23, 59, 59);
			cal.set(Calendar.MILLISECOND, 999);
			maxDateValue = cal.getTime();
	}

}    // end class
