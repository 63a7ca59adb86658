// Full-text indexing and search through the text search server plug-in (the stand-in on Lucene), on
// an object store of its own, "FTCSS". What an administrator configures: the domain's text search
// configuration (its dispatcher looks for work every 5 s), a text search server on this machine,
// an index area (a folder), the object store's text search (language en), Document CBR enabled.
// Then a text document and a PDF are created and checked in; the engine's tasks index them
// (CBRInitializerTask starts the plug-in, the text search dispatcher of the index area sends the
// index requests to the server, the export program gives the PDF's text) and CONTAINS queries find
// them. Run as gcdadmin after domain.js, with -Dcom.fentanix.engine.CacheUpdateInterval=5 (the
// engine sees the new index area and starts its dispatcher within 5 s; default 120).
load("examples/lib.js");
load("examples/fulltext-lib.js");

var os = newStore("FTCSS");
changeConfig("CmTextSearchConfiguration", { DispatcherWaitInterval: int32(5) });
var server = newGlobal("CmTextSearchServer", {
  DisplayName: "Text search server",
  TextSearchServerHost: "localhost",
  TextSearchServerPort: int32(8191),
  TextSearchCredential: Encryption.masterEncrypt(new java.lang.String("css-token").getBytes("UTF-8"))
});
host.save(server);
print("text search server " + server.getObjectId() + " at localhost:8191");
var root = new java.io.File("hostdata/textindex").getAbsoluteFile();
root.mkdirs();
var area = newIn(os, "CmTextSearchIndexArea", { DisplayName: "FTCSS Index Area", RootDirectoryPath: root.getPath(), ResourceStatus: int32(0) });
host.save(area);
print("index area " + area.getObjectId() + " in " + root);
host.save(set(global("ObjectStore", "FTCSS"), { TextSearchEnabled: java.lang.Boolean.TRUE,
  TextSearchIndexingLanguages: new Packages.com.fentanix.apiimpl.collection.StringListImpl(java.util.Arrays.asList("en")) }));
host.save(set(inStore(os, "ClassDefinition", Constants.Class_Document), { IsCBREnabled: java.lang.Boolean.TRUE }));
print("text search enabled (en), Document CBR enabled");

documentsAndQueries(os);
print("indexes in " + root + ": " + java.util.Arrays.toString(root.list()));
