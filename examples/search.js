// Jobs 3 and 4 on the object store OS1 (after objectstore.js), as a client sends them through the
// connector: executeSearch runs SQL searches (rows and objects; a join, folder, subclass and
// property conditions; a continuable search read page by page), a stored search (a StoredSearch
// document holding a search template, as stored and with a template value), and principal searches
// in the domain's directory; getSearchMetadata describes classes and their properties; harmless
// mistakes get the engine's errors.
load("examples/lib.js");
var os = store("OS1");
var ROOT = new Id("{0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0}");
var t = Packages.com.fentanix.apiimpl.transport;
var q = Packages.com.fentanix.apiimpl.query;
var SearchMode = Packages.com.fentanix.apiimpl.constants.SearchMode;
var C = Packages.com.fentanix.api.constants;

/**
 * Runs the search through the connector and reads the whole result, page by page when it is
 * continuable; prints the size of each page the broker gave and returns the items.
 */
function search(s, mode, pageSize, continuable) {
  var scope = (s instanceof q.PrincipalSearch) ? null : new q.ObjectStoreScope(os);
  return host.call(function (c) {
    var set = c.getRequestBroker().executeSearch(new t.ClientCallContext(), new t.SearchRequest(s, scope, mode,
        pageSize == null ? null : int32(pageSize), continuable ? java.lang.Boolean.TRUE : null, null)).getEngineSet();
    var first = set.getList().size();
    var items = [];
    for (var it = set.iterator(); it.hasNext();)
      items.push(it.next());
    if (continuable)
      print("  first page " + first + ", all pages " + items.length);
    return items;
  });
}

/** Prints the rows of an SQL search with the values of the given properties. */
function rows(label, sql, names, pageSize) {
  print(label + ": " + sql);
  var found = search(new q.RepositorySearch(sql, null), SearchMode.ROWS, pageSize, pageSize != null);
  var list = names.split(" ");
  for (var i = 0; i < found.length; i++) {
    var line = " ";
    for (var j = 0; j < list.length; j++) {
      var v = found[i].getProperties().getObjectValue(list[j]);
      line += " " + list[j] + "=" + (v instanceof core.EngineObjectImpl ? v.getClassName() + " " + v.getObjectId() : v);
    }
    print(line);
  }
}

// Objects to search: a folder /Search with a subfolder, three documents (two filed), a custom object
var searchFolder = newIn(os, "Folder", { FolderName: "Search", Parent: inStore(os, "Folder", ROOT) });
host.save(searchFolder);
var sub = newIn(os, "Folder", { FolderName: "Sub", Parent: inStore(os, "Folder", searchFolder.getObjectId()) });
var titles = ["alpha report", "beta report", "gamma memo"];
var docs = [];
for (var i = 0; i < titles.length; i++) {
  docs.push(newIn(os, "Document", { DocumentTitle: titles[i] }));
  docs[i].addPendingAction(new Checkin(null, null));
}
host.save(sub, docs[0], docs[1], docs[2], newIn(os, "CustomObject", { Name: "thing report" }));
host.save(newIn(os, "ReferentialContainmentRelationship", { Tail: inStore(os, "Folder", searchFolder.getObjectId()), Head: inStore(os, "Document", docs[0].getObjectId()), ContainmentName: "alpha" }),
          newIn(os, "ReferentialContainmentRelationship", { Tail: inStore(os, "Folder", sub.getObjectId()), Head: inStore(os, "Document", docs[1].getObjectId()), ContainmentName: "beta" }));

