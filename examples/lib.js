// Helpers for the example scripts. The host (host.Launcher -script) runs them as the caller it
// logged in; "host" sends requests to the engine's connector: host.save(objects...) is one
// executeChanges request, host.fetch(reference, filter) one getObjects request. Objects, references
// and actions are the engine's API classes.
var Id = Packages.com.fentanix.api.util.Id;
var Create = Packages.com.fentanix.api.action.Create;
var Checkin = Packages.com.fentanix.api.action.Checkin;
var Checkout = Packages.com.fentanix.api.action.Checkout;
var Delete = Packages.com.fentanix.api.action.Delete;
var InstallAddOn = Packages.com.fentanix.api.action.InstallAddOn;
var PropertyFilter = Packages.com.fentanix.api.property.PropertyFilter;
var EngineRuntimeException = Packages.com.fentanix.api.exception.EngineRuntimeException;
var core = Packages.com.fentanix.apiimpl.core;
var ObjectFactory = core.ObjectFactory;

/** A Java Integer (a script number is a Double). */
function int32(n) { return java.lang.Integer.valueOf(n); }

/** Sets the properties of an object from a script object: { Name: value, ... }. */
function set(object, values) {
  for (var name in values)
    object.getProperties().putObjectValue(name, values[name]);
  return object;
}

/** A new object of the domain (Domain, ObjectStore, ...), created when it is saved. */
function newGlobal(className, values) {
  var id = Id.createId();
  return set(ObjectFactory.createInstance(new core.GlobalIdentity(className, id), null, null,
      new Create(className, id.toString(), null, null, null, null)), values);
}

/** An object of the domain named by its name (null: the domain itself), to change or fetch. */
function global(className, name) {
  return ObjectFactory.getInstance(new core.GlobalIdentity["(java.lang.String,java.lang.String)"](className, name), null, null);
}

/** A new dependent object (a list item: a directory configuration, a permission, ...). */
function dependent(className, values) {
  return set(ObjectFactory.getDependentInstance(null, className, null, null, null, null), values);
}

/** A DisplayNames value: one localized name (en-us). */
function displayNames(text) { return replaceList([dependent("LocalizedString", { LocalizedText: text, LocaleName: "en-us" })]); }

/** An access permission (AccessType 1 allow, 2 deny) of the grantee with the mask. */
function perm(grantee, type, mask) {
  return dependent("AccessPermission", { GranteeName: grantee, AccessType: int32(type), AccessMask: int32(mask), InheritableDepth: int32(0) });
}

/** A list property value that replaces the stored list with the items. */
function replaceList(items) {
  var list = new core.SubListImpl(core.EngineObjectImpl);
  var updates = new java.util.ArrayList();
  for (var i = 0; i < items.length; i++) {
    list.add(items[i]);
    updates.add(new core.ListUpdate(0, items[i], -1, i));
  }
  list.setListUpdates(new core.ListImpl.ListUpdates(updates, Packages.com.fentanix.apiimpl.constants.ListMode.REPLACE));
  return list;
}

/** A list value holding one change of the stored list (action 0 insert, 3 modify) at the index. */
function listChange(action, item, index) {
  var list = new core.SubListImpl(core.EngineObjectImpl);
  list.add(item);
  var updates = new java.util.ArrayList();
  updates.add(new core.ListUpdate(action, item, action == 0 ? -1 : index, index));
  list.setListUpdates(new core.ListImpl.ListUpdates(updates, Packages.com.fentanix.apiimpl.constants.ListMode.UPDATE));
  return list;
}

/** The object store with the given symbolic name. */
function store(name) { return new core.GlobalIdentity["(java.lang.String,java.lang.String)"]("ObjectStore", name); }

/** A new object of an object store, created when it is saved. */
function newIn(os, className, values) {
  var id = Id.createId();
  return set(ObjectFactory.createInstance(new core.RepositoryIdentity(className, os, id), null, null,
      new Create(className, id.toString(), null, null, null, null)), values);
}

