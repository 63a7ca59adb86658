// Replication (run as gcdadmin after objectstore.js; the host started with
// -Dcom.fentanix.replication.AllowNonISGroups=true, since by default a group may only pair one
// object store with one image-services repository, and that system can't be reached here). An
// external repository joins a replication group with the object store OS1; a document created in
// the group is journaled in OS1's replication queue, and OS1's outbound replication dispatcher
// pushes the entries to the repository's provider (the engine's sample provider, which answers a
// pushed document with a new external identity about every second time) and deletes them. OS1's
// inbound dispatcher runs its subtasks, which ask the same provider to pull work (it pulls nothing).
load("examples/lib.js");
var os = store("OS1");

var repo = newGlobal("ExternalRepository", { DisplayName: "Archive" });
host.save(repo);
repo = host.fetch(ObjectFactory.getInstance(new core.GlobalIdentity("ExternalRepository", repo.getObjectId()), null, null).getObjectReference(), filter("DisplayName"));
var osId = host.fetch(os, filter("Id")).getObjectId();
var group = newGlobal("ReplicationGroup", {
  DisplayName: "OS1 and Archive",
  ReplicationParticipants: replaceList([
    dependent("ObjectStoreParticipant", { ObjectStore: new core.GlobalIdentity("ObjectStore", osId), ReplicationMode: int32(-1) }),
    dependent("ExternalParticipant", { ExternalRepository: repo,
      PartnerObjectStore: new core.GlobalIdentity("ObjectStore", osId), ReplicationMode: int32(0) })
  ])
});
host.save(group);
show("replication group", host.fetch(ObjectFactory.getInstance(new core.GlobalIdentity("ReplicationGroup", group.getObjectId()), null, null).getObjectReference(), filter("DisplayName")), "DisplayName");

/** The journal entries in OS1's replication queue (read from its database): operation (0 initiate,
 *  3 group confirmation), status (0 ready, 2 to retry, 3 poisoned), retries. */
function queue(label, quiet) {
  var c = new javax.naming.InitialContext().lookup("java:/jdbc/OS1").getConnection();
  try {
    var rs = c.createStatement().executeQuery("SELECT operation, status, retry_count FROM ReplicationQueue WHERE operation IS NOT NULL ORDER BY seqnum_identity");
    var rows = [];
    while (rs.next())
      rows.push("op " + rs.getInt(1) + " status " + rs.getInt(2) + " retries " + rs.getInt(3));
    if (!quiet)
      print(label + ": " + rows.length + " queue entries" + (rows.length ? " (" + rows.join("; ") + ")" : ""));
    return rows.length;
  } finally {
    c.close();
  }
}

// a document in the group: the journal entry for the repository is written with it
var doc = newIn(new core.GlobalIdentity("ObjectStore", osId), "Document", { DocumentTitle: "Replicated report", ReplicationGroup: new core.GlobalIdentity("ReplicationGroup", group.getObjectId()) });
doc.addPendingAction(new Checkin(null, null));
host.save(doc);
queue("after the document's creation");
// the outbound dispatcher pushes the entries to the repository's provider and deletes them
for (var i = 0; i < 120 && queue("waiting", true) > 0; i++)
  java.lang.Thread.sleep(1000);
queue("after the outbound dispatcher ran");
var d = host.fetch(inStore(os, "Document", doc.getObjectId()).getObjectReference(), filter("DocumentTitle ReplicationGroup ExternalReplicaIdentities ExternalObjectIdentity ExternalRepository"));
show("document", d, "DocumentTitle ReplicationGroup");
var ids = d.getProperties().getObjectValue("ExternalReplicaIdentities");
print("  external replica identities: " + ids.size());
for (var i = 0; i < ids.size(); i++)
  print("  replica in " + ids.get(i).getProperties().getObjectValue("ExternalRepository").getObjectId() + ": " + ids.get(i).getProperties().getStringValue("ExternalObjectIdentity"));

