// Sweeps on the object store OS1 (after objectstore.js): a custom sweep job whose filter names
// three of five documents and whose action (a JavaScript sweep action) deletes what it is handed.
// The sweep dispatcher runs the job in the background; the script waits for the job to end and
// shows which documents are left.
load("examples/lib.js");
var os = store("OS1");
var SweepMode = Packages.com.fentanix.api.constants.SweepMode;

// five documents, three of them titled for the sweep
var docs = [];
var titles = ["Old draft 1", "Old draft 2", "Old draft 3", "Contract", "Minutes"];
for (var i = 0; i < titles.length; i++) {
  var d = newIn(os, "Document", { DocumentTitle: titles[i] });
  d.addPendingAction(new Checkin(null, null));
  docs.push(d);
}
host.save.apply(host, docs);

// the action: deletes each object the sweep hands it
var action = newIn(os, "CmSweepAction", {
  DisplayName: "Delete swept objects",
  ProgId: "JavaScript",
  ScriptText: "importPackage(Packages.com.fentanix.api.constants);\n" +
    "function getRequiredProperties() { return null; }\n" +
    "function onPolicySweep(sweep, policy, items) { onSweep(sweep, items); }\n" +
    "function onSweep(sweep, items) {\n" +
    "  for (var i = 0; i < items.length; i++) {\n" +
    "    var target = items[i].getTarget();\n" +
    "    target.delete();\n" +
    "    target.save(RefreshMode.NO_REFRESH);\n" +
    "    items[i].setOutcome(Packages.com.fentanix.api.engine.SweepItemOutcome.PROCESSED, 'deleted');\n" +
    "  }\n" +
    "}\n"
});
host.save(action);

// the job: documents whose title starts with "Old draft"
var job = newIn(os, "CmCustomSweepJob", {
  DisplayName: "Delete old drafts",
  SweepTarget: inStore(os, "DocumentClassDefinition", Packages.com.fentanix.api.constants.GuidConstants.Class_Document),
  FilterExpression: "DocumentTitle LIKE 'Old draft%'",
  SweepAction: inStore(os, "CmSweepAction", action.getObjectId()),
  SweepMode: int32(SweepMode.SWEEP_MODE_NORMAL.getValue()),
  IsEnabled: java.lang.Boolean.TRUE
});
host.save(job);
print("sweep job created: " + job.getObjectId());

// wait for the sweep dispatcher to run it to its end
var names = "SweepStartDate SweepEndDate ExaminedObjectCount ProcessedObjectCount FailedObjectCount LastFailureReason";
var fetched;
for (var t = 0; t < 120; t++) {
  fetched = host.fetch(inStore(os, "CmCustomSweepJob", job.getObjectId()).getObjectReference(), filter(names));
  if (fetched.getProperties().getDateTimeValue("SweepEndDate") != null) break;
  java.lang.Thread.sleep(1000);
}
show("sweep job", fetched, names);

for (var i = 0; i < docs.length; i++) {
  var ref = inStore(os, "Document", docs[i].getObjectId()).getObjectReference();
  try {
    var d = host.fetch(ref, filter("DocumentTitle"));
    print("  kept:    " + d.getProperties().getStringValue("DocumentTitle"));
  } catch (e) {
    var x = e.javaException ? e.javaException : e;
    print("  deleted: " + titles[i] + " (" + (x instanceof EngineRuntimeException ? x.getExceptionCode().getKey() : x) + ")");
  }
}
