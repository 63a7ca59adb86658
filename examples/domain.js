// The domain: created with its system add-ons, then the directory the host serves (LDIF users and
// groups) and the domain's permissions (ContentAdmins: full control). Run as gcdadmin.
load("examples/lib.js");

var domain = newGlobal("Domain", { Name: "ExampleDomain" });
host.save(domain);
print("domain created: " + domain.getObjectId());

var password = Packages.com.fentanix.engine.util.Encryption.masterEncrypt(new java.lang.String("ldapbind-password").getBytes("UTF-8"));
var directory = dependent("DirectoryConfigurationSunOne", {
  DisplayName: "Example directory",
  DirectoryServerHost: "127.0.0.1",
  DirectoryServerPort: java.lang.Integer.getInteger("host.directory.port"),
  DirectoryServerUserName: "uid=ldapbind,ou=People,dc=example,dc=com",
  DirectoryServerPassword: password,
  UserBaseDN: "ou=People,dc=example,dc=com",
  GroupBaseDN: "ou=Groups,dc=example,dc=com"
});
domain = set(global("Domain", null), { DirectoryConfigurations: replaceList([directory]) });
host.save(domain);

var admins = dependent("AccessPermission", { GranteeName: "ContentAdmins", AccessType: int32(1), AccessMask: int32(983811), InheritableDepth: int32(0) });
domain = set(global("Domain", null), { Permissions: replaceList([admins]) });
host.save(domain);

var d = host.fetch(global("Domain", null).getObjectReference(), filter("Name DirectoryConfigurations Permissions GranteeName AccessMask DisplayName AddOns"));
show("domain", d, "Name");
print("  system add-ons: " + d.getProperties().getObjectValue("AddOns").getList().size());
var dcs = d.getProperties().getObjectValue("DirectoryConfigurations");
for (var i = 0; i < dcs.size(); i++)
  print("  directory: " + dcs.get(i).getProperties().getStringValue("DisplayName"));
var aps = d.getProperties().getObjectValue("Permissions");
for (var i = 0; i < aps.size(); i++)
  print("  permission: " + aps.get(i).getProperties().getStringValue("GranteeName") + " " + aps.get(i).getProperties().getInteger32Value("AccessMask"));
print("user name of bob: " + host.login("bob", "bob-password").call(function (c) {
  return c.getRequestBroker().getUserName(new Packages.com.fentanix.apiimpl.transport.ClientCallContext());
}));
