// Sweeps on the object store OS1 (after objectstore.js), run in the background by the sweep
// dispatcher: a custom sweep job whose filter names three of five documents and whose action (a
// JavaScript sweep action) deletes what it is handed; a disposal policy, whose policy-controlled
// sweep disposes of the custom objects its filter names once their retention date has passed; a
// retention update job that retains the custom objects its filter names until a date. The script
// waits for each to end and shows what is left.
load("examples/lib.js");
var os = store("OS1");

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

// A disposal policy: custom objects named "Expired ..." are disposed of by the policy-controlled
// sweep of their class once their retention date has passed; one of them is still retained.
var past = new java.util.Date(java.lang.System.currentTimeMillis() - 86400000);
var future = new java.util.Date(java.lang.System.currentTimeMillis() + 86400000);
var things = [newIn(os, "CustomObject", { Name: "Expired 1", CmRetentionDate: past }),
              newIn(os, "CustomObject", { Name: "Expired 2" }),
              newIn(os, "CustomObject", { Name: "Expired 3", CmRetentionDate: future }),
              newIn(os, "CustomObject", { Name: "Current" })];
host.save.apply(host, things);
var policy = newIn(os, "CmDisposalPolicy", {
  DisplayName: "Dispose of expired things",
  SweepTarget: inStore(os, "ClassDefinition", Packages.com.fentanix.apiimpl.constants.Constants.Class_CustomObject),
  FilterExpression: "Name LIKE 'Expired%'",
  SweepResultIterationKeepCount: int32(1),
  IsEnabled: java.lang.Boolean.TRUE
});
host.save(policy);
print("disposal policy created: " + policy.getObjectId());

var pnames = "CompletedIterations";
for (var t = 0; t < 120; t++) {
  fetched = host.fetch(inStore(os, "CmDisposalPolicy", policy.getObjectId()).getObjectReference(), filter(pnames));
  if (fetched.getProperties().getInteger32Value("CompletedIterations") > 0) break;
  java.lang.Thread.sleep(1000);
}
show("disposal policy", fetched, pnames);
for (var i = 0; i < things.length; i++) {
  var name = things[i].getProperties().getStringValue("Name");
  try {
    host.fetch(inStore(os, "CustomObject", things[i].getObjectId()).getObjectReference(), filter("Name"));
    print("  kept:     " + name);
  } catch (e) {
    var x = e.javaException ? e.javaException : e;
    print("  disposed: " + name + " (" + (x instanceof EngineRuntimeException ? x.getExceptionCode().getKey() : x) + ")");
  }
}

// A retention update job: the custom objects named "Contract ..." are retained until a date.
var until = new java.util.Date(java.lang.System.currentTimeMillis() + 365 * 86400000);
var contracts = [newIn(os, "CustomObject", { Name: "Contract A" }), newIn(os, "CustomObject", { Name: "Contract B" }),
                 newIn(os, "CustomObject", { Name: "Letter" })];
host.save.apply(host, contracts);
var retention = newIn(os, "CmRetentionUpdateJob", {
  DisplayName: "Retain contracts",
  SweepTarget: inStore(os, "ReplicableClassDefinition", Packages.com.fentanix.apiimpl.constants.Constants.Class_CustomObject),
  FilterExpression: "Name LIKE 'Contract%'",
  SpecificRetentionDate: until,
  IsEnabled: java.lang.Boolean.TRUE
});
host.save(retention);
print("retention update job created: " + retention.getObjectId());
for (var t = 0; t < 120; t++) {
  fetched = host.fetch(inStore(os, "CmRetentionUpdateJob", retention.getObjectId()).getObjectReference(), filter(names));
  if (fetched.getProperties().getDateTimeValue("SweepEndDate") != null) break;
  java.lang.Thread.sleep(1000);
}
show("retention update job", fetched, "SweepEndDate ExaminedObjectCount ProcessedObjectCount FailedObjectCount");
for (var i = 0; i < contracts.length; i++) {
  var c = host.fetch(inStore(os, "CustomObject", contracts[i].getObjectId()).getObjectReference(), filter("Name CmRetentionDate"));
  print("  " + c.getProperties().getStringValue("Name") + ": retained until " + c.getProperties().getDateTimeValue("CmRetentionDate"));
}
expectError("deleting a retained contract", function () {
  var c = inStore(os, "CustomObject", contracts[0].getObjectId());
  c.addPendingAction(new Delete());
  host.save(c);
});
