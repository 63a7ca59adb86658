// Event actions and subscriptions on the object store OS1 (after objectstore.js):
// - a code module (a jar holding a handler class compiled here) and an event action naming it,
//   subscribed synchronously to document updates: it annotates the changed document;
// - a JavaScript event action subscribed asynchronously (run later by the QueueItemDispatcher) to
//   document creation: it appends a note to the new document's title.
// Each subscription's filter keeps it to documents titled "Minutes...", so the documents of the
// other examples are left alone. A new document gets its note in the background; that change and
// a change by the caller each get an annotation. A subscription that names no event action is
// refused.
load("examples/lib.js");
load("examples/events-lib.js");
var os = store("OS1");
var Constants = Packages.com.fentanix.apiimpl.constants.Constants;

// the handler class, compiled and put into a jar
var src = "package example.events;\n" +
  "import com.fentanix.api.core.*;\n" +
  "import com.fentanix.api.events.ObjectChangeEvent;\n" +
  "import com.fentanix.api.util.Id;\n" +
  "public class ReceiptHandler implements com.fentanix.api.engine.EventActionHandler {\n" +
  "  public void onEvent(ObjectChangeEvent event, Id subscriptionId) {\n" +
  "    Annotation note = Factory.Annotation.createInstance(event.getObjectStore(), null);\n" +
  "    note.getProperties().putObjectValue(\"AnnotatedObject\", event.get_SourceObject());\n" +
  "    note.getProperties().putValue(\"DescriptiveText\", \"Receipt for a change by \" + event.get_InitiatingUser());\n" +
  "    note.save(com.fentanix.api.constants.RefreshMode.NO_REFRESH);\n" +
  "  }\n" +
  "}\n";
var dir = java.nio.file.Files.createTempDirectory("handler").toFile();
var srcFile = new java.io.File(dir, "ReceiptHandler.java");
java.nio.file.Files.write(srcFile.toPath(), new java.lang.String(src).getBytes("UTF-8"));
javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null,
  ["-d", dir.getPath(), "-cp", java.lang.System.getProperty("java.class.path"), srcFile.getPath()]);
var jarBytes = new java.io.ByteArrayOutputStream();
var jar = new java.util.jar.JarOutputStream(jarBytes);
jar.putNextEntry(new java.util.jar.JarEntry("example/events/ReceiptHandler.class"));
jar.write(java.nio.file.Files.readAllBytes(new java.io.File(dir, "example/events/ReceiptHandler.class").toPath()));
jar.closeEntry();
jar.close();

// the code module: the jar goes up first (putContent), its element carries the upload's cookie
var cm = newIn(os, "CodeModule", { DocumentTitle: "Receipt handler" });
var cookie = host.call(function (c) {
  return c.getRequestBroker().putContent(new T.ClientCallContext(), [new T.PutContentRequest(cm.getObjectReference(), true,
    null, null, "receipt-handler.jar", new java.io.ByteArrayInputStream(jarBytes.toByteArray()), true, null, null)])[0].getContinueFrom();
});
var ct = Packages.com.fentanix.api.core.Factory.ContentTransfer.createInstance();
ct.getProperties().putValue("Content", cookie);
ct.getProperties().putValue("ContentType", "application/java-archive");
ct.getProperties().putValue("RetrievalName", "receipt-handler.jar");
var elements = Packages.com.fentanix.api.core.Factory.ContentElement.createList();
elements.add(ct);
cm.getProperties().putObjectValue("ContentElements", elements);
cm.addPendingAction(new Checkin(null, null));
host.save(cm);
print("code module: " + cm.getObjectId() + " (" + jarBytes.size() + " bytes)");

var codeAction = newIn(os, "EventAction", { DisplayName: "Receipt action", ProgId: "example.events.ReceiptHandler",
  CodeModule: inStore(os, "CodeModule", cm.getObjectId()), IsEnabled: java.lang.Boolean.TRUE });
var scriptAction = newIn(os, "EventAction", { DisplayName: "Title action", ProgId: "JavaScript", ScriptType: "JavaScript",
  ScriptText: "function onEvent(event, subscriptionId) {\n" +
    "  var doc = Packages.com.fentanix.api.core.Factory.Document.fetchInstance(event.getObjectStore(), event.get_SourceObjectId(), null);\n" +
    "  doc.getProperties().putValue('DocumentTitle', doc.getProperties().getStringValue('DocumentTitle') + ' (seen by a script)');\n" +
    "  doc.save(Packages.com.fentanix.api.constants.RefreshMode.NO_REFRESH);\n" +
    "}\n",
  IsEnabled: java.lang.Boolean.TRUE });
host.save(codeAction, scriptAction);
print("event actions: " + codeAction.getObjectId() + " (code module), " + scriptAction.getObjectId() + " (script)");

function subscription(name, eventClass, action, synchronous) {
  var events = new core.SubListImpl(core.EngineObjectImpl);
  events.add(dependent("SubscribedEvent", { EventClass: inStore(os, "ClassDefinition", eventClass) }));
  return newIn(os, "ClassSubscription", { DisplayName: name,
    SubscriptionTarget: inStore(os, "ClassDefinition", Constants.Class_Document).getObjectReference(),
    SubscribedEvents: events, EventAction: inStore(os, "EventAction", action.getObjectId()),
    IsEnabled: java.lang.Boolean.TRUE, IsSynchronous: java.lang.Boolean.valueOf(synchronous),
    IncludeSubclassesRequested: java.lang.Boolean.FALSE, FilterExpression: "DocumentTitle LIKE 'Minutes%'" });
}
host.save(subscription("New documents get a note in their title", Constants.Class_CreationEvent, scriptAction, false),
          subscription("Changed documents get a receipt", Constants.Class_UpdateEvent, codeAction, true));
print("subscriptions: creation (asynchronous, script), update (synchronous, code module)");
// a subscription must name its event action
expectError("a subscription with no event action", function () {
  var s = subscription("No action", Constants.Class_UpdateEvent, scriptAction, true);
  s.getProperties().removeFromCache("EventAction");
  host.save(s);
});

var doc = newIn(os, "Document", { DocumentTitle: "Minutes" });
doc.addPendingAction(new Checkin(null, null));
host.save(doc);
print("document created: " + doc.getObjectId());
var title = waitFor(30, function () {
  var t = host.fetch(inStore(os, "Document", doc.getObjectId()).getObjectReference(), filter("DocumentTitle"))
    .getProperties().getStringValue("DocumentTitle");
  return t != "Minutes" ? t : null;
});
print("title after the asynchronous script action: " + title);

host.save(set(inStore(os, "Document", doc.getObjectId()), { DocumentTitle: "Minutes, approved" }));
var notes = rows(os, "SELECT DescriptiveText FROM Annotation WHERE AnnotatedObject = OBJECT('" + doc.getObjectId() + "')");
print("annotations by the code-module action: " + notes.length);
for (var i = 0; i < notes.length; i++)
  print("  " + value(notes[i], "DescriptiveText"));
