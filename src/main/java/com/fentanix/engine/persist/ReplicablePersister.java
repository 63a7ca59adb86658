/*
 * Adds replication handling to a subscribable persister. Before a create or update it rejects
 * ExternalReplicaIdentities entries that name the same external repository twice, then queues
 * statements for that dependent list and counts them so postExecuteChange can discard their
 * results. prepareReplica works out the object's new and original replication groups, checks that
 * the object store participates, and, when journals may be needed, appends a ReplicaInfo to the
 * list held in the call context's execution values. processReplica is run by the persister whose
 * entry is first in that list; it turns every entry into update, initiate or dereplication journal
 * submissions, inserts them in one batch and clears the list. rollForwardVersion separately asks
 * external participants newly added to a group to roll a version series forward.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.collection.ExternalIdentityList;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.replication.ExternalIdentity;
import com.fentanix.api.replication.ExternalParticipant;
import com.fentanix.api.replication.ExternalRepository;
import com.fentanix.api.replication.Replicable;
import com.fentanix.api.replication.ReplicationParticipant;
import com.fentanix.api.replication.Repository;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.RepositoryImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.replication.ProviderSession;
import com.fentanix.engine.replication.ReplicationGroupCache;
import com.fentanix.engine.replication.ReplicationJournalWriter;
import com.fentanix.engine.replication.provider.ReplicationGroupContext;
import com.fentanix.engine.util.EngineObjectFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * replicaInfoId and numStmts are per instance, so prepareReplica and processReplica must run on
 * the same instance for the id comparison in processReplica to find the owning persister.
 */
public class ReplicablePersister extends SubscribablePersister
{
    // Id of ReplicaInfo object pushed on the stack.
    private Id replicaInfoId = null;

    /**
     * Number of statements the ExternalReplicaIdentities dependent persister added in
     * preExecuteChange; postExecuteChange discards exactly this many results.
     */
    private int numStmts = 0;

    /**
     * Zeroing the count keeps a reused persister from skipping results left over from an earlier
     * change.
     */
    public void reset()
    {
        numStmts = 0;
        super.reset();
    }

    /**
     * Verification runs before super.preExecuteChange, so a duplicate external repository throws
     * before the superclass queues anything.
     */
    protected void preExecuteChange()
    {
        //
        // For create and update, verify ReplicaIdentities list
        if ((executeChangeOp == ExecuteChangeOperation.CREATE) ||
            (executeChangeOp == ExecuteChangeOperation.UPDATE))
        {
            // Delete is excluded, so duplicate checks apply only when identities can be written.
            verifyExternalReplicaIdentities();
        }

        super.preExecuteChange();

        // Snapshot of the queue size; the difference afterwards counts only the dependent list's
        // statements. For example, 4 before and 6 after gives numStmts = 2.
        int currentStmts = stmtList.size();

        //
        // Handle ExternalReplicaIdentities
        //
        DependentPersister persister = new DependentPersister(Constants.Class_ExternalIdentity, this);
        // Any statements added here for the ExternalReplicaIdentities list land in this
        // persister's stmtList after those from super.preExecuteChange.
        persister.preChangeDependentList(Constants.Prop_ExternalReplicaIdentities);

        // Remember how many SQL statement we added.
        numStmts = stmtList.size() - currentStmts;
    }

    protected void postExecuteChange()
    {
        // Superclass results are read first because its statements were queued before the
        // dependent-list statements.
        super.postExecuteChange();

        // Skip the results of the ReplicaIdentities statements; they are ignored.
        for (int i=0; i<numStmts; i++)
        {
            // Each call consumes one result and drops it; reading fewer or more than numStmts
            // would misalign any later result reads.
            stmtList.getNextResult();
        }
    }

