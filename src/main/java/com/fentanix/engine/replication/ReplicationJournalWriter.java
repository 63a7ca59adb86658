package com.fentanix.engine.replication;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.replication.ExternalParticipant;
import com.fentanix.api.replication.ObjectStoreParticipant;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.ObjectStoreParticipantImpl;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.replication.provider.ReplicationGroupContext;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Writes replication journal entries into the ReplicationQueue table of an object store, where the
 * OutboundReplicationSubtask for each destination leases them and hands them to an
 * OutboundReplicationExecutor.
 * <p>
 * For a change to a replicated object, the provider of each external participant of the group is
 * asked for the data to journal. Only an external participant whose partner is the object's own
 * object store gets an entry; the providers of the other external participants are only asked
 * whether they veto the change. Object store participants get no entry: no provider builds the
 * data for them.
 * <p>
 * The submit methods collect entries in a list; insertJournalEntryHandles writes them.
 */
public class ReplicationJournalWriter
{
    private static Logger logger = Logger.getLogger(ReplicationJournalWriter.class, SubSystem.Replication);

    /** Operation codes of journal entries, as OutboundReplicationExecutor reads them */
    public static final int OP_INITIATE = 0;
    public static final int OP_UPDATE = 1;
    public static final int OP_DEREPLICATE = 2;
    public static final int OP_GROUP_CONFIRMATION = 3;
    public static final int OP_CLASS_MAPPING_CONFIRMATION = 4;

    private static final String REPLICATION_QUEUE_TABLE = "ReplicationQueue";

    private ReplicationJournalWriter()
    {
    }

    /**
     * One journal entry waiting to be written.
     */
    private static class JournalEntry
    {
        Id destinationId;
        Id groupId;
        int operation;
        Serializable data;
        Id sourceObjectId;
        Id sourceClassId;
        Id exclusionId;
    }

    /**
     * Collects the entries for an object that joins the group.
     */
    public static void submitInitiate(ArrayList journalList, List participants, Id groupId,
            ChangeRequest changeRequest, IndependentlyPersistableObjectImpl finalObj, boolean newSeries,
            boolean isComplex)
    {
        submit(journalList, participants, groupId, OP_INITIATE, null, changeRequest, finalObj, newSeries, isComplex);
    }

    /**
     * Collects the entries for a change to an object of the group.
     */
    public static void submitUpdate(ArrayList journalList, List participants, Id groupId,
            IndependentlyPersistableObjectImpl initialObj, ChangeRequest changeRequest,
            IndependentlyPersistableObjectImpl finalObj, boolean finalVersion, boolean isComplex)
    {
        submit(journalList, participants, groupId, OP_UPDATE, initialObj, changeRequest, finalObj, finalVersion, isComplex);
    }

    /**
     * Collects the entries for an object that leaves the group, or is deleted.
     */
    public static void submitDereplication(ArrayList journalList, List participants, Id groupId,
            IndependentlyPersistableObjectImpl finalObj, boolean isComplex)
    {
        submit(journalList, participants, groupId, OP_DEREPLICATE, null, null, finalObj, false, isComplex);
    }

