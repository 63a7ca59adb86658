/*
 * Each test builds its own event action, subscription and documents in the shared EngineWorld, all
 * saved as the administrator. Class subscriptions match their documents by a LIKE filter on
 * DocumentTitle. Effects are read back from the store: title fetches DocumentTitle, annotations
 * counts Annotation rows that point at a document, and count runs any rows search through the
 * request broker. Synchronous subscriptions are checked right after the save that raises the
 * event, while the asynchronous one is polled. The save helper takes alternating property names
 * and values, so most objects are built and saved in one call.
 */
package com.fentanix.engine.queueitem;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.RaiseEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.SearchMode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.query.ObjectStoreScope;
import com.fentanix.apiimpl.query.RepositorySearch;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.PutContentRequest;
import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.engine.EngineWorld;

import host.Host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;

/**
 * Event actions and subscriptions on documents, as an administrator sets them up through the
 * connector: a JavaScript action subscribed asynchronously to creation runs later through the
 * QueueItemDispatcher; an action whose handler class comes from a code module (a jar) runs
 * synchronously inside the update that raises the event; a synchronous handler that fails fails
 * the change; an audited custom event is recorded with the EventStatus it was raised with; an
 * audited check-in is done and recorded; an instance subscription runs its action for its own
 * document only. Each class subscription's filter keeps it to the documents of its test.
 */
public class EventSubscriptionTest {

  @Test
  public void anAsynchronousScriptActionChangesTheNewDocument() throws Exception {
    EngineWorld w = EngineWorld.get();
    // The script fetches the source document by its id, appends " (seen)" to its title and saves
    // it without refresh.
    EngineObjectImpl action = save(w, w.newObject("EventAction"), "DisplayName", "Note in title", "ProgId", "JavaScript",
        "ScriptText", "function onEvent(event, subscriptionId) {\n"
            + "  var doc = Packages.com.fentanix.api.core.Factory.Document.fetchInstance(event.getObjectStore(), event.get_SourceObjectId(), null);\n"
            + "  doc.getProperties().putValue('DocumentTitle', doc.getProperties().getStringValue('DocumentTitle') + ' (seen)');\n"
            + "  doc.save(Packages.com.fentanix.api.constants.RefreshMode.NO_REFRESH);\n}\n",
        "IsEnabled", Boolean.TRUE);
    // Subscribed to creation events with synchronous false, so the action runs after the save
    // below has returned.
    subscribe(w, Constants.Class_CreationEvent, action, false, "DocumentTitle LIKE 'Events async%'");

    EngineObjectImpl doc = w.newObject("Document");
    doc.getProperties().putValue("DocumentTitle", "Events async");
    doc.addPendingAction(new Checkin(null, null));
    EngineWorld.save(w.admin, doc);
    String title = null;
    // Polls every half second, up to 60 tries, until the title carries the suffix. The last read
    // is asserted, so a timeout fails with the title seen last.
    for (int i = 0; i < 60 && !"Events async (seen)".equals(title); i++) {
      Thread.sleep(500);
      title = title(w, doc.getObjectId());
    }
    assertEquals("Events async (seen)", title);
  }

  @Test
  public void aSynchronousCodeModuleActionAnnotatesTheChangedDocument() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl cm = w.newObject("CodeModule");
    // The jar is compiled at run time, uploaded as content and checked in as the CodeModule's
    // content. The action's ProgId is the handler's class name inside that jar.
    byte[] jar = handlerJar();
    String cookie = Host.call(w.admin, c -> c.getRequestBroker().putContent(new ClientCallContext(), new PutContentRequest[] {
        new PutContentRequest(cm.getObjectReference(), true, null, null, "receipt.jar",
            new ByteArrayInputStream(jar), true, null, null) })[0].getContinueFrom());
    EngineObjectImpl ct = ObjectFactory.getDependentInstance(null, "ContentTransfer", null, null, null, null);
    ct.getProperties().putValue("Content", cookie);
    ct.getProperties().putValue("ContentType", "application/java-archive");
    SubListImpl elements = new SubListImpl(EngineObjectImpl.class);
    elements.add(ct);
    cm.getProperties().putValue("DocumentTitle", "Receipt handler");
    cm.getProperties().putObjectValue("ContentElements", elements);
    cm.addPendingAction(new Checkin(null, null));
    EngineWorld.save(w.admin, cm);
    EngineObjectImpl action = save(w, w.newObject("EventAction"), "DisplayName", "Receipt", "ProgId", "receipt.ReceiptHandler",
        "CodeModule", w.object("CodeModule", cm.getObjectId()).getObjectReference(), "IsEnabled", Boolean.TRUE);
    // Synchronous on update events, so the handler has to run inside the save of the change
    // further down.
    subscribe(w, Constants.Class_UpdateEvent, action, true, "DocumentTitle LIKE 'Events sync%'");

