// Fixed content devices on the object store OS1 (after objectstore.js, as an administrator): for
// each kind a device of the domain (the engine checks its connection when it is created) and a
// fixed storage area on it; two documents are checked in there and read back with getContent. A
// document's content is first written to the area's staging folder; the content queue then moves
// it to a device that takes new content (centera, tsm, SnapLock, generic), while a device that
// only serves content federated from another repository (cmod, iice) or the sample provider
// leaves it in the staging folder. The devices reach the stand-ins of stubs/ (folders named by
// their settings, see README). Then one mistake the engine checks per kind.
load("examples/lib.js");
var os = store("OS1");
awaitContentQueue(os);
var t = Packages.com.fentanix.apiimpl.transport;
var data = new java.io.File("hostdata").getAbsoluteFile();

/** Uploads the bytes for the object in one putContent request; returns the cookie. */
function upload(object, areaId, name, content) {
  var r = new t.PutContentRequest(object.getObjectReference(), true, areaId, null, name, content, true, null, null);
  return host.call(function (c) { return c.getRequestBroker().putContent(new t.ClientCallContext(), array(t.PutContentRequest, [r])); })[0].getContinueFrom();
}

/** The number of files under the folder. */
function files(dir) {
  var n = 0, list = dir.listFiles();
  for (var i = 0; list != null && i < list.length; i++)
    n += list[i].isDirectory() ? files(list[i]) : 1;
  return n;
}

/** A fixed storage area on the device, its staging folder in hostdata/fixed/<kind>. */
function newArea(kind, deviceClass, deviceName, values) {
  var staging = new java.io.File(data, "fixed/" + kind);
  staging.mkdirs();
  staging = staging.getPath();
  var v = { DisplayName: "OS1 " + deviceName + " Area", RootDirectoryPath: staging, StagingAreaPath: staging,
    FixedContentDevice: global(deviceClass, deviceName) };
  for (var k in values)
    v[k] = values[k];
  var area = newIn(os, "FixedStorageArea", v);
  host.save(area);
  return area;
}

/** The documents stored on each kind: [kind, document, content, content moved to the device]. */
var stored = [];

/** Makes the device and an area on it and checks in two documents there (moved: the device takes new content). */
function device(kind, deviceClass, values, areaValues, moved) {
  var fcd = newGlobal(deviceClass, values);
  host.save(fcd);
  var area = newArea(kind, deviceClass, values.DisplayName, areaValues || {});
  print(kind + ": device " + values.DisplayName + " " + fcd.getObjectId() + ", area " + area.getObjectId());
  for (var i = 1; i <= 2; i++) {
    var content = utf8("Document " + i + " stored on the " + kind + " device.\n");
    var doc = newIn(os, "Document", { DocumentTitle: kind + " " + i, StorageArea: inStore(os, "FixedStorageArea", area.getObjectId()) });
    set(doc, { ContentElements: replaceList([dependent("ContentTransfer", { ContentType: "text/plain", RetrievalName: kind + i + ".txt",
      Content: upload(doc, area.getObjectId(), kind + i + ".txt", content) })]) });
    doc.addPendingAction(new Checkin(null, null));
    host.save(doc);
    stored.push([kind, doc, content, moved]);
  }
}

/** Runs the request, which should fail, and prints the engine's error and the cause it reports. */
function expectFailure(label, request) {
  try {
    request();
    print(label + ": no error");
  } catch (e) {
    var x = e.javaException ? e.javaException : e;
    var c = x;
    while (c.getCause && c.getCause() != null)
      c = c.getCause();
    print(label + ": " + x.getExceptionCode().getKey() + ": " + x.getMessage()
      + (x.getMessage().indexOf(c.getMessage()) < 0 ? "\n  caused by: " + c.getMessage() : ""));
  }
}

