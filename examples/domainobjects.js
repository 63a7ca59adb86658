// The objects of the domain, each fetched with every property its class description names and
// changed in one settable property: from the domain, every object it holds (sites, virtual
// servers, server instances, object stores, storage devices, connections, add-ons, realms, ...)
// and every item of its lists (directory, subsystem and conversion configurations, permissions,
// site settings, ...), one object of each class. A change is saved, read back and then set back.
// A content cache area, site settings and a marking set are made first where the domain holds none.
// Run as gcdadmin after objectstore.js (the more the domain holds, the more classes it reaches);
// after devices.js with the stand-ins' folder settings devices.js was given: a change of a device
// has the engine check its connection.
load("examples/lib.js");

var described = {};
/** The property descriptions of a class: name, settability (0 read-write), type and cardinality. */
function describe(className) {
  if (described[className] == null) {
    var f = new PropertyFilter();
    f.addIncludeProperty(2, null, null, "PropertyDescriptions SymbolicName Settability DataType Cardinality", null);
    var list = host.fetch(global("ClassDescription", className).getObjectReference(), f).getProperties().getObjectValue("PropertyDescriptions");
    var props = [];
    for (var it = list.iterator(); it.hasNext();) {
      var p = it.next().getProperties();
      props.push({ name: "" + p.getStringValue("SymbolicName"), settable: p.getInteger32Value("Settability").intValue() == 0,
        type: "" + p.getObjectValue("DataType"), single: "" + p.getObjectValue("Cardinality") == "0" });
    }
    described[className] = props;
  }
  return described[className];
}
/**
 * The property descriptions of the class that an object of it is fetched with: all but
 * ImageServicesClassDescriptions of a device other than an image-services one, which the engine
 * refuses for such a device (its own persister leaves the property out too).
 */
function fetched(className) {
  var props = describe(className), list = [];
  for (var i = 0; i < props.length; i++)
    if (props[i].name != "ImageServicesClassDescriptions" || className == "IMFixedContentDevice")
      list.push(props[i]);
  return list;
}
function names(props) {
  var n = [];
  for (var i = 0; i < props.length; i++)
    n.push(props[i].name);
  return n.join(" ");
}
/** The objects a property value holds: an object, or the objects of a set or list. */
function objectsOf(value) {
  var list = [];
  if (value instanceof core.EngineObjectImpl)
    list.push(value);
  else if (value instanceof Packages.com.fentanix.api.collection.EngineCollection)
    for (var it = value.iterator(); it.hasNext();) {
      var o = it.next();
      if (o instanceof core.EngineObjectImpl)
        list.push(o);
    }
  return list;
}
function error(e) {
  var x = e.javaException ? e.javaException : e;
  return x instanceof EngineRuntimeException ? x.getExceptionCode().getKey() + ": " + x.getMessage() : "" + x;
}

// the property each class changes: DescriptiveText where the class has it, else the one named here,
// else its first read-write single integer or else string
var changes = { Domain: "DocumentationURL", VirtualServer: "EJBForwardingEndpoint", ServerInstance: "HostNames",
  AccessPermission: "InheritableDepth", ExternalParticipant: "EnableDefensibleDisposal",
  TraceLoggingConfiguration: "TraceLoggingEnabled", VerityDomainConfiguration: "DisplayName",
  CmThreadPoolConfiguration: "DispatcherThreadIdleTimeout" };
var skip = { ClassDescription: true };
function settable(className) {
  var props = describe(className), wanted = changes[className];
  for (var i = 0; wanted == null && i < props.length; i++)
    if (props[i].name == "DescriptiveText" && props[i].settable)
      wanted = props[i].name;
  for (var t = 0; t < 2; t++)
    for (var i = 0; wanted == null && i < props.length; i++)
      if (props[i].settable && props[i].single && props[i].type == ["6", "8"][t])
        wanted = props[i].name;
  for (var i = 0; i < props.length; i++)
    if (props[i].name == wanted)
      return props[i];
  return null;
}
/** A value other than the old one. */
function changed(p, old) {
  if (p.type == "8" && !p.single) {
    var l = new Packages.com.fentanix.apiimpl.collection.StringListImpl(new java.util.ArrayList(old));
    l.add("changed by domainobjects.js");
    return l;
  }
  if (p.type == "8")
    return "changed by domainobjects.js";
  if (p.type == "2")
    return java.lang.Boolean.valueOf(old != true);
  return int32(old == null ? 1 : old.intValue() + 1);
}
function text(value) { return value instanceof java.util.List ? "" + new java.util.ArrayList(value) : "" + value; }

var seen = {}, classes = 0;
/**
 * Fetches the object with every property of its class (and of the classes of its list items) and
 * saves a change to it and to the first item of each class in its lists; goes on with the objects
 * of the domain it refers to.
 */
