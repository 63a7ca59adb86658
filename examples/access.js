// Access checks as the engine makes them for each caller (AccessAllowed of what getObjects returns).
// The domain: its permissions name groups of the directory (Staff{carol, Writers},
// Writers{alice, Editors}, Editors{bob}) and deny Editors READ_ACL; a caller's rights follow the
// groups it is in, directly or through other groups, and a deny entry takes a right away again.
// The domain's permissions are set back to domain.js's at the end. The domain has no Owner (nor
// does any other object of the domain: an object store's Owner is neither stored nor returned), so
// owner rights are shown on custom objects of OS1: an owner has READ_ACL, WRITE_ACL and WRITE_OWNER
// whatever the permissions say, and #CREATOR-OWNER of the class's default permissions names the
// creator. A caller the directory doesn't know is refused. Run as gcdadmin after domain.js and
// objectstore.js (also in a later run: the domain is found again).
load("examples/lib.js");

var RIGHTS = { READ: 1, WRITE: 2, MAJOR_VERSION: 4, LINK: 16, UNLINK: 32, MINOR_VERSION: 64, VIEW_CONTENT: 128,
  CREATE_INSTANCE: 256, CREATE_CHILD: 512, CHANGE_STATE: 1024, PUBLISH: 2048, DELETE: 65536, READ_ACL: 131072,
  WRITE_ACL: 262144, WRITE_OWNER: 524288 };

/** The access mask and the names of its rights. */
function rights(mask) {
  var names = [];
  for (var name in RIGHTS)
    if ((mask & RIGHTS[name]) != 0)
      names.push(name);
  return mask + " (" + names.join(" ") + ")";
}

var domainRef = global("Domain", null).getObjectReference();
show("domain", host.fetch(domainRef, filter("Name")), "Name");

host.save(set(global("Domain", null), { Permissions: replaceList([perm("ContentAdmins", 1, 983811),
  perm("Staff", 1, 131073), perm("Editors", 2, 131072)]) }));
print("domain permissions: ContentAdmins allow 983811, Staff allow READ READ_ACL, Editors deny READ_ACL");
var callers = [["gcdadmin", "ContentAdmins"], ["carol", "Staff"], ["alice", "Writers in Staff"], ["bob", "Editors in Writers in Staff"]];
for (var i = 0; i < callers.length; i++)
  print("  " + callers[i][0] + " (" + callers[i][1] + "): " + rights(as(callers[i][0]).fetch(domainRef, null).getAccessAllowed()));
host.save(set(global("Domain", null), { Permissions: replaceList([perm("ContentAdmins", 1, 983811)]) }));

var stranger = new javax.security.auth.Subject();
stranger.getPrincipals().add(new Packages.com.sun.security.auth.UserPrincipal("nobody"));
expectError("caller unknown to the directory", function () { new Packages.host.Script(stranger).fetch(domainRef, null); });
expectError("login unknown to the directory", function () { host.login("nobody", "nobody-password"); });

var owned = newIn(store("OS1"), "CustomObject", { Owner: "carol", Permissions: replaceList([perm("Staff", 1, 1)]) });
host.save(owned);
var ownedRef = inStore(store("OS1"), "CustomObject", owned.getObjectId()).getObjectReference();
var o = as("carol").fetch(ownedRef, filter("Owner"));
print("custom object " + o.getObjectId() + ", permissions: Staff allow READ; Owner = " + o.getProperties().getStringValue("Owner"));
print("  carol (owner): " + rights(o.getAccessAllowed()));
print("  alice: " + rights(as("alice").fetch(ownedRef, null).getAccessAllowed()));
expectError("  alice sets its permissions", function () {
  as("alice").save(set(inStore(store("OS1"), "CustomObject", owned.getObjectId()), { Permissions: replaceList([perm("Staff", 1, 1), perm("alice", 1, 65536)]) }));
});
as("carol").save(set(inStore(store("OS1"), "CustomObject", owned.getObjectId()), { Permissions: replaceList([perm("Staff", 1, 1), perm("carol", 1, 65536)]) }));
print("  carol (owner) gives herself DELETE: " + rights(as("carol").fetch(ownedRef, null).getAccessAllowed()));
var gone = inStore(store("OS1"), "CustomObject", owned.getObjectId());
gone.addPendingAction(new Delete());
as("carol").save(gone);
expectError("  carol deleted it", function () { as("carol").fetch(ownedRef, null); });

var created = newIn(store("OS1"), "CustomObject", {});
as("carol").save(created);
var createdRef = inStore(store("OS1"), "CustomObject", created.getObjectId()).getObjectReference();
var f = new PropertyFilter();
f.addIncludeProperty(2, null, null, "Owner Permissions GranteeName AccessType AccessMask", null);
var c = as("carol").fetch(createdRef, f);
print("custom object " + c.getObjectId() + " created by carol with the class's default permissions; Owner = " + c.getProperties().getStringValue("Owner"));
var aps = c.getProperties().getObjectValue("Permissions");
for (var i = 0; i < aps.size(); i++)
  print("  permission: " + aps.get(i).getProperties().getStringValue("GranteeName") + " " + (aps.get(i).getProperties().getInteger32Value("AccessType") == 1 ? "allow " : "deny ") + aps.get(i).getProperties().getInteger32Value("AccessMask"));
print("  carol (creator-owner): " + rights(c.getAccessAllowed()));
print("  alice: " + rights(as("alice").fetch(createdRef, null).getAccessAllowed()));
var done = inStore(store("OS1"), "CustomObject", created.getObjectId());
done.addPendingAction(new Delete());
as("carol").save(done);
