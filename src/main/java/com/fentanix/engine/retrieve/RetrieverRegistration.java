/*
 * Builds a fixed registry that pairs class names with the retriever classes used for them, kept as
 * two parallel lists that a static initializer fills once when the class is initialized. Position
 * i in the name list belongs to position i in the class list, so callers must read both lists by
 * the same index. Several names share one retriever class, so the class list holds repeated
 * entries while each name appears once. Both getters return the live lists rather than copies, so
 * any change a caller makes is seen by every other caller.
 */
package com.fentanix.engine.retrieve;

import java.util.ArrayList;

public class RetrieverRegistration
{
	/**
	 * Raw list of retriever Class objects, appended in the same order as retrieverNameList. Its
	 * entries are not distinct, because IndependentClassRetriever and ReplicableRetriever each
	 * appear under several names.
	 */
	private static ArrayList retrieverClassList = new ArrayList();
	/**
	 * Raw list of the registered names, one per registerRetrieverClass call; entry i is the name
	 * under which retrieverClassList entry i was registered.
	 */
	private static ArrayList retrieverNameList = new ArrayList();
	
	/**
	 * Runs once during class initialization, after the two list fields above are created and
	 * before any static method here can be called. The lists are therefore full before the getters
	 * can hand them out, and this fill needs no locking. The order of the calls below fixes the
	 * index of every pair.
	 */
	static
	{
		registerRetrieverClass("ComponentRelationship", ComponentRelationshipClassRetriever.class);
		registerRetrieverClass("CustomObject", ContainableClassRetriever.class);
		registerRetrieverClass("ObjectStore", ObjectStoreClassRetriever.class);
		registerRetrieverClass("Versionable", DocumentClassRetriever.class);
		registerRetrieverClass("Folder", FolderClassRetriever.class);
		registerRetrieverClass("Relationship", RCRClassRetriever.class);
		registerRetrieverClass("VersionSeries", VersionSeriesRetriever.class);
		registerRetrieverClass("ClassDescription", ClassDescriptionRetriever.class);
		registerRetrieverClass("ClassDefinition", ClassDefinitionRetriever.class);
		registerRetrieverClass("PropertyTemplate", PropertyTemplateRetriever.class);
		registerRetrieverClass("TableDefinition", TableDefinitionRetriever.class);
        registerRetrieverClass("ChoiceList", CVLRetriever.class);
		// A retriever class may serve several names. For example, StoragePolicy, Link,
		// PublishRequest and several Cm names all map to IndependentClassRetriever, which gives
		// repeated entries in the class list.
		registerRetrieverClass("StoragePolicy", IndependentClassRetriever.class);
		registerRetrieverClass("SecurityPolicy", SecurityPolicyRetriever.class);
		registerRetrieverClass("Event", EventClassRetriever.class);
		registerRetrieverClass("QueueItem", QueueItemRetriever.class);
		registerRetrieverClass("Action", SubscribableClassRetriever.class);
		registerRetrieverClass("ActionConsumer", ActionConsumerRetriever.class);
		registerRetrieverClass("Domain", DomainClassRetriever.class);
		registerRetrieverClass("MarkingSet", MarkingSetClassRetriever.class);
		registerRetrieverClass("Realm", RealmClassRetriever.class);
		registerRetrieverClass("User", UserClassRetriever.class);
		registerRetrieverClass("Group", GroupClassRetriever.class);
		registerRetrieverClass("SecurityPrincipal", SecurityPrincipalRetriever.class);
		registerRetrieverClass("EntireNetwork", EntireNetworkRetriever.class);
        registerRetrieverClass("Annotation", WithContentClassRetriever.class);
        registerRetrieverClass("Link", IndependentClassRetriever.class);
        registerRetrieverClass("StorageArea", StorageAreaRetriever.class);
        registerRetrieverClass("IndexArea", IndexAreaRetriever.class);
        registerRetrieverClass("ServerInstance", ServerInstanceClassRetriever.class);
        registerRetrieverClass("Site", SiteRetriever.class);
        registerRetrieverClass("VerityDomainConfiguration", VerityDomainConfigurationRetriever.class);
        registerRetrieverClass("AddOn", AddOnRetriever.class);
        registerRetrieverClass("VirtualServer", VirtualServerClassRetriever.class);
        registerRetrieverClass("FixedContentDevice", FixedContentDeviceRetriever.class);
        registerRetrieverClass("ContentCacheArea", ContentCacheAreaClassRetriever.class);
        registerRetrieverClass("ContentSearch", ContentSearchRetriever.class);
        registerRetrieverClass("PublishRequest", IndependentClassRetriever.class);
        registerRetrieverClass("IsolatedRegion", IsolatedRegionRetriever.class);
        registerRetrieverClass("PEConnectionPoint", PEConnectionPointRetriever.class);
        registerRetrieverClass("RenditionEngineConnection", RenditionEngineConnectionRetriever.class);
        registerRetrieverClass("IndexJob", IndexJobRetriever.class);
        registerRetrieverClass("ReplicationGroup", ReplicationGroupRetriever.class);
        registerRetrieverClass("ExternalRepository", ExternalRepositoryRetriever.class);
        registerRetrieverClass("ReplicationJournalEntry", ReplicationJournalEntryRetriever.class);
        registerRetrieverClass("ExternalClassDescription", ExternalClassDescriptionRetriever.class);
        registerRetrieverClass("CMODApplicationGroup", CMODApplicationGroupRetriever.class);
        registerRetrieverClass("DITARenditionEngineConnection", DITARenditionEngineConnectionRetriever.class);
        registerRetrieverClass("CmTivoliManagementClass", CmTivoliManagementClassRetriever.class);
        registerRetrieverClass("CmTask", CmTaskRetriever.class);
        registerRetrieverClass("CmTaskRelationship", ReplicableRetriever.class);
        registerRetrieverClass("CmTextSearchServer", CmTextSearchServerRetriever.class);
        registerRetrieverClass("CmTextSearchPartitionProperty", CmTextSearchPartitionPropertyRetriever.class);
        registerRetrieverClass("CmAuditDispositionPolicy", ReplicableRetriever.class);
        registerRetrieverClass("CmAuditProcessingBookmark", SubscribableClassRetriever.class);
        registerRetrieverClass("CmIndexRequest", IndependentClassRetriever.class);
        registerRetrieverClass("CmDatabaseConnection", CmDatabaseConnectionRetriever.class);
        registerRetrieverClass("CmHold", ReplicableRetriever.class);
        registerRetrieverClass("CmHoldRelationship", ReplicableRetriever.class);
        registerRetrieverClass("CmThumbnail", ReplicableRetriever.class);
        registerRetrieverClass("CmThumbnailRequest", IndependentClassRetriever.class);
        registerRetrieverClass("CmSweep", SubscribableClassRetriever.class);
        registerRetrieverClass("CmSweepPolicy", ReplicableRetriever.class);
        registerRetrieverClass("CmSweepRelationship", ReplicableRetriever.class);
        registerRetrieverClass("CmAbstractPersistable", ReplicableRetriever.class);
        registerRetrieverClass("CmAbstractQueueEntry", AbstractQueueEntryRetriever.class);
        registerRetrieverClass("CmAbstractSequential", IndependentClassRetriever.class);
        registerRetrieverClass("CmAbstractSearchResult", IndependentClassRetriever.class);
        registerRetrieverClass("CmRecoveryBin", IndependentClassRetriever.class);
        registerRetrieverClass("CmRecoveryItem", CmRecoveryItemRetriever.class);
        registerRetrieverClass("CmEventExportStore", EventExportStoreRetriever.class);
        registerRetrieverClass("CmTextSearchAffinityGroup", AffinityGroupRetriever.class);
        registerRetrieverClass("CmSweepResult", IndependentClassRetriever.class);
        registerRetrieverClass("CmStorageDevice", StorageDeviceRetriever.class);
        registerRetrieverClass("CmTenant", TenantRetriever.class);
        registerRetrieverClass("CmContentConversionSettings", IndependentClassRetriever.class);
	}
	
	/**
	 * Appends to both lists in one step so their indices stay aligned. Nothing checks whether the
	 * name or class is already present, so registering a name twice would give it two positions.
	 */
	private static void registerRetrieverClass(String className, Class theClass)
	{
		retrieverClassList.add(theClass);
		retrieverNameList.add(className);
	}
	
	/**
	 * Returns the backing list itself, not a copy. Adding to or removing from it through this
	 * reference shifts names out of line with the class list.
	 */
	public static ArrayList getRetrieverNames()
	{
		return retrieverNameList;
	}
	
	/**
	 * Returns the backing class list itself; its entry at a given index is the retriever for the
	 * name at the same index in getRetrieverNames.
	 */
	public static ArrayList getRetrieverClasses()
	{
		return retrieverClassList;
	}
}
