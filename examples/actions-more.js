// More actions on the object store OS1 (after objectstore.js), each with one harmless mistake the
// engine checks:
// - RaiseEvent: a subclass of CustomEvent, a JavaScript event action subscribed synchronously to it
//   on documents (it annotates the document), the event raised on a document;
// - compound documents: a compound document and a child document bound by component relationships
//   (dynamic to the latest version, dynamic to the latest major version, static), a second child
//   bound statically, a minor check-in of the first child moving the first binding only;
// - a security policy with a versioning template (Released) and an application template (Legal
//   hold): a document given the policy gets the Released template at check-in, ApplySecurityTemplate
//   gives it the Legal hold template;
// - security templates on a class: a Document subclass whose SecurityPolicy default is the policy;
// - a marking set (Public, Secret) on a property of a CustomObject subclass and the access it gives;
// - TakeFederatedOwnership of a document whose content is not federated (nothing to lock down, no
//   TakeFederatedOwnershipEvent) and of a reservation.
// Class, template and marking set names get a suffix of this run, so the script runs any number of
// times.
load("examples/lib.js");
load("examples/events-lib.js");
var os = store("OS1");
var Constants = Packages.com.fentanix.apiimpl.constants.Constants;
var VersionStatusId = Packages.com.fentanix.api.constants.VersionStatusId;
var RaiseEvent = Packages.com.fentanix.api.action.RaiseEvent;
var ApplySecurityTemplate = Packages.com.fentanix.api.action.ApplySecurityTemplate;
var TakeFederatedOwnership = Packages.com.fentanix.api.action.TakeFederatedOwnership;
var Checkout = Packages.com.fentanix.api.action.Checkout;
var run = java.lang.Long.toString(java.lang.System.currentTimeMillis(), 36);

function ref(className, id) { return inStore(os, className, id).getObjectReference(); }
function checkedIn(className, values) {
  var d = newIn(os, className, values);
  d.addPendingAction(new Checkin(null, null));
  host.save(d);
  return d;
}
function act(className, id, action) {
  var o = inStore(os, className, id);
  o.addPendingAction(action);
  host.save(o);
}
function notes(doc) {
  return rows(os, "SELECT DescriptiveText FROM Annotation WHERE AnnotatedObject = OBJECT('" + doc.getObjectId() + "') AND DescriptiveText LIKE 'event with%'");
}

// RaiseEvent of a custom event class with a subscription on it
var alertClass = "ExampleAlert" + run;
var alert = newIn(os, "EventClassDefinition", { SymbolicName: alertClass, DisplayNames: displayNames("Example alert"),
  SuperclassDefinition: ref("EventClassDefinition", Constants.Class_CustomEvent) });
host.save(alert);
print("event class: ExampleAlert, a subclass of CustomEvent");
var noteAction = newIn(os, "EventAction", { DisplayName: "Event note", ProgId: "JavaScript", ScriptType: "JavaScript",
  ScriptText: "function onEvent(event, subscriptionId) {\n" +
    "  var note = Packages.com.fentanix.api.core.Factory.Annotation.createInstance(event.getObjectStore(), null);\n" +
    "  note.getProperties().putObjectValue('AnnotatedObject', event.get_SourceObject());\n" +
    "  note.getProperties().putValue('DescriptiveText', 'event with EventStatus ' + event.getProperties().getInteger32Value('EventStatus'));\n" +
    "  note.save(Packages.com.fentanix.api.constants.RefreshMode.NO_REFRESH);\n" +
    "}\n",
  IsEnabled: java.lang.Boolean.TRUE });
