package com.fentanix.engine.util;

import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.Create;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.action.Recover;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.CmRecoveryItem;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.EngineObjectUtil;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ObjectRequest;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Factory to create EngineObjectImpl based objects. Takes the connection and domain from the
 * current call context.
 * 
 */
public class EngineObjectFactory {
  /**
   * Creates an instance of a CmContext base object.
   * 
   * @param className
   *          Symbolic class name of the object to be created.
   * @param name
   *          Name of the object to be created.
   * @return an EngineObjectImpl instance
   */
  public static EngineObjectImpl getInstance(String className, String name) {
    // A null reference makes the class lookup use the static object store cache.
    String[] superClasses = getSuperClassNames((ObjectReferenceBase) null, className);
    ServerCallContext scc = CallState.getCallContext();
    return ObjectFactory.getInstance(scc.getConnection(), className, superClasses, name,
        scc.getDomain());
  }

  /**
   * Creates an instance of a CmContext base object.
   * 
   * @param className
   *          Symbolic class name of the object to be created.
   * @param id
   *          Object id of the object to be created.
   * @return an EngineObjectImpl instance
   */
  public static EngineObjectImpl getInstance(String className, Id id) {
    String[] superClasses = getSuperClassNames((ObjectReferenceBase) null, className);
    ServerCallContext scc = CallState.getCallContext();
    return ObjectFactory.getInstance(scc.getConnection(), className, superClasses, id,
        scc.getDomain());
  }

  /**
   * Creates an instance of an object in the given object store.
   * 
   * @param className
   *          Symbolic class name of the object to be created.
   * @param id
   *          Object id of the object to be created.
   * @param os
   *          The object store of the object.
   * @return an EngineObjectImpl instance
   */
  public static EngineObjectImpl getInstance(String className, Id id, ObjectStoreImpl os) {
    // With true, an object store reference still resolves that store's own cache, not the static
    // cache.
    String[] superClasses = getSuperClassNames(os.getObjectReference(),
        className, true);
    return ObjectFactory.getInstance(os, className, superClasses, id);
  }

  /**
   * Creates an instance of a new object in the given object store, using a repository reference
   * built from the class name, the object store reference and the id.
   * 
   * @param className
   *          Symbolic class name of the object to be created.
   * @param os
   *          The object store of the object.
   * @param id
   *          Object id of the object to be created.
   * @param createAction
   * @return an EngineObjectImpl instance
   */
  public static EngineObjectImpl createInstance(String className, ObjectStoreImpl os, Id id,
      Create createAction) {
    String[] superClasses = getSuperClassNames(os.getObjectReference(),
        className, true);
    // The new object gets a repository reference built from the class name, the store identity and
    // the id.
    ObjectReferenceBase or = ObjectFactory.getRepositoryReference(className,
        (GlobalIdentity) os.getObjectReference(), id);
    return ObjectFactory.createInstance(or, superClasses, os.getConnection(),
        createAction);
  }

  /**
   * Creates an instance for a dependent object
   * 
   * @param childClass
   * @param parent
   * @param propertyName
   */
  public static EngineObjectImpl getDependentInstance(String childClass, EngineObjectImpl parent,
      String propertyName, Integer index) {
    // The parent's reference selects the cache. An object store reference as parent falls back to
    // the static cache.
    String[] superClasses = getSuperClassNames(parent.getObjectReference(),
        childClass);
    ServerCallContext scc = CallState.getCallContext();
    return ObjectFactory.getDependentInstance(scc.getConnection(),
        childClass, superClasses, parent.getObjectReference(),
        propertyName, index);
  }

  /**
   * Creates an instance for a dependent object
   * 
   * @param childClass
   * @param parent
   * @param propertyName
   */
  public static EngineObjectImpl getDependentInstance(String childClass, ObjectReferenceBase parent,
      String propertyName, Integer index) {
    String[] superClasses = getSuperClassNames(parent, childClass);
    ServerCallContext scc = CallState.getCallContext();
    return ObjectFactory.getDependentInstance(scc.getConnection(), childClass, superClasses,
        parent, propertyName, index);
  }

  /**
   * Creates an instance for the object reference of the request.
   * 
   * @param objectRequest
   *          The request holding the object reference.
   * @return new object instance.
   */
  public static EngineObjectImpl getInstance(
      ObjectRequest objectRequest) {
    return getInstance(objectRequest.getObjectReference());
  }

  /**
   * Creates an instance of the requested EngineObject with the supplied object reference.
   * 
   * @param objectRef
   *          The ObjectReference of the requested Object
   * @return the new EngineObjectImpl
   */
  public static EngineObjectImpl getInstance(ObjectReferenceBase objectRef) {
    String className = objectRef.getClassIdentity();
    String[] superClasses = getSuperClassNames(objectRef, className);
    ServerCallContext scc = CallState.getCallContext();
    return ObjectFactory.getInstance(objectRef, superClasses, scc.getConnection());
  }

