// Jobs 1 and 2 on the object store OS1 (after objectstore.js): executeChanges creates, files,
// changes, versions and deletes a folder, a custom object and a document; getObjects fetches
// them by id and by path with a property filter; two harmless mistakes get the engine's errors.
// Part 3 shows the relationships the static metadata describes: filings, sub-folders, what a
// deletion takes along or refuses, and the properties a check-out copies to the reservation.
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

// 3. relationships (reflective properties, deletion actions and CopyToReservation of the static
// metadata, which reach object stores created after them): a document filed in two folders, other
// documents filed elsewhere; its Containers are its own filings, and its deletion takes only those
// and its annotation along
function folderIn(parent, name) {
  var f = newIn(os, "Folder", { FolderName: name, Parent: inStore(os, "Folder", parent) });
  host.save(f);
  return f.getObjectId();
}
function fileIn(folder, doc, name) {
  host.save(newIn(os, "ReferentialContainmentRelationship", { Tail: inStore(os, "Folder", folder), Head: inStore(os, "Document", doc), ContainmentName: name }));
}
function checkedIn(title) {
  var d = newIn(os, "Document", { DocumentTitle: title });
  d.addPendingAction(new Checkin(null, null));
  host.save(d);
  return d.getObjectId();
}
function names(object, property, name) {
  var out = [];
  for (var it = object.getProperties().getObjectValue(property).iterator(); it.hasNext();)
    out.push(it.next().getProperties().getStringValue(name));
  return out.sort().join(", ");
}
function remove(className, id) {
  var o = inStore(os, className, id);
  o.addPendingAction(new Delete());
  host.save(o);
}
// the relationships of class Folder as OS1 holds them (written into the store when it was made)
var pf = new PropertyFilter();
pf.addIncludeProperty(2, null, null, "PropertyDefinitions SymbolicName PrimaryId ReflectivePropertyId DeletionAction", null);
function definitions(className) {
  var c = Packages.com.fentanix.apiimpl.constants.Constants["Class_" + className];
  return host.fetch(inStore(os, "ClassDefinition", c).getObjectReference(), pf).getProperties().getObjectValue("PropertyDefinitions");
}
var propName = {}, classes = ["ReferentialContainmentRelationship", "Annotation", "Folder"];
for (var c = 0; c < classes.length; c++) {
  var pds = definitions(classes[c]);
  for (var i = 0; i < pds.size(); i++)
    propName[pds.get(i).getProperties().getIdValue("PrimaryId")] = pds.get(i).getProperties().getStringValue("SymbolicName");
}
for (var i = 0; i < pds.size(); i++) {
  var pd = pds.get(i).getProperties(), n = pd.getStringValue("SymbolicName");
  if (n == "Containers" || n == "Annotations" || n == "SubFolders" || n == "Containees")
    print("Folder." + n + " in OS1: ReflectivePropertyId = " + (propName[pd.getObjectValue("ReflectivePropertyId")] || "(none)")
        + ", DeletionAction = " + (pd.getObjectValue("DeletionAction") == null ? 0 : pd.getObjectValue("DeletionAction")));
}

var projects = folderIn(ROOT, "Projects"), archive = folderIn(ROOT, "Archive");
var alpha = folderIn(projects, "Alpha"), beta = folderIn(alpha, "Beta");
var spec = checkedIn("Design spec"), plan = checkedIn("Plan"), minutes = checkedIn("Minutes");
fileIn(projects, spec, "spec.doc"); fileIn(archive, spec, "spec-2019.doc");
fileIn(projects, plan, "plan.doc"); fileIn(archive, minutes, "minutes.doc");
var note = newIn(os, "Annotation", { AnnotatedObject: inStore(os, "Document", spec) });
host.save(note);
var rel = new PropertyFilter();
rel.addIncludeProperty(2, null, null, "Containers ContainmentName SubFolders FolderName", null);
print("Containers of Design spec: " + names(host.fetch(inStore(os, "Document", spec).getObjectReference(), rel), "Containers", "ContainmentName"));
remove("Document", spec);
expectError("after deleting Design spec, /Projects/spec.doc", function () { host.fetch(byPath(os, "Document", "/Projects/spec.doc"), null); });
expectError("after deleting Design spec, /Archive/spec-2019.doc", function () { host.fetch(byPath(os, "Document", "/Archive/spec-2019.doc"), null); });
expectError("after deleting Design spec, its annotation", function () { host.fetch(note.getObjectReference(), null); });
show("still filed: /Projects/plan.doc", host.fetch(byPath(os, "Document", "/Projects/plan.doc"), filter("DocumentTitle")), "DocumentTitle");
show("still filed: /Archive/minutes.doc", host.fetch(byPath(os, "Document", "/Archive/minutes.doc"), filter("DocumentTitle")), "DocumentTitle");

// SubFolders lists the direct children only; a folder holding a sub-folder is not deleted (its
// SubFolders property prevents it), so no sub-folder is left without its parent
print("SubFolders of /Projects: " + names(host.fetch(inStore(os, "Folder", projects).getObjectReference(), rel), "SubFolders", "FolderName"));
expectError("deleting /Projects while it holds Alpha", function () { remove("Folder", projects); });
show("still there: /Projects/Alpha/Beta", host.fetch(byPath(os, "Folder", "/Projects/Alpha/Beta"), filter("PathName")), "PathName");

// a check-out copies the properties marked CopyToReservation (DocumentTitle) to the reservation
var p1 = inStore(os, "Document", plan);
p1.addPendingAction(new Checkout(null, null, null, null));
host.save(p1);
var res = host.fetch(p1.getObjectReference(), filter("Reservation")).getProperties().getObjectValue("Reservation");
show("reservation of Plan", host.fetch(res.getObjectReference(), filter("DocumentTitle MajorVersionNumber MinorVersionNumber VersionStatus")), "DocumentTitle MajorVersionNumber MinorVersionNumber VersionStatus");

// clean up: the reservation goes with its document, the folders from the bottom up
remove("Document", plan); remove("Document", minutes);
remove("Folder", beta); remove("Folder", alpha); remove("Folder", projects); remove("Folder", archive);
expectError("deleted folder /Projects", function () { host.fetch(byPath(os, "Folder", "/Projects"), null); });
