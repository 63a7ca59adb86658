package com.fentanix.engine.replication.provider;

import com.fentanix.api.constants.ReplicationDirection;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.Versionable;
import com.fentanix.api.replication.ExternalRepository;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.transport.ChangeRequest;

import java.io.Serializable;

/**
 * Plug-in interface of a replication provider, the part that talks to one kind of external
 * repository. The server creates one through ReplicationProviderManifest for each external
 * repository and reaches it through ProviderSession.
 */
public interface ReplicationProvider
{
    /**
     * Prepares the provider for the given repository.
     */
    void initialize(ExternalRepository repo, int maxInboundWorkers, int maxOutboundWorkers, int inboundBatchSize);

    /**
     * Releases what the provider holds.
     */
    void close();

    /**
     * Checks the repository's configuration; throws when it is not usable.
     */
    void validateConfiguration(ExternalRepository repo);

    /**
     * @return the value of the given capability, 0 when not supported
     */
    int getCapability(int capability);

    /**
     * Lists up to maxItems classes following the class continueFrom (or from the start when
     * null); null when there are no more.
     */
    ExternalClassInfo[] enumerateClasses(String continueFrom, int maxItems);

    ExternalClassInfo getClassInfo(String classIdentity);

    ExternalPropertyInfo[] listProperties(String classIdentity);

    /**
     * The following three return a confirmation object that is journaled and handed to
     * confirmGroupChange once the change is committed, or null.
     */
    Serializable joinGroup(ReplicationGroupContext groupCtx);

    Serializable updateGroup(ReplicationGroupContext groupCtx, boolean partDirty);

    Serializable leaveGroup(ReplicationGroupContext groupCtx, boolean deleteGroup);

    void confirmGroupChange(Serializable confirmationObject);

    /**
     * The following three return a confirmation object that is journaled and handed to
     * confirmClassMappingChange once the change is committed, or null.
     */
    Serializable addClassMapping(Id objStoreId, String classSymbolicName, String externalClassIdentity,
            ReplicationDirection direction);

    Serializable updateClassMapping(Id objStoreId, String classSymbolicName, String externalClassIdentity,
            ReplicationDirection direction);

    Serializable removeClassMapping(Id objStoreId, String classSymbolicName, String externalClassIdentity,
            ReplicationDirection direction);

    void confirmClassMappingChange(Id objStoreId, Serializable confirmationObject);

    /**
     * The following three may veto a change by throwing. Unless vetoOnly is set, they return the
     * data to journal for the change, or null when nothing needs to be pushed.
     */
    Serializable getInitiateData(ObjectStore srcObjStore, ReplicationGroupContext groupCtx, boolean vetoOnly,
            ChangeRequest changeRequest, IndependentlyPersistableObject finalObj, boolean newSeries);

    Serializable getUpdateData(ObjectStore srcObjStore, ReplicationGroupContext groupCtx, boolean vetoOnly,
            IndependentlyPersistableObject initialObj, ChangeRequest changeRequest,
            IndependentlyPersistableObject finalObj, boolean finalVersion);

    Serializable getDereplicateData(ObjectStore srcObjStore, ReplicationGroupContext groupCtx, boolean vetoOnly,
            IndependentlyPersistableObject finalObj);

    /**
     * Pushes journaled work to the external repository. Element i of the result answers
     * workItems[i]: null for success, an Exception for a failure (a ReplicaPoisonException when
     * the item can never succeed), or a Replicable or ExternalIdentity carrying a new external
     * identity of the source object.
     */
    Object[] pushWork(ObjectStore srcObjStore, ReplicationWorkItem[] workItems);

    void rollForwardVersion(ObjectStore srcObjStore, ReplicationGroupContext groupCtx,
            Versionable previousVersion, Versionable nextVersion);

    /**
     * Pulls changes from the external repository into destObjStore.
     * @return true when more work may be waiting
     */
    boolean pullWork(ObjectStore destObjStore, ReplicationGroupContext groupCtx, int workerIndex);
}
