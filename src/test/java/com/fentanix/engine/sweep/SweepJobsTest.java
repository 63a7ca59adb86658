/*
 * Runs background sweeps end to end against a running EngineWorld. Each sweep test creates
 * objects, saves an enabled job or policy whose FilterExpression matches only some of them, and
 * then polls up to 120 times at 500 ms intervals, about 60 seconds, until the sweep's effect
 * shows. It then asserts which objects were changed and which were left alone. The private helpers
 * create titled documents and named custom objects, and they fetch fresh copies to read
 * SweepEndDate and CmRetentionDate. They report existence by turning only an object-not-found
 * error into false. The transcription test instead polls a request's LastFailureReason.
 */
package com.fentanix.engine.sweep;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Delete;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.PutContentRequest;
import com.fentanix.engine.EngineWorld;
import com.fentanix.engine.email.EmailQueueSweepTest;

import host.Host;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * Sweeps run by the SweepDispatcher on objects made through the connector: a custom sweep job
 * whose JavaScript action deletes what its filter names; a disposal policy, whose
 * policy-controlled sweep disposes of the objects its filter names once their retention has
 * passed; a retention update job, which retains what its filter names until a date.
 */
public class SweepJobsTest {

  @Test
  public void aCustomSweepJobDeletesTheDocumentsItsFilterNames() throws Exception {
    EngineWorld w = EngineWorld.get();
    // Only the two titles starting with "Sweep job old" match the job's LIKE filter; the third
    // document is the control that must survive.
    Id named1 = document(w, "Sweep job old 1"), named2 = document(w, "Sweep job old 2"), other = document(w, "Sweep job keep");
    EngineObjectImpl action = w.newObject("CmSweepAction");
    action.getProperties().putValue("DisplayName", "Delete");
    action.getProperties().putValue("ProgId", "JavaScript");
    // The policy entry point delegates to onSweep, which deletes each target, saves it without
    // refresh and records a PROCESSED outcome.
    action.getProperties().putValue("ScriptText", "function getRequiredProperties() { return null; }\n"
        + "function onPolicySweep(sweep, policy, items) { onSweep(sweep, items); }\n"
        + "function onSweep(sweep, items) {\n"
        + "  for (var i = 0; i < items.length; i++) {\n"
        + "    items[i].getTarget().delete();\n"
        + "    items[i].getTarget().save(Packages.com.fentanix.api.constants.RefreshMode.NO_REFRESH);\n"
        + "    items[i].setOutcome(Packages.com.fentanix.api.engine.SweepItemOutcome.PROCESSED, 'deleted');\n"
        + "  }\n}\n");
    // The job refers to this action by its object id, so the action is saved before the job.
    EngineWorld.save(w.admin, action);
    EngineObjectImpl job = w.newObject("CmCustomSweepJob");
    job.getProperties().putValue("DisplayName", "Delete old");
    job.getProperties().putObjectValue("SweepTarget", w.object("DocumentClassDefinition", Constants.Class_Document));
    job.getProperties().putValue("FilterExpression", "DocumentTitle LIKE 'Sweep job old%'");
    job.getProperties().putObjectValue("SweepAction", w.object("CmSweepAction", action.getObjectId()));
    job.getProperties().putValue("IsEnabled", Boolean.TRUE);
    EngineWorld.save(w.admin, job);

    // A set SweepEndDate is taken as the end of the run; the deletions are checked only after it
    // appears.
    for (int i = 0; i < 120 && endDate(w, job.getObjectId()) == null; i++)
      Thread.sleep(500);
    assertNotNull(endDate(w, job.getObjectId()));
    assertFalse(exists(w, "Document", named1));
    assertFalse(exists(w, "Document", named2));
    assertTrue(exists(w, "Document", other));
  }