    EngineObjectImpl doc = w.newObject("Document");
    doc.getProperties().putValue("DocumentTitle", "Events sync");
    // The count is taken after creation, so only annotations added by the later change are
    // measured.
    EngineWorld.save(w.admin, doc);
    int before = annotations(w, doc.getObjectId());
    EngineObjectImpl change = w.object("Document", doc.getObjectId());
    change.getProperties().putValue("DocumentTitle", "Events sync, changed");
    EngineWorld.save(w.admin, change);
    // Exactly one more annotation, with no polling, shows the handler ran once and within the
    // update's save.
    assertEquals(before + 1, annotations(w, doc.getObjectId()));
  }

  @Test
  public void aFailingSynchronousActionFailsTheChange() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl action = save(w, w.newObject("EventAction"), "DisplayName", "Refuse", "ProgId", "JavaScript",
        "ScriptText", "function onEvent(event, subscriptionId) { throw 'refused'; }", "IsEnabled", Boolean.TRUE);
    // A synchronous update subscription whose script always throws.
    subscribe(w, Constants.Class_UpdateEvent, action, true, "DocumentTitle LIKE 'Events refused%'");
    EngineObjectImpl doc = w.newObject("Document");
    doc.getProperties().putValue("DocumentTitle", "Events refused");
    EngineWorld.save(w.admin, doc);
    EngineObjectImpl change = w.object("Document", doc.getObjectId());
    change.getProperties().putValue("DocumentTitle", "Events refused, changed");
    // Because the script throws, the save throws too, and the stored title keeps its value from
    // before the change.
    assertThrows(EngineRuntimeException.class, () -> EngineWorld.save(w.admin, change));
    assertEquals("Events refused", title(w, doc.getObjectId()));
  }

  @Test
  public void aRaisedCustomEventRunsTheActionSubscribedToIt() throws Exception {
    EngineWorld w = EngineWorld.get();
    // The class definition's DisplayNames is a one-element list of LocalizedString dependent
    // objects.
    EngineObjectImpl name = ObjectFactory.getDependentInstance(null, "LocalizedString", null, null, null, null);
    name.getProperties().putValue("LocalizedText", "Test alert");
    name.getProperties().putValue("LocaleName", "en-us");
    SubListImpl names = new SubListImpl(EngineObjectImpl.class);
    names.add(name);
    // a subclass of CustomEvent
    EngineObjectImpl alert = save(w, w.newObject("ClassDefinition"), "SymbolicName", "TestAlert", "DisplayNames", names,
        "SuperclassDefinition", w.object("ClassDefinition", Constants.Class_CustomEvent).getObjectReference());
    EngineObjectImpl action = save(w, w.newObject("EventAction"), "DisplayName", "Alert note", "ProgId", "JavaScript",
        "ScriptText", "function onEvent(event, subscriptionId) {\n"
            + "  var note = Packages.com.fentanix.api.core.Factory.Annotation.createInstance(event.getObjectStore(), null);\n"
            + "  note.getProperties().putObjectValue('AnnotatedObject', event.get_SourceObject());\n"
            + "  note.save(Packages.com.fentanix.api.constants.RefreshMode.NO_REFRESH);\n}\n",
        "IsEnabled", Boolean.TRUE);
    // The new class's id is passed as the event class, so the subscription listens for this custom
    // event.
    subscribe(w, alert.getObjectId(), action, true, "DocumentTitle LIKE 'Events alert%'");

    EngineObjectImpl doc = save(w, w.newObject("Document"), "DocumentTitle", "Events alert");
    EngineObjectImpl raise = w.object("Document", doc.getObjectId());
    // RaiseEvent names the event class by its symbolic name. Saving the document with it pending
    // fires the synchronous action, which adds one annotation.
    raise.addPendingAction(new RaiseEvent("TestAlert", null));
    EngineWorld.save(w.admin, raise);
    assertEquals(1, annotations(w, doc.getObjectId()));
  }

  @Test
  public void anAuditedCustomEventKeepsTheEventStatusItWasRaisedWith() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl name = ObjectFactory.getDependentInstance(null, "LocalizedString", null, null, null, null);
    name.getProperties().putValue("LocalizedText", "Audited alert");
    name.getProperties().putValue("LocaleName", "en-us");
    SubListImpl names = new SubListImpl(EngineObjectImpl.class);
    names.add(name);
    EngineObjectImpl alert = save(w, w.newObject("ClassDefinition"), "SymbolicName", "AuditedAlert", "DisplayNames", names,
        "SuperclassDefinition", w.object("ClassDefinition", Constants.Class_CustomEvent).getObjectReference());
    // Auditing is switched on for the new event class before the event is raised, so raising it
    // leaves a stored event row to query.
    audit(w, alert.getObjectId());

    EngineObjectImpl doc = save(w, w.newObject("Document"), "DocumentTitle", "Events audited alert");
    PropertiesImpl eventProperties = new PropertiesImpl();
    // The status is passed in with the raised event and read back from the audited row below.
    eventProperties.putValue("EventStatus", Integer.valueOf(100));
    EngineObjectImpl raise = w.object("Document", doc.getObjectId());
    raise.addPendingAction(new RaiseEvent("AuditedAlert", eventProperties));
    EngineWorld.save(w.admin, raise);
    // The search selects from the custom class by its symbolic name. iterator().next() takes the
    // first row and throws if no event was recorded.
    Integer status = Host.call(w.admin, c -> ((RepositoryRow) c.getRequestBroker().executeSearch(new ClientCallContext(), new SearchRequest(
        new RepositorySearch("SELECT EventStatus FROM AuditedAlert WHERE SourceObjectId = " + doc.getObjectId(), null),
        new ObjectStoreScope(w.objectStore), SearchMode.ROWS, null, Boolean.FALSE, null)).getEngineSet().iterator().next())
        .getProperties().getInteger32Value("EventStatus"));
    assertEquals(Integer.valueOf(100), status);
  }

  @Test
  public void anAuditedCheckinIsRecorded() throws Exception {
    EngineWorld w = EngineWorld.get();
    // Audits check-in successes on documents before the document below is created.
    audit(w, Constants.Class_CheckinEvent);

    EngineObjectImpl doc = w.newObject("Document");
    doc.getProperties().putValue("DocumentTitle", "Events audited checkin");
    doc.addPendingAction(new Checkin(null, null));
    EngineWorld.save(w.admin, doc);
    assertEquals("Events audited checkin", title(w, doc.getObjectId()));
    // Exactly one CheckinEvent row names the document as its source.
    assertEquals(1, count(w, "SELECT Id FROM CheckinEvent WHERE SourceObjectId = " + doc.getObjectId()));
  }

  @Test
  public void aSubscriptionWithNoActionIsRefused() throws Exception {
    EngineWorld w = EngineWorld.get();
    // Built like the subscriptions made by subscribe but with no EventAction, so saving it has to
    // fail.
    EngineObjectImpl event = ObjectFactory.getDependentInstance(null, "SubscribedEvent", null, null, null, null);
    event.getProperties().putObjectValue("EventClass", w.object("ClassDefinition", Constants.Class_UpdateEvent).getObjectReference());
    SubListImpl events = new SubListImpl(EngineObjectImpl.class);
    events.add(event);
    EngineObjectImpl s = w.newObject("ClassSubscription");
    s.getProperties().putValue("DisplayName", "No action");
    s.getProperties().putObjectValue("SubscriptionTarget", w.object("ClassDefinition", Constants.Class_Document).getObjectReference());
    s.getProperties().putObjectValue("SubscribedEvents", events);
    s.getProperties().putValue("IsEnabled", Boolean.TRUE);
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class, () -> EngineWorld.save(w.admin, s));
    // The code key is compared by its string value, and the message must name the missing
    // EventAction property.
    assertEquals("E_REQUIRED_VALUE_ABSENT", e.getExceptionCode().getKey(), e.getMessage());
    assertTrue(e.getMessage().contains("[EventAction]"), e.getMessage());
  }

  @Test
  public void anInstanceSubscriptionRunsItsActionForItsOwnDocumentOnly() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl action = save(w, w.newObject("EventAction"), "DisplayName", "Harbour note", "ProgId", "JavaScript",
        "ScriptText", "function onEvent(event, subscriptionId) {\n"
            + "  var note = Packages.com.fentanix.api.core.Factory.Annotation.createInstance(event.getObjectStore(), null);\n"
            + "  note.getProperties().putObjectValue('AnnotatedObject', event.get_SourceObject());\n"
            + "  note.save(Packages.com.fentanix.api.constants.RefreshMode.NO_REFRESH);\n}\n",
        "IsEnabled", Boolean.TRUE);
    // Two documents, of which only harbour is the subscription's target. Both are changed
    // afterwards, and only harbour gains an annotation.
    EngineObjectImpl harbour = save(w, w.newObject("Document"), "DocumentTitle", "Events instance harbour");
    EngineObjectImpl quarry = save(w, w.newObject("Document"), "DocumentTitle", "Events instance quarry");
    // An instance subscription has no filter expression; its SubscriptionTarget is the document
    // itself.
    save(w, w.newObject("InstanceSubscription"), "DisplayName", "Harbour notes",
        "SubscriptionTarget", w.object("Document", harbour.getObjectId()).getObjectReference(),
        "SubscribedEvents", subscribedEvents(w, Constants.Class_UpdateEvent),
        "EventAction", w.object("EventAction", action.getObjectId()).getObjectReference(), "IsEnabled", Boolean.TRUE,
        "IsSynchronous", Boolean.TRUE);

    save(w, w.object("Document", harbour.getObjectId()), "DocumentTitle", "Events instance harbour, changed");
    save(w, w.object("Document", quarry.getObjectId()), "DocumentTitle", "Events instance quarry, changed");
    assertEquals(1, annotations(w, harbour.getObjectId()));
    assertEquals(0, annotations(w, quarry.getObjectId()));
  }

  /**
   * values alternate property name and value; an odd count throws ArrayIndexOutOfBoundsException
   * at values[i + 1]. Every value goes in through putObjectValue whatever its type. Returns the
   * same object after saving, so a call can serve as an argument to another.
   */
  private static EngineObjectImpl save(EngineWorld w, EngineObjectImpl o, Object... values) throws Exception {
    for (int i = 0; i < values.length; i += 2)
      o.getProperties().putObjectValue((String) values[i], values[i + 1]);
    EngineWorld.save(w.admin, o);
    return o;
  }

  /**
   * A synchronous or asynchronous class subscription on Document for one event class, with
   * subclasses not requested. The filter text also serves as its display name.
   */
  private static void subscribe(EngineWorld w, Id eventClass, EngineObjectImpl action, boolean synchronous, String filter) throws Exception {
    // object values go as references, as a client sends them
    save(w, w.newObject("ClassSubscription"), "DisplayName", filter,
        "SubscriptionTarget", w.object("ClassDefinition", Constants.Class_Document).getObjectReference(),
        "SubscribedEvents", subscribedEvents(w, eventClass), "EventAction", w.object("EventAction", action.getObjectId()).getObjectReference(), "IsEnabled", Boolean.TRUE,
        "IsSynchronous", Boolean.valueOf(synchronous), "IncludeSubclassesRequested", Boolean.FALSE, "FilterExpression", filter);
  }

  /**
   * A one-element list of SubscribedEvent dependent objects that names the event class by
   * reference.
   */
  private static SubListImpl subscribedEvents(EngineWorld w, Id eventClass) throws Exception {
    EngineObjectImpl event = ObjectFactory.getDependentInstance(null, "SubscribedEvent", null, null, null, null);
    event.getProperties().putObjectValue("EventClass", w.object("ClassDefinition", eventClass).getObjectReference());
    SubListImpl events = new SubListImpl(EngineObjectImpl.class);
    events.add(event);
    return events;
  }

  /** Audits the event class's successes on documents: OS1's AuditLevel 1 and an audit definition on Document. */
  private static void audit(EngineWorld w, Id eventClass) throws Exception {
    // Sets the object store's AuditLevel to 1. The Document class's AuditDefinitions is then set
    // to a new list that holds only this enabled definition, so each call leaves just the latest
    // event class audited through that list.
    EngineObjectImpl store = ObjectFactory.getInstance(w.objectStore, null, null);
    store.getProperties().putValue("AuditLevel", Integer.valueOf(1));
    EngineWorld.save(w.admin, store);
    EngineObjectImpl definition = ObjectFactory.getDependentInstance(null, "AuditDefinition", null, null, null, null);
    definition.getProperties().putObjectValue("EventClass", w.object("ClassDefinition", eventClass).getObjectReference());
    definition.getProperties().putValue("AuditSuccess", Boolean.TRUE);
    definition.getProperties().putValue("AuditFailure", Boolean.FALSE);
    definition.getProperties().putValue("IsEnabled", Boolean.TRUE);
    SubListImpl definitions = new SubListImpl(EngineObjectImpl.class);
    definitions.add(definition);
    save(w, w.object("DocumentClassDefinition", Constants.Class_Document), "AuditDefinitions", definitions);
  }

  /**
   * Fetches only DocumentTitle, through a property filter.
   */
  private static String title(EngineWorld w, Id doc) throws Exception {
    PropertyFilter f = new PropertyFilter();
    f.addIncludeProperty(0, null, null, "DocumentTitle", null);
    return EngineWorld.fetch(w.admin, w.object("Document", doc).getObjectReference(), f)
        .getProperties().getStringValue("DocumentTitle");
  }

  private static int annotations(EngineWorld w, Id doc) throws Exception {
    // Counts Annotation rows whose AnnotatedObject is the document, with an OBJECT('...') literal
    // built from the id's string form.
    return count(w, "SELECT Id FROM Annotation WHERE AnnotatedObject = OBJECT('" + doc + "')");
  }

  /**
   * Counts rows by stepping the iterator to its end inside a Host.call as the administrator; the
   * rows themselves are not read.
   */
  private static int count(EngineWorld w, String sql) throws Exception {
    return Host.call(w.admin, c -> {
      int n = 0;
      for (Iterator it = c.getRequestBroker().executeSearch(new ClientCallContext(), new SearchRequest(new RepositorySearch(sql, null),
          new ObjectStoreScope(w.objectStore), SearchMode.ROWS, null, Boolean.FALSE, null)).getEngineSet().iterator(); it.hasNext(); it.next())
        n++;
      return n;
    });
  }

  /** A jar holding receipt.ReceiptHandler, which annotates the event's source object; compiled here (not on the class path). */
  private static byte[] handlerJar() throws Exception {
    // Writes the handler source to a fresh temporary directory and compiles it there.
    File dir = Files.createTempDirectory("handler").toFile();
    File src = new File(dir, "ReceiptHandler.java");
    Files.write(src.toPath(), ("package receipt;\n"
        + "public class ReceiptHandler implements com.fentanix.api.engine.EventActionHandler {\n"
        + "  public void onEvent(com.fentanix.api.events.ObjectChangeEvent event, com.fentanix.api.util.Id subscriptionId) {\n"
        + "    com.fentanix.api.core.Annotation note = com.fentanix.api.core.Factory.Annotation.createInstance(event.getObjectStore(), null);\n"
        + "    note.getProperties().putObjectValue(\"AnnotatedObject\", event.get_SourceObject());\n"
        + "    note.save(com.fentanix.api.constants.RefreshMode.NO_REFRESH);\n"
        + "  }\n}\n").getBytes(StandardCharsets.UTF_8));
    StringBuilder cp = new StringBuilder();
    // The class path is built from the jar or directory locations of the four API classes the
    // source refers to.
    for (Class c : new Class[] { com.fentanix.api.engine.EventActionHandler.class, com.fentanix.api.core.Factory.class,
        com.fentanix.api.events.ObjectChangeEvent.class, Id.class })
      cp.append(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI())).append(File.pathSeparator);
    // The system Java compiler must return 0, so a compile error fails the test here.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-d", dir.getPath(), "-cp", cp.toString(), src.getPath()));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The jar holds only the compiled class under its package path. try-with-resources closes the
    // stream, which finishes the archive before its bytes are taken.
    try (JarOutputStream jar = new JarOutputStream(bytes)) {
      jar.putNextEntry(new JarEntry("receipt/ReceiptHandler.class"));
      jar.write(Files.readAllBytes(new File(dir, "receipt/ReceiptHandler.class").toPath()));
      jar.closeEntry();
    }
    return bytes.toByteArray();
  }
}
