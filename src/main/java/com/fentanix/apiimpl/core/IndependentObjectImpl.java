package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;
import com.fentanix.apiimpl.transport.GetObjectRequest;
import com.fentanix.apiimpl.transport.GetObjectResponse;
import com.fentanix.apiimpl.transport.ObjectRequest;
import com.fentanix.apiimpl.transport.ObjectResponse;

import java.util.Iterator;

/**
 * Base of the objects that can be fetched on their own. Fetching asks the server for the object
 * by its reference and merges the properties returned into this object.
 */
public class IndependentObjectImpl extends EngineObjectImpl implements IndependentObject {

    private static final long serialVersionUID = 1L;

    /** Fetches the object again with the properties the filter selects (all when null). */
    public void refresh(PropertyFilter filter) {
        EngineObjectImpl fetched = (EngineObjectImpl) fetch(getObjectReference(), filter, null, null, getConnection());
        if (fetched == null)
            return;
        setProperties(fetched.getPropertiesImpl());
        adopt(fetched);
    }

    public void refresh() {
        refresh((PropertyFilter) null);
    }

    /** Fetches the object again with the named properties only. */
    public void refresh(String[] propertyNames) {
        refresh(filterFor(propertyNames));
    }

    /** Fetches the named properties and merges them into the object's properties. */
    public void fetchProperties(String[] propertyNames) {
        fetchProperties(filterFor(propertyNames));
    }

    /** Fetches the properties the filter selects and merges them into the object's properties. */
    public void fetchProperties(PropertyFilter filter) {
        EngineObjectImpl fetched = (EngineObjectImpl) fetch(getObjectReference(), filter, null, null, getConnection());
        if (fetched == null)
            return;
        merge(fetched.getPropertiesImpl());
        adopt(fetched);
    }

    /** Fetches one property, puts it into the object's properties and returns it. */
    public Property fetchProperty(String propertyName, PropertyFilter filter) {
        return fetchProperty(propertyName, filter, null);
    }

    /**
     * Fetches one property, puts it into the object's properties and returns it.
     *
     * @param pageSize for a set-valued property, the number of items in the first page, or null
     */
    public Property fetchProperty(String propertyName, PropertyFilter filter, Integer pageSize) {
        Object result = fetch(new UnevaluatedPropertyValue(getObjectReference(), propertyName), filter, null, pageSize,
            getConnection());
        PropertyImpl p;
        if (result instanceof PropertyImpl)
            p = (PropertyImpl) result;
        else if (result instanceof EngineObjectImpl)
            p = (PropertyImpl) ((EngineObjectImpl) result).getPropertiesImpl().get(propertyName);
        else {
            PropertiesImpl loaded = new PropertiesImpl();
            loaded.putObjectValue(propertyName, result);
            p = (PropertyImpl) loaded.get(propertyName);
            p.setDirty(false);
        }
        getPropertiesImpl().put(p);
        return p;
    }

    /** Fetches a set-valued property and returns its set. */
    public IndependentObjectSet fetchEnumProperty(String propertyName, PropertyFilter filter) {
        return fetchProperty(propertyName, filter).getIndependentObjectSetValue();
    }

    /** Takes over the values the server keeps with the object. */
    private void adopt(EngineObjectImpl fetched) {
        if (fetched.getUpdateSequenceNumber() != null)
            setUpdateSequenceNumber(fetched.getUpdateSequenceNumber());
        if (fetched.getInternalAccessAllowed() != null)
            setInternalAccessAllowed(fetched.getInternalAccessAllowed());
        if (fetched.getObjectId() != null)
            setObjectId(fetched.getObjectId());
        if (getClassName() == null)
            setClassName(fetched.getClassName());
    }

    /** Puts the given properties into the object's properties, replacing those of the same name. */
    private void merge(PropertiesImpl props) {
        for (Iterator it = props.iterator(); it.hasNext();)
            getPropertiesImpl().put((Property) it.next());
    }

    /** @return a filter selecting the named properties, or null to select all */
    static PropertyFilter filterFor(String[] propertyNames) {
        if (propertyNames == null)
            return null;
        PropertyFilter filter = new PropertyFilter();
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < propertyNames.length; i++) {
            if (i > 0)
                names.append(' ');
            names.append(propertyNames[i]);
        }
        filter.addIncludeProperty(0, null, null, names.toString(), null);
        return filter;
    }

    /**
     * Fetches the object a reference names, or for an unevaluated value, the property value it
     * stands for.
     *
     * @return the fetched object, or for an unevaluated value its property (or value)
     */
    public static Object fetchObject(ObjectReferenceBase reference, PropertyFilter filter, Connection connection) {
        return fetch(reference, filter, null, null, connection);
    }

    /**
     * Fetches a page of a set-valued property.
     *
     * @param continueFrom the continuation of the page before
     * @param pageSize the number of items wanted, or null
     * @return the value of the property: the set holding the page
     */
    public static Object fetchPage(UnevaluatedPropertyValue value, PropertyFilter filter, Connection connection,
            String continueFrom, Integer pageSize) {
        Object result = fetch(value, filter, continueFrom, pageSize, connection);
        return result instanceof PropertyImpl ? ((PropertyImpl) result).getInstanceValue() : result;
    }

    private static Object fetch(ObjectReferenceBase reference, PropertyFilter filter, String continueFrom,
            Integer maxElements, Connection connection) {
        if (reference == null)
            throw new EngineRuntimeException(ExceptionCode.E_NULL_OR_INVALID_PARAM_VALUE, new Object[] { "objectReference" });
        ConnectionImpl conn = ConnectionImpl.asImpl(connection);
        ObjectRequest request = new ObjectRequest(reference, filter, continueFrom, maxElements, null);
        GetObjectResponse response = conn.getObjects(new GetObjectRequest(new ObjectRequest[] { request }));
        ObjectResponse r = response.getBatch()[0];
        if (r.getException() != null)
            throw r.getException();
        if (r.getEngineObject() != null) {
            r.getEngineObject().setConnection(conn);
            return r.getEngineObject();
        }
        PropertyImpl p = r.getProperty();
        if (p != null)
            p.setConnection(conn);
        return reference instanceof UnevaluatedPropertyValue ? p : (p == null ? null : p.getEngineObjectValue());
    }
}