host.save(noteAction);
var events = new core.SubListImpl(core.EngineObjectImpl);
events.add(dependent("SubscribedEvent", { EventClass: ref("ClassDefinition", alert.getObjectId()) }));
events.add(dependent("SubscribedEvent", { EventClass: ref("ClassDefinition", Constants.Class_TakeFederatedOwnershipEvent) }));
var subscription = newIn(os, "ClassSubscription", { DisplayName: "Alerts and ownership events get a note",
  SubscriptionTarget: inStore(os, "ClassDefinition", Constants.Class_Document), SubscribedEvents: events,
  EventAction: ref("EventAction", noteAction.getObjectId()), IsEnabled: java.lang.Boolean.TRUE,
  IsSynchronous: java.lang.Boolean.TRUE, IncludeSubclassesRequested: java.lang.Boolean.FALSE });
host.save(subscription);
print("subscription: ExampleAlert and TakeFederatedOwnershipEvent on documents (synchronous, script)");
var incident = checkedIn("Document", { DocumentTitle: "Incident log" });
var eventProperties = new Packages.com.fentanix.apiimpl.property.PropertiesImpl();
eventProperties.putValue("EventStatus", int32(7));
act("Document", incident.getObjectId(), new RaiseEvent(alertClass, eventProperties));
var n = notes(incident);
print("raised on Incident log; notes by the subscribed action: " + n.length);
for (var i = 0; i < n.length; i++)
  print("  " + value(n[i], "DescriptiveText"));
expectError("RaiseEvent of a class that doesn't exist", function () { act("Document", incident.getObjectId(), new RaiseEvent("NoSuchAlert", null)); });

// compound documents
var handbook = checkedIn("Document", { DocumentTitle: "Handbook", CompoundDocumentState: int32(1) });
var chapter = checkedIn("Document", { DocumentTitle: "Chapter 1" });
var appendix = checkedIn("Document", { DocumentTitle: "Appendix" });
function relate(parent, type, bind, child) {
  var values = { ParentComponent: inStore(os, "Document", parent.getObjectId()), ChildComponent: inStore(os, "Document", (child || chapter).getObjectId()),
    ComponentRelationshipType: int32(type), CopyToReservation: java.lang.Boolean.TRUE };
  if (bind != null) values.VersionBindType = int32(bind);
  var cr = newIn(os, "ComponentRelationship", values);
  host.save(cr);
  return cr;
}
var bindings = [["dynamic, latest version", relate(handbook, 1, 0)], ["dynamic, latest major version", relate(handbook, 1, 1)],
  ["static", relate(handbook, 0, null)]];
relate(handbook, 0, null, appendix);
var f = new PropertyFilter();
f.addIncludeProperty(1, null, null, "CompoundDocumentState ChildDocuments DocumentTitle", null);
var h = host.fetch(ref("Document", handbook.getObjectId()), f);
var children = [];
for (var it = h.getProperties().getObjectValue("ChildDocuments").iterator(); it.hasNext(); )
  children.push(it.next().getProperties().getStringValue("DocumentTitle"));
print("compound document Handbook: CompoundDocumentState = " + h.getProperties().getObjectValue("CompoundDocumentState") +
  ", child documents: " + children.sort().join(", "));
function showBindings(label) {
  print(label + ":");
  for (var i = 0; i < bindings.length; i++) {
    var child = host.fetch(ref("ComponentRelationship", bindings[i][1].getObjectId()), filter("ChildComponent ComponentSortOrder"));
    var v = host.fetch(child.getProperties().getObjectValue("ChildComponent").getObjectReference(), filter("MajorVersionNumber MinorVersionNumber"));
    print("  " + bindings[i][0] + " (sort order " + child.getProperties().getObjectValue("ComponentSortOrder") + "): Chapter 1 " +
      v.getProperties().getObjectValue("MajorVersionNumber") + "." + v.getProperties().getObjectValue("MinorVersionNumber"));
  }
}
showBindings("component relationships");
act("Document", chapter.getObjectId(), new Checkout(null, null, null, null));
var reservation = host.fetch(ref("Document", chapter.getObjectId()), filter("Reservation")).getProperties().getObjectValue("Reservation");
act("Document", reservation.getObjectId(), new Checkin(null, java.lang.Boolean.TRUE));
showBindings("after a minor check-in of Chapter 1");
expectError("a parent that is not a compound document", function () { relate(chapter, 0, null); });

