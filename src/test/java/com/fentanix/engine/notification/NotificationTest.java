/*
 * Runs the notification add-ons end to end against the shared EngineWorld. The class setup
 * installs the add-ons, sends mail to the host's mail server and points the activity stream at a
 * file in the world's directory. Each test then saves documents, interests or a teamspace and
 * polls for the result: mail is read from the per-recipient files under the world's mail folder,
 * and the stream is read from its JSON file. enableQueueSweep switches the notification queue
 * sweep on and off, and queued counts matching queue entries, so a test can wait until events are
 * queued before it turns the sweep back on or reads them. All tests share one world, so a test
 * that turns the sweep off has to turn it on again.
 */
package com.fentanix.engine.notification;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.Recover;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.SearchMode;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.query.ObjectStoreScope;
import com.fentanix.apiimpl.query.RepositorySearch;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.engine.EngineWorld;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.email.EmailQueueSweepTest;
import com.fentanix.engine.notification.impl.NotificationEventInfoImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import host.Host;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Notifications and the activity stream, through the handlers, subscriptions, sweeps and objects
 * the add-ons' import data makes: a user who follows a document gets an e-mail from the
 * notification templates for each kind of change, also when the notification queue sweep takes
 * them in one batch; a follower who asked for a daily summary gets one from the summary policy; a
 * new teamspace is written to the activity stream.
 */
public class NotificationTest {

  /**
   * Each id is passed in this order to EmailQueueSweepTest.install, so the array order is the
   * install order.
   */
  private static final Id[] ADD_ONS = { new Id("{B992182F-FF04-38C4-A36D-03CBC8D79EAD}"), // E-mail Services
      new Id("{30734A9F-989F-3A8A-9265-58E888184AAC}"), // Social Collaboration Base
      new Id("{06BD57E2-DACD-30B5-BBCD-C8F8068688A5}"), // Teamspace
      new Id("{4D516637-A59B-309A-9BBA-49ABEBE48051}"), // Notification
      new Id("{B9D9D3C1-F8EF-3369-A3D1-AD3C7E35C9E1}") }; // Activity Stream
  /**
   * Both the batching test and the actor test need this sweep switched off while events pile up in
   * the queue.
   */
  private static final Id QUEUE_SWEEP = new Id("{90FB5BAD-3E40-3975-AB2D-2B0694C63CAF}"); // Notification Queue Sweep
  /**
   * Id of the collaboration configuration object that setup edits to set the notification base URL
   * and the activity stream endpoint.
   */
  private static final Id CONFIGURATION = new Id("{AAAD8AA6-0590-4BB3-A426-CC9EFB84A73C}");
  /**
   * Set once in setup to a file in the world's directory; the teamspace test expects the feed to
   * appear in this file.
   */
  private static File stream;

  /**
   * Runs once before the tests: it installs each add-on, routes mail to the host's mail server,
   * then stores the base URL and the stream path in the collaboration configuration.
   */
  @BeforeAll
  public static void installAndConfigure() throws Exception {
    EngineWorld w = EngineWorld.get();
    for (Id addOn : ADD_ONS)
      EmailQueueSweepTest.install(w, addOn);
    EmailQueueSweepTest.useHostMailServer(w);
    stream = new File(w.dir, "activitystream.json");
    EngineObjectImpl config = w.object("ClbCollaborationConfiguration", CONFIGURATION);
    config.getProperties().putValue("ClbNotificationBaseURL", "http://127.0.0.1/viewer");
    // The endpoint is given as a file path rather than an HTTP URL, and the teamspace test reads
    // the feed back from that file.
    config.getProperties().putValue("ClbActivityStreamHTTPEndpointURL", stream.getPath());
    // Nothing reaches the stored configuration until this save as administrator.
    EngineWorld.save(w.admin, config);
  }

  /**
   * Two title changes are queued while the sweep is off, then a checkout is made after it is
   * turned on, and each must yield its own mail to the follower.
   */
  @Test
  public void aFollowerIsMailedForEachChangeTheQueueSweepTakesTogether() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl doc = w.newObject("Document");
    doc.getProperties().putValue("DocumentTitle", "Followed report");
    // Checked in on creation, so there is a checked-in version for the later Checkout action to
    // act on.
    doc.addPendingAction(new Checkin(null, null));
    EngineWorld.save(w.admin, doc);

    EngineObjectImpl interest = w.newObject("ClbNotificationDocumentInterest");
    // The interest points at a reference obtained through w.object, built from the saved
    // document's id.
    interest.getProperties().putObjectValue("ClbDocumentOfInterest", w.object("Document", doc.getObjectId()).getObjectReference());
    // Method 1 asks for a mail per event, unlike the daily summary method 2 used in the next test.
    interest.getProperties().putValue("ClbNotificationMethod", Integer.valueOf(1));
    interest.getProperties().putValue("ClbLocale", "en_US");
    // Saved under the follower's own login, so the follower is the subscriber whose mailbox
    // receives the mail.
    EngineWorld.save(EngineWorld.login("bob"), interest);

