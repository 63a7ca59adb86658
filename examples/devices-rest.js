// REST storage devices on the object store OS1 (after objectstore.js), run as gcdadmin: for each
// kind a device on the host's stand-in server (HCP, Atmos, Isilon: fixed content devices of the
// domain with a fixed storage area in OS1; Hadoop: a custom storage device of OS1 with an advanced
// storage area), two documents stored there and read back with getContent, and one mistake the
// engine checks per kind.
load("examples/lib.js");
var os = store("OS1");
awaitContentQueue(os);
var t = Packages.com.fentanix.apiimpl.transport;

/** A password as a client sends it: encrypted with the domain's master key. */
function secret(s) { return Packages.com.fentanix.engine.util.Encryption.masterEncrypt(utf8(s)); }

/** A new document in the area, checked in with one content element uploaded through putContent. */
function newDocument(title, storageArea, name, data) {
  var doc = newIn(os, "Document", { DocumentTitle: title, StorageArea: storageArea });
  var r = new t.PutContentRequest(doc.getObjectReference(), true, storageArea.getObjectId(), null, name, data, true, null, null);
  var cookie = host.call(function (c) { return c.getRequestBroker().putContent(new t.ClientCallContext(), array(t.PutContentRequest, [r])); })[0].getContinueFrom();
  set(doc, { ContentElements: replaceList([dependent("ContentTransfer", { ContentType: "text/plain", RetrievalName: name, Content: cookie })]) });
  doc.addPendingAction(new Checkin(null, null));
  host.save(doc);
  return inStore(os, "Document", doc.getObjectId());
}

/** Waits until the files under the folder (not starting with ".") number at least n; returns their count. */
function awaitFiles(dir, n) {
  function count(d) {
    var c = 0, files = d.listFiles();
    for (var i = 0; files != null && i < files.length; i++)
      c += files[i].isDirectory() ? count(files[i]) : (files[i].getName().startsWith(".") ? 0 : 1);
    return c;
  }
  for (var i = 0; i < 120 && count(dir) < n; i++)
    java.lang.Thread.sleep(500);
  return count(dir);
}

/** Stores two documents in the area, waits for the device's files and reads both back. */
function storeTwo(label, storageArea, deviceDir, filesBefore) {
  var texts = ["Minutes of the " + label + " meeting.\n", "Budget " + label + ": 1200 units.\n"];
  var docs = [newDocument(label + " minutes", storageArea, "minutes.txt", utf8(texts[0])),
              newDocument(label + " budget", storageArea, "budget.txt", utf8(texts[1]))];
  print("  files on the device: " + awaitFiles(deviceDir, filesBefore + 2));
  for (var i = 0; i < docs.length; i++) {
    var got = download(docs[i].getObjectReference());
    print("  " + label + " document " + (i + 1) + ": " + got.length + " bytes, unchanged: " + java.util.Arrays.equals(got, utf8(texts[i])));
  }
}

var staging = new java.io.File("hostdata/staging").getAbsoluteFile();
var setting = Packages.host.Host.setting;
var SMALL = int32(Packages.com.fentanix.api.constants.DirectoryStructure.DIRECTORY_STRUCTURE_SMALL.getValue());

/** A fixed storage area of OS1 on the device (its staging area in hostdata/staging/<name>). */
function fixedArea(name, device, values) {
  var dir = new java.io.File(staging, name);
  dir.mkdirs();
  var a = newIn(os, "FixedStorageArea", { DisplayName: name, FixedContentDevice: fixedDevice(device),
    RootDirectoryPath: dir.getPath(), StagingAreaPath: dir.getPath() });
  host.save(set(a, values || {}));
  // the staging area is ready once its creation has completed in the background (its content folders)
  var content = new java.io.File(dir, "content");
  for (var i = 0; i < 60 && !(content.isDirectory() && content.list().length > 0); i++)
    java.lang.Thread.sleep(500);
  return area(os, name);
}

/** The saved fixed content device of the domain, to refer to. */
function fixedDevice(d) {
  return ObjectFactory.getInstance(new core.GlobalIdentity["(java.lang.String,com.fentanix.api.util.Id)"](d.getClassName(), d.getObjectId()), null, null);
}

/** A new fixed content device of the domain with the values and FcpPool* values, created when it is saved. */
function newFixedDevice(className, values) {
  values.FcpPoolIdleTimeoutSeconds = int32(60);
  values.FcpPoolPreferredSize = int32(2);
  values.FcpPoolMaxInUse = int32(10);
  values.FcpPoolMaxWaitSeconds = int32(30);
  return newGlobal(className, values);
}

