// The content conversion configuration (CmContentConversionConfiguration) of the domain: read, then
// changed through executeChanges (worker count, temporary folder); a temporary folder that doesn't
// exist is refused by the subsystem configuration persister; a configuration of its own is created
// on this server's virtual server and on the default site (with a new description of the site) and
// read back. Run as gcdadmin after domain.js.
load("examples/lib.js");

/** The first subsystem configuration of the class in the list. */
function find(list, className) {
  for (var i = 0; i < list.size(); i++)
    if (list.get(i).getClassName() == className)
      return list.get(i);
  return null;
}
var names = "MaximumConversionWorkers ConversionWorkerIdleTimeout MaximumConversionQueueSize TempDirectoryPath";
function configs(ref) {
  // with Id: the server matches the items it stores by their Id
  return host.fetch(ref, filter("SubsystemConfigurations Id " + names)).getProperties().getObjectValue("SubsystemConfigurations");
}
function showConfig(label, c) {
  var line = label + ": " + c.getClassName();
  var list = names.split(" ");
  for (var i = 0; i < list.length; i++) {
    var p = c.getPropertiesImpl().find(list[i]);
    line += "\n  " + list[i] + " = " + (p == null ? "(not returned)" : p.getObjectValue());
  }
  print(line);
}

var domainRef = global("Domain", null).getObjectReference();
var list = configs(domainRef);
showConfig("domain's configuration", find(list, "CmContentConversionConfiguration"));

// change it: two workers, a temporary folder of its own
var temp = new java.io.File("hostdata/conversion-temp").getAbsoluteFile();
temp.mkdirs();
set(find(list, "CmContentConversionConfiguration"), { MaximumConversionWorkers: int32(2), TempDirectoryPath: temp.getPath() });
host.save(set(global("Domain", null), { SubsystemConfigurations: list }));
showConfig("after the change", find(configs(domainRef), "CmContentConversionConfiguration"));

// a temporary folder that can't be made (its parent is a file)
var file = new java.io.File(temp, "notes.txt");
file.createNewFile();
expectError("a temporary folder that can't be made", function () {
  var l = configs(domainRef);
  set(find(l, "CmContentConversionConfiguration"), { TempDirectoryPath: file.getPath() + "/temp" });
  host.save(set(global("Domain", null), { SubsystemConfigurations: l }));
});
showConfig("unchanged", find(configs(domainRef), "CmContentConversionConfiguration"));

// a configuration of the virtual server of this server
var f = new PropertyFilter();
f.addIncludeProperty(3, null, null, "Sites VirtualServers Name", null);
var site = host.fetch(domainRef, f).getProperties().getObjectValue("Sites").iterator().next();
var vs = site.getProperties().getObjectValue("VirtualServers").iterator().next();
var vsRef = vs.getObjectReference();
var created = dependent("CmContentConversionConfiguration", { MaximumConversionWorkers: int32(1), ConversionWorkerIdleTimeout: int32(30) });
var vsList = configs(vsRef);
vsList.add(created);
host.save(set(ObjectFactory.getInstance(vsRef, null, null), { SubsystemConfigurations: vsList }));
showConfig("created on virtual server " + vs.getProperties().getStringValue("Name"), find(configs(vsRef), "CmContentConversionConfiguration"));

// a configuration of the default site, saved with a new description of the site
f = new PropertyFilter();
f.addIncludeProperty(2, null, null, "DefaultSite Name", null);
var defaultSite = host.fetch(domainRef, f).getProperties().getObjectValue("DefaultSite");
var siteRef = defaultSite.getObjectReference();
var siteList = configs(siteRef);
siteList.add(dependent("CmContentConversionConfiguration", { MaximumConversionWorkers: int32(3), ConversionWorkerIdleTimeout: int32(60) }));
host.save(set(ObjectFactory.getInstance(siteRef, null, null), { SubsystemConfigurations: siteList, DescriptiveText: "The site of the example domain" }));
var siteName = defaultSite.getProperties().getStringValue("Name");
print("site " + siteName + ": DescriptiveText = " + host.fetch(siteRef, filter("DescriptiveText")).getProperties().getStringValue("DescriptiveText"));
showConfig("created on site " + siteName, find(configs(siteRef), "CmContentConversionConfiguration"));
