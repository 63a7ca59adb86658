// Notifications and the activity stream (after events-addons.js, in a later run).
// Notifications: bob follows a document (a notification interest: e-mail at once); when gcdadmin
// changes it, the Notification add-on's subscription runs OnNotificationEvent, which queues a
// notification entry; the Notification Queue Sweep makes a notification item and an e-mail from
// the add-on's templates, and the E-mail Queue Sweep sends it to bob's mailbox at the host's
// mail server.
// Activity stream: a teamspace is created and renamed; the Activity Stream add-on's subscription
// runs OnObjectChangeEvent, which queues activity stream entries; the Activity Stream Sweep
// (OnSweepActivityStreamHandler) renders them as JSON to the configured destination, a file.
load("examples/lib.js");
load("examples/events-lib.js");
var os = store("OS1");

var doc = newIn(os, "Document", { DocumentTitle: "Budget 2027" });
doc.addPendingAction(new Checkin(null, null));
host.save(doc);
print("document: " + doc.getObjectId());

// bob follows it
var bob = host.login("bob", "bob-password");
var interest = newIn(os, "ClbNotificationDocumentInterest", { ClbDocumentOfInterest: inStore(os, "Document", doc.getObjectId()),
  ClbNotificationMethod: int32(1), ClbLocale: "en_US" });
bob.save(interest);
show("bob's interest", bob.fetch(inStore(os, "ClbNotificationDocumentInterest", interest.getObjectId()).getObjectReference(),
  filter("ClbUser ClbInterestTargetObjectId ClbNotificationMethod")), "ClbUser ClbInterestTargetObjectId ClbNotificationMethod");

// gcdadmin changes the document
host.save(set(inStore(os, "Document", doc.getObjectId()), { DocumentTitle: "Budget 2027, revised" }));
print("document changed");

var mail = awaitMail("bob@example.com", 120, "A document you follow was changed");
print(mail == null ? "no e-mail for bob" : "e-mail for bob:\n" + mail);
var items = rows(os, "SELECT ClbObjectName, ClbEventType FROM ClbNotificationItem");
for (var i = 0; i < items.length; i++)
  print("notification item: " + value(items[i], "ClbObjectName") + ", event type " + value(items[i], "ClbEventType"));

// a teamspace, created and renamed
var ROOT = new Id("{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}");
var teamspace = newIn(os, "ClbTeamspace", { FolderName: "Finance team", Parent: inStore(os, "Folder", ROOT) });
host.save(teamspace);
host.save(set(inStore(os, "ClbTeamspace", teamspace.getObjectId()), { FolderName: "Finance team 2027" }));
print("teamspace created and renamed: " + teamspace.getObjectId());
var stream = new java.io.File(ACTIVITY_STREAM_FILE);
var feed = waitFor(120, function () {
  if (!stream.exists() || stream.lastModified() < RUN_START) return null;
  var text = "" + new java.lang.String(java.nio.file.Files.readAllBytes(stream.toPath()), "UTF-8");
  return text.indexOf("Finance team 2027") >= 0 ? text : null;
});
print(feed == null ? "no activity stream" : "activity stream (" + stream + "):\n" + feed);
// the teamspace goes, so that a later run can make and rename one of the same names
var gone = inStore(os, "ClbTeamspace", teamspace.getObjectId());
gone.addPendingAction(new Delete());
host.save(gone);
