/*
 * Runs replication checks end to end against the shared EngineWorld. group() saves an external
 * repository once per class load, plus a replication group whose participants are OS1 and that
 * repository, and keeps both ids in static fields. Each test then saves a checked-in document
 * assigned to the group. One test counts journal rows in OS1's ReplicationQueue table over JDBC
 * and polls until the count reaches zero or two minutes pass. The other acts as a provider would:
 * it attaches an external identity to the document, saves it through ReplicationUtil, and reads
 * the identity back with a property filter.
 */
package com.fentanix.engine.replication;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Create;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.replication.ExternalParticipant;
import com.fentanix.api.replication.ExternalRepository;
import com.fentanix.api.replication.Replicable;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.engine.EngineWorld;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.replication.provider.ReplicationUtil;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

/**
 * Outbound replication from OS1 to an external repository (the engine's sample provider): a
 * document created in a replication group is journaled, and the object store's outbound
 * replication dispatcher pushes the entries to the provider and removes them from the queue.
 */
public class ReplicationTest {

    static {
        // a group of an object store and a repository that is not an image-services one
        System.setProperty("com.fentanix.replication.AllowNonISGroups", "true");
    }

    /**
     * Both tests share these fields. group() fills them while holding the class lock, and groupId,
     * being assigned last, marks the setup as done.
     */
    private static Id repositoryId;
    private static Id groupId;

    /** The repository "Archive" and the group of OS1 and it, made once. */
    private static synchronized void group(EngineWorld w) throws Exception {
        // groupId is set only after the group has been saved. If the setup fails part way, it
        // stays null and the next call starts again with a new repository id.
        if (groupId != null)
            return;
        repositoryId = Id.createId();
        EngineWorld.save(w.admin, global("ExternalRepository", repositoryId, true, "DisplayName", "Archive"));
        PropertyFilter filter = new PropertyFilter();
        filter.addIncludeProperty(1, null, null, "DisplayName", null);
        // The group refers to a freshly fetched copy of the repository that has DisplayName
        // loaded, not to the object that was just saved.
        EngineObjectImpl repo = EngineWorld.fetch(w.admin,
            global("ExternalRepository", repositoryId, false).getObjectReference(), filter);
        // The participants are dependent objects. They are saved through the group's
        // ReplicationParticipants list; no separate save is made for them.
        EngineObjectImpl osPart = ObjectFactory.getDependentInstance(null, "ObjectStoreParticipant", null, null, null, null);
        osPart.getProperties().putObjectValue("ObjectStore", w.objectStore);
        osPart.getProperties().putValue("ReplicationMode", Integer.valueOf(-1));
        EngineObjectImpl exPart = ObjectFactory.getDependentInstance(null, "ExternalParticipant", null, null, null, null);
        exPart.getProperties().putObjectValue("ExternalRepository", repo);
        // The external participant names OS1 as its partner object store, and each participant
        // gets its own ReplicationMode value.
        exPart.getProperties().putObjectValue("PartnerObjectStore", w.objectStore);
        exPart.getProperties().putValue("ReplicationMode", Integer.valueOf(0));
        SubListImpl parts = new SubListImpl(EngineObjectImpl.class);
        parts.add(osPart);
        parts.add(exPart);
        Id id = Id.createId();
        EngineObjectImpl group = global("ReplicationGroup", id, true, "DisplayName", "OS1 and Archive");
        group.getProperties().putObjectValue("ReplicationParticipants", parts);
        EngineWorld.save(w.admin, group);
        groupId = id;
    }

    /**
     * Builds an object identified by class name and id through GlobalIdentity, with a pending
     * Create action only when create is true. values is read as name/value pairs, so an odd count
     * throws ArrayIndexOutOfBoundsException at the last name.
     */
    private static EngineObjectImpl global(String className, Id id, boolean create, String... values) {
        EngineObjectImpl o = ObjectFactory.getInstance(new GlobalIdentity(className, id), null, null);
        if (create)
            o.addPendingAction(new Create(className, id.toString(), null, null, null, null));
        for (int i = 0; i < values.length; i += 2)
            o.getProperties().putValue(values[i], values[i + 1]);
        return o;
    }

