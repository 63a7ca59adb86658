// A document lifecycle on the object store OS1 (after objectstore.js):
// - a code module (a jar holding a lifecycle handler class compiled here) and a document lifecycle
//   action naming it; the handler notes each promotion and demotion in the document's title;
// - a lifecycle policy with three states (Draft, Review, Approved; Review can be demoted);
// - a document given the policy starts in Draft, is promoted and demoted (ChangeState), is refused a
//   promotion past the last state and a demotion from a state that can't be demoted, and is put
//   into and out of the exception state (no promotion while in it);
// - a JavaScript event action subscribed asynchronously (run later by the QueueItemDispatcher) to
//   the documents' change-state events annotates the document with each event's lifecycle
//   operation; the subscription is deleted at the end.
load("examples/lib.js");
load("examples/events-lib.js");
var os = store("OS1");
var ChangeState = Packages.com.fentanix.api.action.ChangeState;
var Flags = Packages.com.fentanix.api.constants.LifecycleChangeFlags;
var Constants = Packages.com.fentanix.apiimpl.constants.Constants;

// the handler class, compiled and put into a jar
var src = "package example.lifecycle;\n" +
  "import com.fentanix.api.core.Document;\n" +
  "import com.fentanix.api.events.DocumentLifecyclePolicy;\n" +
  "public class StateNoteHandler implements com.fentanix.api.engine.DocumentLifecycleActionHandler {\n" +
  "  private void note(Document doc, String what) {\n" +
  "    doc.getProperties().putValue(\"DocumentTitle\", doc.getProperties().getStringValue(\"DocumentTitle\") + \" / \" + what + \" \" + doc.getProperties().getStringValue(\"CurrentState\"));\n" +
  "  }\n" +
  "  public void onDocumentPromote(Document doc, DocumentLifecyclePolicy dlp) { note(doc, \"promoted to\"); }\n" +
  "  public void onDocumentDemote(Document doc, DocumentLifecyclePolicy dlp) { note(doc, \"demoted to\"); }\n" +
  "  public void onDocumentSetException(Document doc, DocumentLifecyclePolicy dlp) { note(doc, \"exception in\"); }\n" +
  "  public void onDocumentClearException(Document doc, DocumentLifecyclePolicy dlp) { note(doc, \"exception cleared in\"); }\n" +
  "  public void onDocumentResetLifecycle(Document doc, DocumentLifecyclePolicy dlp) { note(doc, \"reset to\"); }\n" +
  "}\n";
var dir = java.nio.file.Files.createTempDirectory("handler").toFile();
var srcFile = new java.io.File(dir, "StateNoteHandler.java");
java.nio.file.Files.write(srcFile.toPath(), new java.lang.String(src).getBytes("UTF-8"));
javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null,
  ["-d", dir.getPath(), "-cp", java.lang.System.getProperty("java.class.path"), srcFile.getPath()]);
var jarBytes = new java.io.ByteArrayOutputStream();
var jar = new java.util.jar.JarOutputStream(jarBytes);
jar.putNextEntry(new java.util.jar.JarEntry("example/lifecycle/StateNoteHandler.class"));
jar.write(java.nio.file.Files.readAllBytes(new java.io.File(dir, "example/lifecycle/StateNoteHandler.class").toPath()));
jar.closeEntry();
jar.close();

// the code module: the jar goes up first (putContent), its element carries the upload's cookie
var cm = newIn(os, "CodeModule", { DocumentTitle: "State note handler" });
var cookie = host.call(function (c) {
  return c.getRequestBroker().putContent(new T.ClientCallContext(), [new T.PutContentRequest(cm.getObjectReference(), true,
    null, null, "state-note-handler.jar", new java.io.ByteArrayInputStream(jarBytes.toByteArray()), true, null, null)])[0].getContinueFrom();
});
var ct = Packages.com.fentanix.api.core.Factory.ContentTransfer.createInstance();
ct.getProperties().putValue("Content", cookie);
ct.getProperties().putValue("ContentType", "application/java-archive");
ct.getProperties().putValue("RetrievalName", "state-note-handler.jar");
var elements = Packages.com.fentanix.api.core.Factory.ContentElement.createList();
elements.add(ct);
cm.getProperties().putObjectValue("ContentElements", elements);
cm.addPendingAction(new Checkin(null, null));
host.save(cm);
print("code module: " + cm.getObjectId() + " (" + jarBytes.size() + " bytes)");

var action = newIn(os, "DocumentLifecycleAction", { DisplayName: "State note action", ProgId: "example.lifecycle.StateNoteHandler",
  CodeModule: inStore(os, "CodeModule", cm.getObjectId()), IsEnabled: java.lang.Boolean.TRUE });
host.save(action);
print("lifecycle action: " + action.getObjectId());

