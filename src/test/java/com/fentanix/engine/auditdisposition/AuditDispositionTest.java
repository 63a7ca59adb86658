/*
 * Checks audit disposition end to end on the shared EngineWorld. It turns auditing on for the
 * store and adds an enabled creation-event audit definition to the custom object class. It then
 * creates two custom objects and confirms that both have creation entries. Next it saves an
 * enabled policy whose rule matches only one of them and lowers the domain's disposition wait
 * interval. Finally it polls the CreationEvent rows until that one entry is gone, then checks that
 * the other entry remains.
 */
package com.fentanix.engine.auditdisposition;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.SearchMode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.query.ObjectStoreScope;
import com.fentanix.apiimpl.query.RepositorySearch;
import com.fentanix.apiimpl.transport.ClientCallContext;
import com.fentanix.apiimpl.transport.SearchRequest;
import com.fentanix.engine.EngineWorld;

import host.Host;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Audit disposition: with auditing on for the creation of custom objects, an audit disposition
 * policy has the AuditDisposition task delete the audit entries its rule names; the others stay.
 */
public class AuditDispositionTest {

  @Test
  public void thePolicyDeletesTheAuditEntriesItsRuleNames() throws Exception {
    EngineWorld w = EngineWorld.get();
    EngineObjectImpl store = ObjectFactory.getInstance(w.objectStore, null, null);
    // The store's audit level is saved before any audited object is created below.
    store.getProperties().putValue("AuditLevel", Integer.valueOf(1));
    EngineWorld.save(w.admin, store);
    // The definition audits successes only, for the CreationEvent class; it reaches the
    // CustomObject class definition inside a SubListImpl saved at the class definition's
    // AuditDefinitions.
    EngineObjectImpl definition = ObjectFactory.getDependentInstance(null, "AuditDefinition", null, null, null, null);
    definition.getProperties().putObjectValue("EventClass", w.object("ClassDefinition", Constants.Class_CreationEvent));
    definition.getProperties().putValue("AuditSuccess", Boolean.TRUE);
    definition.getProperties().putValue("AuditFailure", Boolean.FALSE);
    definition.getProperties().putValue("IsEnabled", Boolean.TRUE);
    SubListImpl definitions = new SubListImpl(EngineObjectImpl.class);
    definitions.add(definition);
    EngineObjectImpl cd = w.object("ReplicableClassDefinition", Constants.Class_CustomObject);
    cd.getProperties().putObjectValue("AuditDefinitions", definitions);
    EngineWorld.save(w.admin, cd);
    // Both objects are created after the definition is saved, so each must already have a creation
    // entry.
    Id temp = customObject(w, "Audit temp"), keep = customObject(w, "Audit keep");
    assertTrue(audited(w).contains(temp));
    assertTrue(audited(w).contains(keep));

    EngineObjectImpl policy = w.newObject("CmAuditDispositionPolicy");
    policy.getProperties().putValue("DisplayName", "Dispose temp");
    // The rule compares SourceObjectId with temp's id string, so keep's entry does not match it.
    policy.getProperties().putValue("DispositionRule", "SourceObjectId = " + temp);
    policy.getProperties().putValue("CompletionWaitInterval", Integer.valueOf(0));
    policy.getProperties().putValue("IsEnabled", Boolean.TRUE);
    EngineWorld.save(w.admin, policy);
    // the task looks every 2 seconds (and the change of the domain's configuration wakes it)
    PropertyFilter f = new PropertyFilter();
    // Fetches only the configuration list and the two properties the loop below reads and
    // rewrites.
    f.addIncludeProperty(1, null, null, "SubsystemConfigurations Id AuditDispositionWaitInterval", null);
    EngineObjectImpl domain = EngineWorld.fetch(w.admin, EngineWorld.domain().getObjectReference(), f);
    List configs = (List) domain.getProperties().getObjectValue("SubsystemConfigurations");
    // The fetched list is edited in place: only the CmAuditingConfiguration entry changes, and the
    // others are sent back as they were fetched.
    for (Iterator it = configs.iterator(); it.hasNext();) {
      EngineObjectImpl c = (EngineObjectImpl) it.next();
      if (c.getClassName().equals("CmAuditingConfiguration"))
        c.getProperties().putValue("AuditDispositionWaitInterval", Integer.valueOf(2));
    }
    // A fresh domain instance, so the save sends only SubsystemConfigurations, carrying the whole
    // edited list.
    EngineObjectImpl change = EngineWorld.domain();
    change.getProperties().putObjectValue("SubsystemConfigurations", configs);
    EngineWorld.save(w.admin, change);

    // Polls at most 120 times at 500 ms, about 60 s, and stops early once temp's entry is gone; if
    // time runs out, the assertion below fails.
    for (int i = 0; i < 120 && audited(w).contains(temp); i++)
      Thread.sleep(500);
    assertFalse(audited(w).contains(temp));
    assertTrue(audited(w).contains(keep));
  }

  /**
   * The id is set by newObject before the save, so it can be read back afterwards.
   */
  private static Id customObject(EngineWorld w, String name) throws Exception {
    EngineObjectImpl o = w.newObject("CustomObject");
    o.getProperties().putValue("Name", name);
    EngineWorld.save(w.admin, o);
    return o.getObjectId();
  }

  /** The source object ids of the creation audit entries. */
  private static Set<Id> audited(EngineWorld w) throws Exception {
    // Runs as the administrator: a ROWS search over the object store for every CreationEvent row,
    // collected into a new set on each call, so every check sees the current entries.
    return Host.call(w.admin, c -> {
      Set<Id> ids = new HashSet<Id>();
      for (Iterator it = c.getRequestBroker().executeSearch(new ClientCallContext(), new SearchRequest(
          new RepositorySearch("SELECT SourceObjectId FROM CreationEvent", null), new ObjectStoreScope(w.objectStore),
          SearchMode.ROWS, null, null, null)).getEngineSet().iterator(); it.hasNext();)
        ids.add(((RepositoryRow) it.next()).getProperties().getIdValue("SourceObjectId"));
      return ids;
    });
  }
}
