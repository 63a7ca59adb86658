/*
 * Defines a fixed registry of global configuration object types as static constants, each with a
 * schema Id, a display name, a collection kind and a master-only flag. Each constructor registers
 * the new instance in shared static maps as a side effect, so loading the class fills the Id index
 * with every constant, the name index with the non-collection ones, and the rooted-collection
 * index with item-to-collection links. The static lookup methods read those maps to turn an Id, a
 * name or an item type back into the one shared instance. The maps are declared above the
 * constants so they exist before the first constructor runs, and each item constant comes before
 * the collection that roots on it.
 */
package com.fentanix.engine.gcd;

import com.fentanix.api.util.Id;

import java.util.HashMap;

/**
 * Enumeration of all global configuration serializable types.
 */
public class GCDObjectType
{
    /**
     * Built once in the constructor from the GUID string and used as the key in idMap; it never
     * changes afterwards.
     */
    private Id id;
    private String name;
    private int collectionType;         // NOT_A_COLLECTION, ROOT_COLLECTION, or NON_ROOT_COLLECTION
    /**
     * Set only by the collection constructor when a root item type is given, so it stays null for
     * plain types and for non-root collections.
     */
    private GCDObjectType collectedType;
    /**
     * Chosen per constant. Among the rooted pairs shown here, each collection has the same flag as
     * its item type, but the constructor does not check this.
     */
    private boolean isMasterOnly;
    
    /**
     * Static initializers run in textual order, so this map and the two below must stay declared
     * above the constants; otherwise the first constructor call would find a null map.
     */
    private static HashMap idMap = new HashMap();
    /**
     * Only the three-argument constructor writes here, so collection types can never be found by
     * name.
     */
    private static HashMap nameMap = new HashMap();
    /**
     * Maps an item type to the collection that roots on it. This class does not override equals or
     * hashCode, so keys match by instance identity, which works because each constant is a single
     * shared instance.
     */
    private static HashMap rootedCollectionMap = new HashMap();
        
    /** Indicates that the Serializable instances of a type are not a collection of items.
     */
    public static final int NOT_A_COLLECTION = 0;
    
    /** Indicates a collection type that has a root collected type.
     */
    public static final int ROOT_COLLECTION = 1;
    
    /** Indicates a collection type that has no root collected type.
     */
    public static final int NON_ROOT_COLLECTION = 2;
    
    /** Creates a type whose Serializable instances are not a collection.
     *  The type is registered by Id and by name.
     */
    protected GCDObjectType( String guidString, String name, boolean isMasterOnly )
    {
        this.id = new Id(guidString);
        this.name = name;
        // Set explicitly even though it matches the int default. collectedType is left null, which
        // makes getCollectedType return null for every plain type.
        this.collectionType = NOT_A_COLLECTION;
        this.isMasterOnly = isMasterOnly;
        // HashMap.put replaces any earlier entry, so if two types were built with equal Ids,
        // lookupById would return the one constructed last.
        idMap.put(this.id, this);
        // Names are keyed as given, case and spaces included; a second type with the same name
        // would replace the first in this index.
        nameMap.put(name, this);
    }

    /** Creates a collection type. If a root collected type is given, this is a
     *  root collection of that type; otherwise it is a non-root collection.
     *  The type is registered by Id only.
     */
    protected GCDObjectType( String guidString, String name, GCDObjectType rootCollectedType, boolean isMasterOnly)
    {
        this.id = new Id(guidString);
        this.name = name;
        this.isMasterOnly = isMasterOnly;
        // A null root picks the kind. For example, ADDONS passes ADDON and becomes
        // ROOT_COLLECTION, while MARKING_COLLECTION passes null and becomes NON_ROOT_COLLECTION.
        if (rootCollectedType != null)
        {
            this.collectionType = ROOT_COLLECTION;
            this.collectedType = rootCollectedType;
            
            // Registers the reverse link so getRootContainerType(ADDON) returns ADDONS. If two
            // collections named the same root, the later one would win.
            rootedCollectionMap.put(rootCollectedType, this);
        }
        else
        {
            // No collected type is recorded and nothing goes into rootedCollectionMap, so no item
            // type resolves to this collection.
            this.collectionType = NON_ROOT_COLLECTION;
        }
        
        // Collections skip nameMap, so lookupByClassName("AddOns Collection") returns null even
        // though ADDONS exists.
        idMap.put(this.id, this);
    }
    
