/*
 * Defines a fixed registry of configuration attribute identifiers, each pairing a string name with
 * an int id, and maps either key back to its shared instance. The protected constructor builds
 * every constant during static initialization, in declaration order, and each construction writes
 * into two class-wide HashMaps. The id map rejects a repeated id by throwing, while the name map
 * silently lets a later registration replace an earlier one. lookupById and lookupByName only read
 * those maps, so their answers depend on which constants and subclass instances have been
 * constructed so far. A few fields are aliases that point at existing constants and register
 * nothing.
 */
package com.fentanix.engine.gcd;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;

import java.util.HashMap;

/**
 * GCDAttributeId contains the string names and integer ID's of all of the
 * attributes available for global configuration.
 * 
 * GCDAttributeId objects should be treated as constants.
 * 
 */
public class GCDAttributeId {
    /**
     * Constructing an instance registers it in two class-wide indexes, so creating one has side
     * effects. Every id must be unique among all instances ever constructed, and a name replaces
     * whichever instance the name index held for it. Both fields are assigned only in the
     * constructor, and no setter exists. That is what lets instances serve as constants and be
     * compared by reference.
     */
    private int id;
    /**
     * Nothing checks the name for null, emptiness or repetition. A null name would be stored under
     * HashMap's null key, and lookupByName(null) would then return that instance instead of null.
     */
    private String name;

    /**
     * These two maps must stay declared above every constant below. Static field initializers run
     * in textual order, and each constant's constructor writes into both maps. If the maps came
     * later, they would still be null when the first constant is built. The constructor would then
     * throw NullPointerException and initialization of the class would fail.
     */
    private static HashMap idMap = new HashMap();
    /**
     * Unlike idMap, this name index accepts a repeated name silently, and the later registration
     * replaces the earlier one. Several names in this class are registered twice, so for those
     * names only the constant declared further down can be found by name.
     */
    private static HashMap nameMap = new HashMap();