function state(name, canBeDemoted) {
  return dependent("DocumentState", { StateName: name, CanBeDemoted: java.lang.Boolean.valueOf(canBeDemoted),
    ApplyTemplatePermissions: java.lang.Boolean.FALSE });
}
var policy = newIn(os, "DocumentLifecyclePolicy", { DisplayName: "Review cycle",
  DocumentLifecycleAction: inStore(os, "DocumentLifecycleAction", action.getObjectId()),
  DocumentStates: replaceList([state("Draft", false), state("Review", true), state("Approved", false)]),
  ResetLifecycleOnCheckin: java.lang.Boolean.FALSE });
host.save(policy);
print("lifecycle policy: " + policy.getObjectId() + " (Draft, Review, Approved)");

var noteAction = newIn(os, "EventAction", { DisplayName: "State change note", ProgId: "JavaScript", ScriptType: "JavaScript",
  ScriptText: "function onEvent(event, subscriptionId) {\n" +
    "  var note = Packages.com.fentanix.api.core.Factory.Annotation.createInstance(event.getObjectStore(), null);\n" +
    "  note.getProperties().putObjectValue('AnnotatedObject', event.get_SourceObject());\n" +
    "  note.getProperties().putValue('DescriptiveText', 'lifecycle operation ' + event.getProperties().getInteger32Value('LifecycleOperation'));\n" +
    "  note.save(Packages.com.fentanix.api.constants.RefreshMode.NO_REFRESH);\n" +
    "}\n",
  IsEnabled: java.lang.Boolean.TRUE });
host.save(noteAction);
var events = new core.SubListImpl(core.EngineObjectImpl);
events.add(dependent("SubscribedEvent", { EventClass: inStore(os, "ClassDefinition", Constants.Class_ChangeStateEvent) }));
var subscription = newIn(os, "ClassSubscription", { DisplayName: "Change-state events get a note",
  SubscriptionTarget: inStore(os, "ClassDefinition", Constants.Class_Document),
  SubscribedEvents: events, EventAction: inStore(os, "EventAction", noteAction.getObjectId()),
  IsEnabled: java.lang.Boolean.TRUE, IsSynchronous: java.lang.Boolean.FALSE, IncludeSubclassesRequested: java.lang.Boolean.FALSE });
host.save(subscription);
print("subscription: change-state events (asynchronous, script)");

// the policy goes as a reference, as a client sends it: the engine loads it with its states
var doc = newIn(os, "Document", { DocumentTitle: "Proposal",
  DocumentLifecyclePolicy: inStore(os, "DocumentLifecyclePolicy", policy.getObjectId()).getObjectReference() });
doc.addPendingAction(new Checkin(null, null));
host.save(doc);
var names = "DocumentTitle CurrentState IsInExceptionState";
function current() { return host.fetch(inStore(os, "Document", doc.getObjectId()).getObjectReference(), filter(names)); }
function changeState(flag) {
  var d = inStore(os, "Document", doc.getObjectId());
  d.addPendingAction(new ChangeState(flag));
  host.save(d);
}
show("document", current(), names);
changeState(Flags.PROMOTE);
show("after promote", current(), names);
changeState(Flags.DEMOTE);
show("after demote", current(), names);
changeState(Flags.PROMOTE);
changeState(Flags.PROMOTE);
show("after promote twice", current(), names);
expectError("promote past the last state", function () { changeState(Flags.PROMOTE); });
expectError("demote from Approved", function () { changeState(Flags.DEMOTE); });
changeState(Flags.SET_EXCEPTION);
show("after set exception", current(), names);
expectError("promote in the exception state", function () { changeState(Flags.PROMOTE); });
changeState(Flags.CLEAR_EXCEPTION);
show("after clear exception", current(), names);

// the change-state events of the six changes that were made, each noted by the asynchronous action
// (in the order the dispatcher ran them: counted by operation)
var notes = waitFor(30, function () {
  var r = rows(os, "SELECT DescriptiveText FROM Annotation WHERE AnnotatedObject = OBJECT('" + doc.getObjectId() +
    "') AND DescriptiveText LIKE 'lifecycle operation %'");
  return r.length >= 6 ? r : null;
});
var counts = {};
for (var i = 0; notes && i < notes.length; i++) {
  var op = String(Flags.getInstanceFromInt(parseInt(value(notes[i], "DescriptiveText").replace("lifecycle operation ", ""))));
  counts[op] = (counts[op] || 0) + 1;
}
print("change-state events noted by the asynchronous action: " + (notes ? notes.length : 0) + " (PROMOTE " + counts.PROMOTE +
  ", DEMOTE " + counts.DEMOTE + ", SET_EXCEPTION " + counts.SET_EXCEPTION + ", CLEAR_EXCEPTION " + counts.CLEAR_EXCEPTION + ")");
var gone = inStore(os, "ClassSubscription", subscription.getObjectId());
gone.addPendingAction(new Delete());
host.save(gone);