function visit(ref) {
  var o, className;
  try {
    className = host.fetch(ref, filter("Id")).getClassName();
    var props = fetched(className), all = names(props), added = {};
    o = host.fetch(ref, filter(all));
    for (var i = 0; i < props.length; i++) {
      var p = o.getPropertiesImpl().find(props[i].name);
      var items = p == null ? [] : objectsOf(p.getObjectValue());
      for (var j = 0; j < items.length; j++)
        if (items[j].getObjectReference() instanceof core.DependentIdentity && !added[items[j].getClassName()]) {
          added[items[j].getClassName()] = true;
          all += " " + names(describe(items[j].getClassName()));
        }
    }
    o = host.fetch(ref, filter(all));
  } catch (e) {
    print((className || ref) + ": fetch failed: " + error(e));
    return;
  }
  var next = [];
  if (!seen[className]) {
    seen[className] = true;
    classes++;
    change(o, className, ref, null, 0);
  }
  var props = describe(className);
  for (var i = 0; i < props.length; i++) {
    var p = o.getPropertiesImpl().find(props[i].name);
    if (p == null)
      continue;
    var items = objectsOf(p.getObjectValue());
    for (var j = 0; j < items.length; j++) {
      var c = items[j].getClassName();
      if (items[j].getObjectReference() instanceof core.DependentIdentity) {
        if (!seen[c]) {
          seen[c] = true;
          classes++;
          change(items[j], c, ref, props[i].name, j);
        }
      } else if (!skip[c] && items[j].getObjectReference() instanceof core.GlobalIdentity && !seen[c + items[j].getObjectId()]) {
        seen[c + items[j].getObjectId()] = true;
        next.push(items[j].getObjectReference());
      }
    }
  }
  for (var i = 0; i < next.length; i++)
    visit(next[i]);
}

/** Saves a change of one settable property of the object (or of item index of the list property). */
function change(object, className, ref, listName, index) {
  var line = className + (listName ? " (in " + listName + ")" : "") + ": " + fetched(className).length + " properties fetched";
  var p = settable(className);
  if (p == null) {
    print(line + ", none of them settable");
    return;
  }
  function save(value) {
    if (listName == null) {
      host.save(set(ObjectFactory.getInstance(ref, null, null), one(p.name, value)));
      return host.fetch(ref, filter(p.name)).getProperties().getObjectValue(p.name);
    }
    // with Id (the server matches the items it stores by their Id) and all of the items' properties
    var f = filter(listName + " Id " + names(describe(className)));
    var list = host.fetch(ref, f).getProperties().getObjectValue(listName), items = [];
    list.get(index).getProperties().putObjectValue(p.name, value);
    for (var i = 0; i < list.size(); i++)
      items.push(list.get(i));
    // permissions are changed by list updates (a list replaced); other lists are sent as they are
    host.save(set(ObjectFactory.getInstance(ref, null, null), one(listName, listName == "Permissions" ? replaceList(items) : list)));
    return host.fetch(ref, f).getProperties().getObjectValue(listName).get(index).getProperties().getObjectValue(p.name);
  }
  try {
    var old = object.getProperties().getObjectValue(p.name);
    var now = save(changed(p, old));
    save(old);
    print(line + ", " + p.name + " " + text(old) + " -> " + text(now) + (text(now) == text(old) ? " (unchanged)" : " saved and read back"));
  } catch (e) {
    print(line + ", " + p.name + " not saved: " + error(e));
  }
}
function one(name, value) { var v = {}; v[name] = value; return v; }

// what a new domain holds none of: a content cache area and site settings in the default site, and
// a marking set
var domainRef = global("Domain", null).getObjectReference();
var f = new PropertyFilter();
f.addIncludeProperty(2, null, null, "DefaultSite ContentCacheAreas SiteSettings MarkingSets", null);
var site = host.fetch(domainRef, f).getProperties().getObjectValue("DefaultSite");
if (!site.getProperties().getObjectValue("ContentCacheAreas").iterator().hasNext()) {
  var dir = new java.io.File("hostdata/cachearea").getAbsoluteFile();
  dir.mkdirs();
  host.save(newGlobal("ContentCacheArea", { DisplayName: "Example cache area", RootDirectoryPath: dir.getPath(),
    Site: site.getObjectReference(), MaximumSizeKBytes: java.lang.Double.valueOf(10240), MaximumContentElements: java.lang.Double.valueOf(1000) }));
}
if (site.getProperties().getObjectValue("SiteSettings").isEmpty())
  host.save(set(ObjectFactory.getInstance(site.getObjectReference(), null, null),
    { SiteSettings: replaceList([dependent("CenteraSiteSettings", { PoolAddress: "127.0.0.1" })]) }));
if (!host.fetch(domainRef, f).getProperties().getObjectValue("MarkingSets").iterator().hasNext())
  host.save(newGlobal("MarkingSet", { DisplayName: "Example markings", Markings: replaceList([dependent("Marking", { MarkingValue: "Internal" })]) }));

visit(domainRef);
print("classes fetched and changed: " + classes);
