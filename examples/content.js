// Content jobs on the object store OS1 (after objectstore.js), as a client sends them through the
// connector: putContent uploads a document's content elements in chunks to a storage area (the
// database area, the file area, an OpenStack area on the host's object storage), the returned
// cookies become the content elements of a new document or of a check-in, getContent reads them
// back chunk by chunk, moveContent moves a document's content to another area, and a request for
// an element the document doesn't have gets the engine's error.
load("examples/lib.js");
var os = store("OS1");
awaitContentQueue(os);
var t = Packages.com.fentanix.apiimpl.transport;
var MoveContent = Packages.com.fentanix.api.action.MoveContent;
var CHUNK = 1024 * 1024;

/** size bytes made from the seed. */
function bytes(size, seed) {
  var b = java.lang.reflect.Array.newInstance(java.lang.Byte.TYPE, size);
  new java.util.Random(seed).nextBytes(b);
  return b;
}

/** Uploads the bytes for the object in putContent requests of at most CHUNK bytes; returns the last cookie. */
function upload(object, areaId, name, data) {
  var cookie = null, offset = 0, requests = 0;
  do {
    var n = Math.min(CHUNK, data.length - offset);
    var last = offset + n >= data.length;
    var r = new t.PutContentRequest(object.getObjectReference(), true, areaId, null, name,
        java.util.Arrays.copyOfRange(data, offset, offset + n), last, cookie, null);
    cookie = host.call(function (c) { return c.getRequestBroker().putContent(new t.ClientCallContext(), array(t.PutContentRequest, [r])); })[0].getContinueFrom();
    offset += n;
    requests++;
  } while (offset < data.length);
  print("  uploaded " + name + ": " + data.length + " bytes in " + requests + " putContent requests");
  return cookie;
}

/** A content element (a ContentTransfer) holding the content of an upload cookie. */
function element(type, name, cookie) {
  return dependent("ContentTransfer", { ContentType: type, RetrievalName: name, Content: cookie });
}

/** Reads the element at the index of the object with getContent requests, a chunk each. */
function downloadElement(ref, index) {
  var out = new java.io.ByteArrayOutputStream();
  var chunks = 0;
  while (true) {
    var r = new t.ContentRequest(ref, null, int32(index), java.lang.Long.valueOf(out.size()), null, null, null, null);
    var response = host.call(function (c) {
      return c.getRequestBroker().getContent(new t.ClientCallContext(), new t.GetContentRequest(array(t.ContentRequest, [r]), false, false));
    }).getBatch()[0];
    if (response.getException() != null)
      throw response.getException();
    var stream = response.getClientInputStream();
    var n = stream.available();
    if (n == 0)
      break;
    var b = java.lang.reflect.Array.newInstance(java.lang.Byte.TYPE, n);
    stream.read(b, 0, n);
    out.write(b, 0, n);
    chunks++;
  }
  return [out.toByteArray(), chunks];
}

/** Downloads each element of the document and compares it with what was uploaded. */
function check(label, doc, expected) {
  var d = host.fetch(doc.getObjectReference(), filter("DocumentTitle StorageArea ContentSize"));
  show(label, d, "DocumentTitle StorageArea ContentSize");
  for (var i = 0; i < expected.length; i++) {
    var got = downloadElement(doc.getObjectReference(), i);
    print("  element " + i + ": " + got[0].length + " bytes in " + got[1] + " getContent chunks, unchanged: "
        + java.util.Arrays.equals(got[0], expected[i]));
  }
}

/** A new document in the area, created and checked in with the elements uploaded there. */
function newDocument(title, storageArea, files) {
  var doc = newIn(os, "Document", { DocumentTitle: title, StorageArea: storageArea });
  var elements = [];
  for (var i = 0; i < files.length; i++)
    elements.push(element(files[i].type, files[i].name, upload(doc, storageArea.getObjectId(), files[i].name, files[i].data)));
  set(doc, { ContentElements: replaceList(elements) });
  doc.addPendingAction(new Checkin(null, null));
  host.save(doc);
  return inStore(os, "Document", doc.getObjectId());
}

var minutes = { type: "text/plain", name: "minutes.txt", data: new java.lang.String("Minutes of the board meeting.\n").getBytes("UTF-8") };
var scan = { type: "application/octet-stream", name: "scan.bin", data: bytes(3 * CHUNK + 12345, 1) };

// the file area is ready once its creation has completed in the background (its content folders)
var fileArea = area(os, "OS1 File Area");
var folder = new java.io.File(fileArea.getProperties().getStringValue("RootDirectoryPath"), "content");
for (var i = 0; i < 60 && !(folder.isDirectory() && folder.list().length > 0); i++)
  java.lang.Thread.sleep(500);
var dbArea = area(os, "OS1 Database Area");