// content-addressed storage (stand-in com.filepool.fplibrary)
device("centera", "CenteraFixedContentDevice", { DisplayName: "Centera", PoolAddress: "localhost" }, null, true);
// archive server (stand-in com.ibm.tsm): the area's resource string names the management class
new java.io.File(data, "tsmconfig").mkdirs();
device("tsm", "TivoliFixedContentDevice", { DisplayName: "TSM", TSMServerAddress: "localhost", TSMPort: int32(1500),
  TSMNodeName: "ENGINE", TSMPassword: utf8("engine"), TSMFilespaceName: "/engine", TSMArchiveProtectionFlag: java.lang.Boolean.FALSE,
  TSMCompressionFlag: java.lang.Boolean.FALSE, TSMConfigurationFilesShare: new java.io.File(data, "tsmconfig").getPath() },
  { ResourceString: "x-filenetfsrs:?tivolimcname=DEFAULT" }, true);
// filer (stand-in netapp.manage): the device root directory is <volume>/<folder> on the filer
// (/vol/<volume>/<folder>), which the engine reaches as RootDirectoryPath, <filer folder>/<volume>/<folder>
var filer = new java.io.File(java.lang.System.getProperty("netapp.manage.stub.dir",
  new java.io.File(java.lang.System.getProperty("java.io.tmpdir"), "netapp-stub").getPath())).getAbsoluteFile();
new java.io.File(filer, "fn/snaplock").mkdirs();
device("snaplock", "SnapLockFixedContentDevice", { DisplayName: "SnapLock", DeviceAddress: "localhost", DeviceRootDirectory: "fn/snaplock",
  RootDirectoryPath: new java.io.File(filer, "fn/snaplock").getPath(), DirectoryStructure: int32(94465),
  SnapLockUserName: "admin", SnapLockPassword: utf8("admin") }, null, true);
// generic device with the engine's own file system handler, storing in hostdata/generic
function parameters(p) {
  var x = "<Parameters>";
  for (var name in p)
    x += "<Parameter><Name>" + name + "</Name><Value>" + p[name][0] + "</Value>" + (p[name][1] ? "<Type>" + p[name][1] + "</Type>" : "") + "</Parameter>";
  return x + "</Parameters>";
}
var FILESYS = "com.fentanix.engine.content.fcprovider.handlers.filesystem.FilesysHandler";
new java.io.File(data, "generic").mkdirs();
device("generic", "GenericFixedContentDevice", { DisplayName: "Generic", ImplementationClass: "com.fentanix.engine.content.fcprovider.generic.GenericFCP",
  ConfigurationParameters: parameters({ "$HandlerImplementationClassName": [FILESYS], "$InternalHandler": ["true", "Boolean"],
    "$CapabilitySupportsNewContent": ["true", "Boolean"], RootDirectory: [new java.io.File(data, "generic").getPath()] }) }, null, true);
// the engine's sample provider (keeps content in the staging folder)
device("sample", "GenericFixedContentDevice", { DisplayName: "Sample", ImplementationClass: "com.fentanix.engine.content.fcprovider.SampleFixedContentProvider" }, null, false);
// federation sources: an archive (stand-in com.ibm.edms.od) and a repository bridge (stand-in
// com.venetica.vbr); each device gets its federation database (data sources bound on first use)
device("cmod", "CMODFixedContentDevice", { DisplayName: "CMOD", CMODServerName: "localhost", CMODPort: int32(1445), CMODUserName: "admin",
  CMODPassword: utf8("admin"), FederationJNDIDataSource: "jdbc/CMODFED", FederationJNDIXADataSource: "jdbc/CMODFEDXA" }, null, false);
device("iice", "IICEFixedContentDevice", { DisplayName: "IICE", SourceRepositoryName: "Archive", IICEConfigurationServerURL: "iiop://localhost/SessionPool-Archive",
  CFSUserName: "admin", CFSPassword: utf8("admin"), FederationJNDIDataSource: "jdbc/IICEFED", FederationJNDIXADataSource: "jdbc/IICEFEDXA" }, null, false);
// image services: the link to such a system is not available here, so the device's connection
// check gets the link's own error
var IS = { DisplayName: "Image services", ISDomainName: "isdomain", ISOrganization: "isorg", ISUserName: "SysAdmin", ISPassword: utf8("SysAdmin") };
expectFailure("is: device " + IS.DisplayName, function () { host.save(newGlobal("IMFixedContentDevice", IS)); });

