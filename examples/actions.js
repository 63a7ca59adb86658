// Actions and class changes on the object store OS1 (after objectstore.js), as gcdadmin, once per
// object store:
// - Lock and Unlock: alice locks two documents of hers (an owner given, then none: her name), a
//   lock by gcdadmin on one of them is refused, and she unlocks both;
// - a property added to a class: a document class Invoice (a subclass of Document) is given a new
//   string property ProjectCode from a property template, set on two invoices, which a search by it
//   finds; a second template of the same symbolic name is accepted, but not as a second property of
//   that name in Invoice;
// - recovery bins: a custom object and a document (its version series) are marked for deletion into
//   a recovery bin, the custom object is recovered and the document purged; a folder can't be marked.
load("examples/lib.js");
load("examples/events-lib.js");
var os = store("OS1");
var C = Packages.com.fentanix.apiimpl.constants.Constants;
var Lock = Packages.com.fentanix.api.action.Lock;
var Unlock = Packages.com.fentanix.api.action.Unlock;
var Recover = Packages.com.fentanix.api.action.Recover;
var ROOT = new Id("{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}");

/** A new checked-in document of the class with the values. */
function newDocument(className, values) {
  var d = newIn(os, className, values);
  d.addPendingAction(new Checkin(null, null));
  return d;
}

// Lock and Unlock
var alice = host.login("alice", "alice-password");
var LOCK = filter("DocumentTitle LockOwner LockTimeout LockToken");
var contract = newDocument("Document", { DocumentTitle: "Contract" });
var offer = newDocument("Document", { DocumentTitle: "Offer" });
alice.save(contract, offer);
var l1 = inStore(os, "Document", contract.getObjectId());
l1.addPendingAction(new Lock(java.lang.Long.valueOf(600), "alice at her desk"));
var l2 = inStore(os, "Document", offer.getObjectId());
l2.addPendingAction(new Lock(java.lang.Long.valueOf(60), null));
alice.save(l1, l2);
[contract, offer].forEach(function (d) {
  var locked = alice.fetch(d.getObjectReference(), LOCK);
  show("locked", locked, "DocumentTitle LockOwner LockTimeout");
  print("  holds a lock token: " + (locked.getProperties().getIdValue("LockToken") != null));
});
expectError("gcdadmin's lock of Contract", function () {
  var l = inStore(os, "Document", contract.getObjectId());
  l.addPendingAction(new Lock(java.lang.Long.valueOf(60), null));
  host.save(l);
});
// an unlock names the lock token: it is sent with the object as fetched
[contract, offer].forEach(function (d) {
  var u = alice.fetch(d.getObjectReference(), LOCK);
  u.addPendingAction(new Unlock());
  alice.save(u);
  show("unlocked", alice.fetch(d.getObjectReference(), LOCK), "DocumentTitle LockOwner LockTimeout LockToken");
});

// A property added to a class
/** A new property definition of a class from the property template, stored in a column. */
function propertyOf(template) {
  return dependent("PropertyDefinitionString", { PropertyTemplate: inStore(os, "PropertyTemplateString", template.getObjectId()), PersistenceType: int32(1) });
}
var template = newIn(os, "PropertyTemplateString", { SymbolicName: "ProjectCode", Cardinality: int32(0), DisplayNames: displayNames("Project code") });
var invoice = newIn(os, "DocumentClassDefinition", { SymbolicName: "Invoice", DisplayNames: displayNames("Invoice"),
  SuperclassDefinition: inStore(os, "DocumentClassDefinition", C.Class_Document) });
