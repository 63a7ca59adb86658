// Instance subscriptions on the object store OS1 (after objectstore.js), as gcdadmin, any number of
// times (each run makes its own action, documents and subscriptions):
// - a JavaScript event action that annotates the event's source object;
// - an InstanceSubscription of that action to the updates of one document (Harbour plan),
//   synchronous: Harbour plan updated twice and another document (Quarry plan) once, the action
//   annotates Harbour plan only;
// - the same, asynchronous, on a second pair of documents: the QueueItemDispatcher runs the action;
// - an instance subscription that names no event action is refused.
load("examples/lib.js");
load("examples/events-lib.js");
var os = store("OS1");
var Constants = Packages.com.fentanix.apiimpl.constants.Constants;

var noteAction = newIn(os, "EventAction", { DisplayName: "Instance note", ProgId: "JavaScript", ScriptType: "JavaScript",
  ScriptText: "function onEvent(event, subscriptionId) {\n" +
    "  var note = Packages.com.fentanix.api.core.Factory.Annotation.createInstance(event.getObjectStore(), null);\n" +
    "  note.getProperties().putObjectValue('AnnotatedObject', event.get_SourceObject());\n" +
    "  note.getProperties().putValue('DescriptiveText', 'instance subscription note');\n" +
    "  note.save(Packages.com.fentanix.api.constants.RefreshMode.NO_REFRESH);\n" +
    "}\n",
  IsEnabled: java.lang.Boolean.TRUE });
host.save(noteAction);
print("event action: " + noteAction.getObjectId() + " (script)");

function checkedIn(title) {
  var d = newIn(os, "Document", { DocumentTitle: title });
  d.addPendingAction(new Checkin(null, null));
  host.save(d);
  return d;
}
function update(doc, title) { host.save(set(inStore(os, "Document", doc.getObjectId()), { DocumentTitle: title })); }
function notes(doc) {
  return rows(os, "SELECT Id FROM Annotation WHERE AnnotatedObject = OBJECT('" + doc.getObjectId() +
    "') AND DescriptiveText = 'instance subscription note'").length;
}
function subscription(name, target, synchronous, action) {
  var events = new core.SubListImpl(core.EngineObjectImpl);
  events.add(dependent("SubscribedEvent", { EventClass: inStore(os, "ClassDefinition", Constants.Class_UpdateEvent) }));
  var values = { DisplayName: name, SubscriptionTarget: inStore(os, "Document", target.getObjectId()),
    SubscribedEvents: events, IsEnabled: java.lang.Boolean.TRUE, IsSynchronous: java.lang.Boolean.valueOf(synchronous) };
  if (action != null) values.EventAction = inStore(os, "EventAction", action.getObjectId());
  return newIn(os, "InstanceSubscription", values);
}

/** Subscribes the action to one new document's updates, updates it twice and another once. */
function tryIt(label, synchronous) {
  var harbour = checkedIn("Harbour plan");
  var quarry = checkedIn("Quarry plan");
  var s = subscription("Harbour plan updates get a note (" + label + ")", harbour, synchronous, noteAction);
  host.save(s);
  show(label + " subscription", host.fetch(s.getObjectReference(), filter("DisplayName SubscriptionTarget IsSynchronous")),
    "DisplayName SubscriptionTarget IsSynchronous");
  update(quarry, "Quarry plan, revised");
  update(harbour, "Harbour plan, revised");
  update(harbour, "Harbour plan, approved");
  if (!synchronous)
    waitFor(60, function () { return notes(harbour) >= 2; });
  print(label + ": notes on Harbour plan " + notes(harbour) + ", on Quarry plan " + notes(quarry));
}
tryIt("synchronous", true);
tryIt("asynchronous", false);

expectError("an instance subscription with no event action", function () {
  host.save(subscription("No action", checkedIn("Harbour plan"), true, null));
});
