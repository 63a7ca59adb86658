/*
 * Builds, once at class initialization, a fixed table that pairs base class names with the
 * persister classes that handle them. The table is held as two parallel lists: the name at index i
 * goes with the persister class at index i. The static block fills both lists through
 * registerPersisterClass, which appends to each in one call so the indexes stay aligned. The two
 * getters hand out the lists themselves. One persister class can serve many names, so the
 * persister list holds repeats.
 */
package com.fentanix.engine.persist;

import java.util.ArrayList;

/**
 * Class that registers base classes with their persisters. 
 *
 */
public class PersisterRegistration
{
    /**
     * Base class names in registration order. Position is the only link to the matching persister,
     * so any entry added here without a matching entry in persisterClasses shifts every later
     * pairing. Names are stored exactly as written, with no case folding or duplicate check.
     */
    private static ArrayList baseClassNames = new ArrayList();
    /**
     * Persister classes, index-aligned with baseClassNames. The raw list holds Class objects, and
     * the same class may appear at several indexes.
     */
    private static ArrayList persisterClasses = new ArrayList();

    static {
        // Order in this block fixes each pair's index. Several names deliberately share a
        // persister. For example, AsyncUpgradeQueueItem, DocumentClassificationQueueItem,
        // EventQueueItem and SecurityPropagationQueueItem all map to QueueItemPersister, and Link
        // and CmAuditProcessingBookmark both map to SubscribablePersister.
        registerPersisterClass("Annotation", WithContentPersister.class);
        registerPersisterClass("AsyncUpgradeQueueItem", QueueItemPersister.class);
        registerPersisterClass("ChoiceList", CVLPersister.class);
        registerPersisterClass("ClassDefinition", ClassDefinitionPersister.class);
        registerPersisterClass("ComponentRelationship", ComponentRelationshipPersister.class);
        registerPersisterClass("ContentCacheArea", ContentCacheAreaPersister.class);
        registerPersisterClass("CustomObject", ContainablePersister.class);
        registerPersisterClass("Document", VersionablePersister.class);
        registerPersisterClass("DocumentClassificationAction", DocumentClassificationActionPersister.class);
        registerPersisterClass("DocumentClassificationQueueItem", QueueItemPersister.class);
        registerPersisterClass("Action", ActionPersister.class);
        registerPersisterClass("DocumentLifecyclePolicy", DocumentLifecyclePolicyPersister.class);
        registerPersisterClass("Domain", DomainPersister.class);
        registerPersisterClass("DynamicReferentialContainmentRelationship", DynamicRCRPersister.class);
        registerPersisterClass("Event", EventPersister.class);
        registerPersisterClass("EventQueueItem", QueueItemPersister.class);
        registerPersisterClass("SecurityPropagationQueueItem", QueueItemPersister.class);
        registerPersisterClass("FixedContentdevice", FixedContentDevicePersister.class);
        registerPersisterClass("Folder", FolderPersister.class);
        registerPersisterClass("Link", SubscribablePersister.class);
        registerPersisterClass("MarkingSet", MarkingSetPersister.class);
        registerPersisterClass("ObjectStore", ObjectStorePersister.class);
        registerPersisterClass("PropertyTemplate", PropertyTemplatePersister.class);
        registerPersisterClass("PublishRequest", PublishRequestPersister.class);
        registerPersisterClass("ReferentialContainmentRelationship", RCRPersister.class);
        registerPersisterClass("SecurityPolicy", SecurityPolicyPersister.class);
        registerPersisterClass("ServerInstance", ServerInstancePersister.class);
        registerPersisterClass("Site", SitePersister.class);
        registerPersisterClass("StorageArea", StorageAreaPersister.class);
        registerPersisterClass("StoragePolicy", StoragePolicyPersister.class);
        registerPersisterClass("Subscription", SubscriptionPersister.class);
        registerPersisterClass("TableDefinition", TableDefinitionPersister.class);
        registerPersisterClass("VerityDomainConfiguration", VerityDomainConfigurationPersister.class);
        registerPersisterClass("VerityIndexArea", VerityIndexAreaPersister.class);
        registerPersisterClass("VersionSeries", VersionSeriesPersister.class);
        registerPersisterClass("VirtualServer", VirtualServerPersister.class);

        // The registrations continue in the same flat list. There is no grouping or priority
        // between the entries above and below; only their position matters.
        registerPersisterClass("AddOn", AddOnPersister.class);
        registerPersisterClass("IsolatedRegion", IsolatedRegionPersister.class);
        registerPersisterClass("PEConnectionPoint", PEConnectionPointPersister.class);
        registerPersisterClass("CodeModule", CodeModulePersister.class);
        registerPersisterClass("RenditionEngineConnection",RenditionEngineConnectionPersister.class);
        registerPersisterClass("IndexJob",IndexJobPersister.class);
        registerPersisterClass("ReplicationGroup", ReplicationGroupPersister.class);
        registerPersisterClass("ExternalRepository", ExternalRepositoryPersister.class);
        registerPersisterClass("ReplicationJournalEntry", ReplicationJournalEntryPersister.class);
        registerPersisterClass("CMODApplicationGroup", CMODApplicationGroupPersister.class);
        registerPersisterClass("DITARenditionEngineConnection", DITARenditionEngineConnectionPersister.class);
        
        //TextSearchServer
        registerPersisterClass("CmTextSearchServer", CmTextSearchServerPersister.class); 
        //Task
        registerPersisterClass("CmTask", CmTaskPersister.class);  
        //Task Relationship
        registerPersisterClass("CmTaskRelationship", CmTaskRelationshipPersister.class);
        //TextSearchIndexArea
        registerPersisterClass("CmTextSearchIndexArea", CmTextSearchIndexAreaPersister.class);
        //AuditDispositionPolicy
        registerPersisterClass("CmAuditDispositionPolicy", CmAuditDispositionPolicyPersister.class);  
        //AuditProcessingBookmark
        registerPersisterClass("CmAuditProcessingBookmark", SubscribablePersister.class);
        //TextSearchPartitionProperty
        registerPersisterClass("CmTextSearchPartitionProperty", CmTextSearchPartitionPropertyPersister.class);
        //IndexRequest
        registerPersisterClass("CmIndexRequest", CmIndexRequestPersister.class);
        //DatabaseConnection
        registerPersisterClass("CmDatabaseConnection", CmDatabaseConnectionPersister.class);
        //Hold
        registerPersisterClass("CmHold", HoldPersister.class);
        //HoldRelationship
        registerPersisterClass("CmHoldRelationship", HoldRelationshipPersister.class);
        //Thumbnail
        registerPersisterClass("CmThumbnail", ThumbnailPersister.class);
        //ThumbnailRequest
        registerPersisterClass("CmThumbnailRequest", ThumbnailRequestPersister.class);
        //ThumbnailGenerationJob
        registerPersisterClass("CmThumbnailGenerationJob", SweepJobPersister.class);
        //ThumbnailRequestSweep
        registerPersisterClass("CmThumbnailRequestSweep", QueueSweepPersister.class);
        //ThumbnailGenerationSubscription
        registerPersisterClass("CmThumbnailGenerationSubscription", SubscriptionPersister.class);
        //CmPolicyControlledSweep
        registerPersisterClass("CmPolicyControlledSweep", PolicyControlledSweepPersister.class);
        //CmDisposalPolicy
        registerPersisterClass("CmDisposalPolicy", SweepPolicyPersister.class);
        //CmRetentionUpdatePolicy
        registerPersisterClass("CmRetentionUpdatePolicy", SweepPolicyPersister.class);
        //CmSweepRelationship
        registerPersisterClass("CmSweepRelationship", SweepRelationshipPersister.class);
        //CmBulkMoveContentJob
        registerPersisterClass("CmBulkMoveContentJob", BulkMoveContentJobPersister.class);
        //CmAbstractPersistable
        registerPersisterClass("CmAbstractPersistable", ReplicablePersister.class);
        //CmAbstractQueueEntry
        registerPersisterClass("CmAbstractQueueEntry", AbstractQueueEntryPersister.class);
        //CmAbstractSearchResult
        registerPersisterClass("CmAbstractSearchResult", AbstractSearchResultPersister.class);
        //CmAbstractSequential
        registerPersisterClass("CmAbstractSequential", AbstractSequentialPersister.class);
        //CmCustomQueueSweep
        registerPersisterClass("CmCustomQueueSweep", QueueSweepPersister.class);
        //CmCustomSweepJob
        registerPersisterClass("CmCustomSweepJob", SweepJobPersister.class);
        //CmRetentionUpdateJob
        registerPersisterClass("CmRetentionUpdateJob", RetentionUpdateJobPersister.class);
        //CmContentMigrationPolicy
        registerPersisterClass("CmContentMigrationPolicy", SweepPolicyPersister.class);
        //CmCustomSweepPolicy
        registerPersisterClass("CmCustomSweepPolicy", SweepPolicyPersister.class);
        //CmRecoveryBin
        registerPersisterClass("CmRecoveryBin", IndependentPersister.class);
        //CmRecoveryItem
        registerPersisterClass("CmRecoveryItem", CmRecoveryItemPersister.class);
        //CmEventExportStore
        registerPersisterClass("CmEventExportStore", EventExportStorePersister.class);
        //CmTextSearchAffinityGroup
        registerPersisterClass("CmTextSearchAffinityGroup", AffinityGroupPersister.class);
        //CmPolicySweepResult
        registerPersisterClass("CmPolicySweepResult", IndependentPersister.class);
        //CmJobSweepResult
        registerPersisterClass("CmJobSweepResult", IndependentPersister.class);
        //CmBackgroundSearch
        registerPersisterClass("CmBackgroundSearch", BackgroundSearchPersister.class);
        //CmStorageDevice
        registerPersisterClass("CmStorageDevice", StorageDevicePersister.class);
        //CmTenant
        registerPersisterClass("CmTenant", TenantPersister.class);
        //Content cleanup
        registerPersisterClass("CmContentBackoutQueueSweep", QueueSweepPersister.class);
        // CmContentBackoutQueueSweep, CmContentDeletionQueueSweep, CmContentReplicationQueueSweep,
        // CmThumbnailRequestSweep and CmCustomQueueSweep all reuse QueueSweepPersister. Likewise,
        // the policy names CmDisposalPolicy, CmRetentionUpdatePolicy, CmContentMigrationPolicy and
        // CmCustomSweepPolicy share SweepPolicyPersister.
        registerPersisterClass("CmContentDeletionQueueSweep", QueueSweepPersister.class);
        // Content replication queue sweep
        registerPersisterClass("CmContentReplicationQueueSweep", QueueSweepPersister.class);
        //Content conversion
        registerPersisterClass("CmContentConversionSettings", IndependentPersister.class);
    }
    
    /**
     * Appends one pair to both lists in the same call, which is what keeps the indexes aligned.
     * Being private, it is reachable only from the static block, so the table is complete once the
     * class has initialized.
     */
    private static void registerPersisterClass(String baseClassName, Class persisterClass)
    {
        // Name first, then persister. Both adds must always happen together.
        baseClassNames.add(baseClassName);
        persisterClasses.add(persisterClass);
    }
    
    /**
     * Returns the live list, not a copy, so a caller that changes it changes the table for every
     * other user and can break the index pairing with persisterClasses.
     */
    public static ArrayList getBaseClassNames()
    {
        return baseClassNames;
    }
    
    /**
     * Also the live list. Read it index by index together with getBaseClassNames to recover each
     * name and persister pair.
     */
    public static ArrayList getPersisterClasses()
    {
        return persisterClasses;
    }

}
