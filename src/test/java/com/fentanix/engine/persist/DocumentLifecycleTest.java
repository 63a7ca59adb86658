/*
 * Builds a lifecycle in three saves: a script action, then a policy that holds two dependent
 * states and a reference to the action, then a document given the policy. changeState sends a
 * ChangeState action through a save, and fetch rereads only the title and state, so each assertion
 * sees the stored result. The script's promote handler appends to the title, so the title shows
 * that the action ran.
 */
package com.fentanix.engine.persist;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.action.ChangeState;
import com.fentanix.api.action.Checkin;
import com.fentanix.api.constants.LifecycleChangeFlags;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.engine.EngineWorld;

import org.junit.jupiter.api.Test;

/**
 * A document lifecycle as an administrator sets it up through the connector: a policy with two
 * states and a lifecycle action (a script handler) that notes each promotion in the document's
 * title; a document given the policy is promoted through executeChanges (ChangeState) and refused
 * a promotion past the last state.
 */
public class DocumentLifecycleTest {

  @Test
  public void aPromotionMovesTheDocumentToTheNextStateAndRunsTheLifecycleAction() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl action = w.newObject("DocumentLifecycleAction");
    action.getProperties().putValue("DisplayName", "Lifecycle note");
    action.getProperties().putValue("ProgId", "JavaScript");
    // Every lifecycle event gets a handler. Promote and demote append a word and the current state
    // to the title, so promoting "Plan" to Approved gives "Plan promoted to Approved".
    action.getProperties().putValue("ScriptText", "function note(doc, what) {\n"
        + "  doc.getProperties().putValue('DocumentTitle', doc.getProperties().getStringValue('DocumentTitle') + ' ' + what + ' '"
        + " + doc.getProperties().getStringValue('CurrentState'));\n}\n"
        + "function OnDocument_Promote(doc, dlp) { note(doc, 'promoted to'); }\n"
        + "function OnDocument_Demote(doc, dlp) { note(doc, 'demoted to'); }\n"
        + "function OnDocument_SetException(doc, dlp) {}\nfunction OnDocument_ClearException(doc, dlp) {}\n"
        + "function OnDocument_ResetLifecycle(doc, dlp) {}\n");
    action.getProperties().putValue("IsEnabled", Boolean.TRUE);
    EngineWorld.save(w.admin, action);

    // The list order sets the state order: Draft is the starting state and Approved the one after
    // it.
    SubListImpl states = new SubListImpl(EngineObjectImpl.class);
    for (String name : new String[] { "Draft", "Approved" }) {
      EngineObjectImpl state = ObjectFactory.getDependentInstance(null, "DocumentState", null, null, null, null);
      state.getProperties().putValue("StateName", name);
      state.getProperties().putValue("CanBeDemoted", Boolean.TRUE);
      state.getProperties().putValue("ApplyTemplatePermissions", Boolean.FALSE);
      states.add(state);
    }
    EngineObjectImpl policy = w.newObject("DocumentLifecyclePolicy");
    policy.getProperties().putValue("DisplayName", "Approval");
    policy.getProperties().putObjectValue("DocumentLifecycleAction", w.object("DocumentLifecycleAction", action.getObjectId()).getObjectReference());
    policy.getProperties().putObjectValue("DocumentStates", states);
    EngineWorld.save(w.admin, policy);

    EngineObjectImpl doc = w.newObject("Document");
    doc.getProperties().putValue("DocumentTitle", "Plan");
    doc.getProperties().putObjectValue("DocumentLifecyclePolicy", w.object("DocumentLifecyclePolicy", policy.getObjectId()).getObjectReference());
    // Checked in on creation; the first state in the list, Draft, is asserted as its starting
    // state.
    doc.addPendingAction(new Checkin(null, null));
    EngineWorld.save(w.admin, doc);
    assertEquals("Draft", fetch(w, doc.getObjectId()).getProperties().getStringValue("CurrentState"));

    changeState(w, doc.getObjectId(), LifecycleChangeFlags.PROMOTE);
    EngineObjectImpl promoted = fetch(w, doc.getObjectId());
    assertEquals("Approved", promoted.getProperties().getStringValue("CurrentState"));
    assertEquals("Plan promoted to Approved", promoted.getProperties().getStringValue("DocumentTitle"));

    // A second promote from the last state is refused with E_NOT_SUPPORTED and leaves the state as
    // it was.
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class,
        () -> changeState(w, doc.getObjectId(), LifecycleChangeFlags.PROMOTE));
    assertEquals(ExceptionCode.E_NOT_SUPPORTED, e.getExceptionCode());
    assertEquals("Approved", fetch(w, doc.getObjectId()).getProperties().getStringValue("CurrentState"));
  }

  /**
   * Sends the flag as a ChangeState pending action on a fresh document object saved as
   * administrator.
   */
  private static void changeState(EngineWorld w, Id doc, LifecycleChangeFlags flag) throws Exception {
    EngineObjectImpl change = w.object("Document", doc);
    change.addPendingAction(new ChangeState(flag));
    EngineWorld.save(w.admin, change);
  }

  /**
   * Rereads only the title and current state through a new filter.
   */
  private static EngineObjectImpl fetch(EngineWorld w, Id doc) throws Exception {
    PropertyFilter f = new PropertyFilter();
    f.addIncludeProperty(0, null, null, "DocumentTitle CurrentState", null);
    return EngineWorld.fetch(w.admin, w.object("Document", doc).getObjectReference(), f);
  }
}
