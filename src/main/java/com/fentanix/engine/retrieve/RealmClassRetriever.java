/*
 * Serves realm objects from the SecurityProvider rather than from a database query. getObject
 * gives the realm of the current user's principal id for the MyRealm property, or whenever no
 * object identifier is passed, and otherwise looks the realm up by identifier.
 * getObjectEnumeration serves two realm lists from the provider and hands every other enumeration
 * to the superclass, which keeps the usual database-backed path.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.SecurityProvider;

public class RealmClassRetriever extends BaseNonRepositoryRetriever
{
  protected EngineObjectImpl getObject(int recLevel, Id objectId, String objectIdentifier, ClassInfo parentClass, PropertyInfo parentPropInfo, PropertyFilter selectFilter, PropertyFilter loadFilter)
  {
    // Counted before either lookup, so both return paths record the retrieval.
    this.recordObjectRetrieval();
    // A null identifier alone picks this branch even when parentPropInfo names some other
    // property, so such a call gets the caller's own realm.
    if ((parentPropInfo != null && "MyRealm".equals(parentPropInfo.getSymbolicPropertyName())) || objectIdentifier == null)
    {
      EngineObjectImpl myRealm = (EngineObjectImpl) SecurityProvider.getRealmByPrincipalId(CallState.getCallContext().getSecurityContext().getCurrentUserSid());
      return myRealm;
    }
    
    // The identifier is passed to the provider as given; no property filter is applied to the
    // returned realm.
    EngineObjectImpl realm = (EngineObjectImpl) SecurityProvider.getRealm(objectIdentifier);
    return realm;
  }

  public IndependentObjectSet getObjectEnumeration(int recLevel, Id parentObjectId, String parentObjectNameOrPath, ClassInfo parentClassInfo, PropertyInfo parentPropInfo, int numberOfObjects, String sortOrder, PropertyFilter includeFilter)
  {
    // AllRealms on EntireNetwork and Realms on Domain are answered by the SecurityProvider; every
    // other enumeration goes to the superclass.
    if ((parentClassInfo.getClassId().equals(Constants.Class_EntireNetwork) && parentPropInfo.getPrimaryId().equals(Constants.Prop_AllRealms))
        || (parentClassInfo.getSymbolicClassName().equals("Domain") && parentPropInfo.getSymbolicPropertyName().equals("Realms")))
      return SecurityProvider.getAllRealms();
    else
      return super.getObjectEnumeration(recLevel, parentObjectId, parentObjectNameOrPath, parentClassInfo, parentPropInfo, numberOfObjects, sortOrder, includeFilter);
  }
}