/** An object of an object store by its id, to change or fetch. */
function inStore(os, className, id) {
  return ObjectFactory.getInstance(new core.RepositoryIdentity(className, os, id), null, null);
}

/** A reference to an object of an object store by its path. */
function byPath(os, className, path) { return new core.ObjectByPath(className, os, path); }

/** The storage area of the object store with the given display name (with its RootDirectoryPath). */
function area(os, name) {
  var f = new PropertyFilter();
  f.addIncludeProperty(2, null, null, "StorageAreas DisplayName RootDirectoryPath", null);
  var it = host.fetch(os, f).getProperties().getObjectValue("StorageAreas").iterator();
  while (it.hasNext()) {
    var a = it.next();
    if (a.getProperties().getObjectValue("DisplayName") == name)
      return a;
  }
  throw "no storage area " + name;
}

/** A property filter for the given property names (space-separated), one level deep. */
function filter(names) {
  var f = new PropertyFilter();
  f.addIncludeProperty(1, null, null, names, null);
  return f;
}

/** Prints an object's class, id and the values of the given properties. */
function show(label, object, names) {
  print(label + ": " + object.getClassName() + " " + object.getObjectId());
  var list = names.split(" ");
  for (var i = 0; i < list.length; i++) {
    var p = object.getPropertiesImpl().find(list[i]);
    var v = (p == null) ? "(not returned)" : p.getObjectValue();
    if (v instanceof core.EngineObjectImpl)
      v = v.getClassName() + " " + v.getObjectId();
    print("  " + list[i] + " = " + v);
  }
}

/** Runs the request, which should fail, and prints the engine's error. */
function expectError(label, request) {
  try {
    request();
    print(label + ": no error");
  } catch (e) {
    var x = e.javaException ? e.javaException : e;
    print(label + ": " + (x instanceof EngineRuntimeException ? x.getExceptionCode().getKey() + ": " + x.getMessage() : x));
  }
}

/**
 * Waits until the object store's content queue dispatcher runs (about 2 s after the store starts):
 * content and storage-area work queued before it runs waits for its first search, 3 minutes on.
 */
function awaitContentQueue(os) {
  var id = host.fetch(os, filter("Id")).getObjectId();
  for (var i = 0; i < 60 && Packages.com.fentanix.engine.tasks.TaskManager.getObjectStoreTask(id, Packages.com.fentanix.engine.queueitem.ContentQueueDispatcher) == null; i++)
    java.lang.Thread.sleep(500);
}

/** The requests made as a user of the directory (whose password is <user>-password). */
function as(user) { return host.login(user, user + "-password"); }

/** A Java array of the given class holding the items. */
function array(cls, items) {
  var a = java.lang.reflect.Array.newInstance(cls, items.length);
  for (var i = 0; i < items.length; i++)
    a[i] = items[i];
  return a;
}

/** The bytes of a text (UTF-8). */
function utf8(s) { return new java.lang.String(s).getBytes("UTF-8"); }

/** Reads the content element 0 of the object (a reference) with getContent requests. */
function download(ref) {
  var t = Packages.com.fentanix.apiimpl.transport;
  var out = new java.io.ByteArrayOutputStream();
  while (true) {
    var r = new t.ContentRequest(ref, null, int32(0), java.lang.Long.valueOf(out.size()), null, null, null, null);
    var response = host.call(function (c) {
      return c.getRequestBroker().getContent(new t.ClientCallContext(), new t.GetContentRequest(array(t.ContentRequest, [r]), false, false));
    }).getBatch()[0];
    if (response.getException() != null)
      throw response.getException();
    var stream = response.getClientInputStream();
    var n = stream.available();
    if (n == 0)
      return out.toByteArray();
    var b = java.lang.reflect.Array.newInstance(java.lang.Byte.TYPE, n);
    stream.read(b, 0, n);
    out.write(b, 0, n);
  }
}