  /**
   * Get an instance of a persistable CmContext.
   * 
   * @param objectRef
   *          The ObjectReference of the requested Object
   * @param objectStoreId
   *          The identity of the Object Store
   * @param ci
   *          The ClassInfo of the requested class
   * @return The instance of the requested EngineObjectImpl
   */
  public static EngineObjectImpl getInstance(ObjectReferenceBase objectRef, Id objectStoreId,
      ClassInfo ci) {
    ObjectStoreCache osc = null;
    // A null or zero store id means the class is looked up in the static cache.
    if (objectStoreId == null || objectStoreId.equals(Id.ZERO_ID)) {
      osc = ObjectStoreCache.getStaticObjectStoreCache();
    }
    else {
      osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
    }
    String[] superClasses = getSuperClassNames(ci, osc);
    ServerCallContext scc = CallState.getCallContext();
    return ObjectFactory.getInstance(objectRef, superClasses, scc.getConnection());
  }

  /**
   * Creates an object instance from a ChangeRequest.
   * 
   * Note: This method is not thread safe and should only be called in a situation where one
   * ChangeRequest is only being processed by one thread.
   * 
   * @param changeRequest
   *          The ChangeRequest
   * @return The instance of the requested EngineObjectImpl
   */
  public static EngineObjectImpl getInstance(ChangeRequest changeRequest) {
    return getInstance(changeRequest, false);
  }

  /**
   * Creates an object instance from a ChangeRequest. If the cloneProperties parameter is "true",
   * then we're going to clone all of the Property objects and the internal members of the
   * ChangeRequest. If that parameter is "false", then we're going to use the same references as
   * the ChangeRequest uses.
   * 
   * @param changeRequest
   * @param cloneProperties
   * @return an EngineObjectImpl instance
   */
  public static EngineObjectImpl getInstance(ChangeRequest changeRequest, boolean cloneProperties) {
    Create ca = getCreatePendingAction(changeRequest);
    // The class of the first Create action takes precedence over the class identity of the
    // reference.
    String className = (ca != null) ? ca.getClassId() : changeRequest.getObjectReference()
        .getClassIdentity();
    
    String[] superClasses = getSuperClassNames(changeRequest.getObjectReference(), className);
    ServerCallContext scc = CallState.getCallContext();
    
    EngineObjectImpl engineObject = ObjectFactory.getInstance(
        changeRequest.getObjectReference(), superClasses, scc.getConnection());
    
    PropertiesImpl props = null;
    if (changeRequest.getProperties() != null) {
      props = new PropertiesImpl();
      Iterator iter = changeRequest.getProperties().iterator();
      while (iter.hasNext()) {
        // Without cloning, the object and the change request share the same Property instances, so
        // a change made through one is seen by the other.
        if (cloneProperties) {
          props.put((Property)
              ((PropertyImpl) iter.next()).clone());
        }
        else {
          props.put((Property) iter.next());
        }
      }
    }
    // Passing true leaves the dirty state set by setProperties unchanged.
    initialize(engineObject, props, true, changeRequest.getUpdateSequenceNumber());

    if (changeRequest.getInternalMembers() != null) {
      if (cloneProperties) {
        // This is a shallow HashMap clone: the map is new but its values are shared.
        engineObject.setInternalMembers((HashMap) changeRequest.getInternalMembers().clone());
      }
      else {
        engineObject.setInternalMembers(changeRequest.getInternalMembers());
      }
    }

    PendingAction[] actions = changeRequest.getPendingActions();

    // A recovery item turns each Checkout into a Recover with the same reservation properties.
    if ((engineObject instanceof CmRecoveryItem) && (actions != null)) {
      for (int i = 0; i < actions.length; i++) {
        PendingAction action = actions[i];
        
        if (action instanceof Checkout) {
          PendingAction newAction = new Recover(((Checkout) action).getReservationProperties());
          actions[i] = newAction;
        }
      }
    }

    // actions may be null when the request has no pending actions.
    engineObject.addPendingActions(actions);

    return engineObject;
  }

  /**
   * Initialize the object from a PropertiesImpl object, set the dirty flag to false and sets the
   * update sequence number based on the updateSequenceNumber flag.
   * 
   * @param engineObject
   * @param props
   * @param updateSequenceNumber
   */
  public static void initialize(EngineObjectImpl engineObject, PropertiesImpl props,
      Integer updateSequenceNumber) {
    initialize(engineObject, props, Boolean.FALSE, updateSequenceNumber);
  }

  /**
   * Initialize the object from a PropertiesImpl object, and use the propDirtyFlag to determine if
   * the object is to be marked as not dirty. The updateSequenceNumber is used to set the USN and
   * is optional.
   * 
   * @param engineObject
   * @param props
   * @param propDirtyFlag
   * @param updateSequenceNumber
   */
  public static void initialize(EngineObjectImpl engineObject, PropertiesImpl props,
      Boolean propDirtyFlag, Integer updateSequenceNumber) {
    if (props != null) {
      engineObject.setProperties(props);
      // setDirty is called only for an explicit FALSE. Null or TRUE keeps whatever setProperties
      // left.
      if (propDirtyFlag != null && !propDirtyFlag.booleanValue()) {
        engineObject.setDirty(propDirtyFlag);
      }
    }

    // A null update sequence number leaves the object's current value.
    if (updateSequenceNumber != null) {
      engineObject.setUpdateSequenceNumber(updateSequenceNumber);
    }
  }

