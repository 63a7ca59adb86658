package com.fentanix.apiimpl.property;

import com.fentanix.api.collection.BinaryList;
import com.fentanix.api.collection.BooleanList;
import com.fentanix.api.collection.DateTimeList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.Float64List;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.Integer32List;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.ConnectionImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectReferenceBase;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A named property value of an engine object, with the caller's access to it and whether it was
 * changed since it was loaded.
 * <p>
 * The value is held as given: a scalar, a list, an engine object, or, for an object-valued
 * property that was not loaded, the reference of the object (state REFERENCE) or an
 * {@link UnevaluatedPropertyValue} (state UNEVALUATED).
 * <p>
 * The access byte holds the caller's rights on the property: 1 read, 2 write, 4 the right to
 * change the property's default (7 is full access).
 */
public class PropertyImpl implements Property, Cloneable {

    private static final long serialVersionUID = 1L;

    /** Access bit that allows the property to be written. */
    private static final byte ACCESS_WRITE = 2;

    protected String propertyName;
    protected Object value;
    protected byte propertyAccess;
    protected boolean dirty;
    /** Connection used to turn a reference into an object; not sent with the property. */
    protected transient Connection connection;

    public PropertyImpl(String propertyName, Object value, byte propertyAccess) {
        this.propertyName = propertyName;
        this.value = value;
        this.propertyAccess = propertyAccess;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public byte getPropertyAccess() {
        return propertyAccess;
    }

    public void setPropertyAccess(byte propertyAccess) {
        this.propertyAccess = propertyAccess;
    }

    /** Gives the property the access of the stored property it is merged onto. */
    public void resetPropertyAccess(byte propertyAccess) {
        this.propertyAccess = propertyAccess;
    }

    public boolean isSettable() {
        return (propertyAccess & ACCESS_WRITE) != 0;
    }

    public boolean isDirty() {
        return dirty || value instanceof ListImpl && ((ListImpl) value).isDirty();
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (!dirty && value instanceof ListImpl)
            ((ListImpl) value).setDirty(false);
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    public PropertyState getState() {
        if (value == null)
            return PropertyState.NO_VALUE;
        if (value instanceof UnevaluatedPropertyValue)
            return PropertyState.UNEVALUATED;
        if (value instanceof ObjectReferenceBase)
            return PropertyState.REFERENCE;
        return PropertyState.VALUE;
    }

    /**
     * @return the value as it is held: for an object property that was not loaded, its
     *         reference or unevaluated value
     */
    public Object getInstanceValue() {
        return value;
    }

    /** Replaces the held value without marking the property changed. */
    public void setInstanceValue(Object value) {
        this.value = value;
    }

    /** Sets a new value, which marks the property changed. */
    public void setObjectValue(Object value) {
        this.value = value;
        this.dirty = true;
    }

    /**
     * @return the value; for an object property held as a reference, an object made from the
     *         reference (without a round trip); an unevaluated value is fetched first
     */
    public Object getObjectValue() {
        evaluate();
        if (value instanceof ObjectReferenceBase && !(value instanceof UnevaluatedPropertyValue))
            return getEngineObjectValue();
        return value;
    }

    /**
     * Fetches the value an unevaluated value stands for through the connection and holds it from
     * then on; the property is not marked changed. An object value that holds no properties is
     * read as its reference: it fetches itself when a property it lacks is read.
     *
     * @return the held value
     */
    protected Object evaluate() {
        if (value instanceof UnevaluatedPropertyValue)
            value = IndependentObjectImpl.fetchPage((UnevaluatedPropertyValue) value, null, connection, null, null);
        else if (value instanceof IndependentObjectImpl && ((IndependentObjectImpl) value).getPropertiesImpl().size() == 0)
            ((IndependentObjectImpl) value).getPropertiesImpl().fetchOnRead((IndependentObjectImpl) value);
        return value;
    }

    /**
     * @return the reference of the object value: the held reference, or the reference of the
     *         held object
     */
    public ObjectReferenceBase getObjectReference() {
        if (value instanceof ObjectReferenceBase)
            return (ObjectReferenceBase) value;
        if (value instanceof EngineObjectImpl)
            return ((EngineObjectImpl) value).getObjectReference();
        return null;
    }

    /** @return the reference of the object store of the object value, or null */
    public GlobalIdentity getObjectStoreReference() {
        ObjectReferenceBase ref = getObjectReference();
        return ref == null ? null : ref.getObjectStoreReference();
    }

    public EngineObject getEngineObjectValue() {
        evaluate();
        if (value == null)
            return null;
        if (value instanceof EngineObject)
            return (EngineObject) value;
        if (value instanceof ObjectReferenceBase && !(value instanceof UnevaluatedPropertyValue)) {
            EngineObjectImpl eo = ObjectFactory.getInstance((ObjectReferenceBase) value, null, (ConnectionImpl) connection);
            if (eo instanceof IndependentObjectImpl)
                eo.getPropertiesImpl().fetchOnRead((IndependentObjectImpl) eo);
            return eo;
        }
        throw wrongType(EngineObject.class);
    }

    public String getStringValue() {
        return (String) as(String.class);
    }

    public Integer getInteger32Value() {
        if (value instanceof Number && !(value instanceof Integer) && !(value instanceof Double))
            return Integer.valueOf(((Number) value).intValue());
        return (Integer) as(Integer.class);
    }

    public Double getFloat64Value() {
        if (value instanceof Number && !(value instanceof Double))
            return Double.valueOf(((Number) value).doubleValue());
        return (Double) as(Double.class);
    }

    public Boolean getBooleanValue() {
        return (Boolean) as(Boolean.class);
    }

    public Date getDateTimeValue() {
        return (Date) as(Date.class);
    }

    public byte[] getBinaryValue() {
        return (byte[]) as(byte[].class);
    }

    /**
     * @return the id value; for an object property, the id of the object it names
     */
    public Id getIdValue() {
        if (value instanceof EngineObjectImpl)
            return ((EngineObjectImpl) value).getObjectId();
        if (value instanceof ObjectReferenceBase)
            return ((ObjectReferenceBase) value).getObjectId();
        return (Id) as(Id.class);
    }

    public InputStream getInputStreamValue() {
        return (InputStream) as(InputStream.class);
    }

    public StringList getStringListValue() {
        return (StringList) as(StringList.class);
    }

    public IdList getIdListValue() {
        return (IdList) as(IdList.class);
    }

    public Integer32List getInteger32ListValue() {
        return (Integer32List) as(Integer32List.class);
    }

    public Float64List getFloat64ListValue() {
        return (Float64List) as(Float64List.class);
    }

    public BooleanList getBooleanListValue() {
        return (BooleanList) as(BooleanList.class);
    }

    public DateTimeList getDateTimeListValue() {
        return (DateTimeList) as(DateTimeList.class);
    }

    public BinaryList getBinaryListValue() {
        return (BinaryList) as(BinaryList.class);
    }

    public DependentObjectList getDependentObjectListValue() {
        return (DependentObjectList) as(DependentObjectList.class);
    }

    public IndependentObjectSet getIndependentObjectSetValue() {
        return (IndependentObjectSet) as(IndependentObjectSet.class);
    }

    /**
     * @return the updates to apply to a stored list of dependent objects: those the value carries,
     *         else, for a changed list, those derived from its changes without the moves that only
     *         follow from its inserts and deletes; none for an unchanged list; null for a value
     *         that is no list
     */
    public List getUpdateListValue() {
        if (!(value instanceof ListImpl))
            return null;
        ListImpl list = (ListImpl) value;
        if (list.getListUpdates() != null)
            return list.getListUpdates();
        if (!list.isDirty())
            return new ListImpl.ListUpdates(new ArrayList(), ListMode.UPDATE);
        List derived = list.getListUpdatesWithImplicitMoves();
        List updates = new ArrayList();
        for (int k = 0; k < derived.size(); k++) {
            ListUpdate u = (ListUpdate) derived.get(k);
            if (u.getAction() != 1 || shifted(derived, u.getOrigIndex(), 2) != shifted(derived, u.getNewIndex(), 0))
                updates.add(u);
            else if (u.getObject() != null && u.getObject().getPropertiesImpl().isDirty())
                updates.add(new ListUpdate(3, u.getObject(), u.getOrigIndex(), u.getNewIndex()));
        }
        return new ListImpl.ListUpdates(updates, ListMode.UPDATE);
    }

    /** @return the index less the deletes (action 2, original index) or inserts (action 0, new index) before it */
    private static int shifted(List updates, int index, int action) {
        int n = index;
        for (int k = 0; k < updates.size(); k++) {
            ListUpdate u = (ListUpdate) updates.get(k);
            if (u.getAction() == action && (action == 2 ? u.getOrigIndex() : u.getNewIndex()) < index)
                n--;
        }
        return n;
    }

    /**
     * @return the updates to apply to a stored list of dependent objects: those the value carries,
     *         else those derived from its changes, including the moves of the items that other
     *         updates shift; null when the value is no list
     */
    public List getUpdateListValueWithImplicitMoves() {
        if (value instanceof ListImpl)
            return ((ListImpl) value).getListUpdates() != null ? ((ListImpl) value).getListUpdates()
                : ((ListImpl) value).getListUpdatesWithImplicitMoves();
        return null;
    }

    /** Returns the held value if it is of the given type; an unevaluated value is fetched. */
    protected Object as(Class type) {
        if (evaluate() == null)
            return null;
        if (type.isInstance(value))
            return value;
        throw wrongType(type);
    }

    protected EngineRuntimeException wrongType(Class wanted) {
        return new EngineRuntimeException(ExceptionCode.API_INVALID_PROPERTY_TYPE,
            new Object[] { value.getClass().getName(), wanted.getName() });
    }

    /**
     * Copies the property. A list value is copied too, so changes to the copy's list do not
     * reach this property; the items themselves are shared.
     */
    public Object clone() {
        try {
            PropertyImpl p = (PropertyImpl) super.clone();
            if (value instanceof ListImpl)
                p.value = ((ListImpl) value).clone();
            else if (value instanceof byte[])
                p.value = ((byte[]) value).clone();
            return p;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return propertyName + "=" + value;
    }
}
