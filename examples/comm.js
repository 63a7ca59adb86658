// Server-to-server requests (commRequest). A second server instance (virtual server "vs2" in site
// "Site2") runs on the same domain and serves the object storage the device below names; run this
// on the first server as gcdadmin after objectstore.js, with -Dcomm.url=<the second server's
// server communication URL> and -Dcomm.objectstorage=<its object storage, host:port> (README: "Two
// servers"). A storage device of the second site is reached through the second server: its
// creation, content written to it and content read from it are requests the first server sends
// there.
load("examples/lib.js");
var os = store("OS1");
var t = Packages.com.fentanix.apiimpl.transport;

// the second server makes its site and virtual server when it first finds the domain
for (var i = 0; i < 60; i++) {
  try {
    host.fetch(global("VirtualServer", "vs2").getObjectReference(), filter("Name"));
    break;
  } catch (e) {
    java.lang.Thread.sleep(1000);
  }
}
// the second server's virtual server gets its server communication URL; the engine checks the URL
// by sending an empty request there
var url = java.lang.System.getProperty("comm.url");
host.save(set(global("VirtualServer", "vs2"), { ServerCommunicationURL: url }));
show("virtual server", host.fetch(global("VirtualServer", "vs2").getObjectReference(), filter("Name Site ServerCommunicationURL")), "Name Site ServerCommunicationURL");

// an OpenStack device of Site2 on the second server's object storage, and an area using it
var oss = java.lang.System.getProperty("comm.objectstorage");
var site2 = host.fetch(global("Site", "Site2").getObjectReference(), filter("Name")).getObjectId();
var device = newIn(os, "CmOpenStackStorageDevice", {
  DisplayName: "Site2 object storage",
  Site: ObjectFactory.getInstance(new core.GlobalIdentity("Site", site2), null, null),
  OpenStackAuthenticationURL: "http://" + oss + "/auth/v1.0",
  DeviceConnectionURL: "127.0.0.1",
  OpenStackContainerName: "site2-" + java.lang.System.currentTimeMillis(),
  DeviceUserName: "engine",
  DevicePassword: new java.lang.String("engine-key").getBytes("UTF-8"),
  HttpsCertValidationEnabled: java.lang.Boolean.TRUE
});
host.save(device);
show("device", host.fetch(inStore(os, "CmOpenStackStorageDevice", device.getObjectId()).getObjectReference(), filter("DisplayName Site ResourceStatus")), "DisplayName Site ResourceStatus");
var connection = dependent("CmStorageDeviceConnection", { StorageDevice: inStore(os, "CmOpenStackStorageDevice", device.getObjectId()), ReplicaSynchronizationType: int32(0) });
var area = newIn(os, "CmAdvancedStorageArea", { DisplayName: "Site2 area", CmStorageDeviceConnections: replaceList([connection]),
  CmSynchronousReplicasRequired: int32(1), CmSynchronousReplicasDesired: int32(1), DeleteMethod: int32(0),
  CmOpenTimeLimit: int32(30), CmContentIdBatchSize: int32(100), CmContentIdBatchTTL: int32(300) });
host.save(area);
show("area", host.fetch(inStore(os, "CmAdvancedStorageArea", area.getObjectId()).getObjectReference(), filter("DisplayName Site ResourceStatus")), "DisplayName Site ResourceStatus");

// a document with content in that area: the content goes to the second server, which writes it
// on its device (CREATE_CONTENT), and is read from there (a GetContent request to the second server)
var text = new java.lang.String("Minutes of the Site2 board meeting.\n").getBytes("UTF-8");
var doc = newIn(os, "Document", { DocumentTitle: "Site2 minutes", StorageArea: inStore(os, "CmAdvancedStorageArea", area.getObjectId()) });
var put = new t.PutContentRequest(doc.getObjectReference(), true, area.getObjectId(), null, "minutes.txt", text, true, null, null);
var cookie = host.call(function (c) { return c.getRequestBroker().putContent(new t.ClientCallContext(), array(t.PutContentRequest, [put])); })[0].getContinueFrom();
set(doc, { ContentElements: replaceList([dependent("ContentTransfer", { ContentType: "text/plain", RetrievalName: "minutes.txt", Content: cookie })]) });
doc.addPendingAction(new Checkin(null, null));
host.save(doc);
show("document", host.fetch(inStore(os, "Document", doc.getObjectId()).getObjectReference(), filter("DocumentTitle StorageArea ContentSize")), "DocumentTitle StorageArea ContentSize");

// the second server knows the new area once it has reloaded the object store's metadata
// (com.fentanix.engine.CacheUpdateInterval); until then it answers that the area isn't found
var get = new t.ContentRequest(inStore(os, "Document", doc.getObjectId()).getObjectReference(), null, int32(0), java.lang.Long.valueOf(0), null, null, null, null);
var response;
for (var i = 0; i < 60; i++) {
  response = host.call(function (c) {
    return c.getRequestBroker().getContent(new t.ClientCallContext(), new t.GetContentRequest(array(t.ContentRequest, [get]), false, false));
  }).getBatch()[0];
  if (response.getException() == null)
    break;
  java.lang.Thread.sleep(1000);
}
if (response.getException() != null)
  throw response.getException();
var stream = response.getClientInputStream();
var got = java.lang.reflect.Array.newInstance(java.lang.Byte.TYPE, stream.available());
stream.read(got, 0, got.length);
print("  read back: \"" + new java.lang.String(got, "UTF-8").trim() + "\", unchanged: " + java.util.Arrays.equals(got, text));

// a harmless mistake: a server communication URL where nobody answers
expectError("a server communication URL where nobody answers", function () {
  host.save(set(global("VirtualServer", "vs2"), { ServerCommunicationURL: "http://127.0.0.1:1/wsi/FNCEWS40MTOM" }));
});