// security policies and ApplySecurityTemplate
var templates = new PropertyFilter();
templates.addIncludeProperty(2, null, null, "SecurityPolicy Permissions GranteeName AccessType AccessMask PermissionSource", null);
function templatePermissions(label, id) {
  var d = host.fetch(ref("Document", id), templates);
  var aps = d.getProperties().getObjectValue("Permissions");
  var list = [];
  for (var i = 0; i < aps.size(); i++) {
    var p = aps.get(i).getProperties();
    if (p.getObjectValue("PermissionSource") == 2)
      list.push(p.getStringValue("GranteeName") + (p.getInteger32Value("AccessType") == 1 ? " allow " : " deny ") + p.getInteger32Value("AccessMask"));
  }
  print(label + ": template permissions [" + list.join(", ") + "]");
}
var legalHold = Id.createId();
var policy = newIn(os, "SecurityPolicy", { DisplayName: "Reviewed papers", PreserveDirectPermissions: java.lang.Boolean.TRUE,
  SecurityTemplates: replaceList([
    dependent("VersioningSecurityTemplate", { DisplayName: "Released", ApplyStateID: VersionStatusId.RELEASED, IsEnabled: java.lang.Boolean.TRUE,
      TemplatePermissions: replaceList([perm("carol", 1, 131075)]) }),
    dependent("ApplicationSecurityTemplate", { DisplayName: "Legal hold", ApplyStateID: legalHold, IsEnabled: java.lang.Boolean.TRUE,
      TemplatePermissions: replaceList([perm("Staff", 2, 65538)]) })]) });
host.save(policy);
print("security policy: Reviewed papers (Released: carol allow 131075; Legal hold: Staff deny 65538)");
var paper = checkedIn("Document", { DocumentTitle: "Paper", SecurityPolicy: ref("SecurityPolicy", policy.getObjectId()) });
templatePermissions("Paper checked in", paper.getObjectId());
act("Document", paper.getObjectId(), new ApplySecurityTemplate(legalHold));
templatePermissions("after ApplySecurityTemplate Legal hold", paper.getObjectId());
expectError("ApplySecurityTemplate of a template the policy doesn't have", function () {
  act("Document", paper.getObjectId(), new ApplySecurityTemplate(Id.createId()));
});

// security templates on a class: the policy as the SecurityPolicy default of a Document subclass
var pf = new PropertyFilter();
pf.addIncludeProperty(2, null, null, "PropertyDefinitions SymbolicName", null);
var defs = host.fetch(ref("ClassDefinition", Constants.Class_Document), pf).getProperties().getObjectValue("PropertyDefinitions");
function indexOf(name) {
  for (var i = 0; i < defs.size(); i++)
    if (defs.get(i).getProperties().getStringValue("SymbolicName") == name) return i;
}
var paperClass = "ReviewedPaper" + run;
host.save(newIn(os, "DocumentClassDefinition", { SymbolicName: paperClass, DisplayNames: displayNames("Reviewed paper"),
  SuperclassDefinition: ref("DocumentClassDefinition", Constants.Class_Document),
  PropertyDefinitions: listChange(3, dependent("PropertyDefinitionObject", { PropertyDefaultObject: ref("SecurityPolicy", policy.getObjectId()) }),
    indexOf("SecurityPolicy")) }));