    /** Returns the schema ID for this type.
     *
     * @return the Id for this type.
     */
    public Id getId()
    {
        return this.id;
    }
    
    /** Returns the string name for this type.
     *
     * @return the name of this type.
     */
    public String getName()
    {
        return this.name;
    }
    
    /** Returns true iff this object is master only.
     * 
     * @return true iff this object is master only, else false is returned.
     */
    public boolean isMasterOnly()
    {
        return this.isMasterOnly;
    }
    
    /** Returns whether a Serializable instance of this type is a  collection 
     *  of items.
     *
     * @return the collection type.
     *         NOT_A_COLLECTION - this is not a collection
     *         ROOT_COLLECTION - this is a collection with a root collected type
     *         NON_ROOT_COLLECTION - this is a collection without a root collected type
     */
    public int getCollectionType()
    {
        // Always one of the three constants above. It is fixed in the constructor, so a type
        // cannot change its kind after registration.
        return this.collectionType;
    }
    
    /** If this Serializable type is a root collection, returns the type 
     *  of the collected item; otherwise null is returned.
     *
     * @return the collected type
     */
    public GCDObjectType getCollectedType()
    {
        // Null for both NOT_A_COLLECTION and NON_ROOT_COLLECTION types, so a null result alone
        // cannot tell them apart; use getCollectionType for that.
        return this.collectedType;
    }

    /** Indicates whether this GCDObjectType is a collection
     *
     * @return true if this GCDObjectType is a collection
     */
    public boolean isCollection()
    {
        // True for both ROOT_COLLECTION and NON_ROOT_COLLECTION. For example, MARKING_COLLECTION
        // returns true even though getCollectedType returns null.
        return this.collectionType != NOT_A_COLLECTION;
    }
    
    /** Look up a type by its Id.
     *
     * @param id The Id of the type to look up.
     * @return The GCDObjectType instance that matches the ID, if found;
     *             otherwise returns null.
     */
    public static GCDObjectType lookupById( Id id )
    {
        // Returns null for an Id that no constant registered. Whether two Id objects match depends
        // on the equality defined by Id.
        return (GCDObjectType) idMap.get(id);
    }
    
    /** Look up a non-collection type by name.
     *
     * @param name The name of the type.
     * @return The GCDObjectType instance with that name, if found;
     *             otherwise returns null.
     */
    public static GCDObjectType lookupByClassName( String name )
    {
        // String keys compare case-sensitively, so "AddOn" finds ADDON but "addon" returns null.
        // Names of collection types never match.
        return (GCDObjectType) nameMap.get(name);
    }
    
    /** Get the type of collection that contains the specified item type.
     *
     * @param type The type of item that is contained in the collection to be looked up.
     * @return The collection type if found; otherwise null is returned.
     */
    public static GCDObjectType getRootContainerType( GCDObjectType type )
    {
        // Works from item to collection. ADDON gives ADDONS, MARKING gives null because its
        // collection has no root, and a collection type gives null unless some other collection
        // roots on it.
        return (GCDObjectType) rootedCollectionMap.get(type);
    }

    
    /* Global configuration Serializable classes */