// 3. SQL searches: rows
rows("rows", "SELECT DocumentTitle, MajorVersionNumber FROM Document WHERE DocumentTitle LIKE '%report' ORDER BY DocumentTitle", "DocumentTitle MajorVersionNumber");
rows("join", "SELECT d.DocumentTitle, r.ContainmentName, r.Tail FROM Document d INNER JOIN ReferentialContainmentRelationship r ON d.This = r.Head WHERE r.Tail = OBJECT('/Search')", "DocumentTitle ContainmentName Tail");
rows("in folder tree", "SELECT DocumentTitle FROM Document WHERE This INSUBFOLDER '/Search' ORDER BY DocumentTitle", "DocumentTitle");
rows("subfolders", "SELECT PathName FROM Folder WHERE This INSUBFOLDER '/Search'", "PathName");
rows("class, no subclasses", "SELECT d.DocumentTitle FROM Document d WITH EXCLUDESUBCLASSES WHERE ISCLASS(d, Document) AND d.DocumentTitle IN ('beta report', 'gamma memo') ORDER BY d.DocumentTitle", "DocumentTitle");
rows("custom objects", "SELECT Name, Creator FROM CustomObject WHERE Name LIKE '%report'", "Name Creator");
// objects
print("objects: SELECT This, DocumentTitle FROM Document WHERE DocumentTitle LIKE 'gamma%'");
var objects = search(new q.RepositorySearch("SELECT This, DocumentTitle FROM Document WHERE DocumentTitle LIKE 'gamma%'", null), SearchMode.OBJECTS);
for (var i = 0; i < objects.length; i++)
  show("  found", objects[i], "DocumentTitle");
// a continuable search: pages of 1 row, each next page fetched through the broker from the continuation
rows("continuable, pages of 1", "SELECT DocumentTitle FROM Document WHERE DocumentTitle LIKE '%report' ORDER BY DocumentTitle", "DocumentTitle", 1);

// a stored search: the search template is the content of a StoredSearch document (uploaded to the database area)
var template = '<storedsearch><version dtd="3.0" searchobject="3"/><searchspec versionselection="allversions"><searchclause>'
  + '<selectprop itemid="s1" name="Title" objecttype="document" symname="DocumentTitle"/>'
  + '<class symname="Document" objecttype="document"/>'
  + '<where><like><whereprop itemid="w1" name="Title" objecttype="document" symname="DocumentTitle">'
  + '<propdesc datatype="typestring"/></whereprop><literal>%report</literal></like></where>'
  + '</searchclause></searchspec></storedsearch>';
var storedSearch = newIn(os, "StoredSearch", { DocumentTitle: "reports", MimeType: "application/x-filenet-searchtemplate" });
var f = new PropertyFilter();
f.addIncludeProperty(2, null, null, "StorageAreas DisplayName", null);
var areas = host.fetch(os, f).getProperties().getObjectValue("StorageAreas");
var databaseArea = null;
for (var it = areas.iterator(); it.hasNext();) {
  var a = it.next();
  if (a.getProperties().getStringValue("DisplayName") == "OS1 Database Area")
    databaseArea = a.getObjectId();
}
var put = new t.PutContentRequest(storedSearch.getObjectReference(), true, databaseArea, null, "reports.xml",
    new java.lang.String(template).getBytes("UTF-8"), true, null, null);
var cookie = host.call(function (c) {
  var batch = java.lang.reflect.Array.newInstance(t.PutContentRequest, 1);
  batch[0] = put;
  return c.getRequestBroker().putContent(new t.ClientCallContext(), batch)[0].getContinueFrom();
});
var elements = new core.SubListImpl(core.EngineObjectImpl);
elements.add(dependent("ContentTransfer", { ContentType: "application/x-filenet-searchtemplate", RetrievalName: "reports.xml", Content: cookie }));
storedSearch.getProperties().putObjectValue("ContentElements", elements);
storedSearch.addPendingAction(new Checkin(null, null));
host.save(storedSearch);
var storedRef = inStore(os, "StoredSearch", storedSearch.getObjectId()).getObjectReference();
show("stored search", host.fetch(storedRef, filter("DocumentTitle ContentSize")), "DocumentTitle ContentSize");
var found = search(new q.RepositoryStoredSearch(storedRef, "Document", null, null), SearchMode.ROWS);
for (var i = 0; i < found.length; i++)
  print("  as stored (Title like '%report'): " + found[i].getProperties().getStringValue("DocumentTitle"));
