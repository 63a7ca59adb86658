// The system add-ons that bring event, sweep and e-mail handlers, installed on the object store
// OS1 (after objectstore.js): their import data (res/addon/*.xml) creates property templates,
// classes, event actions, subscriptions, sweep actions, sweeps and objects through the engine's
// API (ImportXML). Prints each add-on's installation record and the objects the import made.
// Then the administrator's settings the handlers read: the domain's SMTP configuration points at
// the host's mail server, and the collaboration configuration the add-ons made gets the base URL
// of links in notification e-mail and the activity stream's destination (a file). The sweep
// dispatcher starts the sweeps the add-ons bring about 2 s after they are created.
load("examples/lib.js");
load("examples/events-lib.js");
var os = store("OS1");

for (var name in ADDONS) {
  installAddOn("OS1", ADDONS[name]);
}

var f = new PropertyFilter();
f.addIncludeProperty(2, null, null, "AddOnInstallationRecords AddOn AddOnName InstallationStatus InstallationReport", null);
var records = host.fetch(os, f).getProperties().getObjectValue("AddOnInstallationRecords");
for (var i = 0; i < records.size(); i++) {
  var p = records.get(i).getProperties();
  print("add-on " + p.getStringValue("AddOnName") + ": status " + p.getInteger32Value("InstallationStatus") +
    (p.getStringValue("InstallationReport") == null ? ", report empty" : ", report: " + p.getStringValue("InstallationReport")));
}

show("SMTP configuration", useHostMailServer("engine@example.com"), "EmailServicesEnabled SMTPHostName SMTPPort DefaultFromName");
host.save(set(inStore(os, "ClbCollaborationConfiguration", COLLABORATION_CONFIGURATION), {
  ClbNotificationBaseURL: "http://127.0.0.1:9080/viewer", ClbActivityStreamHTTPEndpointURL: ACTIVITY_STREAM_FILE }));
show("collaboration configuration", host.fetch(inStore(os, "ClbCollaborationConfiguration", COLLABORATION_CONFIGURATION).getObjectReference(),
  filter("ClbNotificationBaseURL ClbActivityStreamHTTPEndpointURL ClbActivityStreamGenerationEnabled")),
  "ClbNotificationBaseURL ClbActivityStreamHTTPEndpointURL ClbActivityStreamGenerationEnabled");

var actions = rows(os, "SELECT DisplayName, ProgId FROM Action ORDER BY DisplayName");
for (var i = 0; i < actions.length; i++)
  print("action: " + value(actions[i], "DisplayName") + " -> " + value(actions[i], "ProgId"));
var subs = rows(os, "SELECT DisplayName FROM Subscription ORDER BY DisplayName");
for (var i = 0; i < subs.length; i++)
  print("subscription: " + value(subs[i], "DisplayName"));
var sweeps = rows(os, "SELECT DisplayName FROM CmSweep WHERE DisplayName IS NOT NULL ORDER BY DisplayName");
for (var i = 0; i < sweeps.length; i++)
  print("sweep: " + value(sweeps[i], "DisplayName"));
var policies = rows(os, "SELECT DisplayName FROM CmSweepPolicy ORDER BY DisplayName");
for (var i = 0; i < policies.length; i++)
  print("sweep policy: " + value(policies[i], "DisplayName"));
var classes = rows(os, "SELECT SymbolicName FROM ClassDefinition WHERE SymbolicName LIKE 'Ems%' OR SymbolicName LIKE 'Clb%' OR SymbolicName LIKE 'Rms%' ORDER BY SymbolicName");
var names = [];
for (var i = 0; i < classes.length; i++) names.push(value(classes[i], "SymbolicName"));
print("classes: " + names.join(", "));