  @Test
  public void aDisposalPolicyDisposesOfWhatItNamesOnceItsRetentionHasPassed() throws Exception {
    EngineWorld w = EngineWorld.get();
    // 86400000 ms is one day, so this retention ended a day ago, while the third object's
    // retention runs until a day from now.
    Id expired = customObject(w, "Disposal old 1", new Date(System.currentTimeMillis() - 86400000L));
    Id unretained = customObject(w, "Disposal old 2", null);
    Id retained = customObject(w, "Disposal old 3", new Date(System.currentTimeMillis() + 86400000L));
    Id other = customObject(w, "Disposal keep", null);
    EngineObjectImpl policy = w.newObject("CmDisposalPolicy");
    policy.getProperties().putValue("DisplayName", "Dispose old");
    policy.getProperties().putObjectValue("SweepTarget", w.object("ReplicableClassDefinition", Constants.Class_CustomObject));
    policy.getProperties().putValue("FilterExpression", "Name LIKE 'Disposal old%'");
    policy.getProperties().putValue("IsEnabled", Boolean.TRUE);
    EngineWorld.save(w.admin, policy);

    // Polls only on the object with no retention date. Once it is gone, the expired one must be
    // gone too, and the one still retained, plus the one outside the filter, must remain.
    for (int i = 0; i < 120 && exists(w, "CustomObject", unretained); i++)
      Thread.sleep(500);
    assertFalse(exists(w, "CustomObject", expired));
    assertFalse(exists(w, "CustomObject", unretained));
    assertTrue(exists(w, "CustomObject", retained));
    assertTrue(exists(w, "CustomObject", other));
  }

  @Test
  public void aRetentionUpdateJobRetainsWhatItsFilterNames() throws Exception {
    EngineWorld w = EngineWorld.get();
    Id contract = customObject(w, "Retention contract", null), letter = customObject(w, "Retention letter", null);
    // 365 days from now in milliseconds; the long literal keeps the product from overflowing int.
    Date until = new Date(System.currentTimeMillis() + 365L * 86400000L);
    EngineObjectImpl job = w.newObject("CmRetentionUpdateJob");
    job.getProperties().putValue("DisplayName", "Retain contracts");
    job.getProperties().putObjectValue("SweepTarget", w.object("ReplicableClassDefinition", Constants.Class_CustomObject));
    job.getProperties().putValue("FilterExpression", "Name LIKE 'Retention contract%'");
    job.getProperties().putValue("SpecificRetentionDate", until);
    job.getProperties().putValue("IsEnabled", Boolean.TRUE);
    EngineWorld.save(w.admin, job);

    for (int i = 0; i < 120 && retention(w, contract) == null; i++)
      Thread.sleep(500);
    // Compared in whole seconds, so any millisecond difference between the date set and the date
    // read back is ignored.
    assertEquals(until.getTime() / 1000, retention(w, contract).getTime() / 1000);
    // The letter is outside the filter, so it gets no retention date.
    assertNull(retention(w, letter));
    EngineObjectImpl delete = w.object("CustomObject", contract);
    // A delete of the object the job just retained must be refused with the retention-specific
    // code.
    delete.addPendingAction(new Delete());
    assertEquals(ExceptionCode.PERSIST_RETENTION_DELETE_PREVENTED,
        assertThrows(EngineRuntimeException.class, () -> EngineWorld.save(w.admin, delete)).getExceptionCode());
  }

