// Full-text indexing and search through the verity engine's client library (the stand-in on Lucene),
// on an object store of its own, "FTV". What an administrator configures: the full-text servers'
// entries (the stand-in reads them from config/<kind>/<alias>.properties under the folder
// -Dverity.stub.dir names: a master administration server, a broker, a search server, an index
// server), the domain's verity server configuration (dispatcher on, looking for work every 5 s),
// the domain's verity configuration (its master administration server), the object store's verity
// configuration and locale, an index area (a folder) and Document CBR enabled. Then a text
// document and a PDF are created and checked in; the verity dispatcher of the index area indexes
// them (the PDF's text is read by the library stand-in) and CONTAINS queries find them. Run as
// gcdadmin after domain.js, with -Dverity.stub.dir=<folder> and
// -Dcom.fentanix.engine.CacheUpdateInterval=5 (see fulltext-css.js).
load("examples/lib.js");
load("examples/fulltext-lib.js");

var stub = new java.io.File(java.lang.System.getProperty("verity.stub.dir"));
function entry(kind, alias, values) {
  var p = new java.util.Properties();
  for (var k in values) p.setProperty(k, values[k]);
  var f = new java.io.File(stub, "config/" + kind + "/" + alias + ".properties");
  f.getParentFile().mkdirs();
  var out = new java.io.FileOutputStream(f);
  p.store(out, kind + " " + alias);
  out.close();
}
entry("admin", "vadmin", { host: "localhost", port: "9950", hostAlias: "vadmin", adminType: "1" });
entry("broker", "vbroker", { host: "localhost", port: "9900", hostAlias: "vadmin", children: "vsearch" });
entry("server", "vsearch", { host: "localhost", port: "9920", hostAlias: "vadmin" });
entry("index", "vindex", { host: "localhost", port: "9960", hostAlias: "vadmin" });
print("full-text servers configured in " + stub.getAbsolutePath());

var os = newStore("FTV");
changeConfig("VerityServerConfiguration", { DispatcherWaitInterval: int32(5), DispatcherEnabled: java.lang.Boolean.TRUE });
var vdc = newGlobal("VerityDomainConfiguration", {
  DisplayName: "Full-text domain",
  UserName: "vadmin",
  UserPassword: Encryption.masterEncrypt(new java.lang.String("vadmin-password").getBytes("UTF-8")),
  VerityMasterAdminServerHostname: "localhost",
  VerityMasterAdminServerPort: int32(9950)
});
host.save(vdc);
print("verity domain configuration " + vdc.getObjectId() + " (master administration server localhost:9950)");
host.save(set(global("ObjectStore", "FTV"), { CBRLocale: "uni",
  VerityDomainConfiguration: ObjectFactory.getInstance(new core.GlobalIdentity("VerityDomainConfiguration", vdc.getObjectId()), null, null) }));
// the engine's verity failover pass, woken by the change of the domain, gives the object store to
// this server: an index area's dispatcher that starts before that waits 3 minutes, so the index
// area is made once the store is given out
var gcd = new javax.naming.InitialContext().lookup("java:/jdbc/GCD").getConnection();
var owner = gcd.prepareStatement("SELECT 1 FROM FNGCD_OSCBROWNERS WHERE object_store_id = ?");
owner.setBytes(1, os.getObjectId().getBytes());
for (var n = 0; n < 900 && !owner.executeQuery().next(); n++)
  java.lang.Thread.sleep(1000);
gcd.close();
print("object store FTV given to this server's verity dispatcher after " + n + " s");
var root = new java.io.File("hostdata/verityindex").getAbsoluteFile();
root.mkdirs();
var site = host.fetch(global("Domain", null).getObjectReference(), filter("DefaultSite")).getProperties().getObjectValue("DefaultSite");
var SL = Packages.com.fentanix.apiimpl.collection.StringListImpl;
var area = newIn(os, "VerityIndexArea", { DisplayName: "FTV Index Area", RootDirectoryPath: root.getPath(), ResourceStatus: int32(0), Site: site,
  VerityIndexServers: new SL(java.util.Arrays.asList("vindex")), VeritySearchServers: new SL(java.util.Arrays.asList("vsearch")) });
host.save(area);
print("index area " + area.getObjectId() + " in " + root);
host.save(set(inStore(os, "ClassDefinition", Constants.Class_Document), { IsCBREnabled: java.lang.Boolean.TRUE }));
print("locale uni, Document CBR enabled");

documentsAndQueries(os);
print("collections in " + new java.io.File(stub, "collections") + ": " + java.util.Arrays.toString(new java.io.File(stub, "collections").list()));