print("class ReviewedPaper: SecurityPolicy defaults to Reviewed papers");
var byClass = checkedIn(paperClass, { DocumentTitle: "Paper by class" });
var policyOf = host.fetch(ref("Document", byClass.getObjectId()), templates).getProperties().getObjectValue("SecurityPolicy");
print("a new ReviewedPaper: SecurityPolicy = " + host.fetch(policyOf.getObjectReference(), filter("DisplayName")).getProperties().getStringValue("DisplayName"));
templatePermissions("ReviewedPaper checked in", byClass.getObjectId());
expectError("a default for the system property Creator", function () {
  host.save(newIn(os, "DocumentClassDefinition", { SymbolicName: "BadDefault" + run, DisplayNames: displayNames("Bad default"),
    SuperclassDefinition: ref("DocumentClassDefinition", Constants.Class_Document),
    PropertyDefinitions: listChange(3, dependent("PropertyDefinitionString", { PropertyDefaultString: "nobody" }), indexOf("Creator")) }));
});

// marking sets on a property and the access they give
var USE = 134217728, ADD = 33554432, REMOVE = 67108864, WRITE = 2;
var markingSet = newGlobal("MarkingSet", { DisplayName: "Clearance " + run, IsHierarchical: java.lang.Boolean.FALSE,
  Markings: replaceList([
    dependent("Marking", { MarkingValue: "Public", ConstraintMask: int32(WRITE), Permissions: replaceList([perm("Staff", 1, USE), perm("ContentAdmins", 1, USE | ADD | REMOVE)]) }),
    dependent("Marking", { MarkingValue: "Secret", ConstraintMask: int32(WRITE), Permissions: replaceList([perm("ContentAdmins", 1, USE | ADD | REMOVE)]) })]) });
host.save(markingSet);
print("marking set Clearance: Public (Staff may use it), Secret (ContentAdmins only); a marking the caller may not use takes WRITE away");
var clearance = "Clearance" + run;
var template = newIn(os, "PropertyTemplateString", { SymbolicName: clearance, Cardinality: int32(0), DisplayNames: displayNames("Clearance"),
  MarkingSet: global("MarkingSet", markingSet.getObjectId().toString()).getObjectReference() });
host.save(template);
var dossierClass = "Dossier" + run;
var count = host.fetch(ref("ClassDefinition", Constants.Class_CustomObject), pf).getProperties().getObjectValue("PropertyDefinitions").size();
host.save(newIn(os, "ClassDefinition", { SymbolicName: dossierClass, DisplayNames: displayNames("Dossier"),
  SuperclassDefinition: ref("ClassDefinition", Constants.Class_CustomObject),
  PropertyDefinitions: listChange(0, dependent("PropertyDefinitionString", { PersistenceType: int32(1),
    PropertyTemplate: ref("PropertyTemplateString", template.getObjectId()) }), count) }));
print("class Dossier (a CustomObject) with the property Clearance");
function dossier(level) {
  var d = newIn(os, dossierClass, { Permissions: replaceList([perm("Staff", 1, 131075), perm("ContentAdmins", 1, 131075)]) });
  d.getProperties().putObjectValue(clearance, level);
  host.save(d);
  return d;
}
var pub = dossier("Public"), secret = dossier("Secret");
function access(caller, d) { return caller.fetch(ref("CustomObject", d.getObjectId()), null).getAccessAllowed(); }
print("  alice (Staff) on a Public dossier: " + access(as("alice"), pub));
print("  alice (Staff) on a Secret dossier: " + access(as("alice"), secret));
print("  gcdadmin (ContentAdmins) on the Secret dossier: " + access(host, secret));
expectError("a value the marking set doesn't have", function () { dossier("Top secret"); });

// TakeFederatedOwnership
var local = checkedIn("Document", { DocumentTitle: "Local document" });
act("Document", local.getObjectId(), new TakeFederatedOwnership());
print("TakeFederatedOwnership of a document whose content is not federated: taken, notes by the subscribed action: " + notes(local).length);
act("Document", local.getObjectId(), new Checkout(null, null, null, null));
var localReservation = host.fetch(ref("Document", local.getObjectId()), filter("Reservation")).getProperties().getObjectValue("Reservation");
expectError("TakeFederatedOwnership of a reservation", function () {
  act("Document", localReservation.getObjectId(), new TakeFederatedOwnership());
});
