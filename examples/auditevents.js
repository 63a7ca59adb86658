// Auditing of the engine's own events on the object store OS1 (after objectstore.js), as gcdadmin:
// auditing is switched on for OS1 and Document is given an audit definition (success) for each of
// thirteen event classes; two documents, Ledger and Atlas, are created with a check-in, updated,
// given a permission, fetched, checked out, their reservations checked in (Ledger's as a minor
// version), locked (with a timeout) and unlocked; Ledger, which has a lifecycle policy, is promoted
// to its next state (ChangeState) and its minor version promoted and demoted; both are frozen and
// Atlas is deleted. A lock without a timeout is still refused. The audit entries of the documents'
// versions are counted per event class, and Document's audit definitions are set back to the list
// found at the start, with one replace. The counts take only this run's documents, so the script
// runs any number of times.
load("examples/lib.js");
load("examples/events-lib.js");
var os = store("OS1");
var C = Packages.com.fentanix.apiimpl.constants.Constants;
var Lock = Packages.com.fentanix.api.action.Lock;
var Unlock = Packages.com.fentanix.api.action.Unlock;
var Freeze = Packages.com.fentanix.api.action.Freeze;
var PromoteVersion = Packages.com.fentanix.api.action.PromoteVersion;
var DemoteVersion = Packages.com.fentanix.api.action.DemoteVersion;
var ChangeState = Packages.com.fentanix.api.action.ChangeState;
var Flags = Packages.com.fentanix.api.constants.LifecycleChangeFlags;
var EVENTS = ["CreationEvent", "UpdateEvent", "UpdateSecurityEvent", "CheckoutEvent", "CheckinEvent", "LockEvent", "UnlockEvent",
  "FreezeEvent", "PromoteVersionEvent", "DemoteVersionEvent", "DeletionEvent", "GetObjectEvent", "ChangeStateEvent"];
// the properties of an audit definition: the list found at the start is set back with them
var SETTINGS = "EventClass AuditSuccess AuditFailure IsEnabled IncludeSubclassesRequested DisplayName FilterExpression " +
  "FilteredPropertyId ObjectStateRecordingLevel";
var AUDIT = new PropertyFilter();
AUDIT.addIncludeProperty(2, null, null, "AuditDefinitions SymbolicName " + SETTINGS, null);
var NAMES = "DocumentTitle MajorVersionNumber MinorVersionNumber VersionStatus IsFrozenVersion CurrentState";

/** Document's audit definitions as stored. */
function auditDefinitions() {
  return host.fetch(inStore(os, "DocumentClassDefinition", C.Class_Document).getObjectReference(), AUDIT).getProperties().getObjectValue("AuditDefinitions");
}

/** Runs the action on the document (version) with the id. */
function act(id, action) {
  var d = inStore(os, "Document", id);
  d.addPendingAction(action);
  host.save(d);
}

var ids = {};
/**
 * Creates a document with a check-in and runs the audited actions on it; its reservation is checked
 * in as a minor version, promoted and demoted when minor is true. Returns the id of that version.
 */
function audited(title, values, minor) {
  var d = newIn(os, "Document", values);
  d.addPendingAction(new Checkin(null, null));
  host.save(d);
  var id = d.getObjectId();
  ids[id.toString()] = title + " (create)";
  host.save(set(inStore(os, "Document", id), { DocumentTitle: title + ", revised" }));
  host.save(set(inStore(os, "Document", id), { Permissions: listChange(0, perm("Staff", 1, 131073), 0) }));
  host.fetch(inStore(os, "Document", id).getObjectReference(), filter("DocumentTitle Permissions"));
  if (values.DocumentLifecyclePolicy)
    act(id, new ChangeState(Flags.PROMOTE));
  act(id, new Checkout(null, null, null, null));
  var reservation = host.fetch(inStore(os, "Document", id).getObjectReference(), filter("Reservation")).getProperties().getObjectValue("Reservation").getObjectId();
  ids[reservation.toString()] = title + " (reservation)";
  act(reservation, new Checkin(null, java.lang.Boolean.valueOf(minor)));
  act(reservation, new Lock(java.lang.Long.valueOf(60), null));
  // an unlock names the lock token: it is sent with the object as fetched
  var locked = host.fetch(inStore(os, "Document", reservation).getObjectReference(), filter("LockOwner LockTimeout LockToken"));
  locked.addPendingAction(new Unlock());
  host.save(locked);
  if (minor) {
    act(reservation, new PromoteVersion());
    act(reservation, new DemoteVersion());
  }
  act(reservation, new Freeze());
  show(title, host.fetch(inStore(os, "Document", reservation).getObjectReference(), filter(NAMES)), NAMES);
  return reservation;
}

