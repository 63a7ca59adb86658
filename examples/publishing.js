// Publishing on the object store OS1 (after objectstore.js): a publish template (a PublishTemplate
// document whose content says where publications go and that they take the source's properties
// and security) and a source document; a PublishRequest for the source with that template is
// queued, the publish request dispatcher runs it (a copy: the template names no style template,
// so no rendering is involved) and the copy appears in the output folder.
load("examples/lib.js");
var os = store("OS1");
var t = Packages.com.fentanix.apiimpl.transport;
var q = Packages.com.fentanix.apiimpl.query;
var ROOT = new Id("{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}");

var dbArea = area(os, "OS1 Database Area");

/** A new document of the class in the database area, created and checked in with one content element uploaded through putContent. */
function newDocument(className, title, type, name, data) {
  var doc = newIn(os, className, { DocumentTitle: title, StorageArea: dbArea });
  var requests = java.lang.reflect.Array.newInstance(t.PutContentRequest, 1);
  requests[0] = new t.PutContentRequest(doc.getObjectReference(), true, dbArea.getObjectId(), null, name, data, true, null, null);
  var cookie = host.call(function (c) { return c.getRequestBroker().putContent(new t.ClientCallContext(), requests); })[0].getContinueFrom();
  set(doc, { ContentElements: replaceList([dependent("ContentTransfer", { ContentType: type, RetrievalName: name, Content: cookie })]) });
  doc.addPendingAction(new Checkin(null, null));
  host.save(doc);
  return doc.getObjectId();
}

var output = newIn(os, "Folder", { FolderName: "Publications", Parent: inStore(os, "Folder", ROOT) });
host.save(output);

var source = newDocument("Document", "Annual report", "text/plain", "report.txt", utf8("Annual report: revenue grew.\n"));
print("source document: " + source);

var template = newDocument("PublishTemplate", "Copy to Publications", "text/xml", "copy.xml", utf8(
  "<publishtemplatecontent>" +
    "<version>1.0</version>" +
    "<newinstructions>" +
      "<issourcedependent>false</issourcedependent>" +
      "<outputfolderid>" + output.getObjectId() + "</outputfolderid>" +
      "<applyproperties><from>source</from></applyproperties>" +
      "<applysecurity><from>source</from></applysecurity>" +
    "</newinstructions>" +
    "<republishinstructions>" +
      "<versionablerepublishtype>versionandkeep</versionablerepublishtype>" +
      "<nonversionablerepublishtype>addandkeep</nonversionablerepublishtype>" +
      "<applypropertiesfrom>sameaspublish</applypropertiesfrom>" +
      "<applysecurityfrom>sameaspublish</applysecurityfrom>" +
    "</republishinstructions>" +
  "</publishtemplatecontent>"));
print("publish template: " + template);

// the source as fetched: the server checks the caller's publish right on it (the access it was fetched with)
var request = newIn(os, "PublishRequest", {
  InputDocument: host.fetch(inStore(os, "Document", source).getObjectReference(), null),
  PublishTemplate: inStore(os, "PublishTemplate", template)
});
host.save(request);
print("publish request queued: " + request.getObjectId());