    public static final GCDObjectType ADDON =
        new GCDObjectType("{37F56A46-E939-4579-BA79-5CFFDAF418A0}", "AddOn", false);
    /**
     * ADDON must be declared above this line. If the order were swapped, ADDON would still be null
     * here and ADDONS would quietly become a non-root collection with no reverse link.
     */
    public static final GCDObjectType ADDONS =
        new GCDObjectType("{5D6D1BAA-8F06-4edb-B1FE-A7E67A93EE35}", "AddOns Collection", ADDON, false);
    public static final GCDObjectType DOMAIN =
        new GCDObjectType("{3D39D85C-C12C-42e5-AE55-F7E98350E22C}", "Domain", false);
    public static final GCDObjectType MARKING_SET =
        new GCDObjectType("{4B424567-4739-4995-80C7-AD7FD0EF3773}", "MarkingSet", false);
    public static final GCDObjectType MARKING_SETS =
        new GCDObjectType("{B0815CDE-7883-4596-A5DC-23DEA15B42BE}", "MarkingSets Collection", MARKING_SET, false);
    public static final GCDObjectType MARKING =
        new GCDObjectType("{38FFFF0C-C229-497a-AD57-DDBAED15B2B2}", "Marking", false);
    /**
     * The null root makes this a non-root collection. MARKING, declared just above, stays
     * unlinked, so getRootContainerType(MARKING) returns null.
     */
    public static final GCDObjectType MARKING_COLLECTION =
        new GCDObjectType("{81D5DDD4-94DC-4594-89DC-6595B370EF92}", "Markings Collection", null, false);
    public static final GCDObjectType FIXED_CONTENT_DEVICE =
        new GCDObjectType("{7910023C-822F-4ade-B9B7-8B02939E919D}", "FixedContentDevice", false);
    public static final GCDObjectType FIXED_CONTENT_DEVICES =
        new GCDObjectType("{10D38167-D2EF-4653-B51C-5F06B81AC5BA}", "FixedContentDevices Collection", FIXED_CONTENT_DEVICE, false);
    public static final GCDObjectType OBJECT_STORE =
        new GCDObjectType("{42A3EF50-67CB-4ca3-908B-3BD1F719B75F}", "ObjectStore", false);
    public static final GCDObjectType OBJECT_STORES =
        new GCDObjectType("{FF97DA7A-EFD6-4d9b-8E8E-75F88611A4D3}", "ObjectStores Collection", OBJECT_STORE, false);
    public static final GCDObjectType VERITY_DOMAIN_CONFIGURATION =
        new GCDObjectType("{2CA30056-0BED-1533-636E-1B8E5625E757}", "VerityDomainConfiguration", true);
    public static final GCDObjectType VERITY_DOMAIN_CONFIGURATIONS =
        new GCDObjectType("{6DEA8E21-6645-4D5C-8C78-22E33254CF81}", "VerityDomainConfiguration Collection", VERITY_DOMAIN_CONFIGURATION, true);
    public static final GCDObjectType SITE =
        new GCDObjectType("{27F16A62-FA02-29A4-EEF0-83C9028D83BB}", "Site", true);
    /**
     * Both SITE and SITES pass true, so isMasterOnly reports the same value for the item and its
     * collection.
     */
    public static final GCDObjectType SITES =
        new GCDObjectType("{27F16A62-FA02-29A4-EEF0-83C9028D83BC}", "Sites Collection", SITE, true);
    public static final GCDObjectType VIRTUAL_SERVER =
        new GCDObjectType("{4B26313A-4559-4a32-8984-C246EA965F5E}", "VirtualServer", true);
    public static final GCDObjectType VIRTUAL_SERVERS =
        new GCDObjectType("{4B26313A-4559-4a32-8984-C246EA965F5F}", "VirtualServers Collection", VIRTUAL_SERVER, true);
    public static final GCDObjectType SERVER_INSTANCE =
        new GCDObjectType("{3A75807C-9C1E-439e-AE92-E6F0117BE1DC}", "ServerInstance", true);
    public static final GCDObjectType SERVER_INSTANCES =
        new GCDObjectType("{3A75807C-9C1E-439e-AE92-E6F0117BE1DD}", "ServerInstances Collection", SERVER_INSTANCE, true);
    public static final GCDObjectType CONTENT_CACHE_AREA =
        new GCDObjectType("E7046CD7-BE6E-43e1-87B7-F54F93BBD8A7", "ContentCacheArea", true);
    public static final GCDObjectType CONTENT_CACHE_AREAS =
        new GCDObjectType("FEA338CD-1629-49d4-B165-CE2960120911", "ContentCacheAreas Collection", CONTENT_CACHE_AREA, true);
    public static final GCDObjectType SERVER_CACHE_CONFIGURATION =
        new GCDObjectType("C416F4B1-A100-930e-9F7C-0BD772520A57", "ServerCacheConfiguration", false);
    public static final GCDObjectType ASYNC_PROCESSING_CONFIGURATION =
        new GCDObjectType("5A2383B1-E60B-4f25-8E7F-91EEEEDBF381", "AsyncProcessingConfiguration", false);
    public static final GCDObjectType PUBLISHING_CONFIGURATION =
        new GCDObjectType("5A2383B1-E60B-4f25-8E7F-91EEEEDBF385",  "PublishingConfiguration", false);
    public static final GCDObjectType CONTENT_CONFIGURATION =
        new GCDObjectType("DE700963-1B24-dd9b-1D41-8C6AE299FBE6", "ContentConfiguration", false);
    public static final GCDObjectType SWEEP_CONFIGURATION =
        new GCDObjectType("425777BF-C89B-4B2D-8258-B2DBF83683BD", "CmSweepConfiguration", false);
    public static final GCDObjectType IMPORT_AGENT_CONFIGURATION =
        new GCDObjectType("C4F6033D-8BED-d05d-685E-94EEC203B4F5", "ImageServicesImportAgentConfiguration", false);
    public static final GCDObjectType CONTENT_CACHE_CONFIGURATION =
        new GCDObjectType("C03C974D-DBDA-9f41-17D2-457D8166371D", "ContentCacheConfiguration", false);
    public static final GCDObjectType CFS_IMPORT_AGENT_CONFIGURATION =
        new GCDObjectType("CAEAA6C9-39CB-4C0B-820A-48EC6A72B3E9", "CFSImportAgentConfiguration", false);
    public static final GCDObjectType VERITY_SERVER_CONFIGURATION =
        new GCDObjectType("FC6F08E4-E639-06c1-7FB9-53FADB040B51", "VerityServerConfiguration", false);
    public static final GCDObjectType TRACE_LOGGING_CONFIGURATION =
        new GCDObjectType("{77DC75CD-1ACF-402F-AC49-6093D53FE199}", "TraceLoggingConfiguration", false);
    public static final GCDObjectType AUDITING_CONFIGURATION =
        new GCDObjectType("{1813ecdc-5cbe-4fd3-ad25-888bd5925cd2}", "CmAuditingConfiguration", false);
    /**
     * A non-root collection. None of the configuration types declared above it get a reverse link
     * to it, so getRootContainerType returns null for each of them.
     */
    public static final GCDObjectType SUBSYSTEM_CONFIGURATIONS =
        new GCDObjectType("FAAC40E2-89CC-47EE-8C35-474CF10D0A3D", "SubsystemConfigurations Collection", null, false);