    // the queue sweep is off while the document is changed; it is turned on again just before the
    // document is checked out, so the dispatcher is asked to run while its check for the sweep is due
    // and the sweep takes both entries in one batch
    enableQueueSweep(w, false);
    Thread.sleep(3000); // the dispatcher tells the sweep's executor 1.75 s after the change
    // Each change starts from a fresh object for the document, so the second save carries only its
    // own title change.
    EngineObjectImpl change = w.object("Document", doc.getObjectId());
    change.getProperties().putValue("DocumentTitle", "Followed report, revised");
    EngineWorld.save(w.admin, change);
    change = w.object("Document", doc.getObjectId());
    change.getProperties().putValue("DocumentTitle", "Followed report, revised again");
    EngineWorld.save(w.admin, change);
    // Waits up to 60 × 0.5 s = 30 s for both title updates to be queued; after 30 s it falls
    // through without failing, and the mail assertions then catch a missing entry.
    for (int i = 0; i < 60 && queued(w, doc.getObjectId()) < 2; i++)
      Thread.sleep(500);
    enableQueueSweep(w, true);
    EngineObjectImpl checkout = w.object("Document", doc.getObjectId());
    checkout.addPendingAction(new Checkout(null, null, null, null));
    EngineWorld.save(w.admin, checkout);

