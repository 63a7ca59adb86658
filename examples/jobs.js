// Jobs 1 and 2 on the object store OS1 (after objectstore.js): executeChanges creates, files,
// changes, versions and deletes a folder, a custom object and a document; getObjects fetches
// them by id and by path with a property filter; two harmless mistakes get the engine's errors.
load("examples/lib.js");
var os = store("OS1");
var ROOT = new Id("{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}");

// 1. create a folder, a custom object and a document (created and checked in), in one request
var folder = newIn(os, "Folder", { FolderName: "Reports", Parent: inStore(os, "Folder", ROOT) });
var thing = newIn(os, "CustomObject", { Name: "Thing 1" });
var doc = newIn(os, "Document", { DocumentTitle: "Quarterly report" });
doc.addPendingAction(new Checkin(null, null));
host.save(folder, thing, doc);

// file the document in the folder
var rcr = newIn(os, "ReferentialContainmentRelationship", {
  Tail: inStore(os, "Folder", folder.getObjectId()),
  Head: inStore(os, "Document", doc.getObjectId()),
  ContainmentName: "report.txt"
});
host.save(rcr);

// 2. fetch by id and by path, with a property filter
show("folder by id", host.fetch(inStore(os, "Folder", folder.getObjectId()).getObjectReference(), filter("FolderName PathName Parent")), "FolderName PathName Parent");
show("custom object by id", host.fetch(inStore(os, "CustomObject", thing.getObjectId()).getObjectReference(), filter("Name Creator")), "Name Creator");
show("document by path /Reports/report.txt", host.fetch(byPath(os, "Document", "/Reports/report.txt"), filter("DocumentTitle VersionStatus MajorVersionNumber")), "DocumentTitle VersionStatus MajorVersionNumber Creator");

// update the document and the custom object
host.save(set(inStore(os, "Document", doc.getObjectId()), { DocumentTitle: "Quarterly report, final" }),
          set(inStore(os, "CustomObject", thing.getObjectId()), { Name: "Thing 2" }));
show("after update", host.fetch(byPath(os, "Document", "/Reports/report.txt"), filter("DocumentTitle")), "DocumentTitle");
show("after update", host.fetch(inStore(os, "CustomObject", thing.getObjectId()).getObjectReference(), filter("Name")), "Name");

// check the document out and the reservation in as the next major version
var v1 = inStore(os, "Document", doc.getObjectId());
v1.addPendingAction(new Checkout(null, null, null, null));
host.save(v1);
var reservation = host.fetch(v1.getObjectReference(), filter("Reservation")).getProperties().getObjectValue("Reservation");
show("reservation", host.fetch(reservation.getObjectReference(), filter("VersionStatus")), "VersionStatus");
var v2 = set(inStore(os, "Document", reservation.getObjectId()), { DocumentTitle: "Quarterly report, second edition" });
v2.addPendingAction(new Checkin(null, null));
host.save(v2);
show("checked in", host.fetch(v2.getObjectReference(), filter("DocumentTitle MajorVersionNumber VersionStatus IsCurrentVersion")), "DocumentTitle MajorVersionNumber VersionStatus IsCurrentVersion");
show("first version", host.fetch(v1.getObjectReference(), filter("MajorVersionNumber IsCurrentVersion")), "MajorVersionNumber IsCurrentVersion");

// harmless mistakes
expectError("a property the class doesn't have", function () { host.save(newIn(os, "CustomObject", { DocumentTitle: "x" })); });
expectError("a path that doesn't exist", function () { host.fetch(byPath(os, "Folder", "/No/Such/Folder"), null); });

// delete the custom object and the documents, then the folder; they are no longer found
var gone = [inStore(os, "CustomObject", thing.getObjectId()), inStore(os, "Document", v2.getObjectId()), inStore(os, "Document", v1.getObjectId())];
for (var i = 0; i < gone.length; i++) {
  gone[i].addPendingAction(new Delete());
  host.save(gone[i]);
  expectError("deleted " + gone[i].getClassName() + " " + gone[i].getObjectId(), function () { host.fetch(gone[i].getObjectReference(), null); });
}
var f = inStore(os, "Folder", folder.getObjectId());
f.addPendingAction(new Delete());
host.save(f);
expectError("deleted folder /Reports", function () { host.fetch(byPath(os, "Folder", "/Reports"), null); });