    public static final GCDObjectType ISOLATED_REGION =
        new GCDObjectType("C08BE049-E123-4EC8-A5C5-684EF98E3F9D", "IsolatedRegion", false);
    public static final GCDObjectType ISOLATED_REGIONS = 
        new GCDObjectType("4A7FFDA7-6662-4E6A-8EAD-9A3652D4A291", "IsolatedRegions", ISOLATED_REGION, false);

    public static final GCDObjectType PE_CONNECTION_POINT =
        new GCDObjectType("93EEAA06-2C27-4832-A4BB-06218CB0BA79", "PEConnectionPoint", false);
    public static final GCDObjectType PE_CONNECTION_POINTS =
        new GCDObjectType("6359FE04-D035-4BD2-AC11-7EE2863A2E1D", "PEConnectionPoints", PE_CONNECTION_POINT, false);

    public static final GCDObjectType RENDITION_ENGINE_CONNECTION =
        new GCDObjectType("6C163110-AE3E-11DA-A746-0800200C9A66", "RenditionEngineConnection", true);
    public static final GCDObjectType RENDITION_ENGINE_CONNECTIONS =
        new GCDObjectType("6C163111-AE3E-11DA-A746-0800200C9A66", "RenditionEngineConnections", RENDITION_ENGINE_CONNECTION, true);

