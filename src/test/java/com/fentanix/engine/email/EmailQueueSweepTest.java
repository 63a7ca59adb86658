package com.fentanix.engine.email;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.engine.EngineWorld;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * E-mail from the engine to the host's mail server: with the E-mail Services add-on installed and
 * the domain's SMTP configuration pointed at 127.0.0.1, an e-mail queue entry is sent by the
 * add-on's queue sweep (EmailQueueSweepHandler) and arrives in the recipient's mail folder.
 */
public class EmailQueueSweepTest {

  private static final Id EMAIL_SERVICES = new Id("{B992182F-FF04-38C4-A36D-03CBC8D79EAD}");

  @Test
  public void aQueuedEmailArrivesAtTheMailServer() throws Exception {
    EngineWorld w = EngineWorld.get();
    install(w, EMAIL_SERVICES);
    useHostMailServer(w);

    EngineObjectImpl mail = w.newObject("EmsEmailQueueEntry");
    mail.getProperties().putValue("EmsToNames", "alice@example.com");
    mail.getProperties().putValue("EmsSubject", "Sweep test");
    mail.getProperties().putValue("EmsBody", "Sent by the e-mail queue sweep.");
    mail.getProperties().putValue("EmsBodyContentType", "text/plain");
    EngineWorld.save(w.admin, mail);

    String received = awaitMail(w, "alice@example.com", "Sweep test", 30);
    assertNotNull(received);
    assertTrue(received.contains("Sent by the e-mail queue sweep."));
    assertTrue(received.contains("From: engine@example.com"));
  }

  /** Installs the add-on in the world's object store unless another test did. */
  public static void install(EngineWorld w, Id addOn) throws Exception {
    PropertyFilter f = new PropertyFilter();
    f.addIncludeProperty(2, null, null, "AddOnInstallationRecords AddOn", null);
    for (Object r : (List) EngineWorld.fetch(w.admin, w.objectStore, f).getProperties().getObjectValue("AddOnInstallationRecords"))
      if (addOn.equals(((EngineObjectImpl) ((EngineObjectImpl) r).getProperties().getObjectValue("AddOn")).getObjectId()))
        return;
    w.installAddOn(addOn);
  }

  /** Points the domain's SMTP configuration at the host's mail server, as an administrator does. */
  public static void useHostMailServer(EngineWorld w) throws Exception {
    PropertyFilter f = new PropertyFilter();
    f.addIncludeProperty(1, null, null, "SubsystemConfigurations", null);
    List configs = (List) EngineWorld.fetch(w.admin, EngineWorld.domain().getObjectReference(), f)
        .getProperties().getObjectValue("SubsystemConfigurations");
    EngineObjectImpl smtp = ObjectFactory.getDependentInstance(null, "CmSMTPConfiguration", null, null, null, null);
    smtp.getProperties().putValue("EmailServicesEnabled", Boolean.TRUE);
    smtp.getProperties().putValue("SMTPHostName", "127.0.0.1");
    smtp.getProperties().putValue("SMTPPort", Integer.getInteger("host.mail.port"));
    smtp.getProperties().putValue("DefaultFromName", "engine@example.com");
    SubListImpl list = new SubListImpl(EngineObjectImpl.class);
    List<ListUpdate> updates = new ArrayList<ListUpdate>();
    for (int i = 0; i < configs.size(); i++) {
      boolean isSmtp = "CmSMTPConfiguration".equals(((EngineObjectImpl) configs.get(i)).getClassName());
      list.add(isSmtp ? smtp : configs.get(i));
      if (isSmtp)
        updates.add(new ListUpdate(3, smtp, i, i));
    }
    list.setListUpdates(new ListImpl.ListUpdates(updates, ListMode.UPDATE));
    EngineObjectImpl domain = EngineWorld.domain();
    domain.getProperties().putObjectValue("SubsystemConfigurations", list);
    EngineWorld.save(w.admin, domain);
  }

  /** Waits for a message to the recipient with the subject in the host's mail folder; returns it, or null. */
  public static String awaitMail(EngineWorld w, String recipient, String subject, int seconds) throws Exception {
    File box = new File(new File(w.dir, "mail"), recipient);
    for (int i = 0; i < seconds * 2; i++) {
      File[] files = box.listFiles();
      if (files != null)
        for (File file : files) {
          String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
          if (text.contains("\nSubject: " + subject))
            return text;
        }
      Thread.sleep(500);
    }
    return null;
  }
}
