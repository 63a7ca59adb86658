// Helpers of the fulltext-*.js examples (after examples/lib.js): an object store of their own,
// the domain's subsystem configurations, content uploads, a PDF, searches.
var T = Packages.com.fentanix.apiimpl.transport;
var Q = Packages.com.fentanix.apiimpl.query;
var Constants = Packages.com.fentanix.apiimpl.constants.Constants;
var Encryption = Packages.com.fentanix.engine.util.Encryption;

/** A new object store on its own databases (jdbc/<name>, jdbc/<name>XA), Base Content Engine add-on installed. */
function newStore(name) {
  var s = newGlobal("ObjectStore", { DisplayName: name, SymbolicName: name, JNDIDataSource: "jdbc/" + name, JNDIXADataSource: "jdbc/" + name + "XA",
    admins: new Packages.com.fentanix.apiimpl.collection.StringListImpl(java.util.Arrays.asList("ContentAdmins")),
    users: new Packages.com.fentanix.apiimpl.collection.StringListImpl(java.util.Arrays.asList("Staff")) });
  host.save(s);
  var os = global("ObjectStore", name);
  os.addPendingAction(new InstallAddOn(Packages.com.fentanix.api.constants.SystemAddOnId.CONTENT_ENGINE_BASE.toString()));
  host.save(os);
  print("object store " + name + " created: " + s.getObjectId());
  return new core.GlobalIdentity("ObjectStore", s.getObjectId());
}

/** Changes the domain's subsystem configuration of the class in place (an update of its list item). */
function changeConfig(className, values) {
  // with Id: the server matches the items it stores by their Id (the item keeps its other settings,
  // the other items are sent back as they are)
  var configs = host.fetch(global("Domain", null).getObjectReference(), filter("SubsystemConfigurations Id")).getProperties().getObjectValue("SubsystemConfigurations");
  var index = -1;
  for (var i = 0; i < configs.size(); i++)
    if (configs.get(i).getClassName() == className) index = i;
  var change = set(configs.get(index), values);
  var list = new core.SubListImpl(core.EngineObjectImpl);
  for (var i = 0; i < configs.size(); i++)
    list.add(configs.get(i));
  var updates = new java.util.ArrayList();
  updates.add(new core.ListUpdate(3, change, index, index));
  list.setListUpdates(new core.ListImpl.ListUpdates(updates, Packages.com.fentanix.apiimpl.constants.ListMode.UPDATE));
  host.save(set(global("Domain", null), { SubsystemConfigurations: list }));
}

/** Uploads the bytes for the object with one putContent request; returns the upload cookie. */
function upload(object, name, data) {
  var a = java.lang.reflect.Array.newInstance(T.PutContentRequest, 1);
  a[0] = new T.PutContentRequest(object.getObjectReference(), true, null, null, name, data, true, null, null);
  return host.call(function (c) { return c.getRequestBroker().putContent(new T.ClientCallContext(), a); })[0].getContinueFrom();
}

/** A one-page PDF holding the line (made with PDFBox). */
function pdf(line) {
  var pd = Packages.org.apache.pdfbox.pdmodel;
  var d = new pd.PDDocument();
  var page = new pd.PDPage();
  d.addPage(page);
  var cs = new pd.edit.PDPageContentStream(d, page);
  cs.beginText();
  cs.setFont(pd.font.PDType1Font.HELVETICA, 12);
  cs.moveTextPositionByAmount(72, 700);
  cs.drawString(line);
  cs.endText();
  cs.close();
  var out = new java.io.ByteArrayOutputStream();
  d.save(out);
  d.close();
  return out.toByteArray();
}

/** A new document of the object store, created and checked in with one content element. */
function newDocument(os, title, type, name, data) {
  var doc = newIn(os, "Document", { DocumentTitle: title });
  set(doc, { ContentElements: replaceList([dependent("ContentTransfer", { ContentType: type, RetrievalName: name, Content: upload(doc, name, data) })]) });
  doc.addPendingAction(new Checkin(null, null));
  host.save(doc);
  print("document " + doc.getObjectId() + " " + title + " (" + name + ", " + data.length + " bytes)");
  return doc.getObjectId();
}

/** Runs an SQL search on the object store and returns its rows as an array. */
function search(os, sql) {
  return host.call(function (c) {
    var set = c.getRequestBroker().executeSearch(new T.ClientCallContext(), new T.SearchRequest(new Q.RepositorySearch(sql, null),
        new Q.ObjectStoreScope(os), Packages.com.fentanix.apiimpl.constants.SearchMode.ROWS, null, null, null)).getEngineSet();
    var items = [];
    for (var it = set.iterator(); it.hasNext();) items.push(it.next());
    return items;
  });
}

/**
 * The full-text query of the word, repeated every second (up to five minutes) until it finds at
 * least the given number of documents: the engine's tasks index them in the background. Until the
 * full-text dispatcher has first run, the search table it makes is not there (FNRCE0413).
 */
function fullText(os, word, atLeast) {
  var sql = "SELECT d.Id, d.DocumentTitle FROM Document d INNER JOIN ContentSearch c ON d.This = c.QueriedObject WHERE CONTAINS(d.*, '" + word + "') ORDER BY d.DocumentTitle";
  var found = [];
  for (var n = 0; n < 300; n++) {
    java.lang.Thread.sleep(1000);
    try {
      found = search(os, sql);
    } catch (e) {
      var x = e.javaException;
      if (!(x instanceof EngineRuntimeException && x.getExceptionCode() == Packages.com.fentanix.api.exception.ExceptionCode.DB_TABLE_DOES_NOT_EXIST))
        throw e;
    }
    if (found.length >= atLeast && found.length > 0 || atLeast == 0 && n > 0)
      break;
  }
  print(sql);
  for (var i = 0; i < found.length; i++)
    print("  found " + found[i].getProperties().getObjectValue("Id") + " " + found[i].getProperties().getObjectValue("DocumentTitle"));
  if (found.length == 0)
    print("  (nothing)");
  return found;
}

/** The documents both examples index and the queries they run. */
function documentsAndQueries(os) {
  newDocument(os, "Zeppelin plan", "text/plain", "plan.txt", new java.lang.String("The quarterly report mentions the zeppelin expansion plan.\n").getBytes("UTF-8"));
  newDocument(os, "Balloon survey", "application/pdf", "survey.pdf", pdf("A survey of hot air balloons and one zeppelin hangar."));
  fullText(os, "zeppelin", 2);
  fullText(os, "hangar", 1);
  fullText(os, "submarine", 0);
}
