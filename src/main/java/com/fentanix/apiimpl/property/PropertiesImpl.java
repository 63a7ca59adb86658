package com.fentanix.apiimpl.property;

import com.fentanix.api.collection.BinaryList;
import com.fentanix.api.collection.BooleanList;
import com.fentanix.api.collection.DateTimeList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.collection.Float64List;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.Integer32List;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The property collection of an engine object. Properties are kept in the order they were put
 * and found by name without regard to case; putting a property replaces the one of the same
 * name. Values put through the putValue methods count as changes (the property is dirty);
 * a property put whole keeps its own state.
 */
public class PropertiesImpl implements Properties {

    private static final long serialVersionUID = 1L;

    /** Full access (read, write, change default) for values put without an access. */
    private static final byte FULL_ACCESS = 7;

    private final Map properties = new LinkedHashMap();

    /** The object these properties belong to while it is only a reference, fetched when a missing property is read. */
    private transient IndependentObjectImpl unfetched;

    /** Symbolic names of the system properties, by their ids (the Prop_ ids of Constants). */
    private static final Map namesById = new HashMap();

    static {
        Field[] fields = Constants.class.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().startsWith("Prop_") && fields[i].getType() == Id.class) {
                try {
                    namesById.put(fields[i].get(null), fields[i].getName().substring("Prop_".length()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static String key(String propertyName) {
        return propertyName.toLowerCase(Locale.ENGLISH);
    }

    /** @return the symbolic name of the property with the id (the id string if not a system property) */
    public static String nameOf(Id propertyId) {
        String name = (String) namesById.get(propertyId);
        return name != null ? name : propertyId.toString();
    }

    /** Puts the property, replacing any of the same name. */
    public void put(Property property) {
        properties.put(key(property.getPropertyName()), property);
    }

    /** @return the property, or null if it is not in the collection */
    public Property find(String propertyName) {
        return (Property) properties.get(key(propertyName));
    }

    /**
     * @return the property; the properties of an object made from a reference are fetched at the
     *         first one missing
     * @throws EngineRuntimeException API_PROPERTY_NOT_IN_CACHE if it is not in the collection
     */
    public Property get(String propertyName) {
        Property p = find(propertyName);
        if (p == null && unfetched != null) {
            IndependentObjectImpl o = unfetched;
            unfetched = null;
            o.refresh();
            return o.getPropertiesImpl().get(propertyName);
        }
        if (p == null)
            throw new EngineRuntimeException(ExceptionCode.API_PROPERTY_NOT_IN_CACHE, new Object[] { propertyName });
        return p;
    }

    /** Fetches the object when a property it does not hold yet is read (an object made from a reference value). */
    public void fetchOnRead(IndependentObjectImpl object) {
        unfetched = object;
    }

    public boolean isPropertyPresent(String propertyName) {
        return properties.containsKey(key(propertyName));
    }

    // ---- access by property id ---------------------------------------------------------------

    public Property find(Id propertyId) {
        return find(nameOf(propertyId));
    }

    public Property get(Id propertyId) {
        return get(nameOf(propertyId));
    }

    public boolean isPropertyPresent(Id propertyId) {
        return isPropertyPresent(nameOf(propertyId));
    }

    public void putValue(Id propertyId, String value) {
        putValue(nameOf(propertyId), value);
    }

    public void putValue(Id propertyId, Integer value) {
        putValue(nameOf(propertyId), value);
    }

    public void putValue(Id propertyId, Id value) {
        putValue(nameOf(propertyId), value);
    }

    public void putObjectValue(Id propertyId, Object value) {
        putObjectValue(nameOf(propertyId), value);
    }

    public void removeFromCache(Id propertyId) {
        removeFromCache(nameOf(propertyId));
    }

    public Object getObjectValue(Id propertyId) {
        return getObjectValue(nameOf(propertyId));
    }

    public String getStringValue(Id propertyId) {
        return getStringValue(nameOf(propertyId));
    }

    public Integer getInteger32Value(Id propertyId) {
        return getInteger32Value(nameOf(propertyId));
    }

    public Double getFloat64Value(Id propertyId) {
        return getFloat64Value(nameOf(propertyId));
    }

    public Boolean getBooleanValue(Id propertyId) {
        return getBooleanValue(nameOf(propertyId));
    }

    public Date getDateTimeValue(Id propertyId) {
        return getDateTimeValue(nameOf(propertyId));
    }

    public Id getIdValue(Id propertyId) {
        return getIdValue(nameOf(propertyId));
    }

    public byte[] getBinaryValue(Id propertyId) {
        return getBinaryValue(nameOf(propertyId));
    }

    public EngineObject getEngineObjectValue(Id propertyId) {
        return getEngineObjectValue(nameOf(propertyId));
    }

    public DependentObjectList getDependentObjectListValue(Id propertyId) {
        return getDependentObjectListValue(nameOf(propertyId));
    }

    /** Drops the property from the collection. */
    public void removeFromCache(String propertyName) {
        properties.remove(key(propertyName));
    }

    public void clear() {
        properties.clear();
    }

    public int size() {
        return properties.size();
    }

    public Iterator iterator() {
        return properties.values().iterator();
    }

    public Property[] toArray() {
        return (Property[]) properties.values().toArray(new Property[properties.size()]);
    }

    /** @return whether any property was changed */
    public boolean isDirty() {
        for (Iterator it = iterator(); it.hasNext();)
            if (((Property) it.next()).isDirty())
                return true;
        return false;
    }

    /** Marks every property changed, or clean. */
    public void setDirty(boolean dirty) {
        for (Iterator it = iterator(); it.hasNext();)
            ((PropertyImpl) it.next()).setDirty(dirty);
    }

    // ---- typed reads -------------------------------------------------------------------------

    /** @return the value of the property as it is held (see {@link PropertyImpl#getInstanceValue()}) */
    public Object getInstanceValue(String propertyName) {
        return ((PropertyImpl) get(propertyName)).getInstanceValue();
    }

    public Object getObjectValue(String propertyName) {
        return get(propertyName).getObjectValue();
    }

    public String getStringValue(String propertyName) {
        return get(propertyName).getStringValue();
    }

    public Integer getInteger32Value(String propertyName) {
        return get(propertyName).getInteger32Value();
    }

    public Double getFloat64Value(String propertyName) {
        return get(propertyName).getFloat64Value();
    }

    public Boolean getBooleanValue(String propertyName) {
        return get(propertyName).getBooleanValue();
    }

    public Date getDateTimeValue(String propertyName) {
        return get(propertyName).getDateTimeValue();
    }

    public Id getIdValue(String propertyName) {
        return get(propertyName).getIdValue();
    }

    public byte[] getBinaryValue(String propertyName) {
        return get(propertyName).getBinaryValue();
    }

    public EngineObject getEngineObjectValue(String propertyName) {
        return get(propertyName).getEngineObjectValue();
    }

    public StringList getStringListValue(String propertyName) {
        return get(propertyName).getStringListValue();
    }

    public IdList getIdListValue(String propertyName) {
        return get(propertyName).getIdListValue();
    }

    public DependentObjectList getDependentObjectListValue(String propertyName) {
        return get(propertyName).getDependentObjectListValue();
    }

    public IndependentObjectSet getIndependentObjectSetValue(String propertyName) {
        return get(propertyName).getIndependentObjectSetValue();
    }

    // ---- writes ------------------------------------------------------------------------------

    public void putValue(String propertyName, String value) {
        putValue(propertyName, value, FULL_ACCESS);
    }

    public void putValue(String propertyName, String value, byte access) {
        putChanged(new PropertyStringImpl(propertyName, value, access));
    }

    public void putValue(String propertyName, Integer value) {
        putValue(propertyName, value, FULL_ACCESS);
    }

    public void putValue(String propertyName, Integer value, byte access) {
        putChanged(new PropertyInteger32Impl(propertyName, value, access));
    }

    public void putValue(String propertyName, Double value) {
        putChanged(new PropertyFloat64Impl(propertyName, value, FULL_ACCESS));
    }

    public void putValue(String propertyName, Boolean value) {
        putChanged(new PropertyBooleanImpl(propertyName, value, FULL_ACCESS));
    }

    public void putValue(String propertyName, Date value) {
        putChanged(new PropertyDateTimeImpl(propertyName, value, FULL_ACCESS));
    }

    public void putValue(String propertyName, Id value) {
        putValue(propertyName, value, FULL_ACCESS);
    }

    public void putValue(String propertyName, Id value, byte access) {
        putChanged(new PropertyIdImpl(propertyName, value, access));
    }

    public void putValue(String propertyName, byte[] value) {
        putChanged(new PropertyBinaryImpl(propertyName, value, FULL_ACCESS));
    }

    public void putValue(String propertyName, EngineObject value) {
        putValue(propertyName, value, FULL_ACCESS);
    }

    public void putValue(String propertyName, EngineObject value, byte access) {
        putChanged(new PropertyEngineObjectImpl(propertyName, value, access));
    }

    public void putValue(String propertyName, EngineCollection value) {
        putObjectValue(propertyName, value, FULL_ACCESS);
    }

    /**
     * Puts a list or set value; for a list, the mode says whether it is applied on top of the
     * stored items or replaces them.
     */
    public void putValue(String propertyName, EngineCollection value, byte access, ListMode listMode) {
        if (value instanceof ListImpl)
            ((ListImpl) value).setListMode(listMode);
        putObjectValue(propertyName, value, access);
    }

    public void putObjectValue(String propertyName, Object value) {
        putObjectValue(propertyName, value, FULL_ACCESS);
    }

    /**
     * Puts a value of any property type; the property class follows the value's type. A null
     * value keeps the class of the property it replaces.
     */
    public void putObjectValue(String propertyName, Object value, byte access) {
        putChanged(createProperty(propertyName, value, access));
    }

    /**
     * Puts a property holding the reference of an object that is not loaded.
     */
    public void putEngineObjectReference(String propertyName, ObjectReferenceBase reference, Connection connection,
            byte access) {
        putChanged(new PropertyEngineObjectImpl(propertyName, reference, connection, access));
    }

    private void putChanged(PropertyImpl p) {
        p.setDirty(true);
        put(p);
    }

    private PropertyImpl createProperty(String name, Object value, byte access) {
        if (value == null) {
            Property old = find(name);
            if (old instanceof PropertyImpl) {
                PropertyImpl p = (PropertyImpl) ((PropertyImpl) old).clone();
                p.setInstanceValue(null);
                p.setPropertyAccess(access);
                return p;
            }
            return new PropertyImpl(name, null, access);
        }
        if (value instanceof PropertyImpl)
            return (PropertyImpl) value;
        if (value instanceof String)
            return new PropertyStringImpl(name, (String) value, access);
        if (value instanceof Integer)
            return new PropertyInteger32Impl(name, (Integer) value, access);
        if (value instanceof Id)
            return new PropertyIdImpl(name, (Id) value, access);
        if (value instanceof Double)
            return new PropertyFloat64Impl(name, (Double) value, access);
        if (value instanceof Boolean)
            return new PropertyBooleanImpl(name, (Boolean) value, access);
        if (value instanceof Date)
            return new PropertyDateTimeImpl(name, (Date) value, access);
        if (value instanceof byte[])
            return new PropertyBinaryImpl(name, (byte[]) value, access);
        if (value instanceof InputStream)
            return new PropertyContentImpl(name, (InputStream) value, access);
        if (value instanceof StringList)
            return new PropertyStringListImpl(name, (StringList) value, access);
        if (value instanceof Integer32List)
            return new PropertyInteger32ListImpl(name, (Integer32List) value, access);
        if (value instanceof IdList)
            return new PropertyIdListImpl(name, (IdList) value, access);
        if (value instanceof Float64List)
            return new PropertyFloat64ListImpl(name, (Float64List) value, access);
        if (value instanceof BooleanList)
            return new PropertyBooleanListImpl(name, (BooleanList) value, access);
        if (value instanceof DateTimeList)
            return new PropertyDateTimeListImpl(name, (DateTimeList) value, access);
        if (value instanceof BinaryList)
            return new PropertyBinaryListImpl(name, (BinaryList) value, access);
        if (value instanceof DependentObjectList)
            return new PropertyEngineObjectListImpl(name, (DependentObjectList) value, access);
        if (value instanceof IndependentObjectSet)
            return new PropertyEngineObjectSetImpl(name, (IndependentObjectSet) value, access);
        if (value instanceof EngineObject)
            return new PropertyEngineObjectImpl(name, (EngineObject) value, access);
        if (value instanceof ObjectReferenceBase)
            return new PropertyEngineObjectImpl(name, (ObjectReferenceBase) value, null, access);
        throw new EngineRuntimeException(ExceptionCode.API_INVALID_PROPERTY_TYPE,
            new Object[] { value.getClass().getName(), name });
    }

    /**
     * Builds the updates of a changed list property whose value carries none: the changes made to
     * the list since it was loaded. New items get a reference naming their place in the parent's
     * list.
     *
     * @param parent the object the property belongs to
     * @param propertyName the list property
     * @return a property carrying the updates, or null if the property is absent or holds no list
     */
    public PropertyImpl getModifiedData(EngineObjectImpl parent, String propertyName) {
        Property p = find(propertyName);
        if (!(p instanceof PropertyImpl) || !(((PropertyImpl) p).getInstanceValue() instanceof ListImpl))
            return null;
        PropertyImpl pi = (PropertyImpl) p;
        ListImpl list = (ListImpl) pi.getInstanceValue();
        ListImpl.ListUpdates updates = list.getListUpdatesWithImplicitMoves();
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (!(item instanceof EngineObjectImpl))
                continue;
            EngineObjectImpl eo = (EngineObjectImpl) item;
            ObjectReference ref = eo.getObjectReference();
            if (!(ref instanceof DependentIdentity) || ((DependentIdentity) ref).getParentReference() == null)
                eo.setObjectReference(new DependentIdentity(eo.getClassName(), parent.getObjectReference(),
                    propertyName, Integer.valueOf(i)));
        }
        return new PropertyUpdateList(pi.getPropertyName(), updates, pi.getPropertyAccess());
    }
}
