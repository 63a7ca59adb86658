// Content federation import (as an administrator, after objectstore.js): documents of an archive
// (the stand-in com.ibm.edms.od, reading its application groups and documents from the folder
// com.ibm.edms.od.stub.dir) become documents of OS1 whose content stays in the archive. A CMOD
// fixed content device names the federation database (FederationJNDIDataSource and
// FederationJNDIXADataSource, bound by the host on first use; the engine creates its tables when
// the device is created) and a fixed storage area of OS1 on the device; the import agent runs one
// dispatcher per such device, which reads import requests from that database.
// The exporter's part, which an outside exporter does: put the documents in the archive and write
// one import session (cfs_imp_session) and its requests (cfs_imp_queue: one version series each,
// described in XML) into the federation database. The dispatcher then imports them; each document
// is fetched and its content read back from the archive, and TakeFederatedOwnership locks one down
// in the archive (a hold there).
load("examples/lib.js");
var os = store("OS1");
awaitContentQueue(os);
var TakeFederatedOwnership = Packages.com.fentanix.api.action.TakeFederatedOwnership;
var data = new java.io.File("hostdata").getAbsoluteFile();
var run = java.lang.Long.toString(java.lang.System.currentTimeMillis(), 36);

// the device and its area (made once per hostdata)
var DEVICE = "Archive";
try {
  host.fetch(new core.GlobalIdentity["(java.lang.String,java.lang.String)"]("CMODFixedContentDevice", DEVICE), filter("Id"));
  print("device: " + DEVICE + " (made by an earlier run)");
} catch (e) {
  var fcd = newGlobal("CMODFixedContentDevice", { DisplayName: DEVICE, CMODServerName: "localhost", CMODPort: int32(1445), CMODUserName: "admin",
    CMODPassword: utf8("admin"), FederationJNDIDataSource: "jdbc/ARCHIVEFED", FederationJNDIXADataSource: "jdbc/ARCHIVEFEDXA" });
  host.save(fcd);
  var staging = new java.io.File(data, "fixed/archive");
  staging.mkdirs();
  var area = newIn(os, "FixedStorageArea", { DisplayName: "OS1 Archive Area", RootDirectoryPath: staging.getPath(),
    StagingAreaPath: staging.getPath(), FixedContentDevice: global("CMODFixedContentDevice", DEVICE) });
  host.save(area);
  print("device: " + DEVICE + " " + fcd.getObjectId() + ", area OS1 Archive Area " + area.getObjectId());
}
// the folder the documents are filed in
var folder;
try {
  folder = host.fetch(byPath(os, "Folder", "/Federated"), filter("Id"));
} catch (e) {
  folder = newIn(os, "Folder", { FolderName: "Federated", Parent: byPath(os, "Folder", "/") });
  host.save(folder);
}

// --- the exporter's part ---
// the archive: application group Invoices (id 7) holding two documents of this run
var archive = new java.io.File(java.lang.System.getProperty("com.ibm.edms.od.stub.dir",
  new java.io.File(java.lang.System.getProperty("java.io.tmpdir"), "od-stub").getPath())).getAbsoluteFile();
