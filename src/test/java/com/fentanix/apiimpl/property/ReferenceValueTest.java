package com.fentanix.apiimpl.property;

import static org.junit.jupiter.api.Assertions.*;

import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.RepositoryIdentity;

import org.junit.jupiter.api.Test;

/**
 * An object made from a reference value of a property (as a search returns object values beyond
 * its recursion) fetches itself when a property it lacks is read: the sweep framework reads
 * sweep.get_SweepTarget().get_SymbolicName(). Outside a server call that fetch has no session, so
 * here it shows as the connection's error rather than "property not in cache"; an object made
 * any other way still answers "not in cache".
 */
public class ReferenceValueTest {

  private static final GlobalIdentity OS = new GlobalIdentity("ObjectStore", Id.createId());

  @Test
  public void aReferenceValueIsFetchedWhenAPropertyItLacksIsRead() {
    PropertiesImpl sweep = new PropertiesImpl();
    sweep.putObjectValue("SweepTarget", new RepositoryIdentity("ClassDefinition", OS, Id.createId()));
    ClassDefinition target = (ClassDefinition) sweep.getEngineObjectValue("SweepTarget");
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class, target::get_SymbolicName);
    assertSame(ExceptionCode.API_UNABLE_TO_USE_CONNECTION, e.getExceptionCode());
  }

  @Test
  public void anObjectMadeOtherwiseAnswersNotInCache() {
    ClassDefinition made = (ClassDefinition) ObjectFactory.getInstance(
        new RepositoryIdentity("ClassDefinition", OS, Id.createId()), null, (ConnectionImpl) null);
    EngineRuntimeException e = assertThrows(EngineRuntimeException.class, made::get_SymbolicName);
    assertSame(ExceptionCode.API_PROPERTY_NOT_IN_CACHE, e.getExceptionCode());
  }
}