// the content queue moves the content of the first four kinds to their devices; the others keep it
// in their staging folders. Then each document is read back.
function settled() {
  for (var i = 0; i < stored.length; i += 2) {
    var staging = new java.io.File(data, "fixed/" + stored[i][0]);
    if (files(new java.io.File(staging, "inbound")) > 0 || files(new java.io.File(staging, "content")) != (stored[i][3] ? 0 : 2))
      return false;
  }
  return true;
}
for (var i = 0; i < 240 && !settled(); i++)
  java.lang.Thread.sleep(500);
for (var i = 0; i < stored.length; i++) {
  var got = download(stored[i][1].getObjectReference());
  print(stored[i][0] + " " + (i % 2 + 1) + ": " + got.length + " bytes read back " + (stored[i][3] ? "from the device" : "from the staging folder")
    + ", unchanged: " + java.util.Arrays.equals(got, stored[i][2]));
}

// one mistake per kind
expectFailure("centera: a device without PoolAddress", function () { host.save(newGlobal("CenteraFixedContentDevice", { DisplayName: "No pool" })); });
expectFailure("tsm: a device without TSMConfigurationFilesShare", function () {
  host.save(newGlobal("TivoliFixedContentDevice", { DisplayName: "No share", TSMServerAddress: "localhost", TSMPort: int32(1500),
    TSMNodeName: "ENGINE", TSMPassword: utf8("engine"), TSMFilespaceName: "/engine", TSMArchiveProtectionFlag: java.lang.Boolean.FALSE,
    TSMCompressionFlag: java.lang.Boolean.FALSE }));
});
expectFailure("snaplock: DeviceRootDirectory /vol/fn/snaplock", function () {
  host.save(newGlobal("SnapLockFixedContentDevice", { DisplayName: "Vol", DeviceAddress: "localhost", DeviceRootDirectory: "/vol/fn/snaplock",
    RootDirectoryPath: new java.io.File(filer, "fn/snaplock").getPath(), DirectoryStructure: int32(94465), SnapLockUserName: "admin", SnapLockPassword: utf8("admin") }));
});
expectFailure("generic: a handler class that doesn't exist", function () {
  host.save(newGlobal("GenericFixedContentDevice", { DisplayName: "No handler", ImplementationClass: "com.fentanix.engine.content.fcprovider.generic.GenericFCP",
    ConfigurationParameters: parameters({ "$HandlerImplementationClassName": ["com.example.NoSuchHandler"] }) }));
});
expectFailure("sample: a fixed storage area without StagingAreaPath", function () {
  host.save(newIn(os, "FixedStorageArea", { DisplayName: "No staging", RootDirectoryPath: new java.io.File(data, "fixed/none").getPath(),
    FixedContentDevice: global("GenericFixedContentDevice", "Sample") }));
});
expectFailure("cmod: deleting the device its area uses", function () {
  var fcd = global("CMODFixedContentDevice", "CMOD");
  fcd.addPendingAction(new Delete());
  host.save(fcd);
});
expectFailure("iice: a URL that names no session pool of the repository", function () {
  host.save(newGlobal("IICEFixedContentDevice", { DisplayName: "Bad URL", SourceRepositoryName: "Archive", IICEConfigurationServerURL: "iiop://localhost/Archive",
    CFSUserName: "admin", CFSPassword: utf8("admin"), FederationJNDIDataSource: "jdbc/IICEFED", FederationJNDIXADataSource: "jdbc/IICEFEDXA" }));
});
expectFailure("is: a device without ISDomainName", function () {
  host.save(newGlobal("IMFixedContentDevice", { DisplayName: "No domain", ISOrganization: "isorg", ISUserName: "SysAdmin", ISPassword: utf8("SysAdmin") }));
});

// The REST storage kinds (HCP, Atmos, Isilon, Hadoop) on the host's stand-in servers.
load("examples/devices-rest.js");
