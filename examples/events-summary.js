// The Notification add-on's sweep policies (after events-addons.js, in a later run). They run in the
// policy-controlled sweeps of their target classes: the Daily and Weekly Notification E-mail
// Summary in the sweep of ClbNotificationUser (a user who follows something with a daily or weekly
// summary), the Notification Item Disposal in the sweep of ClbNotificationItem (it deletes every
// notification item; its import data names no filter). A sweep's pass comes when the sweep
// dispatcher looks at the sweeps: every 5 minutes, and within 2 s of a change to a sweep (the
// script saves a sweep unchanged to have it look).
// carol follows a document with a daily summary; the add-on's interest subscription makes her
// notification user. The disposal policy is switched off while gcdadmin changes the document and
// the Notification Queue Sweep makes the notification item, so that the summary's pass finds it;
// the summary e-mail reaches carol through the E-mail Queue Sweep. Switched on again, the disposal
// policy's pass deletes the item.
load("examples/lib.js");
load("examples/events-lib.js");
var os = store("OS1");
var USER_CLASS = "{41071062-9EE4-360F-94CE-C099B802CB92}", ITEM_CLASS = "{A2C89782-BDFA-3837-9D0C-E7C7D34749AA}";
var DISPOSAL = new Id("{F65B5DAC-7682-46EA-BFD8-AD3598FA9457}");
var polls = 0;

/** Saves the policy-controlled sweep of the class (no change), which has the dispatcher look at the sweeps. */
function nudge(targetClass) {
  var sweep = rows(os, "SELECT Id FROM CmPolicyControlledSweep WHERE SweepTarget = OBJECT('" + targetClass + "')")[0];
  host.save(set(inStore(os, "CmPolicyControlledSweep", new Id(value(sweep, "Id"))), { InterSweepDelay: int32(0) }));
}

host.save(set(inStore(os, "CmDisposalPolicy", DISPOSAL), { IsEnabled: java.lang.Boolean.FALSE }));
var title = "Plan 2028";
var doc = newIn(os, "Document", { DocumentTitle: title });
doc.addPendingAction(new Checkin(null, null));
host.save(doc);
print("document: " + title);

// carol follows it, with a daily summary (notification method 2)
var carol = host.login("carol", "carol-password");
carol.save(newIn(os, "ClbNotificationDocumentInterest", { ClbDocumentOfInterest: inStore(os, "Document", doc.getObjectId()),
  ClbNotificationMethod: int32(2), ClbLocale: "en_US" }));
var users = waitFor(30, function () {
  var r = rows(os, "SELECT ClbUser FROM ClbNotificationUser WHERE ClbDailySweepRequired = TRUE");
  return r.length > 0 ? r : null;
});
print("notification users with a daily summary: " + (users == null ? 0 : users.length));

// gcdadmin changes it; the Notification Queue Sweep makes the notification item
host.save(set(inStore(os, "Document", doc.getObjectId()), { DocumentTitle: title + ", revised" }));
var item = "SELECT ClbObjectName FROM ClbNotificationItem WHERE ClbObjectName = '" + title + ", revised'";
var items = waitFor(60, function () { var r = rows(os, item); return r.length > 0 ? r : null; });
print(items == null ? "no notification item" : "notification item: " + value(items[0], "ClbObjectName"));

// the summary policy's next pass mails carol a summary naming the change
var box = new java.io.File(new java.io.File(java.lang.System.getProperty("host.dir", "hostdata"), "mail"), "carol@example.com");
var mail = waitFor(300, function () {
  var files = box.exists() ? box.listFiles() : [];
  for (var i = 0; i < files.length; i++) {
    if (files[i].lastModified() < RUN_START) continue;
    var text = "" + new java.lang.String(java.nio.file.Files.readAllBytes(files[i].toPath()), "UTF-8");
    if (text.indexOf(">" + title + ", revised<") >= 0) return text;
  }
  if (++polls % 10 == 0) nudge(USER_CLASS);
  return null;
});
print(mail == null ? "no summary for carol" : "summary for carol:\n" + mail);

// the disposal policy, switched on again, deletes the item at its next pass
host.save(set(inStore(os, "CmDisposalPolicy", DISPOSAL), { IsEnabled: java.lang.Boolean.TRUE }));
waitFor(300, function () {
  if (rows(os, item).length == 0) return true;
  if (++polls % 10 == 0) nudge(ITEM_CLASS);
  return false;
});
print("notification items of " + title + " after the disposal policy's pass: " + rows(os, item).length);