    /**
     * Asks the provider of each external participant for the data of the change.
     * 
     * @param participants GCD participant objects of the group; null means none
     * @param flag newSeries for an initiate, finalVersion for an update
     * @param isComplex true for a complex group, whose participant list is already limited to the
     *        participants this object store sends to, so no veto-only calls are made
     */
    private static void submit(ArrayList journalList, List participants, Id groupId, int operation,
            IndependentlyPersistableObjectImpl initialObj, ChangeRequest changeRequest,
            IndependentlyPersistableObjectImpl finalObj, boolean flag, boolean isComplex)
    {
        if (participants == null || participants.isEmpty())
        {
            return;
        }

        Id srcObjStoreId = finalObj.getObjectStoreReference().getObjectId();
        ObjectStore srcObjStore = (ObjectStore)EngineObjectFactory.getInstance("ObjectStore", srcObjStoreId);

        for (Iterator it = participants.iterator(); it.hasNext();)
        {
            GCDObject part = (GCDObject)it.next();
            Id repoId = part.getIdValue(GCDAttributeId.REPL_PARTICIPANT, 0);
            if (srcObjStoreId.equals(repoId) || !GCDObjectType.EXTERNAL_PARTICIPANT.equals(part.getObjectType()))
            {
                continue;
            }

            boolean vetoOnly = !srcObjStoreId.equals(part.getIdValue(GCDAttributeId.REPL_PARTNER, 0));
            if (vetoOnly && isComplex)
            {
                continue;
            }

            ReplicationGroupContext rgc = ReplicationGroupCache.getReplicationGroupContext(groupId, repoId);
            if (rgc == null)
            {
                logger.warn("No replication group context for repository " + repoId + " in group " + groupId
                        + "; no journal entry written");
                continue;
            }

            ProviderSession sess = ReplicationGroupCache.getProviderSession(rgc);
            Serializable data;
            try
            {
                switch (operation)
                {
                    case OP_INITIATE:
                        data = sess.getInitiateData(srcObjStore, rgc, vetoOnly, changeRequest, finalObj, flag);
                        break;
                    case OP_UPDATE:
                        data = sess.getUpdateData(srcObjStore, rgc, vetoOnly, initialObj, changeRequest, finalObj, flag);
                        break;
                    default:
                        data = sess.getDereplicateData(srcObjStore, rgc, vetoOnly, finalObj);
                        break;
                }
            }
            finally
            {
                sess.close();
            }

            if (!vetoOnly && data != null)
            {
                JournalEntry entry = new JournalEntry();
                entry.destinationId = repoId;
                entry.groupId = groupId;
                entry.operation = operation;
                entry.data = data;
                entry.sourceObjectId = finalObj.getObjectId();
                entry.sourceClassId = getClassId(srcObjStoreId, finalObj);
                // Entries of one object go out one after the other.
                entry.exclusionId = finalObj.getObjectId();
                journalList.add(entry);
            }
        }
    }

    /**
     * Collects the entry that hands a class mapping confirmation to the repository's provider once
     * the class change is committed.
     * 
     * @param obj the class definition whose mapping changed
     */
    public static void submitClassMappingConfirmation(List journalList, IndependentlyPersistableObject obj,
            Id repoId, Serializable confirmObj)
    {
        EngineObjectImpl eo = (EngineObjectImpl)obj;
        JournalEntry entry = new JournalEntry();
        entry.destinationId = repoId;
        entry.groupId = Id.ZERO_ID;
        entry.operation = OP_CLASS_MAPPING_CONFIRMATION;
        entry.data = confirmObj;
        entry.sourceObjectId = eo.getObjectId();
        entry.sourceClassId = getClassId(eo.getObjectStoreReference().getObjectId(), eo);
        entry.exclusionId = eo.getObjectId();
        journalList.add(entry);
    }

    /**
     * Writes at once the entry that hands a group change confirmation to the provider of the
     * context's participant once the change is committed. The entry goes to the queue of the
     * participant's partner object store; without a partner it cannot be journaled.
     */
    public static void writeGroupConfirmation(ReplicationGroupContext rgc, Serializable confirmObj)
    {
        ObjectStoreParticipant partner = rgc.getPartnerParticipant();
        Id groupId = rgc.getReplicationGroup().get_Id();
        Id repoId = ((ExternalParticipant)rgc.getParticipant()).get_ExternalRepository().get_Id();
        if (partner == null)
        {
            logger.warn("No partner object store for repository " + repoId + " in group " + groupId
                    + "; group change confirmation not journaled");
            return;
        }
        ObjectReferenceBase osRef = (ObjectReferenceBase)((ObjectStoreParticipantImpl)partner)
                .getPropertiesImpl().getInstanceValue("ObjectStore");

        JournalEntry entry = new JournalEntry();
        entry.destinationId = repoId;
        entry.groupId = groupId;
        entry.operation = OP_GROUP_CONFIRMATION;
        entry.data = confirmObj;
        entry.sourceObjectId = groupId;
        entry.exclusionId = groupId;

        ArrayList list = new ArrayList(1);
        list.add(entry);
        insertJournalEntryHandles(osRef.getObjectId(), list);
    }