  /**
   * Resolves the ObjectStore Id from the object store identity of the object reference
   * 
   * @param objectReference
   *          Reference holding the object store identity
   * @return the resolved Id for the ObjectStore, or null if the reference has no object store
   *         identity
   */
  public static Id getObjectStoreId(ObjectReferenceBase objectReference) {
    String osIdOrName = objectReference.getObjectStoreIdentity();

    // A reference without an object store identity gives a null id.
    if (osIdOrName != null) {
      return GCDHelper.findMatchingObjectStoreId(osIdOrName);
    }

    return null;
  }

  private static ObjectStoreCache getObjectStoreCacheFromReference(
      ObjectReferenceBase objectRef, boolean honorObjectStoreReference) {

    // An object store reference is looked up in the static cache unless honorObjectStoreReference
    // is true.
    if (objectRef == null || (objectRef.isObjectStoreReference() && !honorObjectStoreReference)) {
      return ObjectStoreCache.getStaticObjectStoreCache();
    }
    else {
      return ObjectStoreCache.getObjectStoreCache(getObjectStoreId(objectRef));
    }
  }

  /**
   * Helper method to get the list of super class names.
   * 
   * @param objectRef
   * @param overRideClass
   * @return
   */
  private static String[] getSuperClassNames(ObjectReferenceBase objectRef, String overRideClass) {
    return getSuperClassNames(objectRef, overRideClass, false);
  }

  private static String[] getSuperClassNames(ObjectReferenceBase objectRef, String overRideClass,
      boolean honorObjectStoreReference) {
    // objectRef may be null only when overRideClass is given. Otherwise its class identity is
    // read.
    String className = (overRideClass != null) ? overRideClass
        : objectRef.getClassIdentity();
    ObjectStoreCache osc = getObjectStoreCacheFromReference(objectRef,
        honorObjectStoreReference);

    ClassInfo ci = osc.getClassInfo(className);

    return getSuperClassNames(ci, osc);
  }

  /**
   * @param ci
   * @param osc
   * @return
   */
  private static String[] getSuperClassNames(ClassInfo ci, ObjectStoreCache osc) {
    // to handle downlevel adapters, we need to determine if this class
    // was added in a release after the current downlevel session
    String[] superClasses = osc.getSuperClassNames(ci);
    // The last superclass entry is checked, or the class itself when the array is empty.
    int cSuperClasses = superClasses.length;

    String downlevelCheckClass = ci.getSymbolicClassName();
    if (cSuperClasses > 0) {
      downlevelCheckClass = superClasses[cSuperClasses - 1];
    }

    String addSuperClass = getSuperClassOfNotSupportedByDownlevelClass(downlevelCheckClass, osc);

    // if additional super class,
    // add new entry to the super class array
    if (addSuperClass != null) {
      // A new array is built and the cached one is left untouched. For example, ["A","B"] plus "C"
      // gives ["A","B","C"].
      String[] newSuperClasses = new String[cSuperClasses + 1];
      for (int i = 0; i < cSuperClasses; i++) {
        newSuperClasses[i] = superClasses[i];
      }
      newSuperClasses[cSuperClasses] = addSuperClass;

      return newSuperClasses;
    }

    return superClasses;
  }

  /**
   * Locate the create pending action in the change request.
   * 
   * @param changeRequest
   * @return create pending action, or null if not found
   */
  private static Create getCreatePendingAction(ChangeRequest changeRequest) {
    PendingAction[] pendingActions = changeRequest.getPendingActions();
    if (pendingActions != null) {
      // Only the first Create in the array is returned.
      for (int lp = 0; lp < pendingActions.length; lp++) {
        if (pendingActions[lp] instanceof com.fentanix.api.action.Create) {
          return (Create) pendingActions[lp];
        }
      }
    }
    return null;
  }

  /**
   * To handle downlevel adapters, we need to determine if this class was added in a release after
   * the current downlevel session.
   * 
   * @param className
   *          The class to get info for.
   * @return symbolic name of the super class if the class is recent, null otherwise
   */
  private static String getSuperClassOfNotSupportedByDownlevelClass(String className,
      ObjectStoreCache osc) {
    // For a recently added class, the name of its direct superclass is returned instead. Both
    // class lookups are expected to succeed.
    if (EngineObjectUtil.isRecentlyAddedClass(className)) {
      ClassInfo ci = osc.getClassInfoNoError(className);
      ci = osc.getClassInfoNoError(ci.getSuperClassId());
      return ci.getSymbolicClassName();
    }
    return null;
  }
}