    /**
     * Another non-root collection; the three settings types that follow are registered only by Id
     * and name.
     */
    public static final GCDObjectType SITE_SETTINGS =
        new GCDObjectType("B15708BF-9333-43C3-97B7-6436B93FC455", "SiteSettings Collection", null, false);
    public static final GCDObjectType CENTERA_SITE_SETTINGS =
        new GCDObjectType("6BAF0466-07D5-4934-A066-ECA0BCA0308B", "CenteraSiteSettings", false);
    public static final GCDObjectType IMAGE_SERVICES_SITE_SETTINGS =
        new GCDObjectType("08595CE1-C0AF-493A-A227-D5559E32BD63", "ImageServicesSiteSettings", false);
    public static final GCDObjectType CFS_SITE_SETTINGS =
        new GCDObjectType("32C43193-4258-4DBA-AF21-097E9EC31550", "CFSSiteSettings", false);

    /* AddOn installation records */
    public static final GCDObjectType INSTALLATION_RECORDS_COLLECTION =
        new GCDObjectType("d5d509d1-a7cd-4939-8bda-a91b8fcb44ba", "AddOnInstallationRecords", null, false);
    public static final GCDObjectType INSTALLATION_RECORD =
        new GCDObjectType("035b9962-81ac-4f19-9aab-583dc6cd3b9f", "AddOnInstallationRecord", false);
    public static final GCDObjectType UPGRADE_ADDON =
        new GCDObjectType("e95771d6-e0e2-41e8-ab8d-37cbe23a85ab", "UpgradeAddOn", false);

    public static final GCDObjectType DIRECTORY_CONFIGURATION =
        new GCDObjectType("78E02CC0-ED6F-4B04-85D1-2403FCB4EB0A", "DirectoryConfiguration", false);
    /**
     * The directory variants are registered as separate plain types. Only DIRECTORY_CONFIGURATION
     * is used as a root below, so getRootContainerType returns DIRECTORY_CONFIGURATIONS for it but
     * null for each variant.
     */
    public static final GCDObjectType DIRECTORY_CONFIGURATION_AD =
        new GCDObjectType("99D9A72B-A864-4b5a-90E5-E4BC9573CB16", "DirectoryConfigurationAD", false);
    public static final GCDObjectType DIRECTORY_CONFIGURATION_SUNONE =
        new GCDObjectType("6E1B2B12-6ECA-4a35-A1A7-43B7CB8A6593", "DirectoryConfigurationSunOne", false);
    public static final GCDObjectType DIRECTORY_CONFIGURATION_IBM =
        new GCDObjectType("01EFA170-6906-4a99-84EB-F2F846D04749", "DirectoryConfigurationIBM", false);
    public static final GCDObjectType DIRECTORY_CONFIGURATION_NOVELL =
        new GCDObjectType("7DA516B3-47AC-4fc2-966F-CEA376701B3A", "DirectoryConfigurationNovell", false);
    public static final GCDObjectType DIRECTORY_CONFIGURATION_ADAM =
        new GCDObjectType("7DA516B3-47AC-4fc2-966F-CEA376701B3B", "DirectoryConfigurationAdam", false);
    public static final GCDObjectType DIRECTORY_CONFIGURATION_CA =
        new GCDObjectType("E2F7D6A0-EFF5-4BFA-BEF5-3E4EBC59A948", "DirectoryConfigurationCA", false);

    public static final GCDObjectType DIRECTORY_CONFIGURATION_OID =
        new GCDObjectType("E5BE9B63-4B99-46CA-93BD-E64EF92E0CB4", "CmDirectoryConfigurationOID", false);

    public static final GCDObjectType DIRECTORY_CONFIGURATION_DOMINO =
        new GCDObjectType("CB70868A-5298-41D0-B07F-70BC8E360D59", "CmDirectoryConfigurationDomino", false);

    public static final GCDObjectType DIRECTORY_CONFIGURATION_RADIANTONE =
        new GCDObjectType("E7702B93-F841-4B33-9C67-CEDB2E94D04F", "CmDirectoryConfigurationRadiantOne", false);

