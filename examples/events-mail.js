// E-mail through the E-mail Services add-on (after objectstore.js): the domain's SMTP
// configuration is pointed at the host's mail server (host.mail on 127.0.0.1, port
// host.mail.port), an e-mail queue entry is created in OS1, and the add-on's E-mail Queue Sweep
// (EmailQueueSweepHandler, JavaMail) sends it; the message is read back from the mail folder
// (<host.dir>/mail/<recipient>/).
load("examples/lib.js");
load("examples/events-lib.js");
var os = store("OS1");
installAddOn("OS1", ADDONS["E-mail Services"]);

// the domain's SMTP configuration: changed in place in the domain's list of subsystem configurations
var names = "SubsystemConfigurations EmailServicesEnabled SMTPHostName SMTPPort DefaultFromName";
var f = new PropertyFilter();
f.addIncludeProperty(2, null, null, names, null);
var configs = host.fetch(global("Domain", null).getObjectReference(), f).getProperties().getObjectValue("SubsystemConfigurations");
var index = -1;
for (var i = 0; i < configs.size(); i++)
  if (configs.get(i).getClassName() == "CmSMTPConfiguration") index = i;
var change = dependent("CmSMTPConfiguration", { EmailServicesEnabled: java.lang.Boolean.TRUE, SMTPHostName: "127.0.0.1",
  SMTPPort: java.lang.Integer.getInteger("host.mail.port"), DefaultFromName: "engine@example.com" });
var list = new core.SubListImpl(core.EngineObjectImpl);
for (var i = 0; i < configs.size(); i++)
  list.add(i == index ? change : configs.get(i));
var updates = new java.util.ArrayList();
updates.add(new core.ListUpdate(3, change, index, index));
list.setListUpdates(new core.ListImpl.ListUpdates(updates, Packages.com.fentanix.apiimpl.constants.ListMode.UPDATE));
host.save(set(global("Domain", null), { SubsystemConfigurations: list }));
show("SMTP configuration", host.fetch(global("Domain", null).getObjectReference(), f)
  .getProperties().getObjectValue("SubsystemConfigurations").get(index), "EmailServicesEnabled SMTPHostName SMTPPort DefaultFromName");

// an e-mail, queued
var mail = newIn(os, "EmsEmailQueueEntry", { EmsToNames: "bob@example.com", EmsCCNames: "carol@example.com",
  EmsSubject: "Minutes approved", EmsBody: "The minutes of the last meeting are approved.", EmsBodyContentType: "text/plain" });
host.save(mail);
print("e-mail queued: " + mail.getObjectId());

// the sweep sends it; the host's mail server files it for each recipient
var boxes = new java.io.File(java.lang.System.getProperty("host.dir", "hostdata"), "mail");
var received = waitFor(90, function () {
  var box = new java.io.File(boxes, "bob@example.com");
  return box.exists() && box.list().length > 0 ? new java.io.File(box, box.list()[0]) : null;
});
print("mail folders: " + java.util.Arrays.asList(boxes.list()));
print(received == null ? "nothing received" : "received " + received + ":\n" + new java.lang.String(java.nio.file.Files.readAllBytes(received.toPath()), "UTF-8"));
show("queue entry", host.fetch(inStore(os, "EmsEmailQueueEntry", mail.getObjectId()).getObjectReference(), filter("QueueEntryStatus")), "QueueEntryStatus");
