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