    /**
     * Determines if replica journal entries are required for this change, and 
     * if so creates a ReplicaInfo object and pushes it on the stack.
     */
    protected void prepareReplica(ChangeRequest req)
    {
        // Stays null when ReplicationGroup is dirty but resolves to no reference, which means the
        // group is being cleared; the fallback to the original group applies only when the
        // property is not dirty at all.
        Id curGroupId = null;  // Current ReplicationGroup
        Id origGroupId = null;  // Originating ReplicationGroup (the RG prior to this call)

        //
        // Get new ReplicationGroup (if not specified on input object, use the old RG).
        //
        PropertyImpl dirtyGroupProp = (PropertyImpl)obj.getDirtyProperty("ReplicationGroup");
        // A non-null dirty property means the caller set ReplicationGroup in this change, even if
        // the new value is empty.
        if (dirtyGroupProp != null)
        {
            ObjectReferenceBase orb = getResolvedObjectReference(dirtyGroupProp);
            if (orb != null)
            {
                curGroupId = orb.getObjectId();

                // A new group missing from the GCD is an error, while a missing original group
                // below is silently dropped.
                GCDObject rgObj = GCDHelper.getObjectNoError(curGroupId);
                if (rgObj == null)
                {
                    throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                     null,
                                                     ExceptionContext.PERSIST_REPL_GROUP_NOT_FOUND,
                                                     new Object[]{curGroupId});
                }

                // mustParticipate is true and checkSlave false, so the store must belong to the
                // new group, but a slave membership is accepted here. The return value is ignored
                // because a non-participant throws.
                validateParticipant(rgObj, obj, true, false);
            }
        }

        //
        // Get original ReplicationGroup
        //
        if (preloadedObject != null)
        {
            // Without a preloaded object, origGroupId stays null and a set group leads to an
            // initiate.
            PropertyImpl groupProp = (PropertyImpl)preloadedObject.getPropertyWithValueSet("ReplicationGroup");
            if (groupProp != null)
            {
                // Only the value stored before this change is read here, so the original group
                // comes from the preloaded state, not from the dirty object.
                ObjectReferenceBase orb = getResolvedObjectReference(groupProp);
                if (orb != null)
                {
                    origGroupId = orb.getObjectId();

                    GCDObject rgObj = GCDHelper.getObjectNoError(origGroupId);
                    if (rgObj != null)
                    {
                        // Outside a replication batch checkSlave is set, and this throws when this
                        // store is a slave participant, so changes to objects in such a group are rejected.
                        if (!validateParticipant(rgObj, preloadedObject, false,
                                                 !CallState.getCallContext().isInReplicationBatch()))
                        {
                            // When the store is not a participant of the original group, that
                            // group is dropped only if no new group is known yet. With an
                            // unchanged group, curGroupId is still null here, so both ids end up
                            // null and no ReplicaInfo is pushed. When a new group is set, the
                            // original is kept so the move is journaled.
                            if (curGroupId == null)
                            {
                                origGroupId = null;
                            }
                        }
                    }
                    else
                    {
                        // An original group that no longer exists in the GCD is treated as no
                        // original group.
                        origGroupId = null;
                    }
                }
            }
        }

        //
        // If the ReplicationGroup was not changed, the original ReplicationGroup stays current
        //
        if (dirtyGroupProp == null)
        {
            // A store that does not participate in the original group has already had origGroupId
            // cleared above, so an unchanged group then yields no replica work.
            curGroupId = origGroupId;
        }

