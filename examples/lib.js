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