    public static final GCDObjectType DIRECTORY_CONFIGURATION_VMM =
        new GCDObjectType("33c6da2d-de97-4113-89e9-6ce4c481c149", "CmDirectoryConfigurationVMM", false);

    public static final GCDObjectType DIRECTORY_CONFIGURATION_CONNECTIONS =
        new GCDObjectType("DA8F4651-943F-45E9-BCDC-CF6BE09D8101", "CmDirectoryConfigurationConnections", false);

    /**
     * Declared after DIRECTORY_CONFIGURATION, so the root is non-null here and the reverse link
     * points that one type at this collection.
     */
    public static final GCDObjectType DIRECTORY_CONFIGURATIONS =
        new GCDObjectType("F7BCC2FA-F9B6-4EA8-87AA-5F41549D0C39", "DirectoryConfigurations", DIRECTORY_CONFIGURATION, false);

    public static final GCDObjectType REPLICATION_GROUP =
        new GCDObjectType("498506fd-dfdd-4a2e-a4b4-e44717b3238d","ReplicationGroup", false);

    public static final GCDObjectType REPLICATION_GROUPS=
        new GCDObjectType("93a1489b-5ac2-4cbc-92eb-433f123019f4", "ReplicationGroups Collection", REPLICATION_GROUP, false);

    public static final GCDObjectType EXTERNAL_REPOSITORY =
        new GCDObjectType("80606381-b63c-4726-9ceb-c523b08e42a9", "ExternalRepository", false);

    public static final GCDObjectType IMAGE_SERVICES_REPOSITORY =
        new GCDObjectType("94e92368-1aa8-4983-a8b1-dbc568bfa6d6", "ImageServicesRepository", false);

    public static final GCDObjectType EXTERNAL_REPOSITORIES =
        new GCDObjectType("248be92b-92a4-4230-8a21-1b85f620c6d8", "ExternalRepositories Collection", EXTERNAL_REPOSITORY, false);

    public static final GCDObjectType EXTERNAL_PARTICIPANT =
        new GCDObjectType("3d3fd705-2add-4b49-8c56-cc1c76725797","ExternalParticipant", false);
    public static final GCDObjectType OBJECT_STORE_PARTIPANT = 
        new GCDObjectType("62ad1c00-5afa-4cbe-a4eb-f8b1ea613fef","ObjectStoreParticipant", false);
    /**
     * A non-root collection, so neither participant type above resolves to it through
     * getRootContainerType.
     */
    public static final GCDObjectType REPLICATION_PARTICIPANTS = 
        new GCDObjectType("3d77ba52-8d13-4cd5-8646-b0981fce7b9d","ReplicationParticipants Collection", null, false);
    public static final GCDObjectType REPLICATION_CONFIGURATION = 
        new GCDObjectType("8d298fc9-2044-4eff-9c17-226ede247b35","ReplicationConfiguration", false);
    public static final GCDObjectType DITA_RENDITION_ENGINE_CONNECTION =
        new GCDObjectType("4390d94a-cf79-400e-9e9a-64500da52c66", "DITARenditionEngineConnection", true);
    public static final GCDObjectType DITA_RENDITION_ENGINE_CONNECTIONS =
        new GCDObjectType("f111b1e5-4dec-43be-bf61-2172183cd5f7", "DITARenditionEngineConnections", DITA_RENDITION_ENGINE_CONNECTION, true);

    public static final GCDObjectType TEXT_SEARCH_CONFIGURATION =
        new GCDObjectType("44884abb-d6c1-4752-bb94-c1e78997b028", "CmTextSearchConfiguration", false);

    public static final GCDObjectType TEXT_SEARCH_SERVER =
        new GCDObjectType("a49066c1-0a0f-478c-ab95-76af412669e1", "CmTextSearchServer", true);

    public static final GCDObjectType TEXT_SEARCH_SERVERS =
        new GCDObjectType("bdcd0547-4423-4a74-95a2-664a6b9ba8f2", "Text Search Server Collection", TEXT_SEARCH_SERVER, true);