    /**
     * Writes the collected entries into the object store's ReplicationQueue, within the current
     * transaction, and tells the outbound dispatcher of the object store about them.
     */
    public static void insertJournalEntryHandles(Id objectStoreId, ArrayList journalList)
    {
        if (journalList == null || journalList.isEmpty())
        {
            return;
        }

        DBContext dbcon = CallState.getCallContext().getDBContext(objectStoreId);
        for (Iterator it = journalList.iterator(); it.hasNext();)
        {
            JournalEntry entry = (JournalEntry)it.next();
            DBStatementInsert stmt = new DBStatementInsert(dbcon);
            try
            {
                stmt.setTableName(REPLICATION_QUEUE_TABLE);
                stmt.addInsertValue("object_id", Id.createId());
                stmt.addInsertValue("object_class_id", Constants.Class_ReplicationJournalEntry);
                stmt.addInsertValue("security_id", ObjectStoreCache.zeroId);
                stmt.addInsertValue("epoch_id", Integer.valueOf(1));
                stmt.addInsertValue("create_date", new Date());
                stmt.addInsertValue("destination_id", entry.destinationId);
                stmt.addInsertValue("replication_group_id", entry.groupId);
                stmt.addInsertValue("operation", Integer.valueOf(entry.operation));
                stmt.addInsertValue("serialized_data", serialize(entry.data));
                stmt.addInsertValue("status", Integer.valueOf(0));
                stmt.addInsertValue("retry_count", Integer.valueOf(0));
                stmt.addInsertValue("lease_count", Integer.valueOf(0));
                stmt.addInsertValue("source_object_id", entry.sourceObjectId);
                if (entry.sourceClassId != null)
                {
                    stmt.addInsertValue("source_object_id_class", entry.sourceClassId);
                }
                stmt.addInsertValue("exclusion_id", entry.exclusionId);
                // database types that take the sequence number from a sequence object
                switch (dbcon.getDBType().getValue())
                {
                    case 2:
                        stmt.addInsertOrUpdateExpr("seqnum_identity",
                                stmt.getQualifiedDBObjectName("ReplSequence") + ".NEXTVAL");
                        break;
                    case 3:
                        stmt.addInsertOrUpdateExpr("seqnum_identity",
                                "NEXTVAL FOR " + stmt.getQualifiedDBObjectName("ReplSequence"));
                        break;
                    default:
                        break;
                }
                // ready at once
                stmt.addInsertOrUpdateExpr("held_until_date", dbcon.getCurrentUTCDateFunction());
                stmt.executeCount();
            }
            finally
            {
                stmt.close();
            }

            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Journaled operation " + entry.operation + " of object " + entry.sourceObjectId
                        + " for " + entry.destinationId);
            }
        }

        OutboundReplicationDispatcher.notifyNewJournalEntries(objectStoreId);
    }

    private static byte[] serialize(Serializable data)
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(data);
            oos.close();
            return bos.toByteArray();
        }
        catch (IOException e)
        {
            throw new EngineRuntimeException(e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
    }

    /**
     * @return the id of the object's class in its object store, or null when the class is unknown
     */
    private static Id getClassId(Id objectStoreId, EngineObjectImpl obj)
    {
        ClassInfo ci = ObjectStoreCache.getObjectStoreCache(objectStoreId).getClassInfoNoError(obj.getClassName());
        return (ci == null) ? null : ci.getClassId();
    }
}