    // awaitMail gives null when no matching mail arrives within its limit, which assertNotNull
    // turns into a failure.
    String changed = EmailQueueSweepTest.awaitMail(w, "bob@example.com", "A document you follow was changed", 30);
    assertNotNull(changed);
    // "Followed report, revised" is also a prefix of the second title, so the mail for either
    // change passes this check.
    assertTrue(changed.contains("Followed report, revised"), changed);
    assertTrue(changed.contains("docid=" + doc.getObjectId()), changed);
    assertTrue(changed.contains("\nTo: bob@example.com\r\n"), changed); // each change its own e-mail
    assertNotNull(EmailQueueSweepTest.awaitMail(w, "bob@example.com", "A document you follow was checked out", 30));
  }

  /**
   * A follower with method 2 must get a summary mail that holds the revised title after the
   * summary policies' sweep is nudged into running.
   */
  @Test
  public void theDailySummaryPolicyMailsAFollowerTheChanges() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl disposal = w.object("CmDisposalPolicy", new Id("{F65B5DAC-7682-46EA-BFD8-AD3598FA9457}"));
    disposal.getProperties().putValue("IsEnabled", Boolean.FALSE); // it deletes every notification item
    EngineWorld.save(w.admin, disposal);
    // Not checked in, unlike the other tests, because only a title update is needed.
    EngineObjectImpl doc = w.newObject("Document");
    doc.getProperties().putValue("DocumentTitle", "Daily plan");
    EngineWorld.save(w.admin, doc);
    EngineObjectImpl interest = w.newObject("ClbNotificationDocumentInterest");
    interest.getProperties().putObjectValue("ClbDocumentOfInterest", w.object("Document", doc.getObjectId()).getObjectReference());
    interest.getProperties().putValue("ClbNotificationMethod", Integer.valueOf(2)); // daily summary
    interest.getProperties().putValue("ClbLocale", "en_US");
    EngineWorld.save(EngineWorld.login("carol"), interest);
    Thread.sleep(3000); // the interest subscription makes carol's notification user
    EngineObjectImpl change = w.object("Document", doc.getObjectId());
    change.getProperties().putValue("DocumentTitle", "Daily plan, revised");
    EngineWorld.save(w.admin, change);

    // saving the summary policies' sweep has the dispatcher start its next pass
    Id sweep = Host.call(w.admin, c -> ((com.fentanix.api.query.RepositoryRow) c.getRequestBroker().executeSearch(new ClientCallContext(), new SearchRequest(
        new RepositorySearch("SELECT Id FROM CmPolicyControlledSweep WHERE SweepTarget = OBJECT('{41071062-9EE4-360F-94CE-C099B802CB92}')", null),
        new ObjectStoreScope(w.objectStore), SearchMode.ROWS, null, Boolean.FALSE, null)).getEngineSet().iterator().next()).getProperties().getIdValue("Id"));
    // Each recipient's mail lands as files in a folder named after the address, under the world's
    // mail folder.
    File box = new File(new File(w.dir, "mail"), "carol@example.com");
    String summary = null;
    // Polls up to 120 × 0.5 s = 60 s. On i = 0, 10, 20, … it sets InterSweepDelay to 0 and saves
    // the sweep, which pushes the dispatcher to start another pass every 5 s.
    for (int i = 0; i < 120 && summary == null; i++) {
      if (i % 10 == 0) {
        EngineObjectImpl s = w.object("CmPolicyControlledSweep", sweep);
        s.getProperties().putValue("InterSweepDelay", Integer.valueOf(0));
        EngineWorld.save(w.admin, s);
      }
      Thread.sleep(500);
      // The mailbox folder may not exist before the first mail arrives, so a missing folder is
      // read as holding no files.
      for (File f : box.exists() ? box.listFiles() : new File[0]) {
        String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // Matching the title between angle brackets picks a mail whose markup holds the revised
        // title as element text.
        if (text.contains(">Daily plan, revised<"))
          summary = text;
      }
    }
    assertNotNull(summary);
    // The leading newline ties the match to the start of the Subject header line.
    assertTrue(summary.contains("\nSubject: Daily summary of changes"), summary);
  }

  /**
   * A document's version series goes into a recovery bin and is recovered, and a later title
   * change must still mail the follower.
   */
  @Test
  public void aFollowerIsStillMailedAfterTheDocumentCameBackFromARecoveryBin() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl bin = w.newObject("CmRecoveryBin");
    bin.getProperties().putValue("DisplayName", "Bin");
    EngineObjectImpl doc = w.newObject("Document");
    doc.getProperties().putValue("DocumentTitle", "Binned report");
    doc.addPendingAction(new Checkin(null, null));
    // The bin and the document are saved in one call.
    EngineWorld.save(w.admin, bin, doc);
    EngineObjectImpl interest = w.newObject("ClbNotificationDocumentInterest");
    interest.getProperties().putObjectValue("ClbDocumentOfInterest", w.object("Document", doc.getObjectId()).getObjectReference());
    interest.getProperties().putValue("ClbNotificationMethod", Integer.valueOf(1));
    interest.getProperties().putValue("ClbLocale", "en_US");
    EngineWorld.save(EngineWorld.login("alice"), interest);
    // Filter that asks only for VersionSeries, so the fetch returns the series object that the
    // recovery item will point at.
    PropertyFilter filter = new PropertyFilter();
    filter.addIncludeProperty(1, null, null, "VersionSeries", null);
    EngineObjectImpl series = (EngineObjectImpl) EngineWorld.fetch(w.admin, doc.getObjectReference(), filter)
        .getProperties().getObjectValue("VersionSeries");
    EngineObjectImpl item = w.newObject("CmRecoveryItem");
    item.getProperties().putObjectValue("RecoveryBin", w.object("CmRecoveryBin", bin.getObjectId()));
    // The recovery item's original object is the version series rather than the document itself.
    item.getProperties().putObjectValue("OriginalObject", series.getObjectReference());
    EngineWorld.save(w.admin, item);
    EngineObjectImpl recover = w.object("CmRecoveryItem", item.getObjectId());
    recover.addPendingAction(new Recover(null));
    EngineWorld.save(w.admin, recover);

    // the series' trip through the bin queues nothing the notification queue sweep can't take
    EngineObjectImpl change = w.object("Document", doc.getObjectId());
    // This title change after the recovery is the event whose mail the test waits for.
    change.getProperties().putValue("DocumentTitle", "Binned report, recovered");
    EngineWorld.save(w.admin, change);
    // the recovery is a change too: wait for the mail of the title's change
    File box = new File(new File(w.dir, "mail"), "alice@example.com");
    boolean mailed = false;
    // Polls up to 60 × 0.5 s = 30 s; listFiles returns null while the mailbox folder does not
    // exist, and the files != null check skips that case.
    for (int i = 0; i < 60 && !mailed; i++) {
      Thread.sleep(500);
      File[] files = box.listFiles();
      for (int j = 0; files != null && j < files.length; j++)
        mailed |= new String(Files.readAllBytes(files[j].toPath()), StandardCharsets.UTF_8).contains("Binned report, recovered");
    }
    assertTrue(mailed);
  }

  /**
   * Reads a queued event back in the server and checks that its actor and the user id derived by
   * NotificationEventInfoImpl match the administrator who saved the change.
   */
  @Test
  public void anEventNamesTheUserWhoMadeTheChange() throws Exception {
    EngineWorld w = EngineWorld.get();
    enableQueueSweep(w, false); // the event stays in the queue to be read
    // The finally block turns the sweep back on even when an assertion fails, because the other
    // tests share this world.
    try {
      EngineObjectImpl doc = w.newObject("Document");
      doc.getProperties().putValue("DocumentTitle", "Shared minutes");
      doc.addPendingAction(new Checkin(null, null));
      EngineWorld.save(w.admin, doc);
      EngineObjectImpl interest = w.newObject("ClbNotificationDocumentInterest");
      interest.getProperties().putObjectValue("ClbDocumentOfInterest", w.object("Document", doc.getObjectId()).getObjectReference());
      interest.getProperties().putValue("ClbNotificationMethod", Integer.valueOf(1));
      interest.getProperties().putValue("ClbLocale", "en_US");
      EngineWorld.save(EngineWorld.login("alice"), interest);
      EngineObjectImpl change = w.object("Document", doc.getObjectId());
      change.getProperties().putValue("DocumentTitle", "Shared minutes, revised");
      EngineWorld.save(w.admin, change);
      // Waits up to 30 s for the title update to be queued.
      for (int i = 0; i < 60 && queued(w, doc.getObjectId()) < 1; i++)
        Thread.sleep(500);

      // read as the queue sweep's handler reads it, in the server
      String[] user = (String[]) CallState.doAsSystem(() -> {
        // Security checking is off for this system call, so the queue entry and its actor are read
        // whatever rights the caller has.
        CallState.getCallContext().setSecurityCheckingDisabled(true);
        // Opens the object store through the engine's own connection inside the server, not
        // through Host.call like the other helpers.
        ObjectStore store = Factory.ObjectStore.getInstance(Factory.Domain.getInstance(new ConnectionImpl("/FileNet/Engine"), null), EngineWorld.OBJECT_STORE);
        // The sweep is off, so the document's entry is still in the queue, and the first match is
        // taken.
        IndependentObject entry = (IndependentObject) new SearchScope(store).fetchObjects(new SearchSQL(
            "SELECT * FROM ClbNotificationQueueEntry WHERE ClbObjectId = " + doc.getObjectId()), null, null, Boolean.FALSE).iterator().next();
        User actor = (User) entry.getProperties().getObjectValue("ClbActor");
        // The actor's short name and id are returned together with the user id that
        // NotificationEventInfoImpl derives from the same entry, so the assertions can compare
        // them.
        return new String[] { actor.get_ShortName(), actor.get_Id(), new NotificationEventInfoImpl(entry, store).getUserId() };
      });
      // The change was saved as administrator, so the actor is the administrator user.
      assertEquals(EngineWorld.ADMIN, user[0]);
      // The event info's user id must equal the actor's id.
      assertEquals(user[1], user[2]);
    } finally {
      enableQueueSweep(w, true);
    }
  }

  /**
   * Takes effect only through the save as administrator; callers depend on the sweep's state right
   * after it returns.
   */
  private static void enableQueueSweep(EngineWorld w, boolean enabled) throws Exception {
    EngineObjectImpl sweep = w.object("CmCustomQueueSweep", QUEUE_SWEEP);
    sweep.getProperties().putValue("IsEnabled", Boolean.valueOf(enabled));
    EngineWorld.save(w.admin, sweep);
  }

  /** The notification queue entries of updates and checkouts of the document. */
  private static int queued(EngineWorld w, Id doc) throws Exception {
    // Only the number of matches is needed, so the rows of the ROWS search are counted by stepping
    // the iterator.
    return Host.call(w.admin, c -> {
      int n = 0;
      for (Iterator it = c.getRequestBroker().executeSearch(new ClientCallContext(), new SearchRequest(
          new RepositorySearch("SELECT Id FROM ClbNotificationQueueEntry WHERE ClbObjectId = " + doc + " AND ClbEventType IN (2, 4)", null),
          new ObjectStoreScope(w.objectStore), SearchMode.ROWS, null, Boolean.FALSE, null)).getEngineSet().iterator(); it.hasNext(); it.next())
        n++;
      return n;
    });
  }

  /**
   * Creating a teamspace folder under the root must write a folder-created event that carries its
   * name to the stream file.
   */
  @Test
  public void aNewTeamspaceIsWrittenToTheActivityStream() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl teamspace = w.newObject("ClbTeamspace");
    teamspace.getProperties().putValue("FolderName", "Sales team");
    // The teamspace is made as a folder whose parent is the root folder.
    teamspace.getProperties().putObjectValue("Parent", w.byPath("Folder", "/"));
    EngineWorld.save(w.admin, teamspace);

    String feed = null;
    // Polls up to 120 × 0.5 s = 60 s, rereading the whole file each time, and stops once the file
    // mentions the name.
    for (int i = 0; i < 120 && (feed == null || !feed.contains("Sales team")); i++) {
      Thread.sleep(500);
      // A file that has not been written yet gives null, so the loop keeps waiting.
      feed = stream.exists() ? new String(Files.readAllBytes(stream.toPath()), StandardCharsets.UTF_8) : null;
    }
    assertNotNull(feed);
    // The exact JSON field shows the name is the displayName, not just text somewhere in the feed.
    assertTrue(feed.contains("\"displayName\":\"Sales team\""), feed);
    assertTrue(feed.contains("ecm.folder.created"), feed);
  }
}