    /**
     * The constructor is protected, so subclasses can define further ids. Their instances are
     * registered in these same static maps, so a subclass id equal to one declared here is
     * rejected just like a duplicate inside this class. A superclass is always initialized before
     * its subclass, so every constant here already exists before any subclass constant is built.
     */
    protected GCDAttributeId(String name, int id) {
        // Both fields are set before the instance goes into either map, so any caller that gets it
        // through a lookup sees its id and name. The maps then keep a strong reference to every
        // instance ever constructed. Instances therefore stay reachable while the class is loaded,
        // whether or not a field still refers to them.
        this.id = id;
        this.name = name;
        // The int id is autoboxed to Integer for the key, and lookupById boxes its argument the
        // same way. Integer equality is by value, so a lookup matches whichever Integer object was
        // stored. HashMap.put returns the value it replaced, so a non-null result means another
        // instance already held this id. The constructor declares no throws clause, so the
        // exception below must be unchecked. Raised while a static constant is built, it aborts
        // initialization of the class, and every later use of the class fails with
        // NoClassDefFoundError. A clashing id therefore shows up when the class loads, not at
        // lookup time.
        if (idMap.put(id, this) != null) {
            // each id may be registered only once
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_ARGUMENT, new Object[] {id});
        }
        // This runs only after the id check passes, so an instance rejected for its id never
        // reaches the name index. Names are not checked for uniqueness; see nameMap.
        nameMap.put(name, this);
    }

    /**
     * This is the key under which the instance was put into idMap, so lookupById(x.getId()) gives
     * back x for each constant here. An alias gets the same result through its target:
     * CREATOR.getId() is 500005, and lookupById(500005) returns the one object that both CREATOR
     * and CREATED_BY hold.
     */
    public int getId() {
        return id;
    }
    /**
     * This is the name given at construction, but it does not always lead back to this instance.
     * PROV_TSM_MGMTCLASS_NAME.getName() is "Name", yet lookupByName("Name") returns NAME (300000),
     * because that constant registers the same string later and replaces the earlier entry.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns null for any id that no constructor call has registered. Constants that lost their
     * name to a later duplicate are still found here, because their id entries are never replaced.
     */
    public static GCDAttributeId lookupById(int idFind) {
        // The raw map returns Object. The cast cannot fail, because the constructor is the only
        // code that writes the private idMap, and it stores only this, a GCDAttributeId or
        // subclass instance. Ids that fall between registered values, such as 200002 or 300109,
        // return null, and so do 0 and negative numbers, since no constant here uses them. The map
        // has no locking of its own. The writes made during class initialization are finished
        // before another thread can call this method.
        return (GCDAttributeId) idMap.get(idFind);
    }

    /**
     * Matching uses String equality, which is exact and case-sensitive. An unknown name returns
     * null. For a name registered twice, the later-declared constant is returned. For example,
     * lookupByName("DomainName") gives DOMAIN_NAME (200001), not PROV_DEVICE_DOMAIN_NAME (706).
     * HashMap accepts a null key, and because no constant here has a null name, a null argument
     * also returns null.
     */
    public static GCDAttributeId lookupByName(String nameFind) {
        // The whole string must match. There is no trimming, so "DomainName " with a trailing
        // space returns null. Several names resolve to the later of two constants. A caller that
        // needs one particular member of such a pair can check getId() on the result or use
        // lookupById.
        return (GCDAttributeId) nameMap.get(nameFind);
    }

    /**
     * Defines .ids numbers according to the type. The following ranges are
     * used: <blockquote>
     * <table>
     * <tr>
     * <td> global supporting definitions
     * <td> 1 - 99
     * <tr>
     * <td> provider definitions
     * <td> 100 - 199
     * <tr>
     * <td> provider credentials
     * <td> 200 - 299
     * <tr>
     * <td> provider specific
     * <td> 400 - 449
     * </table>
     * </blockquote>
     */
    public static final GCDAttributeId ADMIN_COMMAND = new GCDAttributeId("AdminCommand", 1);
    /**
     * Ids do not have to follow declaration order or the section headings. The only rule the code
     * enforces is that each id is unique across the class. Before adding a constant, search the
     * whole file for the number, because neighbouring ids are often declared far apart.
     */
    public static final GCDAttributeId GCD_CACHE_TIMEOUT = new GCDAttributeId("CacheTimeout", 105);

    // provider credentials/config
    public static final GCDAttributeId PROV_SERVICE_USERNAME = new GCDAttributeId("ServiceUsername", 202);
    /**
     * 202 and 203 are the only ids in the 200 to 299 band of the range table above, and no
     * constant here uses 201. The constructor never checks an id against that table. It rejects
     * only repeats, so the band an id falls in has no effect on how it is stored or found.
     */
    public static final GCDAttributeId PROV_SERVICE_PASSWORD = new GCDAttributeId("ServicePassword", 203);
    /**
     * 400 lies in the band the range table calls provider specific, though it is declared in this
     * credentials group. Its string "ConnectionString" is a separate key from
     * "ContentIndexConnectionString" (200021), because lookups match the full string and never a
     * suffix.
     */
    public static final GCDAttributeId PROV_CONNECTION_STRING = new GCDAttributeId("ConnectionString", 400);
    /**
     * With GCD_CACHE_TIMEOUT (105), this is one of only two ids in the 100 to 199 band. No
     * constant here uses 100, 101, 103 or 104, so any of them can be added without a clash.
     */
    public static final GCDAttributeId PROV_VENDOR_NAME = new GCDAttributeId("VendorName", 102);
    /**
     * 200045 fills the gap between AUDIT_LEVEL (200044) and FIXED_CONTENT_DEVICE (200046), both
     * declared much further down. Any new id in the 2000xx block must be checked against this
     * section as well as the common one.
     */
    public static final GCDAttributeId PROV_CONFIGURATION_PARAMETERS = new GCDAttributeId("ConfigurationParameters", 200045);
    /**
     * This continues directly after FORCE_CASE_INSENSITIVE_SEARCH (200051) in the common section.
     * Together with ACTUAL_CLASS_NAME and the FCP pool entries, the run reaches 200057, the
     * highest 2000xx id in this class.
     */
    public static final GCDAttributeId PROV_IMPLEMENTATION_CLASS = new GCDAttributeId("ImplementationClass", 200052);
    /**
     * Declaration order decides which constant wins a shared name. For ids, order decides only
     * which of two equal ids throws: always the one declared second, because the first is already
     * in idMap by then.
     */
    public static final GCDAttributeId ACTUAL_CLASS_NAME = new GCDAttributeId("ActualClassName", 200053);

	//FCP Pool 
    public static final GCDAttributeId FCP_POOL_IDLE_TIMEOUT_SECONDS = new GCDAttributeId("FcpPoolIdleTimeoutSeconds", 200054);
    /**
     * The four pool entries take 200054 to 200057 in declaration order. Their strings keep the
     * "FcpPool" prefix, so a shortened form such as "PreferredSize" returns null from
     * lookupByName.
     */
    public static final GCDAttributeId FCP_POOL_PREFERRED_SIZE = new GCDAttributeId("FcpPoolPreferredSize", 200055);
    public static final GCDAttributeId FCP_POOL_MAX_IN_USE = new GCDAttributeId("FcpPoolMaxInUse", 200056);
    public static final GCDAttributeId FCP_POOL_MAX_WAIT_SECONDS = new GCDAttributeId("FcpPoolMaxWaitSeconds", 200057);

    //Content Engine provider specific credentials/config
    public static final GCDAttributeId PROV_MAX_READERS = new GCDAttributeId("ConcurrentReaders", 401);
    /**
     * Field names and registered strings differ in this group. This constant registers
     * "DefaultRetentionPassThrough", so a name lookup built from the field name's spelling returns
     * null.
     */
    public static final GCDAttributeId PROV_DEFAULT_RETENTION_PASSTHRU = new GCDAttributeId("DefaultRetentionPassThrough", 402);
    /**
     * Only the exact string "NeverDeleteClipsOrContent" finds 403 by name. The field name drops
     * the "Or", and that spelling matches nothing.
     */
    public static final GCDAttributeId PROV_NEVER_DELETE_CLIPS_CONTENT = new GCDAttributeId("NeverDeleteClipsOrContent", 403);
    /**
     * The registered string ends in "Flag", which the field name lacks.
     * lookupByName("BlobWriteCollisionAvoidance") therefore returns null.
     */
    public static final GCDAttributeId PROV_BLOBWRITE_COLLISION_AVOIDANCE = new GCDAttributeId("BlobWriteCollisionAvoidanceFlag", 404);
    /**
     * 405 is registered as "BlobReadAheadSize". Matching is case-sensitive, so "blobReadAheadSize"
     * or "BLOBREADAHEADSIZE" returns null.
     */
    public static final GCDAttributeId PROV_READ_AHEAD_SIZE = new GCDAttributeId("BlobReadAheadSize", 405);
    public static final GCDAttributeId PROV_EMBEDDED_DATA_THRESHOLD = new GCDAttributeId("EmbeddedDataThreshold", 406);
    /**
     * 401 to 407 form an unbroken run, and no constant here uses 408 to 419. A new id in that gap
     * must still be checked against 400 (PROV_CONNECTION_STRING), which is declared in the group
     * above.
     */
    public static final GCDAttributeId PROV_AUDITED_DELETE_PREFIX = new GCDAttributeId("AuditedDeletePrefix", 407);

    // provider specific credentials/config
    public static final GCDAttributeId PROV_IM_SERVICE_NAME = new GCDAttributeId("ServiceName", 420);
    /**
     * Strings in this group, such as "ServiceName" and "TimeOutSeconds", carry no provider prefix.
     * Any later constant that reuses one of these generic strings would take over its name entry
     * without an error. The capital O in "TimeOutSeconds" also matters: "TimeoutSeconds" does not
     * match.
     */
    public static final GCDAttributeId PROV_IS_TIMEOUT_SECONDS = new GCDAttributeId("TimeOutSeconds", 421);
    /**
     * The registered string is "DefaultISDocumentClass". No constant here uses 423, so this group
     * runs 420 to 422 and then 424 to 426.
     */
    public static final GCDAttributeId PROV_DEFAULT_DOC_CLASS = new GCDAttributeId("DefaultISDocumentClass", 422);
    /**
     * This constant shares the name "NoWorkDelay" with NO_WORK_DELAY (300176). That one is
     * registered later and takes the name entry, so this constant can be reached only through the
     * field or lookupById(424).
     */
    public static final GCDAttributeId PROV_PD_NO_WORK_DELAY = new GCDAttributeId("NoWorkDelay", 424);
    /**
     * The same applies to "BatchDelay": BATCH_DELAY (300177) is registered later and takes the
     * name entry, so use lookupById(425) or the field.
     */
    public static final GCDAttributeId PROV_PD_BATCH_DELAY = new GCDAttributeId("BatchDelay", 425);
    /**
     * The same applies to "DocumentsPerBatch": DOCUMENTS_PER_BATCH (300178) takes the name entry,
     * so use lookupById(426) or the field.
     */
    public static final GCDAttributeId PROV_PD_DOCS_PER_BATCH = new GCDAttributeId("DocumentsPerBatch", 426);
    /**
     * 431 to 440 run without gaps, and no constant here uses 427 to 430. "SnapLockDevice" has a
     * capital L, while the strings at 496 to 498 use "Snaplock". Both spellings have to be typed
     * exactly.
     */
    public static final GCDAttributeId PROV_NA_SNAP_LOCK_DEVICE = new GCDAttributeId("SnapLockDevice", 431);
    /**
     * "DirectoryStructure" is registered again below by DIRECTORY_STRUCTURE (200028), which
     * replaces this constant in the name index. lookupById(432) still returns this one.
     */
    public static final GCDAttributeId PROV_NA_DIRECTORY_STRUCTURE = new GCDAttributeId("DirectoryStructure", 432);
    /**
     * Among 431 to 440, only the entry at 432 loses its name entry to a later registration. Every
     * other string in this run appears nowhere else in the class, so each finds its own constant
     * by name.
     */
    public static final GCDAttributeId PROV_IS_FEDERATED_ONLY = new GCDAttributeId("IsFederatedOnly", 433);
    public static final GCDAttributeId PROV_SHARE_NAME = new GCDAttributeId("ShareName", 434);
    public static final GCDAttributeId PROV_SHARE_USERNAME = new GCDAttributeId("ShareUsername", 435);
    public static final GCDAttributeId PROV_SHARE_PROVIDER = new GCDAttributeId("ShareProvider", 436);
    /**
     * The three retention-day ids 437 to 439 are unrelated keys here. This class stores no values
     * for them and never compares them, so it does not check that a minimum is below a maximum.
     */
    public static final GCDAttributeId PROV_DEFAULT_RETENTION_DAYS = new GCDAttributeId("DefaultRetentionDays", 437);
    public static final GCDAttributeId PROV_MINIMUM_RETENTION_DAYS = new GCDAttributeId("MinimumRetentionDays", 438);
    public static final GCDAttributeId PROV_MAXIMUM_RETENTION_DAYS = new GCDAttributeId("MaximumRetentionDays", 439);

    /**
     * 440 ends this group. The next id, 470, starts the connector block below, and no constant
     * here uses 441 to 469.
     */
    public static final GCDAttributeId PROV_ALLOW_FEDERATED_DELETES = new GCDAttributeId("AllowFederatedDeletes", 440);

    /////////////////////////
    //CBE connector attributes
    /////////////////////////
    //CBE: FileNet Centera provider
    public static final GCDAttributeId PROV_CENTERA_POOL_BUFFER_SIZE                = new GCDAttributeId("FPPoolBufferSize", 470);
    /**
     * The connector block uses 470 to 488 without gaps. All of these ids are above the 400 to 449
     * band in the range table, and the constructor accepts them because it checks only for
     * repeats.
     */
    public static final GCDAttributeId PROV_CENTERA_POOL_TIMEOUT                    = new GCDAttributeId("FPPoolTimeout", 471);
    public static final GCDAttributeId PROV_CENTERA_POOL_ENABLE_MULTICLUSTER_FAILOVER = new GCDAttributeId("FPPoolEnableMulticlusterFailover", 472);
    public static final GCDAttributeId PROV_CENTERA_POOL_DEFAULT_COLLISION_AVOIDANCE = new GCDAttributeId("FPPoolDefaultCollisionAvoidance", 473);
    public static final GCDAttributeId PROV_CENTERA_POOL_PREFETCH_SIZE              = new GCDAttributeId("FPPoolPrefetchSize", 474);
    public static final GCDAttributeId PROV_CENTERA_POOL_DUMP_RAW_CCLIP_TO_TEMP_FILE = new GCDAttributeId("FPPoolDumpRawCclipToTempFile", 475);
    public static final GCDAttributeId PROV_CENTERA_POOL_MAXCONNECTIONS             = new GCDAttributeId("FPPoolMaxConnections", 476);
    public static final GCDAttributeId PROV_CENTERA_POOL_RETRYCOUNT                 = new GCDAttributeId("FPPoolRetryCount", 477);
    public static final GCDAttributeId PROV_CENTERA_POOL_RETRYSLEEP                 = new GCDAttributeId("FPPoolRetrySleep", 478);
    public static final GCDAttributeId PROV_CENTERA_POOL_CLUSTER_NON_AVAIL_TIME     = new GCDAttributeId("FPPoolClusterNonAvailTime", 479);
    public static final GCDAttributeId PROV_CENTERA_POOL_OPENSTRATEGY               = new GCDAttributeId("FPPoolOpenStrategy", 480);
    public static final GCDAttributeId PROV_CENTERA_POOL_MULTICLUSTER_READ_STRATEGY    = new GCDAttributeId("FPPoolMulticlusterReadStrategy", 481);
    public static final GCDAttributeId PROV_CENTERA_POOL_MULTICLUSTER_WRITE_STRATEGY   = new GCDAttributeId("FPPoolMulticlusterWriteStrategy", 482);
    public static final GCDAttributeId PROV_CENTERA_POOL_MULTICLUSTER_DELETE_STRATEGY  = new GCDAttributeId("FPPoolMulticlusterDeleteStrategy", 483);
    public static final GCDAttributeId PROV_CENTERA_POOL_MULTICLUSTER_EXISTS_STRATEGY  = new GCDAttributeId("FPPoolMulticlusterExistsStrategy", 484);
    public static final GCDAttributeId PROV_CENTERA_POOL_MULTICLUSTER_QUERY_STRATEGY   = new GCDAttributeId("FPPoolMulticlusterQueryStrategy", 485);
    /**
     * 486 is registered as "MaxReaderSemaphoreWaitTime". It is the only string in the 470 to 488
     * run that does not begin with "FP", so code that expects that prefix on every entry in the
     * run would miss it.
     */
    public static final GCDAttributeId PROV_CENTERA_MAX_READER_WAIT_TIME            = new GCDAttributeId("MaxReaderSemaphoreWaitTime", 486);
    public static final GCDAttributeId PROV_CENTERA_LOG_ENABLED                     = new GCDAttributeId("FPLogEnabled", 487);
    /**
     * 488 closes the run, and no constant here uses 489 to 494.
     */
    public static final GCDAttributeId PROV_CENTERA_LOG_CONFIG_FILE                 = new GCDAttributeId("FPLogConfigFile", 488);

    //CBE: SnapLock NAS attributes
    public static final GCDAttributeId PROV_SNAPLOCK_DEVICE_ROOT_DIRECTORY          = new GCDAttributeId("DeviceRootDirectory", 495);
    /**
     * 495 to 498 form one run. Its first entry, "DeviceRootDirectory", does not share the
     * "Snaplock" prefix of the other three. Because case matters, "SnapLockPassword" returns null
     * and "SnaplockPassword" finds 496.
     */
    public static final GCDAttributeId PROV_SNAPLOCK_PASSWORD                       = new GCDAttributeId("SnaplockPassword", 496);
    public static final GCDAttributeId PROV_SNAPLOCK_DEVICE_ADDRESS                 = new GCDAttributeId("SnaplockDeviceAddress", 497);
    public static final GCDAttributeId PROV_SNAPLOCK_USERNAME                       = new GCDAttributeId("SnaplockUsername", 498);

    /**
     * 500 to 506 are small ids with no tie to the 5000xx ids in the common section. The map
     * compares whole Integer values, so 500 and 500001 are different keys. No constant here uses
     * 499.
     */
    public static final GCDAttributeId PROV_CMOD_APPGRP_NAME        = new GCDAttributeId("CMODAppGrpName", 500);
    public static final GCDAttributeId PROV_CMOD_APPGRP_ID        = new GCDAttributeId("CMODAppGrpId", 501);
    /**
     * The string is abbreviated to "CMODAppGrpDescr", and that exact form is what lookupByName
     * needs.
     */
    public static final GCDAttributeId PROV_CMOD_APPGRP_DESCRIPTION   = new GCDAttributeId("CMODAppGrpDescr", 502);

    public static final GCDAttributeId PROV_CMOD_FIELD_NAME   = new GCDAttributeId("CMODFieldName", 503);
    public static final GCDAttributeId PROV_CMOD_FIELD_TYPE   = new GCDAttributeId("CMODFieldType", 504);
    /**
     * 505 is registered as "CMODObjectStoreId", with a lowercase d. That is a different key from
     * "ObjectStoreID" (703) in the device-mapping group below.
     */
    public static final GCDAttributeId PROV_CMOD_OBJECT_STORE_ID              = new GCDAttributeId("CMODObjectStoreId", 505);
    /**
     * 506 ends this block. No constant here uses 507 to 700, so the device-mapping ids begin at
     * 701.
     */
    public static final GCDAttributeId PROV_CMOD_MAPPABLE_FIELD  = new GCDAttributeId("CMODMappableField", 506);

    // End CBE provider specific

    /**
     * This range is not considered part of "normal" GCD. They are used when
     * mapping metadata to a device object
     */
    public static final GCDAttributeId PROV_DEVICE_DOC_CLASS_NAME           = new GCDAttributeId("DocClassName", 701);
    /**
     * 701 to 707 run without gaps. "DomainID" here and "EngineID" (300001) both end in "ID", so a
     * lookup with "Id" returns null for either.
     */
    public static final GCDAttributeId PROV_DEVICE_DOMAIN_ID                = new GCDAttributeId("DomainID", 702);
    /**
     * lookupByName("ObjectStore") returns OBJECT_STORE (300608), not this constant, because the
     * whole string must match.
     */
    public static final GCDAttributeId PROV_DEVICE_OBJECT_STORE_ID          = new GCDAttributeId("ObjectStoreID", 703);
    public static final GCDAttributeId PROV_DEVICE_PROPERTY_NAME            = new GCDAttributeId("PropertyName", 704);
    public static final GCDAttributeId PROV_DEVICE_DATA_TYPE                = new GCDAttributeId("DataType", 705);
    /**
     * "DomainName" is registered again below by DOMAIN_NAME (200001), which replaces this constant
     * in the name index. lookupById(706) still returns this one.
     */
    public static final GCDAttributeId PROV_DEVICE_DOMAIN_NAME              = new GCDAttributeId("DomainName", 706);
    /**
     * 707 ends the device-mapping group, and "ObjectStoreName" appears nowhere else, so it finds
     * this constant by name.
     */
    public static final GCDAttributeId PROV_DEVICE_OBJECT_STORE_NAME        = new GCDAttributeId("ObjectStoreName", 707);

    /**
     * TSM provider specific credentials/config
     */

    public static final GCDAttributeId PROV_TSM_MGMTCLASS_NAME          = new GCDAttributeId("Name", 800);
    /**
     * PROV_TSM_MGMTCLASS_NAME, declared just above with id 800, registers the string "Name". NAME
     * (300000) registers the same string later and replaces it in the name index, so 800 can be
     * reached only through its field or lookupById(800).
     */
    public static final GCDAttributeId PROV_TSM_MGMTCLASS_DESCR         = new GCDAttributeId("DescriptiveText", 801);
    /**
     * 802 to 804 register all-capital strings such as "TSMRETINIT". Matching is case-sensitive, so
     * a mixed-case form like "TsmRetInit" returns null.
     */
    public static final GCDAttributeId PROV_TSM_RETINIT                 = new GCDAttributeId("TSMRETINIT", 802);
    public static final GCDAttributeId PROV_TSM_RETVER                  = new GCDAttributeId("TSMRETVER", 803);
    public static final GCDAttributeId PROV_TSM_RETMIN                  = new GCDAttributeId("TSMRETMIN", 804);
    /**
     * 805 ends this group, and no constant here uses 806 to 899.
     */
    public static final GCDAttributeId PROV_TSM_RESOURCE_STRING         = new GCDAttributeId("ResourceString", 805);

    /**
     * Definitions, SiteMapping, and other site-specific items where unique ids
     * assigned here vs. in global configuration.
     */
    public static final GCDAttributeId PROV_SITE_DEFINITION                     = new GCDAttributeId("SiteDefinition", 900);
    /**
     * 910 is an ordinary registration. Nothing in this class computes further ids from it. No
     * constant here uses 901 to 909 or 911 to 10005, so the next registered id is DISPLAY_NAME at
     * 10006.
     */
    public static final GCDAttributeId PROV_SITE_MAPPING_BASE                   = new GCDAttributeId("SiteMapping", 910);
    /**
     * This is a plain int, not a GCDAttributeId, so it is never entered in idMap. lookupById(999)
     * therefore returns null, and a new constant given id 999 would not clash with it in the
     * constructor's check.
     */
    public static final int PROV_SITE_MAPPING_MAX_INT_VALUE                     = 999;

    // Common to all global configuration objects
    public static final GCDAttributeId DISPLAY_NAME                             = new GCDAttributeId("DisplayName", 10006);
    /**
     * The ids 500003 to 500006 are the targets of the alias fields further down. Replacing any of
     * these constants with a new instance would change what CREATOR, DATE_CREATED,
     * DATE_LAST_MODIFIED and LAST_MODIFIER refer to.
     */
    public static final GCDAttributeId OBJECT_ID                                = new GCDAttributeId("ObjectId", 500001);
    /**
     * OBJECT_EPOCH registers "Epoch", not "ObjectEpoch", so only the shorter string finds it by
     * name.
     */
    public static final GCDAttributeId OBJECT_EPOCH                             = new GCDAttributeId("Epoch", 500002);
    public static final GCDAttributeId TIME_CREATED                             = new GCDAttributeId("TimeCreated", 500003);
    public static final GCDAttributeId TIME_MODIFIED                            = new GCDAttributeId("TimeModified", 500004);
    public static final GCDAttributeId CREATED_BY                               = new GCDAttributeId("CreatedBy", 500005);
    public static final GCDAttributeId MODIFIED_BY                              = new GCDAttributeId("ModifiedBy", 500006);
    /**
     * 500001 to 500007 run without gaps, and 500007 is the highest id in the class. A larger id
     * would still be accepted, because the constructor checks only for repeats, not for a maximum.
     */
    public static final GCDAttributeId SECURITY_DESCRIPTOR                      = new GCDAttributeId("SecurityDescriptor", 500007);

    // Common to many global configuration objects
    public static final GCDAttributeId DOMAIN_NAME                              = new GCDAttributeId("DomainName", 200001);
    /**
     * No constant here uses 200002, so this block has a gap between DOMAIN_NAME and OBJECT_TYPE.
     */
    public static final GCDAttributeId OBJECT_TYPE                              = new GCDAttributeId("ObjectType", 200003);
    public static final GCDAttributeId DOMAIN_TYPE                              = new GCDAttributeId("DomainType", 200004);
    /**
     * No constant here uses 200005 to 200008, and 200009 to 200016 then follow without gaps.
     */
    public static final GCDAttributeId DESCRIPTION                              = new GCDAttributeId("Description", 200009);
    public static final GCDAttributeId DEFAULT_ENUM_BATCH_SIZE                  = new GCDAttributeId("DefaultEnumBatchSize", 200010);
    public static final GCDAttributeId DEFAULT_QUERY_BATCH_SIZE                 = new GCDAttributeId("DefaultQueryBatchSize", 200011);
    public static final GCDAttributeId DEFAULT_QUERY_ROW_LIMIT                  = new GCDAttributeId("DefaultQueryRowLimit", 200012);
    public static final GCDAttributeId MAX_QUERY_ROW_LIMIT                      = new GCDAttributeId("MaxQueryRowLimit", 200013);
    public static final GCDAttributeId DEFAULT_QUERY_TIME_LIMIT                 = new GCDAttributeId("DefaultQueryTimeLimit", 200014);
    public static final GCDAttributeId MAX_QUERY_TIME_LIMIT                     = new GCDAttributeId("MaxQueryTimeLimit", 200015);
    /**
     * No constant here uses 200017, which lies between SYMBOLIC_NAME and FILE_DELETE_METHOD.
     */
    public static final GCDAttributeId SYMBOLIC_NAME                            = new GCDAttributeId("SymbolicName", 200016);
    public static final GCDAttributeId FILE_DELETE_METHOD                       = new GCDAttributeId("FileDeleteMethod", 200018);
    public static final GCDAttributeId CONTENT_INDEX_TYPE                       = new GCDAttributeId("ContentIndexType", 200019);
    public static final GCDAttributeId CONTENT_INDEX_CATALOG_HOST               = new GCDAttributeId("ContentIndexCatalogHost", 200020);
    public static final GCDAttributeId CONTENT_INDEX_CONNECTION_STRING          = new GCDAttributeId("ContentIndexConnectionString", 200021);
    /**
     * The registered string keeps the capital H in "FreeSpaceThreshHold". "FreeSpaceThreshold"
     * does not match and returns null.
     */
    public static final GCDAttributeId FREE_SPACE_THRESHHOLD                    = new GCDAttributeId("FreeSpaceThreshHold", 200022);
    public static final GCDAttributeId FREE_SPACE_WARNING_FREQUENCY             = new GCDAttributeId("FreeSpaceWarningFrequency", 200023);
    public static final GCDAttributeId CONTENT_MANAGER_SERVER_NAME              = new GCDAttributeId("ContentManagerServerName", 200024);
    public static final GCDAttributeId MAXIMUM_SIZE                             = new GCDAttributeId("MaximumSize", 200025);
    public static final GCDAttributeId MAXIMUM_CACHE_FILES                      = new GCDAttributeId("MaximumCacheFiles", 200026);
    public static final GCDAttributeId AREA_OPTIONS                             = new GCDAttributeId("AreaOptions", 200027);
    /**
     * No constant here uses 200029, the id right after this one. The run picks up again at 200030.
     */
    public static final GCDAttributeId DIRECTORY_STRUCTURE                      = new GCDAttributeId("DirectoryStructure", 200028);
    public static final GCDAttributeId DEFAULT_RESERVATION_TYPE                 = new GCDAttributeId("DefaultReservationType", 200030);
    /**
     * The field name has three S's, but the registered string is "ContentAccessRecordingLevel".
     * Name lookups must use the string.
     */
    public static final GCDAttributeId CONTENT_ACCESSS_RECORDING_LEVEL          = new GCDAttributeId("ContentAccessRecordingLevel", 200031);
    public static final GCDAttributeId SET_TYPE                                 = new GCDAttributeId("SetType", 200032);
    public static final GCDAttributeId INACTIVE_FLAG                            = new GCDAttributeId("InactiveFlag", 200033);
    public static final GCDAttributeId SECURITY_IDENTIFIER                      = new GCDAttributeId("SecurityIdentifier", 200034);
    public static final GCDAttributeId ACCESS_MASK                              = new GCDAttributeId("AccessMask", 200035);
    public static final GCDAttributeId ORDINAL                                  = new GCDAttributeId("Ordinal", 200036);
    public static final GCDAttributeId ADDON_TYPE                               = new GCDAttributeId("AddOnType", 200037);
    public static final GCDAttributeId ADDON_PREDECESSOR                        = new GCDAttributeId("AddOnPredecessor", 200038);
    /**
     * The registered string is "ApplicationManifest", without the add-on prefix the field name
     * carries. The same holds for "PreImportScriptFile" and "PostImportScriptFile" below.
     */
    public static final GCDAttributeId ADDON_APPLICATION_MANIFEST               = new GCDAttributeId("ApplicationManifest", 200039);
    public static final GCDAttributeId ADDON_PREIMPORT_SCRIPT                   = new GCDAttributeId("PreImportScriptFile", 200040);
    public static final GCDAttributeId ADDON_POSTIMPORT_SCRIPT                  = new GCDAttributeId("PostImportScriptFile", 200041);
    public static final GCDAttributeId ADDON_SCRIPT_TYPE                        = new GCDAttributeId("AddOnScriptType", 200042);
    /**
     * Registered as "InstalledAddOns", with the words in the reverse order of the field name.
     * "AddOnsInstalled" returns null.
     */
    public static final GCDAttributeId ADDONS_INSTALLED                         = new GCDAttributeId("InstalledAddOns", 200043);
    /**
     * 200044 is followed in id order by 200045 and 200046, which are declared elsewhere. No
     * constant here uses 200047 or 200048.
     */
    public static final GCDAttributeId AUDIT_LEVEL                              = new GCDAttributeId("AuditLevel", 200044);
    public static final GCDAttributeId FOLDER_CACHE_SIZE                        = new GCDAttributeId("FolderCacheSize", 200049);
    public static final GCDAttributeId SECURITY_CACHE_SIZE                      = new GCDAttributeId("SecurityCacheSize", 200050);
    /**
     * Registered as "CaseInsensitiveSearch". The field name's leading "FORCE" is not part of the
     * string.
     */
    public static final GCDAttributeId FORCE_CASE_INSENSITIVE_SEARCH            = new GCDAttributeId("CaseInsensitiveSearch", 200051);
     // Common to all config objects
    public static final GCDAttributeId NAME                                     = new GCDAttributeId("Name", 300000);
    /**
     * NAME, declared just above, registers "Name" after PROV_TSM_MGMTCLASS_NAME (800), so it is
     * the constant that holds that name entry.
     */
    public static final GCDAttributeId ENGINE_ID                                = new GCDAttributeId("EngineID", 300001);
    public static final GCDAttributeId LOCAL_TRANSACTION_JNDI_NAME              = new GCDAttributeId("LocalTransactionJNDIName", 300002);
    public static final GCDAttributeId GLOBAL_TRANSACTION_JNDI_NAME             = new GCDAttributeId("GlobalTransactionJNDIName", 300003);
    public static final GCDAttributeId DATABASE_TYPE                            = new GCDAttributeId("DatabaseType", 300004);
    public static final GCDAttributeId QUEUEITEM_RETRY_COUNT                    = new GCDAttributeId("QueueItemRetryCount", 300005);
    public static final GCDAttributeId QUEUEITEM_DATABASE_TIMEOUT               = new GCDAttributeId("QueueItemDatabaseTimeout", 300006);
    public static final GCDAttributeId QUEUEITEM_MAX_DISPATCHERS                = new GCDAttributeId("QueueItemMaxDispatchers", 300008);
    public static final GCDAttributeId SECURITY_CACHE_TIMEOUT                   = new GCDAttributeId("SecurityCacheTimeout", 300009);
    public static final GCDAttributeId SECURITY_CONFIGURATION_URL               = new GCDAttributeId("SecurityConfigurationUrl", 300010);
    public static final GCDAttributeId SECURITY_CONFIGURATION_USERNAME          = new GCDAttributeId("SecurityConfigurationUsername", 300011);
    public static final GCDAttributeId SECURITY_CONFIGURATION_PASSWORD          = new GCDAttributeId("SecurityConfigurationPassword", 300012);
    /**
     * 300013 ends the low run of 3000xx ids. No constant here uses 300014 to 300099, and the next
     * run starts at USER_NAME (300100).
     */
    public static final GCDAttributeId DEFAULT_SITE                             = new GCDAttributeId("DefaultSite", 300013);
    public static final GCDAttributeId USER_NAME                                = new GCDAttributeId("UserName", 300100);
    public static final GCDAttributeId USER_PASSWORD                            = new GCDAttributeId("UserPassword", 300101);
    public static final GCDAttributeId VERITY_PARTITION_PROPERTY                = new GCDAttributeId("VerityPartitionProperty", 300102);
    public static final GCDAttributeId VERITY_PARTITION_INTERVAL                = new GCDAttributeId("VerityPartitionInterval", 300103);
    public static final GCDAttributeId VERITY_MASTER_ADMIN_SERVER_HOSTNAME      = new GCDAttributeId("VerityAdminServerHostName", 300104);
    public static final GCDAttributeId VERITY_MASTER_ADMIN_SERVER_PORT          = new GCDAttributeId("VerityAdminServerPort", 300105);
    /**
     * Registered as "BrokerNames", without the prefix the field name carries.
     */
    public static final GCDAttributeId VERITY_BROKER_NAMES                      = new GCDAttributeId("BrokerNames", 300106);
    /**
     * These four fields are aliases, not registrations. No constructor runs, so no id is added and
     * the duplicate-id check is never reached. Each alias holds the same object as the constant it
     * names, so CREATOR == CREATED_BY and lookupById(500005) returns that shared object. The
     * aliases must stay below their targets. A static field initialized from another non-constant
     * static field reads it at that point in textual order, so an alias placed above its target
     * would hold null.
     */
    public static final GCDAttributeId CREATOR                                  = CREATED_BY;
    /**
     * DATE_CREATED == TIME_CREATED, so getName() on it returns "TimeCreated". No string
     * "DateCreated" is registered, and lookupByName("DateCreated") returns null.
     */
    public static final GCDAttributeId DATE_CREATED                             = TIME_CREATED;
    /**
     * In the same way, lookupByName("DateLastModified") returns null. The shared object answers
     * only to "TimeModified" and to 500004.
     */
    public static final GCDAttributeId DATE_LAST_MODIFIED                       = TIME_MODIFIED;
    /**
     * "LastModifier" is not registered either. The object this alias holds is found by name only
     * through "ModifiedBy".
     */
    public static final GCDAttributeId LAST_MODIFIER                            = MODIFIED_BY;
    /**
     * 300107 follows 300106 in id order even though four aliases sit between them, because an
     * alias takes no id.
     */
    public static final GCDAttributeId TRACE_LOGGING_CONFIGURATION              = new GCDAttributeId("TraceLoggingConfiguration", 300107);
    public static final GCDAttributeId SERVER_CACHE_CONFIGURATION               = new GCDAttributeId("ServerCacheConfiguration", 300108);
    /**
     * No constant here uses 300109, which lies between SERVER_CACHE_CONFIGURATION and this id.
     */
    public static final GCDAttributeId FILE_STORAGE_CONFIGURATION               = new GCDAttributeId("FileStorageConfiguration", 300110);
    public static final GCDAttributeId FIXED_CONTENT_STORAGE_CONFIGURATION      = new GCDAttributeId("FixedContentStorageConfiguration", 300111);
    public static final GCDAttributeId VIRTUAL_SERVER                           = new GCDAttributeId("VirtualServer", 300112);
    public static final GCDAttributeId SITE                                     = new GCDAttributeId("Site", 300113);
    public static final GCDAttributeId THREAD_COUNT                             = new GCDAttributeId("ThreadCount", 300114);
    public static final GCDAttributeId MAX_BATCH_SIZE                           = new GCDAttributeId("MaxBatchSize", 300115);
    /**
     * No constant here uses 300116, the id just below this one.
     */
    public static final GCDAttributeId INDEX_AREAS                              = new GCDAttributeId("IndexAreas", 300117);
    /**
     * Registered as "MaxFullTextRowLimit". Its partner FULL_TEXT_ROW_DEFAULT (300126) registers
     * "DefaultFullTextRowLimit", and neither string matches its field name.
     */
    public static final GCDAttributeId FULL_TEXT_ROW_MAX                        = new GCDAttributeId("MaxFullTextRowLimit", 300118);
    public static final GCDAttributeId ROOT_DIRECTORY_PATH                      = new GCDAttributeId("RootDirectoryPath", 300119);
    public static final GCDAttributeId CBRLOCALE                                = new GCDAttributeId("CBRLocale", 300120);
    public static final GCDAttributeId VERITY_BROKER                            = new GCDAttributeId("VerityBroker", 300121);
    public static final GCDAttributeId LEASE_DURATION                           = new GCDAttributeId("LeaseDuration", 300122);
    /**
     * The string is "MaxObjectPerCollection", with singular Object, unlike the field name.
     */
    public static final GCDAttributeId MAX_OBJECTS_PER_COLLECTION               = new GCDAttributeId("MaxObjectPerCollection", 300123);
    public static final GCDAttributeId CONTENT_CACHE_CONFIGURATION              = new GCDAttributeId("ContentCacheConfiguration", 300124);
    /**
     * Registered as "AsyncEventsConfiguration", with a plural Events, so "AsyncEventConfiguration"
     * returns null.
     */
    public static final GCDAttributeId ASYNC_EVENT_CONFIGURATION                = new GCDAttributeId("AsyncEventsConfiguration", 300125);
    public static final GCDAttributeId FULL_TEXT_ROW_DEFAULT                    = new GCDAttributeId("DefaultFullTextRowLimit", 300126);
    public static final GCDAttributeId EFFECTIVE_LOCALE                         = new GCDAttributeId("EffectiveLocale", 300127);
    public static final GCDAttributeId INDEX_AREA_ID                            = new GCDAttributeId("IndexAreaID", 300128);
    /**
     * The string registered at 300129 does not follow the field name's spelling. lookupByName
     * needs it exactly as written in the constructor call.
     */
    public static final GCDAttributeId VERITY_SERVER_CONFIGURATION              = new GCDAttributeId("VerifyServerConfiguration", 300129);
    public static final GCDAttributeId CONTENT_CACHE_AREA                       = new GCDAttributeId("ContentCacheArea", 300130);
    public static final GCDAttributeId CACHE_STATUS                             = new GCDAttributeId("CacheStatus", 300131);
    public static final GCDAttributeId PRUNE_THRESHOLD_SIZE                     = new GCDAttributeId("PruneThresholdSize", 300132);
    public static final GCDAttributeId PRUNE_THRESHOLD_ELEMENTS                 = new GCDAttributeId("PruneThresholdElements", 300133);
    public static final GCDAttributeId PRUNE_AMOUNT                             = new GCDAttributeId("PruneAmount", 300134);
    public static final GCDAttributeId MAX_LRU_LIST_ITEMS_COUNT                 = new GCDAttributeId("MaxLRUListItemsCount", 300135);
    public static final GCDAttributeId MAX_LRU_LIST_ITEMS_PERCENT               = new GCDAttributeId("MaxLRUListItemsPercent", 300136);
    public static final GCDAttributeId MAXIMUM_TIME_TO_LIVE                     = new GCDAttributeId("MaximumTimeToLive", 300137);
    public static final GCDAttributeId PRELOAD_ON_CREATE                        = new GCDAttributeId("PreloadOnCreate", 300138);
    public static final GCDAttributeId MAX_IN_MEMORY_ELEMENT_STATE              = new GCDAttributeId("MaxInMemoryElementState", 300139);
    /**
     * No constant here uses 300140, just below this id, or 300143, just after
     * PREVIOUS_CACHE_STATUS.
     */
    public static final GCDAttributeId OPTIMIZATION_INTERVAL                    = new GCDAttributeId("OptimizationInterval", 300141);
    public static final GCDAttributeId PREVIOUS_CACHE_STATUS                    = new GCDAttributeId("PreviousCacheStatus", 300142);
    public static final GCDAttributeId USER_GROUP                               = new GCDAttributeId("UserGroup", 300144);
    public static final GCDAttributeId USER_DOMAIN                              = new GCDAttributeId("UserDomain", 300145);
    public static final GCDAttributeId DNSNAME                                  = new GCDAttributeId("DNSName", 300146);
    public static final GCDAttributeId BROKER_PORT                              = new GCDAttributeId("BrokerPort", 300147);
    public static final GCDAttributeId REGION_NUMBER                            = new GCDAttributeId("RegionNumber", 300148);
    public static final GCDAttributeId REGION_PASSWORD                          = new GCDAttributeId("RegionPassword", 300149);
    public static final GCDAttributeId REGION_KEY                               = new GCDAttributeId("RegionKey", 300150);
    public static final GCDAttributeId IDENTITY_TOKEN                           = new GCDAttributeId("IdentityToken", 300151);
    public static final GCDAttributeId ISOLATED_REGION                          = new GCDAttributeId("IsolatedRegion", 300152);
    public static final GCDAttributeId RENDITION_ENGINE_CONNECTION              = new GCDAttributeId("RenditionEngineConnection", 300153);
    /**
     * Registered under the short string "TLEnabled". The longer form built from the field name
     * returns null.
     */
    public static final GCDAttributeId TRACE_LOGGING_ENABLED                    = new GCDAttributeId("TLEnabled", 300154);
    public static final GCDAttributeId OUTPUT_LOCATION                          = new GCDAttributeId("OutputLocation", 300155);
    /**
     * 300156 is followed in id order by 300163. No constant here uses 300157 to 300162.
     */
    public static final GCDAttributeId APPENDER_NAMES                           = new GCDAttributeId("AppenderNames", 300156);
    public static final GCDAttributeId DATABASE_NAME                            = new GCDAttributeId("DatabaseName", 300163);
    public static final GCDAttributeId DATABASE_SERVER_NAME                     = new GCDAttributeId("DatabaseServerName", 300164);
    public static final GCDAttributeId DATABASE_SERVER_PORT                     = new GCDAttributeId("DatabaseServerPort", 300165);
    public static final GCDAttributeId RENDITION_ENGINE_PASSWORD                = new GCDAttributeId("RenditionEnginePassword", 300166);
    public static final GCDAttributeId CONNECTION_STATE                         = new GCDAttributeId("ConnectionState", 300167);
    public static final GCDAttributeId PUBLIC_KEY                               = new GCDAttributeId("PublicKey", 300168);
    public static final GCDAttributeId ENCRYPTION_ALGORITHM                     = new GCDAttributeId("EncryptionAlgorithm", 300169);
    public static final GCDAttributeId PRIVATE_KEY                              = new GCDAttributeId("PrivateKey", 300170);
    /**
     * In declaration order, 300171 is followed by 300007 and then by 300172, so ascending order
     * resumes on the line after the out-of-order entry.
     */
    public static final GCDAttributeId DISPATCHER_ENABLED                       = new GCDAttributeId("DispatcherEnabled", 300171);
    /**
     * 300007 fills the slot between QUEUEITEM_DATABASE_TIMEOUT (300006) and
     * QUEUEITEM_MAX_DISPATCHERS (300008), which are declared well above.
     */
    public static final GCDAttributeId DISPATCHER_WAIT_INTERVAL                 = new GCDAttributeId("DispatcherWaitInterval", 300007);
    /**
     * Registered as "ContentQueueMaxWorkerThreads". No string built from the field name's
     * "NUM_WORKERS" is registered.
     */
    public static final GCDAttributeId CONTENT_QUEUE_NUM_WORKERS                = new GCDAttributeId("ContentQueueMaxWorkerThreads", 300172);
    /**
     * The string capitalises the B in "DataBase", so "DatabaseContentUploadBufferSize" returns
     * null.
     */
    public static final GCDAttributeId DATABASE_CONTENT_UPLOAD_BUFFER_SIZE      = new GCDAttributeId("DataBaseContentUploadBufferSize", 300173);
    public static final GCDAttributeId INLINE_CONTENT_RETRIEVAL_LIMIT           = new GCDAttributeId("InlineContentRetrievalLimit", 300174);
    public static final GCDAttributeId CONTENT_TEMP_DIRECTORY_ROOT              = new GCDAttributeId("ContentTempDirectoryRoot", 300175);
    /**
     * The thumbnail and upload ids 300198 to 300206 are declared ahead of NO_WORK_DELAY (300176)
     * and the entries after it, so the 3001xx ids do not ascend through this section.
     */
    public static final GCDAttributeId THUMBNAIL_GENERATION_BATCH_SIZE          = new GCDAttributeId("ThumbnailGenerationBatchSize", 300198);
    public static final GCDAttributeId MAX_THUMBNAIL_GENERATION_PROCESSES        = new GCDAttributeId("MaxThumbnailGenerationProcesses", 300199);
    public static final GCDAttributeId THUMBNAIL_GENERATION_PROCESS_TIME_OUT    = new GCDAttributeId("ThumbnailGenerationProcessTimeOut", 300200);
    public static final GCDAttributeId THUMBNAIL_GENERATION_TEMP_DIR            = new GCDAttributeId("ThumbnailGenerationTempDir", 300201);
    public static final GCDAttributeId ABANDONED_THUMBNAIL_CLEANUP_INTERVAL     = new GCDAttributeId("AbandonedThumbnailCleanupInterval", 300202);
    public static final GCDAttributeId THUMBNAIL_TEMP_FILE_LIFE_TIME            = new GCDAttributeId("ThumbnailTempFileLifeTime", 300203);
    public static final GCDAttributeId THUMBNAIL_GENERATION_DELAY               = new GCDAttributeId("ThumbnailGenerationDelay", 300204);
    /**
     * Registered as "UploadBufferSize". The field name's "MAXIMUM" is not part of the string.
     */
    public static final GCDAttributeId MAXIMUM_UPLOAD_BUFFER_SIZE               = new GCDAttributeId("UploadBufferSize", 300205);
    public static final GCDAttributeId CONTENT_UPLOAD_TIMEOUT                   = new GCDAttributeId("ContentUploadTimeout", 300206);
    /**
     * This constant and the next two re-register names already used by the PROV_PD_ constants (424
     * to 426). Because they come later, these three are what lookupByName returns for those names.
     */
    public static final GCDAttributeId NO_WORK_DELAY                            = new GCDAttributeId("NoWorkDelay", 300176);
    public static final GCDAttributeId BATCH_DELAY                              = new GCDAttributeId("BatchDelay", 300177);
    public static final GCDAttributeId DOCUMENTS_PER_BATCH                      = new GCDAttributeId("DocumentsPerBatch", 300178);
    /**
     * Registered as "NumAgents". The import prefix in the field name does not appear in the
     * string.
     */
    public static final GCDAttributeId NUM_IMPORT_AGENTS                        = new GCDAttributeId("NumAgents", 300179);
    /**
     * The generic "RetryCount" is a separate key from "FPPoolRetryCount" (477) and
     * "QueueItemRetryCount" (300005). Each is found only by an exact match.
     */
    public static final GCDAttributeId RETRY_COUNT                              = new GCDAttributeId("RetryCount", 300180);
    public static final GCDAttributeId CSM_CACHE								= new GCDAttributeId("CSMCache", 300181);
    public static final GCDAttributeId POOL_ADDRESS								= new GCDAttributeId("PoolAddress", 300182);
    public static final GCDAttributeId VERITY_DOMAIN_CONFIGURATION              = new GCDAttributeId("VerityDomainConfiguration", 300183);
    public static final GCDAttributeId CODE_MODULE_CACHE_ENTRY_TTL         = new GCDAttributeId("CodeModuleCacheEntryTTL", 300184);
    public static final GCDAttributeId CODE_MODULE_CACHE_MAX_MEMORY        = new GCDAttributeId("CodeModuleCacheMaxMemory", 300185);
    /**
     * The string registered at 300186 does not match the field name. lookupByName needs it exactly
     * as written in the constructor call.
     */
    public static final GCDAttributeId CODE_MODULE_CACHE_MAX_FILE_SPACE   = new GCDAttributeId("CodeModuleCacheMaxFileSpaceleCache", 300186);
    public static final GCDAttributeId INSTALLER                                = new GCDAttributeId("Installer", 300187);
    /**
     * Registered as "InstallDate". The next two use the generic strings "Report" and "Status",
     * which any later constant could take over in the name index without an error.
     */
    public static final GCDAttributeId INSTALLATION_DATE                        = new GCDAttributeId("InstallDate", 300188);
    public static final GCDAttributeId INSTALLATION_REPORT                       = new GCDAttributeId("Report", 300189);
    public static final GCDAttributeId INSTALLATION_STATUS                      = new GCDAttributeId("Status", 300190);
    public static final GCDAttributeId FROM_VERSIONS                            = new GCDAttributeId("FromVersions", 300191);
    public static final GCDAttributeId TO_VERSIONS                              = new GCDAttributeId("ToVersions", 300192);
    public static final GCDAttributeId ADDON                                    = new GCDAttributeId("AddOn", 300193);
    public static final GCDAttributeId PREREQUISITES                            = new GCDAttributeId("Prerequisites", 300194);
    public static final GCDAttributeId EJB_FORWARDING_ENDPOINT                  = new GCDAttributeId("EJBForwardingEndpoint", 300195);
    public static final GCDAttributeId CAN_FORWARD_REQUESTS                     = new GCDAttributeId("CanForwardRequests", 300196);
    /**
     * 300197 ends one ascending run. The next ids, 300198 to 300206, are declared earlier, so the
     * following constant resumes at 300207.
     */
    public static final GCDAttributeId CAN_ACCEPT_FORWARDED_REQUESTS            = new GCDAttributeId("CanAcceptForwardedRequests", 300197);
    /**
     * 300207 continues from CONTENT_UPLOAD_TIMEOUT (300206), which is declared earlier in this
     * section.
     */
    public static final GCDAttributeId PROV_IS_USER_NAME                        = new GCDAttributeId("ISUserName",300207);
    public static final GCDAttributeId PROV_IS_PASSWORD                         = new GCDAttributeId("ISPassword", 300208);
    public static final GCDAttributeId PROV_IS_DOMAIN_NAME                      = new GCDAttributeId("ISDomainName", 300209);
    public static final GCDAttributeId PROV_IS_ORGANIZATION                     = new GCDAttributeId("ISOrganization", 300210);
    /**
     * From here to CFS_NAMING_PROVIDER_URL, the ids 300211 to 300274 are declared in ascending
     * order without gaps.
     */
    public static final GCDAttributeId MARKING_SET_CACHE_MAX_ENTRIES            = new GCDAttributeId("MarkingSetCacheMaxEntries",300211);
    public static final GCDAttributeId MARKING_SET_CACHE_ENTRY_TTL              = new GCDAttributeId("MarkingSetCacheEntryTTL",300212);
    public static final GCDAttributeId USER_TOKEN_CACHE_MAX_ENTRIES             = new GCDAttributeId("UserTokenCacheMaxEntries", 300213);
    public static final GCDAttributeId USER_TOKEN_CACHE_ENTRY_TTL               = new GCDAttributeId("UserTokenCacheEntryTTL", 300214);
    public static final GCDAttributeId SUBJECT_CACHE_MAX_ENTRIES                = new GCDAttributeId("SubjectCacheMaxEntries", 300215);
    public static final GCDAttributeId SUBJECT_CACHE_ENTRY_TTL                  = new GCDAttributeId("SubjectCacheEntryTTL", 300216);
    public static final GCDAttributeId SECURITY_DESC_CACHE_MAX_ENTRIES          = new GCDAttributeId("SecurityDescCacheMaxEntries", 300217);
    public static final GCDAttributeId OBJECT_SECURITY_CACHE_MAX_ENTRIES        = new GCDAttributeId("ObjectSecurityCacheMaxEntries", 300218);
    public static final GCDAttributeId OBJECT_SECURITY_CACHE_ENTRY_TTL          = new GCDAttributeId("ObjectSecurityCacheEntryTTL", 300219);
    public static final GCDAttributeId FOLDER_CACHE_MAX_ENTRIES                 = new GCDAttributeId("FolderCacheMaxEntries",300220);
    public static final GCDAttributeId FOLDER_CACHE_REAP_FREQUENCY              = new GCDAttributeId("FolderCacheReapFrequency",300221);
    public static final GCDAttributeId FOLDER_CACHE_MAX_AGE_DELTA               = new GCDAttributeId("FolderCacheMaxAgeDelta", 300222);
    public static final GCDAttributeId TRACE_FLAGS                              = new GCDAttributeId("TraceFlags", 300223);
    public static final GCDAttributeId MAX_IN_MEMORY_QUEUE_ITEMS                = new GCDAttributeId("MaxInMemoryQueueItems", 300224);
    public static final GCDAttributeId ROLL_FWD_BATCH_RETRY_ATTEMPTS            = new GCDAttributeId("RollFwdBatchRetryAttempts", 300225);
    public static final GCDAttributeId MAX_RESOLUTION_BATCH_SIZE                = new GCDAttributeId("MaxResolutionBatchSize", 300226);
    public static final GCDAttributeId PARTIAL_RESOLUTION_CHUNK_SIZE            = new GCDAttributeId("PartialResolutionChunkSize", 300227);
    public static final GCDAttributeId RETRIEVAL_RETRY_ATTEMPTS                 = new GCDAttributeId("RetrievalRetryAttempts", 300228);
    public static final GCDAttributeId RENAME_FILE_RETRY_ATTEMPTS               = new GCDAttributeId("RenameFileRetryAttempts", 300229);
    public static final GCDAttributeId INBOUND_FILE_NAME_CACHE_MAX_ENTRIES      = new GCDAttributeId("InboundFileNameCacheMaxEntries", 300230);
    public static final GCDAttributeId EXPIRED_BATCH_SELECTION_SIZE             = new GCDAttributeId("ExpiredBatchSelectionSize", 300231);
    public static final GCDAttributeId ABANDONED_CONTENT_CLEANUP_INTERVAL       = new GCDAttributeId("AbandonedContentCleanupInterval", 300232);
    public static final GCDAttributeId TEMP_FILE_LIFETIME                       = new GCDAttributeId("TempFileLifetime", 300233);
    public static final GCDAttributeId ABANDONED_DBCONTENT_CLEANUP_INTERVAL     = new GCDAttributeId("AbandonedDBContentCleanupInterval", 300234);
    public static final GCDAttributeId TEMP_DBCONTENT_LIFETIME                  = new GCDAttributeId("TempDBContentLifetime", 300235);
    public static final GCDAttributeId CONNECTION_TIMEOUT                       = new GCDAttributeId("ConnectionTimeout", 300236);
    public static final GCDAttributeId DIRECTORY_SERVER_HOST                    = new GCDAttributeId("DirectoryServerHost", 300237);
    public static final GCDAttributeId DIRECTORY_SERVER_PASSWORD                = new GCDAttributeId("DirectoryServerPassword", 300238);
    public static final GCDAttributeId DIRECTORY_SERVER_PORT                    = new GCDAttributeId("DirectoryServerPort", 300239);
    public static final GCDAttributeId DIRECTORY_SERVER_PROVIDER_CLASS          = new GCDAttributeId("DirectoryServerProviderClass", 300240);
    public static final GCDAttributeId DIRECTORY_SERVER_TYPE                    = new GCDAttributeId("DirectoryServerType", 300241);
    public static final GCDAttributeId DIRECTORY_SERVER_USER_NAME               = new GCDAttributeId("DirectoryServerUserName", 300242);
    public static final GCDAttributeId GROUP_BASE_DN                            = new GCDAttributeId("GroupBaseDN", 300243);
    public static final GCDAttributeId GROUP_DISPLAY_NAME_ATTRIBUTE             = new GCDAttributeId("GroupDisplayNameAttribute", 300244);
    public static final GCDAttributeId GROUP_MEMBERSHIP_SEARCH_FILTER           = new GCDAttributeId("GroupMembershipSearchFilter", 300245);
    public static final GCDAttributeId GROUP_NAME_ATTRIBUTE                     = new GCDAttributeId("GroupNameAttribute", 300246);
    public static final GCDAttributeId GROUP_SEARCH_FILTER                      = new GCDAttributeId("GroupSearchFilter", 300247);
    public static final GCDAttributeId RETURN_NAME_AS_DN                        = new GCDAttributeId("ReturnNameAsDN", 300248);
    public static final GCDAttributeId SEARCH_CROSS_FOREST_GROUP_MEMBERSHIP     = new GCDAttributeId("SearchCrossForestGroupMembership", 300249);
    public static final GCDAttributeId USER_BASE_DN                             = new GCDAttributeId("UserBaseDN", 300250);
    public static final GCDAttributeId USER_DISPLAY_NAME_ATTRIBUTE              = new GCDAttributeId("UserDisplayNameAttribute", 300251);
    public static final GCDAttributeId USER_NAME_ATTRIBUTE                      = new GCDAttributeId("UserNameAttribute", 300252);
    public static final GCDAttributeId USER_SEARCH_FILTER                       = new GCDAttributeId("UserSearchFilter", 300253);
    public static final GCDAttributeId ACTIVE_DIRECTORY_SITE_DNS                = new GCDAttributeId("ActiveDirectorySiteDNS", 300254);
    public static final GCDAttributeId ADDON_NAME                               = new GCDAttributeId("AddOnName", 300255);
    public static final GCDAttributeId IS_SSL_ENABLED                           = new GCDAttributeId("IsSSLEnabled", 300256);
    public static final GCDAttributeId IS_AVAILABLE                             = new GCDAttributeId("IsAvailable", 300257);
    public static final GCDAttributeId PUT_CONTENT_SERVER_AFFINITY              = new GCDAttributeId("PutContentServerAffinity", 300258);
    public static final GCDAttributeId PUT_CONTENT_FILE_PER_CHUNK               = new GCDAttributeId("PutContentFilePerChunk", 300259);
    public static final GCDAttributeId METADATA_MERGED_SCOPE_CACHE_MAX_ENTRIES  = new GCDAttributeId("MetadataMergedScopeCacheMaxEntries", 300260);
    public static final GCDAttributeId QUERY_PAGE_MAX_SIZE                      = new GCDAttributeId("QueryPageMaxSize", 300261);
    public static final GCDAttributeId QUERY_PAGE_DEFAULT_SIZE                  = new GCDAttributeId("QueryPageDefaultSize", 300262);
    public static final GCDAttributeId NON_PAGED_QUERY_MAX_SIZE                 = new GCDAttributeId("NonPagedQueryMaxSize", 300263);
    public static final GCDAttributeId IS_CONTENT_VOLATILE                      = new GCDAttributeId("IsContentVolatile", 300264);
    public static final GCDAttributeId FEDERATION_JNDI_DATA_SOURCE              = new GCDAttributeId("FederationJNDIDataSource", 300265);
    public static final GCDAttributeId FEDERATION_JNDI_XA_DATA_SOURCE           = new GCDAttributeId("FederationJNDIXADataSource", 300266);
    public static final GCDAttributeId LOCK_DOWN_EXCEPTION_LIST                 = new GCDAttributeId("LockDownExceptionList", 300267);
    public static final GCDAttributeId LOCK_DOWN_PRINCIPAL_TYPE                 = new GCDAttributeId("LockDownPrincipalType", 300268);
    public static final GCDAttributeId CFS_USER_NAME                            = new GCDAttributeId("CFSUserName", 300269);
    public static final GCDAttributeId CFS_PASSWORD                             = new GCDAttributeId("CFSPassword", 300270);
    public static final GCDAttributeId SOURCE_REPOSITORY_NAME                   = new GCDAttributeId("SourceRepositoryName", 300271);
    public static final GCDAttributeId LOCK_DOWN_PRINCIPAL                      = new GCDAttributeId("LockDownPrincipal", 300272);
    public static final GCDAttributeId CFS_NAMING_FACTORY_INITIAL               = new GCDAttributeId("CFSNamingFactoryInitial", 300273);
    /**
     * The ascending run ends at 300274. The next constant jumps to 300303 and then drops back to
     * 300275.
     */
    public static final GCDAttributeId CFS_NAMING_PROVIDER_URL                  = new GCDAttributeId("CFSNamingProviderURL", 300274);
    /**
     * 300303 is declared among the 30027x ids, while REPL_PARTNER (300301) and MAX_INBOUND_WORKERS
     * (300300) appear further down. Any new id near 300300 has to be checked against all three
     * places.
     */
    public static final GCDAttributeId IICE_CONFIGURATION_SERVER_URL            = new GCDAttributeId("IICEConfigurationServerURL", 300303);
    /**
     * 300275 resumes the run. A new id in this range must also be checked against 300303 and
     * 300409, which are declared among these lines.
     */
    public static final GCDAttributeId MAX_WORKER_THREADS                       = new GCDAttributeId("MaxWorkerThreads", 300275);
    public static final GCDAttributeId MAX_IN_MEMORY_ITEMS                      = new GCDAttributeId("MaxInMemoryItems", 300276);
    /**
     * "BatchSelectionSize" is a separate key from "ExpiredBatchSelectionSize" (300231), because
     * lookupByName matches whole strings, not endings.
     */
    public static final GCDAttributeId BATCH_SELECTION_SIZE                     = new GCDAttributeId("BatchSelectionSize", 300277);
    /**
     * 300409 sits between RESTRICT_MEMBERSHIP_TO_CONFIGURED_REALMS (300408) and GC_HOST (300410),
     * both declared much further down.
     */
    public static final GCDAttributeId MOVE_CONTENT_LEASE_THRESHOLD             = new GCDAttributeId("MoveContentLeaseThreshold", 300409);
    /**
     * 300278 continues from 300277 after the out-of-order 300409 entry just above.
     */
    public static final GCDAttributeId IS_IMPORT_AGENT_ENABLED                  = new GCDAttributeId("IsImportAgentEnabled", 300278);
    public static final GCDAttributeId PRINCIPAL_CACHE_MAX_ENTRIES              = new GCDAttributeId("PrincipalCacheMaxEntries",300279);
    public static final GCDAttributeId PRINCIPAL_CACHE_ENTRY_TTL                = new GCDAttributeId("PrincipalCacheEntryTTL",300280);
    public static final GCDAttributeId FEDERATION_UPDATE_HAS_PRIORITY           = new GCDAttributeId("FederationUpdateHasPriority",300281);
    public static final GCDAttributeId VERSION_STRING                           = new GCDAttributeId("VersionString", 300282);
    public static final GCDAttributeId OS_SCHEMA_DB2                            = new GCDAttributeId("OSSchemaDB2", 300283);
    public static final GCDAttributeId OS_SCHEMA_MSSQL                          = new GCDAttributeId("OSSchemaMSSQL", 300284);
    public static final GCDAttributeId OS_SCHEMA_ORACLE                         = new GCDAttributeId("OSSchemaOracle", 300285);
    public static final GCDAttributeId DB_INDEX_LOCATION                        = new GCDAttributeId("DBIndexLocation", 300286);
    public static final GCDAttributeId DB_TABLE_LOCATION                        = new GCDAttributeId("DBTableLocation", 300287);
    public static final GCDAttributeId REPLICATION_MODE                         = new GCDAttributeId("ReplicationMode", 300288);
    /**
     * Registered as "ReplicationParticipant". The field name's abbreviation "REPL" does not appear
     * in the string.
     */
    public static final GCDAttributeId REPL_PARTICIPANT                         = new GCDAttributeId("ReplicationParticipant", 300289);
    /**
     * 300301 is declared between 300289 and 300290. The neighbouring 300300 belongs to
     * MAX_INBOUND_WORKERS below.
     */
    public static final GCDAttributeId REPL_PARTNER                             = new GCDAttributeId("ReplicationPartner", 300301);
    /**
     * Registered as "FederateInboundContent", which shares no word with the field name beyond the
     * meaning the field name gives it.
     */
    public static final GCDAttributeId REPL_FEDERATE                            = new GCDAttributeId("FederateInboundContent", 300290);
    /**
     * 200046 belongs numerically to the 2000xx block, between PROV_CONFIGURATION_PARAMETERS
     * (200045) and FOLDER_CACHE_SIZE (200049), even though it is declared here among 3002xx ids.
     */
    public static final GCDAttributeId FIXED_CONTENT_DEVICE                     = new GCDAttributeId("FixedContentDevice", 200046);
    /**
     * 300291 to 300300 follow in order from here, ending at MAX_INBOUND_WORKERS.
     */
    public static final GCDAttributeId OUTBOUND_DISPATCHER_ENABLED              = new GCDAttributeId("OutboundDispatcherEnabled", 300291);
    public static final GCDAttributeId OUTBOUND_IDLE_WAIT                       = new GCDAttributeId("OutboundIdleWaitInterval", 300292);
    public static final GCDAttributeId OUTBOUND_BUSY_WAIT                       = new GCDAttributeId("OutboundBusyWaitInterval", 300293);
    public static final GCDAttributeId OUTBOUND_BATCH_SIZE                      = new GCDAttributeId("OutboundBatchSize", 300294);
    public static final GCDAttributeId MAX_OUTBOUND_WORKERS                     = new GCDAttributeId("MaxOutboundWorkers", 300295);
    public static final GCDAttributeId INBOUND_DISPATCHER_ENABLED               = new GCDAttributeId("InboundDispatcherEnabled", 300296);
    public static final GCDAttributeId INBOUND_IDLE_WAIT                        = new GCDAttributeId("InboundIdleWaitInterval", 300297);
    public static final GCDAttributeId INBOUND_BUSY_WAIT                        = new GCDAttributeId("InboundBusyWaitInterval", 300298);
    public static final GCDAttributeId INBOUND_BATCH_SIZE                       = new GCDAttributeId("InboundBatchSize", 300299);
    /**
     * No constant here uses 300302. 300301 and 300303 are declared further up, out of order.
     */
    public static final GCDAttributeId MAX_INBOUND_WORKERS                      = new GCDAttributeId("MaxInboundWorkers", 300300);
    public static final GCDAttributeId DB_LOB_LOCATION                          = new GCDAttributeId("DBLOBLocation", 300304);
    /**
     * After 300305 to 300307, the ids jump to 300313, 300316 and 300317. No constant here uses the
     * ids in between.
     */
    public static final GCDAttributeId CMOD_SERVER_NAME                         = new GCDAttributeId("CMODServerName", 300305);
    public static final GCDAttributeId CMOD_USER_NAME                           = new GCDAttributeId("CMODUserName", 300306);
    public static final GCDAttributeId CMOD_PASSWORD                            = new GCDAttributeId("CMODPassword", 300307);
    public static final GCDAttributeId CMOD_LANGUAGE                            = new GCDAttributeId("CMODLanguage", 300313);
    public static final GCDAttributeId CMOD_TRACE_LEVEL                         = new GCDAttributeId("CMODTraceLevel", 300316);
    public static final GCDAttributeId CMOD_PORT_NUMBER                         = new GCDAttributeId("CMODPortNumber", 300317);
    /**
     * 300330 to 300345 run without gaps. No constant here uses 300318 to 300329.
     */
    public static final GCDAttributeId TSM_CONFIGURATION_FILES_SHARE            = new GCDAttributeId("TSMConfigurationFilesShare", 300330);
    public static final GCDAttributeId TSM_LOG_FILES_SHARE                      = new GCDAttributeId("TSMLogFilesShare", 300331);
    public static final GCDAttributeId TSM_SERVER_ADDRESS                       = new GCDAttributeId("TSMServerAddress", 300332);
    public static final GCDAttributeId TSM_PORT                                 = new GCDAttributeId("TSMPort", 300333);
    public static final GCDAttributeId TSM_ARCHIVE_PROTECTION_FLAG              = new GCDAttributeId("TSMArchiveProtectionFlag", 300334);
    public static final GCDAttributeId TSM_COMPRESSION_FLAG                     = new GCDAttributeId("TSMCompressionFlag", 300335);
    public static final GCDAttributeId TSM_NODE_NAME                            = new GCDAttributeId("TSMNodeName", 300336);
    public static final GCDAttributeId TSM_PASSWORD                             = new GCDAttributeId("TSMPassword", 300337);
    public static final GCDAttributeId TSM_OWNER_NAME                           = new GCDAttributeId("TSMOwnerName", 300338);
    public static final GCDAttributeId TSM_FILESPACE_NAME                       = new GCDAttributeId("TSMFilespaceName", 300339);
    public static final GCDAttributeId TSM_APPLICATION_TYPE                     = new GCDAttributeId("TSMApplicationType", 300340);
    public static final GCDAttributeId TSM_OPTIONS                              = new GCDAttributeId("TSMOptions", 300341);
    public static final GCDAttributeId TSM_DSMI_DIRECTORY                       = new GCDAttributeId("TSMDSMIDirectory", 300342);
    public static final GCDAttributeId TSM_WRITE_BUFFER_SIZE                    = new GCDAttributeId("TSMWriteBufferSize", 300343);
    public static final GCDAttributeId TSM_MOUNT_WAIT_DURATION                  = new GCDAttributeId("TSMMountWaitDuration", 300344);
    public static final GCDAttributeId TSM_CONCURRENT_TAPE_READERS              = new GCDAttributeId("TSMConcurrentTapeReaders", 300345);
    /**
     * 300350 to 300354, 300360 to 300363, 300370 to 300375 and 300400 to 300411 follow, each run
     * separated from the next by ids that no constant here uses.
     */
    public static final GCDAttributeId HCP_NAMESPACE_URL                        = new GCDAttributeId("HcpNamespaceUrl", 300350);
    public static final GCDAttributeId HCP_USER                                 = new GCDAttributeId("HcpUser", 300351);
    public static final GCDAttributeId HCP_PASSWORD                             = new GCDAttributeId("HcpPassword", 300352);
    public static final GCDAttributeId HCP_MAX_CONNECTIONS                      = new GCDAttributeId("HcpMaxConnections", 300353);
    public static final GCDAttributeId HCP_DIRECTORY_PATH                       = new GCDAttributeId("HcpDirectoryPath", 300354);
    public static final GCDAttributeId ATMOS_URL                                = new GCDAttributeId("AtmosUrl", 300360);
    public static final GCDAttributeId ATMOS_SUBTENANT                          = new GCDAttributeId("AtmosSubtenant", 300361);
    public static final GCDAttributeId ATMOS_UID                                = new GCDAttributeId("AtmosUid", 300362);
    public static final GCDAttributeId ATMOS_SHARED_SECRET                      = new GCDAttributeId("AtmosSharedSecret", 300363);
    public static final GCDAttributeId RETRIEVAL_TIMEOUT                        = new GCDAttributeId("RetrievalTimeout", 300370);
    public static final GCDAttributeId DEVICE_PASSWORD                          = new GCDAttributeId("DevicePassword", 300371);
    public static final GCDAttributeId HTTP_MAX_CONNECTIONS                     = new GCDAttributeId("HttpMaxConnections", 300372);
    public static final GCDAttributeId HTTPS_CERT_VALIDATION_ENABLED            = new GCDAttributeId("HttpsCertValidationEnabled", 300373);
    public static final GCDAttributeId DEVICE_CONNECTION_URL                    = new GCDAttributeId("DeviceConnectionURL", 300374);
    public static final GCDAttributeId DEVICE_USER_NAME                         = new GCDAttributeId("DeviceUserName", 300375);
    /**
     * 300400 starts a run that reaches 300411 once MOVE_CONTENT_LEASE_THRESHOLD (300409), declared
     * far above, is counted.
     */
    public static final GCDAttributeId USER_UNIQUE_ID_ATTRIBUTE                 = new GCDAttributeId("UserUniqueIDAttribute", 300400);
    public static final GCDAttributeId USER_UNIQUE_ID_ATTRIBUTE_IS_BINARY       = new GCDAttributeId("UserUniqueIDAttributeIsBinary", 300401);
    public static final GCDAttributeId GROUP_UNIQUE_ID_ATTRIBUTE                = new GCDAttributeId("GroupUniqueIDAttribute", 300402);
    public static final GCDAttributeId GROUP_UNIQUE_ID_ATTRIBUTE_IS_BINARY      = new GCDAttributeId("GroupUniqueIDAttributeIsBinary", 300403);
    public static final GCDAttributeId SEARCH_DYNAMIC_GROUP                     = new GCDAttributeId("SearchDynamicGroup", 300404);
    public static final GCDAttributeId DYNAMIC_GROUP_MEMBER_ATTRIBUTE           = new GCDAttributeId("DynamicGroupMemberAttribute", 300405);
    public static final GCDAttributeId DYNAMIC_GROUP_QUERY_ATTRIBUTE            = new GCDAttributeId("DynamicGroupQueryAttribute", 300406);
    public static final GCDAttributeId DYNAMIC_GROUP_OBJECT_CLASS               = new GCDAttributeId("DynamicGroupObjectClass", 300407);
    public static final GCDAttributeId RESTRICT_MEMBERSHIP_TO_CONFIGURED_REALMS = new GCDAttributeId("RestrictMembershipToConfiguredRealms", 300408);
    public static final GCDAttributeId GC_HOST                                  = new GCDAttributeId("GCHost", 300410);
    /**
     * 300411 ends this run. No constant here uses 300412 to 300499.
     */
    public static final GCDAttributeId GC_PORT                                  = new GCDAttributeId("GCPort", 300411);
    // PE
	public static final GCDAttributeId DITA_RENDITION_ENGINE_CONNECTION         = new GCDAttributeId("DITARenditionEngineConnection", 300500);
	public static final GCDAttributeId DITA_HOME                                = new GCDAttributeId("DITAHome", 300501);
	public static final GCDAttributeId DITA_WORKING_DIRECTORY                   = new GCDAttributeId("DITAWorkingDirectory", 300502);
	public static final GCDAttributeId DITA_DATABASE_TIMEOUT                    = new GCDAttributeId("DITADatabaseTimeout", 300503);
	/**
	 * 300504 falls in this group's 300500 to 300505 run. "SupersededAddOnIds" ends in "Ids", so
	 * "SupersededAddOnIDs" returns null.
	 */
	public static final GCDAttributeId SUPERSEDED_ADDON_IDS                     = new GCDAttributeId("SupersededAddOnIds", 300504); 
	public static final GCDAttributeId DITA_JVM_ARGUMENTS                       = new GCDAttributeId("DITAJVMArguments", 300505);
	// CBR
    public static final GCDAttributeId TEXT_SEARCH_ENABLED                  = new GCDAttributeId("TextSearchEnabled", 300600);
    /**
     * This group uses 300600 to 300602, 300606 to 300608, 300610, 300611, 300615 to 300617 and
     * 300619 to 300631. No constant here uses the ids in between.
     */
    public static final GCDAttributeId CBR_SEARCH_TYPE                      = new GCDAttributeId("CBRSearchType", 300601);
    public static final GCDAttributeId HOST_NAMES                           = new GCDAttributeId("HostNames", 300602);
    public static final GCDAttributeId DATABASE_PASSWORD                    = new GCDAttributeId("DatabasePassword", 300606);
    public static final GCDAttributeId CBR_PRE_FILTER_ENABLED               = new GCDAttributeId("CBRPreFilterEnabled", 300607);
    public static final GCDAttributeId OBJECT_STORE                         = new GCDAttributeId("ObjectStore", 300608);
    public static final GCDAttributeId PARTITIONING_PROPERTIES              = new GCDAttributeId("PartitioningProperties", 300610);
    public static final GCDAttributeId INDEXING_FAILURE_RECORDING_LEVEL     = new GCDAttributeId("IndexingFailureRecordingLevel", 300611);
    public static final GCDAttributeId TEXT_SEARCH_CONFIGURATION            = new GCDAttributeId("TextSearchConfiguration", 300615);
    public static final GCDAttributeId TEXT_SEARCH_THREAD_COUNT             = new GCDAttributeId("TextSearchThreadCount", 300616);
    /**
     * Registered as "TempDirectoryPath", without the prefix the field name carries. A later
     * constant with that generic string would replace it in the name index.
     */
    public static final GCDAttributeId TEXT_SEARCH_TEMP_DIR_PATH            = new GCDAttributeId("TempDirectoryPath", 300617);
    public static final GCDAttributeId TEXT_SEARCH_SERVER                   = new GCDAttributeId("TextSearchServer", 300619);
    public static final GCDAttributeId TEXT_SEARCH_SERVER_HOST              = new GCDAttributeId("TextSearchServerHost", 300620);
    public static final GCDAttributeId TEXT_SEARCH_SERVER_PORT              = new GCDAttributeId("TextSearchServerPort", 300621);
    public static final GCDAttributeId TEXT_SEARCH_CREDENTIAL               = new GCDAttributeId("TextSearchCredential", 300622);
    public static final GCDAttributeId TEXT_SEARCH_SERVER_MODE              = new GCDAttributeId("TextSearchServerMode", 300623);
    public static final GCDAttributeId TEXT_SEARCH_SERVER_STATUS            = new GCDAttributeId("TextSearchServerStatus", 300624);
    public static final GCDAttributeId TEXT_SEARCH_SERVER_SHUTDOWN_ON_DISABLE = new GCDAttributeId("TextSearchServerShutdownOnDisable", 300625);
    public static final GCDAttributeId TEXT_SEARCH_INDEXING_LANGUAGE        = new GCDAttributeId("TextSearchIndexingLanguage", 300626);
    public static final GCDAttributeId VALIDATE_SERVER_CERTIFICATE          = new GCDAttributeId("ValidateServerCertificate", 300627);
    public static final GCDAttributeId VALIDATE_CERTIFICATE_HOST            = new GCDAttributeId("ValidateCertificateHost", 300628);
    /**
     * "TextSearchIndexingLanguages" differs from "TextSearchIndexingLanguage" (300626) only by a
     * trailing s. Each is its own key, and lookupByName returns the one that matches exactly.
     */
    public static final GCDAttributeId TEXT_SEARCH_INDEXING_LANGUAGES       = new GCDAttributeId("TextSearchIndexingLanguages", 300629);
    public static final GCDAttributeId PARTITION_PROPERTY_NAME              = new GCDAttributeId("PartitionPropertyName", 300630);
    public static final GCDAttributeId PARTITION_DATE_INTERVAL              = new GCDAttributeId("PartitionDateInterval", 300631);
    /**
     * 300640 to 300642 follow after 300632 to 300639, which no constant here uses.
     */
    public static final GCDAttributeId MAX_TEXT_FILTERS_PER_BATCH           = new GCDAttributeId("MaxTextFiltersPerBatch", 300640);
    public static final GCDAttributeId TOTAL_TEXT_FILTERS_ALLOWED           = new GCDAttributeId("TotalTextFiltersAllowed", 300641);
    public static final GCDAttributeId TEXT_FILTER_TIMEOUT                  = new GCDAttributeId("TextFilterTimeout", 300642);
    // Realm
    public static final GCDAttributeId ALLOW_EMAIL_OR_UPN_SHORT_NAMES       = new GCDAttributeId("AllowEmailOrUPNShortNames", 300700);
    /**
     * 300700 and 300710 are the only ids in this group. No constant here uses the nine ids between
     * them.
     */
    public static final GCDAttributeId EXCLUDED_BROKERS                     = new GCDAttributeId("ExcludedBrokers", 300710);

    // Audit Configuration
    public static final GCDAttributeId AUDIT_DISPOSITION_ENABLED            = new GCDAttributeId("AuditDispositionEnabled", 300800);
    public static final GCDAttributeId AUDIT_DISPOSITION_BATCH_SIZE         = new GCDAttributeId("AuditDispositionBatchSize", 300801);
    public static final GCDAttributeId AUDIT_DISPOSITION_QUERY_SIZE         = new GCDAttributeId("AuditDispositionQuerySize", 300802);
    /**
     * 300800 to 300803 run without gaps, and every string in the group starts with
     * "AuditDisposition".
     */
    public static final GCDAttributeId AUDIT_DISPOSITION_WAIT_INTERVAL      = new GCDAttributeId("AuditDispositionWaitInterval", 300803);
    
    public static final GCDAttributeId WEEKDAY                              = new GCDAttributeId("Weekday", 300820);
    /**
     * No constant here uses 300821, which lies between WEEKDAY and this id. "Duration" is a
     * generic string that a later registration could take over.
     */
    public static final GCDAttributeId DURATION                             = new GCDAttributeId("Duration", 300822);
    public static final GCDAttributeId START_MINUTES_PAST_MIDNIGHT          = new GCDAttributeId("StartMinutesPastMidnight", 300823);
    
    public static final GCDAttributeId TABLE_OVERFLOW_ENABLED               = new GCDAttributeId("TableOverflowEnabled", 300830);
    public static final GCDAttributeId DATABASE_SCHEMA_NAME                 = new GCDAttributeId("DatabaseSchemaName", 300831);
    public static final GCDAttributeId SUBSCRIPTION_CACHE_MAX_ENTRIES		= new GCDAttributeId("SubscriptionCacheMaxEntries", 300835);
    public static final GCDAttributeId MAX_DISPATCHER_THREADS               = new GCDAttributeId("MaxDispatcherThreads", 300840);
    /**
     * Registered as "DispatcherThreadIdleTimeout", with "Idle" absent from the field name. No
     * constant here uses 300841.
     */
    public static final GCDAttributeId DISPATCHER_THREAD_TIMEOUT            = new GCDAttributeId("DispatcherThreadIdleTimeout", 300842);
    public static final GCDAttributeId WORKER_THREAD_TIMEOUT                = new GCDAttributeId("WorkerThreadIdleTimeout", 300843);
    
    public static final GCDAttributeId COMPRESSION_BLOCK_SIZE               = new GCDAttributeId("CompressionBlockSize", 300850);
    public static final GCDAttributeId DATABASE_CONNECTION                  = new GCDAttributeId("DatabaseConnection", 300860);
    public static final GCDAttributeId DOCUMENTATION_URL                    = new GCDAttributeId("DocumentationURL", 300870);
    /**
     * The strings for 300880 to 300882 are much shorter than their field names. Lookups must use
     * the strings.
     */
    public static final GCDAttributeId SHAREPOINT_URL                       = new GCDAttributeId("SPURL", 300880);
    public static final GCDAttributeId SHAREPOINT_USERNAME                  = new GCDAttributeId("SPUser", 300881);
    public static final GCDAttributeId SHAREPOINT_PASSWORD                  = new GCDAttributeId("SPPassword", 300882);
    
    public static final GCDAttributeId CBR_OPTIMIZATION     = new GCDAttributeId("CBROptimization", 300890);
    public static final GCDAttributeId CBR_DYNAMIC_THRESHOLD     = new GCDAttributeId("CBRDynamicThreshold", 300891);
    public static final GCDAttributeId CBR_RANK_OVERRIDE = new GCDAttributeId("CBRRankOverride", 300892);
    /**
     * 300890 to 300893 run without gaps.
     */
    public static final GCDAttributeId QUERY_DATABASE_TIMEOUT      = new GCDAttributeId("QueryDatabaseTimeout", 300893);
    
    /**
     * Registered as "MaxResultCount", and the next as "DefaultResultCount", both without the QUERY
     * prefix of their fields.
     */
    public static final GCDAttributeId QUERY_MAX_RESULT_COUNT = new GCDAttributeId("MaxResultCount", 300900);
    public static final GCDAttributeId QUERY_DEFAULT_RESULT_COUNT = new GCDAttributeId("DefaultResultCount", 300901);
    
    /**
     * The strings for 301000 to 301008 mostly drop the SWEEP prefix of their fields.
     * "DefaultDispatcherDelay", for example, is what finds 301000.
     */
    public static final GCDAttributeId SWEEP_DEFAULT_DISPATCHER_DELAY = new GCDAttributeId("DefaultDispatcherDelay", 301000);
    public static final GCDAttributeId SWEEP_POLICY_CONTROLLED_SWEEP_BATCH_SIZE = new GCDAttributeId("PolicyControlledSweepBatchSize", 301001);
    public static final GCDAttributeId SWEEP_WAIT_FOR_WORKERS_DELAY = new GCDAttributeId("WaitForWorkersDelay", 301002);
    public static final GCDAttributeId SWEEP_WAIT_FOR_WORKERS_SHORT_DELAY = new GCDAttributeId("WaitForWorkersShortDelay", 301003);
    public static final GCDAttributeId SWEEP_WAIT_FOR_QUEUE_ACTIVITY_DELAY = new GCDAttributeId("WaitForQueueActivityDelay", 301004);
    /**
     * "SweepJobLeaseDuration" and "QueueSweepLeaseDuration" are keys separate from "LeaseDuration"
     * (300122), so each needs its full string.
     */
    public static final GCDAttributeId SWEEP_JOB_LEASE_DURATION = new GCDAttributeId("SweepJobLeaseDuration", 301005);
    public static final GCDAttributeId SWEEP_QUEUE_SWEEP_LEASE_DURATION = new GCDAttributeId("QueueSweepLeaseDuration", 301006);
    public static final GCDAttributeId SWEEP_INTER_BATCH_DELAY = new GCDAttributeId("InterBatchDelay", 301007);
    public static final GCDAttributeId SWEEP_BACKGROUND_SEARCH_LEASE_DURATION = new GCDAttributeId("BackgroundSearchLeaseDuration", 301008);
    
    /**
     * No constant here uses 301009, and 301010 to 301013 follow without gaps.
     */
    public static final GCDAttributeId MAX_PRIMARY_THREADS = new GCDAttributeId("MaxPrimaryThreads", 301010);
    public static final GCDAttributeId MAX_SECONDARY_THREADS = new GCDAttributeId("MaxSecondaryThreads", 301011);
    public static final GCDAttributeId MAX_HEARTBEAT_THREADS = new GCDAttributeId("MaxHeartbeatThreads", 301012);
    public static final GCDAttributeId INTERNAL_PORT_NUMBER = new GCDAttributeId("InternalPortNumber", 301013);

    public static final GCDAttributeId MAX_EVENT_COLLECTOR_THREADS = new GCDAttributeId("MaxEventCollectorThreads", 301014);
    public static final GCDAttributeId MAX_EVENT_EXPORTER_THREADS = new GCDAttributeId("MaxEventExporterThreads", 301015);
    /**
     * Registered as "EELeaseWaitInterval", abbreviated as it stands. The longer form spelled from
     * the field name returns null.
     */
    public static final GCDAttributeId EVENT_EXPORTER_LEASE_WAIT_INTERVAL = new GCDAttributeId("EELeaseWaitInterval", 301016);
    public static final GCDAttributeId ANALYSIS_EXPORTER_DIMENSION_CACHE_SIZE = new GCDAttributeId("AEDimensionCacheSize", 301017);
    public static final GCDAttributeId ANALYSIS_EXPORTER_FACT_CACHE_SIZE = new GCDAttributeId("AEFactCacheSize", 301018);
    public static final GCDAttributeId ANALYSIS_EXPORTER_ENABLED = new GCDAttributeId("AEEnabled", 301019);
    public static final GCDAttributeId HISTORY_EXPORTER_ENABLED = new GCDAttributeId("HEEnabled", 301020);
    public static final GCDAttributeId HISTORY_EXPORTER_UPDATE_CACHE_SIZE = new GCDAttributeId("HEUpdateCacheSize", 301021);
    /**
     * 301025 and 301026 are declared before 301022 to 301024. Taken together, the ids 301014
     * through 301026 form an unbroken run.
     */
    public static final GCDAttributeId EVENT_EXPORTER_ACCOUNTING_INTERVAL = new GCDAttributeId("EEAccountingInterval", 301025);
    public static final GCDAttributeId EVENT_EXPORTER_SLEEP_DURATION = new GCDAttributeId("EESleepDuration", 301026);
    public static final GCDAttributeId EVENT_EXPORTER_TYPE = new GCDAttributeId("EventExporterType", 301022);
    public static final GCDAttributeId PE_DB_CONNECTION = new GCDAttributeId("PEDBConnection", 301023);
    /**
     * "PEDBSchemaName" is a key separate from "DatabaseSchemaName" (300831), so each finds only
     * its own constant.
     */
    public static final GCDAttributeId PE_DB_SCHEMA_NAME = new GCDAttributeId("PEDBSchemaName", 301024);
    
    /**
     * 301030, 301040, 301050 to 301052, 301060, 301070, 301071, 301080, 301081 and 301089 to
     * 301091 sit alone or in short runs. No constant here uses the ids between them.
     */
    public static final GCDAttributeId AFFINITY_GROUP = new GCDAttributeId("AffinityGroup", 301030);
    
    public static final GCDAttributeId ENABLE_DEFENSIBLE_DISPOSAL = new GCDAttributeId("EnableDefensibleDisposal", 301040);
    
    public static final GCDAttributeId CBR_SUMMARY_TYPE = new GCDAttributeId("CBRSummaryType", 301050);
    public static final GCDAttributeId CBR_SUMMARY_INDEXING_SIZE = new GCDAttributeId("CBRSummaryIndexingSize", 301051);
    public static final GCDAttributeId CBR_SUMMARY_RESULT_SIZE = new GCDAttributeId("CBRSummaryResultSize", 301052);
    public static final GCDAttributeId MAX_CONCURRENT_INDEXING_BATCHES = new GCDAttributeId("MaxConcurrentIndexingBatches", 301060);
    
    public static final GCDAttributeId ADVANCED_STORAGE_DELETION_DELAY = new GCDAttributeId("AdvancedStorageDeletionDelay", 301070);
    
    public static final GCDAttributeId USE_SEQUENTIAL_IDS = new GCDAttributeId("UseSequentialIds", 301071);
    
    public static final GCDAttributeId SERVER_COMMUNICATION_URL = new GCDAttributeId("ServerCommunicationURL", 301080);
    public static final GCDAttributeId SERVER_COMMUNICATION_VALIDATE_CERT = new GCDAttributeId("ServerCommunicationValidateCert", 301081);
    
    public static final GCDAttributeId REALM_NAME = new GCDAttributeId("RealmName", 301089);
    /**
     * "EncryptionKey" is a key separate from "EncryptionAlgorithm" (300169).
     */
    public static final GCDAttributeId ENCRYPTION_KEY = new GCDAttributeId("EncryptionKey", 301090);
    
    public static final GCDAttributeId SECURITY_ID_MAPPING_CACHE_MAX_ENTRIES = new GCDAttributeId("SecurityIdMappingCacheMaxEntries", 301091);

    // Email Services
    public static final GCDAttributeId EMAIL_SERVICES_ENABLED = new GCDAttributeId("EmailServicesEnabled", 301100);
    /**
     * 301100 to 301106 run without gaps.
     */
    public static final GCDAttributeId SMTP_HOST_NAME = new GCDAttributeId("SMTPHostName", 301101);    
    public static final GCDAttributeId SMTP_PORT = new GCDAttributeId("SMTPPort", 301102);
    public static final GCDAttributeId DEFAULT_FROM_NAME = new GCDAttributeId("DefaultFromName", 301103);
    public static final GCDAttributeId DEFAULT_REPLY_TO_NAME = new GCDAttributeId("DefaultReplyToName", 301104);
    public static final GCDAttributeId SMTP_SERVER_LOGIN_ID = new GCDAttributeId("SMTPServerLoginID", 301105);
    public static final GCDAttributeId SMTP_SERVER_LOGIN_PASSWORD = new GCDAttributeId("SMTPServerLoginPassword", 301106);
    
    /**
     * 301110 and 301120 are single ids ten apart. No constant here uses the ids between them.
     */
    public static final GCDAttributeId CONVERSION_QUEUE_MAX_SIZE = new GCDAttributeId("ConversionQueueMaxSize", 301110);
    public static final GCDAttributeId PREPROCESSING_QUEUE_MAX_SIZE = new GCDAttributeId("PreprocessingQueueMaxSize", 301120);
    
    /**
     * This is the last constant declared, so it makes the last write to both maps during class
     * initialization. Once it returns, lookups see every entry this class registers.
     */
    public static final GCDAttributeId MASTER_ADMIN_GROUP_SID = new GCDAttributeId("MasterAdminGroupSID", 301130);
}