        // 
        // If replication journals may be required, create a ReplicaInfo object and
        // push it onto the stack.  It will be used during the post-persist processing.
        //
        if (curGroupId != null || origGroupId != null)
        {
            // Filled either from the first stacked entry or from the group ids, before
            // journalEntriesRequired may add participants and the complex flag.
            GroupInfo curGroupInfo = null;
            GroupInfo origGroupInfo = null;
            boolean hasMatch = false;

            // The list is shared by every persister in the same call context, so nested changes
            // add to one list.
            List replicas = CallState.getCallContext().getExecutionValues().getReplicaInfo();
            if ((replicas != null) && !replicas.isEmpty())
            {
                // Reuse the group info of the first entry when the groups match
                ReplicaInfo ri = (ReplicaInfo)replicas.get(0);
                // A match needs both groups of the first entry to be non-null and equal to these
                // ids. An entry whose original group is null never matches, so initiates and
                // dereplications always go through journalEntriesRequired.
                if ((ri.curGI.grpId != null && ri.curGI.grpId.equals(curGroupId)) &&
                    (ri.origGI.grpId != null && ri.origGI.grpId.equals(origGroupId)))
                {
                    hasMatch = true;
                    // The copy constructor shares the first entry's participants list rather than
                    // copying it, which avoids new participant lookups.
                    curGroupInfo = new GroupInfo(ri.curGI);
                    origGroupInfo = new GroupInfo(ri.origGI);
                }
            }

            if (!hasMatch)
            {
                curGroupInfo = new GroupInfo(curGroupId);
                origGroupInfo = new GroupInfo(origGroupId);
            }

            // A matching first entry exists only because journals were required for the same pair
            // of groups, so the check and its GCD lookups are skipped.
            if (hasMatch || 
                journalEntriesRequired(curGroupInfo, origGroupInfo))
            {
                // Create object of class 'ReplicaInfo'.
                replicaInfoId = Id.createId();

                // obj is the changed object, and preloadedObject is its stored state before the
                // change, which becomes origObj for update journals.
                ReplicaInfo ri = new ReplicaInfo(replicaInfoId, curGroupInfo,
                                                 origGroupInfo, obj,
                                                 preloadedObject, req);

                // Appended for later handling by processReplica on the persister that owns the
                // first entry.
                CallState.getCallContext().getExecutionValues().addReplicaInfo(ri);
            }
        }
    }

    /**
     * Populates complex replication participant info, if appropriate, and determines 
     * if journal entries are required for this change.
     */
    private boolean journalEntriesRequired(GroupInfo curGI, GroupInfo origGI)
    {
        // Outside a replication batch the answer is always true, and only participant lists are
        // loaded. isComplex stays false.
        if (!CallState.getCallContext().isInReplicationBatch())
        {
            // Simple replication groups.  Journal entries always required.
            if (curGI.grpId != null)
            {
                curGI.participants = GCDHelper.getReplicationParticipants(curGI.grpId);
            }
            // The original group's participants are loaded only when it differs from the current
            // group. For a same-group update processReplica reads only curGI.participants.
            if (origGI.grpId != null && !origGI.grpId.equals(curGI.grpId))
            {
                origGI.participants = GCDHelper.getReplicationParticipants(origGI.grpId);
            }
            return true;
        }

        // Replication batch.  Journal entries only required if complex replication groups.
        boolean journalsRequired = false;

        if (curGI.grpId != null)
        {
            // The complex-group check is made only inside a batch; non-complex groups leave
            // participants null and never require journals here.
            curGI.isComplex = ReplicationGroupCache.isComplexGroup(curGI.grpId);
            if (curGI.isComplex)
            {
                curGI.participants = getComplexParticipants(curGI.grpId);
                // An empty complex list does not require journals on its own.
                journalsRequired = (curGI.participants != null && curGI.participants.size() > 0);
            }
        }
        // For example, a complex current group with no qualifying participants and a different
        // complex original group with one qualifying participant still returns true.
        if (origGI.grpId != null && (!origGI.grpId.equals(curGI.grpId)))
        {
            origGI.isComplex = ReplicationGroupCache.isComplexGroup(origGI.grpId);
            if (origGI.isComplex)
            {
                origGI.participants = getComplexParticipants(origGI.grpId);
                if (!journalsRequired)
                {
                    journalsRequired = (origGI.participants != null && origGI.participants.size() > 0);
                }
            }
        }

        return journalsRequired;
    }

    /**
     * Builds list of complex participants where journal entries are required.
     */
    private List getComplexParticipants(Id groupId)
    {
        // Determine if replication batch source is an external repository.
        Repository repoSrc = CallState.getCallContext().getReplicationBatchSource();
        // Whether the batch came from an external repository decides which participant kinds
        // qualify below.
        boolean srcIsExternal = repoSrc instanceof ExternalRepository;
        // The cast assumes the batch source is a RepositoryImpl, and its id is compared against
        // participant repository ids.
        Id repoSrcId = ((RepositoryImpl)repoSrc).getObjectReference().getObjectId();

        // Build list of complex participants where we must send journal entries.
        ArrayList complexParticipants = new ArrayList();

        GCDObject rgObj = GCDHelper.getObject(groupId);
        List participants = GCDHelper.getReplicationParticipants(rgObj);
        for (int i = 0; i < participants.size(); i++)
        {
            GCDObject participant = (GCDObject)participants.get(i);
            // External participants qualify when they are not the batch source and their partner
            // is this object store.
            if (participant.getObjectType().equals(GCDObjectType.EXTERNAL_PARTICIPANT))
            {
                // When the source is not external, the first test passes for every external
                // participant, so only the partner check decides.
                if (!srcIsExternal || !(repoSrcId.equals(participant.getIdValue(GCDAttributeId.REPL_PARTICIPANT, 0))))
                {
                    Id partnerId = participant.getIdValue(GCDAttributeId.REPL_PARTNER, 0);
                    // A missing partner id excludes the participant.
                    if (partnerId != null && partnerId.equals(getObjectStoreId()))
                    {
                        complexParticipants.add(participant);
                    }
                }
            }
            else if (srcIsExternal && !getObjectStoreId().equals(participant.getIdValue(GCDAttributeId.REPL_PARTICIPANT, 0)))
            {
                complexParticipants.add(participant);
            }
        }
        return complexParticipants;
    }

    /**
     * Checks whether the object store of the given object is a participant of the
     * replication group.  Throws if it must participate but does not, or if
     * checkSlave is set and it is a slave participant; otherwise returns whether
     * it participates.
     */
    private boolean validateParticipant(GCDObject rgObj,
                                        EngineObjectImpl engObj,
                                        boolean mustParticipate,
                                        boolean checkSlave)
    {
        // Membership is judged by the object store that holds engObj, not by the object itself.
        ObjectReferenceBase orb = engObj.getObjectStoreReference();
        Id osId = orb.getObjectId();

        List parts = GCDHelper.getReplicationParticipants(rgObj);
        // A null result means the store is not in the group's participant list.
        GCDObject part = getParticipant(parts, osId);

        // Returns true for a participant that is not rejected, and false only for a
        // non-participant when participation is optional; every other case throws.
        if (part != null)
        {
            if (checkSlave && isSlaveParticipant(part))
            {
                // The group's display name is used in the message, falling back to its id string.
                String rgName = rgObj.getValue(GCDAttributeId.DISPLAY_NAME, rgObj.getId().toString());

                // The store id string is the fallback name, replaced below when the store's GCD
                // object is found.
                String osName = osId.toString();
                GCDObject osObj = GCDHelper.getObjectNoError(osId);
                if (osObj != null)
                {
                    osName = osObj.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
                }

                throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                 null,
                                                 ExceptionContext.PERSIST_REPL_MODE_NOT_MASTER,
                                                 new Object[]{osName, rgName});
            }
        }
        else if (mustParticipate)
        {
            // Same message naming as the slave case, but for a store that had to participate and
            // does not.
            String rgName = rgObj.getValue(GCDAttributeId.DISPLAY_NAME, rgObj.getId().toString());

            String osName = osId.toString();
            GCDObject osObj = GCDHelper.getObjectNoError(osId);
            if (osObj != null)
            {
                osName = osObj.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
            }

            throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                             null,
                                             ExceptionContext.PERSIST_REPL_OS_NOT_PARTICIPANT,
                                             new Object[]{osName, rgName});
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * Linear search for the first participant whose REPL_PARTICIPANT id equals repositoryId;
     * returns null when none match.
     */
    private GCDObject getParticipant(List participants, Id repositoryId)
    {
        for (int i = 0; i < participants.size(); i++)
        {
            GCDObject participant = (GCDObject) participants.get(i);

            Id repoId = participant.getIdValue(GCDAttributeId.REPL_PARTICIPANT, 0);
            // Calls equals on the participant's stored id, so that value is taken as present.
            if (repoId.equals(repositoryId))
            {
                return (participant);
            }
        }

        return (null);
    }

    /**
     * A participant counts as a slave exactly when its REPLICATION_MODE value is 0.
     */
    private boolean isSlaveParticipant(GCDObject participant)
    {
        int replMode = participant.getIntegerValue(GCDAttributeId.REPLICATION_MODE, 0, 0);
        return (replMode == 0);
    }

    /**
     * Nested persisters that pushed later entries return at the id check, leaving their entries
     * for the owner of the first entry. The owner then writes journals for all entries in one
     * batch.
     */
    protected void processReplica()
    {
        List replicas = CallState.getCallContext().getExecutionValues().getReplicaInfo();
        if ((replicas != null) && !replicas.isEmpty())
        {
            // Only the persister that pushed the first entry processes the stack.
            ReplicaInfo ri = (ReplicaInfo)replicas.get(0);
            // replicaInfoId is set only when this persister pushed an entry, so a persister that
            // pushed none never matches.
            if (!ri.id.equals(replicaInfoId))
            {
                return;
            }

            // The finally block clears the list even when journal writing throws, so stale entries
            // are not processed again or reused by the group match in prepareReplica.
            try
            {
                ArrayList journalList = new ArrayList();

                for (Iterator replicaIter = replicas.iterator(); replicaIter.hasNext();)
                {
                    ri = (ReplicaInfo)replicaIter.next();

                    // Either list may be null when its group is absent or, inside a batch, not
                    // complex.
                    List curParts = ri.curGI.participants;
                    List origParts = ri.origGI.participants;

                    // Both groups set means an update or a move; only one set means a
                    // dereplication or an initiate.
                    if (ri.curGI.grpId != null && ri.origGI.grpId != null)
                    {
                        //
                        // Initiate, update, or dereplication.
                        //
                        if (ri.curGI.grpId.equals(ri.origGI.grpId))
                        {
                            //
                            // Same group - update
                            //
                            ReplicationJournalWriter.submitUpdate(journalList,
                                                                  curParts,
                                                                  ri.curGI.grpId,
                                                                  ri.origObj,
                                                                  ri.changeReq,
                                                                  ri.finalObj,
                                                                  isFinalVersion(ri.finalObj),
                                                                  ri.curGI.isComplex);
                        }
                        else
                        {
                            //
                            // Different group - initiate and dereplication
                            //
                            // Create a copy of the participant list for processing
                            // dereplication replication journals.
                            ArrayList curPartsCopy  = new ArrayList(curParts);
                            // Copies are needed because getCommonParticipants removes entries, and
                            // the original lists may be shared with other entries through the
                            // GroupInfo copy constructor. After the split, origPartsCopy holds
                            // only departing participants and curPartsCopy only new ones.
                            ArrayList origPartsCopy = new ArrayList(origParts);

                            // Build list of common participants
                            List commonParts = getCommonParticipants(curPartsCopy, origPartsCopy);

                            //
                            // Create a dereplication replication journal for the original group.
                            //
                            ReplicationJournalWriter.submitDereplication(journalList, 
                                                                         origPartsCopy,
                                                                         ri.origGI.grpId,
                                                                         ri.finalObj,
                                                                         ri.origGI.isComplex);

                            //
                            // Create a replication journal for the initiated participants.
                            //
                            ReplicationJournalWriter.submitInitiate(journalList, 
                                                                    curPartsCopy,
                                                                    ri.curGI.grpId,
                                                                    ri.changeReq,
                                                                    ri.finalObj,
                                                                    isNewSeries(ri.finalObj),
                                                                    ri.curGI.isComplex);

                            //
                            // Create an update replication journal for the common
                            // repositories that still need to remain in the group
                            //
                            ReplicationJournalWriter.submitUpdate(journalList, 
                                                                  commonParts,
                                                                  ri.curGI.grpId,
                                                                  ri.origObj,
                                                                  ri.changeReq,
                                                                  ri.finalObj,
                                                                  isFinalVersion(ri.finalObj),
                                                                  ri.curGI.isComplex);
                        }
                    }
                    else if (ri.curGI.grpId == null)
                    {
                        //
                        // Dereplication
                        //
                        ReplicationJournalWriter.submitDereplication(journalList,
                                                                     origParts,
                                                                     ri.origGI.grpId,
                                                                     ri.finalObj,
                                                                     ri.origGI.isComplex);
                    }
                    else
                    {
                        //
                        // Initiate
                        //
                        ReplicationJournalWriter.submitInitiate(journalList,
                                                                curParts,
                                                                ri.curGI.grpId,
                                                                ri.changeReq,
                                                                ri.finalObj,
                                                                isNewSeries(ri.finalObj),
                                                                ri.curGI.isComplex);
                    }
                }

                // ri now refers to the last entry walked, so the store of that entry's final
                // object receives the whole batch.
                if (journalList.size() > 0)
                {
                    // Batch insert of all journal entries
                    ReplicationJournalWriter.insertJournalEntryHandles
                                        (ri.finalObj.getObjectStoreReference().getObjectId(),
                                         journalList);
                }
            }
            finally
            {
                //
                // Clear replica info from stack
                //
                CallState.getCallContext().getExecutionValues().clearReplicaInfo();
            }
        }
    }

    /**
     * Non-document objects never start a new series, so initiates for them pass false.
     */
    private boolean isNewSeries(IndependentlyPersistableObjectImpl ipoi)
    {
        boolean newSeries = false;
        if (ipoi instanceof DocumentImpl)
        {
            newSeries = ((DocumentImpl)ipoi).getIsNewSeries();
        }
        return newSeries;
    }

    /**
     * Only documents can report a final version; every other object passes false to submitUpdate.
     */
    private boolean isFinalVersion(IndependentlyPersistableObjectImpl ipoi)
    {
        boolean finalVersion = false;
        if (ipoi instanceof DocumentImpl)
        {
            finalVersion = ((DocumentImpl)ipoi).getIsFinalVersion();
        }
        return finalVersion;
    }

    /**
     * Moves participants present in both lists into the returned list, leaving
     * only the non-common participants in curParts and origParts.
     */
    private static List getCommonParticipants(List curParts, List origParts)
    {
        // Each current participant is matched at most once because of the break. For example, cur
        // [A, B] and orig [B, C] give common [B], with cur left as [A] and orig as [C]. Both input
        // lists must support Iterator.remove.
        List commonParts = new ArrayList();
        for (Iterator curIter = curParts.iterator(); curIter.hasNext();)
        {
            GCDObject curPart = (GCDObject)curIter.next();
            for (Iterator origIter = origParts.iterator(); origIter.hasNext();)
            {
                GCDObject origPart = (GCDObject)origIter.next();
                if (isCommon(curPart, origPart))
                {
                    commonParts.add(curPart);
                    // Remove from remaining lists
                    curIter.remove();
                    origIter.remove();
                    break;
                }
            }
        }
        return commonParts;
    }

    /**
     * Participants are common when they refer to the same repository id, even if they are
     * different GCD objects from different groups.
     */
    private static boolean isCommon(GCDObject curPart, GCDObject origPart)
    {
        Id curRepoId = curPart.getIdValue(GCDAttributeId.REPL_PARTICIPANT, 0);
        Id origRepoId = origPart.getIdValue(GCDAttributeId.REPL_PARTICIPANT, 0);
        return curRepoId.equals(origRepoId);
    }

    /**
     * Update the version series of a foreign replica.
     * @param previousVersion - the previous version of the object to be rolled forward.
     * @param currentVersion - the new version to roll forward to.
     * @param newGroupId - the new replication group id 
     * @param origGroupId - the original replication group id 
     */
    protected static void rollForwardVersion(DocumentImpl previousVersion,
                                             DocumentImpl currentVersion,
                                             Id newGroupId,
                                             Id origGroupId)
    {
        //
        // If we're doing a replication batch, skip this step.
        //
        if (CallState.getCallContext().isInReplicationBatch())
        {
            // Batch changes skip roll-forward entirely.
            return;
        }

        // Runs only when the object moves into a new, non-null group; an unchanged group or a
        // removal does nothing.
        if (newGroupId != null && (!newGroupId.equals(origGroupId)))
        {
            List replParts = GCDHelper.getReplicationParticipants(newGroupId);
            if (origGroupId != null)
            {
                // Remove the participants common to the original group from the new group's list:
                List origReplParts = GCDHelper.getReplicationParticipants(origGroupId);
                ArrayList replPartsCopy  = new ArrayList(replParts);
                ArrayList origReplPartsCopy = new ArrayList(origReplParts);

                // The returned common list is discarded; only the pruning of replPartsCopy
                // matters. For example, new [X, Y] and original [Y] leave [X].
                getCommonParticipants(replPartsCopy, origReplPartsCopy);
                
                // The list which remains in replPartsCopy is now only the newly added participants.
                replParts = replPartsCopy;
            }

            // Get the source ObjectStore
            ObjectStore srcObjStore = getObjectStore(previousVersion);
            
            // Roll forward the version series of the new replica:
            // For each participant in the given replication group, if the participant is an external repository,
            // invoke rollForwardVersion on that repository. 
            for (Iterator iter = replParts.iterator(); iter.hasNext();)
            {
                // Participants that are not external are skipped, so only newly added external
                // repositories roll forward.
                GCDObject part = (GCDObject)iter.next();
                Id repoId = part.getIdValue(GCDAttributeId.REPL_PARTICIPANT, 0);
                
                if (part.getObjectType().equals(GCDObjectType.EXTERNAL_PARTICIPANT))
                {
                    // Create a replication group context
                    ReplicationGroupContext rgc = ReplicationGroupCache.getReplicationGroupContext(newGroupId, repoId);
                    ReplicationParticipant rp = rgc.getParticipant();
                    ProviderSession ps = ProviderSession.getSession(((ExternalParticipant)rp).get_ExternalRepository());
                    try
                    {
                        // Invoke rollForwardVersion on the external participant:
                        ps.rollForwardVersion(srcObjStore, rgc, previousVersion, currentVersion);
                    }
                    finally
                    {
                        // The session is closed even when rollForwardVersion throws.
                        ps.close();
                    }
                }
            }
        }
    }
    
    /**
     * Returns the ObjectStore instance that holds the given object.
     */
    private static ObjectStore getObjectStore(IndependentlyPersistableObject ipo)
    {
        // Builds an ObjectStore instance from the store id in the object's reference.
        Id objectStoreId = EngineObjectFactory.getObjectStoreId((ObjectReferenceBase)ipo.getObjectReference());
        return (ObjectStore)EngineObjectFactory.getInstance("ObjectStore", objectStoreId);
    }

    /**
     * One entry per prepared change. id lets processReplica tell whether this persister pushed the
     * first entry.
     */
    private class ReplicaInfo
    {
        private Id id = null;
        private GroupInfo curGI = null;
        private GroupInfo origGI = null;

        private IndependentlyPersistableObjectImpl finalObj;
        private IndependentlyPersistableObjectImpl origObj;
        private ChangeRequest changeReq;

        ReplicaInfo(Id replicaInfoId,
                    GroupInfo curGrpInfo,
                    GroupInfo origGrpInfo,
                    EngineObjectImpl finalObject,
                    IndependentlyPersistableObjectImpl origObject,
                    ChangeRequest changeRequest)
        {
            id = replicaInfoId;
            curGI = curGrpInfo;
            origGI = origGrpInfo;
            // The cast requires the changed object to be independently persistable; any other
            // engine object fails here.
            finalObj = (IndependentlyPersistableObjectImpl)finalObject;
            origObj = origObject;
            changeReq = changeRequest;
        }
    }

    /**
     * Checks only when the list is dirty. Entries without an ExternalRepository, or whose
     * reference resolves to null, are skipped.
     */
    private void verifyExternalReplicaIdentities()
    {
        if (obj.getDirtyProperty("ExternalReplicaIdentities") != null)
        {
            HashSet exRepos = new HashSet();

            // The cast assumes obj implements Replicable whenever ExternalReplicaIdentities is
            // dirty.
            ExternalIdentityList list = ((Replicable)obj).get_ExternalReplicaIdentities();
            for (int i=0; i<list.size(); i++)
            {
                ExternalIdentity ei = (ExternalIdentity)list.get(i);

                if (ei.getProperties().isPropertyPresent("ExternalRepository"))
                {
                    ObjectReferenceBase orb = PersisterBase.getResolvedObjectReference((PropertyImpl)ei.getProperties().get("ExternalRepository"));

                    // A duplicate is found when HashSet.add returns false, so sameness follows
                    // ObjectReferenceBase equality.
                    if (orb != null && (!exRepos.add(orb)))
                    {
                        // Duplicate external repository not allowed in ExternalReplicaIdentities.
                        String repoClass = orb.getClassIdentity();
                        // A class identity given as an id is turned into the symbolic class name
                        // for the message when class info is found; otherwise the id stays.
                        if (Id.isId(repoClass))
                        {
                            ClassInfo ci = getOSCache().getClassInfoNoError(repoClass);
                            if (ci != null)
                            {
                                repoClass = ci.getSymbolicClassName();
                            }
                        }
                        String repoId = orb.getObjectIdentity();
                        throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED,
                                                         null,
                                                         ExceptionContext.PERSIST_DUPLICATE_EXTERNAL_REPOSITORY,
                                                         new Object[]{repoClass, repoId});
                    }
                }
            }
        }
    }

    /**
     * participants stays null until journalEntriesRequired fills it, and isComplex is set only
     * inside a replication batch.
     */
    private class GroupInfo 
    {
        private Id grpId = null;
        private boolean isComplex = false;
        private List participants = null;

        GroupInfo(Id id)
        {
            grpId = id;
        }

        /**
         * The participants list is shared with the source, not copied, so callers that remove
         * entries must copy it first, as processReplica does.
         */
        GroupInfo(GroupInfo copyGI)
        {
            grpId = copyGI.grpId;
            isComplex = copyGI.isComplex;
            participants = copyGI.participants;
        }
    }
}
