// Thumbnails on the object store OS1 (after objectstore.js): the Thumbnail Extensions add-on is
// installed (its subscription asks for a thumbnail of each new document, its request sweep makes
// them), a document with a PNG image (in the file area, whose content the content queue
// dispatcher finishes writing) and one with plain text are created with content uploaded through
// putContent; the sweep stores a CmThumbnail for the image (ImageThumbnailGeneration).
load("examples/lib.js");
var os = store("OS1");
awaitContentQueue(os);
var t = Packages.com.fentanix.apiimpl.transport;
var q = Packages.com.fentanix.apiimpl.query;

var addOnStore = global("ObjectStore", "OS1");
addOnStore.addPendingAction(new InstallAddOn(Packages.com.fentanix.api.constants.SystemAddOnId.THUMBNAIL_EXTENSIONS.toString()));
host.save(addOnStore);
print("Thumbnail Extensions installed");

/** A PNG image of the given size: a blue square with a yellow disc. */
function png(w, h) {
  var img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
  var g = img.createGraphics();
  g.setColor(java.awt.Color.BLUE); g.fillRect(0, 0, w, h);
  g.setColor(java.awt.Color.YELLOW); g.fillOval(w / 4, h / 4, w / 2, h / 2);
  g.dispose();
  var out = new java.io.ByteArrayOutputStream();
  javax.imageio.ImageIO.write(img, "png", out);
  return out.toByteArray();
}

/** A new document in the area, created and checked in with one content element uploaded through putContent. */
function newDocument(title, storageArea, type, name, data) {
  var doc = newIn(os, "Document", { DocumentTitle: title, StorageArea: storageArea });
  var r = new t.PutContentRequest(doc.getObjectReference(), true, storageArea.getObjectId(), null, name, data, true, null, null);
  var requests = java.lang.reflect.Array.newInstance(t.PutContentRequest, 1);
  requests[0] = r;
  var cookie = host.call(function (c) { return c.getRequestBroker().putContent(new t.ClientCallContext(), requests); })[0].getContinueFrom();
  set(doc, { ContentElements: replaceList([dependent("ContentTransfer", { ContentType: type, RetrievalName: name, Content: cookie })]) });
  doc.addPendingAction(new Checkin(null, null));
  host.save(doc);
  print("document " + title + " (" + type + ", " + data.length + " bytes): " + doc.getObjectId());
  return doc.getObjectId();
}

// the file area is ready once its creation has completed in the background (its content folders)
var folder = new java.io.File(area(os, "OS1 File Area").getProperties().getStringValue("RootDirectoryPath"), "content");
for (var i = 0; i < 60 && !(folder.isDirectory() && folder.list().length > 0); i++)
  java.lang.Thread.sleep(500);

var image = newDocument("Logo", area(os, "OS1 File Area"), "image/png", "logo.png", png(640, 480));
var text = newDocument("Notes", area(os, "OS1 Database Area"), "text/plain", "notes.txt", new java.lang.String("Some notes.\n").getBytes("UTF-8"));

/** The thumbnails stored for the document. */
function thumbnails(docId) {
  return host.call(function (c) {
    var set = c.getRequestBroker().executeSearch(new t.ClientCallContext(), new t.SearchRequest(
        new q.RepositorySearch("SELECT Id, MimeType, ImageByteCount, Image FROM CmThumbnail WHERE InputDocument = " + docId, null),
        new q.ObjectStoreScope(os), Packages.com.fentanix.apiimpl.constants.SearchMode.ROWS, null, null, null)).getEngineSet();
    var found = [];
    for (var it = set.iterator(); it.hasNext();)
      found.push(it.next());
    return found;
  });
}

var found = [];
for (var n = 0; n < 120 && found.length == 0; n++) {
  java.lang.Thread.sleep(1000);
  found = thumbnails(image);
}
for (var i = 0; i < found.length; i++) {
  var p = found[i].getProperties();
  var bytes = p.getBinaryValue("Image");
  var img = bytes == null ? null : javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes));
  print("thumbnail of Logo: " + p.getStringValue("MimeType") + ", " + p.getInteger32Value("ImageByteCount") + " bytes"
      + (img == null ? "" : ", image " + img.getWidth() + "x" + img.getHeight()));
}
if (found.length == 0) print("no thumbnail of Logo");
print("thumbnails of Notes: " + thumbnails(text).length);