var group = new java.io.File(archive, "Invoices");
group.mkdirs();
java.nio.file.Files.write(new java.io.File(group, "group.properties").toPath(), utf8("id=7\ndescription=Invoices\n"));
var docs = [];
for (var i = 1; i <= 2; i++) {
  var docId = "INV-" + run + "-" + i;
  var content = utf8("Invoice " + i + " of run " + run + ", kept in the archive.\n");
  java.nio.file.Files.write(new java.io.File(group, docId).toPath(), content);
  docs.push({ urn: "7:" + docId, title: "Invoice " + i + " " + run, content: content });
}
// one session and a request per document in the federation database, written in one transaction
function request(d) {
  return "<versionSeries><objectStoreName>OS1</objectStoreName><className>Document</className>"
    + "<targetFolderId>" + folder.getObjectId() + "</targetFolderId><document><urn>" + d.urn + "</urn>"
    + "<properties><property name=\"DocumentTitle\"><value>" + d.title + "</value></property></properties>"
    + "<contentElements><contentElement><mimeType>text/plain</mimeType><retrievalName>" + d.urn.substring(2) + ".txt</retrievalName>"
    + "</contentElement></contentElements></document></versionSeries>";
}
var fed = new javax.naming.InitialContext().lookup("java:/jdbc/ARCHIVEFED").getConnection();
try {
  fed.setAutoCommit(false);
  var session = Id.createId();
  var s = fed.prepareStatement("INSERT INTO cfs_imp_session (session_id, exporter_id, status, lock_time, total_items) VALUES (?, ?, ?, ?, ?)");
  s.setBytes(1, session.getBytes());
  s.setBytes(2, Id.createId().getBytes());
  s.setString(3, "READY");
  s.setTimestamp(4, new java.sql.Timestamp(java.lang.System.currentTimeMillis() - 1000));
  s.setInt(5, docs.length);
  s.executeUpdate();
  var q = fed.prepareStatement("INSERT INTO cfs_imp_queue (epoch_id, session_id, id, import_request, command_code) VALUES (cfs_imp_queue_seq.nextval, ?, ?, ?, 1)");
  for (var i = 0; i < docs.length; i++) {
    q.setBytes(1, session.getBytes());
    q.setString(2, docs[i].urn);
    q.setString(3, request(docs[i]));
    q.executeUpdate();
  }
  if (!fed.getAutoCommit())
    fed.commit();
} finally {
  fed.close();
}
print("exporter: session " + session + " with " + docs.length + " requests (" + docs[0].urn + ", " + docs[1].urn + ")");

// --- the import agent's dispatcher imports them ---
/** The number of the session's requests still queued. */
function queued() {
  var c = new javax.naming.InitialContext().lookup("java:/jdbc/ARCHIVEFED").getConnection();
  try {
    var s = c.prepareStatement("SELECT COUNT(*) FROM cfs_imp_queue WHERE session_id = ?");
    s.setBytes(1, session.getBytes());
    var r = s.executeQuery();
    r.next();
    return r.getInt(1);
  } finally {
    c.close();
  }
}
for (var i = 0; i < 300 && queued() > 0; i++)
  java.lang.Thread.sleep(1000);
print("requests left in the queue: " + queued());
/** The imported document, filed in /Federated under its title. */
function imported(d) {
  try {
    return host.fetch(byPath(os, "Document", "/Federated/" + d.title), filter("DocumentTitle StorageArea"));
  } catch (e) {
    return null;
  }
}
for (var i = 0; i < docs.length; i++) {
  var doc = imported(docs[i]);
  if (doc == null) {
    print(docs[i].urn + ": not imported");
    continue;
  }
  docs[i].doc = doc;
  show("imported " + docs[i].urn + " as /Federated/" + docs[i].title, doc, "StorageArea");
  var got = download(doc.getObjectReference());
  print("  " + got.length + " bytes read back from the archive, unchanged: " + java.util.Arrays.equals(got, docs[i].content));
}

// TakeFederatedOwnership of the first: the engine locks its content down in the archive (a hold)
var first = docs[0].doc;
first.addPendingAction(new TakeFederatedOwnership());
host.save(first);
var holds = new java.util.Properties();
var holdsFile = new java.io.File(group, "holds.properties");
if (holdsFile.isFile()) {
  var in_ = new java.io.FileInputStream(holdsFile);
  holds.load(in_);
  in_.close();
}
for (var i = 0; i < docs.length; i++)
  print(docs[i].urn + " on hold in the archive: " + holds.containsKey(docs[i].urn.substring(2)));
var got = download(first.getObjectReference());
print("after TakeFederatedOwnership, " + got.length + " bytes read back, unchanged: " + java.util.Arrays.equals(got, docs[0].content));