// putContent / getContent in the database area and in the file area: two elements, one of them
// larger than a chunk
var a = newDocument("Board minutes", dbArea, [minutes, scan]);
check("in the database area", a, [minutes.data, scan.data]);
var b = newDocument("Board minutes (file)", fileArea, [minutes, scan]);
check("in the file area", b, [minutes.data, scan.data]);

// a check-in with new content: the reservation of b gets one new element
var v1 = inStore(os, "Document", b.getObjectId());
v1.addPendingAction(new Checkout(null, null, null, null));
host.save(v1);
var reservation = host.fetch(v1.getObjectReference(), filter("Reservation")).getProperties().getObjectValue("Reservation");
var v2 = inStore(os, "Document", reservation.getObjectId());
var edition = { type: "text/plain", name: "minutes-v2.txt", data: new java.lang.String("Minutes of the board meeting, approved.\n").getBytes("UTF-8") };
set(v2, { DocumentTitle: "Board minutes (approved)", ContentElements: replaceList([element(edition.type, edition.name, upload(v2, fileArea.getObjectId(), edition.name, edition.data))]) });
v2.addPendingAction(new Checkin(null, null));
host.save(v2);
check("checked in with new content", v2, [edition.data]);

// moveContent: a's content from the database area to the file area (the content is copied by
// moveContent, the move completed by executeChanges with the same action)
var move = new MoveContent(fileArea.getObjectId().toString(), null);
var request = new t.ChangeRequest([move], a.getObjectReference(), null, null, null, null);
host.call(function (c) { c.getRequestBroker().moveContent(new t.ClientCallContext(), array(t.ChangeRequest, [request])); return null; });
var moved = inStore(os, "Document", a.getObjectId());
moved.addPendingAction(move);
host.save(moved);
check("after moveContent", a, [minutes.data, scan.data]);

// an OpenStack storage area: a device on the host's object storage and an area using it
var OSS = Packages.host.objectstorage.ObjectStorageServer;
var device = newIn(os, "CmOpenStackStorageDevice", {
  DisplayName: "Object storage",
  OpenStackAuthenticationURL: OSS.authUrl(),
  DeviceConnectionURL: "127.0.0.1",
  OpenStackContainerName: "os1content",
  DeviceUserName: "engine",
  DevicePassword: new java.lang.String("engine-key").getBytes("UTF-8"),
  HttpsCertValidationEnabled: java.lang.Boolean.TRUE
});
host.save(device);
var connection = dependent("CmStorageDeviceConnection", { StorageDevice: inStore(os, "CmOpenStackStorageDevice", device.getObjectId()), ReplicaSynchronizationType: int32(0) });
var cloud = newIn(os, "CmAdvancedStorageArea", { DisplayName: "OS1 Cloud Area", CmStorageDeviceConnections: replaceList([connection]),
  CmSynchronousReplicasRequired: int32(1), CmSynchronousReplicasDesired: int32(1), DeleteMethod: int32(0),
  CmOpenTimeLimit: int32(30), CmContentIdBatchSize: int32(100), CmContentIdBatchTTL: int32(300) });
host.save(cloud);
print("OpenStack device " + device.getObjectId() + " at " + OSS.authUrl() + ", area " + cloud.getObjectId());
var c = newDocument("Board minutes (cloud)", area(os, "OS1 Cloud Area"), [minutes, scan]);
check("in the OpenStack area", c, [minutes.data, scan.data]);

// a harmless mistake: an element the document doesn't have
expectError("element 5 of a two-element document", function () { downloadElement(a.getObjectReference(), 5); });

// the files of the file area and the objects of the object storage
function list(dir, prefix) {
  var files = dir.listFiles();
  java.util.Arrays.sort(files);
  for (var i = 0; i < files.length; i++) {
    if (files[i].isDirectory())
      list(files[i], prefix + files[i].getName() + "/");
    else
      print("  " + prefix + files[i].getName() + " " + files[i].length());
  }
}
// the content queue moves uploaded files from the file area's inbound folder to their place
var inbound = new java.io.File(folder.getParentFile(), "inbound");
function inboundFiles(dir) { var n = 0, files = dir.listFiles(); for (var i = 0; i < files.length; i++) n += files[i].isDirectory() ? inboundFiles(files[i]) : 1; return n; }
for (var i = 0; i < 60 && inboundFiles(inbound) > 0; i++)
  java.lang.Thread.sleep(500);
print("file area " + folder.getParent() + ":");
list(folder.getParentFile(), "");
// the objects of the OpenStack area's container (besides the device's own marker object)
var container = new java.io.File(Packages.host.Host.setting("host.objectstorage.dir", null), "AUTH_engine/os1content");
var objects = container.listFiles();
java.util.Arrays.sort(objects);
print("object storage container " + container + ":");
for (var i = 0; i < objects.length; i++)
  if (objects[i].getName().indexOf(".") < 0)
    print("  " + objects[i].getName() + " " + objects[i].length());