var where = new q.SearchTemplateWherePropertyImpl();
where.setItemId("w1");
where.setLiteral("gamma%");
var values = new q.SearchTemplateParametersImpl();
values.setWhereProperties(java.util.Collections.singletonList(where));
found = search(new q.RepositoryStoredSearch(storedRef, "Document", values, null), SearchMode.OBJECTS);
for (var i = 0; i < found.length; i++)
  show("  with the template value 'gamma%'", found[i], "DocumentTitle");

// principal searches in the domain's directory: all users and groups by short name, in pages of 3; one user
print("principals (pages of 3):");
found = search(new q.PrincipalSearch("dc=example,dc=com", "", C.PrincipalSearchType.NONE, C.PrincipalSearchAttribute.SHORT_NAME,
    C.PrincipalSearchSortType.ASCENDING, java.lang.Boolean.TRUE, java.lang.Boolean.TRUE, null), null, 3, true);
for (var i = 0; i < found.length; i++)
  print("  " + found[i].getClassName() + " " + found[i].getProperties().getStringValue("ShortName") + " " + found[i].getProperties().getStringValue("DistinguishedName"));
found = search(new q.PrincipalSearch("dc=example,dc=com", "carol", C.PrincipalSearchType.EXACT, C.PrincipalSearchAttribute.SHORT_NAME,
    C.PrincipalSearchSortType.NONE, java.lang.Boolean.TRUE, java.lang.Boolean.FALSE, null), null);
for (var i = 0; i < found.length; i++)
  print("user carol: " + found[i].getProperties().getStringValue("DistinguishedName") + " \"" + found[i].getProperties().getStringValue("DisplayName") + "\"");

// 4. getSearchMetadata: the class descriptions of Document and Folder with their property descriptions
f = new PropertyFilter();
f.addIncludeProperty(2, null, null, "SymbolicName DisplayName SuperclassDescription PropertyDescriptions DataType Cardinality IsReadOnly", null);
var metadata = host.call(function (c) {
  return c.getRequestBroker().getSearchMetadata(new t.ClientCallContext(), new t.MetadataSearchRequest(new q.ObjectStoreScope(os), ["Document", "Folder"], f));
});
for (var it = metadata.getClassDescriptionSet().iterator(); it.hasNext();) {
  var cd = it.next();
  var pds = cd.getProperties().getObjectValue("PropertyDescriptions");
  print("class " + cd.getProperties().getStringValue("SymbolicName") + " (\"" + cd.getProperties().getStringValue("DisplayName") + "\", superclass "
      + cd.getProperties().getObjectValue("SuperclassDescription").getProperties().getStringValue("SymbolicName") + "): " + pds.size() + " properties");
  for (var i = 0; i < pds.size(); i++) {
    var pd = pds.get(i).getProperties();
    var name = pd.getStringValue("SymbolicName");
    if (name == "DocumentTitle" || name == "FolderName" || name == "DateCreated" || name == "Parent")
      print("  " + pds.get(i).getClassName() + " " + name + " DataType=" + pd.getObjectValue("DataType") + " Cardinality=" + pd.getObjectValue("Cardinality") + " IsReadOnly=" + pd.getObjectValue("IsReadOnly"));
  }
}

// harmless mistakes
expectError("a property the class doesn't have", function () { search(new q.RepositorySearch("SELECT NoSuchProperty FROM Document", null), SearchMode.ROWS); });
expectError("a syntax error", function () { search(new q.RepositorySearch("SELECT DocumentTitle FROM Document WHERE", null), SearchMode.ROWS); });
expectError("a class that doesn't exist", function () { search(new q.RepositorySearch("SELECT Id FROM NoSuchClass", null), SearchMode.ROWS); });
expectError("a stored search that doesn't exist", function () { search(new q.RepositoryStoredSearch(inStore(os, "StoredSearch", Id.createId()).getObjectReference(), "Document", null, null), SearchMode.ROWS); });
