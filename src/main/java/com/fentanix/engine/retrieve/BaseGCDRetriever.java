/*
 * Loads configuration objects from the GCD store and turns them into engine objects, one at a time
 * or as a paged enumeration. getObject runs the steps in a fixed order. It loads the GCD object,
 * which sets gcdId. It then settles the actual class and reference, builds and checks security,
 * picks the selected properties and converts them through the subclass's property map. Last, it
 * builds the engine object and applies access bits. getObjectEnumeration gathers entries through
 * getGCDEnumeration, which fetches each one with getObjectById, and adds paging state when a page
 * is full. Subclasses supply the object type and property map and may override the parent type,
 * reflective attribute, collection entries and security descriptor.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.DomainType;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SubSetImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.PropertySetPaging;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.ActiveSecurity;
import com.fentanix.engine.security.AppliedMarkings;
import com.fentanix.engine.security.MarkingState;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseGCDRetriever
  extends BaseNonRepositoryRetriever
{
  private static final Logger logger = Logger.getLogger(BaseGCDRetriever.class, SubSystem.Engine);
  /**
   * Set by loadGCDObject and read by postGCDLoad to build the selected reference, so loadGCDObject
   * must run first.
   */
  protected Id gcdId = null;
  
  public abstract GCDObjectType getObjectType();
  
  /**
   * getObjectEnumeration checks the parent object's OBJECT_TYPE attribute against the id of this
   * type; the default accepts only a domain parent.
   */
  protected GCDObjectType getParentObjectType(ClassInfo parentClassInfo, PropertyInfo parentPropInfo)
  {
    return GCDObjectType.DOMAIN;
  }
  
  /**
   * Maps each symbolic property name to a GCDHelper.GCDProperty; convertToProperties looks up
   * every selected property here, and a missing entry sends it down the generic path with no
   * attribute value.
   */
  public abstract Map getGCDPropertyMap();
  
  /**
   * A null result means getGCDEnumeration keeps every entry even when a parent id is given.
   */
  protected GCDAttributeId getReflectiveAttribute(ClassInfo parentClassInfo, PropertyInfo parentPropInfo)
  {
    return null;
  }
  
  /**
   * Resolution order: a parent reference replaces objectId, then the id is looked up, then the
   * name or path of this retriever's object type; with neither an id nor a name the lookup fails
   * as not found.
   */
  protected GCDObject loadGCDObject(Id objectId, String objectNameOrPath, ClassInfo parentClass, PropertyInfo pi)
  {
    GCDObject gcdobj = null;
    // The default getIdFromParentReference throws, so passing parent class or property info fails
    // unless a subclass overrides it.
    if ((parentClass != null) || (pi != null)) {
      objectId = getIdFromParentReference(objectId, parentClass, pi);
    }
    if (objectId != null) {
      gcdobj = GCDHelper.getObject(objectId);
    } else if (objectNameOrPath != null)
    {
      gcdobj = GCDHelper.getNamedObject(objectNameOrPath, getObjectType(), true);
      if (null == gcdobj) {
        throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_NONREPOSITORY_OBJECT_NOT_FOUND, new Object[] { objectNameOrPath });
      }
    }
    else
    {
      throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND);
    }
    this.gcdId = gcdobj.getId();
    return gcdobj;
  }
  
  /**
   * Starts from requiredClass and switches to the stored actual class only when the metadata cache
   * knows that class and it uses the same retriever class. A different retriever class is reported
   * as not found. An unknown class name keeps requiredClass.
   */
  protected void postGCDLoad(GCDObject gcdobj)
  {
    this.actualClass = this.requiredClass;
    String actualClassName = GCDHelper.getActualClassName(gcdobj, null);
    if (actualClassName != null)
    {
      ClassInfo ci = this.objStoreCache.getClassInfoNoError(actualClassName);
      if (ci != null)
      {
        if (!ci.getRetrieverClass().getName().equals(this.actualClass.getRetrieverClass().getName())) {
          throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null);
        }
        this.actualClass = ci;
      }
    }
    // Built from the final class and gcdId; loadActiveSecurity and convertToProperties use this
    // reference.
    this.selectedObjectReference = new GlobalIdentity(this.actualClass.getSymbolicClassName(), this.gcdId);
  }
  
  /**
   * Hook run after the duplicate check and before non-scalar properties are loaded.
   */
  protected void preEngineObjectLoad() {}
  
  protected Id getIdFromParentReference(Id objectId, ClassInfo parentClass, PropertyInfo pi)
  {
    throw new EngineRuntimeException(ExceptionCode.RETRIEVE_BAD_GET_OBJECT_PARAMETERS, null);
  }
  
  /**
   * Steps depend on earlier ones: security uses the reference from postGCDLoad, and property
   * selection and conversion use the actualClass it chose.
   */
  protected EngineObjectImpl getObject(int recLevel, Id objectId, String objectNameOrPath, ClassInfo parentClass, PropertyInfo pi, PropertyFilter selectFilter, PropertyFilter loadFilter)
  {
    reset();
    this.recursionLevel = recLevel;
    
    GCDObject gcdobj = loadGCDObject(objectId, objectNameOrPath, parentClass, pi);
    if (gcdobj == null) {
      return null;
    }
    postGCDLoad(gcdobj);
    loadActiveSecurity(gcdobj);
    // The epoch is narrowed with an int cast, which keeps only its low 32 bits, and used as the
    // update sequence number.
    Integer usn = Integer.valueOf((int)gcdobj.getEpoch());
    determineSelectedProperties(selectFilter);
    
    PropertiesImpl props = convertToProperties(recLevel, getSelectedObjectReference(), gcdobj, this.selectionList, getGCDPropertyMap(), loadFilter);
    


    EngineObjectImpl retObj = EngineObjectFactory.getInstance(this.actualClass.getSymbolicClassName(), gcdobj.getId());
    EngineObjectFactory.initialize(retObj, props, usn);
    
    // When handleDuplicateObject returns an object, that object is returned and the rest is
    // skipped: non-scalar loading, the security setup and the retrieval record.
    EngineObjectImpl eo = handleDuplicateObject(retObj.getObjectReference(), retObj, loadFilter);
    if (eo != null) {
      return eo;
    }
    preEngineObjectLoad();
    loadNonScalarProperties(loadFilter, false);
    
    loadObjectFromSelectionList(retObj, loadFilter, null);
    
    postLoadSecurity(retObj);
    



    recordObjectRetrieval();
    
    return retObj;
  }
  
  public IndependentObjectSet getObjectEnumeration(int recLevel, Id parentId, String parentObjectNameOrPath, ClassInfo parentClassInfo, PropertyInfo parentPropInfo, int maxRecs, String continueFrom, PropertyFilter filter)
  {
    reset();
    this.recursionLevel = recLevel;
    
    if (parentId != null)
    {
      GCDObject obj = GCDHelper.getObject(parentId);
      Id objType = obj.getIdValue(GCDAttributeId.OBJECT_TYPE, 0);
      // A parent of the wrong type is rejected before any entry is fetched.
      if (!getParentObjectType(parentClassInfo, parentPropInfo).getId().equals(objType)) {
        throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE, objType);
      }
    }
    ArrayList gcdEnum = getGCDEnumeration(recLevel, parentId, parentClassInfo, parentPropInfo, maxRecs, continueFrom, filter);
    Class objectClass = IndependentClassRetriever.getJavaClass(this.requiredClass.getSymbolicClassName(), this.objStoreCache);
    
    SubSetImpl theSet = new SubSetImpl(objectClass, gcdEnum);
    // Paging is added only when maxRecs is positive and the page came back full. The continuation
    // is the next start index: continueFrom "20" with maxRecs 10 gives "30". This branch uses
    // parentClassInfo and parentPropInfo, so both must be non-null here.
    if ((maxRecs > 0) && (gcdEnum.size() >= maxRecs)) {
      int continueInx = continueFrom != null ? Integer.valueOf(continueFrom).intValue() : 0;
      String continueWith = String.valueOf(continueInx + maxRecs);
      GlobalIdentity parent = new GlobalIdentity(parentClassInfo.getSymbolicClassName(), parentId);
      String name = parentPropInfo.getSymbolicPropertyName();
      PropertySetPaging paging = new PropertySetPaging();
      paging.setConnection(getConnection());
      paging.setContinuation(continueWith);
      paging.setUnevaluatedValue(new UnevaluatedPropertyValue(parent, name));
      paging.setPropertyFilter(filter);
      paging.setPageSize(maxRecs);
      theSet.setPaging(paging);
    }
    return theSet;
  }
  
  /**
   * The default ignores the domain context and returns every GCD object of this retriever's type.
   */
  protected List getGCDCollectionEntries(DomainContext domCtx)
  {
    return GCD.getCollectionByType(0L, getObjectType());
  }
  
  /**
   * foundCount numbers the entries that pass the parent filter. Only those whose number lies in
   * the window from continueInx up to continueInx + maxRecs are fetched. For example, continueFrom
   * "20" with maxRecs 10 fetches entries 20 through 29. A continueFrom that is not a number makes
   * Integer.valueOf throw NumberFormatException.
   */
  protected ArrayList getGCDEnumeration(int recLevel, Id parentId, ClassInfo parentClassInfo, PropertyInfo parentPropInfo, int maxRecs, String continueFrom, PropertyFilter filter)
  {
    List objs = getGCDCollectionEntries(DomainContext.getCurrent());
    ArrayList gcdEnum = new ArrayList(objs.size());
    int continueInx = continueFrom != null ? Integer.valueOf(continueFrom).intValue() : 0;
    int foundCount = 0;
    for (Object entry : objs) {
      GCDObject enumEntry = (GCDObject)entry;
      boolean addToEnum = true;
      if (parentId != null) {
        GCDAttributeId attrId = getReflectiveAttribute(parentClassInfo, parentPropInfo);
        // An entry is dropped when its reflective attribute names a different parent; an entry
        // lacking the attribute is also dropped.
        if ((attrId != null) && (!parentId.equals(getReflectiveId(enumEntry, attrId)))) {
          addToEnum = false;
        }
      }
      if (addToEnum) {
        if ((foundCount >= continueInx) && (foundCount - continueInx < maxRecs))
        {
          EngineObjectImpl eo = null;
          try {
            // The filter serves as both the select and the load filter, and each entry goes
            // through the full getObject path, including its access check.
            eo = getObjectById(recLevel, enumEntry.getId(), null, null, filter, filter);
          } catch (EngineRuntimeException e) {
            logger.warn("Object '" + GCDHelper.getName(enumEntry) + "' not enumerated due to the following: " + e.getMessage());
            // entries that cannot be retrieved are not counted
            continue;
          }
          // A null result adds nothing to the page but still takes an index in the count below.
          if (eo != null) {
            gcdEnum.add(eo);
          }
        }
        foundCount++;
      }
    }
    return gcdEnum;
  }
  
  /** The id an enumerated entry names its parent with: the first value of the reflective attribute. */
  protected Id getReflectiveId(GCDObject entry, GCDAttributeId attrId)
  {
    return entry.getIdValue(attrId, 0);
  }
  
  /**
   * The default ignores gcdObj and gives every object the domain's security descriptor.
   */
  protected SecurityDescriptor getSecurityDescriptor(GCDObject gcdObj)
  {
    return GCDHelper.getSecurityDescriptor(GCDHelper.getDomain());
  }
  
  /**
   * Builds the ActiveSecurity for the selected reference. When the domain is available, the
   * filtered access comes from the effective access. Otherwise -1, with every bit set, is passed
   * to filterAccess. A failed post-load access check is reported as not found, not as an access
   * error.
   */
  protected void loadActiveSecurity(GCDObject gcdObj)
  {
    SecurityDescriptor sdObj = getSecurityDescriptor(gcdObj);
    if (sdObj == null) {
      throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_SECURITY_DESCRIPTOR, null);
    }
    this.activeSecurity = new ActiveSecurity(getSelectedObjectReference(), sdObj, null);
    if (GCD.isDomainAvailable()) {
      this.activeSecurity.setFilteredAccess(filterAccess(this.activeSecurity.getAccessManager().getEffectiveAccess(true)));
    } else {
      this.activeSecurity.setFilteredAccess(filterAccess(-1));
    }
    if (!postLoadAccessCheck(0)) {
      throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null);
    }
  }
  
  protected void postLoadSecurity(EngineObjectImpl eo)
  {
    // Only independently persistable objects carry the ActiveSecurity; every object gets its
    // object and property access set.
    if ((eo instanceof IndependentlyPersistableObjectImpl))
    {
      IndependentlyPersistableObjectImpl iop = (IndependentlyPersistableObjectImpl)eo;
      iop.setActiveSecurity(this.activeSecurity);
    }
    setAccess(eo);
    setPropertyAccess(eo);
  }
  
  protected void determineSelectedProperties(PropertyFilter selectFilter)
  {
    // Sized to the class's property count and filled by getFilteredPropertyList, which uses the
    // recursion level set in getObject.
    this.selectionList = new ArrayList(this.actualClass.getNumProperties());
    RetrieverClassBase.getFilteredPropertyList(selectFilter, this.actualClass, false, this.selectionList, null, this.recursionLevel);
  }
  
  protected void setPropertyAccess(EngineObjectImpl engObj)
  {
    AppliedMarkings appliedMarkings = this.activeSecurity.getObjectsAppliedMarkings();
    // Bit 1 is always forced into the mask.
    int accessMask = engObj.getInternalAccessAllowed().intValue() | 1;
    boolean isReservation = engObj.isReservation();
    boolean hasProxy = engObj.hasProxy();
    
    int numProps = this.actualClass.getNumProperties();
    
    PropertiesImpl props = engObj.getPropertiesImpl();
    
    // Only properties present in the object that are neither enum-valued nor read-only get an
    // access value here. Each starts with bit 0x1, and bit 0x2 is added when the checks below
    // allow it.
    for (int i = 0; i < numProps; i++)
    {
      PropertyInfo pInfo = this.actualClass.getPropertyInfo(i);
      PropertyImpl pi = null;
      if (props.isPropertyPresent(pInfo.getSymbolicPropertyName()))
      {
        pi = (PropertyImpl)props.get(pInfo.getSymbolicPropertyName());
        
        if ((pInfo.getCardinality() != Cardinality.ENUM) && (!pInfo.isReadOnly()))
        {
          byte access = 1;
          // Settability 2 never passes, and settability 1 passes only on a reservation. With a
          // proxy, Owner, Permissions and InheritParentPermissions are also excluded.
          if ((pInfo.getSettability() != 2) && ((pInfo.getSettability() != 1) || (isReservation)) && ((!hasProxy) || ((!pInfo.getPrimaryId().equals(Constants.Prop_Owner)) && (!pInfo.getPrimaryId().equals(Constants.Prop_Permissions)) && (!pInfo.getPrimaryId().equals(Constants.Prop_InheritParentPermissions))))) {
            // While security checking is on, a settable system property needs mask bit 0x10000000
            // and nothing else.
            if ((pInfo.isSettableSystemProperty()) && (!CallState.getCallContext().isSecurityCheckingDisabled()))
            {
              if ((accessMask & 0x10000000) == 268435456) {
                access = (byte)(access | 0x2);
              }
            }
            else {
              // Every bit of the modification access must be in the mask. The value is 2 unless
              // the property defines a nonzero one. For example, 0x6 passes with mask 0x7 but
              // fails with mask 0x5, since 0x5 & 0x6 is 0x4.
              int modificationAccess = 2;
              if (pInfo.getModificationAccess() != 0) {
                modificationAccess = pInfo.getModificationAccess();
              }
              if ((accessMask & modificationAccess) == modificationAccess) {
                access = (byte)(access | 0x2);
              }
              // Markings apply only to single-valued properties while security checking is on and
              // the object has at least one applied marking.
              if ((!CallState.getCallContext().isSecurityCheckingDisabled()) && (appliedMarkings != null) && (appliedMarkings.valueCount() > 0) && (pInfo.getCardinality() == Cardinality.SINGLE))
              {
                MarkingState ms = appliedMarkings.findStateByProperty(pInfo.getPrimaryId());
                if ((ms != null) && (!ms.checkMarkingValuesAccess(67108864))) {
                  // Masking with 0xFFFFFFFD clears bit 0x2, so the property keeps only bit 0x1.
                  access &= 0xFFFFFFFD;
                }
              }
            }
          }
          pi.setPropertyAccess(access);
        }
      }
    }
  }
  
  /**
   * A map entry with a type goes to attributeToProperty. Otherwise the property goes to
   * convertToProperty with the first value of its mapped attribute, or null when it has no
   * attribute. A null result is left out of the bag.
   */
  protected PropertiesImpl convertToProperties(int recLevel, ObjectReferenceBase parentReference, GCDObject gcdObj, List selectedProperties, Map symbols, PropertyFilter filter)
  {
    PropertiesImpl propertyBag = new PropertiesImpl();
    for (Iterator iter = selectedProperties.iterator(); iter.hasNext();)
    {
      SelectedProperty selProp = (SelectedProperty)iter.next();
      String propName = selProp.getPropName();
      PropertyImpl value = null;
      GCDHelper.GCDProperty gcdProperty = (GCDHelper.GCDProperty)symbols.get(propName);
      if ((null != gcdProperty) && (gcdProperty.getType() != null))
      {
        value = attributeToProperty(selProp, gcdObj, gcdProperty);
      }
      else {
        Object gcdAttrVal = null;
        if ((null != gcdProperty) && (gcdProperty.getAttributeId() != null)) {
          gcdAttrVal = gcdObj.getObjectValue(gcdProperty.getAttributeId(), 0);
        }
        value = convertToProperty(recLevel, parentReference, selProp, gcdAttrVal, gcdObj, filter); }
      if (null != value) {
        propertyBag.put(value);
      }
    }
    return propertyBag;
  }
  
  protected PropertyImpl convertToProperty(int recLevel, ObjectReferenceBase parentReference, SelectedProperty selProp, Object prop, GCDObject gcdobj, PropertyFilter filter)
  {
    String propName = selProp.getPropName();
    // Permissions is marked skipped first. When it is evaluated, a stored value longer than 15
    // bytes is parsed into a permission list. A value of 1 to 15 bytes is rejected as an invalid
    // descriptor, and a null or empty value gives a null list.
    if ("Permissions".equals(propName))
    {
      selProp.setColumnStatus(SelectedProperty.SKIPPED_PROPERTY);
      if (evaluateDependent(this.recursionLevel, selProp, filter))
      {
        byte[] rawBytes = (byte[])prop;
        AccessPermissionList permList = null;
        if ((null != rawBytes) && (rawBytes.length > 15))
        {
          SecurityDescriptor sd = SecurityDescriptor.loadFromBytes((byte[])prop);
          PermissionRetriever pr = new PermissionRetriever(this, selProp, sd, filter, this.recursionLevel);
          permList = pr.getAccessPermissionList(false, null);
        }
        else if ((null != rawBytes) && (rawBytes.length > 0)) {
          throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_SECURITY_DESCRIPTOR, null);
        }
        selProp.setValue(permList);
      }
      else {
        setUnevaluatedObject(selProp);
      }
    } else if (selProp.propertyInfo.getCardinality() == Cardinality.ENUM)
    {
      fetchEnumObject(filter, selProp);
    } else if ((selProp.propertyInfo.getCardinality() == Cardinality.LIST) && (selProp.propertyInfo.getDataType() == TypeID.OBJECT_AS_INT))
    {
      // Only SubsystemConfigurations is handled among object-valued lists.
      if (selProp.propertyInfo.getSymbolicPropertyName().equals("SubsystemConfigurations")) {
        if (evaluateDependent(this.recursionLevel, selProp, filter))
        {
          DomainContext domCtx = DomainContext.getCurrent();
          // Under a tenant domain the master context is made current and the object is reloaded
          // from it, the domain itself or by id. The finally block restores the tenant context
          // even if the list load throws. Setting domCtx to null in other domains makes the
          // restore a no-op.
          if (domCtx.getDomainType().equals(DomainType.TENANT)) {
            DomainContext.setCurrent(DomainContext.getMaster());
            if (gcdobj.getObjectType().equals(GCDObjectType.DOMAIN)) {
              gcdobj = GCDHelper.getDomain();
            } else {
              gcdobj = GCDHelper.getObject(gcdobj.getId());
            }
          } else {
            domCtx = null;
          }
          try {
            SubsystemConfigurationRetriever retriever = new SubsystemConfigurationRetriever();
            EngineCollection eoc = retriever.getDependentList(
              getObjStoreCache(), 
              getDependentRecursionLevel(this.recursionLevel, filter, selProp.filterElement), 
              gcdobj, filter);
            selProp.setValue(eoc);
          } finally {
            if (domCtx != null) {
              DomainContext.setCurrent(domCtx);
            }
          }
        } else {
          setUnevaluatedObject(selProp);
        }
        selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
      }
    }
    else {
      selProp.setValue(null);
      if (selProp.propertyInfo.getDataType() == TypeID.OBJECT_AS_INT) {
        // A property whose required class is ClassDescription takes the actual class's id instead
        // of the stored attribute value.
        if (selProp.propertyInfo.getRequiredClass().equals("ClassDescription")) {
          prop = selProp.actualClass.getClassId();
        }
        createObjectValuedProperty(selProp, (Id)prop, filter);
      }
    }
    return createPropertyWithValue(selProp.propertyInfo, 
      selProp.getSettability(), selProp.getValue());
  }
  
  /**
   * A null id leaves the value null. Otherwise an object of the property's required class is built
   * and fetched through fetchSingleObject.
   */
  protected void createObjectValuedProperty(SelectedProperty selProp, Id id, PropertyFilter filter)
  {
    if (id != null)
    {
      ClassInfo reqClsInfo = getObjStoreCache().getClassInfo(selProp.propertyInfo.getRequiredClass());
      EngineObjectImpl objProp = EngineObjectFactory.getInstance(new GlobalIdentity(reqClsInfo.getSymbolicClassName(), id));
      selProp.setValue(objProp);
      fetchSingleObject(filter, selProp);
    }
  }
  
  protected PropertyImpl attributeToProperty(SelectedProperty selProp, GCDObject gcdObj, GCDHelper.GCDProperty gcdProperty)
  {
    PropertyImpl propImpl = null;
    // The value is read at the mapped index; only Boolean reads index 0.
    Object gcdAttrVal = gcdObj.getObjectValue(gcdProperty.getAttributeId(), gcdProperty.getIndex());
    Object propVal = gcdAttrVal;
    
    Class type = gcdProperty.getType();
    // String, Date, Id and byte[] values are used as stored
    if ((!type.equals(String.class)) && (!type.equals(Date.class)) && (!type.equals(Id.class)) && (!type.equals(byte[].class))) {
      // Integer narrows a stored Long and keeps any other value as it is.
      if (type.equals(Integer.class))
      {
        if ((gcdAttrVal instanceof Long)) {
          propVal = Integer.valueOf(((Long)gcdAttrVal).intValue());
        }
      } else if (type.equals(Long.class))
      {
        // Long-typed properties are also returned as Integer, keeping the low 32 bits.
        if (null != gcdAttrVal) {
          propVal = Integer.valueOf(((Long)gcdAttrVal).intValue());
        }
      } else if (type.equals(Boolean.class))
      {
        propVal = gcdObj.getBooleanValue(gcdProperty.getAttributeId(), 0);
      } else if (type.equals(Double.class))
      {
        // The stored long is widened to a Double; a null stays null.
        Long value = (Long)gcdAttrVal;
        if (null != value) {
          propVal = Double.valueOf(value.longValue());
        }
      } else if (type.equals(StringList.class))
      {
        // The list holds every value of the attribute in order, and it stays empty when the
        // attribute is missing; the IdList branch does the same.
        List li = Factory.StringList.createList();
        propVal = li;
        GCDAttribute gcdAttr = gcdObj.getAttribute(gcdProperty.getAttributeId());
        if (gcdAttr != null) {
          for (int i = 0; i < gcdAttr.getValuesCount(); i++) {
            li.add(gcdAttr.getStringValue(i));
          }
        }
      } else if (type.equals(IdList.class))
      {
        List li = Factory.IdList.createList();
        propVal = li;
        GCDAttribute gcdAttr = gcdObj.getAttribute(gcdProperty.getAttributeId());
        if (gcdAttr != null) {
          for (int i = 0; i < gcdAttr.getValuesCount(); i++) {
            li.add(gcdAttr.getIdValue(i));
          }
        }
      }
      else {
        // Any other declared type is rejected with E_BAD_VALUE.
        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, type);
      }
    }
    // The converted value is stored on selProp too and marked processed, so later steps treat the
    // property as handled.
    propImpl = createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), propVal);
    selProp.setValue(propVal);
    selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
    
    return propImpl;
  }
}