  @Test
  public void aTranscriptionRequestIsHandedToTheConversionActionThatProducesItsSettings() throws Exception {
    EngineWorld w = EngineWorld.get();
    // Installs the add-on by id through the email sweep test's helper before creating its classes'
    // objects.
    EmailQueueSweepTest.install(w, new Id("{BF758820-BC8F-3177-819E-C00EE0A18123}")); // Rich Media Transcription
    EngineObjectImpl settings = w.newObject("RmsTranscriptionSettings");
    EngineObjectImpl action = w.newObject("CmContentConversionAction");
    action.getProperties().putValue("DisplayName", "Speech to text");
    action.getProperties().putValue("ProgId", "speech.SpeechToTextHandler");
    action.getProperties().putObjectValue("CmOutputConversion", w.object("ClassDefinition", new Id("{2CC5217E-AEF5-32A2-B123-B7E2F9867B6C}")));
    action.getProperties().putValue("IsEnabled", Boolean.TRUE);
    EngineObjectImpl doc = w.newObject("Document");
    // Uploads 100 zero bytes through the request broker; the returned continuation value becomes
    // the ContentTransfer's Content.
    String cookie = Host.call(w.admin, c -> c.getRequestBroker().putContent(new ClientCallContext(), new PutContentRequest[] {
        new PutContentRequest(doc.getObjectReference(), true, null, null, "talk.wav",
            new ByteArrayInputStream(new byte[100]), true, null, null) })[0].getContinueFrom());
    EngineObjectImpl ct = ObjectFactory.getDependentInstance(null, "ContentTransfer", null, null, null, null);
    ct.getProperties().putValue("Content", cookie);
    ct.getProperties().putValue("ContentType", "audio/wav");
    SubListImpl elements = new SubListImpl(EngineObjectImpl.class);
    elements.add(ct);
    doc.getProperties().putObjectValue("ContentElements", elements);
    doc.addPendingAction(new Checkin(null, null));
    // Settings, action and document are saved together before the request, which refers to the
    // settings and document by id.
    EngineWorld.save(w.admin, settings, action, doc);
    EngineObjectImpl request = w.newObject("RmsTranscriptionRequest");
    request.getProperties().putObjectValue("RmsInputDocument", w.object("Document", doc.getObjectId()));
    request.getProperties().putValue("RmsElementSequenceNumber", Integer.valueOf(0));
    request.getProperties().putObjectValue("RmsTranscriptionSettings", w.object("RmsTranscriptionSettings", settings.getObjectId()));
    EngineWorld.save(w.admin, request);

    String reason = null;
    // Polls until a failure reason is recorded, for up to about 60 seconds.
    for (int i = 0; i < 120 && reason == null; i++) {
      Thread.sleep(500);
      reason = EngineWorld.fetch(w.admin, request.getObjectReference(), null).getProperties().getStringValue("LastFailureReason");
    }
    // the handler's conversion failure, with what the conversion handler was given: the action's class, the settings' output type
    assertTrue(reason.startsWith("An error occurred during transcript conversion of document " + doc.getObjectId() + " content element sequence number 0"), reason);
    // The reason must also name the action's ProgId and end with the settings' output type.
    assertTrue(reason.contains(" speech.SpeechToTextHandler ") && reason.endsWith(" text/plain]"), reason);
  }

  /**
   * Fetches a fresh copy each time so polling sees the sweep's change; returns null while no
   * retention date is set.
   */
  private static Date retention(EngineWorld w, Id id) throws Exception {
    return EngineWorld.fetch(w.admin, w.object("CustomObject", id).getObjectReference(), null)
        .getProperties().getDateTimeValue("CmRetentionDate");
  }

  /**
   * Creates and checks in a titled document with no content, returning its id.
   */
  private static Id document(EngineWorld w, String title) throws Exception {
    EngineObjectImpl d = w.newObject("Document");
    d.getProperties().putValue("DocumentTitle", title);
    d.addPendingAction(new Checkin(null, null));
    EngineWorld.save(w.admin, d);
    return d.getObjectId();
  }

  /**
   * A null retention leaves CmRetentionDate unset rather than writing null.
   */
  private static Id customObject(EngineWorld w, String name, Date retention) throws Exception {
    EngineObjectImpl o = w.newObject("CustomObject");
    o.getProperties().putValue("Name", name);
    if (retention != null)
      o.getProperties().putValue("CmRetentionDate", retention);
    EngineWorld.save(w.admin, o);
    return o.getObjectId();
  }

  /**
   * Null until the job's run has recorded its end date.
   */
  private static Date endDate(EngineWorld w, Id job) throws Exception {
    return EngineWorld.fetch(w.admin, w.object("CmCustomSweepJob", job).getObjectReference(), null)
        .getProperties().getDateTimeValue("SweepEndDate");
  }

  /**
   * Any engine error other than object-not-found is rethrown, so a failing fetch is not mistaken
   * for a deleted object.
   */
  private static boolean exists(EngineWorld w, String className, Id id) throws Exception {
    try {
      EngineWorld.fetch(w.admin, w.object(className, id).getObjectReference(), null);
      return true;
    } catch (EngineRuntimeException e) {
      if (e.getExceptionCode() != ExceptionCode.E_OBJECT_NOT_FOUND)
        throw e;
      return false;
    }
  }
}