/** A Hadoop device of OS1 (a custom storage device with the engine's Hadoop handler) and an advanced area on it, saved. */
function hadoopArea(name, uri) {
  var d = newIn(os, "CmCustomStorageDevice", { DisplayName: name + " device", ProgId: "com.fentanix.engine.content.handlers.hadoop.HadoopHandler",
    CmHadoopSystemURI: uri, CmHadoopTopNodes: int32(2), CmHadoopBottomNodes: int32(3), CmHadoopSecurityModel: int32(0), DeviceUserName: "engine" });
  host.save(d);
  var connection = dependent("CmStorageDeviceConnection", { StorageDevice: inStore(os, "CmCustomStorageDevice", d.getObjectId()), ReplicaSynchronizationType: int32(0) });
  host.save(newIn(os, "CmAdvancedStorageArea", { DisplayName: name, CmStorageDeviceConnections: replaceList([connection]),
    CmSynchronousReplicasRequired: int32(1), CmSynchronousReplicasDesired: int32(1), DeleteMethod: int32(0),
    CmOpenTimeLimit: int32(30), CmContentIdBatchSize: int32(100), CmContentIdBatchTTL: int32(300) }));
  return area(os, name);
}

// HCP: a namespace of the host's stand-in (host.hcp), the folder /os1 in it
var HCP = Packages.host.hcp.HcpServer;
var hcp = newFixedDevice("CmHitachiFixedContentDevice", { DisplayName: "HCP namespace", HcpNamespaceUrl: HCP.namespaceUrl(),
  HcpUser: "engine", HcpPassword: secret("hcp-password"), HcpMaxConnections: int32(20), HcpDirectoryPath: "/os1", DirectoryStructure: SMALL });
host.save(hcp);
print("HCP device on " + HCP.namespaceUrl() + " (HcpDirectoryPath /os1)");
storeTwo("HCP", fixedArea("HCP area", hcp), new java.io.File(setting("host.hcp.dir", null), "os1/CONTENT"), 0);

// Atmos: a subtenant of the host's stand-in (host.atmos); the shared secret is base64
var ATMOS = Packages.host.atmos.AtmosServer;
var atmos = newFixedDevice("CmAtmosFixedContentDevice", { DisplayName: "Atmos subtenant", AtmosUrl: ATMOS.url(),
  AtmosSubtenant: "os1tenant", AtmosUid: "engine", AtmosSharedSecret: secret(java.util.Base64.getEncoder().encodeToString(utf8("atmos-shared-secret"))) });
host.save(atmos);
print("Atmos device on " + ATMOS.url());
storeTwo("Atmos", fixedArea("Atmos area", atmos, { CmDeviceRetentionMode: int32(0) }), new java.io.File(setting("host.atmos.dir", null)), 0);

// Isilon: the directory /ifs/os1 of the host's stand-in (host.isilon)
var ISILON = Packages.host.isilon.IsilonServer;
var isilon = newFixedDevice("CmIsilonFixedContentDevice", { DisplayName: "Isilon directory", DeviceConnectionURL: ISILON.namespaceUrl("/ifs/os1"),
  DeviceUserName: "engine", DevicePassword: utf8("isilon-password"), DirectoryStructure: SMALL });
host.save(isilon);
print("Isilon device on " + ISILON.namespaceUrl("/ifs/os1"));
storeTwo("Isilon", fixedArea("Isilon area", isilon), new java.io.File(setting("host.isilon.dir", null), "ifs/os1"), 1);

// Hadoop: the directory os1 of the host's WebHDFS stand-in (host.hadoop)
var HADOOP = Packages.host.hadoop.HadoopServer;
print("Hadoop device on " + HADOOP.uri("os1"));
storeTwo("Hadoop", hadoopArea("Hadoop area", HADOOP.uri("os1")), new java.io.File(setting("host.hadoop.dir", null), "os1"), 1);

// one mistake per kind, each refused by the engine
expectError("HCP device without HcpPassword", function () {
  host.save(newFixedDevice("CmHitachiFixedContentDevice", { DisplayName: "HCP without password", HcpNamespaceUrl: HCP.namespaceUrl(),
    HcpUser: "engine", HcpMaxConnections: int32(20), HcpDirectoryPath: "/os1b", DirectoryStructure: SMALL }));
});
expectError("Atmos device without AtmosSharedSecret", function () {
  host.save(newFixedDevice("CmAtmosFixedContentDevice", { DisplayName: "Atmos without secret", AtmosUrl: ATMOS.url(),
    AtmosSubtenant: "os1tenant", AtmosUid: "engine" }));
});
expectError("Isilon device on a URL outside /namespace", function () {
  host.save(newFixedDevice("CmIsilonFixedContentDevice", { DisplayName: "Isilon outside the namespace",
    DeviceConnectionURL: ISILON.namespaceUrl("/ifs/os1b").replace("/namespace", ""), DeviceUserName: "engine", DevicePassword: utf8("isilon-password") }));
});
expectError("a second Hadoop area on " + HADOOP.uri("os1"), function () { hadoopArea("Hadoop area 2", HADOOP.uri("os1")); });
