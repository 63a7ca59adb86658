// Class metadata through executeChanges on the object store OS1 (after objectstore.js), as gcdadmin:
// - a property added to a class: a document class Memo is given a string property Reference from a
//   new property template; the same template added a second time is refused, and two memos are
//   stored and found by a search on Reference;
// - an audited custom event: a subclass Alert of CustomEvent (its definition an
//   EventClassDefinition), an audit definition for it on Document and auditing on for OS1; two
//   RaiseEvents of it on a document, with EventStatus 100 and 101, are each audited with theirs;
// - deleting that event class: refused while its audit entries are there, done once they are
//   deleted; Document's audit definition naming it goes with it, and documents are updated
//   afterwards.
// Class and template names get a suffix of this run, so the script runs any number of times.
load("examples/lib.js");
load("examples/events-lib.js");
var os = store("OS1");
var C = Packages.com.fentanix.apiimpl.constants.Constants;
var RaiseEvent = Packages.com.fentanix.api.action.RaiseEvent;
var run = java.lang.Long.toString(java.lang.System.currentTimeMillis(), 36);

function ref(className, id) { return inStore(os, className, id).getObjectReference(); }
function size(reference, name) { return host.fetch(reference, filter(name)).getProperties().getObjectValue(name).size(); }

// the same template added to a class twice
var memoClass = "Memo" + run, reference = "Reference" + run;
var template = newIn(os, "PropertyTemplateString", { SymbolicName: reference, Cardinality: int32(0), DisplayNames: displayNames("Reference") });
var memo = newIn(os, "DocumentClassDefinition", { SymbolicName: memoClass, DisplayNames: displayNames("Memo"),
  SuperclassDefinition: ref("DocumentClassDefinition", C.Class_Document) });
host.save(template, memo);
var inherited = size(memo.getObjectReference(), "PropertyDefinitions");
/** Adds a property definition from the template to Memo at the index. */
function addReference(index) {
  host.save(set(inStore(os, "DocumentClassDefinition", memo.getObjectId()), { PropertyDefinitions: listChange(0,
    dependent("PropertyDefinitionString", { PropertyTemplate: ref("PropertyTemplateString", template.getObjectId()), PersistenceType: int32(1) }), index) }));
}
addReference(inherited);
print("Memo inherits " + inherited + " properties; with Reference: " + size(memo.getObjectReference(), "PropertyDefinitions"));
expectError("the template Reference added to Memo a second time", function () { addReference(inherited + 1); });
var memos = [];
["Memo 1", "Memo 2"].forEach(function (title) {
  var d = newIn(os, memoClass, { DocumentTitle: title });
  d.getProperties().putObjectValue(reference, "M-1");
  d.addPendingAction(new Checkin(null, null));
  host.save(d);
  memos.push(d);
});
var found = rows(os, "SELECT DocumentTitle, " + reference + " FROM " + memoClass + " WHERE " + reference + " = 'M-1' ORDER BY DocumentTitle");
for (var i = 0; i < found.length; i++)
  print("found: " + value(found[i], "DocumentTitle") + ", Reference = " + value(found[i], reference));

// an audited custom event
var alertClass = "Alert" + run;
var alert = newIn(os, "EventClassDefinition", { SymbolicName: alertClass, DisplayNames: displayNames("Alert"),
  SuperclassDefinition: ref("EventClassDefinition", C.Class_CustomEvent) });
host.save(alert);
print("event class Alert: " + host.fetch(ref("ClassDefinition", alert.getObjectId()), filter("SymbolicName")).getClassName() +
  ", a subclass of CustomEvent");
host.save(set(global("ObjectStore", "OS1"), { AuditLevel: int32(1) }));
host.save(set(inStore(os, "DocumentClassDefinition", C.Class_Document), { AuditDefinitions: listChange(0,
  dependent("AuditDefinition", { EventClass: ref("EventClassDefinition", alert.getObjectId()),
    AuditSuccess: java.lang.Boolean.TRUE, AuditFailure: java.lang.Boolean.FALSE, IsEnabled: java.lang.Boolean.TRUE }), 0) }));
var AUDIT = new PropertyFilter();
AUDIT.addIncludeProperty(2, null, null, "AuditDefinitions EventClass", null);
/** The number of Document's audit definitions that name Alert (or a class that no longer exists). */
function namingAlert() {
  var defs = host.fetch(ref("DocumentClassDefinition", C.Class_Document), AUDIT).getProperties().getObjectValue("AuditDefinitions");
  var n = 0;
  for (var i = 0; i < defs.size(); i++) {
    var p = defs.get(i).getProperties().find("EventClass");
    if (p == null || p.getObjectValue() == null || p.getObjectValue().getObjectId().equals(alert.getObjectId())) n++;
  }
  return n;
}
print("audit definitions of Document naming Alert: " + namingAlert());
var report = newIn(os, "Document", { DocumentTitle: "Report" });
report.addPendingAction(new Checkin(null, null));
host.save(report);
[100, 101].forEach(function (status) {
  var eventProperties = new Packages.com.fentanix.apiimpl.property.PropertiesImpl();
  eventProperties.putValue("EventStatus", int32(status));
  var d = inStore(os, "Document", report.getObjectId());
  d.addPendingAction(new RaiseEvent(alertClass, eventProperties));
  host.save(d);
});
var entries = rows(os, "SELECT Id, EventStatus FROM " + alertClass + " ORDER BY EventStatus");
for (var i = 0; i < entries.length; i++)
  print("audited: Alert with EventStatus " + value(entries[i], "EventStatus"));

// deleting the event class
function deleteAlert() {
  var a = host.fetch(ref("ClassDefinition", alert.getObjectId()), filter("SymbolicName"));
  a.addPendingAction(new Delete());
  host.save(a);
}
expectError("Alert deleted while its audit entries are there", deleteAlert);
for (var i = 0; i < entries.length; i++) {
  var e = inStore(os, alertClass, entries[i].getProperties().getIdValue("Id"));
  e.addPendingAction(new Delete());
  host.save(e);
}
deleteAlert();
print("Alert deleted; audit definitions of Document naming it: " + namingAlert());
var updated = [];
memos.concat([report]).forEach(function (d) {
  host.save(set(inStore(os, "Document", d.getObjectId()), { DocumentTitle: d.getProperties().getStringValue("DocumentTitle") + " (updated)" }));
  updated.push(value(host.fetch(ref("Document", d.getObjectId()), filter("DocumentTitle")), "DocumentTitle"));
});
print("documents updated afterwards: " + updated.join(", "));