host.save(template, invoice);
var inherited = host.fetch(invoice.getObjectReference(), filter("PropertyDefinitions")).getProperties().getObjectValue("PropertyDefinitions").size();
print("Invoice inherits " + inherited + " properties");
host.save(set(inStore(os, "DocumentClassDefinition", invoice.getObjectId()), { PropertyDefinitions: listChange(0, propertyOf(template), inherited) }));
print("Invoice has " + host.fetch(invoice.getObjectReference(), filter("PropertyDefinitions")).getProperties().getObjectValue("PropertyDefinitions").size() + " properties");
host.save(newDocument("Invoice", { DocumentTitle: "Invoice 1", ProjectCode: "P-7" }), newDocument("Invoice", { DocumentTitle: "Invoice 2", ProjectCode: "P-7" }),
  newDocument("Invoice", { DocumentTitle: "Invoice 3", ProjectCode: "P-8" }));
var found = rows(os, "SELECT DocumentTitle, ProjectCode FROM Invoice WHERE ProjectCode = 'P-7' ORDER BY DocumentTitle");
for (var i = 0; i < found.length; i++)
  print("found: " + value(found[i], "DocumentTitle") + ", ProjectCode = " + value(found[i], "ProjectCode"));
var again = newIn(os, "PropertyTemplateString", { SymbolicName: "ProjectCode", Cardinality: int32(0), DisplayNames: displayNames("Project code again") });
host.save(again);
print("second template ProjectCode: " + host.fetch(again.getObjectReference(), filter("SymbolicName")).getProperties().getStringValue("SymbolicName"));
expectError("its property added to Invoice too", function () {
  host.save(set(inStore(os, "DocumentClassDefinition", invoice.getObjectId()), { PropertyDefinitions: listChange(0, propertyOf(again), inherited + 1) }));
});

// Recovery bins
var bin = newIn(os, "CmRecoveryBin", { DisplayName: "Bin" });
var thing = newIn(os, "CustomObject", { Name: "Old thing" });
var draft = newIn(os, "Document", { DocumentTitle: "Old draft" });
draft.addPendingAction(new Checkin(null, null));
host.save(bin, thing, draft);
var series = host.fetch(draft.getObjectReference(), filter("VersionSeries")).getProperties().getObjectValue("VersionSeries");
/** Marks the object for deletion: a new recovery item in the bin naming it. */
function markForDeletion(className, id) {
  var item = newIn(os, "CmRecoveryItem", { RecoveryBin: inStore(os, "CmRecoveryBin", bin.getObjectId()),
    OriginalObject: inStore(os, className, id) });
  host.save(item);
  show("recovery item", host.fetch(item.getObjectReference(), filter("OriginalObject OriginalName OriginalCreator RecoverableObjectsCount")),
    "OriginalObject OriginalName OriginalCreator RecoverableObjectsCount");
  return item;
}
var thingItem = markForDeletion("CustomObject", thing.getObjectId());
var draftItem = markForDeletion("VersionSeries", series.getObjectId());
expectError("custom object in the bin", function () { host.fetch(thing.getObjectReference(), filter("Name")); });
expectError("document in the bin", function () { host.fetch(draft.getObjectReference(), filter("DocumentTitle")); });
var r = inStore(os, "CmRecoveryItem", thingItem.getObjectId());
r.addPendingAction(new Recover(null));
host.save(r);
show("recovered", host.fetch(thing.getObjectReference(), filter("Name")), "Name");
var p = inStore(os, "CmRecoveryItem", draftItem.getObjectId());
p.addPendingAction(new Delete());
host.save(p);
expectError("document after the purge", function () { host.fetch(draft.getObjectReference(), filter("DocumentTitle")); });
print("recovery items left in the bin: " + rows(os, "SELECT Id FROM CmRecoveryItem WHERE RecoveryBin = OBJECT('" + bin.getObjectId() + "')").length);
var folder = newIn(os, "Folder", { FolderName: "Kept", Parent: inStore(os, "Folder", ROOT) });
host.save(folder);
expectError("folder marked for deletion", function () {
  host.save(newIn(os, "CmRecoveryItem", { RecoveryBin: inStore(os, "CmRecoveryBin", bin.getObjectId()),
    OriginalObject: inStore(os, "Folder", folder.getObjectId()) }));
});

// More actions (RaiseEvent, compound documents, security policies and templates, marking sets,
// TakeFederatedOwnership).
load("examples/actions-more.js");