/** The documents filed in /Publications. */
function published() {
  return host.call(function (c) {
    var set = c.getRequestBroker().executeSearch(new t.ClientCallContext(), new t.SearchRequest(
        new q.RepositorySearch("SELECT Id, DocumentTitle, ContentSize FROM Document WHERE This INFOLDER '/Publications'", null),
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
  found = published();
}
for (var i = 0; i < found.length; i++) {
  var p = found[i].getProperties();
  print("published: " + p.getStringValue("DocumentTitle") + " " + p.getIdValue("Id") + ", " + p.getObjectValue("ContentSize") + " bytes");
}
if (found.length == 0) print("nothing published");
expectError("the publish request after it ran", function () { host.fetch(request.getObjectReference(), filter("PublishingStatus")); });


// Publishing with a style template: the style template a request names (else its publish
// template's) picks the handler by its ProviderID. The PDF handler has the rendition engine that
// the domain's publishing configuration names render the source; here that is the rendering
// stand-in, whose jobs end failed, saying why. A provider that no handler serves is an error.
var rec = newGlobal("RenditionEngineConnection", { DisplayName: "Rendition engine", DatabaseType: int32(2),
  DatabaseServerName: "127.0.0.1", DatabaseServerPort: int32(1521), DatabaseName: "RENDER", UserName: "render", ConnectionState: int32(2) });
host.save(rec);
var configs = host.fetch(global("Domain", null).getObjectReference(), filter("SubsystemConfigurations Id")).getProperties().getObjectValue("SubsystemConfigurations");
for (var it = configs.iterator(); it.hasNext();) {
  var sc = it.next();
  if (sc.getClassName() == "PublishingConfiguration")
    set(sc, { RenditionEngineConnection: ObjectFactory.getInstance(new core.GlobalIdentity("RenditionEngineConnection", rec.getObjectId()), null, null) });
}
host.save(set(global("Domain", null), { SubsystemConfigurations: configs }));

/** A new style template with the provider's id. */
function styleTemplate(title, provider) {
  var st = newIn(os, "PublishStyleTemplate", { DocumentTitle: title, ProviderID: provider });
  st.addPendingAction(new Checkin(null, null));
  host.save(st);
  return inStore(os, "PublishStyleTemplate", st.getObjectId());
}
var pdfTemplate = newDocument("PublishTemplate", "PDF to Publications", "text/xml", "pdf.xml", utf8(
  "<publishtemplatecontent><version>1.0</version><newinstructions><issourcedependent>false</issourcedependent>" +
  "<outputfolderid>" + output.getObjectId() + "</outputfolderid><applyproperties><from>source</from></applyproperties>" +
  "<applysecurity><from>source</from></applysecurity></newinstructions></publishtemplatecontent>"));
host.save(set(inStore(os, "PublishTemplate", pdfTemplate), { StyleTemplate: styleTemplate("PDF style", "PublishRequestPDFHandler") }));

// one request with the PDF template, one with the copy template naming a style template of its own
var styled = [
  newIn(os, "PublishRequest", { PublishTemplate: inStore(os, "PublishTemplate", pdfTemplate) }),
  newIn(os, "PublishRequest", { PublishTemplate: inStore(os, "PublishTemplate", template), PublishStyleTemplate: styleTemplate("Unknown style", "NoSuchProvider") })
];
for (var i = 0; i < styled.length; i++) {
  set(styled[i], { InputDocument: host.fetch(inStore(os, "Document", source).getObjectReference(), null) });
  host.save(styled[i]);
}
/** The request as fetched, with its style template's title and provider. */
function state(request) {
  var f = new PropertyFilter();
  f.addIncludeProperty(2, null, null, "PublishStyleTemplate DocumentTitle ProviderID PublishingStatus ErrorCode ErrorDescription", null);
  return host.fetch(request.getObjectReference(), f).getProperties();
}
// a failed request is tried again; once its tries are used up it stays with PublishingStatus 3
for (var n = 0; n < 120 && (state(styled[0]).getObjectValue("PublishingStatus") != 3 || state(styled[1]).getObjectValue("PublishingStatus") != 3); n++)
  java.lang.Thread.sleep(1000);
for (var i = 0; i < styled.length; i++) {
  var p = state(styled[i]);
  var st = p.getEngineObjectValue("PublishStyleTemplate").getProperties();
  print("request with " + st.getStringValue("DocumentTitle") + " (" + st.getStringValue("ProviderID") + "): PublishingStatus = " + p.getObjectValue("PublishingStatus"));
  print("  ErrorCode = " + p.getStringValue("ErrorCode"));
  print("  ErrorDescription = " + p.getStringValue("ErrorDescription"));
}
var after = published();
for (var i = 0; i < after.length; i++)
  print("in /Publications: " + after[i].getProperties().getStringValue("DocumentTitle"));
