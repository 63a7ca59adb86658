// Helpers of the events*.js examples (after examples/lib.js): searches and the add-on ids.
var T = Packages.com.fentanix.apiimpl.transport;
var Q = Packages.com.fentanix.apiimpl.query;

/** Runs an SQL search on the object store and returns its rows (engine objects) as an array. */
function rows(os, sql) {
  return host.call(function (c) {
    var set = c.getRequestBroker().executeSearch(new T.ClientCallContext(), new T.SearchRequest(
      new Q.RepositorySearch(sql, null), new Q.ObjectStoreScope(os),
      Packages.com.fentanix.apiimpl.constants.SearchMode.ROWS, null, java.lang.Boolean.FALSE, null)).getEngineSet();
    var out = [];
    for (var it = set.iterator(); it.hasNext();) out.push(it.next());
    return out;
  });
}

/** The value of a property of a row, as a string. */
function value(row, name) {
  var p = row.getProperties().find(name);
  return p == null ? null : String(p.getObjectValue());
}

/** Waits up to the given seconds until the test function returns true; returns its last result. */
function waitFor(seconds, test) {
  for (var i = 0; i < seconds * 2; i++) {
    var r = test();
    if (r) return r;
    java.lang.Thread.sleep(500);
  }
  return test();
}

/** Ids of the system add-ons the events examples use, in an order their prerequisites allow. */
var ADDONS = {
  "E-mail Services": "{B992182F-FF04-38C4-A36D-03CBC8D79EAD}",
  "Social Collaboration Base": "{30734A9F-989F-3A8A-9265-58E888184AAC}",
  "Teamspace": "{06BD57E2-DACD-30B5-BBCD-C8F8068688A5}",
  "Notification": "{4D516637-A59B-309A-9BBA-49ABEBE48051}",
  "Activity Stream": "{B9D9D3C1-F8EF-3369-A3D1-AD3C7E35C9E1}",
  "Thumbnail": "{EBAED1FD-B3DF-368E-BBE0-08A64BD2E038}",
  "Rich Media Transcription": "{BF758820-BC8F-3177-819E-C00EE0A18123}"
};

/** Installs the add-on in the object store unless it is installed already. */
function installAddOn(osName, id) {
  var f = new PropertyFilter();
  f.addIncludeProperty(2, null, null, "AddOnInstallationRecords AddOn InstallationStatus", null);
  var records = host.fetch(store(osName), f).getProperties().getObjectValue("AddOnInstallationRecords");
  for (var i = 0; i < records.size(); i++)
    if (String(records.get(i).getProperties().getObjectValue("AddOn").getObjectId()) == id) return false;
  var s = global("ObjectStore", osName);
  s.addPendingAction(new InstallAddOn(id));
  host.save(s);
  return true;
}

/**
 * Changes the domain's subsystem configuration of the class (e.g. CmSMTPConfiguration) in place in
 * the domain's list of subsystem configurations; returns it as stored, with the named properties.
 */
function configureDomain(className, values) {
  // with Id: the server matches the items it stores by their Id (the item keeps its other settings,
  // the other items are sent back as they are)
  var names = "SubsystemConfigurations Id";
  for (var name in values) names += " " + name;
  var f = new PropertyFilter();
  f.addIncludeProperty(2, null, null, names, null);
  var configs = host.fetch(global("Domain", null).getObjectReference(), f).getProperties().getObjectValue("SubsystemConfigurations");
  var index = -1;
  for (var i = 0; i < configs.size(); i++)
    if (configs.get(i).getClassName() == className) index = i;
  var change = set(configs.get(index), values);
  var list = new core.SubListImpl(core.EngineObjectImpl);
  for (var i = 0; i < configs.size(); i++)
    list.add(configs.get(i));
  var updates = new java.util.ArrayList();
  updates.add(new core.ListUpdate(3, change, index, index));
  list.setListUpdates(new core.ListImpl.ListUpdates(updates, Packages.com.fentanix.apiimpl.constants.ListMode.UPDATE));
  host.save(set(global("Domain", null), { SubsystemConfigurations: list }));
  return host.fetch(global("Domain", null).getObjectReference(), f).getProperties().getObjectValue("SubsystemConfigurations").get(index);
}

/** Points the domain's SMTP configuration at the host's mail server (127.0.0.1, port host.mail.port), e-mail services on. */
function useHostMailServer(from) {
  return configureDomain("CmSMTPConfiguration", { EmailServicesEnabled: java.lang.Boolean.TRUE, SMTPHostName: "127.0.0.1",
    SMTPPort: java.lang.Integer.getInteger("host.mail.port"), DefaultFromName: from });
}

/** The file the activity stream is written to (the collaboration configuration's endpoint when it is not an HTTP URL). */
var ACTIVITY_STREAM_FILE = new java.io.File(java.lang.System.getProperty("host.dir", "hostdata"), "activitystream.json").getAbsolutePath();

/** The collaboration configuration the Social Collaboration Base add-on makes (one object of the store, this Id). */
var COLLABORATION_CONFIGURATION = new Id("{AAAD8AA6-0590-4BB3-A426-CC9EFB84A73C}");

/** When this run of the host started: files written before it are earlier runs' (mail, activity stream). */
var RUN_START = java.lang.management.ManagementFactory.getRuntimeMXBean().getStartTime();

/**
 * Waits up to the given seconds for a message to the recipient in the host's mail folder
 * (<host.dir>/mail/<recipient>/), filed in this run, whose subject starts with the given text;
 * returns it, or null.
 */
function awaitMail(recipient, seconds, subject) {
  var box = new java.io.File(new java.io.File(java.lang.System.getProperty("host.dir", "hostdata"), "mail"), recipient);
  return waitFor(seconds, function () {
    var files = box.exists() ? box.listFiles() : [];
    for (var i = 0; i < files.length; i++) {
      if (files[i].lastModified() < RUN_START) continue;
      var text = "" + new java.lang.String(java.nio.file.Files.readAllBytes(files[i].toPath()), "UTF-8");
      if (text.indexOf("\nSubject: " + subject) >= 0) return text;
    }
    return null;
  });
}