// audit the events of documents: Document is given the audit definitions it doesn't have yet
host.save(set(global("ObjectStore", "OS1"), { AuditLevel: int32(1) }));
var defined = auditDefinitions(), first = defined.size(), present = {}, found = [];
for (var i = 0; i < defined.size(); i++) {
  var values = {};
  SETTINGS.split(" ").forEach(function (name) { values[name] = defined.get(i).getProperties().getObjectValue(name); });
  found.push(dependent("AuditDefinition", values));
  var ec = values.EventClass;
  if (ec != null) present[ec.getProperties().getStringValue("SymbolicName")] = true;
}
var added = EVENTS.filter(function (name) { return !present[name]; });
added.forEach(function (name, i) {
  host.save(set(inStore(os, "DocumentClassDefinition", C.Class_Document), { AuditDefinitions: listChange(0,
    dependent("AuditDefinition", { EventClass: inStore(os, "ClassDefinition", C["Class_" + name]),
      AuditSuccess: java.lang.Boolean.TRUE, AuditFailure: java.lang.Boolean.FALSE, IsEnabled: java.lang.Boolean.TRUE }), first + i) }));
});
print("audit definitions of Document: " + auditDefinitions().size());

try {
  // a lifecycle policy with two states (no lifecycle action)
  var policy = newIn(os, "DocumentLifecyclePolicy", { DisplayName: "Audited cycle", ResetLifecycleOnCheckin: java.lang.Boolean.FALSE,
    DocumentStates: replaceList(["Open", "Closed"].map(function (name) {
      return dependent("DocumentState", { StateName: name, CanBeDemoted: java.lang.Boolean.TRUE, ApplyTemplatePermissions: java.lang.Boolean.FALSE });
    })) });
  host.save(policy);

  var ledger = audited("Ledger", { DocumentTitle: "Ledger",
    DocumentLifecyclePolicy: inStore(os, "DocumentLifecyclePolicy", policy.getObjectId()).getObjectReference() }, true);
  var atlas = audited("Atlas", { DocumentTitle: "Atlas" }, false);
  expectError("a lock of Ledger without a timeout", function () { act(ledger, new Lock(null, null)); });
  act(atlas, new Delete());
  expectError("Atlas deleted", function () { host.fetch(inStore(os, "Document", atlas).getObjectReference(), null); });

  // the audit entries of the documents' versions, by event class
  var counts = [], checkins = [];
  EVENTS.slice().sort().forEach(function (name) {
    var entries = rows(os, "SELECT Id, SourceObjectId FROM " + name).filter(function (r) {
      var id = r.getProperties().getIdValue("SourceObjectId");
      return id != null && ids[id.toString()] != null;
    });
    counts.push(name + " " + entries.length);
    if (name == "CheckinEvent")
      checkins = entries.map(function (r) { return ids[r.getProperties().getIdValue("SourceObjectId").toString()]; }).sort();
  });
  print("audit entries: " + counts.join(", "));
  print("CheckinEvent entries: " + checkins.join(", "));
} finally {
  // Document's audit definitions are set back to the list found at the start, with one replace
  host.save(set(inStore(os, "DocumentClassDefinition", C.Class_Document), { AuditDefinitions: replaceList(found) }));
  print("audit definitions of Document at the end: " + auditDefinitions().size());
}