    /**
     * Saving a checked-in document whose ReplicationGroup points at the group is the step each
     * test relies on to produce journal entries.
     */
    private static EngineObjectImpl newDocumentInGroup(EngineWorld w) throws Exception {
        EngineObjectImpl doc = w.newObject("Document");
        doc.getProperties().putValue("DocumentTitle", "Replicated report");
        doc.getProperties().putObjectValue("ReplicationGroup", new GlobalIdentity("ReplicationGroup", groupId));
        doc.addPendingAction(new Checkin(null, null));
        EngineWorld.save(w.admin, doc);
        return doc;
    }

    /** The number of journal entries of OS1's replication queue (the lock rows have no operation). */
    private static int journalEntries(String where) throws Exception {
        // The data source is looked up by JNDI under the object store's name, so the count reads
        // the same database the engine writes its queue to.
        DataSource ds = (DataSource) new InitialContext().lookup("java:/jdbc/" + EngineWorld.OBJECT_STORE);
        try (Connection c = ds.getConnection();
             ResultSet rs = c.createStatement().executeQuery(
                 "SELECT COUNT(*) FROM ReplicationQueue WHERE operation IS NOT NULL" + where)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    public void aDocumentOfTheGroupIsJournaledAndPushedByTheOutboundDispatcher() throws Exception {
        EngineWorld w = EngineWorld.get();
        group(w);
        newDocumentInGroup(w);
        // Entries must exist right after the save. The loop below then polls every 500 ms for up
        // to 120000 ms, and the final assertion fails if the queue is still not empty.
        assertTrue(journalEntries("") > 0);
        long end = System.currentTimeMillis() + 120000;
        while (journalEntries("") > 0 && System.currentTimeMillis() < end)
            Thread.sleep(500);
        assertEquals(0, journalEntries(""));
    }

    @Test
    public void anExternalIdentityOfTheGroupsRepositoryIsSavedOnTheObject() throws Exception {
        EngineWorld w = EngineWorld.get();
        group(w);
        EngineObjectImpl doc = newDocumentInGroup(w);
        // as a provider answers a pushed entry: the repository as the replication group cache holds it
        RuntimeException[] errors = (RuntimeException[]) CallState.doAsSystem(() -> {
            CallState.getCallContext().setSecurityCheckingDisabled(true);
            // The repository comes from the replication group cache for the pair (groupId,
            // repositoryId), not from the object saved in group().
            ExternalRepository repo = ((ExternalParticipant) ReplicationGroupCache
                .getReplicationGroupContext(groupId, repositoryId).getParticipant()).get_ExternalRepository();
            ObjectStore os = Factory.ObjectStore.fetchInstance(CallState.getCallContext().getDomain(),
                w.objectStore.getObjectId(), null);
            // The document is fetched again through the public ObjectStore API, so it can be used
            // as a Replicable in the batch.
            Replicable r = (Replicable) os.getObject("Document", doc.getObjectId().toString());
            ReplicationUtil.addExternalIdentity(r, repo, "archive-1", null);
            return ReplicationUtil.saveReplicationBatch(repo, new IndependentlyPersistableObject[] { r },
                RefreshMode.NO_REFRESH, true);
        });
        // The batch holds one object, so a null first entry means it was saved without error.
        assertNull(errors[0]);
        PropertyFilter filter = new PropertyFilter();
        // The filter names the list property and its nested ExternalObjectIdentity, so the
        // identity's value comes back in the same fetch.
        filter.addIncludeProperty(1, null, null, "ExternalReplicaIdentities ExternalObjectIdentity", null);
        ListImpl ids = (ListImpl) EngineWorld.fetch(w.admin, doc.getObjectReference(), filter)
            .getProperties().getObjectValue("ExternalReplicaIdentities");
        // Exactly one identity must be attached, and it must carry the value that was given to
        // addExternalIdentity.
        assertEquals(1, ids.size());
        assertEquals("archive-1", ((EngineObjectImpl) ids.get(0)).getProperties().getStringValue("ExternalObjectIdentity"));
    }
}
