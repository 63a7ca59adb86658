// E-mail through the E-mail Services add-on (after events-addons.js, in a later run): with the
// domain's SMTP configuration pointed at the host's mail server (host.mail on 127.0.0.1, port
// host.mail.port), an e-mail queue entry is created in OS1, and the add-on's E-mail Queue Sweep
// (EmailQueueSweepHandler, JavaMail) sends it; the message is read back from the mail folder
// (<host.dir>/mail/<recipient>/).
load("examples/lib.js");
load("examples/events-lib.js");
var os = store("OS1");
show("SMTP configuration", useHostMailServer("engine@example.com"), "EmailServicesEnabled SMTPHostName SMTPPort DefaultFromName");

// an e-mail, queued
var mail = newIn(os, "EmsEmailQueueEntry", { EmsToNames: "bob@example.com", EmsCCNames: "carol@example.com",
  EmsSubject: "Minutes approved", EmsBody: "The minutes of the last meeting are approved.", EmsBodyContentType: "text/plain" });
host.save(mail);
print("e-mail queued: " + mail.getObjectId());

// the sweep sends it; the host's mail server files it for each recipient
var received = awaitMail("bob@example.com", 90, "Minutes approved");
print(received == null ? "nothing received" : "received by bob@example.com:\n" + received);
print("carol@example.com received it too: " + (awaitMail("carol@example.com", 10, "Minutes approved") != null));
// the sweep deletes the entry it sent
function fetchEntry() { host.fetch(inStore(os, "EmsEmailQueueEntry", mail.getObjectId()).getObjectReference(), filter("QueueEntryStatus")); }
waitFor(10, function () { try { fetchEntry(); return false; } catch (e) { return true; } });
expectError("the queue entry after it was sent", fetchEntry);
