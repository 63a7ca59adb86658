// An object store "OS1" on its own databases (data sources jdbc/OS1 and jdbc/OS1XA, which the host
// binds when the engine first looks them up), the Base Content Engine add-on installed in it, a
// database storage area (database jdbc/OS1DB) and a file storage area (the folder
// hostdata/filestore). Run as gcdadmin after domain.js.
load("examples/lib.js");

var os = newGlobal("ObjectStore", {
  DisplayName: "OS1",
  SymbolicName: "OS1",
  JNDIDataSource: "jdbc/OS1",
  JNDIXADataSource: "jdbc/OS1XA",
  admins: new Packages.com.fentanix.apiimpl.collection.StringListImpl(java.util.Arrays.asList("ContentAdmins")),
  users: new Packages.com.fentanix.apiimpl.collection.StringListImpl(java.util.Arrays.asList("Staff"))
});
host.save(os);
print("object store created: " + os.getObjectId());

var store1 = global("ObjectStore", "OS1");
store1.addPendingAction(new InstallAddOn(Packages.com.fentanix.api.constants.SystemAddOnId.CONTENT_ENGINE_BASE.toString()));
host.save(store1);

awaitContentQueue(store("OS1"));
var dbArea = newIn(store("OS1"), "DatabaseStorageArea", { DisplayName: "OS1 Database Area", JNDIDataSource: "jdbc/OS1DB", JNDIXADataSource: "jdbc/OS1DBXA" });
var root = new java.io.File("hostdata/filestore").getAbsoluteFile();
root.mkdirs();
var fileArea = newIn(store("OS1"), "FileStorageArea", { DisplayName: "OS1 File Area", RootDirectoryPath: root.getPath() });
host.save(dbArea, fileArea);

var f = new PropertyFilter();
f.addIncludeProperty(2, null, null, "DisplayName AddOnInstallationRecords AddOn InstallationDate RootFolder", null);
var fetched = host.fetch(store("OS1"), f);
show("object store", fetched, "DisplayName RootFolder");
var records = fetched.getProperties().getObjectValue("AddOnInstallationRecords");
for (var i = 0; i < records.size(); i++)
  print("  add-on installed: " + records.get(i).getProperties().getObjectValue("AddOn").getObjectId() + " on " + records.get(i).getProperties().getDateTimeValue("InstallationDate"));
show("storage area", host.fetch(inStore(store("OS1"), "DatabaseStorageArea", dbArea.getObjectId()).getObjectReference(), null), "DisplayName JNDIDataSource ResourceStatus");
show("storage area", host.fetch(inStore(store("OS1"), "FileStorageArea", fileArea.getObjectId()).getObjectReference(), null), "DisplayName RootDirectoryPath ResourceStatus");
var content = new java.io.File(root, "content");
for (var i = 0; i < 60 && !(content.isDirectory() && content.list().length > 0); i++)
  java.lang.Thread.sleep(500);
print("  folder holds: " + java.util.Arrays.toString(root.list()));
