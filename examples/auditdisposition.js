// Audit disposition on the object store OS1 (after objectstore.js): auditing is switched on for
// the creation of custom objects, four custom objects are created (four audit entries), and an
// audit disposition policy whose rule names two of them has the AuditDisposition task delete their
// audit entries. The domain's auditing configuration makes the task look every 2 seconds.
load("examples/lib.js");
var os = store("OS1");
var C = Packages.com.fentanix.apiimpl.constants.Constants;
var t = Packages.com.fentanix.apiimpl.transport;
var q = Packages.com.fentanix.apiimpl.query;

// audit the creation of custom objects
host.save(set(global("ObjectStore", "OS1"), { AuditLevel: int32(1) }));
host.save(set(inStore(os, "ReplicableClassDefinition", C.Class_CustomObject), {
  AuditDefinitions: replaceList([dependent("AuditDefinition", {
    EventClass: inStore(os, "ClassDefinition", C.Class_CreationEvent),
    AuditSuccess: java.lang.Boolean.TRUE, AuditFailure: java.lang.Boolean.FALSE, IsEnabled: java.lang.Boolean.TRUE })])
}));

var cd = host.fetch(inStore(os, "ReplicableClassDefinition", C.Class_CustomObject).getObjectReference(), filter("AuditDefinitions EventClass"));
print("audit definitions of CustomObject: " + cd.getProperties().getObjectValue("AuditDefinitions").size());
var names = ["Temp 1", "Temp 2", "Keep 1", "Keep 2"];
var ids = {};
for (var i = 0; i < names.length; i++) {
  var o = newIn(os, "CustomObject", { Name: names[i] });
  host.save(o);
  ids[o.getObjectId().toString()] = names[i];
}

/** The names of the custom objects whose creation has an audit entry. */
function audited() {
  return host.call(function (c) {
    var set = c.getRequestBroker().executeSearch(new t.ClientCallContext(), new t.SearchRequest(
        new q.RepositorySearch("SELECT SourceObjectId FROM CreationEvent", null), new q.ObjectStoreScope(os),
        Packages.com.fentanix.apiimpl.constants.SearchMode.ROWS, null, null, null)).getEngineSet();
    var found = [];
    for (var it = set.iterator(); it.hasNext();) {
      var id = it.next().getProperties().getIdValue("SourceObjectId");
      if (id != null && ids[id.toString()] != null) found.push(ids[id.toString()]);
    }
    return found.sort().join(", ");
  });
}
print("audit entries: " + audited());

// the policy: dispose of the creation entries of the "Temp" objects
var policy = newIn(os, "CmAuditDispositionPolicy", {
  DisplayName: "Dispose of temporary entries",
  DispositionRule: "SourceObjectId IN (" + Object.keys(ids).filter(function (k) { return ids[k].indexOf("Temp") == 0; }).join(", ") + ")",
  CompletionWaitInterval: int32(0),
  IsEnabled: java.lang.Boolean.TRUE
});
host.save(policy);
print("audit disposition policy created: " + policy.getObjectId());

// the task looks every 2 seconds (the change of the domain's configuration also wakes it)
var d = host.fetch(global("Domain", null).getObjectReference(), filter("SubsystemConfigurations Id AuditDispositionWaitInterval AuditDispositionEnabled"));
var configs = d.getProperties().getObjectValue("SubsystemConfigurations");
for (var i = 0; i < configs.size(); i++) {
  var sc = configs.get(i);
  if (sc.getClassName() == "CmAuditingConfiguration")
    set(sc, { AuditDispositionWaitInterval: int32(2), AuditDispositionEnabled: java.lang.Boolean.TRUE });
}
host.save(set(global("Domain", null), { SubsystemConfigurations: configs }));

var left;
for (var n = 0; n < 60; n++) {
  java.lang.Thread.sleep(1000);
  left = audited();
  if (left.indexOf("Temp") < 0) break;
}
print("audit entries after disposition: " + left);