    public static final GCDObjectType TEXT_SEARCH_PARTITION_PROPERTY =
        new GCDObjectType("0b89341f-ec58-4436-a056-9dae55209445", "CmTextSearchPartitionProperty", false);

    public static final GCDObjectType TEXT_SEARCH_PARTITION_DATE_PROPERTY =
        new GCDObjectType("9f216f59-2d5b-4045-808c-b3807905980f", "CmTextSearchPartitionDateProperty", false);

    public static final GCDObjectType TEXT_SEARCH_PARTITION_STRING_PROPERTY =
        new GCDObjectType("35a5758f-7bcd-4348-8ab6-a5b8b918b0ea", "CmTextSearchPartitionStringProperty", false);

    /**
     * A non-root collection; the three partition property types above remain unlinked plain types.
     */
    public static final GCDObjectType TEXT_SEARCH_PARTITIONING_PROPERTIES =
        new GCDObjectType("69f5fc8e-f0fa-42a0-90a0-c417fae7b233", "PartitioningProperties", null, false);

    public static final GCDObjectType TIMESLOT = 
        new GCDObjectType("{9341969e-883b-4200-9660-432d51663af7}", "CmTimeslot", false);

    /**
     * A non-root collection. TIMESLOT, declared just above, is found by Id and name but has no
     * root container.
     */
    public static final GCDObjectType TIMESLOTS_COLLECTION = 
        new GCDObjectType("{1ae822dd-012e-479a-b808-34cf5030099c}", "Timeslots", null, false);

    public static final GCDObjectType THREAD_POOL_CONFIGURATION = 
        new GCDObjectType("{70f33598-b24b-40bd-a13c-d7610db919f8}", "CmThreadPoolConfiguration", false);

    public static final GCDObjectType DATABASE_CONNECTION =
        new GCDObjectType("9a9c2820-09ab-4c41-a683-8ead4c00c610", "CmDatabaseConnection", true);

    public static final GCDObjectType DATABASE_CONNECTIONS =
        new GCDObjectType("1042ad9e-566c-41ce-9303-89acd28f5971", "DatabaseConnections", DATABASE_CONNECTION, true);

    public static final GCDObjectType PROCESS_ENGINE_CONFIGURATION =
        new GCDObjectType("{7d198d8e-c655-43b0-b2fd-94da04347f2d}", "CmProcessEngineConfiguration", false);

    public static final GCDObjectType EVENT_EXPORT_STORE =
        new GCDObjectType("bdd6905b-8fe5-434b-a732-2648c0c26acc", "CmEventExportStore", false);

    public static final GCDObjectType EVENT_EXPORT_STORES =
        new GCDObjectType("1af5f18b-a31d-4e73-9825-e5a0de486341", "EventExportStores", EVENT_EXPORT_STORE, false);

    public static final GCDObjectType AFFINITY_GROUP =
        new GCDObjectType("72a98767-c9fe-4f13-b56f-1ea392e75eef", "CmTextSearchAffinityGroup", true);

    public static final GCDObjectType AFFINITY_GROUPS =
        new GCDObjectType("f03bf508-1444-47af-a9c2-d0e754d1c35a", "TextSearchAffinityGroups", AFFINITY_GROUP, true);
    
    public static final GCDObjectType TENANT = 
        new GCDObjectType("{155563f5-c275-4047-94cf-d0c39117bc29}", "CmTenant", true);
    
    public static final GCDObjectType TENANTS = 
        new GCDObjectType("{784d11df-7e54-4fe6-add7-3f365a673088}", "Tenants Collection", TENANT, true);
    
    public static final GCDObjectType SMTP_CONFIGURATION =
        new GCDObjectType("5b11e12a-8951-43c2-a3f9-43d98e9c2702", "CmSMTPConfiguration", false);
        
    /**
     * Any constant added below is registered automatically by its constructor. A new rooted
     * collection must be placed after the item type it names, or that item will still be null when
     * the collection is built.
     */
    public static final GCDObjectType CONTENT_CONVERSION_CONFIGURATION =
        new GCDObjectType("eab38ffc-91e2-4085-97c5-1fcbab19d7b2", "CmContentConversionConfiguration", false);
}
